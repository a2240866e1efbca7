/*
 * Callback given two raw Vectors at once; their element types are not fixed here.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface PositionsListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onPositions(Vector liquidations, Vector changed);
}

// End PositionsListener.java
