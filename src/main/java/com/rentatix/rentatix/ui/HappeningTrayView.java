/*
 * A RelativeLayout that takes part in show/hide stacking through StackableView: hide() makes it
 * INVISIBLE, show() makes it VISIBLE, and the default visibility it reports is always VISIBLE.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.rentatix.rentatix.interfaces.StackableView;

/**
 * Tray layout which can be shown and hidden as part of the view stack.
 */
public class HappeningTrayView extends RelativeLayout implements StackableView{

	public HappeningTrayView(Context context) {
		super(context);
	}
	public HappeningTrayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HappeningTrayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public int getDefaultVisibility() {
		return View.VISIBLE;
	}

	@Override
	public void hide() {
		// INVISIBLE rather than GONE, so the hidden tray still keeps its space in the parent
		// layout.
		setVisibility(View.INVISIBLE);		
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}
	
}
