/*
 * Callback receiving two raw Vectors whose element types the interface does not fix.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface TicksListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onTicks(Vector accounts, Vector changed);
}

// End TicksListener.java
