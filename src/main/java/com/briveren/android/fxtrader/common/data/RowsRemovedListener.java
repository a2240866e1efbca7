/*
 * Callback given two raw Vectors plus an int mode; element types are not fixed here.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface RowsRemovedListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onRowsRemoved(Vector orders, Vector changed, int mode);
}

// End RowsRemovedListener.java
