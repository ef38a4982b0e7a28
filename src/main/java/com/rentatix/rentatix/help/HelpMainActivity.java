/*
 * Shows the help menu page in a WebView and turns each tapped link into a launch of
 * ScrollHelpActivity, passing an int extra "helpStartType" chosen by matching the tapped URL
 * against assetPath plus a fixed slug. The WebViewClient field does the matching, and onCreate
 * installs it after loading the menu. When the pager screen comes back with CALLED_DONE for
 * request SCROLL_HELP_ACTIVITY, this activity also sets RESULT_OK and finishes, so one press of
 * the done button closes both screens.
 */
package com.rentatix.rentatix.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;

public class HelpMainActivity extends Activity{

	/**
	 * Base URL served by the local file content provider. Link URLs are compared against this
	 * prefix plus a bare slug with no ".html", so links in main-menu.html must be written the same
	 * way.
	 */
	private final String assetPath = LocalFileContentProvider.URI_PREFIX + "/help/";
	/**
	 * Request code for the pager screen; onActivityResult reacts only to this value.
	 */
	private final static int SCROLL_HELP_ACTIVITY = 400;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ApplicationTheme.setTitleBarTheme(this);
		
		setContentView(R.layout.rentatix_helpindexlayout);
		RentatixWindowView window = (RentatixWindowView)findViewById(R.id.rentatix_container);
		window.setTitle("Help");
		
		WebView webView = (WebView)findViewById(R.id.rentatix_content);
		
		webView.loadUrl(assetPath + "main-menu.html"); 
		webView.setVerticalScrollBarEnabled(false);
		// The client installed here sees every link navigation made from the menu page.
		webView.setWebViewClient(webViewClient);
	}
	
	private final WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			Intent intent = new Intent(HelpMainActivity.this, ScrollHelpActivity.class);
			
			if ((assetPath + "getting-started").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.GETTING_STARTED);
			} else if ((assetPath + "video-tutorials").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.TUTORIAL);
			} else if ((assetPath + "aura").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.WHAT_IS_AN_AURA);
			} else if ((assetPath + "anywhere").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.WHAT_IS_AN_ANYWHERE);
			} else if ((assetPath + "happening").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.WHAT_IS_A_HAPPENING);
			} else if ((assetPath + "channel").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.WHAT_IS_A_CHANNEL);
			} else if ((assetPath + "make-aura").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.MAKE_AURA);
			} else if ((assetPath + "view-aura").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.VIEW_AURA);
			} else if ((assetPath + "deleting-aura").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.DELETING_AURA);
			} else if ((assetPath + "sharing-auras").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.SHARING_AURAS);
			} else if ((assetPath + "wont-work").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.WONT_WORK);
			} else if ((assetPath + "further-help").equals(url)) {
				intent.putExtra("helpStartType", ScrollHelpActivity.FURTHER_HELP);
			} else {
			    // This stays on the same page if normal links are followed.
				webView.loadUrl(assetPath + "main-menu.html");
			}
			
			HelpMainActivity.this.startActivityForResult(intent, SCROLL_HELP_ACTIVITY);
            return true;
        };
    };
    
	/**
	 * Any other outcome, such as leaving the pager with the back button, leaves the menu open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCROLL_HELP_ACTIVITY && resultCode == ScrollHelpActivity.CALLED_DONE) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
