package com.rentatix.rentatix.ui;

import android.app.Activity;
import android.view.Window;

import com.rentatix.rentatix.R;

/**
 * Gives an activity the rentatix title bar.
 */
public final class ApplicationTheme {

	private ApplicationTheme() {
	}

	/**
	 * Must be called before setContentView, because window features can only be requested before
	 * the window's decor is built.
	 */
	public static void setTitleBarTheme(Activity activity) {
		// The theme is set first so that the decor built further down already uses the custom
		// title style.
		activity.setTheme(R.style.rentatix_Theme_CustomTitleTheme);
		// This has to come before the decor is built, or the window rejects the feature request.
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The window takes the title layout only once its decor exists, so the decor is built
		// now; setContentView then fills the content area below the title.
		activity.getWindow().getDecorView();
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.rentatix_titlebarlayout);
	}
}
