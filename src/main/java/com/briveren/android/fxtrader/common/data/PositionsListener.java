package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface PositionsListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onPositions(Vector parent, Vector positions);
}

// End PositionsListener.java
