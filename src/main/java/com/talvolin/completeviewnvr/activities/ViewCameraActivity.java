/*
 * Shows one camera from the current layout full screen. onCreate finds the camera for the grid
 * position through its server, going one level further through a proxy's child server when needed.
 * It then wires a touch listener that shares events between a gesture detector, pinch-zoom and
 * drag-to-pan on the media view. onResume starts the stream and onPause stops it. A long press
 * opens an options dialog whose rows map by position to actions. Snapshot, light and preset work
 * runs on background threads, and snapshot results come back through snapshotHandler. A preset
 * picked in the presets activity waits in goPreset until the stream's main response headers
 * arrive.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.OnCameraSwipeListener;
import com.talvolin.completeviewnvr.utils.OnPTZTouchListener;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives render, end-of-stream and header callbacks from the media view; only the header
 * callback does any work here.
 */
public class ViewCameraActivity extends Activity implements BaseSecurityMediaView.BaseSecurityMediaViewHandler {

	private TouchViewMobile application;
	private BaseSecurityMediaView securityView;
	private Camera cam;
	/**
	 * Set to the full display size by getScreenOrientation on each resume and passed to the view
	 * as its expected size.
	 */
	private int cellHeight, cellWidth;
	/**
	 * Index into application.currentLayout.cameraPositions, read from saved state or intent
	 * extras; stays 0 when neither bundle has the key.
	 */
	private int gridIndex;
	private CameraInfo cameraInfo;
	private ProgressDialog progressDialog;
	private RelativeLayout ptzControls;
	/**
	 * Rebuilt on each long press; entry i is the action for row i of the dialog, so it must stay
	 * aligned with the item list built alongside it.
	 */
	private List<ViewCamerasActivity.CameraLongPressMenuOptions> cameraLongPressMenuActions;
	
	/**
	 * Created with the activity, so snapshot threads always have a handler to post to.
	 */
	final SnapshotHandler snapshotHandler = new SnapshotHandler(this);
	
	// Gesture Stuff
	private GestureDetector gestureDetector;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * 0 means no finger down, 1 means one pointer down or dragging, 2 means a second pointer is
	 * down for a pinch.
	 */
	private int mode = 0;
	/**
	 * Touch-down position minus the pan offset kept from the previous gesture, so a new drag
	 * continues from where the last one stopped.
	 */
	private float startX = 0;
	private float startY = 0;
	/**
	 * Current pan offset, computed as pointer position minus start; kept at or below 0 and no
	 * further than the view size.
	 */
	private float translateX = 0;
	private float translateY = 0;
	/**
	 * Pan offset saved when a pointer lifts, used as the base for the next gesture.
	 */
	private float previousTranslateX = 0;
	private float previousTranslateY = 0;
	/**
	 * Holds the dragged value from the previous event, so the up event that ends a drag can still
	 * be consumed.
	 */
	private boolean lastDragged = false;
	/**
	 * Becomes true once the pointer moves more than 10 px from where it went down, and is reset on
	 * up.
	 */
	private boolean dragged = false;
	private View.OnTouchListener gestureListener;
	
	/**
	 * Preset number waiting to be sent to a PTZ camera; -1 means none is waiting.
	 */
	private int goPreset = -1;
	
