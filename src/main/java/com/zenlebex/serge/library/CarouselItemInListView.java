/*
 * Builds one list row in code: a 58dp strip whose 50dp gray body holds a thumbnail, a single-line
 * name and a right-aligned group of add, delete and grab-handle icons. Each constructor runs
 * setStuff to create the views. setCarouselItem then binds a CarouselItem and its position, loads
 * the item's drawable and name, and chooses which icons are visible. Taps on add and delete go,
 * with the bound position, to a CarouselListItemListener, which setCarouselListItemListener can
 * replace.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CarouselItemInListView extends RelativeLayout {
	/**
	 * Per-instance counter for child view ids, starting at 0. Ids repeat from row to row but are
	 * distinct within one row, which is where the RelativeLayout rules below look them up.
	 */
	private int nextId;
	
	private LinearLayout buttons;
	private ImageView thumbnail;
	private TextView nameText;
	private ImageView deleteButton;
	private ImageView addButton;
	private ImageView grabHandle;
	
	private CarouselItem carouselItem;
	private int position;
	
	private CarouselListItemListener carouselListItemListener;
	
	/**
	 * Fixed public id for the grab handle, outside the counter's range of 0 to 6, so the handle
	 * can be found by a known id.
	 */
	public static final int GRAB_HANDLE_ID = 100;
	
	public CarouselItemInListView(Context context) {
		super(context);
		setStuff(context);
	}
	public CarouselItemInListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}
	public CarouselItemInListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}
	
	/**
	 * Every id is assigned before any layout rule refers to it; the LEFT_OF and RIGHT_OF rules on
	 * nameText use the ids of buttons and thumbnail.
	 */
	private void setStuff(Context context) {
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setId(getNextId());
		
		buttons = new LinearLayout(context);
		buttons.setId(getNextId());
		
		RelativeLayout innerContainer = new RelativeLayout(context);
		innerContainer.setId(getNextId());
		
		thumbnail = new ImageView(context);
		thumbnail.setId(getNextId());
		
		nameText = new TextView(context);
		nameText.setId(getNextId());
		
		addButton = new ImageView(context);
		addButton.setId(getNextId());
		
		deleteButton = new ImageView(context);
		deleteButton.setId(getNextId());
		
		grabHandle = new ImageView(context);
		grabHandle.setId(GRAB_HANDLE_ID);
	
		// The 58dp height is the 4dp top spacer, the 50dp gray container and the 4dp bottom spacer
		// stacked vertically.
		RelativeLayout.LayoutParams rootLayoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(58));	
		rootLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		addView(rootLayout, rootLayoutLp);
		
		LinearLayout.LayoutParams spacerTopLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(4));
		FrameLayout spacerTop = new FrameLayout(context);
		rootLayout.addView(spacerTop, spacerTopLp);
		
		LinearLayout.LayoutParams innerContainerLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(50));
		innerContainer.setBackgroundColor(Color.LTGRAY);
		rootLayout.addView(innerContainer, innerContainerLp);
		
		LinearLayout.LayoutParams spacerBottomLp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(4));
		FrameLayout spacerBottom = new FrameLayout(context);
		rootLayout.addView(spacerBottom, spacerBottomLp);
		
		RelativeLayout.LayoutParams thumbnailLp = new RelativeLayout.LayoutParams(getDp(80), getDp(40));
		thumbnailLp.addRule(RelativeLayout.CENTER_VERTICAL);
		thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
		innerContainer.addView(thumbnail, thumbnailLp);
		
		//------------- betwen thumbnail and buttons
		RelativeLayout.LayoutParams nameTextLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameTextLp.addRule(RelativeLayout.CENTER_VERTICAL);
		nameTextLp.leftMargin = getDp(10);
		nameTextLp.rightMargin = getDp(10);
		// Anchoring the name between the thumbnail and the buttons limits its MATCH_PARENT width
		// to the gap between them.
		nameTextLp.addRule(RelativeLayout.LEFT_OF, buttons.getId());
		nameTextLp.addRule(RelativeLayout.RIGHT_OF, thumbnail.getId());
		nameText.setSingleLine(true);
		nameText.setTextColor(Color.BLACK);
		// Shown only until setCarouselItem sets the item's name.
		nameText.setText("test");
		innerContainer.addView(nameText, nameTextLp);
		
		RelativeLayout.LayoutParams buttonsLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonsLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonsLp.addRule(RelativeLayout.CENTER_VERTICAL);
		innerContainer.addView(buttons, buttonsLp);
		
		LinearLayout.LayoutParams addButtonLp = new LinearLayout.LayoutParams(getDp(40), getDp(40));
		addButtonLp.gravity = Gravity.CENTER_VERTICAL;
		addButtonLp.rightMargin = getDp(5);
		addButton.setScaleType(ImageView.ScaleType.FIT_XY);
		addButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_add));
		buttons.addView(addButton, addButtonLp);
		
		LinearLayout.LayoutParams deleteButtonLp = new LinearLayout.LayoutParams(getDp(40), getDp(40));
		deleteButtonLp.gravity = Gravity.CENTER_VERTICAL;
		deleteButtonLp.rightMargin = getDp(5);
		deleteButton.setScaleType(ImageView.ScaleType.FIT_XY);
		deleteButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
		buttons.addView(deleteButton, deleteButtonLp);
		
		LinearLayout.LayoutParams grabHandleLp = new LinearLayout.LayoutParams(getDp(40), getDp(40));
		grabHandleLp.gravity = Gravity.CENTER_VERTICAL;
		grabHandleLp.rightMargin = getDp(5);
		grabHandle.setScaleType(ImageView.ScaleType.FIT_XY);
		grabHandle.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_mylocation));
		// The grab handle gets no click listener here; only add and delete report taps.
		buttons.addView(grabHandle, grabHandleLp);
		
		// The listeners read position and carouselListItemListener at tap time, not at creation,
		// so rebinding the row changes what later taps report. With no listener set, taps are
		// ignored.
		addButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				if (carouselListItemListener != null) {
					carouselListItemListener.onAddButtonClick(position);
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (carouselListItemListener != null) {
					carouselListItemListener.onDeleteButtonCLick(position);
				}
			}
		});
	}
	
	
	/**
	 * Every branch sets all three icons because a reused row would otherwise keep the previous
	 * item's visibility. An included item shows the grab handle, plus the delete icon if it is
	 * removable; an item not included shows only the add icon.
	 */
	public void setCarouselItem(CarouselItem carouselItem, int position, CarouselListItemListener carouselListItemListener) {
		this.carouselItem = carouselItem;
		this.position = position;
		this.carouselListItemListener = carouselListItemListener;
		

		thumbnail.setImageDrawable(getResources().getDrawable(carouselItem.getDrawableId()));
		nameText.setText(carouselItem.getName());
		
		if (carouselItem.isIncluded()) {
			grabHandle.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
			
			if (carouselItem.isRemovable()) {
				deleteButton.setVisibility(View.VISIBLE);
			} else {
				deleteButton.setVisibility(View.GONE);			
			}
		} else {
			grabHandle.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.GONE);
		}
	}
	
	public CarouselItem getCarouselItem() {
		return carouselItem;
	}
	
	/**
	 * Converts dp to pixels for the current display and truncates the result; at density 1.5, 58
	 * becomes 87 and 5 becomes 7 (from 7.5).
	 */
	private int getDp(int pix) {
		float dp = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, pix , getResources().getDisplayMetrics() );
		return (int) dp;
	}
	
	private int getNextId() {
		return nextId++;
	}
	
	public void setCarouselListItemListener(
			CarouselListItemListener carouselListItemListener) {
		this.carouselListItemListener = carouselListItemListener;
	}
	
	/**
	 * Callbacks receive the position last bound through setCarouselItem.
	 */
	public static interface CarouselListItemListener {
		public void onAddButtonClick(int position);
		public void onDeleteButtonCLick(int position);
	}

}
