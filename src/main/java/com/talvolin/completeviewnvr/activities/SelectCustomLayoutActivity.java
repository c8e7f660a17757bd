/*
 * Lists every stored custom layout by name in a single-choice list and checks the application's
 * current one. Tapping a row reloads that layout by id, makes it the application's current layout,
 * stores its id in settings and sets layoutDirty before closing.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;

public class SelectCustomLayoutActivity extends Activity {

	private TouchViewMobile application;
	private CustomLayoutDataSource db;
	private ArrayList<CustomLayout> layouts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (TouchViewMobile) getApplication();
		
		db = CustomLayoutDataSource.getInstance();
		// The order of this list fixes the row positions used both for the names and in the click
		// listener.
		layouts = db.getAllLayouts(false, false);
		String[] layoutNames = new String[layouts.size()];
		for(int i=0; i<layouts.size(); i++) {
			layoutNames[i] = layouts.get(i).getName();
		}
		
		ListView lv = new ListView(this);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, layoutNames));
		// The current layout's getIndex() is used directly as a row position in this list.
		lv.setItemChecked(application.currentLayout.getIndex(), true);
		lv.setOnItemClickListener(layoutListViewOnItemClickListener);
		setContentView(lv);
	}
	
	private final AdapterView.OnItemClickListener layoutListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped position indexes layouts, the same order as layoutNames, and the layout
			// is fetched again by its id.
			CustomLayout layout = db.getLayoutByLayoutId(layouts.get(position).getLayoutId(), true);
			application.currentLayout = layout;
			application.settings.setCurrentLayoutId(layout.getLayoutId());
			application.layoutDirty = true;
	
			finish();
		}
	};
}
