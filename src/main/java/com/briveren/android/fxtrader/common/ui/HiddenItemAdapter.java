/*
 * String ArrayAdapter whose drop-down list shows every entry except the one at hiddenPos, which is
 * replaced by a zero-height, GONE TextView; a negative hiddenPos hides nothing. getView is not
 * overridden, so the closed view can still show the hidden entry as the current selection.
 */
package com.briveren.android.fxtrader.common.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HiddenItemAdapter extends ArrayAdapter<String> {

	private int hiddenPosition = -1;

	public HiddenItemAdapter(Context context, int textViewResourceId, String[] objects, int hiddenPos) {
        super(context, textViewResourceId, objects);
        hiddenPosition = hiddenPos;
    }
    
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
        if (hiddenPosition >= 0 && position == hiddenPosition) {
        	// Hides by making the height of the view 0.
        	TextView tv = new TextView(getContext());
			tv.setHeight(0);
			tv.setVisibility(View.GONE);
			view = tv;
		} else {
            // Pass convertView as null to prevent reuse of special case views
            view = super.getDropDownView(position, null, parent);
        }
        
        return view;
    }
}
