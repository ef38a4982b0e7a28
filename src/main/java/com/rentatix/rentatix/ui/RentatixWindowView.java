package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;

/**
 * Root view of the rentatix screens (id rentatix_container). It shows its title in the title bar
 * that ApplicationTheme puts in the window.
 */
public class RentatixWindowView extends LinearLayout {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/** The background the layout gives this view; 0 when it gives none or only a colour. */
	private final int backgroundResource;

	public RentatixWindowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A plain colour or no background gives 0, and rotateBackground then leaves the background
		// alone. attrs must not be null here.
		backgroundResource = attrs.getAttributeResourceValue(ANDROID_NS, "background", 0);
	}

	public void setTitle(String title) {
		// The title bar is in the window decor outside this view, so it is looked up from the root
		// view. Without ApplicationTheme it is absent and nothing happens.
		final TextView titleText = (TextView) getRootView().findViewById(R.id.rentatix_titleBarText);
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	public void removeTitleBar() {
		final View titleBar = getRootView().findViewById(R.id.rentatix_titleBarContainer);
		if (titleBar != null) {
			// The window's title frame keeps its height even when empty, so the frame goes too.
			((View) titleBar.getParent()).setVisibility(GONE);
		}
	}

	/**
	 * Loads the background again, so that the variant for the current orientation shows after a
	 * configuration change the activity handles itself.
	 */
	public void rotateBackground() {
		if (backgroundResource != 0) {
			setBackgroundDrawable(getResources().getDrawable(backgroundResource));
		}
	}
}
