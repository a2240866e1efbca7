/*
 * Callback receiving two raw Vectors; what they hold is not typed by the interface.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface QuotesListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onQuotes(Vector cancelledOrders, Vector changed);
}

// End QuotesListener.java
