/*
 * Callback taking two raw Vectors; the interface does not fix their element types.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface OrdersListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onOrders(Vector executedOrders, Vector changed);
}

// End OrdersListener.java
