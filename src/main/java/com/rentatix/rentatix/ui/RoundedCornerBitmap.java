package com.rentatix.rentatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Copies of bitmaps with rounded corners, for thumbnails and previews.
 */
public final class RoundedCornerBitmap {
	/**
	 * This radius is in pixels of the result and is not scaled by screen density.
	 */
	private static final int THUMBNAIL_RADIUS = 10;

	private RoundedCornerBitmap() {
	}

	/**
	 * @param bm The picture, or null.
	 * @param width The width of the result in pixels.
	 * @param height The height of the result in pixels.
	 * @param recycleSource Whether bm is a throwaway copy that can be freed once drawn.
	 * @return bm cropped about its centre to the aspect of width by height, scaled to that size
	 *         and rounded; null when bm is null.
	 */
	public static Drawable getDrawableForContextWithSize(Context context, Bitmap bm, int width, int height, boolean recycleSource) {
		if (bm == null) {
			return null;
		}
		// For a 400x200 bm and a 100x100 result: scale is max(0.25, 0.5) = 0.5, so the source part
		// is 200x200 at left 100, top 0.
		final float scale = Math.max((float) width / bm.getWidth(), (float) height / bm.getHeight());
		final int srcWidth = Math.round(width / scale);
		final int srcHeight = Math.round(height / scale);
		final int left = (bm.getWidth() - srcWidth) / 2;
		final int top = (bm.getHeight() - srcHeight) / 2;
		final Bitmap rounded = drawRounded(bm, new Rect(left, top, left + srcWidth, top + srcHeight), width, height, THUMBNAIL_RADIUS);
		// Recycling has to wait until drawRounded has read bm.
		if (recycleSource) {
			bm.recycle();
		}
		return new BitmapDrawable(context.getResources(), rounded);
	}

	/** @return a same-sized copy of bitmap with corners of the given radius; null when bitmap is null. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null) {
			return null;
		}
		return drawRounded(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), radius);
	}

	private static Bitmap drawRounded(Bitmap source, Rect sourceRect, int width, int height, int radius) {
		// ARGB_8888 keeps the corners outside the rounded shape transparent.
		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// This opaque rounded shape is the mask the picture is clipped to below.
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		// Only the pixels inside the rounded shape just drawn take the picture.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, sourceRect, new Rect(0, 0, width, height), paint);
		return output;
	}
}
