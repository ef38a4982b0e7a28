/*
 * A search bar with a text field between two configurable buttons. It forwards button presses and
 * submitted keywords to a single SearchBarListener. A submitted term containing "url:" is treated
 * as a command that stores a search service address in shared preferences instead of running a
 * search. Hosts can save and restore the typed text through a Bundle, and can resize or restyle
 * either button using dp sizes.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SearchBarView extends RelativeLayout {
	
	/**
	 * Bundle key under which the typed text is saved and restored.
	 */
	private static final String BUNDLE_SAVE_STRING = "searchBarViewBundleSaveString";
	
	/**
	 * Callbacks run from click and editor listeners on the UI thread. onKeyworkSearch is called
	 * only with a non-empty, trimmed term.
	 */
	public static interface SearchBarListener {
		void onLeftButtonPress();
		void onRightButtonPress();
		void onKeyworkSearch(String keyword);
	}
	
	private EditText textField;
	private Button leftButton;
	private Button rightButton;
	/**
	 * An empty view that can take focus even in touch mode, so focus has a place to go other than
	 * the text field.
	 */
	private LinearLayout focusGrabber;
	private SearchBarListener searchBarListener;
	
	public SearchBarView(Context context) {
		super(context);
		// All three constructors share this setup, so the child views exist however the bar is
		// created.
		setStuff(context);
	}

	public SearchBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}

	public SearchBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}
	
	private void setStuff(Context context) {
		RelativeLayout.LayoutParams leftButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		leftButtonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		leftButtonLp.rightMargin = 3;
		leftButtonLp.leftMargin = 3;
		focusGrabber = new LinearLayout(context);
		focusGrabber.setFocusableInTouchMode(true);
		focusGrabber.setFocusable(true);
		addView(focusGrabber);
		leftButton = new Button(context);
		leftButton.setText("Say It!");
		addView(leftButton, leftButtonLp);
		// Ids 1001 and 1002 are what the text field's RIGHT_OF and LEFT_OF rules point at.
		leftButton.setId(1001);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(searchBarListener!=null) {
					searchBarListener.onLeftButtonPress();
				}
			}
		});
				
		RelativeLayout.LayoutParams rightButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightButtonLp.addRule(RelativeLayout.CENTER_VERTICAL);
		rightButtonLp.rightMargin = 3;
		rightButtonLp.leftMargin = 3;
		rightButton = new Button(context);
		rightButton.setText("See It!");
		rightButton.setId(1002);
		addView(rightButton, rightButtonLp);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if(searchBarListener!=null) {
					searchBarListener.onRightButtonPress();
				}
			}
		});
		
		// Although the width is MATCH_PARENT, the rules confine the field to the space between the
		// buttons. It spans the bar's height less 2px at the top and bottom.
		RelativeLayout.LayoutParams textFieldLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textFieldLp.addRule(RelativeLayout.RIGHT_OF, leftButton.getId());
		textFieldLp.addRule(RelativeLayout.LEFT_OF, rightButton.getId());
		textFieldLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textFieldLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textFieldLp.topMargin = 2;
		textFieldLp.bottomMargin = 2;
		textField = new EditText(context);
		addView(textField, textFieldLp);
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        // Handles either the keyboard's search action or an Enter key event, and returns
		        // true for both so neither reaches default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		        	// For key events only the non-up event acts, so one Enter press, which sends
		        	// down and up, searches once. Editor actions arrive with a null event and
		        	// always act.
		        	if(event == null || event.getAction()!=KeyEvent.ACTION_UP) {
			        	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			        	String searchTerm = textField.getText().toString().trim();
			        	// "url:<address>" stores a new search service address instead of searching
			        	if(searchTerm.indexOf("url:") > -1) {
			        		String newUrl;
			        		if(searchTerm.indexOf("url:default") > -1) {
			        			newUrl = "http://search.example/WebServices/SearchService";
			        		} else {
			        			newUrl = searchTerm.substring(4);
			        		}
			        		saveUrl(newUrl);
			        	} else {
				        	if(searchBarListener != null && searchTerm.length()>0) {
					        	searchBarListener.onKeyworkSearch(searchTerm);
				        	}
			        	}
			        	
		        	}
		            handled = true;
		        }
		        return handled;
				
			}
		});
		
	}

	/**
	 * Stores the address under SEARCH_URL in the private "SERGE" preferences. commit() writes
	 * synchronously before the confirming toast appears.
	 */
	private void saveUrl(String newUrl) {
		SharedPreferences settingsSp=getContext().getSharedPreferences("SERGE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsSp.edit();
		editor.putString("SEARCH_URL", newUrl);
		editor.commit();
    	Toast.makeText(getContext(), "URL SAVED\n"+newUrl,Toast.LENGTH_SHORT).show();
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}	
	
	public void saveStateToBundle(Bundle bundle) {
		bundle.putString(BUNDLE_SAVE_STRING, textField.getText().toString());
	}
	
	/**
	 * If the key is absent, the field keeps its current text.
	 */
	public void restoreFromBundle(Bundle bundle) {
		String savedString = bundle.getString(BUNDLE_SAVE_STRING);
		if(savedString!=null) {
			textField.setText(savedString);
		}
	}
	
	public void setSearchBarListener(SearchBarListener searchBarListener) {
		this.searchBarListener = searchBarListener;
	}

	
	public void setRightButtonVisibility(int visibility) {
		rightButton.setVisibility(visibility);
	}
	
	public void setRightButtonText(String text) {
		rightButton.setText(text);
	}

	public void setLeftButtonVisibility(int visibility) {
		leftButton.setVisibility(visibility);
	}
	
	public void setLeftButtonText(String text) {
		leftButton.setText(text);
	}
	public void setLeftButtonBackgroundDrawable(Drawable drawable) {
		leftButton.setBackgroundDrawable(drawable);
	}
	/**
	 * The cast holds because the button was added with RelativeLayout params. For example, 40dp at
	 * density 2 becomes 80 pixels, and setLayoutParams triggers a new layout.
	 */
	public void setLeftButtonSizeDip(int widthDip, int heightDp) {
		float width = pixFromDp(widthDip);
		float height = pixFromDp(heightDp);
		LayoutParams lp = (LayoutParams) this.leftButton.getLayoutParams();
		lp.width = (int) width;
		lp.height = (int) height;
		leftButton.setLayoutParams(lp);
	}
	
	public void setRightButtonBackgroundDrawable(Drawable drawable) {
		rightButton.setBackgroundDrawable(drawable);
	}
	public void setRightButtonSizeDip(int widthDip, int heightDp) {
		int width = pixFromDp(widthDip);
		int height = pixFromDp(heightDp);
		LayoutParams lp = (LayoutParams) this.rightButton.getLayoutParams();
		lp.width = width;
		lp.height = height;
		rightButton.setLayoutParams(lp);
	}
	public void setSearchText(String text) {
		textField.setText(text);
	}
	
	/**
	 * Trimmed the same way as the term sent to onKeyworkSearch.
	 */
	public String getSearchText() {
		return textField.getText().toString().trim();
	}
	
	/**
	 * Density-scaled conversion truncated to whole pixels, matching RSSTab's helper.
	 */
	private int pixFromDp(int pix){
		
	   	 float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	    			 pix, getResources().getDisplayMetrics());
	    	
	     return (int) px;
	}

}
