package com.rentatix.rentatix.trackingar;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drareno.sapp.AppStart;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.MainActivity;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.RentatixInitialisationActivity;
import com.rentatix.rentatix.anywhereslist.MyAnywheresList;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.happeningcreator.SharedUrlCreator;
import com.rentatix.server.RentatixServer;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My Auras, sharing an aura by a link, deleting it, and opening a received link. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private Application app;
	private RentatixServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Tests reach into this server's links, channels and request counts, so any change a test
		// makes, such as clearing a creator, only affects the server of that test.
		server = AppStart.startArKit(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Signs in as the seed user "rentatix" (a guest when not named) and syncs the auras. */
	private DataManager signIn(boolean named) throws InterruptedException {
		// Credentials are stored before AppContext.init and AppStart.signIn run, so those calls
		// see them; with none stored the sign-in is a guest's.
		if (named) {
			AppStart.storeSignIn(app, "rentatix", "rentatix-seed");
		}
		AppContext.init(app);
		DataManager data = AppStart.signIn();
		// Both syncs are nudged, and then waitFor holds the test until the tracker lists exactly 5
		// augmentations, so every test starts from the same synced state.
		TrackerAndHappeningDownloader.tickle();
		ChannelSync.tickle();
		waitFor(() -> AppContext.getAppContext().getTracker().getAllAugmentations().length == 5);
		return data;
	}

	/** My Auras, reloaded until the database holds the synced anywhere, which it shows in the first row. */
	private MyAnywheresList myAuras() throws InterruptedException {
		MyAnywheresList list = Robolectric.buildActivity(MyAnywheresList.class).setup().visible().get();
		// Each failed check calls reload() and returns false, so the next check sees fresh rows;
		// the wait ends once the adapter has at least 4 rows (positions 0 to 3).
		waitFor(() -> {
			ListAdapter rows = list.getListView().getAdapter();
			if (rows != null && rows.getCount() > 3) {
				return true;
			}
			list.reload();
			return false;
		});
		return list;
	}

	/**
	 * ListView only creates child views once it is laid out, so it is measured and laid out at an
	 * exact 800x1600 first. The adapter position is then turned into a child index, e.g. position
	 * 2 with first visible position 0 gives child 2.
	 */
	private static View row(MyAnywheresList list, int position) {
		ListView view = list.getListView();
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 1600);
		return view.getChildAt(position - view.getFirstVisiblePosition());
	}

	/** Expands the first aura and shares it from its row by the share dialog's button: the intent the list starts. */
	private Intent shareFirstRowBy(MyAnywheresList list, int button) throws InterruptedException {
		list.getListView().performItemClick(row(list, 1), 1, 0);
		// The row is fetched again after the click instead of reusing the earlier view, so the
		// button is looked up in the child laid out after the row expanded.
		row(list, 1).findViewById(R.id.rentatix_share_aura_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// peek waits without using up the intent; getNextStartedActivity then takes it, so a later
		// peek in the same test starts from the next one.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	private static String sharedChannel(Intent email) {
		return sharedChannel(email.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static String sharedChannel(String text) {
		Uri link = Uri.parse(text.substring(text.indexOf("rentatix://")));
		return new SharedUrlCreator("rentatix", "share.arviewer.example").decodeBase64ToUri(link.getPath().substring(1)).getQueryParameter("channelid");
	}

	@Test
	public void myAurasListsTheUsersAuraAndALongPressDeletesItOnTheServer() throws Exception {
		signIn(true);
		MyAnywheresList list = myAuras();
		// Position 1 holds the user's own aura; the long press opens a menu whose item 0 leads to
		// a confirm dialog, and only after its positive button does the server drop "linkposter".
		assertEquals("Poster anywhere", ((Happening) list.getListView().getItemAtPosition(1)).getName());
		assertTrue(row(list, 1).performLongClick());
		Dialog menu = ShadowDialog.getLatestDialog();
		shadowOf((AlertDialog) menu).clickOnItem(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !server.links.containsKey("linkposter"));
		assertNull(list.getListView().getItemAtPosition(1));
	}

	@Test
	public void ownAuraIsSharedByEmailThroughTheChannelTheServerNames() throws Exception {
		signIn(true);
		Intent email = shareFirstRowBy(myAuras(), R.id.rentatix_shareEmailButton);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("chanart", sharedChannel(email));
		// The email carries channel "chanart", and the own aura costs exactly one
		// /phone/shareAnywhere request.
		assertEquals(1, server.requests("/phone/shareAnywhere"));
	}

	@Test
	public void onADeviceWithTelephonyAnAuraIsSharedBySmsWithTheLinkInItsBody() throws Exception {
		signIn(true);
		Intent sms = shareFirstRowBy(myAuras(), R.id.rentatix_shareSmsButton);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("chanart", sharedChannel(sms.getStringExtra("sms_body")));
	}

	@Test
	public void anotherUsersAuraIsSharedThroughItsOwnChannelAndCannotBeDeleted() throws Exception {
		// With the creator cleared before sign-in, the aura is no longer the user's own: position
		// 1 is empty, it shows at position 2, and a long press opens no dialog.
		server.links.get("linkposter").creator = null;
		signIn(true);
		MyAnywheresList list = myAuras();
		assertNull(list.getListView().getItemAtPosition(1));
		Happening others = (Happening) list.getListView().getItemAtPosition(2);
		assertEquals("Poster anywhere", others.getName());
		row(list, 2).performLongClick();
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		list.getListView().performItemClick(row(list, 2), 2, 0);
		row(list, 2).findViewById(R.id.rentatix_share_aura_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_shareEmailButton).performClick();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals("chanart", sharedChannel(shadowOf(list).getNextStartedActivity()));
		// Sharing still uses "chanart" but makes no /phone/shareAnywhere request, so the channel
		// comes without asking the server to share.
		assertEquals(0, server.requests("/phone/shareAnywhere"));
	}

	@Test
	public void aGuestIsNotOfferedSharing() throws Exception {
		signIn(false);
		MyAnywheresList list = myAuras();
		list.getListView().performItemClick(row(list, 2), 2, 0);
		// A guest can still expand the row, but the layout holding the share button stays GONE.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.rentatix_share_aura_button_linear_layout).getVisibility());
	}

	@Test
	public void theMainScreenSharesAndDeletesTheTrackedAura() throws Exception {
		signIn(true);
		TrackingActivity screen = Robolectric.buildActivity(TrackingActivity.class).setup().get();
		View share = screen.findViewById(R.id.rentatix_share_aura), delete = screen.findViewById(R.id.rentatix_delete_aura);
		// Share is hidden until an aura is tracked; after the delete is confirmed and the server
		// drops the link, it is hidden again.
		assertEquals(View.GONE, share.getVisibility());
		screen.auraButtons.setTracked("linkposter");
		assertEquals(View.VISIBLE, delete.getVisibility());
		share.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rentatix_shareEmailButton).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals("chanart", sharedChannel(shadowOf(screen).getNextStartedActivity()));
		delete.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !server.links.containsKey("linkposter"));
		assertEquals(View.GONE, share.getVisibility());
	}

	/** Starts MainActivity with the link as a VIEW intent and runs start-up past the splash. */
	private ActivityController<MainActivity> open(String link) throws Exception {
		AppContext.init(app);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Checks that the manifest routes this VIEW link to MainActivity before starting it, so a
		// change to the intent filter fails here.
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view).setup();
		// MainActivity starts the splash for a result; answering RESULT_OK lets start-up go on,
		// and the main looper then runs one second of posted work.
		Intent splash = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		shadowOf(main.get()).receiveResult(splash, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main;
	}

	@Test
	public void aReceivedLinkSubscribesToItsChannel() throws Exception {
		ActivityController<MainActivity> main = open(new SharedUrlCreator("rentatix", "share.arviewer.example").encodeSharedURLForChannel("chanfar"));
		waitFor(() -> main.get().isFinishing());
		String user = AppContext.getAppContext().getDataManager().getUsername();
		// Once MainActivity finishes, the signed-in user must be among the subscribers of the
		// link's channel "chanfar" on the server, and the pending toast must be the last one
		// shown.
		assertTrue(server.channels.get("chanfar").subscribers.contains(server.user(user)));
		assertEquals(app.getString(R.string.rentatix_receivedSharedAnywherePending), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLinkThatDoesNotDecodeShowsTheFailureAndStartUpStillFinishes() throws Exception {
		// '*' is not a base64 character, so decoding the path fails.
		ActivityController<MainActivity> main = open("rentatix://share.arviewer.example/not*base64");
		waitFor(() -> Integer.valueOf(R.string.rentatix_receivedSharedAnywhereFailure).equals(shadowOf(main.get()).getLastShownDialogId()));
		// Robolectric's showDialog asks only onCreateDialog(int); the activity makes its dialogs in onCreateDialog(int, Bundle)
		Method create = RentatixInitialisationActivity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		// A null Bundle is passed; pressing the dialog's positive button must still let start-up
		// finish.
		AlertDialog failure = (AlertDialog) create.invoke(main.get(), R.string.rentatix_receivedSharedAnywhereFailure, null);
		failure.show();
		assertEquals(app.getString(R.string.rentatix_receivedSharedAnywhereFailure), shadowOf(failure).getMessage().toString());
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> main.get().isFinishing());
	}
}
