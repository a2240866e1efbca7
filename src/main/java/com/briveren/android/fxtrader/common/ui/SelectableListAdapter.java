/*
 * Backs a drag-sortable list of NamedValue rows, each shown as a checkbox the user can tick. The
 * items list itself is never reordered: order maps each display position to an index in items,
 * onItemMoved rewrites order, and getItem, getItemId, getItemViewType, isEnabled and getView read
 * through it. positionByKey maps each item's name to its index in items, so a checkbox click
 * writes the selection back to the right item whatever its display position. joinSelectedKeys
 * reports the ticked names in display order.
 */
package com.briveren.android.fxtrader.common.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.briveren.android.fxtrader.common.data.NamedValue;
import com.briveren.android.fxtrader.trader.fulbright.R;

import java.util.HashMap;
import java.util.List;

public class SelectableListAdapter extends ArrayAdapter implements DragSortAdapter {
	private List<NamedValue> items;
	private Context context = null;
	private int handleId;
	private int[] order;
	private int layoutId = 0;
	private HashMap<String, Integer> positionByKey = new HashMap<String, Integer>();

	public SelectableListAdapter(Context context, int layoutResourceId, int textViewResourceId, List<NamedValue> items, int handleId) {
		super(context, layoutResourceId, textViewResourceId, items);
		this.context = context;
		this.layoutId = layoutResourceId;
		this.items = items;
		this.handleId = handleId;
		
		order = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			NamedValue curItem = items.get(i);
			if (curItem != null) {
				// With duplicate names the later index overwrites the earlier one, so the last
				// item with that name wins.
				positionByKey.put(curItem.getName(), new Integer(i));
			}
			order[i] = i;
		}
	}

	@Override
	public int getHandleId() {
		return handleId;
	}
	
	/**
	 * Clears the buffer, then appends each selected name followed by "|" in display order, so with
	 * A and C selected it builds "A|C|" and returns 2.
	 */
	public int joinSelectedKeys(StringBuffer joinedString) {
		joinedString.setLength(0);
		
		int selectedCount = 0;
		for (int i = 0; i < items.size(); i++) {
			NamedValue curItem = items.get(order[i]);
			
			if (curItem != null && curItem.isSelected()) {
				joinedString.append(curItem.getName());
				joinedString.append("|");
				
				selectedCount++;
			}
		}
		
		return selectedCount;
	}
	
	@Override
	public void onItemMoved(DragNDropListView listView, View view, int position1, int position2, long id) {
		// Removes the moved entry and shifts the entries between the two positions one step; with
		// order [0,1,2,3], moving 0 to 2 gives [1,2,0,3].
		int start = order[position1];
		
		if (position1 < position2) {
			for (int i = position1; i < position2; i++) {
				order[i] = order[i+1];
			}
		} else if (position2 < position1) {
			for (int i = position1; i > position2; i--) {
				order[i] = order[i-1];
			}
		}
		
		order[position2] = start;
	}

	@Override
	public void onItemDropped(DragNDropListView listView, View view, int position, long id) {}

	/**
	 * Replaces the list read by getView and joinSelectedKeys; order and positionByKey keep the
	 * indices computed in the constructor.
	 */
	public void setItems(List<NamedValue> items) {
		this.items = items;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(order[position]);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(order[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(order[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Out-of-range positions and null items return convertView unchanged, which may be null.
		if (position >= 0 && position < getCount()) {
			NamedValue curItem = items.get(order[position]);
			if (curItem != null) {
				if (convertView == null) {
					// The context must be an Activity for this cast to supply the inflater.
					view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
				} else {
					view = convertView;
				}

				if (view != null) {
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.selector);
					checkBox.setChecked(curItem.isSelected());
					// The hint carries the item's name so the click listener can find the item;
					// the visible text is its value.
					checkBox.setHint(curItem.getName());
					checkBox.setText(curItem.getValue());
					checkBox.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View view) {
							CheckBox chkBox = (CheckBox) view;
							String keyValue = chkBox.getHint().toString();
							if (keyValue != null && keyValue.length() > 0) {
								int curPos = positionByKey.get(keyValue).intValue();
								if (curPos >= 0) {
									items.get(curPos).setSelected(chkBox.isChecked());
								}
							}
						}
	
					});
				}
			}
		}

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(order[position]);
	}
}
