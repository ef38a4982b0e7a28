/*
 * Lets the user search channels from the inherited channel list screen. onCreate shows the search
 * bar and turns Enter, D-pad center and search key presses in the text field into a search button
 * click. The click hides the keyboard and starts the inherited progress task only when the field
 * holds text. The request itself comes through initiateChannelSet, which sends the field's text to
 * the data manager as the query.
 */
package com.rentatix.rentatix.channellist;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

public class SearchActivity extends ChannelsListActivity {

	private EditText searchEditText;
	private Button searchBtn;
	
	private final ALog log = new ALog("channel-search");
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
				
		ViewGroup searchBar = (ViewGroup) findViewById(R.id.rentatix_searchBar);
		searchBar.setVisibility(View.VISIBLE);
		
		searchEditText = (EditText) findViewById(R.id.rentatix_EditText01);
		// The listener reads searchBtn only when a key arrives, which is after onCreate has
		// assigned it below.
		searchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				// Only the key-down event acts, so one press gives one click; returning true
				// consumes the key so the field does not also handle it.
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
						((keyCode == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))) {
					// set the focus...
					searchBtn.requestFocus();
					searchBtn.performClick();
					return true;
				}
				return false;
			}

		}); 
		
		 searchBtn = (Button) findViewById(R.id.rentatix_searchBtn);
		 
		 searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				hideKeyboard();
				
				// any sort of text in the filter?
				if (searchEditText.getText().length() > 0)
				{
					progressTask.execute(); 
				}
			}
		});
	}
	
	private void hideKeyboard()
	{
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

	}
	
	
	@Override
	protected DataManagerJob initiateChannelSet(DataManagerCallback responder) throws InterruptedException {
		
		// The query is whatever the field holds when this is called.
		return AppContext.getAppContext().getDataManager().requestSearchChannels(responder, searchEditText.getText().toString(), null);		
	}
	
	@Override
	protected int getEmptyListText()
	{
		return R.string.rentatix_channelSearchPrompt; 	
	}
	
	
	@Override
	protected int getChannelsLoadedText()	
	{
		return R.string.rentatix_noSearchChannels;		
	}
	
	
}
