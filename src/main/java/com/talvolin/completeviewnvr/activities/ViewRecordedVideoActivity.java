/*
 * Plays one camera's recorded clip full screen between a start and end timestamp, with play/pause,
 * step, first/last, audio, speed and, when the server allows it, digital PTZ controls. onCreate
 * resolves the server and camera from intent extras or saved state and wires the views, onResume
 * starts the stream, and onPause, onStop and onDestroy stop it. The media view reports rendered
 * frames, end of stream and response headers through the BaseSecurityMediaViewHandler callbacks,
 * which post Messages to a handler that updates the seek bar, date text and buttons. seekStatus
 * and seekPos keep stale frames from moving the seek bar during and after a drag.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.PlaybackAction;
import com.talvolin.completeviewnvr.enums.PlaybackSpeed;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Camera;
import com.talvolin.completeviewnvr.utils.DateHelper;
import com.talvolin.completeviewnvr.utils.OnPTZTouchListener;
import com.talvolin.completeviewnvr.utils.PTZCamera;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.MJPEGSecurityMediaView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A full screen activity which displays a recorded video clip with DPTZ support and playback controls
 */
public class ViewRecordedVideoActivity extends Activity implements
        BaseSecurityMediaView.BaseSecurityMediaViewHandler {
    /**
     * Screen width and height in pixels, filled by getScreenOrientation and passed to
     * setEstimatedSize in onResume.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * start is the clip's first moment; current is the time of the last accepted frame or seek
     * target, and stays null until one of those happens.
     */
    private Calendar current, start;

    /**
     * clipPlaying drives the play/pause icon and whether the PTZ timer re-requests frames;
     * clipEnded blocks Play until a control or the seek bar clears it.
     */
    private boolean clipPlaying = false;
    private boolean clipEnded = false;
    /**
     * 0 means normal, 1 means the user is dragging the seek bar, and 2 means a seek was sent and
     * frames are ignored until one lands on seekPos. It is volatile because the media view
     * callbacks read it.
     */
    private volatile int seekStatus;
    /**
     * Seek target in seconds from start, the same unit as the seek bar progress.
     */
    private int seekPos = 0;

    private TextView dateTextView;
    private ImageView playButton;
    private ImageView audioButton;
    private SeekBar videoSeekBar;
    private BaseSecurityMediaView securityView;

    private TextView playbackSpeedButton;

    private TouchViewMobile application;
    private CVServer server;
    /**
     * -1 marks "not supplied"; onCreate overwrites these from extras when any exist.
     */
    private long serverId = -1;
    private long childServerId = -1;
    private int cameraId = -1;
    private Camera camera;
    private String startDate;
    private String endDate;

    private Timer ptzSeekTimer;

    /**
     * Index into the playback_speeds array and the PlaybackSpeed values. Index 1 is treated as
     * normal speed, and audio is only allowed there.
     */
    private int selectedPlaybackSpeedIndex = 1;
    private boolean ptzControlsDisplayed = false;
    private RelativeLayout ptzControls;

    // when the activity resumes the connection may not be established yet, so the seek back to the
    // previous position is deferred until the didReceiveMainResponseHeaders callback
    private boolean seekOnResumePending = false;

    private final DialogInterface.OnClickListener playbackSpeedClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting the text also records which as selectedPlaybackSpeedIndex, so the
                    // dialog opens on this choice next time.
                    setPlaybackSpeedButtonText(which);
                    PlaybackSpeed speed = PlaybackSpeed.values()[which];

                    // Audio is only kept at PlaybackSpeed100; any other speed turns it off and
                    // updates the icon before the new speed is sent.
                    if (securityView.getAudioIsStreaming() && speed != PlaybackSpeed.PlaybackSpeed100) {
                        securityView.stopAudio();
                        toggleAudioButtons();
                        Toast.makeText(ViewRecordedVideoActivity.this, R.string.audio_disabling,
                                Toast.LENGTH_SHORT).show();
                    }

                    camera.setPlaybackSpeed(speed);
                    dialog.dismiss();
                }
            };

    /**
     * Attached to every child of the playback controls layout in onCreate, so it dispatches on the
     * clicked view's id.
     */
    private final View.OnClickListener playbackControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();

            // Cleared on every click, so after end of stream a Play, First or other action is
            // accepted again.
            clipEnded = false;

            view.setHapticFeedbackEnabled(true);
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (id == R.id.firstButton) {
                camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionFirst);
                // Moves the bar to the clip start right away instead of waiting for the first
                // rendered frame; the play state is left as it was.
                videoSeekBar.setProgress(0);
            }

            else if (id == R.id.stepBackButton) {
                // Stepping, like Last, leaves the clip paused, so the icon switches to play.
                camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionStepBack);
                clipPlaying = false;
                togglePlayPauseButtons();
            }

            else if (id == R.id.playButton) {
                if (clipPlaying) {
                    camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionPause);
                    clipPlaying = false;
                    togglePlayPauseButtons();
                } else if (!clipPlaying && !clipEnded) {
                    camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionPlay);
                    clipPlaying = true;
                    togglePlayPauseButtons();
                }
            }

            else if (id == R.id.stepForwardButton) {
                camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionStepForward);
                clipPlaying = false;
                togglePlayPauseButtons();
            }

            else if (id == R.id.lastButton) {
                camera.sendRecordedMediaAction(PlaybackAction.PlaybackActionLast);
                clipPlaying = false;
                togglePlayPauseButtons();
            }

            else if (id == R.id.audioButton) {
                // Audio needs three things, checked in order: speed index 1, a clip that has
                // audio, and audio permission on the camera. The first one that fails sets the
                // message shown.
                if (selectedPlaybackSpeedIndex != 1) {
                    Toast.makeText(ViewRecordedVideoActivity.this, R.string.no_audio_at_speed, Toast.LENGTH_SHORT).show();
                } else if (!securityView.getClipHasAudio()) {
                    Toast.makeText(ViewRecordedVideoActivity.this, R.string.no_audio_support, Toast.LENGTH_SHORT).show();
                } else if (!camera.hasPermissionAudio()) {
                    Toast.makeText(ViewRecordedVideoActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                } else {
                    if (securityView.getAudioIsStreaming())
                        securityView.stopAudio();
                    else
                        securityView.startAudio();

                    toggleAudioButtons();
                }
            }

            else if (id == R.id.playbackSpeedButton) {
                displayPlaybackSpeedDialog();
            }

            else if (id == R.id.playbackPTZButton) {
                // Shows the PTZ panel when hidden and hides it when shown; ptzControls exists only
                // when the server supports DPTZ in playback.
                int displayMode = ptzControlsDisplayed ? View.GONE : View.VISIBLE;
                ptzControls.setVisibility(displayMode);
                ptzControlsDisplayed = !ptzControlsDisplayed;
            }
        }
    };

    /**
     * Ordinals of these constants travel in Message.arg1, so their order must match the lookup in
     * handleMessage.
     */
    private enum SecurityMediaViewHandlerAction {
        DidRenderAtTime,
        DidReachEndOfStream,
        DidReceiveMainResponseHeaders
    }

    private static class SecurityMediaViewHandler extends WeakHandler<ViewRecordedVideoActivity> {
        public SecurityMediaViewHandler(ViewRecordedVideoActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(ViewRecordedVideoActivity owner, Message msg) {
            // arg1 holds an action ordinal; for DidRenderAtTime, obj is the display string and
            // arg2 the seek bar position in seconds.
            SecurityMediaViewHandlerAction action = SecurityMediaViewHandlerAction.values()[msg.arg1];
            switch (action) {
                case DidRenderAtTime:
                    owner.doWorkFromRenderHandler((String) msg.obj, msg.arg2);
                    break;
                case DidReachEndOfStream:
                    owner.doWorkFromEndOfStreamHandler();
                    break;
                case DidReceiveMainResponseHeaders:
                    owner.doWorkFromMainResponseHeadersHandler();
                    break;
                default:
                    break;
            }
        }
    };

    private final SecurityMediaViewHandler securityMediaViewHandler = new SecurityMediaViewHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_recorded_video);

        application = (TouchViewMobile) getApplication();

        seekStatus = 0;

        Bundle extras = getIntent().getExtras();
        // Saved state wins over intent extras, so a recreated activity reopens the same clip. Keys
        // missing from the bundle read as 0 or null.
        if (savedInstanceState != null)
            extras = savedInstanceState;

        if (extras != null) {
            serverId = extras.getLong("serverId");
            childServerId = extras.getLong("childServerId");
            cameraId = extras.getInt("cameraId");
            startDate = extras.getString("startDate");
            endDate = extras.getString("endDate");
        }

        // On an invalid camera the activity finishes and the rest of setup is skipped, leaving
        // securityView null; the lifecycle methods check for that.
        if (!application.checkCameraId(serverId, childServerId, cameraId)) {
            Toast t = Toast.makeText(this, "Invalid camera", Toast.LENGTH_SHORT);
            t.show();
            finish();
        } else {
            LinearLayout controls = (LinearLayout) findViewById(R.id.playbackControlsLinearLayout);
            playButton = (ImageView) controls.findViewById(R.id.playButton);

            audioButton = (ImageView) controls.findViewById(R.id.audioButton);

            playbackSpeedButton = (TextView) findViewById(R.id.playbackSpeedButton);

            TextView ptzControlsButton = (TextView) findViewById(R.id.playbackPTZButton);

            // Every child of the controls layout shares one listener, which tells buttons apart by
            // id.
            for (int i = 0; i < controls.getChildCount(); i++) {
                controls.getChildAt(i).setOnClickListener(playbackControlListener);
            }

            start = DateHelper.getCalendarFromDateTimestamp(startDate);
            Calendar end = DateHelper.getCalendarFromDateTimestamp(endDate);

            // look the server up directly, otherwise as a child of a proxy server
            server = application.servers.get(serverId);
            if (server == null) {
                // A server that is not found directly must be a proxy; its child servers are
                // looked up by childServerId.
                server = application.proxyServers.get(serverId).servers.get(childServerId);
            }

            camera = server.getCameras().get(cameraId);

            // The seek bar works in whole seconds from start. For a clip from 10:00:00 to
            // 10:05:00, totalSpan is 300, so progress 120 means 10:02:00.
            int totalSpan = DateHelper.getSecondsBetweenCalendars(start, end);

            // init seek bar
            videoSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
            videoSeekBar.setMax(totalSpan);
            videoSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

            // init date text view
            dateTextView = (TextView) findViewById(R.id.dateTextView);

            // init the container
            securityView = (MJPEGSecurityMediaView) findViewById(R.id.singleRecordedMotionView);
            securityView.setHandler(this);
            securityView.setIsPlayback(true);
            securityView.setStartAndStopDate(startDate, endDate);
            // The media view gets the camera before the PTZ wrapping below, which only replaces
            // this activity's camera field.
            securityView.setCamera(camera);

            // by default video is playing so we want a pause button
            clipPlaying = true;
            togglePlayPauseButtons();

            // the PTZ controls
            if (server.supportsDPTZInPlayback()) {
                // if the camera is not a PTZCamera we need to wrap it in one
                if (!camera.getIsPTZ())
                    camera = new PTZCamera(camera);

                ptzControlsButton.setVisibility(View.VISIBLE);

                RelativeLayout ptzControlsContainer = (RelativeLayout) findViewById(R.id.playbackPtzControlsContainer);

                // Inflated with no parent and added to the container by hand; it starts hidden
                // until the PTZ button or back key toggles it.
                ptzControls = (RelativeLayout) getLayoutInflater().inflate(R.layout.ptz_controls, null);
                ptzControls.setVisibility(View.GONE);
                ptzControlsContainer.addView(ptzControls);

                OnPlaybackPTZTouchListener ptzControlsListener = new OnPlaybackPTZTouchListener(ViewRecordedVideoActivity.this,
                        ptzControls, (PTZCamera) camera, securityView);

                int childCount = ptzControls.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    // Each PTZ control gets the playback listener, which also redraws paused
                    // frames through the seek timer.
                    ptzControls.getChildAt(i).setOnTouchListener(ptzControlsListener);
                }
            } else {
                ptzControlsButton.setVisibility(View.GONE);
            }
        }
    }

    public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Status 1 makes didRenderAtTime ignore frames, so incoming video doesn't pull the
            // thumb away while the user drags.
            seekStatus = 1;
            clipEnded = false;

            // display a frame with back ground icon for a smooth video seek experience
            securityView.setName("Seeking...");
            securityView.drawBackgroundAndNameWithFrame();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The target is start plus the thumb position. With start at 10:00:00 and progress
            // 120, the request is for 10:02:00.
            current = (Calendar) start.clone();
            current.add(Calendar.SECOND, seekBar.getProgress());
            camera.seekToDate(DateHelper.getDateTimestampFromCalendar(current));

            // Set after the seek request, and after seekPos, so that frames rendered from here on
            // are ignored until one reaches the new seekPos.
            seekPos = seekBar.getProgress();
            seekStatus = 2;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The application is fetched again because the state it holds may have become invalid
        // while the activity was in the background.
        application = (TouchViewMobile) getApplication();

        // if the application state is no longer valid, go back to the splash screen
        if (!application.isValid()) {
            Intent myIntent = new Intent(ViewRecordedVideoActivity.this, SplashActivity.class);
            ViewRecordedVideoActivity.this.startActivity(myIntent);
            ViewRecordedVideoActivity.this.finish();
        } else {
            getScreenOrientation();

            if (securityView != null) {
                // current is set only after a frame or seek, so the resume seek runs only if there
                // is a position to go back to.
                if (current != null)
                    seekOnResumePending = true;

                // by default video is playing so we want a pause button
                clipPlaying = true;
                // Playback restarts on resume, so the button shows pause to match.
                togglePlayPauseButtons();

                // set the name for the view
                securityView.setName("Connecting...");

                // Uses the screen size just recorded by getScreenOrientation.
                securityView.setEstimatedSize(cellWidth, cellHeight);
                securityView.drawBackgroundAndName(null);
                securityView.invalidate();

                securityView.setFps(application.settings.getCameraFrameRate());
                securityView.setQuality(application.settings.getCameraQuality());
                // Starting the video leads to the didReceiveMainResponseHeaders callback, where
                // any pending resume seek is sent.
                securityView.startVideo();

                // set the state of playback speed display and events to play at normal speed
                selectedPlaybackSpeedIndex = 1;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("serverId", serverId);
        outState.putLong("childServerId", childServerId);
        outState.putInt("cameraId", cameraId);
        outState.putString("startDate", startDate);
        outState.putString("endDate", endDate);
        // Stores the last position along with the keys that onCreate reads back.
        outState.putSerializable("current", current);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // reset the playback speed display to normal speed
        setPlaybackSpeedButtonText(1);

        if (securityView != null) {
            securityView.stop();
        }
        if (ptzSeekTimer != null) {
            // Stops any PTZ redraw timer so it won't send seeks while the stream is stopped.
            ptzSeekTimer.cancel();
        }
        // Clears the application's static stream cookie when leaving the player.
        TouchViewMobile.streamCookie = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (securityView != null) {
            securityView.stop();
        }
        if (ptzSeekTimer != null) {
            ptzSeekTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (securityView != null) {
            securityView.stop();
        }
        if (ptzSeekTimer != null) {
            ptzSeekTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first closes an open PTZ panel and only finishes the activity on a second
        // press; every other key goes to the default handling.
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // if PTZ controls are displayed then close them
            if (ptzControlsDisplayed) {
                ptzControls.setVisibility(View.GONE);
                ptzControlsDisplayed = false;
                handled = true;
            }

            // otherwise just close the activity
            else {
                finish();
                handled = true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void togglePlayPauseButtons() {
        if (clipPlaying)
            playButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.pause));
        else
            playButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.play));
    }

    private void toggleAudioButtons() {
        if (securityView.getAudioIsStreaming())
            audioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio));
        else
            audioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_off));
    }

    /**
     * textOffset must be a valid index into playback_speeds; it also becomes the selected speed
     * index used for the audio check and dialog preselection.
     */
    private void setPlaybackSpeedButtonText(int textOffset) {
        String[] speedDescriptions = getResources().getStringArray(R.array.playback_speeds);

        selectedPlaybackSpeedIndex = textOffset;
        playbackSpeedButton.setText(speedDescriptions[textOffset]);
    }

    /**
     * Equal sides give square, narrower than tall gives portrait, otherwise landscape. For
     * 1080x1920, portrait is returned and cellWidth=1080, cellHeight=1920.
     */
    public int getScreenOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;

        if (getOrient.getWidth() == getOrient.getHeight())
            orientation = Configuration.ORIENTATION_SQUARE;
        else {
            if (getOrient.getWidth() < getOrient.getHeight())
                orientation = Configuration.ORIENTATION_PORTRAIT;
            else
                orientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        // record the dimensions of the screen here
        cellWidth = getOrient.getWidth();
        cellHeight = getOrient.getHeight();

        return orientation;
    }

    @Override
    public void didReachEndOfStream() {
        // The flags are set at once so later render callbacks are ignored; the button change is
        // posted through the handler.
        clipPlaying = false;
        clipEnded = true;
        Message endOfStreamMsg = new Message();
        endOfStreamMsg.arg1 = SecurityMediaViewHandlerAction.DidReachEndOfStream.ordinal();
        securityMediaViewHandler.sendMessage(endOfStreamMsg);
    }

    @Override
    public void didRenderAtTime(String date) {
        // Frames are ignored after the clip ends and while the user is dragging the seek bar.
        if (!clipEnded && seekStatus != 1) {
            // the last frame of the clip has a timestamp equal to the end date
            if (date.equals(endDate)) {
                Message endOfStreamMsg = new Message();
                endOfStreamMsg.arg1 = SecurityMediaViewHandlerAction.DidReachEndOfStream.ordinal();
                securityMediaViewHandler.sendMessage(endOfStreamMsg);
            } else {
                current = DateHelper.getCalendarFromDateTimestamp(date);
                // Seconds from the clip start, the seek bar's unit. A frame at 10:01:30 in a clip
                // starting at 10:00:00 gives 90.
                int pos = DateHelper.getSecondsBetweenCalendars(start, current);

                if (seekStatus == 0) {
                    // shift the timestamp by the local time zone offset for display
                    Calendar tempCurrent = (Calendar)current.clone();
                    TimeZone timeZone = TimeZone.getDefault();
                    int offset = timeZone.getOffset(tempCurrent.getTimeInMillis());
                    // At UTC+1 the offset is 3,600,000 ms, so a 10:00:00 frame is shown as
                    // 11:00:00 by the UTC formatters.
                    tempCurrent.add(Calendar.MILLISECOND, offset);
                    String playbackAtTime = DateHelper.UTCDateFormat.format(tempCurrent.getTime()) + " " + DateHelper.UTCTimeFormat.format(tempCurrent.getTime());

                    Message msg = new Message();
                    msg.obj = playbackAtTime;
                    msg.arg1 = SecurityMediaViewHandlerAction.DidRenderAtTime.ordinal();
                    msg.arg2 = pos;
                    securityMediaViewHandler.sendMessage(msg);
                } else if (seekStatus == 2 && pos == seekPos) {
                    seekStatus = 0;
                    didRenderAtTime(date);
                }
            }
        }
    }

    @Override
    public void didReceiveMainResponseHeaders() {
        // The audio button is only revealed for clips that have audio; the message also carries
        // the camera's audio permission as 1 or 0 in arg2.
        if (securityView.getClipHasAudio()) {
            Message msg = new Message();
            msg.arg1 = SecurityMediaViewHandlerAction.DidReceiveMainResponseHeaders.ordinal();
            msg.arg2 = camera.hasPermissionAudio() ? 1 : 0;
            securityMediaViewHandler.sendMessage(msg);
        }

        // Runs the deferred resume seek once the connection has answered, then clears the flag so
        // it happens only once per resume.
        if (seekOnResumePending && current != null) {
            String currentDate = DateHelper.getDateTimestampFromCalendar(current);
            camera.seekToDate(currentDate);
            seekOnResumePending = false;
        }
    }

    private void displayPlaybackSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Preselects the current speed index; the click listener applies the new speed and closes
        // the dialog.
        builder.setTitle(R.string.select_playback_speed)
                .setSingleChoiceItems(R.array.playback_speeds, selectedPlaybackSpeedIndex,
                        playbackSpeedClickListener);
        builder.show();
    }

    /**
     * Runs from the handler with the position and local-time text built in didRenderAtTime.
     */
    public void doWorkFromRenderHandler(String timestamp, int pos) {
        videoSeekBar.setProgress(pos);
        dateTextView.setText(timestamp);
    }

    public void doWorkFromEndOfStreamHandler() {
        // Mirrors the flags set in didReachEndOfStream and also covers the end detected in
        // didRenderAtTime, which does not set them, then shows the play icon.
        clipPlaying = false;
        clipEnded = true;
        togglePlayPauseButtons();
    }

    public void doWorkFromMainResponseHeadersHandler() {
        // Looks the button up again rather than using the audioButton field, which points to the
        // same id inside the controls layout.
        ImageView audioButton = (ImageView) findViewById(R.id.audioButton);
        audioButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the Timer's own thread every 500 ms while a PTZ control is held.
     */
    private class PTZSeekTimerTask extends TimerTask {
        @Override
        public void run() {
            // we need to tell the camera to seek to this position; by
            // telling the camera to seek to the current position, the
            // server will be triggered to send back an image at that
            // date, therefore re-drawing the frame while paused
            if (!clipPlaying) {
                camera.seekToDate(DateHelper.getDateTimestampFromCalendar(current));
            }
        }
    }

    private class OnPlaybackPTZTouchListener extends OnPTZTouchListener {
        public OnPlaybackPTZTouchListener(Context ctx, RelativeLayout ptzControls, PTZCamera ptzCam, BaseSecurityMediaView view) {
            super(ctx, ptzControls, ptzCam, view);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The redraw timer is only managed while the PTZ panel is open; touch handling always
            // goes on to the base listener.
            if (server.supportsDPTZInPlayback() && ptzControlsDisplayed) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !clipPlaying) {
                    // Pressing while paused starts the timer with no delay, so a frame is
                    // requested right away and then every 500 ms until release.
                    ptzSeekTimer = new Timer();
                    ptzSeekTimer.schedule(new PTZSeekTimerTask(), 0, 500);
                } else if (event.getAction() == MotionEvent.ACTION_UP && ptzSeekTimer != null) {
                    // Release cancels the timer; a cancelled Timer can't be reused, so each press
                    // creates a new one.
                    ptzSeekTimer.cancel();
                }
            }

            return super.onTouch(view, event);
        }
    }
}
