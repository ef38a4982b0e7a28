/*
 * Describes one tab (type, label, icon resource, text color and URL) and builds both its button
 * and its content view. generateContent creates a content view that fits tabType and adds it to
 * the layout given by setLayout; activate, deactivate and tryBackNavigation later cast that view
 * by tabType, so for WEBSITE, VIDEO, IMAGE and RSS tabs generateContent must run before them.
 * SERGE tabs get no content view here and are skipped by every switch. TabButton reads the icon,
 * name and text color when it is built, so those setters must be called before generateTabButton.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tab{
	private RelativeLayout layout, contentLayout;
	private TAB_TYPE tabType;
	private String tabName, url;
	private int buttonResource, textColor;
	private TabButton tabButton;
	private boolean activated;
	
	public enum TAB_TYPE{
		SERGE, WEBSITE, VIDEO, IMAGE, RSS
	}
	/**
	 * Each call builds a new button and keeps only the latest; the button resource must already be
	 * set, since the constructor loads it as a drawable.
	 */
	public TabButton generateTabButton(Context c){
		tabButton = new TabButton(c, this);
		return tabButton;
	}
	
	public RelativeLayout getLayout() {
		return layout;
	}
	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	
	public TAB_TYPE getTabType() {
		return tabType;
	}
	public void setTabType(TAB_TYPE tabType) {
		this.tabType = tabType;
	}
	
	public String getTabName() {
		return tabName;
	}
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}
	
	public int getButtonResource() {
		return buttonResource;
	}
	public void setButtonResource(int buttonResource) {
		this.buttonResource = buttonResource;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public TabButton getTabButton() {
		return tabButton;
	}
	public void setTabButton(TabButton tabButton) {
		this.tabButton = tabButton;
	}
	/**
	 * tabType must be set before this call, as switching on a null enum throws.
	 */
	public void generateContent(Context c){
		switch(tabType){
		case WEBSITE:
			contentLayout = new WebsiteTab(c, url);
			break;
		case VIDEO:
			contentLayout = new VideoTab(c, url);
			break;
		case IMAGE:
			contentLayout = new ImageTab(c, url);
			break;
		case RSS:
			contentLayout = new RSSTab(c, url);
			break;
		}
		// The view is attached only when a layout was given and this tab type produced content.
		if(layout != null && contentLayout != null){
			layout.addView(contentLayout, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		}
	}
	/**
	 * The casts hold only when contentLayout was made by generateContent for this same tabType.
	 */
	public void activate(){
		activated = true;
		switch(tabType){
		case WEBSITE:
			((WebsiteTab)contentLayout).navigate();
			break;
		case VIDEO:
			((VideoTab)contentLayout).play();
			break;
		case IMAGE:
			((ImageTab)contentLayout).show();
			break;
		case RSS:
			((RSSTab)contentLayout).load();
			break;
		}
	}
	/**
	 * Only video content has playback to stop; the other types keep their state while hidden.
	 */
	public void deactivate(){
		activated = false;
		switch(tabType){
		case VIDEO:
			((VideoTab)contentLayout).stop();
			break;
		}
	}
	
	public boolean isActive(){
		return activated;
	}
	
	/**
	 * Returns false for tab types without history, so the caller can handle the back press itself.
	 */
	public boolean tryBackNavigation(){
		boolean successful = false;
		switch(tabType){
		case WEBSITE:
			successful = ((WebsiteTab)contentLayout).tryBackNavigation();
			break;
		case RSS:
			successful = ((RSSTab)(contentLayout)).tryBackNavigation();
			break;
		}
		return successful;
	}
	
	/**
	 * Button view with the label pinned to the bottom and the icon filling the space above it.
	 */
	public class TabButton extends RelativeLayout{
		private Tab tab;
		private OnTabButtonClickListener onTabButtonClickListener;
		public TabButton(Context c, Tab t) {
			super(c);
			tab = t;
			// Rounds down after scaling, for example 7 dp at density 1.5 is 10.5, giving a 10 px
			// label.
			int dp7 = pixFromDp(7, c);
			int dp3 = pixFromDp(3, c);
			ImageView image = new ImageView(c);
			image.setImageDrawable(c.getResources().getDrawable(t.getButtonResource()));
			// The fixed ids let the ABOVE rule below point at the label.
			image.setId(1);
			
			TextView label = new TextView(c);
			label.setText(t.getTabName());
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp7);
			label.setTextColor(t.getTextColor());
			label.setGravity(Gravity.CENTER);
			label.setSingleLine();
			label.setId(2);
			
			LayoutParams labelLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			labelLP.addRule(ALIGN_PARENT_BOTTOM);
			LayoutParams imageLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			imageLP.addRule(ABOVE, label.getId());
			imageLP.topMargin = dp3;
			
			addView(label, labelLP);
			addView(image, imageLP);
			
			setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the button itself, so the listener reaches the Tab through getTab.
					if(onTabButtonClickListener != null)onTabButtonClickListener.onTabButtonClick(TabButton.this);
				}
			});
		}
		public Tab getTab(){return tab;}
		
		public void setOnTabButtonClickListener(OnTabButtonClickListener onTabButtonClickListener) {
			this.onTabButtonClickListener = onTabButtonClickListener;
		}
	}
	public interface OnTabButtonClickListener{
		public void onTabButtonClick(TabButton source);
	}
	
	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int color){
		textColor = color;
	}

	/**
	 * Converts dp to pixels for this display and truncates, for example 3 dp at density 1.5 gives
	 * 4 px.
	 */
	private int pixFromDp(int dp, Context c){
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
        return (int)px;
	}
}
