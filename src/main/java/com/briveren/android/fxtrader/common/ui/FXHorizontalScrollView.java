/*
 * HorizontalScrollView that reports each scroll-offset change to an optional ScrollViewListener
 * after the base class has handled it; the three constructors match the standard View ones so the
 * view can be inflated from layouts.
 */
package com.briveren.android.fxtrader.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class FXHorizontalScrollView extends HorizontalScrollView {
	
	private ScrollViewListener listener = null;
	
	public FXHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FXHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FXHorizontalScrollView(Context context) {
        super(context);
    }
	
	@Override
	protected void onScrollChanged(int curX, int curY, int oldX, int oldY) {
		super.onScrollChanged(curX, curY, oldX, oldY);
		
		if (listener != null) {
			listener.onScrollChanged(this, curX, curY, oldX, oldY);
		}
	}
	
	/**
	 * Holds one listener; a later call replaces it, and null stops forwarding.
	 */
	public void setScrollViewListener(ScrollViewListener l) {
		listener = l;
	}
}
