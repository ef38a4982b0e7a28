package com.rentatix.rentatix.trackingar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.application.CpuFeatures;
import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Owns the single shared Camera and feeds preview frames to the tracker, recycling one byte buffer
 * through the camera's callback-buffer queue.
 */
public class CameraHandler implements PreviewCallback
{
	/**
	 * Key for the preferences setting of whether or not we need to show the initial "touch to autofocus" hint.
	 */
	private static final String HINT_NEED_TO_SHOW_FOCUS_KEY = "needToShowFocus";
	
	private static final ALog log = new ALog("cam");

	// The camera is static and lazily initialized.
	private static Camera camera;

	private SurfaceHolder previewHolder;

	private final byte[] frameBuffer;
	private final int bufferSize;
	private int frameCnt = 0;
	private double lastStartTime;

	private boolean inProductMode = false;

	/** Boolean which indicates if we still need to show an autofocus hint to the user */
	private boolean showAutoFocusHint;
	
	/** The number of times the user has tapped the screen. After a certain number of taps, we stop showing the auto-focus hint */
	private int numFocusTaps = 0;
	
	/**
	 * Opens the camera if no instance holds it yet, then sizes the frame buffer from the camera's
	 * actual preview size and format, so initCamera must have set those first.
	 */
	public CameraHandler() throws RentatixNumberedException
	{
		log.info("Instantiate Camera Handler");

		// ensure camera is initialized
		if (camera == null)
		{
			initCamera();
		}

		// define frame buffer using parameters from the camera
		final Parameters p = camera.getParameters();
		final Size calculatedPreviewSize = p.getPreviewSize();
		log.info("previewSize: " + calculatedPreviewSize.width + "x" + calculatedPreviewSize.height);

		int bitsPerPixel = android.graphics.ImageFormat.getBitsPerPixel(p.getPreviewFormat());
		// Buffer size follows the preview format, e.g. 640x480 NV21 at 12 bits per pixel gives
		// 640*480*12/8 = 460800 bytes.
		bufferSize = calculatedPreviewSize.width * calculatedPreviewSize.height
				* bitsPerPixel / 8;
		frameBuffer = new byte[bufferSize];

		setupCameraCallback();
	}

	public void setupPreview(SurfaceHolder holder, TrackerInterface tracker)
	{
		// A previous preview on the shared camera is stopped before it is bound to the new holder.
		if (previewHolder != null && camera != null)
		{
			stopPreview();
		}
		previewHolder = holder;
		restartPreview();
	}

	public void invalidatePreviewHolder(SurfaceHolder holder)
	{
		if (previewHolder == holder)
		{
			previewHolder = null;
			if (camera != null)
			{
				stopPreview();
			}
		}
	}

	/**
	 * Only acts when the camera was released; the new instance needs the buffer and callback
	 * registered again before the preview restarts.
	 */
	public void restartCamera() throws RentatixNumberedException
	{
		if (camera == null)
		{
			log.info("restart camera - camera null");
			initCamera();
			setupCameraCallback();
			if (previewHolder != null)
			{
				restartPreview();
			}
		}
	}

	public void stopCamera()
	{
		log.info("stop camera");
		if (camera != null)
		{
			camera.stopPreview();
			log.info("release camera");
			camera.release();
			// Clearing the static field lets the next constructor or restartCamera open the camera
			// again.
			camera = null;
		}
		
		// If we need to show a focus hint, and the user has touched the screen several times, then we make sure we don't show it again
		if (showAutoFocusHint && numFocusTaps >= 5)
		{
			SharedPreferences.Editor editor = AppContext.getAppContext().getPreferencesManager().edit();
			editor.putBoolean(HINT_NEED_TO_SHOW_FOCUS_KEY, Boolean.FALSE);
			editor.commit();
			showAutoFocusHint = false;
		}
	}

	public void stopPreview()
	{
		camera.stopPreview();
	}

