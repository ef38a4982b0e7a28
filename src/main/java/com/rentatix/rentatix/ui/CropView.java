package com.rentatix.rentatix.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.rentatix.rentatix.R;

/**
 * Overlay on the camera picture that marks the part taken as the world picture: a frame around
 * it and a shade over the rest.
 */
public class CropView extends View {
	private final Paint shade = new Paint();
	private final Rect cropRect = new Rect();
	private int[] heightAndTop = null;
	private Drawable frame = null;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shade.setColor(context.getResources().getColor(R.color.rentatix_cropview_background));
	}

	/**
	 * @param heightAndTop The height and the top edge of the marked part, in this view's pixels.
	 *        Until this is called the whole view is marked.
	 */
	public void setMargins(int[] heightAndTop) {
		this.heightAndTop = heightAndTop;
		invalidate();
	}

	public void loadImages(Context context) {
		frame = context.getResources().getDrawable(R.drawable.rentatix_picture_frame);
		invalidate();
	}

	public void unloadImages() {
		frame = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();
		if (heightAndTop == null) {
			cropRect.set(0, 0, width, height);
		} else {
			// heightAndTop[0] is the height and [1] the top edge. For example, {300, 100} marks
			// rows 100 to 400.
			cropRect.set(0, heightAndTop[1], width, heightAndTop[1] + heightAndTop[0]);
		}
		// The marked part always spans the full width, so only the bands above and below it are
		// shaded.
		canvas.drawRect(0, 0, width, cropRect.top, shade);
		canvas.drawRect(0, cropRect.bottom, width, height, shade);
		// The frame shows only between loadImages and unloadImages; the shade is drawn either way.
		if (frame != null) {
			frame.setBounds(cropRect);
			frame.draw(canvas);
		}
	}
}
