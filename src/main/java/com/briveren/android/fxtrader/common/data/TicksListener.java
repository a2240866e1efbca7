package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;
import java.util.Vector;

public interface TicksListener extends EventListener {
	@SuppressWarnings("rawtypes")
	public void onTicks(Vector parent, Vector ticks);
}

// End TicksListener.java
