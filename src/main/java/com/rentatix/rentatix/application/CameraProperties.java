package com.rentatix.rentatix.application;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.ListIterator;

/**
 * Holds the chosen preview size and the focal lengths in pixels derived from the camera's view
 * angles.
 */
public class CameraProperties {
	public int width, height;
	public double fx, fy;
	
	private static final ALog log = new ALog("cam");

	public CameraProperties(Context context) {
		log.info("Getting camera properties");
		
		// Opens the default camera only long enough to read its parameters; it must be released
		// before anyone else can open it.
		Camera cam = Camera.open();
		Camera.Parameters parameters = cam.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		float horViewAng = parameters.getHorizontalViewAngle();
		float verViewAng = parameters.getVerticalViewAngle();
		cam.release();
		
		// Get the size of the device to select correct camera preview size
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		log.info("rotation: " + display.getRotation() + ", width: " + display.getWidth() + ", height: " + display.getHeight());
		
		// In rotation 0 or 180 the display reports portrait dimensions, so they are swapped to
		// compare against camera sizes, which are landscape.
		int screenWidth, screenHeight;
		if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			screenWidth = display.getHeight();
			screenHeight = display.getWidth(); 	
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		
		Camera.Size bestSize = chooseSizeMatchAspectRatio(sizes, screenWidth, screenHeight);
		width = bestSize.width;
		height = bestSize.height;
		
		// Pinhole focal length: half the width over the tangent of half the view angle. For
		// example, 640 wide at 60 degrees gives 320 / tan(30°), about 554. Integer division of
		// width by 2 drops a half pixel on odd widths.
		fx = ( width / 2 ) / Math.tan( Math.toRadians(horViewAng / 2.0f) );
		fy = ( height / 2 ) / Math.tan( Math.toRadians(verViewAng / 2.0f) );
		
		log.info("horViewAng: " + horViewAng + ", fx: " + fx);
		log.info("verViewAng: " + verViewAng + ", fy: " + fy);
	}
	
	/**
	 * Chooses a preview size matching the frame area (i.e. the screen), as long as the aspect ratio is more or less the same.
	 * Sizes whose width is not a multiple of 64 are removed from the supplied list.
	 * 
	 * @param supportedSizes List of available sizes
	 * @param viewWidth Width of view we need to match 
	 * @param viewHeight Height of view we need to match
	 * @return Camera size best matching input dimensions
	 */
	public static Camera.Size chooseSizeMatchAspectRatio(List<Camera.Size> supportedSizes, 
			int viewWidth, int viewHeight) {
		// Sizes whose width-to-height ratio differs from the view's by more than this are skipped
		// in the first pass.
		final double ASPECT_TOLERANCE = 0.1;
		double ratio = (double) viewWidth / viewHeight;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = viewHeight;
		
		// Remove all sizes that won't work: the preview width must be a multiple of 64.
		ListIterator<Camera.Size> validSizes = supportedSizes.listIterator();
		while (validSizes.hasNext()) {
			Camera.Size possibleSize = validSizes.next();
			if (possibleSize.width % 64 != 0) {
				log.info("Removing invalid preview size of " + possibleSize.width + "x" + possibleSize.height);
				validSizes.remove();
			} else {
				log.info("Keeping valid preview size of " + possibleSize.width + "x" + possibleSize.height);
			}
		}
		
		// If every size was removed, both loops find nothing and null is returned.
		if (supportedSizes == null) return null;

		// Try to find an size match aspect ratio and size. Choose the one that gets closest to our picture size
		for (Camera.Size size : supportedSizes) {
			double curRatio = (double) size.width / size.height;
			if (Math.abs(curRatio - ratio) > ASPECT_TOLERANCE) continue;
			// Among sizes with the right aspect ratio, the closest height wins, and the first one
			// wins on ties.
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : supportedSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}
}
