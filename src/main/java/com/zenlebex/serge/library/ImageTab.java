/*
 * Shows one image downloaded from a URL and stretched to fill the view, with a small spinner and
 * "Loading..." strip at the bottom centre meanwhile. The constructor only builds the views; show()
 * starts a background task that fetches and decodes the bitmap. Back on the UI thread, that task
 * hides the loading strip and sets the image, so a failed download leaves an empty image with the
 * strip gone.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageTab extends RelativeLayout {
	private LinearLayout loadingBar;
	private String url;
	private ImageView imageView;

	public ImageTab(Context context, String url) {
		super(context);
		this.url = url;
		imageView = new ImageView(context);
		loadingBar = new LinearLayout(context);
		loadingBar.setId(2);
		buildLoadingBar();
		LayoutParams imageViewLP = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		LayoutParams loadingBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		loadingBarLp.addRule(ALIGN_PARENT_BOTTOM);
		loadingBarLp.addRule(CENTER_HORIZONTAL);
		addView(imageView, imageViewLP);
		addView(loadingBar, loadingBarLp);

	}

	/**
	 * doInBackground runs off the UI thread; onPostExecute runs on it, and it hides the bar even
	 * when the result is null.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			loadingBar.setVisibility(View.GONE);
			imageView.setImageBitmap(result);
			super.onPostExecute(result);
		}

	}

	private void buildLoadingBar() {
		LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
				pixFromDp(20), pixFromDp(20));
		ll_lp.topMargin = pixFromDp(5);
		ll_lp.bottomMargin = pixFromDp(5);
		ll_lp.leftMargin = pixFromDp(5);
		ll_lp.rightMargin = pixFromDp(5);
		ProgressBar pb = new ProgressBar(getContext());
		loadingBar.addView(pb, ll_lp);

		ll_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ll_lp.gravity = Gravity.CENTER_VERTICAL;
		TextView text = new TextView(getContext());
		text.setText("Loading...");
		loadingBar.addView(text, ll_lp);

	}

	/**
	 * Each call starts a fresh download of the same URL.
	 */
	public void show() {
		new LoadImageTask().execute((Void) null);
	}

	/**
	 * Connection or stream failures are printed and skipped, and any Error thrown while decoding
	 * is swallowed, so callers get null for a failed image.
	 */
	static Bitmap getBitmap(String url) {
		InputStream is = null;
		try {
			URL address = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) address
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Error e) {
		}
		return bitmap;

	}

	/**
	 * Converts density-independent pixels to pixels, truncating the fraction; for example, 20 at
	 * density 1.5 gives 30.
	 */
	private int pixFromDp(int pix) {
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pix,
				getResources().getDisplayMetrics());
		return (int) dp;
	}
}
