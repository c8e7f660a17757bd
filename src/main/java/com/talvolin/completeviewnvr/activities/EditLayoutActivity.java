/*
 * Lets the user rearrange the cameras of the application's current layout by tapping tiles, then
 * save the new order. editLayoutWork builds sixteen tiles and a working copy of the camera
 * positions. onResume sizes the grid for the screen orientation and starts one thread per visible
 * slot to fetch a snapshot. Each thread stores its bitmap in cameraImages and sends the CameraInfo
 * to loadSnapshotHandler, which passes it to doWorkFromHandler; that method finds the tile through
 * cameraIndices and fills in the name and image. Taps select or swap tiles while keeping
 * cameraPositions and cameraIndices in step, and saveLayout writes cameraPositions back into the
 * current layout and stores it.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.CameraGrid;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EditLayoutActivity extends Activity {

	private CameraGrid cameraGrid;
	private TouchViewMobile application;
	/**
	 * Tiles for all sixteen slots, indexed by slot; only the first rows times columns of them are
	 * added to the grid.
	 */
	private CameraSnapshotView[] cameraSnapshotViews;
	private Map<CameraInfo, Bitmap> cameraImages;
	/**
	 * Working copy of the layout's slot-to-camera array, where null marks an empty slot. Only
	 * saveLayout copies it back.
	 */
	private CameraInfo[] cameraPositions;
	/**
	 * Receives one message per loaded snapshot; see Handler at the end of the class.
	 */
	final Handler loadSnapshotHandler = new Handler(this);
	/**
	 * Reverse of cameraPositions, mapping camera to slot, so that a finished load lands on the
	 * tile the camera occupies now, even after swaps.
	 */
	private HashMap<CameraInfo, Integer> cameraIndices;
	/**
	 * Slot of the tile picked as the first half of a swap, or -1 when none is picked.
	 */
	private int currentSelectedIndex = -1;
	/**
	 * Set by any tap on a tile, even a plain selection; it decides whether the back key asks to
	 * save.
	 */
	private boolean layoutEdited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_camera_layout);
		application = (TouchViewMobile) getApplication();
		cameraGrid = (CameraGrid) findViewById(R.id.editLayoutCameraGrid);	
		
		editLayoutWork();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		application = (TouchViewMobile) getApplication();
		if (!application.isValid()) {
			startActivity(new Intent(EditLayoutActivity.this, SplashActivity.class));
			finish();
		} else {
			// Every resume that passes the validity check starts a new round of snapshot loads.
			loadImages();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent kevent) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the back key is handled. With edits pending it asks first: Yes saves and closes
			// through saveLayout, and No closes without saving.
			if(layoutEdited) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you want to save the layout?").setCancelable(false)
				       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                saveLayout();
				           }
				       })
				       .setNegativeButton("No", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				                finish();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.setTitle("Save Changes?");
				alert.setIcon(R.drawable.ic_menu_cancel);
				alert.show();
			} else {
				finish();
			}
		}
		return false;
	}

	/*---------------------------------------------------
	MENU STUFF
	---------------------------------------------------*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.edit_camera_layout_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemId = item.getItemId();
		if (itemId == R.id.save_camera_layout_button) {
			saveLayout();
		} else if (itemId == R.id.cancel_camera_layout) {
			finish();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private final View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			layoutEdited = true;
			// Each tile is compared with the clicked view, and all tiles are invalidated so that
			// selection changes redraw.
			for (int currentClickedIndex = 0; currentClickedIndex < cameraSnapshotViews.length; currentClickedIndex++) {
				CameraSnapshotView image = cameraSnapshotViews[currentClickedIndex];
				if (v.equals(image)) {
					if (currentSelectedIndex == -1) {
						//Condition: Nothing previously selected
						currentSelectedIndex = currentClickedIndex;
						image.selected = true;
					} else if (currentClickedIndex == currentSelectedIndex) {
						//Condition: Deselecting an image
						image.setColorFilter(0);
						currentSelectedIndex = -1;
						image.selected = false;
					} else {
						//Condition: Swapping cameras
						swapCameras(currentClickedIndex, currentSelectedIndex);
						cameraSnapshotViews[currentSelectedIndex].selected = false;
						currentSelectedIndex = -1;
					}
				}
				image.invalidate();
			}

			cameraGrid.invalidate();
		}
	};

	private void editLayoutWork() {
		// Tiles beyond this count are built and tracked but never shown; e.g. a 2 by 2 layout adds
		// tiles 0 to 3 and keeps slots 4 to 15 as they were.
		int gridSize = (application.currentLayout.getNumCols()
				* application.currentLayout.getNumRows());
		int numCamerasAdded = 0;
		cameraSnapshotViews = new CameraSnapshotView[16];
		// Written by the loader threads at once, so the map is synchronized.
		cameraImages = Collections.synchronizedMap(new HashMap<CameraInfo, Bitmap>());
		cameraPositions = new CameraInfo[16];
		cameraIndices = new HashMap<CameraInfo, Integer>();

		// Covers all sixteen slots so that cameras in hidden slots are kept when the layout is
		// saved.
		for (int i = 0; i < 16; ++i) {

			CameraInfo cameraInfo = application.currentLayout.cameraPositions[i];
			CameraSnapshotView imageView = new CameraSnapshotView(this);
			Drawable draw = getResources().getDrawable(R.drawable.camera_icon);
			imageView.setImageDrawable(draw);
			imageView.setOnClickListener(imageClickListener);
			cameraSnapshotViews[i] = imageView;

			if (numCamerasAdded < gridSize) {
				cameraGrid.addView(imageView);
				numCamerasAdded++;
			}
			if (cameraInfo == null) {
				//Cam position is empty
				cameraPositions[i] = null;
			} else {
				//remember camera info and its position
				cameraPositions[i] = cameraInfo;
				cameraIndices.put(cameraInfo, i);
				// Placeholder until doWorkFromHandler sets the real name.
				imageView.setCameraName("Loading...");
			}
		}
	}

	private void swapCameras(final int index1, final int index2) {

		// Name and image move with the camera, so the tiles look right without reloading.
		Drawable tempImage = cameraSnapshotViews[index2].getDrawable();
		String tempName = cameraSnapshotViews[index2].getCameraName();

		cameraSnapshotViews[index2]
				.setCameraName(cameraSnapshotViews[index1].getCameraName());
		cameraSnapshotViews[index1].setCameraName(tempName);

		cameraSnapshotViews[index2].setImageDrawable(cameraSnapshotViews[index1]
				.getDrawable());
		cameraSnapshotViews[index1].setImageDrawable(tempImage);

		CameraInfo temp = cameraPositions[index2];
		cameraPositions[index2] = cameraPositions[index1];

		// Empty slots get no reverse entry, and each moved camera maps to its new slot.
		if (cameraPositions[index1] != null) {
			cameraIndices.put(cameraPositions[index1], index2);
		}

		cameraPositions[index1] = temp;

		if (temp != null) {
			cameraIndices.put(temp, index1);
		}

		cameraSnapshotViews[index1].setColorFilter(0);
		cameraSnapshotViews[index2].setColorFilter(0);

		cameraGrid.invalidate();
	}

	private void saveLayout() {
	    // Gives the current layout its own copy of the array rather than sharing the working one.
	    application.currentLayout.cameraPositions = cameraPositions.clone();
	    
	    CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
	    db.saveLayout(application.currentLayout);
	    application.layoutDirty = true;
	    finish();
	}

	private void loadImages() {

		// Starts from the stored size; the block below may swap the two.
		cameraGrid.setNumRows(application.currentLayout.getNumRows());
		cameraGrid.setNumColumns(application.currentLayout.getNumCols());

		// In landscape, columns are made >= rows; in
		// portrait, rows >= columns. E.g. 2 rows by 3 columns in portrait shows 3 rows by 2. The
		// cameraPositions order is unchanged.
		if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			if (application.currentLayout.getNumCols() < application.currentLayout
					.getNumRows()) {
				cameraGrid.setNumRows(application.currentLayout.getNumCols());
				cameraGrid.setNumColumns(application.currentLayout.getNumRows());
			}
		} else {
			if (application.currentLayout.getNumCols() > application.currentLayout
					.getNumRows()) {
				cameraGrid.setNumRows(application.currentLayout.getNumCols());
				cameraGrid.setNumColumns(application.currentLayout.getNumRows());
			}
		}

		// One thread per visible slot, in storage order; the thread for a null slot returns at
		// once.
		for (int i = 0; i < (application.currentLayout.getNumCols() * application.currentLayout
				.getNumRows()); i++) {
			LoadImageThread thread = new LoadImageThread(cameraPositions[i]);
			thread.start();
		}
	}

	public int getScreenOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		int orientation;
		
		// Orientation comes from the display's width and height. Equal sides give
		// ORIENTATION_SQUARE, which loadImages treats like portrait.
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else if (display.getWidth() < display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}

	public class LoadImageThread extends Thread {

		/**
		 * Null for an empty slot, in which case run does nothing.
		 */
		private final CameraInfo info;

		public LoadImageThread(final CameraInfo info) {
			this.info = info;
		}

		@Override
		public void run() {
			if (info != null) {

				Bitmap img = null;

				CVServer server = CVServer.getServerFromCameraInfo(info,
						application);

				if (server.isValid()) {
					Camera camera;
					// A proxy's cameras sit on its child server, chosen by the info's child server
					// id.
					if (server instanceof CVProxyServer) {
						CVProxyServer proxy = (CVProxyServer) server;
						camera = proxy.servers.get(info.getChildServerId())
								.getCameras().get(info.getCameraId());
					} else {
						camera = server.getCameras().get(info.getCameraId());
					}

					if (camera != null) {
						camera.getImage("350", "350");
						final int RETRY_COUNT = 5;

						// Makes up to five attempts and stops at the first non-null image.
						for (int i = 0; (i < RETRY_COUNT) && (img == null); ++i) {
							img = camera.getImage("350", "350");
						}
					}
				}

				// An invalid server, a missing camera and a failed fetch all show the cancel icon
				// instead.
				if (img == null) {// No image available
					Drawable d = getResources().getDrawable(R.drawable.ic_menu_cancel);
					img = ((BitmapDrawable) d).getBitmap();
				}

				// Stored before the message is sent, so the handler finds the bitmap when it runs.
				cameraImages.put(info, img);

				Message msg = new Message();

				msg.obj = info;
				loadSnapshotHandler.sendMessage(msg);
			}
		}
	}

	public void doWorkFromHandler(final Message msg) {

		CameraInfo cameraInfo = (CameraInfo) msg.obj;
		if(cameraInfo != null){
			// The server is resolved again here. A missing or invalid server, or a missing camera,
			// gives the error name, while the image still comes from cameraImages.
			CVServer server = application.getServer(
					cameraInfo.getServerId(),
					cameraInfo.getChildServerId());

			Camera camera = null;
			boolean validServer = (server != null && server.isValid());
			
			
			if (validServer) {
				if (server.getServerType() == CVServerType.Proxy) {
					CVProxyServer proxy = (CVProxyServer) server;
					camera = proxy.servers.get(cameraInfo.getChildServerId())
							.getCameras().get(cameraInfo.getCameraId());
				} else {
					camera = server.getCameras().get(cameraInfo.getCameraId());
				}
			}

			// Show the camera name, or an error if it could not be found
			if (validServer && camera != null) {
				// cameraIndices gives the camera's current slot, which may differ from its slot
				// when loading began.
				cameraSnapshotViews[cameraIndices.get(cameraInfo)]
						.setCameraName(camera.getName());
			} else {
				cameraSnapshotViews[cameraIndices.get(cameraInfo)]
						.setCameraName("Error loading.");
			}

			cameraSnapshotViews[cameraIndices.get(cameraInfo)]
					.setImageBitmap(cameraImages.get(cameraInfo));

			cameraGrid.invalidate();
		}
	}

	/**
	 * Forwards each message to doWorkFromHandler on the activity it was built for.
	 */
	private static class Handler extends
			WeakHandler<EditLayoutActivity> {
		public Handler(final EditLayoutActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(final EditLayoutActivity activity,
				final Message msg) {
			activity.doWorkFromHandler(msg);
		}
	}
}
