package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The toolbar spinner's list of layouts, each shown by its name.
 */
public class LayoutsSpinnerAdapter extends ArrayAdapter<CustomLayout> {

	public LayoutsSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Position of the layout with the same id, or -1 when it is not listed. The neighbour lookup
	 * gives null past either end of the list, which also returns -1 and leaves the spinner where
	 * it is.
	 */
	public int getPositionFor(CustomLayout layout) {
		if(layout != null) {
			for(int i = 0; i < getCount(); i++) {
				if(getItem(i).getLayoutId() == layout.getLayoutId()) {
					return i;
				}
			}
		}
		return -1;
	}
}
