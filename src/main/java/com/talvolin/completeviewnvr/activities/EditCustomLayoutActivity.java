/*
 * Edits one stored custom layout's name and grid size, or deletes it, and reports the outcome to
 * the calling activity. onCreate loads the layout whose id arrives in the "layoutId" extra, checks
 * the list row that matches its size and wires three listeners. The size listener only updates
 * numRows and numCols, which the save listener writes back along with the name. Both save and
 * delete finish with RESULT_OK, but only delete adds a "layoutIndex" extra, and that is how the
 * caller tells the two apart.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;

public class EditCustomLayoutActivity extends Activity {

	private CustomLayout layout;
	private CustomLayoutDataSource db;
	/**
	 * Stays 0 when the starting intent carries no extras.
	 */
	private long layoutId;
	private EditText layoutNameTextField;
	private int selectedSizeIndex = 1; //default to 2x2
	/**
	 * The grid size that the save button writes. It starts from the stored layout, is then
	 * replaced from saved state, and is changed by each size pick.
	 */
	private int numRows;
	private int numCols;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = this.getIntent().getExtras();
		
		if(b != null)
			this.layoutId = b.getLong("layoutId");
		
		db = CustomLayoutDataSource.getInstance();
		
		layout = db.getLayoutByLayoutId(this.layoutId, false);

		// Checks the row for the stored size; e.g. 3 rows by 2 columns gives row 2.
		selectedSizeIndex = calculateSelectedSizeIndex(layout.getNumRows(), layout.getNumCols());
		
		numRows = layout.getNumRows();
		numCols = layout.getNumCols();
		// A size picked before the activity was recreated stays picked.
		if(savedInstanceState != null) {
			numRows = savedInstanceState.getInt("numRows", numRows);
			numCols = savedInstanceState.getInt("numCols", numCols);
		}
		setContentView(R.layout.edit_custom_layout);
		
		layoutNameTextField = (EditText)findViewById(R.id.addCustomLayoutNameTextField);
		layoutNameTextField.setText(layout.getName());
		Button b1 = (Button)findViewById(R.id.addCustomLayoutSaveButton);
		ListView listview = (ListView)findViewById(R.id.addCustomLayoutSelectSizeListView);
		Button b2 = (Button)findViewById(R.id.addCustomLayoutDeleteButton);
		
		String[] vals = this.getResources().getStringArray(R.array.layout_sizes);
		// Single-choice rows make the setItemChecked call below show the picked size as a radio
		// mark.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, vals);
		listview.setAdapter(adapter);
		listview.setItemChecked(selectedSizeIndex, true);
		listview.setOnItemClickListener(this.sizeSelecListViewOnItemClickListener);
		b1.setOnClickListener(onSaveButtonClickListener);
		b2.setOnClickListener(onDeleteButtonClickListener);
		
		//if this is the last layout, disable the delete button
		if(db.getNumberOfLayouts() == 1)
			b2.setEnabled(false);
	}
	
	private final AdapterView.OnItemClickListener sizeSelecListViewOnItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow the order of the layout_sizes array; e.g. position 2 sets 3 rows by
			// 2 columns. Any position past 4 keeps the 2 by 2 defaults.
			selectedSizeIndex = position;
			
			int rows = 2, cols = 2;
			switch (position) {
			case 0:
				rows = 2;
				cols = 1;
				break;
			case 1:
				rows = 2;
				cols = 2;
				break;
			case 2:
				rows = 3;
				cols = 2;
				break;
			case 3:
				rows = 3;
				cols = 3;
				break;
			case 4:
				rows = 4;
				cols = 4;
				break;
			default:
				break;
			}
			
			numRows = rows;
			numCols = cols;
		}
		
	};

	private final View.OnClickListener onSaveButtonClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			String name = layoutNameTextField.getText().toString();
			
			// An empty name shows an error and leaves the activity open, and nothing is saved.
			if(name.equals("")){
				Toast.makeText(getApplicationContext(), R.string.emptyLayoutNameError, Toast.LENGTH_SHORT).show();
			} else {
				layout.setName(name);
				layout.setNumCols(numCols);
				layout.setNumRows(numRows);
				db.saveLayout(layout);
				// Re-reads the layout after saving, so the id returned below comes from the
				// reloaded record.
				layout = db.getLayoutByLayoutId(layout.getLayoutId(), true);
				Toast.makeText(getApplicationContext(), "Layout saved successfully.", Toast.LENGTH_SHORT).show();
				
				Intent i = new Intent();
				// There is no layoutIndex extra here, so the caller reads this result as an edit,
				// not a delete.
				i.putExtra("layoutId", layout.getLayoutId());
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
		
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the picked size so that onCreate can restore it over the stored one after the
		// activity is recreated.
		outState.putLong("layoutId", layoutId);
		outState.putInt("numRows", numRows);
		outState.putInt("numCols", numCols);
	}
	
	private final View.OnClickListener onDeleteButtonClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			db.deleteLayoutByLayoutId(layout.getLayoutId());
			
			Intent i = new Intent();
			i.putExtra("layoutId", layout.getLayoutId());
			// The index extra marks this result as a delete for the caller and tells it which list
			// row to remove.
			i.putExtra("layoutIndex", layout.getIndex());
			setResult(Activity.RESULT_OK, i);
			finish();
		}
		
	};
	
	/**
	 * Maps a grid size to its row in the size list. Both 2 by 3 and 3 by 2 give 2, and any size
	 * not matched, such as 2 by 1, gives 0.
	 */
	private int calculateSelectedSizeIndex(int rows, int cols) {
		int ret = 0;
		if(rows == 2 && cols == 2) {
			ret = 1;
		} else if(rows == 2 && cols == 3 || rows == 3 && cols == 2) {
			ret = 2;
		} else if(rows == 3 && cols == 3) {
			ret = 3;
		} else if(rows == 4 && cols == 4) {
			ret = 4;
		}else {
			ret = 0;
		}
		return ret;
	}
}
