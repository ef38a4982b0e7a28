package com.rentatix.rentatix.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Very basic extension to ListView which just formats the list how we want it.
 */
public class ScrollableListView extends ListView {

	public ScrollableListView(Context context) {
		super(context);
		setupList();
	}

	public ScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupList();
	}

	public ScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupList();
	}
	
		
	private void setupList() {
		// Hide the vertical scroll bar
		setVerticalScrollBarEnabled(false);
		
		// Setup the header and footer of the list to be 10px in height 
		View headerView = new View(getContext());
		// Height is 10 raw pixels, not density independent units.
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10));
		// Header and footer are not selectable, and only pad the list.
		addHeaderView(headerView, null, false);

		View footerView = new View(getContext());
		footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10));
		addFooterView(footerView, null, false);
		
		// Make the background transparent
		Drawable blankColour = new ColorDrawable(Color.TRANSPARENT);
		// Zero cache colour hint keeps the list transparent while scrolling.
		setCacheColorHint(0);
		setDivider(blankColour);
		// Dividers are transparent, so this only gives a 5 pixel gap between rows.
		setDividerHeight(5);
		setSelector(blankColour);
	}

}