	public void startPreview()
	{
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera)
	{
		final boolean imgToFile = false;
		final boolean pictureIsGood = false;
		if (imgToFile)
		{

			try
			{
				String imageName;
				if (pictureIsGood)
				{
					imageName = "GoodImage" + frameCnt + ".txt";
				}
				else
				{
					imageName = "BadImage" + frameCnt + ".txt";
				}
				File root = Environment.getExternalStorageDirectory();
				if (root.canWrite())
				{
					File f = new File(root, imageName);
					FileOutputStream outputStream = new FileOutputStream(f);
					for (Byte b : data)
					{
						outputStream.write(b);
					}
					outputStream.close();
				}
			}
			catch (IOException e)
			{
				log.error("Could not write file ", e);
			}

		}

		// Every 100 frames the frame rate is logged and the tracker is told through the third
		// argument of useImage.
		boolean frameCountIs100 = false;
		frameCnt++;
		if (frameCnt >= 100)
		{
			double elapsedTimeSec = Statics.getTimestampSeconds() - lastStartTime;
			log.info("Drew " + frameCnt + " frames in " + elapsedTimeSec
					+ " seconds. Frame rate is " + frameCnt / elapsedTimeSec + " fps.");
			frameCnt = 0;
			lastStartTime = Statics.getTimestampSeconds();

			frameCountIs100 = true;

		}

		// if the tracker isn't ready yet on startup camera frames can pass.
		final TrackerInterface tracker = AppContext.getAppContext().getTracker();
		if (tracker != null)
		{
			if (inProductMode)
			{
				tracker.matchProductFromBuffer(data);
				// In product mode the buffer goes straight back to the camera, since matching is
				// done with the data by the time the call returns.
				camera.addCallbackBuffer(data);
			}
			else
			{
				tracker.useImage(data, true, frameCountIs100);
				// In tracking mode the buffer is only handed back once the tracker has finished
				// pending work, so the camera cannot overwrite data the tracker still reads.
				tracker.onCompletedPendingOperations(new Runnable()
				{
					@Override
					public void run()
					{
						// need to check if camera is null because the camera could have been closed because the app
						// was backgrounded.
						if (CameraHandler.camera != null)
						{
							CameraHandler.camera.addCallbackBuffer(data);
						}
					}
				});
			}
		}
		else
		{
			// With no tracker yet, the buffer must still be returned or the camera runs out of
			// buffers and frames stop arriving.
			camera.addCallbackBuffer(data);
		}
	}
	
	/**
	 * Attempt to focus the camera
	 * There will only be a UI change in supported cases
	 */
	public void focusCamera()
	{
		if (camera != null)
		{
			numFocusTaps++;
			camera.autoFocus(new AutoFocusCallback()
			{
				@Override
				public void onAutoFocus(boolean success, Camera cameraB)
				{
					
					if (!success)
					{
						log.warn("Camera auto focusing fail");
					}
				}

			});
		}
	}
	
	/**
	 * @return True if we should show the auto-focus hint box
	 */
	public boolean showAutoFocusHint()
	{
		// With no tap count restored to 5 by initCamera, the hint shows until five taps even if
		// the flag is false.
		return showAutoFocusHint || numFocusTaps < 5;
	}
	
	/**
	 * Attempt to focus the camera
	 * Will call your autofocus callback.
	 * There will only be a UI change in supported cases
	 * @param autofocusCallback will receive the autofocus result when complete
	 */
	public void focusCameraWithCallback(AutoFocusCallback autofocusCallback)
	{
		if (camera != null)
		{
			camera.autoFocus(autofocusCallback);
		}
	}

