/*
 * Callback taking two raw Vectors and an int mode; element types are left unspecified.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface RowsListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onRows(Vector positions, Vector changed, int mode);
}

// End RowsListener.java
