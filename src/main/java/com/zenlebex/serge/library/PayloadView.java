/*
 * Shows an ad Payload either as a banner image over a list of link labels or as a web page,
 * depending on how many links it has. Two full-size children share the view: a holder with a
 * WebView and a bottom "Loading..." bar, and the banner-and-list layout. Each show method makes
 * one of them visible and hides the other. setPayload or restoreFromBundle supplies a Payload,
 * analyzePayload picks the view, and tapping a list row opens the matching URL. The bundle methods
 * carry the payload, page state and visibility across recreation, and tryBackNavigation routes
 * back presses into the WebView history.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class PayloadView extends RelativeLayout {

	private static final String BUNDLE_PAYLOAD_STRING = "payloadViewBundlePayloadString";
	private static final String BUNDLE_URL = "payloadViewBundleUrl";
	private static final String BUNDLE_VISIBILITY = "payloadViewBundleVisibility";

	private LinearLayout payloadLayout;
	private ImageView bannerImageView;
	private ListView payloadLinkList;
	private Payload payload;
	private int thisWidth;
	private RelativeLayout webHolder;
	private WebView webview;
	/**
	 * Set by showWebView so that the next finished page clears the WebView history; reset once
	 * used.
	 */
	private boolean clearWebviewOnLoad;
	private LinearLayout loadingBar;
	
	public PayloadView(Context context) {
		super(context);
		setStuff(context);
	}
	public PayloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStuff(context);
	}
	public PayloadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStuff(context);
	}
	/**
	 * Builds the whole view tree in code. payloadLayout is added after webHolder, so it draws on
	 * top when both are visible. The view starts GONE and appears only when a payload or URL is
	 * shown.
	 */
	private void setStuff(Context context){
		RelativeLayout.LayoutParams fillRelLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webHolder = new RelativeLayout(context);
		addView(webHolder, fillRelLp);
		RelativeLayout.LayoutParams loadingBarLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingBarLp.addRule(ALIGN_PARENT_BOTTOM);
		loadingBarLp.addRule(CENTER_HORIZONTAL);
		loadingBar = new LinearLayout(context);
		// An id is needed so the WebView's ABOVE rule can refer to the loading bar, keeping the
		// page clear of it.
		loadingBar.setId(101);
		webHolder.addView(loadingBar, loadingBarLp);
		RelativeLayout.LayoutParams webviewLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webviewLp.addRule(ABOVE, loadingBar.getId());
		webview = new WebView(context);
		webview.setWebViewClient(new PayloadWebViewClient());
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webHolder.addView(webview, webviewLp);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(getDp(20),getDp(20));
		pbLp.topMargin = getDp(5);
		pbLp.bottomMargin = getDp(5);
		pbLp.leftMargin = getDp(5);
		pbLp.rightMargin = getDp(5);
		ProgressBar pb = new ProgressBar(context);
		loadingBar.addView(pb, pbLp);
		LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLp.gravity = Gravity.CENTER_VERTICAL;
		pbLp.leftMargin = getDp(5);
		TextView text = new TextView(context);
		text.setText("Loading...");
		loadingBar.addView(text, textLp);
		// Hidden until onPageStarted shows it.
		loadingBar.setVisibility(View.GONE);
		payloadLayout = new LinearLayout(context);
		payloadLayout.setOrientation(LinearLayout.VERTICAL);
		addView(payloadLayout, fillRelLp);

		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		bannerImageView = new ImageView(context);
		bannerImageView.setAdjustViewBounds(true);
		LinearLayout bannerHolder = new LinearLayout(context);
		bannerHolder.addView(bannerImageView, imageLp);
		payloadLayout.addView(bannerHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		payloadLinkList = new ListView(context);
		payloadLinkList.setCacheColorHint(Color.TRANSPARENT);
		payloadLayout.addView(payloadLinkList , listLp);
		this.setBackgroundColor(Color.WHITE);
		this.setVisibility(View.GONE);
	}

	public void setPayload(Payload pload){
		// Blanks the WebView so a page from the previous payload is not left showing.
		webview.loadData("", "text/html", null);
		payload = pload;
		analyzePayload();
	}
	public void savePayloadToBundle(Bundle bundle){ 
		String url = webview.getUrl();
		bundle.putString(BUNDLE_URL, url);
		// Stores the page and its history in the same bundle. restoreFromBundle reads them back
		// only when a URL was saved.
		webview.saveState(bundle);
		bundle.putInt(BUNDLE_VISIBILITY, this.getVisibility());
		// Only the raw text is stored. Restoring reparses it, which downloads the images again.
		if (payload != null){
			String payloadString = payload.getRawString();
			bundle.putString(BUNDLE_PAYLOAD_STRING, payloadString);
		}		
	}
	public void restoreFromBundle(Bundle bundle){ 
		String payloadString = bundle.getString(BUNDLE_PAYLOAD_STRING);
		if (payloadString != null && payloadString.length() > 0){
			Payload savedPayload = new Payload(payloadString);
			payload = savedPayload;
		}
		// getInt gives 0 for a missing key, which is View.VISIBLE.
		int visibility = bundle.getInt(BUNDLE_VISIBILITY);
		setVisibility(visibility);
		String url = bundle.getString(BUNDLE_URL);
		// A saved URL means a page was showing. In that case the WebView state is restored instead
		// of re-running analyzePayload, which would reload the first link.
		if (url != null && url.length() > 0){
			payloadLayout.setVisibility(View.GONE);
			webHolder.setVisibility(View.VISIBLE);
			webview.restoreState(bundle);
		}
		else 
			analyzePayload();
	}
	public void setUrl(String url){ showWebView(url); }
	private void analyzePayload(){
		// Null lists come from a failed parse. For example, three URLs show the list, one URL
		// loads directly, and zero leaves the view unchanged.
		if (payload != null && payload.getmLinkUrls() != null){
			if (payload.getmLinkUrls().size() > 1) 
				showPayload();
			else if (!payload.getmLinkUrls().isEmpty())
				showWebView(payload.getmLinkUrls().get(0));
		}
	}
	private void showWebView(String url){ 
		clearWebviewOnLoad = true;
		this.setVisibility(View.VISIBLE);
		payloadLayout.setVisibility(View.GONE);
		webHolder.setVisibility(View.VISIBLE);
		webview.loadUrl(url);
	}
	private void showPayload(){
		this.setVisibility(View.VISIBLE);
		payloadLayout.setVisibility(View.VISIBLE);
		webHolder.setVisibility(View.GONE);
		payloadLayout.setBackgroundDrawable(new BitmapDrawable(payload
				.getmBackgroundImage()));
		bannerImageView.setImageBitmap(payload.getmBannerImage());
		List<String> payloadNames = payload.getmLinkLabels();
		payloadLinkList.setAdapter(new ArrayAdapter<String>(
				this.getContext(), android.R.layout.simple_list_item_1,
				payloadNames));
		payloadLinkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				payloadLayout.setVisibility(View.GONE);
				webHolder.setVisibility(View.VISIBLE);
				// The clicked row position indexes the URL list, which relies on labels and URLs
				// being in the same order.
				webview.loadUrl(payload.getmLinkUrls().get(arg2));
			}
		});
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed){
			// Banner height is kept at this fraction of the view width; a width of 1080 px gives
			// (int) 214.44 = 214 px. It is recomputed only when the bounds change.
			float ratio = 0.19855596f;
			thisWidth = r - l;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bannerImageView.getLayoutParams();
			if (lp != null) {
				lp.width = thisWidth;
				lp.height = (int) ((float) thisWidth * ratio);
				bannerImageView.setLayoutParams(lp);
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	private class PayloadWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every followed link in this same WebView and returns true to mark the URL as
			// handled here.
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
			// Runs after the first page of each showWebView, so back navigation cannot go past
			// that page.
			if (clearWebviewOnLoad){
				webview.clearHistory();
				clearWebviewOnLoad = false;
			}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}
	/**
	 * Treats the argument as dp and returns pixels truncated toward zero; 20 at a density of 2.0
	 * gives 40.
	 */
	private int getDp(int pix){
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pix,
				getResources().getDisplayMetrics());
		return (int)dp;
	}
	/**
	 * If webview is visible and can go back in its history, tell it to go back
	 * @return true if tried to go back
	 */
	public boolean tryBackNavigation() {
		boolean wentBack;
		// Because history is cleared after the first page loaded through showWebView, this returns
		// false on that page, leaving the back press to the caller.
		if(webview.getVisibility() == View.VISIBLE && webview.canGoBack()){
			webview.goBack();
			wentBack = true;
		}
		else wentBack = false;		
		return wentBack;
	}

}
