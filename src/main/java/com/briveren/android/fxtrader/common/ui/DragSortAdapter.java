/*
 * List adapter that also takes DragNDropListView drop callbacks and supplies a handle id.
 */
package com.briveren.android.fxtrader.common.ui;

import android.widget.ListAdapter;

public interface DragSortAdapter extends ListAdapter, DragNDropListView.DragNDropListener {

	int getHandleId();
}
