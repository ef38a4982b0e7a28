/*
 * An ImageView that StackableView callers can show but not hide: show() sets it VISIBLE, hide()
 * does nothing, and the default visibility it reports is always VISIBLE.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.rentatix.rentatix.interfaces.StackableView;

/**
 * ImageView which stays visible; hide() does nothing.
 */
public class PermanentImageView extends ImageView implements StackableView {

	public PermanentImageView(Context context) {
		super(context);
	}

	public PermanentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PermanentImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
	}

	/**
	 * Returns the constant VISIBLE, not the visibility the view was inflated or constructed with.
	 */
	@Override
	public int getDefaultVisibility() {
		return View.VISIBLE;
	}

}
