/*
 * Turns a press on a row's handle view into a drag. onInterceptTouchEvent claims the gesture on
 * ACTION_DOWN and records the row, then onTouchEvent reports each row change and the final drop to
 * the DragSortAdapter given to setDragNDropAdapter. dragPosition is the only drag state, and it is
 * INVALID_POSITION whenever no drag is running.
 */
package com.briveren.android.fxtrader.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List whose rows are dragged by their handle view (the adapter's getHandleId() id). Each step onto
 * another row is reported to the adapter as a move; touches elsewhere behave as usual.
 */
public class DragNDropListView extends ListView {

	public interface DragNDropListener {
		void onItemMoved(DragNDropListView listView, View view, int position1, int position2, long id);

		void onItemDropped(DragNDropListView listView, View view, int position, long id);
	}

	private DragSortAdapter adapter = null;
	/**
	 * Row being dragged; while it is INVALID_POSITION, every touch gets the plain ListView
	 * handling.
	 */
	private int dragPosition = INVALID_POSITION;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragNDropAdapter(DragSortAdapter adapter) {
		this.adapter = adapter;
		setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && adapter != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			// Child views cover only the visible rows, so the adapter position is shifted by the
			// first visible one. A touch outside any row gives INVALID_POSITION and a negative
			// index, for which getChildAt returns null.
			View row = getChildAt(position - getFirstVisiblePosition());
			View handle = (row == null) ? null : row.findViewById(adapter.getHandleId());
			if (handle != null) {
				Rect rect = new Rect();
				handle.getDrawingRect(rect);
				// The drawing rect is in the handle's own coordinates; moving it into the list's
				// coordinates lets it be compared with the touch point.
				offsetDescendantRectToMyCoords(handle, rect);
				if (rect.contains(x, y)) {
					dragPosition = position;
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition == INVALID_POSITION)
			return super.onTouchEvent(ev);

		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Each crossing is reported once, from the old row to the new one. E.g. dragging from
			// row 2 over row 3 reports 2 to 3 and then tracks row 3.
			if (position != INVALID_POSITION && position != dragPosition) {
				adapter.onItemMoved(this, getChildAt(dragPosition - getFirstVisiblePosition()),
						dragPosition, position, getItemIdAtPosition(dragPosition));
				dragPosition = position;
				invalidateViews();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			adapter.onItemDropped(this, getChildAt(dragPosition - getFirstVisiblePosition()),
					dragPosition, getItemIdAtPosition(dragPosition));
			dragPosition = INVALID_POSITION;
			invalidateViews();
			break;
		}
		return true;
	}
}
