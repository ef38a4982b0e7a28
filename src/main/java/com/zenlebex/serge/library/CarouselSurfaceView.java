/*
 * Draws a horizontally scrolling, wrapping strip of CarouselItem objects on a SurfaceView, each
 * item twice the view height wide. The strip coasts after a drag and settles with one item centred
 * under a small arrow. Touch handling on the UI thread writes the shared fields currentPosition,
 * useVelocity and fling. A CarouselThread, replaced on each touch-down or park request, reads
 * those fields every 15 ms, decelerates, wraps and draws the strip, then posts the parked item
 * back through a Handler to the OnParkListener. Which items are shown, and in what order, is
 * stored in SharedPreferences as a comma-delimited index list that orderCarouselItems turns into
 * orderedCarouselItems before any drawing.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CarouselSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public static final String BUNDLE_EXCLUDED_ITEMS = "carouselSurfaceViewBundleExcludedItems";
	public static final String BUNDLE_INCLUDED_ITEMS = "carouselSurfaceViewBundleIncludedItems";
	private static final String BUNDLE_PARK_ID = "carouselSurfaceViewBundleParkId";
	/**
	 * The drawing thread most recently started; ACTION_DOWN kills and replaces it, and
	 * surfaceDestroyed stops it.
	 */
	private CarouselThread kirby;
	private SurfaceHolder holder;
	private int thisHeight = 0;
	private int thisWidth = 0;
	private int middle = 0;
	private CarouselItem[] carouselItems;
	/**
	 * Pixel x of the left edge of drawnItems[0]; the render loop wraps it to stay between
	 * -(drawnItems.size()*itemWidth - width) and 0.
	 */
	private int currentPosition;
	private int margin;
	private float lastX;
	/**
	 * True while the thread coasts and decelerates; false while a finger drags, when the thread
	 * only measures per-frame movement.
	 */
	private boolean useVelocity;
	private int background;
	private Bitmap backgroundBitmap;
	private Drawable backgroundDrawable;
	
	/**
	 * Set once the finger crosses moveThresh or lifts, so a pending LongClickTimeBomb does not
	 * vibrate.
	 */
	private boolean defuseLongClickTimeBomb = false;
	
	private boolean aboveMoveThresh;
	private int moveThresh = 5;

	/**
	 * Set by the thread while coasting faster than its deceleration floor; ACTION_UP reads it so a
	 * press during a fling keeps coasting.
	 */
	private boolean fling;

	private boolean parkOnReady;
	private int parkOnReadyIndex;
	private boolean enableVibrate;
	/**
	 * Id of the last parked item, written by fireParkedListener and carried through
	 * saveStateToBundle.
	 */
	private int savedParkId;
	private boolean parkFromSaved;
	private CarouselItem parkedItem;
	/**
	 * The ordered items repeated to cover the view, rotated in place as the strip wraps; entry j
	 * is drawn at j*itemWidth + currentPosition.
	 */
	private List<CarouselItem> drawnItems;
	private List<CarouselItem> excludedCarouselItems;
	private List<CarouselItem> orderedCarouselItems;

	private long downTime;
	private long shortClickThresh = 200;
	private long longClickThresh = 500;

	private Handler handler;

	public CarouselSurfaceView(Context context) {
		super(context);
		setStuff(context);
	}
	
	public CarouselSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}

	public CarouselSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}
	
	private void setStuff(Context context) {
		handler = new Handler();
		holder = getHolder();
		holder.addCallback(this);
		carouselItems = new CarouselItem[0];
		background = Color.BLACK;
	}
	
	/**
	 * The stored list has one entry per element of carouselItems: its slot in the included order,
	 * or -1 if excluded. For items A,B,C, "1,-1,0" gives ordered [C, A] and excluded [B].
	 */
	private void orderCarouselItems() {
		drawnItems = new ArrayList<CarouselItem>();
		orderedCarouselItems = new ArrayList<CarouselItem>();
		excludedCarouselItems = new ArrayList<CarouselItem>();
		List<Integer> defaultIntList = new ArrayList<Integer>();
		for(int j = 0;j < carouselItems.length;j++) {
			defaultIntList.add(j);
		}
		String defaultList = getCommaDelimitedStringFromIntList(defaultIntList);
		SharedPreferences sharedPrefs = getContext().getSharedPreferences("SERGE", 0);
		String savedList = sharedPrefs.getString("CAROUSEL_ORDER", defaultList);
		List<Integer> savedIntList = getIntListFromCommaDelimitedString(savedList);
		// A stored list of another length no longer lines up with carouselItems, so the identity
		// order 0..n-1 is used instead.
		if(savedIntList.size() != defaultIntList.size()) {
			savedIntList = defaultIntList;
		}
		int includedCount = 0;
		for(int i : savedIntList) {
			if(i != -1) {
				includedCount++;
			} 
		}
		CarouselItem[] includedArray = new CarouselItem[includedCount];
		// Each included item is written into its saved slot, building the order by index rather
		// than by iteration order.
		for(int i = 0;i < carouselItems.length;i++) {
			int index = savedIntList.get(i);
			if(index != -1) 
				includedArray[index] = carouselItems[i];
		}
		for(CarouselItem ci : includedArray) {
			orderedCarouselItems.add(ci);
		}
		// Excluded items are whatever remains of carouselItems after removing the included ones.
		excludedCarouselItems.addAll(Arrays.asList(carouselItems));
		excludedCarouselItems.removeAll(orderedCarouselItems);			
	}
	
	/**
	 * Writes the inverse of the ordered lists: for each item in carouselItems order, its index in
	 * includedItems (matched by id) or -1 if it is found in excludedItems. An item found in
	 * neither list adds no entry, so the next load falls back to the default order. The method
	 * then saves with commit and rebuilds the ordered lists.
	 */
	public void saveCarouselItemOrder(List<CarouselItem> includedItems, List<CarouselItem> excludedItems, Context context) {
		List<Integer> finalList = new ArrayList<Integer>();
		for(CarouselItem ci : carouselItems) {
			for(int i = 0;i < includedItems.size();i++) {
				if(includedItems.get(i).getId() == ci.getId()) {
					finalList.add(i);
				}
			}
			for(int i = 0;i < excludedItems.size();i++) {
				if(excludedItems.get(i).getId() == ci.getId()) {
					finalList.add(-1);
				}
			}
			
		}
		String finalString = getCommaDelimitedStringFromIntList(finalList);
		SharedPreferences sharedPrefs = context.getSharedPreferences("SERGE", 0);
		sharedPrefs.edit().putString("CAROUSEL_ORDER", finalString).commit();
		orderCarouselItems();
	}
	
	public List<CarouselItem> getExcludedCarouselItems() {
		return excludedCarouselItems;
	}
	
	public List<CarouselItem> getIncludedCarouselItems() {
		return orderedCarouselItems;
	}
	
	/**
	 * Converts a List&lt;Integer&gt; into a comma delimited String
	 * @param list of Integers
	 * @return a comma delimited String
	 */
	private String getCommaDelimitedStringFromIntList(List<Integer> list) {
		String returnString = "";
		for(int i = 0;i < list.size();i++) {
			// For [2,-1,0] this builds "2,-1,0", with no trailing comma.
			returnString += list.get(i);
			if(i != list.size()-1) {
				returnString += ",";
			}
		}
		return returnString;
	}
	
	/**
	 * Converts a comma delimited string into List&lt;Integer&gt;
	 * @param string The comma delimited string to be converted
	 * @return List&lt;Integer> extracted from the passed in string
	 */
	private List<Integer> getIntListFromCommaDelimitedString(String string) {
		List<Integer> returnList = new ArrayList<Integer>();
		String[] stringArr = string.split(",");
		for(String s : stringArr) {
			returnList.add(Integer.valueOf(s));
		}
		return returnList;
	}

	public int getMargin() {
		return margin;
	}

	/**
	 * Each item is sized at height*2 by height, which is the item width the thread and the touch
	 * hit-testing also assume.
	 */
	public void setMargin(int margin) {
		this.margin = margin;
		for(CarouselItem ci : carouselItems) {
			ci.setDimensions(thisHeight*2, thisHeight, margin);
		}
	}

	/**
	 * The items are sized with the current height, which is 0 until surfaceChanged; surfaceChanged
	 * sizes them again.
	 */
	public void setCarouselItems(CarouselItem[] carouselItems) {
		this.carouselItems = carouselItems;
		orderCarouselItems();
		for(CarouselItem ci : carouselItems) {
			ci.setDimensions(thisHeight*2, thisHeight, margin);
		}
	}

	/**
	 * Probes the surface by locking and posting a canvas. If it is usable and sized,
	 * currentPosition is set so that item index sits centred on middle. Example: height 100
	 * (itemWidth 200), middle 240, index 1 gives 240 - (400 - 100) = -60, so the item spans
	 * 140..340 with its centre at 240. The new thread starts with zero velocity, so it enters
	 * parking at once.
	 */
	public void parkItem(int index) {
		boolean lockable = false;
		synchronized(holder) {
			Canvas dummyCanvas = holder.lockCanvas(null);
			if(dummyCanvas != null) {
				holder.unlockCanvasAndPost(dummyCanvas);
				lockable = true;
			}
		}
		if(thisHeight != 0 && lockable) {
			float newIndex = index;
			float itemWidth = thisHeight*2f;
			int offset = (int) (middle - (((newIndex+1)*itemWidth) - (itemWidth/2f)));
			currentPosition = offset;
			useVelocity = true;
			kirby = new CarouselThread(holder);
			kirby.start();

		} else {
			// The request is kept until surfaceChanged reports a size.
			parkOnReady = true;
			parkOnReadyIndex = index;
		}
	}

	/**
	 * Picks the index to park on. After restoreFromBundle it is the position of the saved id (0 if
	 * the id is absent). With forceDefault, or when nothing has parked yet, it is the last item
	 * flagged isDefaultPark (0 if none is flagged). Otherwise it is the last parked item's current
	 * position.
	 */
	public void wakeup(boolean forceDefault) {
		int index = 0;
		if(parkFromSaved) {
			for(int j = 0;j < orderedCarouselItems.size();j++) {
				if(orderedCarouselItems.get(j).getId() == savedParkId) {
					index = j;
				}
			}
			parkFromSaved = false;
		} else {
			// Clearing drawnItems makes the next thread rebuild it from orderedCarouselItems, so
			// the chosen index matches drawnItems.
			if(drawnItems != null)
				drawnItems.clear();
			if(forceDefault || parkedItem == null) {
				for(int j = 0;j < orderedCarouselItems.size();j++) {
					CarouselItem ci = orderedCarouselItems.get(j);
					boolean isDefault = ci.isDefaultPark();
					if(isDefault) {
						index = j;
					}
				}
			} else {
				index = orderedCarouselItems.indexOf(parkedItem);
			}
		}
		parkItem(index);
	}

	public void saveStateToBundle(Bundle bundle) {
		// Only the parked item's id is kept; restoreFromBundle sets a flag that the next wakeup
		// call consumes.
		bundle.putInt(BUNDLE_PARK_ID, savedParkId);
	}

	public void restoreFromBundle(Bundle bundle) {
		parkFromSaved = true;
		savedParkId = bundle.getInt(BUNDLE_PARK_ID);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		if(backgroundDrawable != null) {
			try {
				// A drawable that is not a BitmapDrawable throws ClassCastException here, which is
				// swallowed and leaves the background image unchanged.
				backgroundBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) backgroundDrawable).getBitmap(), width, height, true);
			} catch(Exception e) {}
		}
		thisHeight = height;
		thisWidth = width;
		// middle is the horizontal centre where items park and the arrow points.
		if(width > 0)
			middle = thisWidth/2;
		for(CarouselItem ci : carouselItems) {
			ci.setDimensions(height*2, height, margin);
		}
		if(drawnItems != null)
			drawnItems.clear();
		if(parkOnReady) {
			parkItem(parkOnReadyIndex);
			parkOnReady = false;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(kirby != null) {
			kirby.killThread();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		switch(event.getAction()) {
		// Each press starts a fresh thread with useVelocity false, so it measures finger speed
		// from frame-to-frame movement.
		case MotionEvent.ACTION_DOWN:
			defuseLongClickTimeBomb = false;
			armLongClickTimeBomb();
			if(kirby != null) {
				kirby.killThread();
			}
			kirby = new CarouselThread(holder);
			kirby.start();
			useVelocity = false;
			aboveMoveThresh = false;
			lastX = event.getX();
			downTime = System.currentTimeMillis();
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			useVelocity = false;
			float newX = event.getX();
			int dx = (int) (newX - lastX);
			// Until the finger first moves 5 px from the press point, moves are ignored and lastX
			// stays put. Example: moves of 3 px then 6 px leave the strip still, then scroll it 6
			// px. After that, every move scrolls.
			if(aboveMoveThresh || Math.abs(dx) >= moveThresh) {
				if(!aboveMoveThresh) {
					defuseLongClickTimeBomb = true;
					aboveMoveThresh = true;
				}
				currentPosition += dx;
				lastX = newX;
			}
			consumed = true;
			break;
		case MotionEvent.ACTION_UP:
			long upTime = System.currentTimeMillis();
			long timeDiff = upTime - downTime;
			// A hold longer than 500 ms without dragging fires the long-press listener. A still
			// press between 200 and 500 ms is neither a tap nor a long press.
			if(!aboveMoveThresh && timeDiff > longClickThresh && onCarouselLongPressListener != null) {
				onCarouselLongPressListener.onCarouselLongPress(new CarouselLongPressEvent(this));
			}
			defuseLongClickTimeBomb = true;
			if(!aboveMoveThresh && timeDiff < shortClickThresh) {
				// Tap: this hit test uses the same geometry as drawing. The tapped item's offset
				// from middle goes to doShortClick, and a positive value moves the strip right.
				for(int j = 0;j < drawnItems.size();j++) {
					int itemWidth = thisHeight*2;
					int startX = (j)*itemWidth + currentPosition;
					int endX = startX + itemWidth;
					int middleX = startX + itemWidth/2;
					int middleMiddle = middle - middleX;
					if(startX < event.getX() && endX >= event.getX()) {
						kirby.doShortClick(middleMiddle);
					}
				}
			} else {
				// A drag, or a press made during a fling, hands over to coasting with the last
				// measured velocity.
				if(aboveMoveThresh || fling) {
					fling = false;
					useVelocity = true;
				} else {
					if(kirby != null) {
						kirby.killThread();
					}
					fling = false;
					if(kirby != null) {
						kirby.killThread();
						kirby = new CarouselThread(holder);
					}
				}
			}
			consumed = true;
			break;
		default:
			consumed = super.onTouchEvent(event);
		}
		return consumed;
	}
	
	public CarouselItem getParkedItem() {
		return parkedItem;
	}
	
	/**
	 * Runs on the Handler's thread. parkedItem and savedParkId are set before the listener is
	 * called. An exception from the listener, including the one thrown when none is set, is
	 * swallowed.
	 */
	private void fireParkedListener(CarouselItem parkedItem) {
		savedParkId = parkedItem.getId();
		try {
			this.parkedItem = parkedItem;
			onParkListener.onPark(parkedItem);
		} catch(Exception e) {

		}
	}

	public void setOnParkListener(OnParkListener onParkListener) {
		this.onParkListener = onParkListener;
	}

	public void setOnCarouselLongPressListener(OnCarouselLongPressListener onCarouselLongPressListener) {
		this.onCarouselLongPressListener = onCarouselLongPressListener;
	}

	public static interface OnParkListener extends EventListener {
		public void onPark(CarouselItem parkEvent);
	}

	public static interface OnCarouselLongPressListener extends EventListener {
		public void onCarouselLongPress(CarouselLongPressEvent carouselLongPressEvent);
	}

	private OnParkListener onParkListener = null;
	private OnCarouselLongPressListener onCarouselLongPressListener = null;

	private class CarouselThread extends Thread {
		private boolean running;
		private SurfaceHolder surfaceHolder;
		/**
		 * Pixels per 15 ms frame; its sign gives the direction of travel.
		 */
		private float velocity;
		private float nextVelocity;
		private boolean parking = false;
		private int direction = 1;

		private float position1 = 0;
		private float position2 = 0;

		/**
		 * Each coasting frame multiplies speed by 0.93. Once speed is at or below 8 px per frame
		 * it is held at 8 and parking begins.
		 */
		private float deceleration = 0.93f;
		private float decelerationFloor = 8;

		private int sleepTime = 15;

		public CarouselThread(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
			running = true;
		}

		public void killThread() {
			running = false;
		}

		public void run() {
			// The item width is captured once, so this thread keeps the old width if the surface
			// resizes.
			int itemWidth = thisHeight*2;
			if(orderedCarouselItems.isEmpty()) {
				return;
			}
			if(drawnItems == null) {
				drawnItems = new ArrayList<CarouselItem>();
			}
			// Repeats the ordered items until the strip is at least 1.25 view widths long, so
			// wrapping never shows a gap. With no included items, the thread returns before this.
			while(drawnItems.size()*itemWidth < thisWidth*1.25) {
				drawnItems.addAll(orderedCarouselItems);
			}
			while (running) {
				try {
					sleep(sleepTime);

					velocity = nextVelocity;
					if(useVelocity) {
						nextVelocity = velocity * deceleration;
					} else {
						// While dragging, nextVelocity is the pixels moved during the last frame,
						// so coasting after release starts at the finger's speed.
						nextVelocity = position1 - position2;
					}

					if(useVelocity) {
						if(velocity > 0) {
							direction = 1;
						} else {
							direction = -1;
						}
						// Example: 10 becomes 9.3, then 8.65, then 8.04, then 7.48. That last
						// value is clamped to +8 and parking starts.
						if(Math.abs(velocity) <= decelerationFloor) {
							velocity = direction * decelerationFloor;
							parking = true;
						} else {
							fling = true;
						}
						currentPosition += velocity;
					}

					// Parking looks for the drawn item that straddles middle; parkDistance is
					// middle minus that item's centre.
					if(parking) {
						for(int j = 0;j < drawnItems.size();j++) {
							int startX = (j)*itemWidth + currentPosition;
							int endX = startX + itemWidth;
							int middleX = startX + itemWidth/2;
							if(startX < middle && endX >= middle) {

								final CarouselItem targetItem = drawnItems.get(j);

								int parkDistance = middle - middleX;

								// After a fling, the strip stops only when the item's centre is
								// approaching middle in the direction of travel and is within 8
								// px; it then snaps exactly onto it.
								if(fling) {
									if(direction == 1 && parkDistance > 0) {
										if(Math.abs(parkDistance) <= decelerationFloor) {
											currentPosition += parkDistance;
											velocity = 0;
											nextVelocity = 0;
											running = false;
											useVelocity = false;
											fling = false;
											// Posting sends the park callback to the thread that
											// created the view's Handler rather than this drawing
											// thread.
											handler.post(new Runnable() {
												public void run() {
													fireParkedListener(targetItem);
												}
											});
										}
									} else if(direction == -1 && parkDistance < 0) {
										if(Math.abs(parkDistance) <= decelerationFloor) {
											currentPosition += parkDistance;
											velocity = 0;
											nextVelocity = 0;
											running = false;
											useVelocity = false;
											fling = false;
											handler.post(new Runnable() {
												public void run() {
													fireParkedListener(targetItem);
												}
											});
										}
									}
								} else {
									// Outside a fling (after a tap or a park call), moving away
									// from the centre: adding -2*velocity reverses this frame's
									// step, so the strip moves against direction.
									if(direction == -1 && parkDistance > 0) {
										currentPosition += -2*velocity;
										if(Math.abs(parkDistance) <= decelerationFloor) {
											currentPosition -= parkDistance;
											velocity = 0;
											nextVelocity = 0;
											running = false;
											useVelocity = false;
											fling = false;
											handler.post(new Runnable() {
												public void run() {
													fireParkedListener(targetItem);
												}
											});
										}
									} else if(direction == 1 && parkDistance < 0) {
										currentPosition += -2*velocity;
										if(Math.abs(parkDistance) <= decelerationFloor) {
											currentPosition -= parkDistance;
											velocity = 0;
											nextVelocity = 0;
											running = false;
											useVelocity = false;
											fling = false;
											handler.post(new Runnable() {
												public void run() {
													fireParkedListener(targetItem);
												}
											});
										}
									} else {
										// Already heading toward the centre: the strip snaps once
										// it is within the floor distance.
										if(Math.abs(parkDistance) <= decelerationFloor) {
											currentPosition += parkDistance;
											velocity = 0;
											nextVelocity = 0;
											running = false;
											useVelocity = false;
											fling = false;
											handler.post(new Runnable() {
												public void run() {
													fireParkedListener(targetItem);
												}
											});
										}
									}
								}

							}
						}
					}

					Canvas canvas = null;
					try {
						// Synchronizes on the same holder object as the lock probe in parkItem.
						synchronized(surfaceHolder) {
							canvas = surfaceHolder.lockCanvas(null);
							// A null canvas means the surface is gone, and the thread ends.
							if(canvas == null) {
								return;
							}
							canvas.drawColor(background);
	
							if(backgroundBitmap != null) {
								canvas.drawBitmap(backgroundBitmap, 0, 0, new Paint());
							}
							// When the left edge passes 0, the last item moves to the front and
							// the position shifts back one width. position1 moves by the same
							// amount so the velocity measurement sees no jump.
							while(currentPosition > 0) {
								CarouselItem ci = drawnItems.remove(drawnItems.size()-1);
								drawnItems.add(0, ci);
								position1 -= itemWidth;
								currentPosition -= itemWidth;
							}
							// Keeps the strip's right edge at or beyond the view's right edge.
							// Example: 4 items of 200 px in a 480 px view give a bound of -320, so
							// -330 rotates the first item to the end and becomes -130.
							while(currentPosition < (drawnItems.size()*itemWidth - thisWidth)*-1) {
								position1 += itemWidth;
								currentPosition += itemWidth;
								CarouselItem ci = drawnItems.remove(0);
								drawnItems.add(ci);
							}
							for(int i = 0;i < drawnItems.size();i++) {
								CarouselItem floatDrawable = drawnItems.get(i);
								float pixelsFromLeft = (i)*itemWidth + currentPosition;
								canvas.translate(pixelsFromLeft, 0);
								floatDrawable.draw(canvas);
								canvas.translate(-pixelsFromLeft, 0);
							}
							Paint arrowPaint = new Paint();
							arrowPaint.setAntiAlias(true);
							arrowPaint.setColor(Color.BLACK);
							Path path = new Path();
							// A 14 px wide, 12 px tall triangle at the bottom centre marks the
							// park point.
							path.moveTo(middle-7, thisHeight);
							path.lineTo(middle, thisHeight-12);
							path.lineTo(middle+7, thisHeight);
							path.close();
							canvas.drawPath(path, arrowPaint);
							// Records this frame's position for the next frame's velocity
							// estimate.
							position2 = position1;
							position1 = currentPosition;
						}
					} finally {
						if (canvas != null) {
							surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				} catch (InterruptedException e) {
					running = false;
					return;
				}
			}
		}

		/**
		 * Finds a launch speed whose decay covers the distance. Working outward from the floor, vn
		 * = 0.8/0.93^n grows and is summed until the sum reaches |distance|, and the last vn
		 * becomes the speed with distance's sign. Example: distance 2 gives 0.8, then 0.86 (sum
		 * 1.66), then 0.925 (sum 2.59), so the speed is 0.925. A distance of 0 causes an integer
		 * division by zero, which is caught, so nothing moves.
		 */
		public void doShortClick(int distance) {
			try {
				float xn = 0;
				int n = 0;
				float vn = 0;
				while(xn < Math.abs(distance)) {
					vn = (float) (0.10 * decelerationFloor/Math.pow(deceleration, n));
					xn += vn;
					n++;
				}
				nextVelocity = Math.abs(distance)/distance*vn;
				velocity = nextVelocity;
				useVelocity = true;
			} catch(Exception e) {

			}
		}
	}

	public class CarouselLongPressEvent extends EventObject {
		public CarouselLongPressEvent(Object source) {
			super(source);
		}
	}
	
	/**
	 * Runs on the Timer's thread 500 ms after a press and vibrates for 75 ms only if no drag or
	 * release has happened by then.
	 */
	private class LongClickTimeBomb extends TimerTask {
		public void run() {
			if(!defuseLongClickTimeBomb) {
				if(enableVibrate) {
					Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(75);
				}
			}
		}
	}
	
	private void armLongClickTimeBomb() {
		TimerTask animationRoutine = new LongClickTimeBomb();
		// Each press creates a new non-daemon Timer for this single task.
		Timer timer = new Timer(false);
		timer.schedule(animationRoutine, longClickThresh);		
	}

	public void setEnableVibrate(boolean enableVibrate) {
		this.enableVibrate = enableVibrate;
	}
	
	public void setBackgroundColor(int color) {
		this.background = color;
		// Choosing a colour drops any background image.
		backgroundDrawable = null;
		backgroundBitmap = null;
	}
	
	public int getBackgroundColor() {
		return background;
	}
	
	public void setBackgroundDrawable(Drawable drawable) {
		backgroundDrawable = drawable;
		// If the view has no size yet, scaling waits for surfaceChanged. A drawable that is not a
		// BitmapDrawable is skipped through the caught exception.
		if(thisWidth > 0) {
			try {
				Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
				backgroundBitmap = Bitmap.createScaledBitmap(bitmap, thisWidth, thisHeight, true);
			} catch(Exception e) {}
		}
	}

}
