package com.briveren.android.fxtrader.common.ui;

public interface ScrollViewListener {

    /**
     * FXHorizontalScrollView passes its current scroll offsets as the first two ints, not
     * differences.
     */
    void onScrollChanged(FXHorizontalScrollView view, int deltaX, int deltaY, int oldX, int oldY);
    
}
