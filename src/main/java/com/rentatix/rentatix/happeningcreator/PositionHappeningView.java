/*
 * Container view for the positioning screen that enables or disables its create-happening button.
 */
package com.rentatix.rentatix.happeningcreator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.ui.ViewStackController;

public class PositionHappeningView extends ViewStackController  {

	public PositionHappeningView(Context context) {
		super(context);
	}

	public PositionHappeningView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PositionHappeningView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	/**
	 * Looks the button up on each call, so the layout must contain it or the call fails with a
	 * NullPointerException.
	 */
	public void setIfCreateButtonIsEnabled(boolean enabled) {
		Button createHappeningButton =  (Button) findViewById(R.id.rentatix_createHappeningButton);
		createHappeningButton.setEnabled(enabled);
	}
}
