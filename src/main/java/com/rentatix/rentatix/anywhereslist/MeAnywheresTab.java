package com.rentatix.rentatix.anywhereslist;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.rentatix.rentatix.R;

/**
 * Activity for the "me" tab item; shows the user label in bold.
 * 
 */
public class MeAnywheresTab extends Activity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rentatix_me);

		TextView labelText = (TextView) findViewById(R.id.rentatix_lblUser);
		// SPANNABLE buffer type is required so getText can be cast to Spannable below.
		labelText.setText("User", TextView.BufferType.SPANNABLE);
		Spannable spannableText = (Spannable) labelText.getText();
		// Bolds the whole label, from 0 to its length.
		spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				spannableText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
