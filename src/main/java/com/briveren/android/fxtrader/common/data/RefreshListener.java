/*
 * Marker interface with no methods; it only makes a type an EventListener.
 */
package com.briveren.android.fxtrader.common.data;

import java.util.EventListener;

public interface RefreshListener extends EventListener {
}

// End RefreshListener.java
