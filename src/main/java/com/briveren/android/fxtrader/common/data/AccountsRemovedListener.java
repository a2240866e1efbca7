/*
 * Callback handed a raw LinkedHashMap through onAccountsRemoved; its key and value types are left
 * unspecified.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.LinkedHashMap;

public interface AccountsRemovedListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onAccountsRemoved(LinkedHashMap quotes);
}

// End AccountsRemovedListener.java