	private void initCamera() throws RentatixNumberedException
	{
		log.info("init camera");

		try
		{
			camera = Camera.open();
		}
		catch (final RuntimeException e)
		{
			log.error("initCamera: Camera in use by something else", e);
			if (e.getMessage().contains("camera") || e.getMessage().contains("Camera"))
			{log.error("initCamera: Camera in use by something else", e);
			throw new RentatixNumberedException(R.string.rentatix_cameraBeingUsedError);}
			else {
				log.error("initCamera: runtime error", e);
				throw new RentatixNumberedException(R.string.rentatix_error_dialog);
			}
			
		}
		
		final TrackerInterface tracker = AppContext.getAppContext().getTracker();

		Parameters parameters = camera.getParameters();
		// Preview size comes from the tracker, which must already exist here or getCamWidth fails.
		parameters.setPreviewSize(tracker.getCamWidth(), tracker.getCamHeight());
		parameters.setPreviewFrameRate(30);
		parameters.setPreviewFormat(ImageFormat.NV21);

		if (AppProperties.DISPLAY_IN_PORTRAIT)
		{
			camera.setDisplayOrientation(90);
			parameters.set("rotation", 90);
		}
		
		// A rejected parameter set is only logged, so the camera keeps its defaults and the
		// constructor sizes the buffer from those.
		try
		{
			camera.setParameters(parameters);
		}
		catch (Exception e)
		{
			log.error("camera.setParameters failed", e);
		}

		showAutoFocusHint = AppContext.getAppContext().getPreferencesManager().getBoolean(HINT_NEED_TO_SHOW_FOCUS_KEY, true);
		// A stored false starts the tap count at the threshold of 5, keeping the hint off.
		numFocusTaps = showAutoFocusHint ? 0 : 5;
	}

	/**
	 * Registers the buffer before the callback so the first frame has a buffer to fill.
	 */
	private void setupCameraCallback()
	{
		camera.addCallbackBuffer(frameBuffer);
		camera.setPreviewCallbackWithBuffer(CameraHandler.this);
	}

	private void restartPreview()
	{
		if (camera != null)
		{
			try
			{
				camera.setPreviewDisplay(previewHolder);
			}
			catch (IOException e)
			{
				log.error("caught IOException" + e.toString());
			}
			camera.startPreview();
			// Timing restarts with each preview so the logged frame rate covers only the current
			// run.
			lastStartTime = Statics.getTimestampSeconds();
			frameCnt = 0;
		}
	}

	public void setInProductMode(boolean val)
	{
		log.info("setInProductMode");

		inProductMode = val;
	}

	public boolean getInProductMode()
	{
		log.info("getInProductMode");
		return inProductMode;
	}

	/**
	 * @param context - get Windows services
	 * @return an optimal preview size
	 * but also be aware that this Camera is not the same instance that we'll use at runtime
	 * @throws RentatixNumberedException when the camera can't be opened.
	 */
	public static Size getOptimumPreviewSize(Context context) throws RentatixNumberedException
	{
		log.info("getOptimumPreviewSize");
		Camera cam;
		try
		{
			cam = Camera.open();
		}
		catch(final RuntimeException e)
		{
			if (e.getMessage().contains("camera") || e.getMessage().contains("Camera"))
				{log.error("getOptimumPreviewSize: Camera in use by something else", e);
				throw new RentatixNumberedException(R.string.rentatix_cameraBeingUsedError);}
				else {
					log.error("getOptimumPreviewSize: other runtime error ", e);
					throw new RentatixNumberedException(R.string.rentatix_error_dialog);
				}
		}

		Parameters params = cam.getParameters();
		List<Size> sizes = params.getSupportedPreviewSizes();
		removeInvalidSizes(sizes);
		// When filtering leaves nothing, the NEON-sized constraint is dropped and the full list is
		// used.
		if (sizes == null || sizes.size() == 0)
		{
			log.error("getOptimumPreviewSize: no valid sizes");
			CpuFeatures.setCameraNeonSupport(false);
			sizes = params.getSupportedPreviewSizes();
		}

		// Get window size, with the longer side as width
		WindowManager lWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = lWindowManager.getDefaultDisplay();
		final int x = display.getWidth();
		final int y = display.getHeight();
		final int screenW = y < x ? x : y;
		final int screenH = y < x ? y : x;

		Size optimumSize;
		try
		{
			// Picks a candidate, applies it and reads back the preview size; a size the camera
			// silently changes is removed and the next best is tried.
			do
			{
				// find best aspectratio match to display with size close to the preferable (ad-hoc accepted threshold)
				optimumSize = chooseSizeMatchAspectRatio(new LinkedList<Size>(sizes), screenW, screenH);

				// check if Camera parameters with this preview size is valid
				Camera.Parameters tempParam = cam.getParameters();
				tempParam.setPreviewSize(optimumSize.width, optimumSize.height);
				cam.setParameters(tempParam);

				// remove from sizes list so it isn't picked again if rejected
				sizes.remove(optimumSize);

				// if camera was not set exactly with the picked size
			} while (!(cam.getParameters().getPreviewSize().equals(optimumSize)));
		}
		finally
		{
			log.info("release camera prev");
			cam.release();
		}

		return optimumSize;
	}

