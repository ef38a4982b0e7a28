package com.drareno.sapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A SurfaceView as a device has it: once its surface has a size, the holder hands out a canvas over a bitmap of
 * that size, and the frame last posted is what the screen shows ({@link #frame}).
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	/** The holder ShadowSurfaceView hands out is this one (VideoView keeps its own shadow and holder). */
	public DeviceSurfaceView() {
		// Set by reflection on the base shadow's private field, so the base shadow hands out this
		// Holder; if that field is renamed, construction fails.
		ReflectionHelpers.setField(ShadowSurfaceView.class, this, "fakeSurfaceHolder", holder);
	}

	/** The frame last posted, or null. */
	public Bitmap frame() {
		return holder.posted;
	}

	private static class Holder extends FakeSurfaceHolder {
		private int width, height;
		private Bitmap drawing;
		private volatile Bitmap posted;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			// The size is stored under the holder's lock, so the synchronized lockCanvas never
			// pairs a width from one change with a height from another.
			synchronized (this) {
				this.width = width;
				this.height = height;
			}
			// Listeners are told only after the size is stored, so one that locks the canvas gets
			// a bitmap of the new size.
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			// Before the surface has a size there is no canvas; callers must handle null.
			if (width <= 0 || height <= 0) {
				return null;
			}
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// The canvas argument is ignored: the bitmap from the last lockCanvas is posted.
			// Volatile, so frame() on another thread sees the newest post.
			posted = drawing;
		}

		@Override
		public Rect getSurfaceFrame() {
			// Read without the lock; before any size change this is an empty 0x0 rect.
			return new Rect(0, 0, width, height);
		}
	}
}
