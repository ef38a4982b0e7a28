/*
 * Supplies TrackingActivity as the content intent that RentatixInitialisationActivity asks for.
 */
package com.rentatix.rentatix;

import android.content.Intent;

import com.rentatix.rentatix.trackingar.TrackingActivity;

public class MainActivity extends RentatixInitialisationActivity {
	
	protected Intent getContentIntent()
	{
		return new Intent(this, TrackingActivity.class);
	}
}
