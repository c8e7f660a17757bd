package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Lists files and folders in the order of the given array, each shown by its name. The list
 * position is the array index.
 */
public class FileArrayAdapter extends ArrayAdapter<File> {

	public FileArrayAdapter(Context context, File[] files) {
		super(context, android.R.layout.simple_list_item_1, files);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getName());
		return view;
	}
}
