package com.rentatix.rentatix.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.interfaces.StackableView;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple class responsible for rendering the GL view.  Just synchronizes
 * rendering by specifying how often onDrawFrame is called.
 */
public class GLContainer extends GLSurfaceView implements StackableView {
	/** Enum of types of gestures */
	private enum GestureType {NONE, PRESS, PAN, MULTI, ZOOM, ROTATE} 
	
	/** The number of frames per second to render */  
	private static int framesPerSecond = 30; 
	
	/**
	 * Null while stopped; startRendering only creates a timer when this is null, so at most one
	 * timer runs.
	 */
	private Timer renderTimer;
	
	private static final float MOVE_THRESHOLD = 10.0f; // in pixels
	private static final float ROTATE_THRESHOLD = 5.0f * (float) Math.PI / 180.0f; // 5 deg
	/**
	 * Window in which a second completed press turns the pending single tap into a double tap.
	 */
	private static int DOUBLE_TAP_THRESHOLD_MS = 500;
	
	/** Gesture state members */
	private float downX;
	private float downY;
	private GestureType currentGesture = GestureType.NONE;
	private int multiPointId1;
	private int multiPointId2;
	/**
	 * Angles are in radians, offset by a quarter turn (see getMultipointRotation).
	 */
	private float multiLastRotation;
	private float multiInitialRot;
	private float multiLastSpacing;
	private float multiInitialSpacing;
	private Runnable pendingTapRunnable;
	
	/** The visibility initially set when constructing the view */
	private int initialVisibility = VISIBLE;
	
	/**
	 * Constructor used to construct the GLView by the layout inflater
	 * 
	 * @param context The current context.
	 * @param attrs The attribute collection for the view
	 */
	public GLContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public GLContainer (Context context) {
		super(context);
		initView();
	}
	
	private void initView()
	{
        setEGLContextClientVersion(2);
		// RGBA 8 bits per channel with a 16 bit depth buffer and no stencil; the alpha channel is
		// needed for the translucent surface below.
		setEGLConfigChooser(8,8,8,8,16,0);
		
		// make the GLSurfaceView transparent
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// Places the GL surface above the camera surface but below normal views, so the clear
		// colour of zero alpha shows what is behind.
		setZOrderMediaOverlay(true);
		
		// Store the initial visibility of the view
        initialVisibility = getVisibility(); 
        
		// setRenderer must be called once only, and before any render mode change; the override
		// below also starts the frame timer.
		GLRenderer glRenderer = new GLRenderer();		
		this.setRenderer(glRenderer);
	}
	
