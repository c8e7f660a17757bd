/*
 * Lists every custom layout in a drag-to-reorder list whose checked row marks the application's
 * current layout. Dropping a row moves it in the backing list, then rewrites and saves each
 * layout's index so that indices match list positions. Tapping a row opens
 * EditCustomLayoutActivity for that layout. Its result either refreshes the edited entry or
 * removes a deleted one; a removal shifts indices and, when the current layout was removed,
 * switches the application to a neighbouring layout.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amagtechnology.touchviewmobile.R;
import com.mobeta.android.dslv.DragSortListView;
import com.talvolin.completeviewnvr.enums.LayoutDirection;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.util.ArrayList;

public class EditCustomLayoutsActivity extends Activity {

	/**
	 * Backing list of the adapter. Position i holds the layout whose index is i, and updateLayout
	 * and deleteLayout rely on that.
	 */
	private ArrayList<CustomLayout> layouts;
	private TouchViewMobile application;
	private DragSortListView listView;
	private ArrayAdapter<CustomLayout> adapter;
	private CustomLayoutDataSource db;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_custom_layouts);
		application = (TouchViewMobile) this.getApplication();
		db = CustomLayoutDataSource.getInstance();
		layouts = db.getAllLayouts(false, false);
		
		adapter = new ArrayAdapter<CustomLayout>(this, R.layout.list_item_radio, R.id.text, layouts);
		
		listView = (DragSortListView)findViewById(R.id.editCustomLayoutsListView);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDropListener(onDropListener);
		// The current layout's index doubles as its list position.
		listView.setItemChecked(application.currentLayout.getIndex(), true);
		listView.setOnItemClickListener(onItemClickListener);

	}
	
	private final DragSortListView.DropListener onDropListener = new DragSortListView.DropListener(){

		public void drop(int from, int to) {
			if(from != to){
				CustomLayout item = adapter.getItem(from);
				// ArrayAdapter edits the list it was given, so this remove and insert also reorder
				// layouts.
				adapter.remove(item);
				adapter.insert(item, to);
				
				//adjust checked
				listView.moveCheckState(from, to);
				
				//ensure indices are consistent
				for(int i = 0; i < layouts.size(); ++i){
					CustomLayout l = layouts.get(i);
					l.setIndex(i);
					db.saveLayout(l);
					// The application keeps its own current layout object, so its index is updated
					// separately to keep the check mark and later lookups in step.
					if(l.getLayoutId() == application.currentLayout.getLayoutId())
						application.currentLayout.setIndex(i);
				}
			}
		}
		
	};

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The check mark keeps showing the current layout rather than the tapped row.
			if(application.currentLayout.getIndex() != position){
				listView.setItemChecked(application.currentLayout.getIndex(), true);
				listView.setItemChecked(position, false);
			}
			
			Intent i = new Intent(EditCustomLayoutsActivity.this, EditCustomLayoutActivity.class);
			i.putExtra("layoutId", layouts.get(position).getLayoutId());
			// Request code 0 is the one that onActivityResult handles.
			startActivityForResult(i, 0);
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 0){
			if(resultCode == Activity.RESULT_OK){
				long layoutId = data.getLongExtra("layoutId", -1);
				int layoutIndex = data.getIntExtra("layoutIndex", -1);
				// Only a delete result carries layoutIndex, so -1 means the layout was edited.
				if(layoutIndex == -1){
					updateLayout(layoutId);
				} else {
					deleteLayout(layoutIndex);
				}
				// Redraws the list after layouts was changed directly.
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void updateLayout(long layoutId){
		CustomLayout l = db.getLayoutByLayoutId(layoutId, false);
		// Replaces the entry at the stored index, which relies on that index still matching the
		// list position.
		layouts.set(l.getIndex(), l);
		
		if(application.currentLayout.getLayoutId() == l.getLayoutId()){
			application.currentLayout.setName(l.getName());
			application.currentLayout.setNumCols(l.getNumCols());
			application.currentLayout.setNumRows(l.getNumRows());
			// Sets layoutDirty because the current layout's name or size may have changed.
			application.layoutDirty = true;
		}
	}
	
	private void deleteLayout(int index){
		// The child activity has already deleted the layout from the database; this removes it
		// from the list, and the loop below closes the gap in indices.
		CustomLayout layout = layouts.remove(index);
		
		//a layout before the current one was deleted, so the current index shifts down
		if(index < application.currentLayout.getIndex()){
			application.currentLayout.setIndex(application.currentLayout.getIndex() - 1);
			listView.setItemChecked(application.currentLayout.getIndex(), true);
		} else if(index == application.currentLayout.getIndex()) {
			
			//move to the next layout
			LayoutDirection direction = LayoutDirection.LayoutDirectionNextLayout;
			// Neighbours are looked up in the database by the deleted layout's index, while the
			// stored indices are not yet shifted.
			CustomLayout nextLayout = db.getNextLayout(direction, layout.getIndex());
			
			//if no next layout, get previous layout
			if(nextLayout == null){
				direction = LayoutDirection.LayoutDirectionPreviousLayout;
				nextLayout = db.getNextLayout(direction, layout.getIndex());
			}
			
			//move to the next or previous layout
			application.currentLayout = nextLayout;
			application.settings.setCurrentLayoutId(nextLayout.getLayoutId());
			application.layoutDirty = true;
			//set the index to minus one if we went to the next layout
			if(nextLayout.getIndex() > layout.getIndex()){
				application.currentLayout.setIndex(application.currentLayout.getIndex() - 1);
			}
			
			listView.setItemChecked(application.currentLayout.getIndex(), true);
		}
		
		// Positions before index are unchanged, so only the rest are renumbered and saved.
		for(int i = index; i < layouts.size(); ++i){
			CustomLayout l = layouts.get(i);
			l.setIndex(i);
			db.saveLayout(l);
		}
	}
}
