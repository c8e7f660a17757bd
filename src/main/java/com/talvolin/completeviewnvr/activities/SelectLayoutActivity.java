/*
 * Offers a grid of layout shapes from ImageAdapter and applies the tapped one to the application's
 * current layout. The tap sets its row and column counts, sets layoutDirty, saves it through
 * CustomLayoutDataSource and closes the screen. The mode string arrives as an intent extra or from
 * saved state. When it equals "firstRun", ViewCamerasActivity is started before closing.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.views.ImageAdapter;

public class SelectLayoutActivity extends Activity {
		
	private TouchViewMobile application;
	private String mode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (TouchViewMobile) getApplication();
		
		Bundle params = getIntent().getExtras();
		if(savedInstanceState != null) {
			params = savedInstanceState;
		}
		if(params != null) {
   		   mode = params.getString("mode");
		}
		
		setContentView(R.layout.edit_layout);
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(this));
		gridview.setOnItemClickListener(saveLayoutClickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		application = (TouchViewMobile)getApplication();
		if(!application.isValid()) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("mode", mode);
	}
		
	private final AdapterView.OnItemClickListener saveLayoutClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Positions map to rows by columns: 0 is 1x2, 1 is 2x2, 2 is 3x2, 3 is 3x3, 4 is 4x4;
			// any other position leaves the grid as it was but still saves it and sets
			// layoutDirty.
			switch(position) {
	   	        case 0: 
	   	        	resetRowsAndCols(1, 2);
	   	       		break;
	   	        case 1: 
	   	        	resetRowsAndCols(2, 2);
	   	       		break;
	   	        case 2: 
	   	        	resetRowsAndCols(3, 2);
	   	       		break;
	   	        case 3: 
	   	        	resetRowsAndCols(3, 3);
	   	       		break;
	   	        case 4: 
	   	        	resetRowsAndCols(4, 4);
	   	       		break;
	   	        default: 
	   		}
			application.layoutDirty = true;
			CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
			db.saveLayout(application.currentLayout);
			// mode is null when neither the intent nor saved state supplied it, so the null check
			// must come before equals.
			if(mode != null && mode.equals("firstRun")) {
				startActivity(new Intent(SelectLayoutActivity.this, ViewCamerasActivity.class));
			}	
			// This screen closes in every case, so back from ViewCamerasActivity does not return
			// here.
			SelectLayoutActivity.this.finish();	
		}	
	};
	
	/**
	 * Changes the application's shared current layout object in place; the change is persisted
	 * only by the saveLayout call in the click listener.
	 */
	private void resetRowsAndCols(int rows, int cols) {
		application.currentLayout.setNumRows(rows);
		application.currentLayout.setNumCols(cols);
	}
}