	/**
	 * A tap on the video closes the activity; this listener is removed while the PTZ controls are
	 * shown.
	 */
	private final View.OnClickListener motionViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(securityView)) {
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_camera);
        
        application = (TouchViewMobile)getApplication();
 	   	// Without valid application state, the activity sends the user to the splash screen and
 	   	// stops before it reads any layout or server data.
 	   	if (!application.isValid()) {
	        startActivity(new Intent(this, SplashActivity.class));
	   		finish();
	   		return;
	   	}

        // Get the grid index we are listing at.
        Bundle b = getIntent().getExtras();
        // Saved state takes precedence over the launching intent, so a recreated activity reopens
        // the same grid position.
        if (savedInstanceState != null) {
        	b = savedInstanceState;
        }
        if (b != null) {
	        gridIndex = b.getInt("gridIndex");
	    }
        cameraInfo = application.currentLayout.cameraPositions[gridIndex];
        
        // Make sure the server is still connected
        CVServer server = application.getServer(cameraInfo.getServerId(), cameraInfo.getChildServerId());
        // A missing or invalid server takes the same path as an unknown camera id: a toast and
        // finish.
        boolean serverIsValid = (server != null && server.isValid());
        
        // Ensure the cameraId that was passed in is valid for this server
   		if (serverIsValid && application.checkCameraId(cameraInfo.getServerId(), cameraInfo.getChildServerId(), cameraInfo.getCameraId())) {
   			
   			// If this is a proxy based camera, we'll need to go down one more level
	   		if (server.getServerType() == CVServerType.Proxy) {
	   			// For a proxy, the camera is held by the child server selected by childServerId,
	   			// not by the proxy itself.
	   			CVProxyServer proxy = (CVProxyServer) server;
	   			cam = proxy.servers.get(cameraInfo.getChildServerId()).getCameras().get(cameraInfo.getCameraId());
	   		} else {
	   			cam = server.getCameras().get(cameraInfo.getCameraId());
	   		}
	   		
	   		// Setup the gesture detector
	   		gestureDetector = new GestureDetector(this, new OnCameraSwipeListener(this, gridIndex));
	   		
	   		// Setup our scale detector
	   		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	   									// Multiplies the current scale by the pinch factor and
	   									// follows the pinch focus while it is in progress, then
	   									// clamps to 1–5. For example, 4 × 1.5 = 6 is clamped to 5.
	   									@Override
	   									public boolean onScale(ScaleGestureDetector detector) {   										
	   										securityView.setScaleFactor(securityView.getScaleFactor() * detector.getScaleFactor());
	   								        if (detector.isInProgress()) {
	   								        	securityView.setFocusX(detector.getFocusX());
	   								            securityView.setFocusY(detector.getFocusY());
	   								        }
	   								        
	   	   									securityView.setScaleFactor(Math.max(1.0f, Math.min(securityView.getScaleFactor(), 5.0f)));
	   								        securityView.invalidate();
	   								        return true;
	   									
	   								}
	   		});	   		
	   	
	   		// Setup a touch listener that will hand the event to both the gesture detector and the scale detector
	   		gestureListener = new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 
					 boolean gestureHandled = false;
					 // ACTION_MASK strips the pointer index bits so the second finger's down and
					 // up events match the POINTER cases.
					 switch (event.getAction() & MotionEvent.ACTION_MASK) {
						  case MotionEvent.ACTION_DOWN:
							  
						   mode = 1;
						   // Example: with a previous pan of -100 and a touch at x=300, startX is
						   // 400; moving to x=250 then gives translateX = -150.
						   startX = event.getX() - previousTranslateX;
						   startY = event.getY() - previousTranslateY;					    
						   break;
						  case MotionEvent.ACTION_UP:
						   mode = 0;
						   lastDragged = dragged;
						   dragged = false;
						   previousTranslateX = translateX;
						   previousTranslateY = translateY;						   
						   break;
						  // When one finger lifts during a pinch, the mode returns to single
						  // pointer and the pan is saved so it resumes from here.
						  case MotionEvent.ACTION_POINTER_UP:
						   mode = 1;
						   previousTranslateX = translateX;
						   previousTranslateY = translateY;
						   break;
						  case MotionEvent.ACTION_POINTER_DOWN:
						   mode = 2;
						   break;
						  case MotionEvent.ACTION_MOVE:
						   translateX = event.getX() - startX;
						   translateY = event.getY() - startY;
						   
						   // The distance is measured from the original down point, since startX +
						   // previousTranslateX equals the down x. For example, a move from
						   // (300,200) to (306,208) is exactly 10 and does not count as a drag.
						   double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) + 
								   Math.pow(event.getY() - (startY + previousTranslateY), 2));
						   if(distance > 10) {
						    lastDragged = dragged;
						    dragged = true;
						   }
						   break;
					 }
					 
					 // First send this event to the gesture detector, if it can be used. If it can we won't 
					 // check other things, but we still need to check the return value
					 if (securityView.getScaleFactor() == 1.0f && gestureDetector.onTouchEvent(event)) {
						 gestureHandled = true;
					 }
					 
					 if (!gestureHandled) {
						 
						 // Now send it to the scale detector to handle changing the scale value
						 mScaleDetector.onTouchEvent(event);
						 
						 // Pans when one finger drags a zoomed view, or during a pinch. translate
						 // is clamped to [-size, 0], so focus lands in [0, size]. For example,
						 // with width 800, translateX 50 becomes 0 and -900 becomes -800, giving
						 // focus 800.
						 if ((mode == 1 && securityView.getScaleFactor() != 1f && dragged) || mode == 2) {
							 if(-translateX > securityView.getWidth()) {
							  translateX = -securityView.getWidth();
							 } else if (-translateX < 0) {	
							  translateX = 0;
							 }
							 
							 if(-translateY > securityView.getHeight()) {
							  translateY = -securityView.getHeight();
							 } else if (-translateY < 0) {
							  translateY = 0;
							 }
							 
							 securityView.setFocusX(-translateX);
							 securityView.setFocusY(-translateY);						    
							 securityView.invalidate();
							 
							 gestureHandled = true;
						 } else {
							 // Returning lastDragged consumes the up event after a drag, so the
							 // view's click listener does not close the activity.
							 gestureHandled = lastDragged;
						 }						 
					 }
					 
					 return gestureHandled;
					}
	   		};
	   	
	        // The layout's singleMotionView is cast to the MJPEG view type, and all setup below
	        // acts on that instance.
	        securityView = (MJPEGSecurityMediaView)findViewById(R.id.singleMotionView);
	    	securityView.setHandler(this);
	    	securityView.setCamera(cam);
	    	securityView.setOnClickListener(motionViewClickListener);
	    	securityView.setOnTouchListener(gestureListener);
	    	securityView.setOnLongClickListener(longClickListener);
	    	
	    	ptzControls = (RelativeLayout)findViewById(R.id.ptzControls);
	    
	    	// For PTZ cameras, every child control in the panel shares one listener that drives
	    	// the camera; the panel stays hidden until the PTZ menu item shows it.
	    	if (cam.getIsPTZ()) {		    	
		    	OnPTZTouchListener ptzControlsListener = new OnPTZTouchListener(this, ptzControls, (PTZCamera)cam, securityView);
		    	int children = ptzControls.getChildCount();
		    	for (int i = 0; i < children; i++) {
		    		ptzControls.getChildAt(i).setOnTouchListener(ptzControlsListener);
		    	}
		    	
	    	}
	    	
	    	ptzControls.setVisibility(View.GONE);
	    	
   		} else {
   			Toast.makeText(this, "Invalid camera.", Toast.LENGTH_SHORT).show();
   			finish();
   		}
	}
	
	/**
	 * Returning true consumes the long press, so no tap follows it and closes the activity.
	 */
	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			showCameraOptionsDialog(gridIndex);
			return true;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Application state is checked again on every resume, with the same splash redirect as
		// onCreate.
		application = (TouchViewMobile)getApplication();
 	   	if (!application.isValid()) {
	        startActivity(new Intent(this, SplashActivity.class));
	   		finish();
	   		return;
	   	}
		// Called for its side effect of filling cellWidth and cellHeight; the returned orientation
		// is not used.
		getScreenOrientation();		
        securityView.setName("Connecting...");
		securityView.setEstimatedSize(cellWidth, cellHeight);
		securityView.drawBackgroundAndName(null);
		securityView.invalidate();
		
		// Frame rate and quality are read from settings before startVideo, so each resume uses the
		// current values.
		securityView.setFps(application.settings.getCameraFrameRate());
		securityView.setQuality(application.settings.getCameraQuality());
		securityView.startVideo();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key onCreate reads, so recreation restores the grid position.
		savedInstanceState.putInt("gridIndex", gridIndex);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the stream while the activity is in the background; onResume starts it again.
		securityView.stop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventProcessed = false;
		// Back while the PTZ panel is visible only hides the panel and restores the tap and pan
		// listeners; the activity stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK && ptzControls.getVisibility() == View.VISIBLE) { // User hit back while PTZ
			
			ptzControls.setVisibility(View.GONE);
			// Re-enabled click listener and touch listener when ptz controls hidden
			securityView.setOnClickListener(motionViewClickListener);
			securityView.setOnTouchListener(gestureListener);
			
		} else if(keyCode == KeyEvent.KEYCODE_BACK) { //Finish Activity
			finish();	
			eventProcessed = true;
		} else {
			eventProcessed = super.onKeyDown(keyCode, event);
		}
		
		return eventProcessed;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.view_camera_menu, menu);	
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);	
		// The PTZCamera cast below is reached only when camIsPtz is true, because of short-circuit
		// evaluation. Presets also need at least one preset.
		boolean camIsPtz = (cam != null && cam.getIsPTZ());
		MenuItem ptzMenuItem = menu.findItem(R.id.ptz);
		ptzMenuItem.setEnabled(camIsPtz);
		
		MenuItem ptzPresetsMenuItem = menu.findItem(R.id.ptzPresets);
		boolean ptzPresetsEnabled = (camIsPtz && ((PTZCamera)cam).getPtzCapabilities().getNumberOfPresets() > 0);
		
		MenuItem searchMenuItem = menu.findItem(R.id.search);
		searchMenuItem.setEnabled(cam != null && cam.hasPermissionPlayback());

		ptzPresetsMenuItem.setEnabled(ptzPresetsEnabled);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemProcessed = true;
		
		switch(item.getItemId()) {
		case R.id.search:
			 Intent searchIntent = new Intent(this, SearchSelectStartDateActivity.class);
			 startActivityWithCameraDetails(searchIntent);	
			 break;	
		case R.id.ptz:
			
			// Disables click listener and touch listener when ptz controls are enabled
			securityView.setOnClickListener(null);
			securityView.setOnTouchListener(null);			
			ptzControls.setVisibility(View.VISIBLE);
			break;
		case R.id.ptzPresets:
			Intent ptzPresets = new Intent(this, PTZPresetsActivity.class);
			startActivityWithCameraDetails(ptzPresets);
			break;
		default:
			menuItemProcessed = super.onOptionsItemSelected(item);		
		}
		
		return menuItemProcessed;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every launch from startActivityWithCameraDetails uses request code 0. Only an OK result
		// with a goPreset extra stores a preset, and it is sent when the stream next reports its
		// headers.
		switch(requestCode) {
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				goPreset = data.getIntExtra("goPreset", -1);
			}
			break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		Intent searchIntent = new Intent(this, SearchSelectStartDateActivity.class);
		startActivityWithCameraDetails(searchIntent);
		// Opens the search activity directly and returns false, so the platform search UI is not
		// shown.
		return false;
	}
	
	// view this camera dialog box layout
	private void showCameraOptionsDialog(final int gridIndex) {
		// The camera is resolved again from the layout when the dialog opens; this local cam
		// shadows the field.
		CameraInfo ci = application.currentLayout.cameraPositions[gridIndex];
		CVServer server = CVServer.getServerFromCameraInfo(ci, application);
		// An offline or missing server leaves cam null, as in the grid's options.
		final Camera cam = (server != null && server.isValid()) ? server.getCameras().get(ci.getCameraId()) : null;
		// The string array supplies the first rows, which are meant to match the two snapshot
		// actions added next, in the same order.
		ArrayList<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.single_camera_press_menu_options)));
		cameraLongPressMenuActions = new ArrayList<ViewCamerasActivity.CameraLongPressMenuOptions>();
		cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.TakeSnapshot);
		cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.SendSnapshot);
		
		// Optional rows are appended to the labels and the actions in the same order, which keeps
		// the two lists aligned by position.
		if (cam != null && cam.getLightAvailable()){
			items.add("Control Light");
			cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.ControlLight);
		}
		
		if (cam != null && cam.getIsAudio()){
			items.add("Toggle Audio");
			cameraLongPressMenuActions.add(ViewCamerasActivity.CameraLongPressMenuOptions.ToggleAudio);
		}
	
		AlertDialog.Builder menu_builder = new AlertDialog.Builder(this);
		menu_builder.setTitle(R.string.menu_camera_options);
		final AlertDialog.Builder light_menu_builder = new AlertDialog.Builder(this);
		light_menu_builder.setTitle(R.string.menu_light_control_options);
		
		// Row 0 sets the light to 100 and row 1 sets it to 0; any other row does nothing. The call
		// runs on its own thread.
		DialogInterface.OnClickListener lightOptionsClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LightThread lightControl;
				switch (which) {
					case 0: // 100%
						lightControl = new LightThread(cam, 100);
						lightControl.start();
						break;
					case 1: // 0%
						lightControl = new LightThread(cam, 0);
						lightControl.start();
						break;
				}
			}
		};
		
		DialogInterface.OnClickListener mainOptionsClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The camera is looked up again at click time, so a server that went offline after
				// the dialog opened gets a toast instead of a request.
				CameraInfo ci = application.currentLayout.cameraPositions[gridIndex];
				CVServer server = CVServer.getServerFromCameraInfo(ci, application);
				Camera cam = null;
				if (server != null && server.isValid()) {
					cam = server.getCameras().get(ci.getCameraId());
				}
				
				// Every entry here, the snapshot ones first, needs the camera.
				if (cam == null) {
					Toast.makeText(ViewCameraActivity.this, "Server is offline.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// which is the clicked row, used directly as an index into
				// cameraLongPressMenuActions.
				switch (cameraLongPressMenuActions.get(which)) {
				case TakeSnapshot:
					if (!cam.hasPermissionSnapshot()) {
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Get image
					progressDialog = new ProgressDialog(ViewCameraActivity.this);
			        progressDialog.setMessage("Loading snapshot...");
			        progressDialog.setTitle("");
			        progressDialog.setIndeterminate(true);
			        progressDialog.show();
			        // false makes the result be saved only; the Send case passes true so the image
			        // is shared.
			        SnapshotThread snapshot = new SnapshotThread(cam, false);
			        snapshot.start();
					break;
				case SendSnapshot:
					if (!cam.hasPermissionSnapshot()) {
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Get image
					progressDialog = new ProgressDialog(ViewCameraActivity.this);
			        progressDialog.setMessage("Loading snapshot...");
			        progressDialog.setTitle("");
			        progressDialog.setIndeterminate(true);
			        progressDialog.show();
			        SnapshotThread snapshotSend = new SnapshotThread(cam, true);
			        snapshotSend.start();
					break;
				case ControlLight:
					if (!cam.getLightAvailable()) {
						Toast.makeText(ViewCameraActivity.this, "No light available.", Toast.LENGTH_SHORT).show();
						return;
					} 
					if (!cam.hasPermissionLight()) {
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						return;
					} 
					
					// Opens the second-level dialog whose rows are handled by
					// lightOptionsClickListener.
					AlertDialog lightAlert = light_menu_builder.create();
					lightAlert.show();
					
					break;
				case ToggleAudio:
					if (!cam.hasPermissionAudio()) {
						Toast.makeText(ViewCameraActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Toggles the stream's audio: it stops audio if it is playing, otherwise
					// starts it.
					if (cam.getIsAudio()){
		    			if (securityView.getAudioIsStreaming())
		    				securityView.stopAudio();
		    			else
		    				securityView.startAudio();
					}
					
					break;
				}
			}
		};
		// The light builder exists before the main listener, so that listener can create the light
		// dialog; its items are attached here.
		light_menu_builder.setItems(R.array.light_control_menu_options,lightOptionsClickListener);
		
		String itemsArray[] = new String[items.size()];
		itemsArray = items.toArray(itemsArray);
		menu_builder.setItems(itemsArray, mainOptionsClickListener);
		
		AlertDialog alert = menu_builder.create();
		alert.show();
	}
	
	/**
	 * Fetches one image off the UI thread and posts it with arg1 set to 1 for send or 0 for save.
	 */
	private class SnapshotThread extends Thread {
		private final Camera cam;
		private final boolean send;
		
		public SnapshotThread(Camera cam, boolean send) {
			this.cam = cam;
			this.send = send;
		}
		
		@Override
		public void run() {
			Bitmap snapshot = cam.getImage("", "");
			Message msg = new Message();
	        msg.obj = snapshot;
	        msg.arg1 = (send ? 1 : 0);
	        // Delivered to doWorkFromSnapshotHandler through the handler, which dismisses the
	        // progress dialog set up before the thread started.
	        snapshotHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends a single light level to the camera off the UI thread; nothing is reported back.
	 */
	private class LightThread extends Thread {
		private final Camera cam;
		private final int lightValue;
		
		public LightThread(Camera cam, int lightValue) {
			this.cam = cam;
			this.lightValue = lightValue;
		}
		
		@Override
		public void run() {
			cam.setLightValue(lightValue);
		}
		
	}
	
	/**
	 * A static nested class, so it holds no implicit reference to the activity; the activity is
	 * handed to its super constructor and passed back into handleMessage.
	 */
	private static class SnapshotHandler extends WeakHandler<ViewCameraActivity> {
		 public SnapshotHandler(ViewCameraActivity activity) { 
			 super(activity);
		 }
	
		@Override
		 public void handleMessage(ViewCameraActivity activity, Message msg) {
			 activity.doWorkFromSnapshotHandler(msg);
		 }
	}
	
	public void doWorkFromSnapshotHandler(Message msg) {
        // Dismisses the dialog shown before the thread started; this runs whether or not an image
        // arrived.
        progressDialog.dismiss();
        Bitmap image = (Bitmap)msg.obj;
        boolean imageSaved = false;
        Intent sendIntent = null;
        
        if (msg.arg1 == 1) {
        	sendIntent = new Intent(Intent.ACTION_SEND);
        }
  
        if (image != null) {
        	// The send flag and intent are passed on so takeSnapshot can fill in the share intent;
        	// a false result counts as failure.
        	boolean usedBitmap = application.takeSnapshot(image, msg.arg1 == 1, sendIntent);        	
        	if (usedBitmap) {
        		imageSaved = true;
        	}
        }
        
        if (imageSaved) {     

        	if (msg.arg1 == 1) {
        		startActivity(Intent.createChooser(sendIntent, "Send Snapshot"));
        	}
        	
        } else {
        	// For example, a null image with arg1 0 shows "Could not save snapshot...".
        	Toast.makeText(this, "Could not " + (msg.arg1 == 1 ? "send" : "save") + " snapshot...", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Passes the server, child server and camera ids to the target activity. All launches use
	 * request code 0, which is what onActivityResult checks. Needs cam to be set.
	 */
	private void startActivityWithCameraDetails(Intent intent) {
		intent.putExtra("serverId", cameraInfo.getServerId());
		intent.putExtra("childServerId", cameraInfo.getChildServerId());
		intent.putExtra("cameraId", cam.getId());
		startActivityForResult(intent, 0);
	}
	
	
	/**
	 * Returns the Configuration orientation: portrait, landscape or square. As a side effect, the
	 * full display size is stored as the cell size the view is told to expect.
	 */
	public int getScreenOrientation() {
    	Display getOrient = getWindowManager().getDefaultDisplay();
    	int orientation = Configuration.ORIENTATION_UNDEFINED;
    	// Equal width and height counts as square; otherwise the smaller of the two decides
    	// between portrait and landscape.
    	if(getOrient.getWidth() == getOrient.getHeight()){
    	    orientation = Configuration.ORIENTATION_SQUARE;
    	} else { 
    		 if(getOrient.getWidth() < getOrient.getHeight()){
    	         orientation = Configuration.ORIENTATION_PORTRAIT;
    	     }else { 
    	        orientation = Configuration.ORIENTATION_LANDSCAPE;
    	     }
    	}
        cellWidth = getOrient.getWidth();
        cellHeight = getOrient.getHeight();
        return orientation;
    }

	@Override
	public void didRenderAtTime(String time) {		
	}

	@Override
	public void didReachEndOfStream() {		
	}

	@Override
	public void didReceiveMainResponseHeaders() {		
		// Sends the preset on a worker thread once the stream has its headers, then clears
		// goPreset so a later response does not repeat the move.
		if(goPreset != -1) {
			GoPresetThread gpThread = new GoPresetThread(goPreset);
			gpThread.start();		
			goPreset = -1; // Reset go preset value
		}
	}

	/**
	 * Moves the PTZ camera to the stored preset, passing the media view's current connection id.
	 */
	public class GoPresetThread extends Thread {

		private final int preset;

		GoPresetThread(int preset) {
			this.preset = preset;
		}

		@Override
		public void run() {

			PTZCamera ptzCam = (PTZCamera)cam;
			ptzCam.goToPreset(preset, securityView.getConnectionId());
		}
	}
}
