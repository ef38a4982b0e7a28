package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selteria.serge.library.R;

import java.io.ByteArrayOutputStream;

/**
 * View to overlay on top of the camera preview. It includes a shutter
 * button to take a picture, a barcode button and an overlaid viewfinder
 * for cropping the image.
 * 
 * The listener within this class is used to signal back events such as
 * focus and shutter clicks.
 * 
 * The onCropped() listener includes a JPEG file as a byte array with
 * the cropped image.
 */
public class CameraControls extends View {
	
	// Listener interface for the controls. Note: all control names are 
	// generic. For example, the barcode button can also be an OCR button or any 
	// other branded button that the user wants. 
	public interface CameraControlListener {
		public void onCropped(byte[] jpgByteArray);
		public void onFocus();
		public void onTake();
		public void onPressBarcode();
	}

	/**
	 * JPEG quality passed to Bitmap.compress(), on a scale of 0 to 100.
	 */
	private static final int JPG_QUALITY = 30;
	
	// Size and position of the viewfinder as fractions of the view
	// (setViewRect() sets these values).
	private float offsetX;
	private float offsetY;
	private float rectWidth;
	private float rectHeight;
	
	// The shroud around the viewfinder so the user knows 
	// which part of the screen is used as the search 
	// query. Here are Rect's that define the position and 
	// dimensions of that shroud
	private Rect leftBar;
	private Rect topBar;
	private Rect rightBar;
	private Rect bottomBar;
	
	// Define the viewfinder. This rectangle defined here is used for
	// both focusing and crop bounds.
	private RectF viewRect;
	private RectF outerRect;
	
	// Blocks further touches once a button has fired
	private boolean alreadyClicked = false;
	
	private Rect pbsRect;
	private Bitmap pbsBitmap;
	
	// View dimensions from the last layout and the shroud background.
	private int thisWidth;
	private int thisHeight;
	private Drawable backgroundDrawable;
	private Bitmap backgroundBitmap;
	private Paint backgroundPaint;
	
	// The shutter button is what is pressed for the user to take
	// a picture. Defines the offsets of the button graphic from 
	// the center of the screen and its size, as fractions of the
	// height and width of the screen.
	private float shutterButtonOffsetX;
	private float shutterButtonOffsetY;
	private float shutterButtonWidth;
	private float shutterButtonHeight;
	private Bitmap takePictureButton;
	private Rect shutterButtonRect;
	
	// The barcode scan button defined here.
	private float barcodeButtonOffsetX;
	private float barcodeButtonOffsetY;
	private float barcodeButtonWidth;
	private float barcodeButtonHeight;
	private Bitmap scanBarcodeButton;
	private Rect barcodeButtonRect;	
	
	// Used to draw the viewfinder's lines
	private Path viewFinderPath;
	private Paint pathPaint;
	
	// Listener
	private CameraControlListener cameraControlListener;
	
	private boolean isSearchMode;
	
	/**
	 * Default constructor needed for inflating within a layout XML file.
	 */
	public CameraControls(Context context) {
		super(context);
		setStuff(context);
	}
	
