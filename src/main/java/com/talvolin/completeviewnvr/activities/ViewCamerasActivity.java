/*
 * Shows the cameras of the current layout as a grid of live stream cells and handles touch on that
 * grid. Gestures on the grid are mapped to a child index, which is also the slot index into the
 * application's currentLayout.cameraPositions and cameraSecurityViews arrays. A tap places a
 * queued camera from addCameraInfo or opens the single-camera screen, a long press opens a
 * per-camera options menu, and a horizontal fling moves to another layout through the toolbar
 * spinner. Background threads retry offline servers and post to reconnectHandler, which rebuilds
 * every cell and restarts the streams; snapshot and light requests also run on their own threads.
 * getScreenOrientation must run before cellWidth and cellHeight are divided by the grid size.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.LayoutDirection;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.CameraInfo;
import com.talvolin.completeviewnvr.utils.CustomLayout;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.LayoutsSpinnerAdapter;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.CameraGrid;
import com.talvolin.completeviewnvr.views.CameraSnapshotView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the stream callback handler for every MJPEG view it creates, passing itself as the
 * handler argument to MJPEGSecurityMediaView.
 */
public class ViewCamerasActivity extends AppCompatActivity implements BaseSecurityMediaView.BaseSecurityMediaViewHandler {

    /**
     * SnapshotThread sends its bitmap here, and handleMessage passes it on to
     * doWorkFromSnapshotHandler.
     */
    final SnapshotHandler snapshotHandler = new SnapshotHandler(this);
    /**
     * ServerReconnectThread sends an empty message here once its server is valid again, which
     * leads to doWorkFromHandler rebuilding and restarting every cell.
     */
    final Handler reconnectHandler = new Handler(this);
    /**
     * Holds exactly one child per layout slot, added in slot order, so a child's index is the slot
     * index used in cameraPositions and cameraSecurityViews; removeCameraAtGridIndex and
     * addCameraToGrid replace children in place to keep that match.
     */
    protected CameraGrid cameraGrid;
    private TouchViewMobile application;
    private Toast toast;
    private ProgressDialog progressDialog;
    /**
     * Guarded by the activity's lock. ServerHandlerThread replaces it with a new list, and
     * stopAllReconnectThreads sets it to null, which also stops running threads from adding child
     * threads to it.
     */
    private List<ServerReconnectThread> reconnectThreads;
    /**
     * Set to true once onResume or switchToLayout has started the reconnect scan and the streams,
     * and back to false in onPause, so onResume does not start them a second time.
     */
    private boolean streamsRunning = false;
    /**
     * Rebuilt each time the options dialog opens; the position the user picks in that dialog is
     * used as an index into this list, so its order must match the order of the dialog's items.
     */
    private List<CameraLongPressMenuOptions> cameraLongPressMenuActions;
    /**
     * Keeps the no-servers toast to once per activity instance, even though onResume runs many
     * times.
     */
    private boolean noServersInfoShown = false;
    /**
     * Read from the launching intent in onCreate and cleared after its toast is shown once in
     * onResume.
     */
    private boolean demoServerAddFailed;
    /**
     * getScreenOrientation sets this to the full display width, and the caller then divides it by
     * the column count. For example, a 1920 wide display with 3 columns gives 640, which is used
     * as the estimated width of each stream view.
     */
    private int cellWidth;
    /**
     * Same as cellWidth but for height: a 1080 high display with 2 rows gives 540 per cell.
     */
    private int cellHeight;
    private Spinner layoutsSpinner;
    /**
     * Turns raw touch events on the grid into slot actions; the grid's touch listener feeds every
     * event to a GestureDetector built on this listener.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {

        // The child index found here is used directly as the layout slot index. A point in no
        // child, such as a border or gap, leaves i at the child count and is ignored.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int i = 0;
            View v = null;
            boolean handled = false;

            // Find the view where the tap occurred
            for (i = 0; i < cameraGrid.getChildCount(); i++) {
                v = cameraGrid.getChildAt(i);

                // Raw coordinates are screen positions, which matches the screen position that
                // isPointInsideView reads from getLocationOnScreen, so the test works wherever the
                // grid is placed on screen.
                if (isPointInsideView(e.getRawX(), e.getRawY(), v)) {
                    break;
                }
            }

            if (i < cameraGrid.getChildCount()) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                handled = true;
                onSingleTap(i);
            }

            return handled;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int i = 0;
            View v = null;

            // Find the view where the long press occurred
            for (i = 0; i < cameraGrid.getChildCount(); i++) {
                v = cameraGrid.getChildAt(i);
                if (isPointInsideView(e.getRawX(), e.getRawY(), v)) {
                    break;
                }
            }

            // As with taps, a long press that lands on no child leaves i at the child count and
            // does nothing.
            if (i < cameraGrid.getChildCount()) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                onLongPressed(i);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // Only flings that move more across than down count, and both the distance and the
                // speed must be over 100 (pixels, and pixels per second). For example, diffX -150,
                // diffY 40 and velocityX -800 go to onSwipeLeft, while diffX 80 does nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
                // The fling is never reported as consumed, even when it changed the layout.
                result = false;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        // The bounds checks are strict, so a point exactly on a child's edge counts as outside it;
        // a tap on the line between two cells selects neither.
        private boolean isPointInsideView(float x, float y, View view) {
            int location[] = new int[2];
            view.getLocationOnScreen(location);
            int viewX = location[0];
            int viewY = location[1];

            // point is inside view bounds
            return (x > viewX && x < (viewX + view.getWidth())) &&
                    (y > viewY && y < (viewY + view.getHeight()));
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_cameras);

        application = (TouchViewMobile) getApplication();
        if (!application.isValid()) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            initToolBar();

            // getExtras() is called without a null check, so the launching intent must carry
            // extras.
            demoServerAddFailed = getIntent().getExtras().getBoolean("demoServerAddFailed");

            // Find the camera grid elements
            cameraGrid = (CameraGrid) findViewById(R.id.cameraGrid);
            final GestureDetector gestureDetector = new GestureDetector(this, gestureListener);
            // The listener returns true for every event so the grid keeps receiving the whole
            // gesture, including the moves and up event that fling and long press detection need
            // after the down event.
            cameraGrid.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    /**
     * Every spinner selection switches the layout, and selections made from code with setSelection
     * (in fillLayoutsSpinner and the swipe handlers) can also reach this listener. The toolbar is
     * optional, but the spinner is used without a null check.
     */
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        layoutsSpinner = (Spinner) findViewById(R.id.spinner_nav);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        layoutsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                CustomLayout selectedLayout = (CustomLayout) adapterView.getItemAtPosition(i);
                switchToLayout(selectedLayout);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Rebuilds the spinner's items from the data source on every onResume, then selects the
     * position of application.currentLayout so the spinner shows the layout in use.
     */
    private void fillLayoutsSpinner() {
        CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
        ArrayList<CustomLayout> layouts = db.getAllLayouts(true, false);

        LayoutsSpinnerAdapter spinnerAdapter = new LayoutsSpinnerAdapter(this);
        for (CustomLayout layout : layouts) {
            spinnerAdapter.add(layout);
        }

        layoutsSpinner.setAdapter(spinnerAdapter);

        int currentLayoutPosition = spinnerAdapter.getPositionFor(application.currentLayout);

        layoutsSpinner.setSelection(currentLayoutPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the application and check its validity.
        application = (TouchViewMobile) getApplication();
        if (!application.isValid() || application.configDirty) {
            application.configDirty = false;
            this.startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            ServerDataSource serverDataSource = ServerDataSource.getInstance();
            int totalNumServers = serverDataSource.getTotalNumberOfServers();

            if (demoServerAddFailed) {
                // The demo failure toast takes priority; in that case the no-servers toast is left
                // for a later resume.
                Toast.makeText(this, R.string.demo_server_splash_failed, Toast.LENGTH_LONG).show();
                demoServerAddFailed = false;
            } else if (!noServersInfoShown && totalNumServers == 0) {
                Toast.makeText(this, R.string.no_servers_added_message, Toast.LENGTH_LONG).show();
                noServersInfoShown = true;
            }

            fillLayoutsSpinner();

            // Initialize the motion views
            cameraGrid.setNumRows(application.currentLayout.getNumRows());
            cameraGrid.setNumColumns(application.currentLayout.getNumCols());

            //swap the number of rows and columns when heights and widths are not the same
            if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (application.currentLayout.getNumCols() < application.currentLayout.getNumRows()) {
                    cameraGrid.setNumRows(application.currentLayout.getNumCols());
                    cameraGrid.setNumColumns(application.currentLayout.getNumRows());
                }
            } else if (application.currentLayout.getNumCols() > application.currentLayout.getNumRows()) {
                cameraGrid.setNumRows(application.currentLayout.getNumCols());
                cameraGrid.setNumColumns(application.currentLayout.getNumRows());
            }

            // getScreenOrientation, called just above, has reset these fields to the full display
            // size, so each division starts again from the display size instead of shrinking a
            // value left by an earlier resume.
            cellWidth /= cameraGrid.getNumColumns();
            cellHeight /= cameraGrid.getNumRows();

            if (!streamsRunning) {
                ServerHandlerThread handlerThread = new ServerHandlerThread();
                handlerThread.start();

                // If the layout has not changed, the existing child views and cameraSecurityViews
                // entries are kept, and startStreams restarts the views that onPause stopped.
                if (application.layoutDirty) {
                    loadMotionViews();
                    application.layoutDirty = false;
                    cameraGrid.invalidate();
                }
                startStreams();

                streamsRunning = true;
            }

            // Entries at the head of the queue whose server is missing or invalid, or that no
            // longer have the camera, are removed. The first valid entry is only peeked, so it
            // stays queued until a tap passes it to addCameraToGrid, and the method returns after
            // its prompt.
            while (application.addCameraInfo != null && application.addCameraInfo.peek() != null) {
                CameraInfo cameraInfo = application.addCameraInfo.peek();

                CVServer server = application.getServer(cameraInfo.getServerId(), cameraInfo.getChildServerId());
                boolean serverIsValid = (server != null && server.isValid()) ? true : false;

                if (serverIsValid && application.checkCameraId(cameraInfo.getServerId(), cameraInfo.getChildServerId(), cameraInfo.getCameraId())) {
                    Camera camera;

                    // For a proxy, the camera belongs to the child server named by the child
                    // server id, so the lookup goes through proxy.servers first.
                    if (server.getServerType() == CVServerType.Proxy) {
                        CVProxyServer proxy = (CVProxyServer) server;
                        camera = proxy.servers.get(cameraInfo.getChildServerId()).getCameras().get(cameraInfo.getCameraId());
                    } else {
                        camera = server.getCameras().get(cameraInfo.getCameraId());
                    }

                    toast = Toast.makeText(this, "Now select a location to add " + camera.getName(), Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } else {
                    application.addCameraInfo.poll();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAllReconnectThreads();

        for (int i = 0; i < application.currentLayout.getNumCols() * application.currentLayout.getNumRows(); i++) {
            BaseSecurityMediaView securityView = application.cameraSecurityViews[i];

            if (securityView != null) {
                securityView.stop();
            }
        }

        streamsRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        application = (TouchViewMobile) getApplication();
        if (application.isValid()) {
            for (int i = 0; i < application.currentLayout.getNumCols() * application.currentLayout.getNumRows(); i++) {
                if (application.cameraSecurityViews[i] != null) {
                    application.cameraSecurityViews[i] = null;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.view_cameras_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Launch the correct activity for the corresponding menu item
        int itemId = item.getItemId();
        if (itemId == R.id.add_camera) {
            startActivity(new Intent(this, AddCameraSelectServerActivity.class));
        } else if (itemId == R.id.search) {
            startActivity(new Intent(this, SearchSelectServerActivity.class));
        } else if (itemId == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, SearchSelectServerActivity.class));
        return false;
    }

    /**
     * Initialize the camera grid elements with MJPEG motion views, one for each camera
     */
    private void loadMotionViews() {
        // Clear the grid before reloading it
        cameraGrid.removeAllViews();

        // Adds one child per slot, in slot order. The server is looked up among direct servers
        // first and then as a child of a proxy with the same id. A slot whose server is valid gets
        // a new MJPEG view that replaces its old one. A slot whose server cannot be found or is
        // offline gets a "Connecting..." placeholder, and its old entry in cameraSecurityViews is
        // kept. An empty slot gets a plain icon.
        for (int i = 0; i < application.currentLayout.getNumCols() * application.currentLayout.getNumRows(); i++) {
            CameraInfo cameraInfo = application.currentLayout.cameraPositions[i];
            if (cameraInfo != null) {
                boolean serverOnline = false;
                CVServer server = application.servers.get(cameraInfo.getServerId());
                if (server == null) {
                    CVProxyServer proxy = application.proxyServers.get(cameraInfo.getServerId());
                    if (proxy != null && proxy.servers != null)
                        server = proxy.servers.get(cameraInfo.getChildServerId());
                }

                if (server != null && server.isValid()) {
                    BaseSecurityMediaView securityView = new MJPEGSecurityMediaView(this, this,
                            application.settings.getCameraQuality(),
                            application.settings.getCameraFrameRate());
                    cameraGrid.addView(securityView);

                    // The view being replaced is stopped before the slot is overwritten, because
                    // once its reference is dropped here nothing else in this class can stop it.
                    BaseSecurityMediaView oldView = application.cameraSecurityViews[i];

                    if (oldView != null) {
                        oldView.stop();
                    }

                    application.cameraSecurityViews[i] = securityView;
                    serverOnline = true;
                }

                if (!serverOnline) {
                    CameraSnapshotView cameraSnapshotView = new CameraSnapshotView(this);
                    cameraSnapshotView.setCameraName("Connecting...");
                    Drawable draw = getResources().getDrawable(R.drawable.camera_icon);
                    cameraSnapshotView.setImageDrawable(draw);
                    cameraGrid.addView(cameraSnapshotView);
                }
            } else {
                CameraSnapshotView cameraSnapshotView = new CameraSnapshotView(this);
                Drawable draw = getResources().getDrawable(R.drawable.camera_icon);
                cameraSnapshotView.setImageDrawable(draw);
                cameraGrid.addView(cameraSnapshotView);
            }
        }
        cameraGrid.invalidate();
    }

    /**
     * Builds the long-press menu for one occupied slot. The first four items come from a string
     * array and are paired by position with ClearCamera, SearchCamera, TakeSnapshot and
     * SendSnapshot. Light and audio items are added to both lists together only when the camera
     * supports them, so positions stay aligned.
     */
    private void showCameraOptionsDialog(final int gridIndex) {
        final AlertDialog.Builder remove_builder = new AlertDialog.Builder(this);
        remove_builder.setMessage("Are you sure you want to remove this camera?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeCameraAtGridIndex(gridIndex);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        CameraInfo cameraInfo = application.currentLayout.cameraPositions[gridIndex];
        CVServer server = CVServer.getServerFromCameraInfo(cameraInfo, application);
        Camera cam = null;
        if (server != null && server.isValid()) {
            cam = server.getCameras().get(cameraInfo.getCameraId());
        }

        ArrayList<String> items = new ArrayList<>(Arrays.asList(this.getResources()
                .getStringArray(R.array.camera_press_menu_options)));
        cameraLongPressMenuActions = new ArrayList<>();

        cameraLongPressMenuActions.add(CameraLongPressMenuOptions.ClearCamera);
        cameraLongPressMenuActions.add(CameraLongPressMenuOptions.SearchCamera);
        cameraLongPressMenuActions.add(CameraLongPressMenuOptions.TakeSnapshot);
        cameraLongPressMenuActions.add(CameraLongPressMenuOptions.SendSnapshot);

        if (cam != null && cam.getLightAvailable()) {
            items.add("Control Light");
            cameraLongPressMenuActions.add(CameraLongPressMenuOptions.ControlLight);
        }

        if (cam != null && cam.getIsAudio()) {
            items.add("Toggle Audio");
            cameraLongPressMenuActions.add(CameraLongPressMenuOptions.ToggleAudio);
        }

        // When the server is missing or offline, only the first item is kept, and position 0 still
        // maps to ClearCamera. For example, an offline slot shows one item, and choosing it opens
        // the removal prompt.
        if (server == null || !server.isValid()) {
            String clearItem = items.get(0);
            items.clear();
            items.add(clearItem);
        }

        // Set up the camera options menu
        AlertDialog.Builder menu_builder = new AlertDialog.Builder(this);
        menu_builder.setTitle(R.string.menu_camera_options);

        final AlertDialog.Builder light_menu_builder = new AlertDialog.Builder(this);
        light_menu_builder.setTitle(R.string.menu_light_control_options);

        // A final copy of the camera, possibly null, for the light listener to use; that item is
        // only offered when the camera was found.
        final Camera camera = cam;
        DialogInterface.OnClickListener lightOptionsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 of the light options sends the value 100 and position 1 sends 0; each
                // request runs on a new LightThread.
                switch (which) {
                    case 0:
                        LightThread lightControl = new LightThread(camera, 100);
                        lightControl.start();
                        break;
                    case 1:
                        LightThread lightControlOff = new LightThread(camera, 0);
                        lightControlOff.start();
                        break;
                }
            }
        };

        light_menu_builder.setItems(R.array.light_control_menu_options, lightOptionsClickListener);

        DialogInterface.OnClickListener mainOptionsClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Server and camera are looked up again at click time, so the chosen action uses
                // the server's state at that moment and not when the dialog was opened.
                CameraInfo cameraInfo = application.currentLayout.cameraPositions[gridIndex];

                CVServer server = CVServer.getServerFromCameraInfo(cameraInfo, application);
                Camera cam = null;
                if (server != null && server.isValid()) {
                    cam = server.getCameras().get(cameraInfo.getCameraId());
                }

                // Position 0 is ClearCamera, which needs no camera, so an offline slot can still
                // be cleared; every other action stops here with a toast when the camera cannot be
                // found.
                if (which > 0 && cam == null) {
                    Toast.makeText(ViewCamerasActivity.this, "Server is offline.", Toast.LENGTH_SHORT).show();
                    return;
                }

                switch (cameraLongPressMenuActions.get(which)) {
                    case ClearCamera:
                        // Clearing asks for confirmation first; "Yes" calls
                        // removeCameraAtGridIndex for this slot.
                        AlertDialog alert = remove_builder.create();
                        alert.setTitle("Remove Camera");
                        alert.setIcon(R.drawable.ic_menu_cancel);
                        alert.show();

                        break;
                    case SearchCamera:
                        if (!cam.hasPermissionPlayback()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        Intent intent = new Intent(ViewCamerasActivity.this, SearchSelectStartDateActivity.class);
                        startActivityWithCameraDetails(intent, gridIndex);
                        break;
                    case TakeSnapshot:
                        if (!cam.hasPermissionSnapshot()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // The progress dialog is stored in the field so that
                        // doWorkFromSnapshotHandler can dismiss it when the snapshot thread
                        // reports back.
                        progressDialog = new ProgressDialog(ViewCamerasActivity.this);
                        progressDialog.setMessage("Loading snapshot...");
                        progressDialog.setTitle("");
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        SnapshotThread snapshot = new SnapshotThread(cam, false);
                        snapshot.start();
                        break;
                    case SendSnapshot:
                        if (!cam.hasPermissionSnapshot()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        progressDialog = new ProgressDialog(ViewCamerasActivity.this);
                        progressDialog.setMessage("Loading snapshot...");
                        progressDialog.setTitle("");
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        // The true flag makes the thread mark its message as a send request, so
                        // the result is shared through a chooser instead of only being saved.
                        SnapshotThread snapshotSend = new SnapshotThread(cam, true);
                        snapshotSend.start();
                        break;
                    case ControlLight:
                        if (!cam.getLightAvailable()) {
                            Toast.makeText(ViewCamerasActivity.this, "No light available.", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (!cam.hasPermissionLight()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        AlertDialog lightAlert = light_menu_builder.create();
                        lightAlert.show();
                        break;
                    case ToggleAudio:
                        if (!cam.hasPermissionAudio()) {
                            Toast.makeText(ViewCamerasActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // Audio is stopped on every slot first, so at most one camera streams
                        // audio. If this view was already streaming, the end result is silence; if
                        // it was not, audio starts on this view alone.
                        BaseSecurityMediaView view = application.cameraSecurityViews[gridIndex];

                        if (cam.getIsAudio() && view != null) {
                            boolean wasRunning = view.getAudioIsStreaming();
                            stopAllAudioStreams();

                            if (!wasRunning) {
                                view.startAudio();
                            }
                        }
                        break;
                }
            }
        };

        String[] itemsArray = items.toArray(new String[items.size()]);
        menu_builder.setItems(itemsArray, mainOptionsClickListener);
        AlertDialog alert = menu_builder.create();
        alert.show();
    }

    /**
     * Moves to the previous layout by selecting it in the spinner; the spinner's listener then
     * calls switchToLayout.
     */
    public void onSwipeRight() {
        CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
        CustomLayout prevLayout = db.getNextLayout(LayoutDirection
                        .LayoutDirectionPreviousLayout,
                application.currentLayout.getIndex());

        LayoutsSpinnerAdapter adapter = (LayoutsSpinnerAdapter) layoutsSpinner.getAdapter();
        int currentLayoutPosition = adapter.getPositionFor(prevLayout);
        layoutsSpinner.setSelection(currentLayoutPosition);
    }

    /**
     * Moves to the next layout in the same way as onSwipeRight.
     */
    public void onSwipeLeft() {
        CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
        CustomLayout nextLayout = db.getNextLayout(LayoutDirection
                        .LayoutDirectionNextLayout,
                application.currentLayout.getIndex());

        LayoutsSpinnerAdapter adapter = (LayoutsSpinnerAdapter) layoutsSpinner.getAdapter();
        int currentLayoutPosition = adapter.getPositionFor(nextLayout);
        layoutsSpinner.setSelection(currentLayoutPosition);
    }

    /**
     * Null is ignored. The order is: stop views, set and persist the layout, size the grid,
     * rebuild cells, scan for reconnects, then start streams.
     */
    public void switchToLayout(CustomLayout layout) {
        if (layout != null) {
            // Stop the current motion views
            for (int i = 0; i < application.currentLayout.getNumCols() * application.currentLayout.getNumRows(); i++) {
                BaseSecurityMediaView securityView = application.cameraSecurityViews[i];
                if (securityView != null) {
                    securityView.stop();
                }
            }
            application.currentLayout = layout;
            // The chosen layout id is stored in settings as well as being set on the application
            // object.
            application.settings.setCurrentLayoutId(layout.getLayoutId());
            cameraGrid.setNumRows(application.currentLayout.getNumRows());
            cameraGrid.setNumColumns(application.currentLayout.getNumCols());

            //swap the number of rows and columns when heights and widths are not the same
            if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                if (application.currentLayout.getNumCols() < application.currentLayout.getNumRows()) {
                    cameraGrid.setNumRows(application.currentLayout.getNumCols());
                    cameraGrid.setNumColumns(application.currentLayout.getNumRows());
                }
            } else if (application.currentLayout.getNumCols() > application.currentLayout.getNumRows()) {
                cameraGrid.setNumRows(application.currentLayout.getNumCols());
                cameraGrid.setNumColumns(application.currentLayout.getNumRows());
            }

            // As in onResume, getScreenOrientation has just reset the full display size, so these
            // divisions give the size of one cell for the new grid.
            cellWidth /= cameraGrid.getNumColumns();
            cellHeight /= cameraGrid.getNumRows();

            // Initialize the motion views
            loadMotionViews();
            application.layoutDirty = false;
            cameraGrid.invalidate();

            // The new scan thread first stops and replaces any reconnect threads left from the
            // previous layout.
            ServerHandlerThread handlerThread = new ServerHandlerThread();
            handlerThread.start();
            startStreams();

            streamsRunning = true;
        }
    }

    /**
     * When cameras are queued for adding, the tapped slot takes the next one, even if the slot is
     * already occupied. Otherwise an occupied slot with a view opens ViewCameraActivity for that
     * slot when the server is valid, and shows an error toast when it is not. A tap on an empty
     * slot, or on a slot that has no view, does nothing.
     */
    public void onSingleTap(int index) {
        // Switch to the data activity if this motion view is already playing
        CameraInfo cameraInfo = application.currentLayout.cameraPositions[index];

        if (application.addCameraInfo != null && application.addCameraInfo.size() > 0) {
            addCameraToGrid(index);
        } else if (cameraInfo != null) {
            boolean serverIsValid = application.isValidServer(cameraInfo.getServerId(), cameraInfo.getChildServerId());
            boolean streamExists = application.cameraSecurityViews[index] != null;

            if (serverIsValid && streamExists) {
                Intent intent = new Intent(this, ViewCameraActivity.class);
                intent.putExtra("gridIndex", index);
                startActivity(intent);
            } else if (streamExists) {
                toast = Toast.makeText(this, "Oops, something went wrong.", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * The options menu is only shown for slots that hold a camera.
     */
    public void onLongPressed(int index) {
        CameraInfo cameraInfo;

        // Open the context menu for the specified motion view
        cameraInfo = application.currentLayout.cameraPositions[index];
        if (cameraInfo != null) {
            showCameraOptionsDialog(index);
        }
    }

    /**
     * arg1 is 1 for a send request and 0 for a save request. progressDialog must be the dialog
     * shown when the snapshot was requested. A null bitmap or a false result from takeSnapshot
     * shows a "Could not send" or "Could not save" toast. A successful send then offers the share
     * intent, which was passed to takeSnapshot, through a chooser.
     */
    public void doWorkFromSnapshotHandler(Message msg) {
        progressDialog.dismiss();

        Bitmap image = (Bitmap) msg.obj;
        Intent share = null;

        if (msg.arg1 == 1) {
            share = new Intent(Intent.ACTION_SEND);
        }

        if (image == null || !application.takeSnapshot(image, msg.arg1 == 1, share)) {
            Toast.makeText(this,
                    "Could not " + ((msg.arg1 == 1) ? "send" : "save") + " snapshot...", Toast.LENGTH_SHORT).show();
        } else {
            if (msg.arg1 == 1) {
                startActivity(Intent.createChooser(share, "Send Snapshot"));
            }
        }
    }

    /**
     * Passes the slot's server id, child server id and camera id as extras under the keys read by
     * the started activity.
     */
    private void startActivityWithCameraDetails(Intent intent, int gridIndex) {
        CameraInfo cameraInfo = application.currentLayout.cameraPositions[gridIndex];
        intent.putExtra("serverId", cameraInfo.getServerId());
        intent.putExtra("childServerId", cameraInfo.getChildServerId());
        intent.putExtra("cameraId", cameraInfo.getCameraId());
        startActivity(intent);
    }

    /**
     * Stops and forgets the slot's view, empties the slot in the layout, puts an icon placeholder
     * in the same child position, and saves the layout.
     */
    private void removeCameraAtGridIndex(int gridIndex) {
        // Remove the camera from the grid
        BaseSecurityMediaView v = application.cameraSecurityViews[gridIndex];
        if (v != null) {
            v.stop();
        }

        application.currentLayout.cameraPositions[gridIndex] = null;
        application.cameraSecurityViews[gridIndex] = null;

        CameraSnapshotView cameraSnapshotView = new CameraSnapshotView(this);
        Drawable draw = getResources().getDrawable(R.drawable.camera_icon);
        cameraSnapshotView.setImageDrawable(draw);
        // The placeholder is inserted at the same index it replaces, so child indexes still match
        // slot indexes.
        cameraGrid.removeViewAt(gridIndex);
        cameraGrid.addView(cameraSnapshotView, gridIndex);

        // Save the changes to the camera layout
        CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
        db.saveLayout(application.currentLayout);

        cameraGrid.invalidate();
    }

    /**
     * Takes the head of addCameraInfo; callers must make sure the queue is not empty, as
     * onSingleTap does by checking its size. The head's validity is not checked again here; it was
     * checked by onResume or by the removal loop at the end of this method. The new view replaces
     * whatever the slot held, the layout is saved, and video starts.
     */
    private void addCameraToGrid(int gridIndex) {
        BaseSecurityMediaView securityView = new MJPEGSecurityMediaView(this, this,
                application.settings.getCameraQuality(),
                application.settings.getCameraFrameRate());
        // The view is sized and given its background before it has a camera, so the cell is drawn
        // right away.
        securityView.setEstimatedSize(cellWidth, cellHeight);
        securityView.drawBackgroundAndName(null);
        securityView.invalidate();

        CameraInfo cameraInfo = application.addCameraInfo.poll();
        CVServer server = CVServer.getServerFromCameraInfo(cameraInfo, application);
        Camera camera;
        if (server instanceof CVProxyServer) {
            CVProxyServer proxy = (CVProxyServer) server;
            camera = proxy.servers.get(cameraInfo.getChildServerId()).getCameras().get(cameraInfo.getCameraId());
        } else {
            camera = server.getCameras().get(cameraInfo.getCameraId());
        }
        securityView.setCamera(camera);
        securityView.invalidate();

        // Replace the grid cell with the new camera view
        cameraGrid.removeViewAt(gridIndex);
        cameraGrid.addView(securityView, gridIndex);

        // Any view already in this slot is stopped before its reference is overwritten.
        if (application.cameraSecurityViews[gridIndex] != null) {
            application.cameraSecurityViews[gridIndex].stop();
        }
        application.cameraSecurityViews[gridIndex] = securityView;
        application.currentLayout.cameraPositions[gridIndex] = cameraInfo;

        // Save the changes to the camera layout
        CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
        db.saveLayout(application.currentLayout);

        securityView.startVideo();

        // Waiting entries whose server is offline or gone, or no longer has the camera, are
        // dropped as in onResume.
        CameraInfo next;
        while ((next = application.addCameraInfo.peek()) != null
                && !(application.isValidServer(next.getServerId(), next.getChildServerId())
                && application.checkCameraId(next.getServerId(), next.getChildServerId(), next.getCameraId()))) {
            application.addCameraInfo.poll();
        }

        // If a valid camera is still waiting, the user is prompted for its location; the toast
        // shown for the previous prompt is cancelled first. Otherwise the queue is set to null,
        // which ends adding mode for onSingleTap and onResume.
        if (application.addCameraInfo != null && application.addCameraInfo.peek() != null) {
            cameraInfo = application.addCameraInfo.peek();
            server = CVServer.getServerFromCameraInfo(cameraInfo, application);

            if (server instanceof CVProxyServer) {
                CVProxyServer proxy = (CVProxyServer) server;
                camera = proxy.servers.get(cameraInfo.getChildServerId()).getCameras().get(cameraInfo.getCameraId());
            } else {
                camera = server.getCameras().get(cameraInfo.getCameraId());
            }

            toast.cancel();
            toast = Toast.makeText(this, "Now select a location to add " + camera.getName(), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            application.addCameraInfo = null;
        }
    }

    /**
     * Only clears each thread's run flag; a thread stops the next time it checks the flag. The
     * list is then set to null, so a thread that later tries to add a child thread under the same
     * lock finds no list and adds nothing.
     */
    private synchronized void stopAllReconnectThreads() {
        if (reconnectThreads != null) {
            Iterator<ServerReconnectThread> itr = reconnectThreads.iterator();

            while (itr.hasNext()) {
                ServerReconnectThread thread = itr.next();
                thread.run = false;
            }

            reconnectThreads = null;
        }
    }

    /**
     * The message content is not used; any reconnect leads to a full rebuild of the cells followed
     * by a restart of all streams.
     */
    public void doWorkFromHandler(Message msg) {
        loadMotionViews();
        startStreams();
        cameraGrid.invalidate();
    }

    /**
     * For each occupied slot with a valid server, it labels the view "Connecting...", sizes it to
     * one cell, applies the current camera, frame rate and quality settings, and starts video. If
     * the camera id no longer exists or the slot has no view, it shows "Error Connecting" instead.
     * Slots whose server is offline are left as they are.
     */
    private void startStreams() {
        for (int i = 0; i < application.currentLayout.getNumCols() * application.currentLayout.getNumRows(); i++) {
            CameraInfo cameraInfo = application.currentLayout.cameraPositions[i];

            // Load each motion view with the corresponding camera
            if (cameraInfo != null) {
                CVServer server = application.servers.get(cameraInfo.getServerId());
                if (server == null) {
                    CVProxyServer proxy = application.proxyServers.get(cameraInfo.getServerId());
                    if (proxy != null && proxy.servers != null)
                        server = proxy.servers.get(cameraInfo.getChildServerId());
                }

                if (server != null && server.isValid()) {
                    BaseSecurityMediaView securityView = application.cameraSecurityViews[i];

                    boolean cameraExists = application.checkCameraId(cameraInfo.getServerId(), cameraInfo.getChildServerId(), cameraInfo.getCameraId());
                    if (cameraExists && securityView != null) {
                        securityView.setName("Connecting...");
                        securityView.setEstimatedSize(cellWidth, cellHeight);
                        securityView.drawBackgroundAndName(null);
                        securityView.invalidate();

                        // The camera is read from the server resolved above, which is the child
                        // server when the slot belongs to a proxy.
                        Camera camera = server.getCameras().get(cameraInfo.getCameraId());

                        securityView.setCamera(camera);
                        securityView.setFps(application.settings.getCameraFrameRate());
                        securityView.setQuality(application.settings.getCameraQuality());
                        securityView.startVideo();
                    } else {
                        if (securityView == null) {
                            securityView = new MJPEGSecurityMediaView(this, this,
                                    application.settings.getCameraQuality(),
                                    application.settings.getCameraFrameRate());
                        }
                        securityView.setName("Error Connecting");
                        securityView.setEstimatedSize(cellWidth, cellHeight);
                        securityView.drawBackgroundAndName(null);
                        securityView.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Stops audio on every slot of the current layout that has a view.
     */
    private void stopAllAudioStreams() {
        BaseSecurityMediaView securityView;
        for (int i = 0; i < application.currentLayout.getNumCols() * application.currentLayout.getNumRows(); i++) {
            securityView = application.cameraSecurityViews[i];
            if (securityView != null) {
                securityView.stopAudio();
            }
        }
    }

    /**
     * Equal width and height count as square; otherwise the shorter side decides between portrait
     * and landscape. As a side effect, cellWidth and cellHeight are set to the full display size
     * here, ready for the caller to divide.
     */
    public int getScreenOrientation() {
        // Also stores the full display size in cellWidth and cellHeight
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        cellWidth = getOrient.getWidth();
        System.out.println("setting cell width to " + cellWidth);
        cellHeight = getOrient.getHeight();
        return orientation;
    }

    /**
     * Stream events from the views need no action in the grid, so this and the next two callbacks
     * are empty.
     */
    @Override
    public void didReceiveMainResponseHeaders() {

    }

    @Override
    public void didReachEndOfStream() {

    }

    @Override
    public void didRenderAtTime(String timestamp) {

    }

    /**
     * Menu actions are looked up by dialog position through cameraLongPressMenuActions; the order
     * of this enum is not used for that lookup.
     */
    public enum CameraLongPressMenuOptions {
        ClearCamera, SearchCamera, TakeSnapshot, SendSnapshot, ControlLight, ToggleAudio
    }

    /**
     * Retries one server until it is valid again. A child server id of -1 means the whole server,
     * direct or proxy; any other value means that child of the proxy.
     */
    private class ServerReconnectThread extends Thread {
        /**
         * Volatile so that a false written by stopAllReconnectThreads on another thread is seen by
         * the retry loop.
         */
        public volatile boolean run = true;
        private final long serverId;
        private final long childServerId;

        ServerReconnectThread(long serverId, long childServerId) {
            this.serverId = serverId;
            this.childServerId = childServerId;
        }

        @Override
        public void run() {
            // Direct servers are checked first. If none is found, a child id above -1 picks that
            // child of the proxy, and -1 picks the proxy itself; a missing proxy leaves server
            // null and the thread ends without doing anything.
            CVServer server = application.servers.get(serverId);
            if (server == null) {
                CVProxyServer proxy = application.proxyServers.get(serverId);
                if (childServerId > -1 && proxy != null && proxy.servers != null) {
                    server = proxy.servers.get(childServerId);
                } else {
                    server = proxy;
                }
            }

            if (server != null) {
                // refreshServerSettings is called again and again until the server becomes valid
                // or the run flag is cleared.
                while (!server.isValid() && run) {
                    server.refreshServerSettings();
                }

                // Once a whole proxy is back, each of its children used in the current layout that
                // is still offline gets its own thread. This happens under the activity's lock,
                // and only while the list still exists and this thread has not been stopped.
                if (server.getServerType().equals(CVServerType.Proxy)) {
                    CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();

                    Map<Long, List<Long>> proxyServersInLayout = layoutDataSource.getDistinctProxyServersInLayout(application.currentLayout.getLayoutId());
                    List<Long> childServerIds = proxyServersInLayout.get(serverId);

                    if (childServerIds != null) {
                        for (long childServerId : childServerIds) {
                            CVServer child = ((CVProxyServer) server).servers.get(childServerId);

                            synchronized (ViewCamerasActivity.this) {
                                if (child != null && !child.isValid() && run && reconnectThreads != null) {
                                    ServerReconnectThread reconnectThread = new ServerReconnectThread(serverId, childServerId);
                                    reconnectThreads.add(reconnectThread);
                                    reconnectThread.start();
                                }
                            }
                        }
                    }
                }

                // The grid is only refreshed if the thread was not stopped; run is then cleared to
                // mark the thread as finished.
                if (run) {
                    reconnectHandler.sendEmptyMessage(0);
                }
                run = false;
            }
        }
    }

    /**
     * Scans the current layout's servers and starts one reconnect thread for each offline direct
     * server, each offline proxy, and each offline child of a proxy that is online.
     */
    private class ServerHandlerThread extends Thread {
        @Override
        public void run() {
            // The activity's lock keeps stopAllReconnectThreads and the child threads from
            // touching the list while it is replaced and filled.
            synchronized (ViewCamerasActivity.this) {
                stopAllReconnectThreads();
                reconnectThreads = new LinkedList<>();

                CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();

                CVServer server;
                ServerReconnectThread reconnectThread;

                if (application.servers != null) {
                    List<Long> serversInLayout = layoutDataSource.getDistinctServersInLayout(application.currentLayout.getLayoutId());

                    for (long serverId : serversInLayout) {
                        server = application.servers.get(serverId);

                        if (!server.isValid()) {
                            reconnectThread = new ServerReconnectThread(serverId, -1);
                            reconnectThreads.add(reconnectThread);
                            reconnectThread.start();
                        }
                    }
                }

                if (application.proxyServers != null) {
                    // See if any of the proxy servers have servers that are disconnected.
                    // If those are found, create our own reconnectThread here.
                    CVProxyServer proxyServer;
                    CVServer childServer;
                    Map<Long, List<Long>> proxyServersInLayout = layoutDataSource.getDistinctProxyServersInLayout(application.currentLayout.getLayoutId());

                    for (long serverId : proxyServersInLayout.keySet()) {
                        proxyServer = application.proxyServers.get(serverId);

                        // For a proxy that is entirely offline, only the proxy gets a thread; its
                        // offline children are handled by that thread after the proxy reconnects.
                        if (!proxyServer.isValid()) {
                            // If the entire proxy server is disconnected, just try to reconnect
                            // to it.
                            reconnectThread = new ServerReconnectThread(serverId, -1);
                            reconnectThreads.add(reconnectThread);
                            reconnectThread.start();
                        } else {
                            List<Long> childServerIds = proxyServersInLayout.get(serverId);

                            for (long childServerId : childServerIds) {
                                childServer = proxyServer.servers.get(childServerId);

                                if (childServer != null && !childServer.isValid()) {
                                    reconnectThread = new ServerReconnectThread(serverId, childServerId);
                                    reconnectThreads.add(reconnectThread);
                                    reconnectThread.start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards each message to doWorkFromHandler on the activity passed to handleMessage.
     */
    private static class Handler extends WeakHandler<ViewCamerasActivity> {
        public Handler(ViewCamerasActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(ViewCamerasActivity activity, Message msg) {
            activity.doWorkFromHandler(msg);
        }
    }

    /**
     * Forwards each message to doWorkFromSnapshotHandler on the activity passed to handleMessage.
     */
    private static class SnapshotHandler extends WeakHandler<ViewCamerasActivity> {
        public SnapshotHandler(ViewCamerasActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(ViewCamerasActivity activity, Message msg) {
            activity.doWorkFromSnapshotHandler(msg);
        }
    }

    /**
     * Fetches one image on its own thread and sends it to snapshotHandler. The bitmap may be null,
     * and arg1 carries 1 for send and 0 for save.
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
            msg.arg1 = this.send ? 1 : 0;
            snapshotHandler.sendMessage(msg);
        }
    }

    /**
     * Sends one light value, 100 or 0 from the light menu, to the camera on its own thread.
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
}