	/** 
	 * Event handler for handling motion events observed by this view
	 */
	@Override	
	public boolean onTouchEvent(final MotionEvent event) {
		TrackerInterface tracker = AppContext.getAppContext().getTracker();
		if (tracker == null) return false;

		try {
			tracker.didTouch();
			
			// Coordinates are converted into camera space before any gesture test, so
			// MOVE_THRESHOLD is measured in camera units, not screen pixels.
			float[] transformedXYPosn = getTransformedXYPosn(tracker, event.getX(), event.getY());
			float xPress = transformedXYPosn[0], yPress = transformedXYPosn[1]; 
			
			// A cancelled gesture is dropped without telling the tracker it ended.
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				downX = -1;
				downY = -1;
				currentGesture = GestureType.NONE;
				return true;
			}
			else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { // start of gesture
				// A new down while a gesture is still open ends the old one first, so the tracker
				// always receives a matching end call.
				if (currentGesture != GestureType.NONE) {
					finishCurrentGesture(tracker, xPress, yPress);
				}
				
				downX = xPress;
				downY = yPress;
				currentGesture = GestureType.PRESS;	
				// Returning false when the pose is invalid stops further events of this gesture
				// reaching this view.
				return tracker.poseValid(); 
			}
			else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) { // tweening gesture
				switch (currentGesture) {
				case PRESS: {
						float xDiff = xPress - downX;
						float yDiff = yPress - downY;
						// Manhattan distance; for example a move of 6 by 5 (11) starts a pan, 6 by
						// 4 (10) does not.
						if (Math.abs(xDiff) + Math.abs(yDiff) > MOVE_THRESHOLD) {
							currentGesture = GestureType.PAN;
						}
					}
					break;
					
				case PAN: {
						tracker.didPan(xPress, yPress);
					}
					break;
					
				case MULTI:
				case ZOOM: 
				case ROTATE: {
						float newSpacing = getMultipointDistance(event);
						float newRotation = getMultipointRotation(event);
						
						// If the distance has changed more than the rotation, assume we're zooming
						// Rates are scaled to consider what would give a similar movement - 10 px, 5 deg
						if (Math.abs(newSpacing-multiLastSpacing) / MOVE_THRESHOLD >
								Math.min(Math.abs(newRotation-multiLastRotation), Math.abs(newRotation-multiLastRotation-(2.0*Math.PI)))
								/ ROTATE_THRESHOLD) {
							
							// If it was the rotation, we have to complete before zooming
							if (currentGesture == GestureType.ROTATE) {
								tracker.didEndRotate();
								
								// The rotate is ended, so the zoom measures scale from the current
								// spacing rather than the start of the gesture.
								multiInitialRot = multiLastRotation;
								multiInitialSpacing = multiLastSpacing;
							}
							// Scale is relative to the spacing when the zoom began, e.g. 150 / 100
							// gives 1.5.
							float newScale = newSpacing / multiInitialSpacing;
							tracker.didZoom(downX, downY, newScale, multiInitialRot); // Zooming about center of user fingers 
							currentGesture = GestureType.ZOOM;
						}
						else {								
							// If it was the zoom, we have to complete before rotating
							if (currentGesture == GestureType.ZOOM) {
								tracker.didEndZoom();
								
								multiInitialRot = multiLastRotation;
								multiInitialSpacing = multiLastSpacing;
							}
							
							tracker.didRotate(downX, downY, newRotation - multiInitialRot); // Rotate about center of user fingers 
							currentGesture = GestureType.ROTATE;								
						}
						
						multiLastSpacing = newSpacing;
						multiLastRotation = newRotation;
					}
					break;
					
				default:
					break;
				}
				return true;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				finishCurrentGesture(tracker, xPress, yPress);
				return true;
			}		
			else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { // Start of multi-touch
				
				// Only the move from one to two pointers starts a multi gesture; a third pointer
				// falls through and is not handled.
				if (event.getPointerCount() == 2) {
					multiPointId1 = event.getPointerId(0);
					multiPointId2 = event.getPointerId(1);
					
					float spacing = getMultipointDistance(event);
					// Fingers closer than the threshold leave the gesture as it was, since
					// rotation of a very short vector is unstable.
					if (spacing > MOVE_THRESHOLD) {
						currentGesture = GestureType.MULTI;
						
						multiInitialSpacing = spacing;
						multiLastSpacing = spacing;
						multiInitialRot = getMultipointRotation(event);
						multiLastRotation = multiInitialRot;
						
						float[] xyPress2 = getTransformedXYPosn(tracker, event.getX(event.getActionIndex()),
								event.getY(event.getActionIndex()));
						float xPress2 = xyPress2[0], yPress2 = xyPress2[1];
						// The pivot for zoom and rotate is the midpoint of the first press and the
						// new pointer, both in camera space.
						downX = (xPress + xPress2) / 2.0f;
						downY = (yPress + yPress2) / 2.0f;
					}
					return true;
				}
			}
			else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) { // End of multi-touch
				int id = event.getPointerId(event.getActionIndex());
				// Lifting a pointer not tracked as one of the two does not end the gesture.
				if (id == multiPointId1 || id == multiPointId2) {
					finishCurrentGesture(tracker, xPress, yPress);
					return true;
				}
			}
		} catch (Exception e) {
			AppContext.gLogger.error("Error handling motion event", e);
		}
		
		// Not processed
		return false;
	}
	
	private float[] getTransformedXYPosn(TrackerInterface tracker, float x, float y) {
		float[] xy = new float[2];
		
		if (AppProperties.DISPLAY_IN_PORTRAIT)
		{
			Rect outRect = new Rect();
			getWindowVisibleDisplayFrame(outRect );
			
			// In portrait the screen axes are swapped against the camera: screen y maps to camera
			// x and screen x is flipped into camera y.
			xy[0] = tracker.getCamWidth() * (y - outRect.top) / (float)getHeight();
			xy[1] = tracker.getCamHeight() * (1.0f - ( (x - outRect.left) / (float)getWidth() ) );
		} else {
			xy[0] = (x / (float)getWidth()) * (float)tracker.getCamWidth();
			xy[1] = (y / (float)getHeight()) * (float)tracker.getCamHeight();
		}
		
		return xy;
	}
	
	
	@Override
	public void onPause ()
	{
		// Stop the renderer
		stopRendering();
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Resume the renderer if paused
		startRendering();
	}
	

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);

		// Render only on request.  We'll schedule our own timers instead
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		// Immediately starts the timer, which drives every frame since continuous rendering is
		// off.
		startRendering();
	}
	
	public void stopRendering ()
	{	
		// The GL cleanup runs on the GL thread, where the context is current; it is queued before
		// super.onPause in onPause.
		queueEvent(new Runnable() {
           public void run() {
               AppContext.getAppContext().getTracker().cleanupGL();
           }
        });
		
		if (renderTimer != null)
		{
			renderTimer.cancel();
			renderTimer.purge();
			renderTimer = null;
		}
	}
	
	public void startRendering ()
	{
		if (renderTimer == null)
		{
			renderTimer = new Timer();
			// Period is 1000/30 = 33 ms by integer division, so the rate is just above 30 frames
			// per second.
			renderTimer.schedule(new RenderTask(), 0, 1000/framesPerSecond);
		}
	}
	
	// Task which schedules the GLSurfaceView to redraw
	private class RenderTask extends TimerTask
	{
		@Override
		public void run() 
		{
			// Called on the timer thread; requestRender may be called from any thread.
			requestRender();
		}
	}

	private float getMultipointDistance(MotionEvent event) {
		float[] coords = getMultipointSeperation(event);
		return FloatMath.sqrt(coords[0]*coords[0] + coords[1]*coords[1]);
	}
	
	private float getMultipointRotation(MotionEvent event) {
		float[] coords = getMultipointSeperation(event);
		// Adding a quarter turn shifts the range of atan2 to roughly minus half pi to 1.5 pi.
		return (float)(Math.atan2(coords[1], coords[0]) + 0.5 * Math.PI);
	}

	private float[] getMultipointSeperation(MotionEvent event) {
		float[] result = new float[2];
		
		// Pointer ids are looked up again each event because pointer indices can change as fingers
		// are added or lifted.
		int id1 = event.findPointerIndex(multiPointId1);
		int id2 = event.findPointerIndex(multiPointId2);
			
		float[] xy1 = getTransformedXYPosn(AppContext.getAppContext().getTracker(), event.getX(id1), event.getY(id1));
		float[] xy2 = getTransformedXYPosn(AppContext.getAppContext().getTracker(), event.getX(id2), event.getY(id2));
									   
		result[0] = xy1[0] - xy2[0];
		result[1] = xy1[1] - xy2[1];
		return result;
	}
	
	private void finishCurrentGesture(final TrackerInterface tracker, final float xPress, final float yPress) {
		
		switch (currentGesture) {
		case PRESS: {
				// A first press posts a delayed single tap; a second press inside the delay
				// cancels it and reports a double tap instead.
				final Handler handler = AppContext.getAppContext().getHandler();	
				if (pendingTapRunnable != null) {
					// Cancel delayed single tap
					handler.removeCallbacks(pendingTapRunnable);
					pendingTapRunnable = null;
					
					tracker.didDoubleTap(xPress, yPress);					
				}
				else {
					// Add a new delay
					pendingTapRunnable = new Runnable() {
						public void run() {
							tracker.selectAugmentation(xPress, yPress);
							pendingTapRunnable = null;
						}
					};	
					handler.postDelayed(pendingTapRunnable, DOUBLE_TAP_THRESHOLD_MS);					
				}
			}
			break;
		
		case PAN: 
			{
				tracker.didEndPan(xPress, yPress);
			}
			break;
			
		case ZOOM: 
			{
				tracker.didEndZoom();
			}
			break;
		case ROTATE: 
			{
				tracker.didEndRotate();
			}
			break;
			
		case MULTI: // Just clean up
		default:
			break;
		}
		// Minus one marks that no gesture origin is set.
		downX = -1;
		downY = -1;
		currentGesture = GestureType.NONE;
	}
	
	/**
	 * Implement interface for hide/show stacking.
	 */
	@Override
	public void show() {
		setVisibility(View.VISIBLE);		
		startRendering();
	}

	@Override
	public void hide() {
		setVisibility(View.INVISIBLE);
		stopRendering();
	}
	
	/**
	 * Return the initial visibility of the view
	 * 
	 * @return init visibility of the view
	 */
	public int getDefaultVisibility(){
		return initialVisibility;
	}
}
