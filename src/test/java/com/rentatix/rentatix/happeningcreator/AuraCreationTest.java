package com.rentatix.rentatix.happeningcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drareno.sapp.AppStart;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.CroppedPhotoUpload;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.trackingar.TrackingActivity;
import com.rentatix.server.RentatixServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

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

/** Creating an aura, step by step, as the seed's registered user against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuraCreationTest {
	private Application app;
	private RentatixServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppStart.prepareDevice(app);
		server = RentatixServer.start(app);
		app.getSharedPreferences("Rentatix", 0).edit().putString("UserName", "rentatix").putString("Password", "rentatix-seed").commit();
		AppContext.init(app);
		DataManager data = AppContext.getAppContext().getDataManager();
		data.attemptLogin();
		waitFor(() -> server.requests("/phone/login") > 0 && data.getUsername() != null);
		NewAuraDTO.destroySingleton();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The picture the main screen takes: the camera's frame through the tracker, cropped. */
	private static void picture(int brightness) throws Exception {
		TrackerInterface tracker = AppContext.getAppContext().getTracker();
		tracker.setAlwaysStoreFrames(true);
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < 640 * 480; i++) {
			frame[i] = (byte) (brightness < 0 ? (i / 640 / 40 % 2) * 200 : brightness);
		}
		tracker.useImage(frame, false, false);
		NewAuraDTO.getDTO().setAnywhere(true);
		NewAuraDTO.getDTO().setWorldImage(new CroppedPhotoUpload("image", "worldImage.jpg", tracker.getFrameRGB(), 0, new Rect(0, 0, 640, 480), false));
	}

	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void thePictureOnTheMainScreenGoesOnToChoosingTheContent() throws Exception {
		ActivityController<TrackingActivity> main = Robolectric.buildActivity(TrackingActivity.class).setup();
		main.get().findViewById(R.id.rentatix_add_happening).performClick();
		assertTrue(main.get().findViewById(R.id.rentatix_anywhereUIContainer).isShown());
		AppStart.feedCamera();
		main.get().findViewById(R.id.rentatix_ImageView_Header2_Camera).performClick();
		AppStart.feedCamera();
		assertNotNull(NewAuraDTO.getDTO().getWorldImage());
		assertTrue(NewAuraDTO.getDTO().isAnywhere());
		assertFalse(main.get().findViewById(R.id.rentatix_anywhereUIContainer).isShown());
		next(main.get(), SelectAugmentationActivity.class);
	}

	@Test
	public void aHappeningNeedsAGoodLocationFix() throws Exception {
		ActivityController<TrackingActivity> main = Robolectric.buildActivity(TrackingActivity.class).setup();
		main.get().findViewById(R.id.rentatix_add_happening).performClick();
		SeekBar type = (SeekBar) main.get().findViewById(R.id.rentatix_type_slider);
		type.setProgress(type.getMax() - 1);
		assertEquals(47, type.getProgress());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		type.setProgress(3);
		type.setProgress(type.getMax() - 1);
		assertEquals(app.getString(R.string.rentatix_noLocationError),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
	}
}