	/**
	 * Default constructor needed for inflating within a layout XML file.
	 */
	public CameraControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}
	
	/**
	 * Default constructor needed for inflating within a layout XML file.
	 */
	public CameraControls(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}
	
	/**
	 * Initializes the view for touch events.
	 */
	private void setStuff(Context context) {
        // The listener field is initialized before the constructor body runs, so it is non-null
        // here. It uses leftBar and the other rectangles, which exist only after the first layout.
        setOnTouchListener(touchListener);
        pathPaint = new Paint();
		// The alpha byte 0x50 keeps the viewfinder corners partly transparent over the preview.
		pathPaint.setColor(0x50ff0000);
	}

	/**
	 * Sets the viewfinder bounding rectangle indicating where on the screen and how large
	 * the cropping frame should be. This size will be used as the crop bounds.
	 * 
	 * @param width size of the cropping area as a fraction of thisHeight 
	 * @param height size of the cropping area as a fraction of thisWidth
	 * @param offsetX Vertical offset of the viewfinder as a fraction of thisHeight
	 * @param offsetY Horizontal offset of the viewfinder as a fraction of thisWidth
	 */
	public void setViewRect(float width, float height, float offsetX, float offsetY) {
		rectWidth = width;
		rectHeight = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		setRectangles();
	}
	
	/**
	 * Used to position the crop rectangle the squared area used when cropping an image.
	 */
	private void setRectangles() {
		// rectWidth scales the view height and rectHeight scales the view width. setRectangles()
		// and cropAndCompressBitmap() both keep this pairing, so the viewfinder and the crop cover
		// the same area. For example, a 1000x800 view with rectWidth 0.5 and rectHeight 0.6 gives
		// a 400px tall, 600px wide frame.
		int rectHeightPx = (int)(thisHeight * rectWidth);
		int rectWidthpx = (int)(thisWidth * rectHeight);
		int leftBarLeft = 0;
		int leftBarTop = 0;
		// The frame is centered horizontally, then shifted by offsetY times the width. With a
		// 1000px width, a 600px frame and offsetY 0.1, the left edge is 200 + 100 = 300.
		int leftBarRight = (int)((thisWidth - rectWidthpx) / 2.0f + (thisWidth*offsetY));
		int leftBarBottom = thisHeight;
		int topBarLeft = 0;
		int topBarTop = 0;
		int topBarRight = thisWidth;
		// The frame is centered vertically, then shifted by offsetX times the height. With an
		// 800px height, a 400px frame and offsetX 0, the top edge is 200.
		int topBarBottom = (int)((thisHeight - rectHeightPx) / 2.0f + (thisHeight*offsetX));
		// This recomputes the frame width from the fraction instead of reusing rectWidthpx. Each
		// bar's inner edge is one edge of the frame, so viewRect below is exactly the gap between
		// the four bars.
		int rightBarLeft = (int)(leftBarRight + (thisWidth * rectHeight));
		int rightBarTop = 0;
		int rightBarRight = thisWidth;
		int rightBarBottom = thisHeight;
		int bottomBarLeft = 0;
		int bottomBarTop = (int)(topBarBottom + (thisHeight * rectWidth));
		int bottomBarRight = thisWidth;
		int bottomBarBottom = thisHeight;
		// Each button is centered on the view and then shifted by its offsets. Its horizontal size
		// uses the *Height field times the width, and its vertical size uses the *Width field
		// times the height. With a 1000px width, shutterButtonHeight 0.2 and shutterButtonOffsetY
		// 0.3, the left edge is 400 + 300 = 700.
		int cameraButtonLeft = (int)(thisWidth * (1 - shutterButtonHeight)/2 + shutterButtonOffsetY*thisWidth);
		int cameraButtonTop = (int)(thisHeight * (1 - shutterButtonWidth)/2 + shutterButtonOffsetX*thisHeight);
		int cameraButtonRight = (int)(cameraButtonLeft + shutterButtonHeight * thisWidth);
		int cameraButtonBottom = (int)(cameraButtonTop + shutterButtonWidth * thisHeight);
		int barcodeButtonLeft = (int)(thisWidth * (1 - barcodeButtonHeight)/2 + barcodeButtonOffsetY*thisWidth);
		int barcodeButtonTop = (int)(thisHeight * (1 - barcodeButtonWidth)/2 + barcodeButtonOffsetX*thisHeight);
		int barcodeButtonRight = (int)(barcodeButtonLeft + barcodeButtonHeight * thisWidth);
		int barcodeButtonBottom = (int)(barcodeButtonTop + barcodeButtonWidth * thisHeight);
		
		leftBar = new Rect(leftBarLeft, leftBarTop, leftBarRight, leftBarBottom);
		topBar = new Rect(topBarLeft, topBarTop, topBarRight, topBarBottom);
		rightBar = new Rect(rightBarLeft, rightBarTop, rightBarRight, rightBarBottom);
		bottomBar = new Rect(bottomBarLeft, bottomBarTop, bottomBarRight, bottomBarBottom);
		shutterButtonRect = new Rect(cameraButtonLeft, cameraButtonTop, cameraButtonRight, cameraButtonBottom);
		barcodeButtonRect = new Rect(barcodeButtonLeft, barcodeButtonTop, barcodeButtonRight, barcodeButtonBottom);
		// This is the hole left by the shroud. onDraw() clips it out, and it is the area where
		// touches request focus.
		viewRect = new RectF(leftBarRight, topBarBottom, rightBarLeft, bottomBarTop);
		outerRect = new RectF(0, 0, thisWidth, thisHeight);
		
		// Draw viewfinder
		int lineThickness = (int)(Math.min(thisHeight, thisWidth)*.01);
		// Corner inset and arm length scale with the frame's shorter side. A 400px side gives an
		// inset of 30 and an arm length of 140. The line thickness scales with the view's shorter
		// side instead.
		int corner = (int)(Math.min(rectHeightPx, rectWidthpx)*0.075);
		int length = (int)(Math.min(rectHeightPx, rectWidthpx)*0.35);
		
		int topLeftOuterX = leftBarRight + corner;
		int topLeftInnerX = leftBarRight + corner + lineThickness;
		int topLeftOuterY = topBarBottom + corner;
		int topLeftInnerY = topBarBottom + corner + lineThickness;
		int topLeftH = leftBarRight + length;
		int topLeftV = topBarBottom + length;

		int topRightOuterX = rightBarLeft - corner;
		int topRightInnerX = rightBarLeft - corner - lineThickness;
		int topRightOuterY = topBarBottom + corner;
		int topRightInnerY = topBarBottom + corner + lineThickness;
		int topRightH = rightBarLeft - length;
		int topRightV = topBarBottom + length;

		int bottomRightOuterX = rightBarLeft - corner;
		int bottomRightInnerX = rightBarLeft - corner - lineThickness;
		int bottomRightOuterY = bottomBarTop - corner;
		int bottomRightInnerY = bottomBarTop - corner - lineThickness;
		int bottomRightH = rightBarLeft - length;
		int bottomRightV = bottomBarTop - length;

		int bottomLeftOuterX = leftBarRight + corner;
		int bottomLeftInnerX = leftBarRight + corner + lineThickness;
		int bottomLeftOuterY = bottomBarTop - corner;
		int bottomLeftInnerY = bottomBarTop - corner - lineThickness;
		int bottomLeftH = leftBarRight + length;
		int bottomLeftV = bottomBarTop - length;
				
		viewFinderPath = new Path();
		Path topLeft = new Path();
		// Each corner is a closed L-shaped outline, lineThickness wide, traced around its outer
		// and inner edges. It is filled by pathPaint rather than stroked.
		topLeft.moveTo(topLeftOuterX, topLeftOuterY);
		topLeft.lineTo(topLeftH, topLeftOuterY);
		topLeft.lineTo(topLeftH, topLeftInnerY);
		topLeft.lineTo(topLeftInnerX, topLeftInnerY);
		topLeft.lineTo(topLeftInnerX, topLeftV);
		topLeft.lineTo(topLeftOuterX, topLeftV);
		topLeft.close();
		viewFinderPath.addPath(topLeft);
		
		Path topRight = new Path();
		topRight.moveTo(topRightOuterX, topRightOuterY);
		topRight.lineTo(topRightOuterX, topRightV);
		topRight.lineTo(topRightInnerX, topRightV);
		topRight.lineTo(topRightInnerX, topRightInnerY);
		topRight.lineTo(topRightH, topRightInnerY);
		topRight.lineTo(topRightH, topRightOuterY);
		topRight.close();
		viewFinderPath.addPath(topRight);
		
		Path bottomRight = new Path();
		bottomRight.moveTo(bottomRightOuterX, bottomRightOuterY);
		bottomRight.lineTo(bottomRightH, bottomRightOuterY);
		bottomRight.lineTo(bottomRightH, bottomRightInnerY);
		bottomRight.lineTo(bottomRightInnerX, bottomRightInnerY);
		bottomRight.lineTo(bottomRightInnerX, bottomRightV);
		bottomRight.lineTo(bottomRightOuterX, bottomRightV);
		bottomRight.close();
		viewFinderPath.addPath(bottomRight);

		Path bottomLeft = new Path();
		bottomLeft.moveTo(bottomLeftOuterX, bottomLeftOuterY);
		bottomLeft.lineTo(bottomLeftOuterX, bottomLeftV);
		bottomLeft.lineTo(bottomLeftInnerX, bottomLeftV);
		bottomLeft.lineTo(bottomLeftInnerX, bottomLeftInnerY);
		bottomLeft.lineTo(bottomLeftH, bottomLeftInnerY);
		bottomLeft.lineTo(bottomLeftH, bottomLeftOuterY);
		bottomLeft.close();
		viewFinderPath.addPath(bottomLeft);
		
		// Render the background drawable at the current size
		if (backgroundDrawable != null && thisWidth > 0 && thisHeight > 0) {			
			// The drawable is redrawn into a full-view bitmap on every layout, so a drawable set
			// afterwards only appears after the next setRectangles() call.
			backgroundBitmap = Bitmap.createBitmap(thisWidth, thisHeight, Bitmap.Config.ARGB_8888); 
			Canvas can = new Canvas(backgroundBitmap); 
			backgroundDrawable.setBounds(0, 0, thisWidth, thisHeight);
			backgroundDrawable.draw(can); 		
		}
		
		// Powered by serge logo bitmap and rectangle
		if (thisWidth > 0) {
			int hBox = (int) (thisWidth*0.4);
			// The logo box keeps a fixed aspect of 0.464, width to height. A 1000px wide view
			// gives a 400px tall, 185px wide box at x = 600, centered vertically.
			int wBox = (int) (hBox*0.464);
			int top = (thisHeight-hBox)/2;
			int left = (int) (thisWidth*.6);
			pbsRect = new Rect(left,top,left+wBox,top+hBox);
			Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.poweredbyserge);
			pbsBitmap = Bitmap.createScaledBitmap(b,wBox,hBox,true);
		}
		
		// Redraw the screen
		invalidate();
	}
	
	/**
	 * Set's the color of the black areas around the viewfinder. Call this
	 * method or call setShroudDrawable() to change the look of the controls.
	 */
	public void setShroudColor(int color) {
		// This only takes effect when no shroud drawable is set. setRectangles() below re-renders
		// backgroundBitmap whenever backgroundDrawable is non-null.
		backgroundBitmap = null;
		if (backgroundPaint == null) {
			backgroundPaint = new Paint();
		}
		backgroundPaint.setColor(color);
		// Redraw the screen
		invalidate();
		setRectangles();
	}
	
	/**
	 * Set's an image for the black areas around the viewfinder. Call this
	 * method or call setShroudColor() to change the look of the controls.
	 */
	public void setShroudDrawableId(int drawableId) {
		// This does not redraw or re-render the shroud. The drawable is used on the next layout or
		// the next call that runs setRectangles().
		this.backgroundDrawable = getResources().getDrawable(drawableId);		
	}
	
	public void setShroudDrawable(Drawable drawable){
		this.backgroundDrawable = drawable;	
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {			
		thisWidth = right - left;		
		thisHeight = bottom - top;
		// Every rectangle and path depends on the view size, so they are rebuilt on each layout
		// pass before drawing.
		setRectangles();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		// This skips drawing until the first layout has produced the rectangles.
		if (thisWidth == 0 || leftBar == null || topBar == null || rightBar == null || bottomBar == null) {
			return;
		}
		// Lazy instantiation of background paint
		if (backgroundPaint == null) {
			backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.BLACK);
		}
		
		// Draw the background shroud
		if (backgroundBitmap == null) {
			canvas.drawRect(leftBar, backgroundPaint);
			canvas.drawRect(topBar, backgroundPaint);
			canvas.drawRect(rightBar, backgroundPaint);
			canvas.drawRect(bottomBar, backgroundPaint);
		} else {
			// Cut out a hole so we don't draw over the crop area
			canvas.save();
			Path path = new Path();
			// The outer and inner rectangles are added in opposite directions. Under the path's
			// default winding fill they cancel inside viewRect, so the clip excludes the frame and
			// the shroud bitmap never covers the preview.
			path.addRect(outerRect, Path.Direction.CCW);
			path.addRect(viewRect, Path.Direction.CW);
			canvas.clipPath(path);
			canvas.drawBitmap(backgroundBitmap, 0,0, backgroundPaint);
			canvas.restore();		
		}

		// Draw Powered by serge logo
		if (pbsBitmap != null){
			canvas.drawBitmap(pbsBitmap, null, pbsRect, backgroundPaint);
		}
		
		// TakePicture button icon only if not null
		if (takePictureButton != null) {
			canvas.drawBitmap(takePictureButton, null, shutterButtonRect, backgroundPaint);
		}		
		
		// Barcode button
		if (scanBarcodeButton != null) {
			canvas.drawBitmap(scanBarcodeButton, null, barcodeButtonRect, backgroundPaint);
		}
		
		// Draw viewfinder
		canvas.drawPath(viewFinderPath, pathPaint);
		
	}
	
	/**
	 * Resets the CameraControls view to enable user to click the shutter
	 * button again.
	 */
	public void resetControls() {
		alreadyClicked = false;
	}
	
	private OnTouchListener touchListener = new OnTouchListener() {
		private boolean touchDownShutterButton;
		private boolean touchDownFocus;
		private boolean touchDownBarcodeButton;
		
		public boolean onTouch(View v, MotionEvent m) {
			boolean consumed = false;
			// Once a button fires, every touch is ignored and nothing is consumed until
			// resetControls() is called.
			if (alreadyClicked == false) {
				float x = m.getX();
				float y = m.getY();
				boolean withinCameraFrame = false;
				// The comparisons are strict, so a touch exactly on a frame edge does not count as
				// inside.
				if (x > leftBar.right && x < rightBar.left && y > topBar.bottom && y < bottomBar.top) {
					withinCameraFrame = true;
				}
				boolean onShutterButton = shutterButtonRect.contains((int)x, (int)y);
				boolean onBarcodeButton = barcodeButtonRect.contains((int)x, (int)y);
				switch (m.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownShutterButton = false;
					touchDownFocus = false;
					touchDownBarcodeButton = false;
					
					// When regions overlap, the shutter wins over the barcode button, and both win
					// over the frame. Only one flag is set per press.
					if (onShutterButton) {
						touchDownShutterButton = true;
						consumed = true;
					}
					else if (onBarcodeButton) {
						touchDownBarcodeButton = true;
						consumed = true;
					}
					else if (withinCameraFrame) {
						touchDownFocus = true;
						consumed = true;
					}
					break;
				case MotionEvent.ACTION_UP:
					// An action fires only if the release lands in the same region where the press
					// started. Sliding off the region cancels it.
					if (withinCameraFrame) {
						if (touchDownFocus && cameraControlListener != null) {
							cameraControlListener.onFocus();
						}
					}
					if (onShutterButton) {
						if (touchDownShutterButton) {
							// The flag is set before the callback so that any touches arriving
							// meanwhile are blocked.
							alreadyClicked = true;
							takePic();
						}
					}
					if (onBarcodeButton) {
						if (touchDownBarcodeButton) {
							alreadyClicked = true;
							if (cameraControlListener != null) {
								cameraControlListener.onPressBarcode();
							}
						}
					}
					
					
					break;
				default:
				}
			}
			return consumed;
		}
	};
	
    public void takePic() {
    	
    	if (cameraControlListener != null) {
    		cameraControlListener.onTake();
		}
    }

	// Set's a listener to handle touch events.
	public void setCameraControlListener(CameraControlListener cameraControlListener) {
		this.cameraControlListener = cameraControlListener;
	}
	
	/**
	 * Initializes the shutter button drawable from a bitmap resource, rotated by
	 * -90 degrees. The size and position are specified as fractions of the
	 * height or width of the view; the offsets move the button away from the
	 * center of the view.
	 */
	public void setTakePictureButton(int bitmapResourceId, float rectWidth, float rectHeight, float offsetX, float offsetY) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bitmapResourceId);
		Matrix m = new Matrix();
		m.setRotate(-90);
		// The button image is stored rotated by -90 degrees. Its on-screen box still comes from
		// setRectangles().
		takePictureButton = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
		shutterButtonWidth = rectWidth;
		shutterButtonHeight = rectHeight;
		shutterButtonOffsetX = offsetX;
		shutterButtonOffsetY = offsetY;
		// The rectangles are rebuilt so the new button size applies on the next draw. Before the
		// first layout every size is 0.
		setRectangles();
	}
	
	/**
	 * If set this button will appear on the controls, sized and positioned
	 * like the shutter button.
	 */
	public void setScanBarcodeButton(int bitmapResourceId, float barRectHeight, float barRectWidth, float barOffsetX, float barOffsetY) {
		// TODO: Now calling resource manager each time we change the image, caching every change is probably
		// better.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), bitmapResourceId);
		Matrix m = new Matrix();
		m.setRotate(-90);
		scanBarcodeButton = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
		// barRectHeight goes into the *Width field (vertical size, scaled by height) and
		// barRectWidth into the *Height field (horizontal size, scaled by width). The parameter
		// order is the reverse of setTakePictureButton().
		barcodeButtonWidth = barRectHeight;
		barcodeButtonHeight = barRectWidth;
		barcodeButtonOffsetX = barOffsetX;
		barcodeButtonOffsetY = barOffsetY;
		setRectangles();
	}
	
	/**
	 * Crops and compresses a raw image byte array. In search mode the
	 * larger dimension is scaled down to 400 pixels.
	 * 
	 * @param data Raw byte array containing the image data.
	 * @return JPG in a byte array, or null if the image could not be decoded
	 */
	private byte[] cropAndCompressBitmap(byte[] data) {

		// Reduce size of the image in memory before loading into bitmap
		int maxRetries = 10;
		int retryCount = 0;
		Bitmap b = null;
		// The attempts use sample sizes 1, 2, 4 and so on up to 512. Each step decodes at half the
		// previous width and height.
		while (b == null && retryCount < maxRetries) {
			// Trigger the garbage collector before each decode attempt;
			// each retry doubles the sample size.
			System.gc();
			try {
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize = (int)Math.pow(2, retryCount);
				b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
				
			} catch (Error e) {
				e.printStackTrace();
			}
			retryCount++;
		}
		if (b == null) {
			// This null is passed unchanged to onCropped().
			return null;
		}
		
		// The camera picture may not have the aspect ratio of the
		// screen, so first crop it to the screen's aspect ratio.
		float widthHeightRatioForFullScreen = ((float)thisWidth/(float)thisHeight);
		float widthHeightRatioForCamera = ((float)b.getWidth()/(float)b.getHeight());
		// The bitmap is trimmed to the view's aspect ratio, taking an equal margin from each side.
		// For example, a 1600x1200 picture on a 600x800 view (ratio 0.75) is cut to 900x1200,
		// starting at x = 350.
		if (widthHeightRatioForFullScreen < widthHeightRatioForCamera) {
			// Camera will be the one scaling on the X axis
			int correctCameraWidth = (int)(b.getHeight() * widthHeightRatioForFullScreen);
			int offsetX = (int)((b.getWidth()-correctCameraWidth)/2.0f);
			b = Bitmap.createBitmap(b, offsetX, 0, correctCameraWidth, b.getHeight());
		} else {
			// Camera will be the one scaling on the Y axis
			int correctCameraHeight = (int)((b.getWidth()/widthHeightRatioForFullScreen));
			int offsetY = (int)((b.getHeight()-correctCameraHeight)/2.0f);
			b = Bitmap.createBitmap(b, 0, offsetY, b.getWidth(), correctCameraHeight);
		}
		
		// Crop the bitmap
		int width = (int)(b.getWidth() * rectHeight);
		int height = (int)(b.getHeight() * rectWidth);
		int x = (int)((b.getWidth() - width)/2.0f + b.getWidth()*offsetY);
		int y = (int)((b.getHeight() - height)/2.0f + b.getHeight()*offsetX);			
		b = Bitmap.createBitmap(b, x, y, width, height);
		
		// Scale the image down
		float maxDimension = (float)Math.max(b.getHeight(), b.getWidth());
		// The larger side is mapped to 400. For example, 800x600 gives a factor of 0.5 and a
		// 400x300 result.
		float scaleFactor = 400 / maxDimension;
		int newWidth = (int)(b.getWidth() * scaleFactor);
		int newHeight = (int)(b.getHeight() * scaleFactor);
		if (isSearchMode) {
			b = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
		}
		
		// Rotate the bitmap
		Matrix m = new Matrix();
		// A 90 degree rotation is applied just before compressing.
		m.setRotate(90);
		b = Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true);
		
		// Compress
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// The quality must be within 0 to 100. The constant 30 trades detail for a smaller
		// payload.
		b.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, baos);
		return baos.toByteArray();
	}
	
	private class CropImageTask extends AsyncTask<Void, Void, Void> {

		private byte[] data;
		private byte[] returnData;

		public CropImageTask(byte[] data) {
			this.data = data;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the UI thread, so it reads the layout fields as they are at that
			// moment.
			returnData = cropAndCompressBitmap(data);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, so listeners can touch views here. returnData
			// may be null.
			if (cameraControlListener != null) {
	    		cameraControlListener.onCropped(returnData);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Starts a background thread to crop and compress the raw image data.
	 * The callback method used is the onCropped().
	 */
	public void getCroppedJpgByeArrayFromRawByteArray(byte[] data) {		
		// Results sent through onCropped() after this method completes
		new CropImageTask(data).execute();
	}

	public boolean isSearchMode() {
		return isSearchMode;
	}

	public void setSearchMode(boolean isSearchMode) {
		this.isSearchMode = isSearchMode;
	}
	
}
