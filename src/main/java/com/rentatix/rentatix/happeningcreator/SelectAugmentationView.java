/*
 * Layout holding the augmentation search field and returning its text, with an empty search
 * reported as null.
 */
package com.rentatix.rentatix.happeningcreator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;

public class SelectAugmentationView extends LinearLayout {

	private static final ALog log = new ALog("selectAug");

	public SelectAugmentationView(Context context) {
		super(context);
	}

	public SelectAugmentationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public String getSearchText() {
		String searchText = null;
		TextView textView = (TextView) findViewById(R.id.rentatix_searchForAuraText);
		searchText = textView.getText().toString();
		// An empty field is turned into null, so callers only have to test for null to see that no
		// search term was entered.
		if (searchText == null || "".equals(searchText)) {
			searchText = null;
		}
		return searchText;
	}
	
	
}
