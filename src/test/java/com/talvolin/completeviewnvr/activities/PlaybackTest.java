/*
 * Opens a 60-second recorded clip of camera 1 in ViewRecordedVideoActivity against the NvrStub
 * that the StandIn rule starts, then drives the clip's controls and checks both the screen and
 * what reached the stub. open connects the stored direct server and builds the activity. Later
 * checks read the stub's request log and its list of playback controls, which grows in the order
 * the controls were sent, so each expected list extends the one before it. seek, touch and
 * awaitControls imitate user input and wait for its effect.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.views.BaseSecurityMediaView;
import com.talvolin.completeviewnvr.views.SurfaceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import nvrstub.NvrStub;

/** A recorded clip plays in ViewRecordedVideoActivity and its controls reach the stand-in's stream. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * The device zone is America/St_Johns, a half-hour offset west of UTC, so the date text
	 * differs from the UTC stamps by a non-whole number of hours.
	 */
	@Rule
	public final SearchClipsTest.StandIn standIn = new SearchClipsTest.StandIn("America/St_Johns");
	private NvrStub stub;
	private ActivityController<ViewRecordedVideoActivity> controller;
	private ViewRecordedVideoActivity screen;
	private BaseSecurityMediaView view;

	/** Opens the clip begin..begin+seconds of a camera of the connected direct server, with its surface, as a result row does. */
	private ViewRecordedVideoActivity open(int camera, LocalDateTime begin, int seconds) {
		stub = standIn.stub;
		CVServer stored = SearchClipsTest.direct(stub.getHttpPort());
		// install returns the app, and its servers map holds the instance the activity will look
		// up by serverId; connect must succeed before the activity is built.
		CVServer server = SearchClipsTest.install(stored).servers.get(stored.getServerId());
		assertTrue(server.connect());
		// Start and end go out as UTC STAMP strings, as a result row passes them; childServerId -1
		// is the value used here for a direct server.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewRecordedVideoActivity.class)
				.putExtra("serverId", server.getServerId()).putExtra("childServerId", -1L).putExtra("cameraId", camera)
				.putExtra("startDate", begin.format(SearchClipsTest.STAMP))
				.putExtra("endDate", begin.plusSeconds(seconds).format(SearchClipsTest.STAMP));
		controller = Robolectric.buildActivity(ViewRecordedVideoActivity.class, intent).create();
		view = controller.get().findViewById(R.id.singleRecordedMotionView);
		// The view is fetched after create but before start and resume, so it has its 320 by 240
		// surface before the activity is started.
		SurfaceHost.create(view, 320, 240);
		screen = controller.start().resume().visible().get();
		return screen;
	}

	@Test
	public void clipPlaysAndItsControlsDriveTheRecordedStream() {
		// Truncated to whole seconds, the resolution of STAMP, so begin is exactly the instant
		// that the intent carries.
		LocalDateTime begin = LocalDateTime.now(ZoneOffset.UTC).minusHours(2).truncatedTo(ChronoUnit.SECONDS);
		open(1, begin, 60);
		SeekBar bar = screen.findViewById(R.id.videoSeekBar);
		TextView date = screen.findViewById(R.id.dateTextView);
		// One seek-bar step per second, so a 60-second clip gives a maximum of 60.
		assertEquals(60, bar.getMax());
		// The date text is empty until the first frame arrives; it must then name the frame at the
		// bar's position in St John's time.
		Host.await("a rendered frame", 10000, () -> date.getText().length() > 0);
		assertEquals(shownAt(begin, bar.getProgress()), date.getText().toString());
		String stop = begin.plusSeconds(60).format(SearchClipsTest.STAMP);
		// The video request must end with the exact clip bounds, start then stop.
		assertTrue(stub.getRequestLog().stream().anyMatch(r -> r.startsWith("GET /cameras/1/media?accept=video/x-motion-jpeg&")
				&& r.endsWith("&start=" + begin.format(SearchClipsTest.STAMP) + "&stop=" + stop)));

		ImageView audio = screen.findViewById(R.id.audioButton);
		Host.await("the audio button", 5000, () -> audio.getVisibility() == View.VISIBLE);
		// Three taps turn audio on, off and on again; after each tap the view's streaming flag and
		// the button's icon must both match.
		for (boolean on : new boolean[] { true, false, true }) {
			audio.performClick();
			assertEquals(on, view.getAudioIsStreaming());
			assertEquals(on ? R.drawable.audio : R.drawable.audio_off, shadowOf(audio.getDrawable()).getCreatedFromResId());
		}
		// With audio left on, an audio/basic request for the same clip, ending at its stop stamp,
		// must reach the stub.
		Host.await("the clip's audio", 5000, () -> stub.getRequestLog().stream().anyMatch(r -> r.contains("accept=audio/basic")
				&& r.endsWith("&stop=" + stop)));

		screen.findViewById(R.id.playbackSpeedButton).performClick();
		// Index 3 of the speed dialog is the item labelled 2x.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("2x", ((TextView) screen.findViewById(R.id.playbackSpeedButton)).getText().toString());
		// Leaving 1x stops the audio stream and explains why; a later tap on the audio button is
		// refused with a toast and does not turn audio back on.
		assertFalse(view.getAudioIsStreaming());
		assertEquals("Audio is turned off at speeds other than 1x.", ShadowToast.getTextOfLatestToast());
		audio.performClick();
		assertEquals("Audio plays only at 1x.", ShadowToast.getTextOfLatestToast());

		ImageView play = screen.findViewById(R.id.playButton);
		// Pressing play while the clip is playing pauses it, and the button then shows the play
		// icon.
		play.performClick();
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		for (int id : new int[] { R.id.stepForwardButton, R.id.stepBackButton, R.id.firstButton }) {
			screen.findViewById(id).performClick();
		}
		assertEquals(0, bar.getProgress());
		// awaitControls needs the whole list to match, so the 2x speed, the pause and the three
		// buttons must arrive in this order with nothing extra.
		awaitControls("speed=2.0", "action=pause", "action=forward", "action=back", "action=first");

		// Seeking to 30 appends one position control that carries begin+30 s as a UTC stamp.
		seek(bar, 30);
		String at30 = begin.plusSeconds(30).format(SearchClipsTest.STAMP);
		awaitControls("speed=2.0", "action=pause", "action=forward", "action=back", "action=first", "position=" + at30);
		Host.await("the frame sought", 5000, () -> shownAt(begin, 30).equals(date.getText().toString()));
		assertEquals(30, bar.getProgress());

		// digital PTZ while paused: the view moves and the paused frame is asked for again
		screen.findViewById(R.id.playbackPTZButton).performClick();
		View left = screen.findViewById(R.id.ptzPanLeftButton);
		assertTrue(left.isShown());
		touch(left, MotionEvent.ACTION_DOWN);
		// The position control for 30 s sits at index 5 of the list above; a later index means the
		// same paused frame was asked for again after the pan started.
		Host.await("a redraw of the paused frame", 5000, () -> stub.getPlaybackControls().lastIndexOf("position=" + at30) > 5);
		touch(left, MotionEvent.ACTION_UP);
		// Releasing the button sends a stop move with the view's connection id, and the stub's
		// first pan coordinate has gone negative.
		Host.await("the PTZ stop", 5000, () -> ("x=-0&dptz_id=" + view.getConnectionId() + "&method=put").equals(stub.getLastPtzMove(0, 1)));
		assertTrue(stub.getPtzPosition(0, 1)[0] < 0);

		// From 55 s at 2x only five clip seconds remain, so playback reaches the end inside the 10
		// s wait and the icon returns to play.
		seek(bar, 55);
		play.performClick();
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		Host.await("the end of the clip", 10000, () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.play);
		screen.findViewById(R.id.lastButton).performClick();
		Host.await("the last frame asked for", 5000, () -> stub.getPlaybackControls().contains("action=last"));

		// leaving and coming back opens a new stream, which is sent back to the frame shown (with the new stream's cookie)
		long seeks = seeks();
		// Position controls are counted before the pause, so the wait can detect the seek sent for
		// the new stream; the log must then hold exactly two motion JPEG requests, the first
		// stream and the reopened one.
		controller.pause().resume();
		Host.await("the seek back", 10000, () -> seeks() > seeks);
		assertEquals(2, stub.getRequestLog().stream().filter(r -> r.contains("accept=video/x-motion-jpeg")).count());
	}

	/** What the date text shows for the frame seconds after begin (UTC), in the device's zone. */
	private static String shownAt(LocalDateTime begin, int seconds) {
		// Uses the same conversion as SearchClipsTest.shown; at a UTC-3:30 offset, for example, a
		// frame stamped 15-00-00 reads 11:30:00 AM.
		return SearchClipsTest.shown(begin.plusSeconds(seconds).format(SearchClipsTest.STAMP));
	}

	private static void seek(SeekBar bar, int seconds) {
		// The listener's start and stop tracking calls wrap setProgress, as a drag would; a
		// setProgress made from code alone reports fromUser as false.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(seconds);
		listener.onStopTrackingTouch(bar);
	}

	private long seeks() {
		return stub.getPlaybackControls().stream().filter(c -> c.startsWith("position=")).count();
	}

	private void awaitControls(String... sent) {
		// The whole list is compared, so the wait goes on while any control is missing, reordered
		// or extra.
		Host.await("the controls " + String.join(" ", sent), 5000, () -> stub.getPlaybackControls().equals(java.util.List.of(sent)));
	}

	private static void touch(View view, int action) {
		// The point (5, 5) lies inside the button, and recycle returns the event to the pool after
		// dispatch.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
