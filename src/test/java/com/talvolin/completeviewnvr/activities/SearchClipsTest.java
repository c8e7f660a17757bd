/*
 * Walks through the clip search: pick a server, filter and pick a camera, choose a start and an
 * end in the device's time zone, then list the clips found and open one. Along the way it checks
 * the UTC stamps sent to NvrStub against the local times shown on screen. StandIn sets the default
 * zone and starts the stub around each test. install and returning prepare the app as a returning
 * user, and utc and shown convert between picker times and server stamps. The other tests cover a
 * proxy's child servers, an unreachable server, a stale camera, a failed search, and a search
 * whose outcome arrives while the screen is paused.
 */
package com.talvolin.completeviewnvr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.Host;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.utils.AppUpdater;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.Clip;
import com.talvolin.completeviewnvr.utils.DBManager;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.Settings;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nvrstub.NvrStub;

/** Server -> camera -> start date -> end date and categories -> the clips found, on a device east of UTC. */
@RunWith(RobolectricTestRunner.class)
public class SearchClipsTest {

	/**
	 * Server timestamps are in UTC, with hyphens in the time of day. Their fields are zero-padded
	 * and run from year to second, so string order matches time order. SHOWN is the 12-hour AM/PM
	 * form that the screens display.
	 */
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a", Locale.US);

	/**
	 * Asia/Kolkata is UTC+5:30, which puts the device east of UTC by a non-whole number of hours.
	 */
	@Rule
	public final StandIn standIn = new StandIn("Asia/Kolkata");
	private NvrStub stub;

	/** The stand-in on free ports, for one test on a device in the given time zone. */
	static final class StandIn extends ExternalResource {
		/**
		 * saved is read when the rule is built, together with the test instance, before before
		 * changes the default.
		 */
		private final TimeZone zone, saved = TimeZone.getDefault();
		NvrStub stub;

		StandIn(String zone) {
			this.zone = TimeZone.getTimeZone(zone);
		}

		@Override
		protected void before() throws Exception {
			// The zone is set before the stub starts. after stops the stub and then restores the
			// zone, so later tests see the old default.
			TimeZone.setDefault(zone);
			stub = NvrStub.start();
		}

		@Override
		protected void after() {
			stub.stop();
			TimeZone.setDefault(saved);
		}
	}

	@Before
	public void standIn() {
		stub = standIn.stub;
	}

	/** A direct server of the stand-in as AddServerActivity stores it. */
	static CVServer direct(int port) {
		CVServer server = new CVServer("127.0.0.1", "" + port, "demo", "demo", false);
		server.setName("Stand-in NVR");
		return server;
	}

	/** A returning user's settings and database. */
	private static TouchViewMobile returning() {
		// A new Settings records the current version as the last one run and sets the first-run
		// flag, and the static database is opened writable, so the app starts as it would for a
		// returning user.
		TouchViewMobile app = (TouchViewMobile) RuntimeEnvironment.getApplication();
		app.settings = new Settings(app);
		app.settings.setLastRunAppVersion(new AppUpdater(app).getCurrentVersion());
		app.settings.setFirstRunFlag();
		TouchViewMobile.db = DBManager.getInstance(app).getWritableDatabase();
		return app;
	}

	/** A returning user's install with these servers stored, started to the grid. */
	static TouchViewMobile install(CVServer... stored) {
		TouchViewMobile app = returning();
		// The servers are stored before SplashActivity runs, so the started app finds them;
		// install then waits up to 20 s for the next activity.
		for (CVServer server : stored) {
			ServerDataSource.getInstance().addServer(server, server.getServerType());
		}
		Robolectric.buildActivity(SplashActivity.class).setup();
		Host.awaitStarted(20000);
		return app;
	}

