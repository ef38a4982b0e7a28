/*
 * Shows a web page in a WebView that fills the space above a loading bar. The page loads on the
 * first navigate() call, which Tab.activate makes, and the inner client keeps followed links in
 * this WebView while showing the bar from each page start to its finish. tryBackNavigation lets
 * Tab use a back press to step back through the WebView's history.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WebsiteTab extends RelativeLayout{
	private WebView webview;
	private boolean initialized;
	private String url;
	private LinearLayout loadingBar; 
	
	public WebsiteTab(Context c, String url) {
		super(c);
		this.url = url;
		loadingBar = new LinearLayout(c);
		// The id lets the WebView's ABOVE rule refer to the loading bar.
		loadingBar.setId(1);
		buildLoadingBar();
		
		webview = new WebView(c);
		webview.setWebViewClient(new TabWVClient());
		// Style 0 is View.SCROLLBARS_INSIDE_OVERLAY, so scroll bars take no layout space.
		webview.setScrollBarStyle(0);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Wide viewport together with overview mode zooms out so the page width fits the view.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		LayoutParams loadingBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingBarLp.addRule(ALIGN_PARENT_BOTTOM);
		LayoutParams webviewLP = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webviewLP.addRule(ABOVE, loadingBar.getId());
		loadingBarLp.addRule(CENTER_HORIZONTAL);
		
		addView(webview, webviewLP);
		addView(loadingBar, loadingBarLp);
	}
	
	private void buildLoadingBar(){
		LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(pixFromDp(20), pixFromDp(20));
		pbLp.topMargin = pixFromDp(5);
		pbLp.bottomMargin = pixFromDp(5);
		pbLp.leftMargin = pixFromDp(5);
		pbLp.rightMargin = pixFromDp(5);
		ProgressBar pb = new ProgressBar(getContext());
		loadingBar.addView(pb, pbLp);
		
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLp.gravity = Gravity.CENTER_VERTICAL;
		pbLp.leftMargin = pixFromDp(5);
		TextView t = new TextView(getContext());
		t.setText("Loading...");
		loadingBar.addView(t, textLp);
	}
	
	
	/**
	 * Only the first call loads the URL; later activations keep the current page and its history.
	 */
	public void navigate(){
		if(!initialized){
			webview.loadUrl(url);
		}
		initialized = true;
	}
	private class TabWVClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loadingBar.setVisibility(GONE);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingBar.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Returns false when the WebView is hidden or has no history, leaving the back press to the
	 * caller.
	 */
	public boolean tryBackNavigation(){
		boolean successful = false;
		if(webview.getVisibility() == VISIBLE && webview.canGoBack()){
			successful = true;
			webview.goBack();
		}
		return successful;
	}
	
	private int pixFromDp(int dp){
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return (int)px;
	}
}
