/*
 * Frame layout that shows an image downloaded through the app's data manager, with an
 * indeterminate progress bar until the image arrives. setImageUrl starts one download per new URL
 * and cancels the previous job. The job callbacks apply a result only if the job's state still
 * equals currentUrl, which drops late results for older URLs. The view owns currentBitmap and
 * recycles it when it is replaced or when the view detaches. show drops a bitmap that was recycled
 * elsewhere so the URL can load again.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.StackableView;

public class URLLoadingImageView extends FrameLayout implements StackableView {

	private static ALog log = new ALog("imgLoad");
	
	private ImageView imageView;
	private ProgressBar progressBar;
	/**
	 * Stays -1 until the first request, and cancelDownloadJob receives that value if the view
	 * detaches before any download.
	 */
	private int downloadJobId = -1;
	private Bitmap currentBitmap;
	private String currentUrl;

	public URLLoadingImageView(Context context) {
		super(context);
		initComponents(context);
	}

	public URLLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponents(context);
	}

	public URLLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initComponents(context);
	}

	private void initComponents(Context context) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// With attachToRoot set to true, the inflated progress bar and image view become children
		// of this frame.
		inflater.inflate(R.layout.rentatix_loadableimage, this, true);

		progressBar = (ProgressBar) this
				.findViewById(R.id.rentatix_imageLoading);
		progressBar.setIndeterminate(true);
		imageView = (ImageView) this.findViewById(R.id.rentatix_imageLoaded);
	}

	/**
	 * Returns the decoded bitmap, not the rounded copy shown on screen. It is null before loading
	 * finishes and after detach or a failure.
	 */
	public Bitmap getImageBitmap() {
		return currentBitmap;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
			imageView.setImageBitmap(null);
		}
		// Clearing currentUrl makes pending callbacks ignore their results. It also makes the next
		// setImageUrl with the same URL download again.
		currentUrl = null;
		AppContext.getAppContext().getDataManager()
				.cancelDownloadJob(downloadJobId);
		super.onDetachedFromWindow();
	}

	public void setImageUrl(final String url, final ImageLoadingCallback viewCallback,
			final Bitmap initialImage) {
		setImageUrl(url, viewCallback, initialImage, ImageView.ScaleType.FIT_CENTER);
	}
	public void setImageUrl(final String url, final ImageLoadingCallback viewCallback,
			final Bitmap initialImage, ImageView.ScaleType scaleType) {
		// url must be non-null. For a repeated URL no new download starts. If the first download
		// is still running, this viewCallback is never called, and only the one passed with that
		// first request is.
		if (url.equals(currentUrl)) {
			if (currentBitmap != null && viewCallback != null)
				viewCallback.onImageLoaded(currentBitmap);
		} else {
			// initialImage is shown as a placeholder under the progress bar until the download
			// completes.
			imageView.setImageBitmap(initialImage);
			imageView.setScaleType(scaleType);
			progressBar.setVisibility(View.VISIBLE);
			currentUrl = url;
			if (currentBitmap != null) {
				currentBitmap.recycle();
				currentBitmap = null;
			}
			AppContext.getAppContext().getDataManager().cancelDownloadJob(downloadJobId);
			DataManagerCallback callback = new DataManagerCallback() {
				
				@Override
				public void JobComplete(DataManagerJob job, Object results) {
					// job.getState() is compared with currentUrl. A job started for an earlier
					// URL, or one finishing after detach, changes nothing.
					if (currentUrl != null && currentUrl.equals(job.getState())) {
						byte[] imageData = (byte[])results;
						// decodeByteArray returns null for bytes it cannot decode, which sends
						// control to the failure branch below.
						currentBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
						imageView.setImageBitmap(RoundedCornerBitmap.getRoundedCornerBitmap(currentBitmap,10));
						progressBar.setVisibility(View.INVISIBLE);
						if (currentBitmap != null) {
							if (viewCallback != null)
								viewCallback.onImageLoaded(currentBitmap);
						}
						else if (currentBitmap == null) {
							log.error("Error downloading bitmap in job complete");
							// Resetting currentUrl after a failure lets a retry with the same URL
							// download again.
							currentUrl = null;
							if (viewCallback != null)
								viewCallback.onLoadFailed(R.string.rentatix_networkError);
						}
					}
				}
				
				@Override
				public void JobAbandoned(DataManagerJob job) {
					if (currentUrl != null && currentUrl.equals(job.getState())) {
						log.error("Error downloading bitmap: " + job.getFailureMessage());
						currentUrl = null;
						progressBar.setVisibility(View.INVISIBLE);
						if (viewCallback != null)
							viewCallback.onLoadFailed(job.getFailureMessageId());
					}
				}
			};
			// url is also passed as the last argument, which is what the callbacks match against
			// job.getState().
			downloadJobId = AppContext.getAppContext().getDataManager().
				requestAugmentationImageData(callback, url, false, url).jobID;
		}
	}

	public interface ImageLoadingCallback {
		void onImageLoaded(Bitmap imageData);

		void onLoadFailed(int resId);
	}

	@Override
	public int getDefaultVisibility() {
		return INVISIBLE;
	}

	@Override
	public void hide() {
		setVisibility(INVISIBLE);
	}

	@Override
	public void show() {
		// A bitmap recycled by some other holder of getImageBitmap can no longer be drawn.
		// Clearing it and currentUrl forces the next setImageUrl to reload.
		if (currentBitmap != null && currentBitmap.isRecycled()) {
			currentUrl = null;
			currentBitmap = null;
			imageView.setImageBitmap(null);
		}
		setVisibility(VISIBLE);
	}

}
