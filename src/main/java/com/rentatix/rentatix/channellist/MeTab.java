/*
 * Shows the "me" layout and makes the user label bold at runtime by setting it as spannable text
 * and spanning a bold style over all of it.
 */
package com.rentatix.rentatix.channellist;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.rentatix.rentatix.R;

public class MeTab extends Activity {
		/** Called when the activity is first created. */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.rentatix_me);

			//bold the text at runtime
			TextView lblUser = (TextView)this.findViewById(R.id.rentatix_lblUser);
			
			// SPANNABLE buffer type makes getText return a Spannable, which the cast on the next
			// line needs.
			lblUser.setText("User", TextView.BufferType.SPANNABLE);
			Spannable spannable = (Spannable)lblUser.getText();
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			// Exclusive on both ends, so text later inserted at either edge is not bolded.
			spannable.setSpan(boldSpan,0,spannable.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