	/**
	 * Removes invalid sizes
	 * 
	 * @param sizes
	 */
	private static void removeInvalidSizes(List<Size> sizes)
	{

		if (CpuFeatures.canUseNeon())
		{
			ListIterator<Size> validSizes = sizes.listIterator();
			while (validSizes.hasNext())
			{
				final Size possibleSize = validSizes.next();
				// With NEON, only widths divisible by 64 are kept, e.g. 640 stays and 800 is
				// removed.
				if ((possibleSize.width % 64) != 0)
				{
					log.info("Removing invalid preview size of " + possibleSize.width + "x"
							+ possibleSize.height);
					validSizes.remove();
				}
				else
				{
					log.info("Keeping valid preview size of " + possibleSize.width + "x"
							+ possibleSize.height);

				}
			}
		}
	}

	/**
	 * Removes sizes that vary too much from a targeted area.
	 * 
	 * @param sizes
	 */
	private static void removeSizesByAreaThreshold(List<Size> sizes, int targetArea, int tolerance)
	{
		Size optimalSize = null;
		int minAreaDiff = Integer.MAX_VALUE;

		ListIterator<Size> validSizes = sizes.listIterator();
		while (validSizes.hasNext())
		{
			Size size = validSizes.next();
			int areaDiff = Math.abs(targetArea - size.height * size.width);
			if (areaDiff < minAreaDiff)
			{
				minAreaDiff = areaDiff;
				optimalSize = size;
			}

			// Sizes are dropped when their area differs from the target by more than the
			// tolerance; the closest size is kept if all are removed.
			if (areaDiff > tolerance)
			{
				log.info("Area thresh: removing camera size " + size.width + "x" + size.height);
				validSizes.remove();
			}
			else
			{
				log.info("Area thresh: keeping similar camera size " + size.width + "x" + size.height);
			}

		}

		// In case the algo filtered everything, return the closest in size.
		if (sizes.isEmpty() && optimalSize != null)
		{
			// Keeps at least one entry so the aspect-ratio match has a candidate.
			sizes.add(optimalSize);
		}
	}

	/**
	 * Returns the best aspect ratio match (if multiple sizes exist with the same aspect ratio, which one wins doesn't matter).
	 * 
	 * @param list
	 * @param screenAspectRatio
	 * @return the best matching size, or null if the list is empty
	 */
	private static Size getBestAspectRatioMatch(List<Size> list, double screenAspectRatio)
	{
		Size bestMatchedSize = null;
		double ratioDiff = Double.MAX_VALUE;
		if (!list.isEmpty())
		{
			for (Size size : list)
			{
				double newRatio = (double) size.width / (double) size.height;

				double newDiff = Math.abs(newRatio - screenAspectRatio);
				if (newDiff < ratioDiff)
				{
					bestMatchedSize = size;
					ratioDiff = newDiff;
				}
			}
		}
		return bestMatchedSize;
	}

	/**
	 * Choose a preview size close to 640x480 in area that best matches the aspect ratio
	 * 
	 * @param sizes
	 * @param w
	 * @param h
	 * @return the chosen size
	 */
	private static Size chooseSizeMatchAspectRatio(List<Size> sizes, int w, int h)
	{
		log.info("chooseSizeMatchAspectRatio: width " + w + ", height " + h);
		final int targetPixelCnt = 640 * 480;
		// Accepts areas within 30720 pixels of 307200, e.g. 640x480 and 720x400 (288000) pass,
		// 800x480 (384000) does not.
		final int pixelCntThreshold = 64 * 480;
		removeSizesByAreaThreshold(sizes, targetPixelCnt, pixelCntThreshold);
		// Width over height with the longer side as width, e.g. 800x480 gives about 1.67.
		double targetAspectRatio = (double) w / (double) h;
		return getBestAspectRatioMatch(sizes, targetAspectRatio);
	}

}
