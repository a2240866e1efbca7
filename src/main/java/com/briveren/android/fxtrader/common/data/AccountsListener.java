/*
 * Callback that receives a raw LinkedHashMap; the interface fixes no key or value types.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.LinkedHashMap;

public interface AccountsListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onAccounts(LinkedHashMap news);
}

// End AccountsListener.java
