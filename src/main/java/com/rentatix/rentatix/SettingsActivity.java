/*
 * Shows the current username in bold and enables exactly one of the sign-in and sign-off buttons,
 * depending on whether the data manager reports a logged-on user. Both buttons open LoginActivity,
 * and sign-off first logs out.
 */
package com.rentatix.rentatix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentatix.rentatix.application.AppContext;

public class SettingsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rentatix_me);

		final TextView vw = (TextView) findViewById(R.id.rentatix_lblUser);
		String loggedInUser = AppContext.getAppContext().getDataManager().getUsername();
		// The text is stored as a SPANNABLE buffer so that getText can be cast to Spannable and
		// bolded from 0 to its full length.
		vw.setText(loggedInUser, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) vw.getText();
		str.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		boolean LoggedIn = AppContext.getAppContext().getDataManager().isLoggedOn();
		if (LoggedIn == true)
		{
			setButtonState(R.id.rentatix_btnSignIn, false);
			setButtonState(R.id.rentatix_btnSignOff, true);
		}
		else
		{
			setButtonState(R.id.rentatix_btnSignIn,  true); 
			setButtonState(R.id.rentatix_btnSignOff, false);
		}

		final Button signInBtn = (Button) findViewById(R.id.rentatix_btnSignIn);
		signInBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
				startActivity(intent);
			}});

		final Button signOffButton = (Button) findViewById(R.id.rentatix_btnSignOff);
		signOffButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// Logs out before opening the login screen, so LoginActivity starts only after the
				// logout call has returned.
				AppContext.getAppContext().getDataManager().logout();
				Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
				startActivity(intent);
			}});
	}

	/**
	 * Looks up the button by id on each call. The id must belong to a Button in the rentatix_me
	 * layout.
	 */
	public void setButtonState(int buttonID, boolean enabled)
	{
		Button btn = (Button) findViewById(buttonID);

		btn.setEnabled(enabled);
	}
}
