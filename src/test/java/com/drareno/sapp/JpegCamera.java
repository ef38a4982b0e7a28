/*
 * Makes a picture taken in a test arrive as real JPEG bytes: takePicture draws a frame in memory,
 * compresses it and hands the bytes to the JPEG callback, with the real Camera object as the
 * camera argument.
 */
package com.drareno.sapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import java.io.ByteArrayOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The device's camera as Robolectric's, but a picture comes back as a real 640x480 JPEG of a red disc on grey. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
	@RealObject private Camera camera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.GRAY);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// A radius-120 disc centred at (320, 240), the middle of the 640x480 frame.
		canvas.drawCircle(320, 240, 120, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The shutter and raw callbacks are not called here; only a non-null JPEG callback
		// receives the picture.
		if (jpeg != null) {
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
