/*
 * Stand-in for the support library's SearchView, which can't be had here: only the members
 * SettingFragment calls (the nested query listener `c` and setOnQueryTextListener).
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {

	public interface c {
		boolean a(String query);
	}

	private c queryTextListener;

	public SearchView(Context context) {
		super(context);
	}

	/**
	 * The listener is only stored and never called here, unlike the support library's SearchView,
	 * which calls it as the query text changes or is submitted.
	 */
	public void setOnQueryTextListener(c listener) {
		queryTextListener = listener;
	}
}
