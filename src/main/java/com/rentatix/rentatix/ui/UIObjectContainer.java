/*
 * RelativeLayout that is visible by default in a view stack. hide uses GONE, so while hidden it
 * takes no layout space.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.rentatix.rentatix.interfaces.StackableView;

public class UIObjectContainer extends RelativeLayout implements 
        StackableView {

	
	public UIObjectContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UIObjectContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UIObjectContainer(Context context) {
		super(context);
	}

	@Override
	public int getDefaultVisibility() {
		return VISIBLE;
	}

	@Override
	public void hide() {
		setVisibility(GONE);
	}

	@Override
	public void show() {
		setVisibility(VISIBLE);
	}

	
}
