/*
 * Drives the channel tab bar, the add-channel screen and the channel info screen through
 * Robolectric while a local RentatixServer, started by AppStart, answers their requests. Each test
 * then checks both what the screens show and what the server recorded. Before every test, setUp
 * starts the server and signs in, and tearDown stops it afterwards; tests that need an account
 * call register first. The helpers pick a tab by its label string, count only the data rows of a
 * list, and run a search until the expected count shows. Asynchronous work is awaited with
 * waitFor, which polls a condition rather than sleeping for a fixed time.
 */
package com.rentatix.rentatix.channellist;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drareno.sapp.AppStart;
import com.drareno.sapp.RealTabs;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.LoginActivity;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.anywhereslist.AnywheresListView;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.happeningcreator.AddChannelActivity;
import com.rentatix.server.RentatixServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The channel browser, subscriptions, own channels, a new channel and channel info against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Children.class, RealTabs.Dialogs.class, RealTabs.ListDialogs.class})
public class ChannelsTest {
	// The Robolectric application, used to start the server, as the context for intents and for
	// the cache directory the photo is written to.
	private Application app;
	// Handle on the running server: tests read its request counts, channel map and users, and
	// change a channel's privacy to make a request fail.
	private RentatixServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// startArKit returns the server the tests later inspect; signIn runs only once it is up.
		server = AppStart.startArKit(app);
		AppStart.signIn();
	}

	@After
	public void tearDown() {
		// Stopping the server after each test means every setUp works with the server it has just
		// started.
		server.stop();
	}

	/** The guest registers as alice, as the Register tab leads it to. */
	private void register() throws InterruptedException {
		// setup() runs the activity through create, start and resume, so its views exist before
		// text is typed into them.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) login.get().findViewById(R.id.rentatix_txt_username)).setText("alice");
		((EditText) login.get().findViewById(R.id.rentatix_txt_password)).setText("secret");
		login.get().findViewById(R.id.rentatix_btnAction).performClick();
		// The click only starts the request; waiting until the activity is finishing marks
		// registration as done before the caller goes on.
		waitFor(() -> login.get().isFinishing());
	}

	private static Activity tab(ChannelsTabBar bar, int label) {
		// The tab's tag is its label string, so the label resource selects it; the hosted child
		// activity is returned, with tabs handled by the RealTabs shadows listed in @Config.
		bar.getTabHost().setCurrentTabByTag(bar.getString(label));
		return bar.getCurrentActivity();
	}

	private static int rows(Activity list) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// A list with no adapter yet counts 0; otherwise header and footer views are subtracted,
		// e.g. one channel under one header gives 2 - 1 - 0 = 1.
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
	}

	/** Searches in the Search tab and returns it once the given number of rows show. */
	private Activity search(ChannelsTabBar bar, String text, int expected) throws InterruptedException {
		Activity search = tab(bar, R.string.rentatix_searchTab);
		((EditText) search.findViewById(R.id.rentatix_EditText01)).setText(text);
		search.findViewById(R.id.rentatix_searchBtn).performClick();
		// Both conditions are needed: the count alone could match a state left over from before
		// the search, so the large progress view must also be gone.
		waitFor(() -> rows(search) == expected && search.findViewById(R.id.rentatix_progress_large).getVisibility() == View.GONE);
		return search;
	}

	private static Dialog shownDialog() {
		// Always the most recently shown dialog, so right after a click it is the one that click
		// opened.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void guestBrowsesSearchesAndIsAskedToSignInToSubscribe() throws Exception {
		ChannelsTabBar bar = Robolectric.buildActivity(ChannelsTabBar.class).setup().get();
		// A guest sees all ten tabs.
		assertEquals(10, bar.getTabWidget().getTabCount());
		// For a guest, the subscribed and own-channel tabs host RegisterActivity instead of a
		// channel list.
		assertTrue(tab(bar, R.string.rentatix_subscribedTab) instanceof RegisterActivity);
		assertTrue(tab(bar, R.string.rentatix_myChannelsTab) instanceof RegisterActivity);
		Activity popular = tab(bar, R.string.rentatix_popularTab);
		waitFor(() -> {
			((ChannelsListView) popular).reload();
			return rows(popular) >= 3;
		});
		Activity search = search(bar, "", 0);
		// An empty search shows the prompt and sends nothing, so the server counts no search
		// request.
		assertEquals(0, server.requests("/channels/search"));
		assertEquals(bar.getString(R.string.rentatix_channelSearchPrompt), ((TextView) search.findViewById(android.R.id.empty)).getText().toString());
		search(bar, "trafalgar", 1);
		// Ticking the subscribe box as a guest opens a sign-in notice instead of recording a
		// subscription.
		search.findViewById(R.id.rentatix_list_checkbox).performClick();
		assertEquals(bar.getString(R.string.rentatix_SignInRequiredForChannelSubscription),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		bar.onBackPressed();
		assertTrue(bar.isFinishing());
		// Back closes the bar without any subscription request, since the guest changed nothing.
		assertEquals(0, server.requests("/channels/subscriptions"));
	}

	@Test
	public void subscribingAndBackSendsTheSubscriptionFailureOffersRetry() throws Exception {
		register();
		ChannelsTabBar bar = Robolectric.buildActivity(ChannelsTabBar.class).setup().get();
		Activity search = search(bar, "walls", 1);
		// The tick only marks a pending change; the request goes out when the bar is left.
		search.findViewById(R.id.rentatix_list_checkbox).performClick();
		// Making the channel private before back makes the subscription request sent on back fail
		// on the server.
		server.channels.get("chanart").privacy = "private";
		bar.onBackPressed();
		// Waits for the request and for the alert's text view together, since the alert appears
		// only after the server has answered.
		waitFor(() -> server.requests("/channels/subscriptions") > 0 && ((TextView) shownDialog().findViewById(R.id.rentatix_alert_text)) != null);
		assertEquals(bar.getString(R.string.rentatix_subscribeChangeError),
				((TextView) shownDialog().findViewById(R.id.rentatix_alert_text)).getText().toString());
		// The bar stays open while the change remains unsent, so it can be retried.
		assertFalse(bar.isFinishing());
		server.channels.get("chanart").privacy = "public";
		// With the channel public again, OK resends the change; this time it succeeds, the bar
		// finishes and alice is among the subscribers.
		shownDialog().findViewById(R.id.rentatix_OKButton).performClick();
		waitFor(bar::isFinishing);
		assertTrue(server.channels.get("chanart").subscribers.contains(server.user("alice")));
	}

	@Test
	public void newChannelShowsInMyChannelsThenGoesPrivateAndIsDeleted() throws Exception {
		register();
		ActivityController<AddChannelActivity> add = Robolectric.buildActivity(AddChannelActivity.class).setup();
		// The photo button starts an activity for a result; the test answers that request below
		// with a URI for its own file.
		add.get().findViewById(R.id.rentatix_photoButton).performClick();
		File photo = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 64x64 PNG in the cache directory gives the returned URI a readable image to
			// upload.
			android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// Hands RESULT_OK back for the exact intent the photo button started, with the gallery URI
		// AppStart builds for the file.
		shadowOf(add.get()).receiveResult(shadowOf(add.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(AppStart.gallery(photo)));
		((EditText) add.get().findViewById(R.id.rentatix_title)).setText("Cafe walls");
		add.get().findViewById(R.id.rentatix_saveButton).performClick();
		// Saving uploads in the background; the activity finishing marks the upload as done.
		waitFor(() -> add.get().isFinishing());
		RentatixServer.Channel made = null;
		// The server assigns the id, so the new channel is found by its caption; if several match,
		// the last one wins.
		for (RentatixServer.Channel channel : server.channels.values()) {
			made = "Cafe walls".equals(channel.caption) ? channel : made;
		}
		assertTrue(made.image.length > 0);

		ChannelsTabBar bar = Robolectric.buildActivity(ChannelsTabBar.class).setup().get();
		// The own-channel tab holds the new channel plus the account's default channel.
		ChannelsListActivity mine = (ChannelsListActivity) tab(bar, R.string.rentatix_myChannelsTab);
		// the default channel arrives with the channel sync the tab bar starts
		waitFor(() -> {
			((ChannelsListView) mine).reload();
			return rows(mine) == 2;
		});
		// The order of myChannels is not fixed, so row is the new channel's index: 1 when the
		// default channel comes first, 0 otherwise.
		int row = mine.myChannels.get(0).isDefault() ? 1 : 0;
		ListView list = mine.getListView();
		// list positions count the list's own header row first
		list.performItemClick(null, 2 - row, 0);
		// The default channel's dialog hides the delete button.
		assertEquals(View.GONE, shownDialog().findViewById(R.id.rentatix_deleteChannelButton).getVisibility());
		shownDialog().dismiss();
		// Position row + 1 is the new channel, one past its index because of the header.
		list.performItemClick(null, row + 1, 0);
		shownDialog().findViewById(R.id.rentatix_privateRadio).performClick();
		// A final copy of made, because made is reassigned in the loop and so cannot be captured
		// by the lambdas.
		final RentatixServer.Channel own = made;
		// Choosing private sends the change; the wait ends once the server holds it and the dialog
		// has closed.
		waitFor(() -> "private".equals(own.privacy) && !shownDialog().isShowing());
		list.performItemClick(null, row + 1, 0);
		shownDialog().findViewById(R.id.rentatix_deleteChannelButton).performClick();
		// Delete asks for confirmation, and OK confirms it.
		shownDialog().findViewById(R.id.rentatix_OKButton).performClick();
		// The channel is gone from the server and the list is down to the default channel alone.
		waitFor(() -> !server.channels.containsKey(own.id) && rows(mine) == 1);
	}

	@Test
	public void tappingAChannelInAListOpensItsInfo() throws Exception {
		ChannelsTabBar bar = Robolectric.buildActivity(ChannelsTabBar.class).setup().get();
		ChannelsListActivity popular = (ChannelsListActivity) tab(bar, R.string.rentatix_popularTab);
		waitFor(() -> {
			((ChannelsListView) popular).reload();
			return rows(popular) >= 3;
		});
		// Finds the text view showing the caption and goes up two parents to reach the whole row
		// view inside the list.
		View row = (View) AppStart.findFirst(popular.getListView(), v -> v instanceof TextView && "London sights".equals(((TextView) v).getText().toString())).getParent().getParent();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down then an up 20 pixels inside the row's top-left corner is a real tap through
			// the list's touch handling, not a direct performItemClick.
			popular.getListView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getX() + 20, row.getY() + 20, 0));
		}
		// The start is read from the application's shadow and polled, because it is not recorded
		// at once.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(ChannelInfoActivity.class.getName(), info.getComponent().getClassName());
		// The info intent carries the tapped Channel as a parcelable under channelKey.
		assertEquals("London sights", info.<Channel>getParcelableExtra(ChannelsListActivity.channelKey).getCaption());
	}

	@Test
	public void channelInfoShowsAurasAndSubscribeBoxToOthersAndPrivacyToTheOwner() throws Exception {
		register();
		// A channel owned by another user, built from the JSON fields Channel reads, with two
		// links.
		Intent other = new Intent(app, ChannelInfoActivity.class).putExtra("channelId", new Channel(new JSONObject(
				"{\"_id\":\"chanlondon\",\"_rev\":\"1\",\"caption\":\"London sights\",\"ownerUsername\":\"rentatix\",\"numLinks\":2}")));
		ChannelInfoActivity info = Robolectric.buildActivity(ChannelInfoActivity.class, other).setup().get();
		// The two entries are the channel's two links, loaded from the server.
		waitFor(() -> info.getListAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, info.findViewById(R.id.rentatix_list_checkbox).getVisibility());
		// For a channel the user doesn't own, the subscribe box shows and the privacy button is
		// hidden.
		assertEquals(View.GONE, info.findViewById(R.id.rentatix_privacy_button).getVisibility());
		info.findViewById(R.id.rentatix_map_button).performClick();
		assertEquals(com.rentatix.rentatix.happeningmap.HappeningMap.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// alice's channel, found by comparing the owner with the server's user record by identity.
		RentatixServer.Channel mine = server.channels.values().stream().filter(c -> c.owner == server.user("alice")).findFirst().get();
		// Uses the server's current id and revision, so the privacy change is sent for the channel
		// as the server holds it.
		Intent own = new Intent(app, ChannelInfoActivity.class).putExtra("channelId", new Channel(new JSONObject(
				"{\"_id\":\"" + mine.id + "\",\"_rev\":\"" + mine.rev() + "\",\"caption\":\"x\",\"ownerUsername\":\"alice\",\"numLinks\":0}")));
		ChannelInfoActivity ownInfo = Robolectric.buildActivity(ChannelInfoActivity.class, own).setup().get();
		// As owner, alice gets no subscribe box, and the privacy button switches the channel to
		// private on the server.
		assertEquals(View.GONE, ownInfo.findViewById(R.id.rentatix_list_checkbox).getVisibility());
		ownInfo.findViewById(R.id.rentatix_privacy_button).performClick();
		waitFor(() -> "private".equals(mine.privacy));
	}

	@Test
	public void superAurasListsTheSuperChannelsAuras() throws Exception {
		// Prompts the downloader to sync, so that the super channel's entries are present for the
		// tab to load.
		TrackerAndHappeningDownloader.tickle();
		Activity supers = tab(Robolectric.buildActivity(ChannelsTabBar.class).setup().get(), R.string.rentatix_superAurasTab);
		waitFor(() -> {
			((AnywheresListView) supers).reload();
			return rows(supers) == 1;
		});
		// Position 1 because position 0 is the list's header row.
		assertEquals("Castle postcard", ((Happening) ((ListView) supers.findViewById(android.R.id.list)).getItemAtPosition(1)).getName());
	}
}
