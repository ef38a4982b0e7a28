/*
 * Layout holding the new-channel form; it sets the preview image and reads the title and
 * description fields by their ids.
 */
package com.rentatix.rentatix.happeningcreator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;

public class AddChannelView extends LinearLayout {
	
	public AddChannelView(Context context) {
		super(context);
	}
	
	public AddChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPreviewImage(Drawable drawableImage) {
		ImageView iv = (ImageView) findViewById(R.id.rentatix_preview);
		iv.setImageDrawable(drawableImage);
	}
	
	/**
	 * Returns null for an empty field, so callers test for a title with a null check; text of only
	 * spaces is returned unchanged.
	 */
	public String getTitle() {
		TextView titleText = (TextView)findViewById(R.id.rentatix_title);
		String happeningTitle = titleText.getText().toString();
		
		if(happeningTitle==null || "".equals(happeningTitle)) {
			happeningTitle=null;
		}
		
		return happeningTitle;	
	}
	/**
	 * Applies the same empty-to-null rule as getTitle to the description field.
	 */
	public String getDescription() {
		TextView desc = (TextView)findViewById(R.id.rentatix_description);
		String happeningDescription = desc.getText().toString();
		
		if(happeningDescription==null || "".equals(happeningDescription)) {
			happeningDescription=null;
		}
		
		return happeningDescription;	
	}
}
