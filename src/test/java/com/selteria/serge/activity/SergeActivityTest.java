package com.selteria.serge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import com.drareno.sapp.AppStart;
import com.drareno.sapp.DeviceMediaRecorder;
import com.selteria.serge.library.R;
import com.selteria.server.SearchServer;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceMediaRecorder.class)
public class SergeActivityTest {
	private ActivityController<SergeActivity> controller;
	private SergeActivity activity;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppStart.prepareDevice(app);
		SearchServer.lastCall = null;
		SearchServer.start(app);
		controller = Robolectric.buildActivity(SergeActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void keywordSearchShowsThePayloadsLinks() throws Exception {
		search("a latte please");
		waitFor(() -> links() != null && links().getAdapter() != null);
		assertEquals(3, links().getAdapter().getCount());
		assertEquals("Menu", links().getAdapter().getItem(0));
		assertEquals("coffee", searchField().getText().toString());
	}

	@Test
	public void emptyTermSendsNothingAndUnknownTermIsNoMatch() throws Exception {
		search("   ");
		assertNull(SearchServer.lastCall);
		search("zebra crossing");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No match found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void urlCommandPointsTheSearchAtAServerThatIsDown() throws Exception {
		search("url:http://127.0.0.1:1/SearchService");
		assertEquals("http://127.0.0.1:1/SearchService", activity.getSharedPreferences("SERGE", 0).getString("SEARCH_URL", null));
		search("coffee");
		waitFor(() -> "The search service can't be reached".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void voiceSearchSendsTheRecording() throws Exception {
		activity.findViewById(R.id.voiceSearchBig).performClick();
		Thread.sleep(900);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.findViewById(102).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("getAdPayloadByVRL", SearchServer.lastCall.get("operation"));
		assertEquals("IyFBTVIK", SearchServer.lastCall.get("dataHandler").substring(0, 8));
	}

	@Test
	public void pictureSearchOffersToRegisterAnUnknownLogo() throws Exception {
		activity.findViewById(R.id.imageSearchBig).performClick();
		Intent seeIt = shadowOf(activity).getNextStartedActivity();
		assertEquals("IMAGE", seeIt.getStringExtra("cameraBackgroundMode"));
		assertEquals(1, seeIt.getIntExtra("pictureMode", 0));
		Intent picture = new Intent().putExtra("returnDataMode", 1).putExtra(SergeActivity.PICTURE_DATA_KEY, new byte[] {1, 2, 3});
		shadowOf(activity).receiveResult(seeIt, SergeActivity.RESULT_OK, picture);
		waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent logodrive = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.selteria.serge.activity.LogodriveActivity", logodrive.getComponent().getClassName());
		assertEquals(3, logodrive.getByteArrayExtra(SergeActivity.PICTURE_DATA_KEY).length);
		assertNotNull(logodrive.getStringExtra("driveId"));
	}

	@Test
	public void barcodeIsSearchedAsAKeyword() throws Exception {
		activity.findViewById(R.id.imageSearchBig).performClick();
		Intent seeIt = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(seeIt, SergeActivity.RESULT_OK, new Intent().putExtra("returnDataMode", 2)
				.putExtra("barcodeData", "pizza"));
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
		controller = Robolectric.buildActivity(SergeActivity.class).setup(state);
		activity = controller.get();
		assertEquals("coffee", searchField().getText().toString());
		assertEquals(View.VISIBLE, payloadView().getVisibility());
	}

	private void search(String term) {
		EditText field = searchField();
		field.setText(term);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private EditText searchField() {
		return (EditText) find(activity.findViewById(R.id.searchBar), EditText.class);
	}

	private ViewGroup payloadView() {
		return (ViewGroup) activity.findViewById(R.id.payloadView);
	}

	private ListView links() {
		return (ListView) find(payloadView(), ListView.class);
	}

	private static android.webkit.WebView webView(View root) {
		return (android.webkit.WebView) find(root, android.webkit.WebView.class);
	}

	private static View find(View root, Class<?> type) {
		if (type.isInstance(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(true, done.getAsBoolean());
	}
}
