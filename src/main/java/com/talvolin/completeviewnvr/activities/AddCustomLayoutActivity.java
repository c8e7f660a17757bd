/*
 * Lets the user name a new custom layout and pick a grid size from a single-choice list, then
 * stores the layout through the layout data source. Tapping a size row updates the row and column
 * counts held in fields, and the save button reads those fields with the typed name. After the
 * layout is added, a dialog asks whether to switch to it. Confirming makes it the application's
 * current layout, records its id in settings, marks the layout dirty and returns RESULT_OK; either
 * answer closes the screen.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

/**
 * Allows for adding custom layouts.
 */
public class AddCustomLayoutActivity extends Activity {

	/**
	 * Holds the layout returned by addLayout so the dialog listener can apply it; it is null until
	 * a save succeeds.
	 */
	private CustomLayout newLayout;
	private TouchViewMobile application;
	// Defaults match the initially selected size (2x2)
	private int numRows = 2;
	private int numCols = 2;
	/**
	 * List index of the chosen size; index 1 maps to 2x2 in the switch below, so it agrees with
	 * the row and column defaults.
	 */
	private int selectedSizeIndex = 1;
	private EditText layoutNameTextField;
	private final AdapterView.OnItemClickListener sizeSelecListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedSizeIndex = position;

			// Starting at 2x2 means a position outside 0 to 4 still yields a 2x2 grid; position 2,
			// for example, gives 3 rows by 2 columns, six cells.
			int rows = 2;
			int cols = 2;

			switch(position) {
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
			}

			numRows = rows;
			numCols = cols;
		}
	};
	private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive answer applies the layout; on the negative answer the layout stays
			// in the database but the current layout is unchanged.
			if(which == DialogInterface.BUTTON_POSITIVE) {
				application.currentLayout = newLayout;
				application.settings.setCurrentLayoutId(newLayout.getLayoutId());
				application.layoutDirty = true;
				setResult(RESULT_OK);
			}

			finish();
		}
	};

	private final View.OnClickListener onSaveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String layoutName = layoutNameTextField.getText().toString();

			// The comparison is exact, so only a zero-length name is rejected.
			if(layoutName.equals("")) {
				// Layout name must not be blank.
				Toast.makeText(getApplicationContext(), R.string.emptyLayoutNameError, Toast.LENGTH_SHORT).show();
			} else {
				// Create new layout with the specified number of rows/columns
				CustomLayout layout = new CustomLayout(layoutName, numRows, numCols);
				CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
				layout.setIndex(-1);

				// Add new layout to the database
				newLayout = db.addLayout(layout);

				// Prompt the user for switching to the new layout.
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setMessage(R.string.selectNewLayoutConfirmation)
				.setTitle(R.string.layoutAdded)
				.setPositiveButton(R.string.yes, dialogClickListener)
				.setNegativeButton(R.string.no, dialogClickListener)
				.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_custom_layout);

		application = (TouchViewMobile)getApplication();

		layoutNameTextField = (EditText)findViewById(R.id.addCustomLayoutNameTextField);
		Button saveLayoutButton = (Button)findViewById(R.id.addCustomLayoutSaveButton);
		ListView sizeListView = (ListView)findViewById(R.id.addCustomLayoutSelectSizeListView);

		// Populate the list with available sizes
		String values[] = getResources().getStringArray(R.array.layout_sizes);
		ArrayAdapter<String> sizeListArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, values);
		sizeListView.setAdapter(sizeListArrayAdapter);
		// Checks the default row at startup so the list shows the size the fields already hold.
		sizeListView.setItemChecked(selectedSizeIndex, true);
		sizeListView.setOnItemClickListener(sizeSelecListViewOnItemClickListener);

		saveLayoutButton.setOnClickListener(onSaveButtonClickListener);

		newLayout = null;
	}
}
