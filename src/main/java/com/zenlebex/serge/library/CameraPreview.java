package com.zenlebex.serge.library;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera surface of the See It screen. It opens the camera when its surface is created, shows
 * the preview, and releases the camera when the surface goes away or the preview is stopped.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
		// Push buffers is the surface type a camera preview needs on older Android versions.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			Log.e("CameraPreview", "camera not available", e);
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview starts only once the surface has a size. Each size change sets JPEG again
		// and starts the preview again.
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(android.graphics.ImageFormat.JPEG);
			camera.setParameters(parameters);
			camera.startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Stops the preview and hands the camera back, so that another app (the barcode scanner) can
	 * open it.
	 */
	public void stopPreview() {
		releaseCamera();
	}

	public void requestAutoFocus() {
		if (camera != null) {
			camera.autoFocus(null);
		}
	}

	/** The callback gets the picture as JPEG bytes. */
	public void takePicture(Camera.PictureCallback jpegCallback) {
		if (camera != null) {
			camera.takePicture(null, null, jpegCallback);
		}
	}

	/**
	 * Setting the field to null makes a second call do nothing, for example stopPreview followed
	 * by surfaceDestroyed.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
