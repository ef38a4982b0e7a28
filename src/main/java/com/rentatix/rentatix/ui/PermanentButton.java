/*
 * A Button that joins view stacking through StackableView yet stays on screen: show() sets it
 * VISIBLE, hide() leaves it unchanged, and its reported default visibility is VISIBLE.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.rentatix.rentatix.interfaces.StackableView;

/**
 * Button which stays visible; hide() does nothing.
 */
public class PermanentButton extends Button implements StackableView {

	public PermanentButton(Context context) {
		super(context);
	}

	public PermanentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PermanentButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * Left empty, so a stacking call to hide this button has no effect and it keeps its current
	 * visibility.
	 */
	@Override
	public void hide() {
	}

	@Override
	public int getDefaultVisibility() {
		return View.VISIBLE;
	}

}
