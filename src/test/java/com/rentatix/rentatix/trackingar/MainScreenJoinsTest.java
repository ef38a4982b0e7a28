/*
 * Drives TrackingActivity against a local server: the happening tray, the connectivity indicator,
 * sync notices, calls to action, game views, the help menu and the notifier service. Before each
 * test, setUp starts the server, signs in and builds the screen, and tearDown stops the server.
 * handIn plays the tracker: it sets an event's private field by reflection, calls
 * onAugmentationEvent from a separate thread, then idles the main looper so the UI work that call
 * posted runs. icon reads which drawable resource the connectivity indicator was made from.
 */
package com.rentatix.rentatix.trackingar;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.drareno.sapp.AppStart;
import com.rentatix.rentatix.CTA.ActionLoadURL;
import com.rentatix.rentatix.CTA.ActionShowVideoStream;
import com.rentatix.rentatix.HappeningNotifierService;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.augmentationevents.AugmentationDetached;
import com.rentatix.rentatix.augmentationevents.AugmentationEvent;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameAvailable;
import com.rentatix.rentatix.augmentationevents.AugmentationEventGameScoreUpdate;
import com.rentatix.rentatix.games.FootballController;
import com.rentatix.rentatix.games.GameHandler;
import com.rentatix.rentatix.help.HelpMainActivity;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback.ObservableAuraType;
import com.rentatix.server.RentatixServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tray, connection indicator, notices, tracker events, games, help menu and notifier. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJoinsTest {
	private Application app;
	private RentatixServer server;
	/**
	 * The main screen under test, built fresh for each test.
	 */
	private TrackingActivity screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AppStart.startArKit(app);
		AppStart.signIn();
		screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** An event as the native tracker hands it in: its fields filled in, from the tracker's own thread. */
	private void handIn(AugmentationEvent event, String field, Object value) throws Exception {
		// The event constructors shown take only the aura id, so any payload is set through its
		// declared field; null means no payload.
		if (field != null) {
			Field f = event.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(event, value);
		}
		// Called off the main thread, as the tracker does; join makes sure the call has returned
		// before the looper is idled.
		Thread engine = new Thread(() -> screen.onAugmentationEvent(event));
		engine.start();
		engine.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int icon() {
		// The resource id the indicator's drawable was created from, compared against R.drawable
		// values.
		return shadowOf(((ImageView) screen.findViewById(R.id.rentatix_connectivityId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void trayListsTheSyncedHappeningsNearestFirstAndOpens() throws Exception {
		TrackerAndHappeningDownloader.tickle();
		HappeningGallery gallery = screen.findViewById(R.id.rentatix_content);
		// After the sync, the tray holds three happenings and its drawer opens on its own.
		waitFor(() -> gallery.getAdapter().getCount() == 3);
		SlidingDrawer drawer = screen.findViewById(R.id.rentatix_drawer);
		waitFor(() -> drawer.isOpened());
		// The first entry is the nearest one; its caption ends with the distance, here 47 m.
		assertTrue(((TextView) gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.rentatix_caption))
				.getText().toString().endsWith("- 47m"));
	}

	@Test
	public void indicatorFollowsTheReceiverAndTheRequests() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the indicator shows wifi as its starting connection.
		assertEquals(R.drawable.rentatix_connectivity_wifi, icon());
		NetworkInfo cell = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// A connectivity broadcast carrying a connected mobile network switches the icon to cell.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cell));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.rentatix_connectivity_cell, icon());
		server.stop();
		TrackerAndHappeningDownloader.tickle();
		// With the server stopped, the next sync fails and the icon turns to no server.
		waitFor(() -> icon() == R.drawable.rentatix_connectivity_noserver);
		// A broadcast saying there is no connectivity switches the icon to none.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.rentatix_connectivity_none, icon());
	}

	@Test
	public void noticesTellOfANewHappeningAndASharedChannel() throws Exception {
		// Registering the two ids makes the next sync report one as a new happening and one as a
		// shared channel, giving the two toasts awaited below.
		AppContext.getAppContext().getAuraObserver().registerId("worldcolumn", ObservableAuraType.TYPE_HAPPENING);
		AppContext.getAppContext().getAuraObserver().registerId("chanart", ObservableAuraType.TYPE_SHARED);
		TrackerAndHappeningDownloader.tickle();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.rentatix_happeningCreated)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.rentatix_receivedSharedAnywhere)));
	}

	@Test
	public void callsToActionOpenTheirUrlAndVideoStream() throws Exception {
		// A call to action with a URL opens it through ACTION_VIEW.
		handIn(new ActionLoadURL("aura1"), "url", "http://www.arviewer.example/offer");
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.arviewer.example/offer", page.getDataString());
		handIn(new ActionShowVideoStream("aura1"), "videoURL", "http://127.0.0.1/videos/clip.mp4");
		Intent video = shadowOf(app).getNextStartedActivity();
		assertEquals("http://127.0.0.1/videos/clip.mp4", video.getDataString());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void gameMessagesReachSlamDunkAndTheGameViews() throws Exception {
		View gameUI = screen.findViewById(R.id.rentatix_GameUI);
		handIn(new AugmentationEventGameAvailable("aura1"), "gameName", "SlamDunk");
		// Game availability shows the game UI.
		assertEquals(View.VISIBLE, gameUI.getVisibility());
		// A score update shows the score as text, here 3.
		handIn(new AugmentationEventGameScoreUpdate("aura1"), "score", 3);
		assertEquals("3", ((TextView) screen.findViewById(R.id.rentatix_gameScore)).getText().toString());
		handIn(new AugmentationDetached("aura1"), null, null);
		// Detaching hides the game UI as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, gameUI.getVisibility());

		// football: the tracker's game controller tells its handlers
		FootballController football = new FootballController(Collections.<GameHandler>singletonList(screen));
		football.displayScore(2, 1);
		football.displayEndScore(false);
		// The controller's updates are posted to the main looper, so idling applies them before
		// the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2 - 1", ((TextView) screen.findViewById(R.id.rentatix_final_score_board)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rentatix_final_score_board).getVisibility());
		// The end score shows "2 - 1" on the final board and hides the game banner.
		assertEquals(View.GONE, screen.findViewById(R.id.rentatix_game_banner_view).getVisibility());
	}

	@Test
	public void helpMenuItemOpensHelp() {
		RoboMenu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));
		((RoboMenuItem) menu.findItem(R.string.rentatix_help)).click();
		assertEquals(HelpMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void notifierPollsNearbyAndPostsANoticeThatOpensTheMainScreen() throws Exception {
		// as on every device since Android 4.0
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		Intent start = new Intent(app, HappeningNotifierService.class)
				.putExtra("knownWorlds", new HashMap<String, String>()).putExtra("knownAugs", new HashMap<String, String>());
		// Starts with empty maps of known worlds and augmentations; startCommand gets flags 0 and
		// start id 1.
		Robolectric.buildService(HappeningNotifierService.class, start).create().startCommand(0, 1);
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service polls the nearby endpoint in the background and then posts a single
		// notification.
		waitFor(() -> shadowOf(notices).size() == 1);
		assertTrue(server.requests("/phone/nearby") > 0);
		// The notification is posted under id 1.
		Notification notice = shadowOf(notices).getNotification(1);
		assertEquals(TrackingActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		// Tapping the notice starts the main screen as an activity, not through a broadcast.
		assertFalse(shadowOf(notice.contentIntent).isBroadcastIntent());
	}
}
