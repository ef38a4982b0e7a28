/*
 * Builds a video player view that stacks a centred video, a bottom-right buy button, a top-right
 * preview panel and a curtain that slides in from the right edge. When the video is prepared, the
 * view records the video's pixel size, starts playback and notifies the started listener. A
 * touch-down on the video is scaled into video pixel coordinates and checked against each
 * hotspot's ranges for both area and playback time. The first match becomes the current hotspot
 * and reveals its preview image, price and the buy button, and pressing buy hands that hotspot to
 * the chosen listener. Hotspots must be supplied through setHotspotts before the video is touched,
 * and playback begins after playUrl.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Iterator;
import java.util.List;

public class HotspotPlayer extends RelativeLayout {

	/**
	 * CLOSING and OPENING last only while an animation runs, and a curtain tap during either of
	 * them does nothing.
	 */
	public enum HOTSPOT_CURTAIN_STATE {
		CLOSED, OPEN, CLOSING, OPENING;
	};

	private OnPlayerStartedListener onPlayerStartedListener;

	public void setOnPlayerStartedListener(
			OnPlayerStartedListener onPlayerStartedListener) {
		this.onPlayerStartedListener = onPlayerStartedListener;
	}

	/**
	 * Read and written by AnimateCurtainTask on its background thread, and initialised to CLOSED
	 * in setStuff to match the curtain's starting margin.
	 */
	private HOTSPOT_CURTAIN_STATE curtainState;
	private HotspotVideoView videoView;
	private HotspotCurtain hotspotCurtain;
	private Button buyButton;
	private LinearLayout previewLayout;
	private ImageView previewImage;
	private TextView priceText;
	private List<Hotspot> hotspots;
	/**
	 * Set by the most recent hotspot hit and still set after hideDetail; this is what the buy
	 * button reports.
	 */
	private Hotspot currentHotspotShown;
	private OnHotspotChosenListener onHotspotChosenListener;
	/**
	 * The video's own pixel size, filled in onPrepared and used to scale touch coordinates from
	 * view space into video space.
	 */
	private float videoWidth;
	private float videoHeight;

	/**
	 * Slides the curtain by stepping its right margin between -70dp (closed) and 0 (open) by 3
	 * pixels every 12 ms. Each margin goes through publishProgress so the layout change happens on
	 * the UI thread. Example: at density 2 the width is 140, so opening publishes -140, -137, … -2
	 * (47 steps, about 564 ms) and then the final 0.
	 */
	private class AnimateCurtainTask extends AsyncTask<Void, Integer, Void> {

		private static final int INCREMENT = 3;
		private static final int SLEEP = 12;

		@Override
		protected Void doInBackground(Void... params) {
			int finalRightMargin;
			int currentRightMargin;
			// Must equal the 70dp offset that setStuff gives the curtain, so the closed position
			// lines up.
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
							.getDisplayMetrics());

			switch (curtainState) {
			case CLOSED:
				// The state is switched before the loop, so a second tap during the slide falls
				// into the no-op case.
				curtainState = HOTSPOT_CURTAIN_STATE.OPENING;
				currentRightMargin = -width;
				finalRightMargin = 0;
				while (currentRightMargin < finalRightMargin) {
					publishProgress(currentRightMargin);
					currentRightMargin += INCREMENT;
					try {
						Thread.sleep(SLEEP);
					} catch (InterruptedException e) {
						// On interrupt the loop jumps to the end value, so the curtain still lands
						// fully open or closed and the state still reaches OPEN or CLOSED.
						currentRightMargin = finalRightMargin;
						break;
					}
				}
				currentRightMargin = finalRightMargin;
				publishProgress(currentRightMargin);
				curtainState = HOTSPOT_CURTAIN_STATE.OPEN;
				break;
			case OPEN:
				curtainState = HOTSPOT_CURTAIN_STATE.CLOSING;
				currentRightMargin = 0;
				finalRightMargin = -width;
				while (currentRightMargin > finalRightMargin) {
					publishProgress(currentRightMargin);
					currentRightMargin -= INCREMENT;
					try {
						Thread.sleep(SLEEP);
					} catch (InterruptedException e) {
						currentRightMargin = finalRightMargin;
						break;
					}
				}
				currentRightMargin = finalRightMargin;
				publishProgress(currentRightMargin);
				curtainState = HOTSPOT_CURTAIN_STATE.CLOSED;
				break;
			case CLOSING:
			case OPENING:
				break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread; setting the params again makes the layout apply the new
			// margin.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hotspotCurtain
					.getLayoutParams();
			lp.rightMargin = values[0];
			hotspotCurtain.setLayoutParams(lp);
			super.onProgressUpdate(values);
		}

	}

	public interface OnPlayerStartedListener {
		public void onPlayerStart();
	}

	public interface OnHotspotChosenListener {
		public void onHotspotChosen(Hotspot hotspot);
	}

	private class HotspotVideoView extends VideoView {

		public HotspotVideoView(Context context) {
			super(context);
			setStuff(context);
		}

		public HotspotVideoView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setStuff(context);
		}

		public HotspotVideoView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			setStuff(context);
		}

		private void setStuff(Context context) {

		}

		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			// Only ACTION_DOWN is handled here; any touch not taken by a hotspot goes to the
			// default handling.
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				Hotspot h;
				Hotspot.HotspotRange hr;
				// Example: a 1920x1080 video shown in a 1080x607 view, touched at x=540, maps to
				// 540*1920/1080 = 960. The area bounds are inclusive on all four sides, and the
				// time range is inclusive in milliseconds.
				int videoTime = videoView.getCurrentPosition();
				float viewHeight = videoView.getHeight();
				float viewWidth = videoView.getWidth();
				// map the touch point from view coordinates to video coordinates
				float translatedX = motionEvent.getX() * videoWidth / viewWidth;
				float translatedY = motionEvent.getY() * videoHeight
						/ viewHeight;
				for (Iterator<Hotspot> iteratorHotspot = hotspots
						.iterator(); iteratorHotspot.hasNext();) {
					h = iteratorHotspot.next();
					for (Iterator<Hotspot.HotspotRange> iteratorRanges = h
							.getRanges().iterator(); iteratorRanges.hasNext();) {
						hr = iteratorRanges.next();
						if (translatedX >= hr.getArea().left
								&& translatedX <= hr.getArea().right
								&& translatedY >= hr.getArea().top
								&& translatedY <= hr.getArea().bottom) {
							// A touch inside the area but outside the time range keeps scanning
							// the remaining ranges and hotspots.
							if (videoTime >= hr.getStartTime()
									&& videoTime <= hr.getEndTime()) {
								currentHotspotShown = h;
								previewLayout.setVisibility(View.VISIBLE);
								buyButton.setVisibility(View.VISIBLE);
								previewImage.setImageBitmap(h.getPreviewBitmap());
								priceText.setText(h.getPrice());
								// Consuming the event skips the VideoView's default touch handling
								// for a hit.
								return true;
							}
						}
					}
				}
			}
			// Misses and all actions other than ACTION_DOWN fall through to VideoView's normal
			// handling.
			return super.onTouchEvent(motionEvent);
		}
	}

	public HotspotPlayer(Context context) {
		super(context);
		setStuff(context);
	}

	public HotspotPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}

	public HotspotPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}

	/**
	 * Children are added in drawing order (video, buy button, preview panel, then the curtain
	 * last) so the curtain draws over the rest. The detail views are hidden at the end, until a
	 * hotspot hit shows them.
	 */
	private void setStuff(Context context) {
		Log.i("MARK", "init player");
		int pixMargin10 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		int pixMargin5 = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics());

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView = new HotspotVideoView(context);
		videoView.setId(2);
		videoView.setMediaController(new MediaController(context));
		addView(videoView, lp);
		// The size is stored before start() so touch scaling has real values. Playback starts
		// automatically once a URL set by playUrl is prepared.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				mp.start();
				if (onPlayerStartedListener != null) {
					onPlayerStartedListener.onPlayerStart();
				}
			}
		});
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.bottomMargin = pixMargin10;
		lp.rightMargin = pixMargin10;
		buyButton = new Button(context);
		addView(buyButton, lp);
		buyButton.setText("Buy now");
		// The button only becomes visible after a hotspot hit, which is also when
		// currentHotspotShown is set.
		buyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onHotspotChosenListener != null) {
					onHotspotChosenListener.onHotspotChosen(currentHotspotShown);
				}
			}
		});
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.topMargin = pixMargin10;
		lp.rightMargin = pixMargin10;
		previewLayout = new LinearLayout(context);
		// ARGB colour: black with alpha 0x80, about half transparent.
		previewLayout.setBackgroundColor(0x80000000);
		previewLayout.setOrientation(LinearLayout.VERTICAL);
		addView(previewLayout, lp);
		int previewDimenPix = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics());
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
				previewDimenPix, previewDimenPix);
		ll_lp.gravity = Gravity.CENTER_HORIZONTAL;
		ll_lp.leftMargin = pixMargin5;
		ll_lp.topMargin = pixMargin5;
		ll_lp.rightMargin = pixMargin5;

		previewImage = new ImageView(context);
		previewLayout.addView(previewImage, ll_lp);

		ll_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll_lp.leftMargin = pixMargin5;
		ll_lp.rightMargin = pixMargin5;
		ll_lp.bottomMargin = pixMargin5;
		ll_lp.gravity = Gravity.CENTER_HORIZONTAL;

		priceText = new TextView(context);
		priceText.setGravity(Gravity.CENTER_HORIZONTAL);
		previewLayout.addView(priceText, ll_lp);

		int width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
						.getDisplayMetrics());
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		// curtain starts pushed off the right edge
		lp.rightMargin = -width;
		// Must agree with the -width margin above, because the animation chooses its direction
		// from this state.
		curtainState = HOTSPOT_CURTAIN_STATE.CLOSED;
		hotspotCurtain = new HotspotCurtain(context);
		addView(hotspotCurtain, lp);
		hotspotCurtain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task for each tap, because an AsyncTask instance can be executed only
				// once.
				new AnimateCurtainTask().execute((Void)null);
			}
		});
		
		previewLayout.setVisibility(View.GONE);
		buyButton.setVisibility(View.GONE);

	}

	/**
	 * Keeps the caller's list reference, which is iterated on every touch-down.
	 */
	public void setHotspotts(List<Hotspot> hotspots) {
		this.hotspots = hotspots;
	}

	public void hideDetail() {
		previewLayout.setVisibility(View.GONE);
		buyButton.setVisibility(View.GONE);
	}

	/**
	 * The button and the preview panel are always shown and hidden together, so the button's
	 * visibility stands for both.
	 */
	public boolean isDetailVisible() {
		if (buyButton.getVisibility() == View.VISIBLE) {
			return true;
		}
		return false;
	}

	/**
	 * Only starts preparing the video; playback and the started callback follow in onPrepared.
	 */
	public void playUrl(String url) {
		Log.i("MARK", "playing url");
		videoView.setVideoURI(Uri.parse(url));
	}

	public void pause() {
		videoView.pause();
	}

	public void resume() {
		videoView.resume();
	}

	public void setOnHotspotChosenListener(
			OnHotspotChosenListener onHotspotChosenListener) {
		this.onHotspotChosenListener = onHotspotChosenListener;
	}

}
