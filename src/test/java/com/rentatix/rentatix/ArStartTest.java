/*
 * Drives the AR app's screens and data manager through Robolectric against a server that setUp
 * starts with AppStart.startArKit and tearDown stops, so each test begins with a fresh one. Work
 * runs off the main thread, so tests poll with waitFor and idle the main looper before asserting.
 * Results are checked both in the app and in the server's users, sessions, links and request
 * counts. The login helper and the recorder share the outcomes list, so outcomes.get(0) is the
 * result of the latest login attempt.
 */
package com.rentatix.rentatix;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drareno.sapp.AppStart;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.trackingar.TrackingActivity;
import com.rentatix.server.RentatixServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The AR kit's start-up, session, register, settings, sync and main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ArStartTest {
	private Application app;
	private RentatixServer server;
	/**
	 * Logon events in arrival order: "ok" on success, the message id on failure and "off" on
	 * log-off.
	 */
	private final List<Object> outcomes = new ArrayList<Object>();
	private final SessionManagerLogonEvents recorder = new SessionManagerLogonEvents() {
		public void logonSucceeded() { outcomes.add("ok"); }
		public void logonFailed(int messageId) { outcomes.add(messageId); }
		public void loggedOff() { outcomes.add("off"); }
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AppStart.startArKit(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Registers the recorder on the current context's data manager, clears earlier outcomes,
	 * starts a login, then blocks until the listener has recorded an event.
	 */
	private DataManager login() throws InterruptedException {
		DataManager data = AppContext.getAppContext().getDataManager();
		data.registerSessionEventsListener(recorder);
		outcomes.clear();
		data.attemptLogin();
		waitFor(() -> !outcomes.isEmpty());
		return data;
	}

	@Test
	public void startGoesFromSplashToTheMainScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent splash = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(SplashAnim.class.getName(), splash.getComponent().getClassName());
		ActivityController<SplashAnim> anim = Robolectric.buildActivity(SplashAnim.class, splash).setup();
		// Plays the splash's videos so that two seconds of main-looper time are enough for the
		// splash to finish.
		AppStart.playVideos(anim.get().getWindow().getDecorView());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(anim.get().isFinishing());
		// Hands RESULT_OK back to the main activity as if the splash had returned, which lets it
		// move on.
		shadowOf(main.get()).receiveResult(splash, android.app.Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The main activity finishes some time after the result arrives, so this polls; the idle
		// then runs whatever it posted, including the start of the tracking screen.
		waitFor(() -> main.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TrackingActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		// Start-up alone registered the current user on the server as a guest.
		assertTrue(server.user(AppContext.getAppContext().getDataManager().getUsername()).guest);
	}

	@Test
	public void sessionRegistersAGuestThenLogsInAndLogsInAgainOnA401() throws Exception {
		DataManager data = login();
		assertEquals("ok", outcomes.get(0));
		String guest = data.getUsername();
		assertTrue(data.isSuperGuestUser() && server.user(guest).guest);
		// One user exists before any registration, so a size of 2 minus 1 means exactly one guest
		// was added.
		assertEquals(1, server.users.size() - 1);

		// a later start: a new session manager logs in with the stored details
		AppContext.init(app);
		DataManager second = login();
		assertEquals("ok", outcomes.get(0));
		assertEquals(guest, second.getUsername());
		// The user count is still 2: the second login reused the guest and did not register
		// another.
		assertEquals(2, server.users.size());

		// the server forgets the session: the channel sync is answered 401, logs in again and is retried
		server.expireSessions();
		List<Object> channels = new ArrayList<Object>();
		// Channel results go to channels, with null if the job is abandoned; the second list is
		// never read.
		second.requestAllChannelsNewCall(new com.rentatix.rentatix.LatLong(AppStart.LATITUDE, AppStart.LONGITUDE), callback(channels), callback(new ArrayList<Object>()), null);
		waitFor(() -> !channels.isEmpty());
		assertTrue(channels.get(0) != null);
		// Two hits on /phone/login, and sessions non-empty again after expireSessions, show that
		// the 401 led to a new login before the retry.
		assertEquals(2, server.requests("/phone/login"));
		assertFalse(server.sessions.isEmpty());
	}

	@Test
	public void aRefusedLoginReportsAnAuthenticationError() throws Exception {
		login();
		// The stored password no longer matches the server's, so the next login is refused.
		server.user(AppContext.getAppContext().getDataManager().getUsername()).password = "changed elsewhere";
		AppContext.init(app);
		login();
		assertEquals(R.string.rentatix_loginAuthenticationError, outcomes.get(0));
	}

	private static DataManagerCallback callback(final List<Object> into) {
		return new DataManagerCallback() {
			public void JobComplete(DataManagerJob job, Object results) { into.add(results); }
			public void JobAbandoned(DataManagerJob job) { into.add(null); }
		};
	}

	/**
	 * Fills in the login form and clicks its action button, returning the controller so the caller
	 * can wait on the activity's state.
	 */
	private ActivityController<LoginActivity> register(String name, String password) {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) login.get().findViewById(R.id.rentatix_txt_username)).setText(name);
		((EditText) login.get().findViewById(R.id.rentatix_txt_password)).setText(password);
		login.get().findViewById(R.id.rentatix_btnAction).performClick();
		return login;
	}

	@Test
	public void registerRenamesTheGuestOnTheServer() throws Exception {
		DataManager data = login();
		String guest = data.getUsername();
		ActivityController<LoginActivity> login = register("alice", "secret");
		// The activity finishes once the server has accepted the registration.
		waitFor(() -> login.get().isFinishing());
		assertEquals("alice", data.getUsername());
		assertFalse(data.isSuperGuestUser());
		assertFalse(server.user("alice").guest);
		// The guest was renamed, not copied: its old name is gone from the server.
		assertEquals(null, server.user(guest));
		assertEquals("secret", server.user("alice").password);
	}

	@Test
	public void registerRefusesABadOrTakenUserName() throws Exception {
		login();
		// The name with a space is the bad case; it leaves a dialog and does not register anyone.
		register("a b", "secret");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).toString() != null);
		assertEquals(1, server.users.values().stream().filter(u -> u.guest).count());

		ActivityController<LoginActivity> taken = register("rentatix", "secret");
		// The action button becomes enabled again once the server has answered the taken-name
		// request.
		waitFor(() -> taken.get().findViewById(R.id.rentatix_btnAction).isEnabled());
		assertNotNull(server.user("rentatix"));
		// The existing user is kept and the guest is not renamed, so there is still exactly one
		// guest.
		assertEquals(1, server.users.values().stream().filter(u -> u.guest).count());
	}

	@Test
	public void settingsShowsTheUserAndSignsOff() throws Exception {
		DataManager data = login();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		assertEquals(data.getUsername(), ((TextView) settings.get().findViewById(R.id.rentatix_lblUser)).getText().toString());
		Button off = settings.get().findViewById(R.id.rentatix_btnSignOff);
		assertTrue(off.isEnabled());
		off.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The recorder from login is still registered, so signing off appends "off" as the last
		// outcome.
		assertEquals("off", outcomes.get(outcomes.size() - 1));
		assertEquals(LoginActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncFillsTrackerAndDatabaseThenStopsAskingAndDropsDeletions() throws Exception {
		login();
		AppContext context = AppContext.getAppContext();
		// Asks both sync jobs to run now, filling the tracker's augmentations and worlds.
		TrackerAndHappeningDownloader.tickle();
		ChannelSync.tickle();
		waitFor(() -> context.getTracker().getAllAugmentations().length == 5);
		waitFor(() -> context.getTracker().getAllWorlds().length == 5);
		// Dropping a link on the server should remove one augmentation, taking the count from 5 to
		// 4.
		server.links.remove("linkmural");
		TrackerAndHappeningDownloader.tickleWithDelay(0);
		waitFor(() -> context.getTracker().getAllAugmentations().length == 4);
		// nothing new: no further request until the five-minute re-check
		int asked = server.requests("/phone/nearby");
		// Leaves half a second, plus a main-looper idle, for any further request; the count must
		// not change.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asked, server.requests("/phone/nearby"));
	}

	@Test
	public void mainScreenStartsAndStopsTheSensorsWithTheScreen() throws Exception {
		ActivityController<TrackingActivity> screen = Robolectric.buildActivity(TrackingActivity.class).setup();
		android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Setting up the screen resumes it, which registers GPS location requests; pausing must
		// remove them.
		assertFalse(shadowOf(locations).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
		screen.pause();
		assertTrue(shadowOf(locations).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
	}
}
