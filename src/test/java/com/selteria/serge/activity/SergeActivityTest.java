/*
 * Runs SergeActivity under Robolectric with DeviceMediaRecorder and DeviceSurfaceView shadows,
 * against SearchServer and LogodriveServer started before each test, and checks its search paths:
 * typed keywords, url: commands, voice, camera pictures, barcodes and the engine carousel. Tests
 * drive the screen through the search field's editor action, the tab buttons and synthetic
 * touches, then use waitFor until the results, toasts and WebView loads arrive. Helpers find the
 * search field, the link list and WebViews by type inside known containers, so they can return
 * null until those views exist. SearchServer.lastCall holds the last request and is reset in
 * setUp.
 */
package com.selteria.serge.activity;

import static com.drareno.sapp.AppStart.findFirst;
import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.drareno.sapp.AppStart;
import com.drareno.sapp.DeviceMediaRecorder;
import com.drareno.sapp.DeviceSurfaceView;
import com.selteria.serge.library.R;
import com.selteria.server.LogodriveServer;
import com.selteria.server.SearchServer;
import com.zenlebex.serge.library.CarouselItem;
import com.zenlebex.serge.library.CarouselSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaRecorder.class, DeviceSurfaceView.class})
public class SergeActivityTest {
	// Replaced by the restart tests, with activity updated alongside it each time.
	private ActivityController<SergeActivity> controller;
	private SergeActivity activity;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppStart.prepareDevice(app);
		// Cleared first so a test can tell that no request was sent at all.
		SearchServer.lastCall = null;
		SearchServer.start(app);
		LogodriveServer.start(app);
		controller = Robolectric.buildActivity(SergeActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void keywordSearchShowsThePayloadsLinks() throws Exception {
		// The typed phrase is answered with three links, and the field ends up holding "coffee"
		// rather than the words typed.
		search("a latte please");
		waitFor(() -> links() != null && links().getAdapter() != null);
		assertEquals(3, links().getAdapter().getCount());
		assertEquals("Menu", links().getAdapter().getItem(0));
		assertEquals("coffee", searchField().getText().toString());
	}

	@Test
	public void emptyTermSendsNothingAndUnknownTermIsNoMatchThatHidesTheLastResult() throws Exception {
		// A term of blanks only sends no request.
		search("   ");
		assertNull(SearchServer.lastCall);
		search("coffee");
		waitFor(() -> links() != null && links().getAdapter() != null);
		// An unknown term shows a toast and hides the payload view that the earlier result had
		// shown.
		search("zebra crossing");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No match found", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, payloadView().getVisibility());
	}

	@Test
	public void urlCommandPointsTheSearchAtAServerThatIsDown() throws Exception {
		// Text after the url: prefix is stored as the search URL; with nothing at port 1, the next
		// search reports that the service cannot be reached.
		search("url:http://127.0.0.1:1/SearchService");
		assertEquals("http://127.0.0.1:1/SearchService", activity.getSharedPreferences("SERGE", 0).getString("SEARCH_URL", null));
		search("coffee");
		waitFor(() -> "The search service can't be reached".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void voiceSearchSendsTheRecording() throws Exception {
		activity.findViewById(R.id.voiceSearchBig).performClick();
		// The sleep lets the recording run before the looper is idled and the dialog's button with
		// id 102 is clicked to send it.
		Thread.sleep(900);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.findViewById(102).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("getAdPayloadByVRL", SearchServer.lastCall.get("operation"));
		// Only the first 8 characters of the sent data are compared, against a fixed prefix.
		assertEquals("IyFBTVIK", SearchServer.lastCall.get("dataHandler").substring(0, 8));
	}

	@Test
	public void pictureSearchOffersToRegisterAnUnknownLogoAndThenRecognisesIt() throws Exception {
		activity.findViewById(R.id.imageSearchBig).performClick();
		Intent seeIt = shadowOf(activity).getNextStartedActivity();
		// The camera is asked for image mode with picture mode 1.
		assertEquals("IMAGE", seeIt.getStringExtra("cameraBackgroundMode"));
		assertEquals(1, seeIt.getIntExtra("pictureMode", 0));
		// returnDataMode 1 returns picture bytes; the barcode test uses mode 2 with barcodeData.
		Intent picture = new Intent().putExtra("returnDataMode", 1).putExtra(SergeActivity.PICTURE_DATA_KEY, new byte[] {1, 2, 3});
		shadowOf(activity).receiveResult(seeIt, SergeActivity.RESULT_OK, picture);
		// An unrecognised picture brings a dialog whose positive button opens Logodrive with the
		// picture bytes and a new drive id.
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent logodrive = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.selteria.serge.activity.LogodriveActivity", logodrive.getComponent().getClassName());
		assertEquals(3, logodrive.getByteArrayExtra(SergeActivity.PICTURE_DATA_KEY).length);
		assertNotNull(logodrive.getStringExtra("driveId"));
		LogodriveActivity register = Robolectric.buildActivity(LogodriveActivity.class, logodrive).setup().get();
		((EditText) register.findViewById(R.id.titleText)).setText("Corner Cafe");
		((EditText) register.findViewById(R.id.urlText)).setText("http://cornercafe.example");
		register.findViewById(R.id.sendButton).performClick();
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Thank you"));
		// Once the logo has been registered, the same picture is found: the field shows its title
		// and the payload loads its URL.
		activity.findViewById(R.id.imageSearchBig).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), SergeActivity.RESULT_OK, picture);
		waitFor(() -> "Corner Cafe".equals(searchField().getText().toString()));
		assertEquals("http://cornercafe.example", shadowOf(webView(payloadView())).getLastLoadedUrl());
	}

	@Test
	public void barcodeIsSearchedAsAKeyword() throws Exception {
		activity.findViewById(R.id.imageSearchBig).performClick();
		// Read as a for-result launch, since the answer must match that request.
		Intent seeIt = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(seeIt, SergeActivity.RESULT_OK, new Intent().putExtra("returnDataMode", 2)
				.putExtra("barcodeData", "pizza"));
		// Waits for both the request and a payload load whose URL starts with the barcode text.
		waitFor(() -> SearchServer.lastCall != null && shadowOf(webView(payloadView())).getLastLoadedUrl() != null
				&& shadowOf(webView(payloadView())).getLastLoadedUrl().startsWith("http://pizza"));
		assertEquals("pizza", SearchServer.lastCall.get("keyword"));
	}

	@Test
	public void arButtonOpensTheArKit() {
		activity.findViewById(R.id.arBig).performClick();
		assertEquals("com.rentatix.rentatix.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stateIsKeptAcrossARestart() throws Exception {
		search("coffee");
		waitFor(() -> links() != null && links().getAdapter() != null);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller.pause().stop().destroy();
		// Recreated from the saved bundle, so the term and the visible payload come back.
		controller = Robolectric.buildActivity(SergeActivity.class).setup(state);
		activity = controller.get();
		assertEquals("coffee", searchField().getText().toString());
		assertEquals(View.VISIBLE, payloadView().getVisibility());
	}

	@Test
	public void parkingOnAnEngineRunsTheKeywordThere() throws Exception {
		CarouselSurfaceView carousel = parkedCarousel();
		searchField().setText("flat white");
		// The engine to the right of the parked one is Google.
		touch(carousel, carousel.getWidth() / 2 + carousel.getHeight() * 2, 0);
		waitFor(() -> "Google".equals(carousel.getParkedItem().getName()));
		// The keyword goes into the engine's query with the space encoded as +.
		assertEquals("http://www.google.com/search?q=flat+white", shadowOf(webView(payloadView())).getLastLoadedUrl());
	}

	@Test
	public void longPressRearrangesTheCarouselAndTheOrderOutlivesARestart() throws Exception {
		// A 600 ms hold is a long press, which starts rearranging for a result.
		touch(parkedCarousel(), 10, 600);
		Intent rearrange = shadowOf(activity).getNextStartedActivityForResult().intent;
		RearrangeCarouselActivity rearranging = Robolectric.buildActivity(RearrangeCarouselActivity.class, rearrange).setup().get();
		// Google's delete button moves it to the excluded items.
		((ViewGroup) rearranging.findViewById(R.id.touchListView)).getChildAt(1).findViewById(6).performClick();
		// Back closes the rearranging screen with its result intent, which the test hands back by
		// hand.
		rearranging.onBackPressed();
		shadowOf(activity).receiveResult(rearrange, SergeActivity.RESULT_OK, shadowOf(rearranging).getResultIntent());
		// Only the first three included engines are compared.
		assertEquals("[Serge, Bing, Maps]", names(parkedCarousel().getIncludedCarouselItems()));
		controller.pause().stop().destroy();
		// A fresh launch with no saved bundle still shows the new order.
		controller = Robolectric.buildActivity(SergeActivity.class).setup();
		activity = controller.get();
		assertEquals("[Serge, Bing, Maps]", names(parkedCarousel().getIncludedCarouselItems()));
	}

	@Test
	public void backStepsBackThroughTheRssAndPayloadPages() throws Exception {
		search("coffee");
		waitFor(() -> links() != null && links().getAdapter() != null);
		// Opening the first link loads a page in the payload WebView.
		links().performItemClick(links().getChildAt(0), 0, 0);
		// Robolectric's WebView keeps no history of its own: the device's pages are pushed as they load.
		String menu = shadowOf(webView(payloadView())).getLastLoadedUrl();
		shadowOf(webView(payloadView())).pushEntryToHistory(menu);
		webView(payloadView()).loadUrl("http://corner-coffee.example/menu/drinks");
		shadowOf(webView(payloadView())).pushEntryToHistory("http://corner-coffee.example/menu/drinks");
		ListView items = newsItems();
		View rssTab = activity.findViewById(R.id.tab4Holder);
		// An RSS item opens in the RSS tab's WebView, and the first back hides that view.
		items.performItemClick(items.getChildAt(0), 0, 0);
		activity.onBackPressed();
		assertEquals(View.GONE, webView(rssTab).getVisibility());
		((ViewGroup) activity.findViewById(R.id.tabButtons)).getChildAt(0).performClick();
		// With the payload tab shown again, back steps the WebView back to the first page instead
		// of closing the screen.
		activity.onBackPressed();
		assertEquals(menu, webView(payloadView()).getUrl());
		assertEquals(false, activity.isFinishing());
		// With no history left, back finishes the activity.
		activity.onBackPressed();
		assertEquals(true, activity.isFinishing());
	}

	/** Opens the News tab and waits for its feed's rows. */
	private ListView newsItems() throws InterruptedException {
		((ViewGroup) activity.findViewById(R.id.tabButtons)).getChildAt(4).performClick();
		// Tab 4 holds the news feed; its list appears only after the feed loads, so both the list
		// and its rows are awaited.
		View rssTab = activity.findViewById(R.id.tab4Holder);
		waitFor(() -> findFirst(rssTab, ListView.class::isInstance) != null && ((ListView) findFirst(rssTab, ListView.class::isInstance)).getChildCount() > 0);
		return (ListView) findFirst(rssTab, ListView.class::isInstance);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void theNewsTabShowsEachItemsThumbnailAndTextAtTheScreensDensity() throws Exception {
		search("coffee");
		waitFor(() -> links() != null && links().getAdapter() != null);
		View item = newsItems().getChildAt(0);
		// the title's 10dp are 20px at this density
		assertEquals(20f, ((TextView) item.findViewById(1)).getTextSize(), 0f);
		// Each item's thumbnail loads later than its text, so it is awaited.
		waitFor(() -> ((ImageView) item.findViewById(3)).getDrawable() != null);
	}

	@Test
	public void theWebsiteTabHidesItsLoadingBarOnceThePageHasLoaded() {
		((ViewGroup) activity.findViewById(R.id.tabButtons)).getChildAt(1).performClick();
		// Tab 1 holds the website page; its child with id 1 is the loading bar.
		View websiteTab = activity.findViewById(R.id.tab1Holder);
		android.webkit.WebView page = webView(websiteTab);
		// The device reports the page as loaded.
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		assertEquals(View.GONE, websiteTab.findViewById(1).getVisibility());
	}

	/** The carousel once its surface is sized and it has parked on its first engine. */
	private CarouselSurfaceView parkedCarousel() throws Exception {
		CarouselSurfaceView carousel = (CarouselSurfaceView) activity.findViewById(R.id.carouselSurfaceView);
		// Surfaces have no size until AppStart.sizeSurfaces lays them out, and the carousel parks
		// only after that.
		AppStart.sizeSurfaces(activity.getWindow().getDecorView());
		waitFor(() -> carousel.getParkedItem() != null);
		return carousel;
	}

	private static void touch(View view, float x, long millis) throws Exception {
		// Down and up share a down time and differ by millis, so 0 gives a tap and 600 a long
		// press; the looper is idled afterwards so the handlers run.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 1, 0));
		Thread.sleep(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String names(java.util.List<CarouselItem> items) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		// Takes exactly the first three items and throws if there are fewer.
		for (int i = 0; i < 3; i++) {
			names.add(items.get(i).getName());
		}
		return names.toString();
	}

	private void search(String term) {
		EditText field = searchField();
		field.setText(term);
		// Sending the search editor action is what runs the search, not typing the text.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private EditText searchField() {
		// The search field is the first EditText inside the search bar.
		return (EditText) findFirst(activity.findViewById(R.id.searchBar), EditText.class::isInstance);
	}

	private ViewGroup payloadView() {
		return (ViewGroup) activity.findViewById(R.id.payloadView);
	}

	private ListView links() {
		return (ListView) findFirst(payloadView(), ListView.class::isInstance);
	}

	private static android.webkit.WebView webView(View root) {
		return (android.webkit.WebView) findFirst(root, android.webkit.WebView.class::isInstance);
	}
}
