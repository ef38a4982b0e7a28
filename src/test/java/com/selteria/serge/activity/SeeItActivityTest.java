/*
 * Robolectric tests for SeeItActivity, run with the JpegCamera shadow and native graphics so that
 * the returned JPEG decodes into a real Bitmap. Before each test, openCamera registers camera 0
 * and starts the activity in search picture mode with its drawable extras. It then calls the
 * preview's surface callbacks at the preview's own size. Each test taps the CameraControls at a
 * fraction of their size through tap(). The shutter test expects a picture result whose longer
 * side is 400 pixels. The barcode test expects the scanner intent and a barcode result built from
 * its text.
 */
package com.selteria.serge.activity;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.drareno.sapp.JpegCamera;
import com.selteria.serge.library.R;
import com.zenlebex.serge.library.CameraControls;
import com.zenlebex.serge.library.CameraPreview;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JpegCamera.class)
public class SeeItActivityTest {
	private SeeItActivity activity;

	@Before
	public void openCamera() {
		// Without a registered camera 0 the shadow camera lists none.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.drareno.sapp", SeeItActivity.class.getName())
				.putExtra("cameraBackground", R.drawable.background)
				.putExtra("cameraBackgroundMode", SergeActivity.BACKGROUND_IMAGE_MODE.IMAGE.name())
				.putExtra("cameraShutterButton", R.drawable.shutter)
				.putExtra("barcodeButton", R.drawable.barcode)
				.putExtra(SeeItActivity.PICTURE_MODE_KEY, SeeItActivity.PICTURE_MODE_SEARCH);
		activity = Robolectric.buildActivity(SeeItActivity.class, intent).setup().get();
		CameraPreview preview = find(CameraPreview.class);
		// The preview's surface callbacks are called by hand, with its laid-out width and height,
		// so the camera preview is set up before any tap.
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
	}

	@Test
	public void shutterReturnsTheCroppedPicture() throws Exception {
		// A tap near the right edge at 70% height; the test then waits until the activity finishes
		// and checks it returned RESULT_OK.
		tap(0.93f, 0.70f);
		waitFor(activity::isFinishing);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		assertEquals(SeeItActivity.RETURN_DATA_MODE_PICTURE, result.getIntExtra(SeeItActivity.RETURN_DATA_MODE_KEY, 0));
		byte[] jpeg = result.getByteArrayExtra(SergeActivity.PICTURE_DATA_KEY);
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Only the longer side is checked, so the test holds for a portrait or a landscape
		// picture.
		assertEquals(400, Math.max(picture.getWidth(), picture.getHeight()));
	}

	@Test
	public void barcodeAsksTheScannerAppAndReturnsItsText() {
		tap(0.93f, 0.30f);
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

		// A cancelled scan leaves the activity open; only RESULT_OK with SCAN_RESULT finishes it
		// and copies the text under BARCODE_DATA_KEY.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());

		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "9780201633610").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(SeeItActivity.RETURN_DATA_MODE_BARCODE, result.getIntExtra(SeeItActivity.RETURN_DATA_MODE_KEY, 0));
		assertEquals("9780201633610", result.getStringExtra(SeeItActivity.BARCODE_DATA_KEY));
	}

	/** A finger down and up at this fraction of the camera controls' width and height. */
	private void tap(float x, float y) {
		View controls = find(CameraControls.class);
		long now = SystemClock.uptimeMillis();
		// The fractions become pixels, e.g. 0.93 of a 480-pixel width is 446.4. Down and up are 50
		// ms apart at the same point.
		x *= controls.getWidth();
		y *= controls.getHeight();
		controls.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		controls.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Searches only the direct children of the first view under the content frame and returns the
	 * first instance of the type, failing the test when none is found.
	 */
	private <T extends View> T find(Class<T> type) {
		ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) layout.getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (type.isInstance(root.getChildAt(i))) {
				return type.cast(root.getChildAt(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
