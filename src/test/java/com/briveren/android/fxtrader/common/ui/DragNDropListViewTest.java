/*
 * Builds the contract-list layout in a bare activity, gives its DragNDropListView a
 * SelectableListAdapter over three NamedValues, and drags row 0 onto row 2 twice with synthesized
 * touch events. The first drag starts on the row's checkbox and must leave the order unchanged.
 * The second starts on the reorder handle and must move EURUSD to the end.
 */
package com.briveren.android.fxtrader.common.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.briveren.android.fxtrader.common.data.NamedValue;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings' contract list: dragging a row by its handle reorders it; a drag elsewhere does not. */
@RunWith(RobolectricTestRunner.class)
public class DragNDropListViewTest {
	private DragNDropListView list;

	@Test
	public void dragOnHandleReordersRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.setting_contract);
		List<NamedValue> items = new ArrayList<>();
		for (String s : new String[] { "EURUSD", "USDJPY", "GBPUSD" }) {
			NamedValue v = new NamedValue(s);
			v.setValue(s);
			items.add(v);
		}
		list = (DragNDropListView) activity.findViewById(android.R.id.list);
		list.setDragNDropAdapter(new SelectableListAdapter(activity, R.layout.reorder_row, R.id.selector, items, R.id.reorder));
		// Idling lets the list lay out its rows; before that, getChildAt in drag() would find no
		// children.
		shadowOf(Looper.getMainLooper()).idle();

		drag(R.id.selector);
		assertEquals("EURUSD USDJPY GBPUSD ", rows());
		drag(R.id.reorder);
		assertEquals("USDJPY GBPUSD EURUSD ", rows());
	}

	/** Presses row 0 in the middle of the given view, moves to row 2's middle and lifts. */
	private void drag(int viewId) {
		View row = list.getChildAt(0), v = row.findViewById(viewId), last = list.getChildAt(2);
		// getLeft and getTop are relative to the parent, so the row's and the view's offsets are
		// added to get list coordinates. x stays the same in every event, so the move is purely
		// vertical.
		float x = row.getLeft() + v.getLeft() + v.getWidth() / 2f, y = row.getTop() + v.getTop() + v.getHeight() / 2f;
		float y2 = last.getTop() + last.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// One down, two moves through the midpoint and one up, 50 ms apart, all sharing one down
		// time so they form a single gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + y2) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, y2, 0));
		// Runs whatever the gesture queued on the main looper before rows() reads the children.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String rows() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			s.append(((CheckBox) list.getChildAt(i).findViewById(R.id.selector)).getText()).append(' ');
		return s.toString();
	}
}
