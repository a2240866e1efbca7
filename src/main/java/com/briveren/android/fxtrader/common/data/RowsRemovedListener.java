package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface RowsRemovedListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onRowsRemoved(Vector parent, Vector rows, int flags);
}

// End RowsRemovedListener.java
