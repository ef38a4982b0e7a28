/*
 * Shows a register prompt whose button opens the login screen, then routes on the login result. A
 * successful login opens the happening-creation flow if the starting intent came from tracking,
 * and the tab bar otherwise. When either of those returns, this screen passes their result code on
 * and finishes. HAS_TITLE controls whether its own title bar is shown, so it can sit inside a tab
 * without a second title.
 */
package com.rentatix.rentatix.channellist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.rentatix.rentatix.LoginActivity;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.happeningcreator.SelectAugmentationActivity;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;

public class RegisterActivity extends Activity {

	private static final int DONE_LOGIN = 20;
	public static final String IS_FROM_TRACKING = "isFromTrackingActivity";
	public static final String HAS_TITLE = "hasTitle";
	private static final int REQUEST_NEW_HAPPENNING = 30;
	private static final int RELOAD_CHANNELS = 40;
	private RentatixWindowView windowView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationTheme.setTitleBarTheme(this);
		this.setContentView(R.layout.rentatix_mychannelguesttab);
		windowView = (RentatixWindowView)findViewById(R.id.rentatix_container);
		// Defaults to true, so only callers that pass false, such as the tab bar, lose the title
		// bar.
		if (!this.getIntent().getBooleanExtra(HAS_TITLE, true)) {
			windowView.removeTitleBar();
		} else {
			windowView.setTitle("Register");
		}
		Button btn = (Button)findViewById(R.id.rentatix_register_button);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent loginIntent = new Intent(RegisterActivity.this, LoginActivity.class);
				startActivityForResult(loginIntent, DONE_LOGIN);
			}
		});
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Any login result other than cancelled counts as success.
		if (requestCode == DONE_LOGIN && resultCode != LoginActivity.RESULT_LOGIN_CANCELLED) {
			if (this.getIntent().getBooleanExtra(IS_FROM_TRACKING, false)) {
				Intent intent = new Intent(this, SelectAugmentationActivity.class);
				startActivityForResult(intent, REQUEST_NEW_HAPPENNING);
			} else {
				Intent intent = new Intent(this, ChannelsTabBar.class);
				startActivityForResult(intent, RELOAD_CHANNELS);
			}
		} else if (requestCode == DONE_LOGIN && resultCode == LoginActivity.RESULT_LOGIN_CANCELLED) {
			if (this.getIntent().getBooleanExtra(IS_FROM_TRACKING, false)) {
				this.setResult(RESULT_CANCELED);
				this.finish();
			}
		} else {
			// Results from the screens opened above arrive here, and their result code is handed
			// back to whoever started this one.
			this.setResult(resultCode);
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		windowView.rotateBackground();
		super.onConfigurationChanged(newConfig);
	}
	
}
