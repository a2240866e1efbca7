/*
 * Callback handed two raw Vectors; the interface leaves their element types open.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface TableListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onTable(Vector pendingRequests, Vector changed);
}

// End TableListener.java
