package com.rentatix.rentatix.ui;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Simple class responsible for rendering the GL view.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
	/**
	 * Log tag for this renderer.
	 */
	private final ALog log = new ALog("render");

	// Cached surface dimensions
	private int width = 0;
	private int height = 0;  
	
	private final TrackerInterface tracker;

	// Video texture Ids.  
	// There are 2 textures, one for the frame currently being played, 
	// and one for the frame after which will be being loaded. 
	private int[] videoTextureIds;
	
	// Index of the texture that's going to be played next
	private int currentVideoTextureIdx;
	
	public GLRenderer() {	
		tracker = AppContext.getAppContext().getTracker();
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		
		// Do any pending work in tracker thread that uses the GPU
		tracker.doScheduledGpuWork();

		// Set the backbuffer
		// Default buffer 
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// Set the viewport to screen size.
		GLES20.glViewport(0, 0, width, height);

		// Zero alpha keeps the surface transparent so the camera preview shows through behind the
		// drawn content.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClearDepthf(1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		tracker.drawLatest();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Store pixel Metrics
		log.info("onSurfaceChanged with width " + width + " and height " + height);
		if (AppProperties.DISPLAY_IN_PORTRAIT)
		{
			// In portrait the width and height go to the tracker swapped, matching the axis swap
			// used for touches.
			tracker.setupGlCamera(height, width, false);
		} else {
			tracker.setupGlCamera(width, height, true);
		}
				
		this.width = width;
		this.height = height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		log.info("onSurfaceCreated");
		
		// Generate 2 texture IDs we can use to bind our video to.
		videoTextureIds = new int[2];
        // Texture names belong to the current context, so they are created again each time the
        // surface is created.
        GLES20.glGenTextures(2, videoTextureIds, 0);
                
        currentVideoTextureIdx = 0;
        
		log.info("videoTextureIds " + videoTextureIds[0] + " " + videoTextureIds[1]);
	}
	

	public int getCurrentVideoTextureId()
	{
		// Only valid after onSurfaceCreated has filled videoTextureIds.
		return videoTextureIds[currentVideoTextureIdx];
	}

	public TrackerInterface getTracker() {
		return tracker;
	}

}