	/** The local time a user reads for a server timestamp. */
	static String shown(String stamp) {
		// The stamp is read as UTC and reformatted in the default zone; in Kolkata, for example,
		// 10-00-00 reads 03:30:00 PM.
		return LocalDateTime.parse(stamp, STAMP).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).format(SHOWN);
	}

	@Test
	public void searchFindsTheClipsOfThePickedRangeAndOpensOne() {
		CVServer stored = direct(stub.getHttpPort());
		CVServer server = install(stored).servers.get(stored.getServerId());
		// Tapping the server starts the camera screen, and by then the server has been validated.
		tap(servers(), "Stand-in NVR");
		Intent next = Host.awaitStarted(10000);
		assertTrue(server.isValid());

		ListView cameras = Host.<SearchSelectCameraActivity>launch(next).getListView();
		// There are four cameras, and the offline one carries the suffix in its label.
		assertEquals(4, cameras.getCount());
		assertEquals("Loading Dock (offline)", cameras.getItemAtPosition(3));
		// the user types to filter the list and taps the one camera left
		((Filterable) cameras.getAdapter()).getFilter().filter("wa");
		// Only Warehouse matches wa, and its camera id is 3; the filter is then cleared so Lobby
		// can be reached.
		Host.await("the filtered list", 5000, () -> cameras.getCount() == 1);
		tap(cameras, "Warehouse");
		assertEquals(3, Host.awaitStarted(5000).getIntExtra("cameraId", 0));
		((Filterable) cameras.getAdapter()).getFilter().filter("");
		Host.await("the whole list", 5000, () -> cameras.getCount() == 4);
		tap(cameras, "Lobby");
		SearchSelectStartDateActivity startScreen = Host.launch(Host.awaitStarted(5000));

		// The pickers hold minutes only, so now is truncated to the minute.
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		// A time one day ahead is refused. Three days back is accepted with no dialog, and the
		// next screen receives the start as a UTC stamp.
		assertEquals("Choose a time in the past.", pick(startScreen, now.plusDays(1), R.id.searchSelectStartDateButton));
		LocalDateTime from = now.minusDays(3);
		assertEquals(null, pick(startScreen, from, R.id.searchSelectStartDateButton));
		next = Host.awaitStarted(5000);
		// utc shifts the local pick back 5:30, so 12:00 in Kolkata becomes 06-30-00.
		String start = utc(from);
		assertEquals(start, next.getStringExtra("startDate"));

		SearchSelectEndDateActivity endScreen = Host.launch(next);
		// An end equal to the start and an end two minutes ahead are each refused with their own
		// dialog.
		assertEquals("The end must be after the start.", pick(endScreen, from, R.id.searchSelectEndDateButton));
		assertEquals("Choose a time in the past.", pick(endScreen, now.plusMinutes(2), R.id.searchSelectEndDateButton));
		((CheckBox) endScreen.findViewById(R.id.alarmCheckbox)).setChecked(false);
		// With alarm unchecked, alarm is left out of the categories sent, which then read
		// scheduled,motion.
		LocalDateTime to = from.plusDays(2);
		assertEquals(null, pick(endScreen, to, R.id.searchSelectEndDateButton));
		next = Host.awaitStarted(10000);
		// The search asks the direct server about camera 1, Lobby, with a limit of 100 clips.
		assertTrue(stub.getRequestLog().contains("GET /cameras/1/clips?accept=application/json&start=" + start
				+ "&stop=" + utc(to) + "&categories=scheduled,motion&limit=100"));

		DisplaySearchResultsActivity results = Host.launch(next);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// A full 100 results brings up the truncation warning.
		assertEquals("Some clips may have been truncated.  Please refine search parameters.", shadowOf(warning).getMessage());
		Clip[] clips = ((TouchViewMobile) results.getApplication()).clipResults;
		assertEquals(100, clips.length);
		Adapter rows = results.getListView().getAdapter();
		for (int i : new int[] { 0, 1 }) {
			String begin = clips[i].getBegin();
			// Plain string comparison works here because STAMP values are fixed-width.
			assertTrue(begin, begin.compareTo(start) >= 0 && clips[i].getEnd().compareTo(utc(to)) <= 0);
			View row = rows.getView(i, null, results.getListView());
			assertEquals(shown(begin) + " - " + shown(clips[i].getEnd()), text(row, R.id.text1));
			String type = clips[i].getType();
			// The second line capitalises the clip type and adds its size in KB. Motion clips get
			// the red bullet and all others the green one.
			assertEquals(Character.toUpperCase(type.charAt(0)) + type.substring(1) + " - " + clips[i].getSize() + " KB", text(row, R.id.text2));
			assertEquals(type.equals("motion") ? R.drawable.bullet_red : R.drawable.bullet_green,
					shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		}
		// A null item taps the first row, which opens clip 0 with its own UTC bounds.
		tap(results.getListView(), null);
		next = Host.awaitStarted(5000);
		assertEquals(ViewRecordedVideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(clips[0].getBegin(), next.getStringExtra("startDate"));
		assertEquals(clips[0].getEnd(), next.getStringExtra("endDate"));
		assertEquals(1, next.getIntExtra("cameraId", -1));
	}

	@Test
	public void proxyChildrenAreSearchedThroughTheProxyAndAnUnreachableServerShowsOffline() throws Exception {
		returning();
		CVProxyServer proxy = new CVProxyServer("127.0.0.1", "" + stub.getProxyPort(), "demo", "demo", false);
		assertTrue(proxy.connect());
		int closed;
		// The port is freed when the socket closes, so nothing listens there and the connection to
		// Gone is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		CVServer gone = direct(closed);
		gone.setName("Gone");
		install(proxy, gone);
		ListView servers = servers();
		// The list holds the direct server and the proxy's two child sites.
		assertEquals(List.of("Gone", "North Site (demo)", "South Site"), List.of(servers.getItemAtPosition(0).toString(),
				servers.getItemAtPosition(1).toString(), servers.getItemAtPosition(2).toString()));
		// The first tap fails to connect and relabels the row. Tapping the relabelled row then
		// shows the offline dialog instead of trying again.
		tap(servers, "Gone");
		Host.await("the connection failure", 10000, () -> "Unable to connect to server.".equals(ShadowToast.getTextOfLatestToast()));
		tap(servers, "Gone (OFFLINE)");
		assertEquals("The server is offline.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		tap(servers, "South Site");
		ListView cameras = Host.<SearchSelectCameraActivity>launch(Host.awaitStarted(10000)).getListView();
		assertEquals(2, cameras.getCount());
		tap(cameras, "Hall");
		LocalDateTime from = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(3);
		SearchSelectStartDateActivity startScreen = Host.launch(Host.awaitStarted(5000));
		assertEquals(null, pick(startScreen, from, R.id.searchSelectStartDateButton));
		SearchSelectEndDateActivity endScreen = Host.launch(Host.awaitStarted(5000));
		assertEquals(null, pick(endScreen, from.plusHours(1), R.id.searchSelectEndDateButton));
		Intent next = Host.awaitStarted(10000);
		// A child's search goes through the proxy under /servers/2/. Alarm stays checked here, so
		// all three categories are sent.
		assertTrue(stub.getRequestLog().contains("GET /servers/2/cameras/2/clips?accept=application/json&start=" + utc(from)
				+ "&stop=" + utc(from.plusHours(1)) + "&categories=scheduled,motion,alarm&limit=100"));
		DisplaySearchResultsActivity results = Host.launch(next);
		assertTrue(results.getListView().getCount() >= 3);
		tap(results.getListView(), null);
		next = Host.awaitStarted(5000);
		// The opened clip names the proxy as its server, 2 as childServerId and 2 as the camera.
		assertEquals(proxy.getServerId(), next.getLongExtra("serverId", 0));
		assertEquals(2, next.getLongExtra("childServerId", 0));
		assertEquals(2, next.getIntExtra("cameraId", 0));

		// a camera of a server no longer stored is refused
		ShadowToast.reset();
		// Toasts were reset, so the latest one comes from this launch. No server 99 is stored, so
		// the screen finishes at once.
		SearchSelectStartDateActivity stale = Host.launch(new Intent(RuntimeEnvironment.getApplication(), SearchSelectStartDateActivity.class)
				.putExtra("serverId", 99L).putExtra("childServerId", 2L).putExtra("cameraId", 2));
		assertTrue(stale.isFinishing());
		assertEquals("Invalid camera", ShadowToast.getTextOfLatestToast());

		// a search the server does not answer is reported and can be made again
		stub.stop();
		// After the stub stops, the same end screen searches again; once the search fails, the
		// button is enabled again and reads Search.
		pick(endScreen, from.plusHours(1), R.id.searchSelectEndDateButton);
		Button search = endScreen.findViewById(R.id.searchSelectEndDateButton);
		Host.await("the failed search", 10000, () -> "No clips found.".equals(ShadowToast.getTextOfLatestToast()) && search.isEnabled());
		assertEquals("Search", search.getText().toString());
	}

	@Test
	public void aSearchThatEndsWhilePausedIsShownOnceOnResumeAndNotForTheNextSearch() throws Exception {
		// The socket accepts connections but never answers by itself, and each accept waits at
		// most 10 s.
		try (ServerSocket slow = new ServerSocket(0)) {
			slow.setSoTimeout(10000);
			// install runs with no servers stored, and the slow server is then put into
			// app.servers under 7, the id that the intent names.
			TouchViewMobile app = install();
			// a server whose camera list is in, and which takes its time over searches
			CVServer server = new CVServer("127.0.0.1", "" + slow.getLocalPort(), "demo", "demo", false, 7) {
				@Override
				protected String getJSON() {
					return "{\"servers\":[{\"address\":\"127.0.0.1\",\"name\":\"Slow NVR\",\"cameras\":[{\"id\":1,\"name\":\"Lobby\","
							+ "\"state\":\"online\",\"permissions\":{\"recorded\":true}}]}]}";
				}
			};
			assertTrue(server.connect());
			app.servers.put(7L, server);
			LocalDateTime from = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES).minusHours(3);
			ActivityController<SearchSelectEndDateActivity> screen = Robolectric.buildActivity(SearchSelectEndDateActivity.class,
					new Intent(app, SearchSelectEndDateActivity.class).putExtra("serverId", 7L).putExtra("childServerId", -1L)
							.putExtra("cameraId", 1).putExtra("startDate", utc(from))).setup();

			// Pressing search raises no dialog, and the search thread's connection is accepted
			// below.
			assertEquals(null, pick(screen.get(), from.plusHours(1), R.id.searchSelectEndDateButton));
			Socket first = slow.accept();
			// The screen pauses before the answer is sent, and the wait for SearchForClipsThread
			// to end ensures the outcome is in before resume.
			screen.pause();
			ServerScreens.answerNotFound(first);
			Host.awaitThreadsEnd("SearchForClipsThread", 10000);
			ShadowToast.reset();
			// The outcome is shown on the first resume only; a second pause and resume, with the
			// main looper idled, shows no toast.
			screen.resume();
			Host.await("the search's outcome", 5000, () -> "No clips found.".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
			screen.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, ShadowToast.shownToastCount());

			// a second search: a pause and resume while it runs shows nothing of the first
			pick(screen.get(), from.plusHours(2), R.id.searchSelectEndDateButton);
			// A pause and resume while the second search runs shows nothing from the first search,
			// and the button stays disabled until the second answer arrives.
			Socket second = slow.accept();
			screen.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, ShadowToast.shownToastCount());
			assertFalse(screen.get().findViewById(R.id.searchSelectEndDateButton).isEnabled());
			ServerScreens.answerNotFound(second);
			Host.await("the second search's outcome", 10000, () -> "No clips found.".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	static String utc(LocalDateTime local) {
		// Converts a local picker time in the default zone to a UTC stamp, the reverse of shown.
		return local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(STAMP);
	}

	private static ListView servers() {
		return Host.<SearchSelectServerActivity>launch(new Intent(RuntimeEnvironment.getApplication(),
				SearchSelectServerActivity.class)).getListView();
	}

	/** Taps the list row that shows the text (null: the first row). */
	private static void tap(ListView list, String item) {
		// Steps through the rows until one's text equals item; a null item stops at row 0. The
		// click passes no view, only the position and its id.
		int at = 0;
		while (item != null && !item.equals(String.valueOf(list.getItemAtPosition(at)))) {
			at++;
		}
		list.performItemClick(null, at, list.getItemIdAtPosition(at));
	}

	/** Sets the pickers, presses the button and returns the message of the error dialog it showed, or null. */
	private static String pick(Activity screen, LocalDateTime when, int button) {
		// The latest dialog is noted first, so a different one afterwards means the button raised
		// a new dialog. DatePicker months count from 0, hence the minus 1.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) screen.findViewById(R.id.searchDatePicker)).updateDate(when.getYear(), when.getMonthValue() - 1, when.getDayOfMonth());
		TimePicker time = screen.findViewById(R.id.searchTimePicker);
		time.setHour(when.getHour());
		time.setMinute(when.getMinute());
		((Button) screen.findViewById(button)).performClick();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		if (shown == before) {
			return null;
		}
		// The dialog is dismissed so that the next pick starts without it on screen.
		shown.dismiss();
		return shadowOf(shown).getMessage().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
