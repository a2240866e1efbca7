/*
 * Receives FXHorizontalScrollView scroll changes with current and previous x and y offsets.
 */
package com.briveren.android.fxtrader.common.ui;

public interface ScrollViewListener {

    void onScrollChanged(FXHorizontalScrollView view, int x, int y, int oldX, int oldY);
    
}
