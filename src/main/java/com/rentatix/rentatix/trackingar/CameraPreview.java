/*
 * A SurfaceView that tries to create a CameraHandler when it is constructed and uses its own
 * surface as that handler's preview target. Surface creation starts the preview and surface
 * destruction detaches it; both are skipped when construction failed, which cameraIsInuse records.
 * cameraPreviewIsSetup is true only while a surface is attached, and touch-down events trigger
 * autofocus only then. After a failed construction, getCamera throws instead of returning the
 * handler.
 */
package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.StackableView;
import com.rentatix.rentatix.interfaces.TrackerInterface;

/** Camera preview surface showing the live camera feed */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, StackableView 
{
	public CameraPreview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupSurface();
	}

	public CameraPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupSurface();
	}

	public CameraPreview(Context context)
	{
		super(context);
		setupSurface();
	}

	private CameraHandler camera;
	private boolean cameraIsInuse;
	private TrackerInterface tracker;
	private boolean cameraPreviewIsSetup = false;

	private void setupSurface()
	{
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Push buffers are needed for camera preview surfaces on older Android versions; newer
		// versions set this type automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setZOrderMediaOverlay(false);
		try
		{
			// Opens the shared static camera if it is not already open; any
			// RentatixNumberedException leaves camera null and sets cameraIsInuse, so the surface
			// callbacks never dereference it.
			camera = new CameraHandler();
			cameraIsInuse = false;
		}
		catch (final RentatixNumberedException e)
		{
			cameraIsInuse = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!cameraIsInuse)
		{
			camera.setupPreview(holder, tracker);
			cameraPreviewIsSetup = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (!cameraIsInuse)
		{
			// The handler stops the preview only if this holder is still the one it has bound.
			camera.invalidatePreviewHolder(holder);
			cameraPreviewIsSetup = false;
		}

	}

	public CameraHandler getCamera() throws RentatixNumberedException
	{
		if (cameraIsInuse)
		{
			// Reports the busy-camera message even when construction failed for another reason.
			throw new RentatixNumberedException(R.string.rentatix_cameraBeingUsedError);
		}
		return camera;
	}

	public boolean isCameraPreviewSetup()
	{
		return cameraPreviewIsSetup;
	}
	
	@Override
	public int getDefaultVisibility()
	{
		return View.VISIBLE;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (cameraPreviewIsSetup)
		{
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			{
				// When the surface is touched and the camera preview is ready call the camera's focus function
				camera.focusCamera();
			}
		}
		
		// Every touch is consumed, whether or not autofocus ran.
		return true;
	}

	@Override
	public void show() {
		this.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		// The preview camera should not be hidden 
	}
}
