package com.drareno.sapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

/**
 * A SurfaceView as a device has it: once laid out its surface is created and sized, its holder hands
 * out a canvas to draw on, and the last frame posted shows when the screen is drawn.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	@Implementation
	public void draw(Canvas canvas) {
		synchronized (holder) {
			if (holder.frame != null) {
				canvas.drawBitmap(holder.frame, 0, 0, null);
			}
		}
	}

	/** Creates and sizes the surface of each laid-out SurfaceView under root that has none yet. */
	public static void sizeSurfaces(View root) {
		if (root instanceof SurfaceView && root.getWidth() > 0 && root.getHeight() > 0
				&& Shadow.extract(root) instanceof DeviceSurfaceView) {
			Holder holder = ((DeviceSurfaceView) Shadow.extract(root)).holder;
			if (holder.frame == null) {
				holder.frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
					callback.surfaceCreated(holder);
				}
				holder.emitSurfaceChanged(0, root.getWidth(), root.getHeight());
			}
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				sizeSurfaces(((ViewGroup) root).getChildAt(i));
			}
		}
	}

	static class Holder extends FakeSurfaceHolder {
		Bitmap frame;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return frame == null ? null : new Canvas(frame);
		}
	}
}
