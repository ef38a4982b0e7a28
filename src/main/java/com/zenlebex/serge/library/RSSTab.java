/*
 * A tab that fetches an RSS feed from the address given at construction, lists its items, and
 * opens a tapped item's link in a web view stacked over the list. load() shows the loading bar,
 * empties the item list and starts RSSTask on a background thread. RSSTask's onPostExecute then
 * hands the items to a new adapter on the UI thread. The web view client shows and hides the same
 * loading bar as pages start and finish. tryBackNavigation lets the host route the back key
 * through the web view's history, then hide the web view to reveal the list again.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import com.selteria.serge.rss2.MediaThumbnail;
import com.selteria.serge.rss2.RSSFeed;
import com.selteria.serge.rss2.RSSItem;
import com.selteria.serge.rss2.RSSReader;
import com.selteria.serge.rss2.RSSReaderException;

import java.util.ArrayList;
import java.util.List;

public class RSSTab extends RelativeLayout {

	private ListView itemsView;
	private WebView webview;
	private LinearLayout loadingBar;
	
	/**
	 * Replaced by an empty list on each load(), then by the feed's items from the background task.
	 * If the reader throws, the empty list stays, so the list view gets an empty adapter rather
	 * than none.
	 */
	private List<RSSItem> items;
	private String url;
	
	public RSSTab(Context context, String URL) {
		super(context);
		
		url=URL;
		
		itemsView=new ListView(context);
		
		loadingBar=new LinearLayout(context);
		// The id lets the list's and web view's layout rules place both filled views above the
		// bar.
		loadingBar.setId(2);
		buildLoadingBar();
		
		webview=new WebView(context);
		webview.loadData("" , "text/html" , null );
		webview.setWebViewClient(new RSSWVClient());
		webview.setScrollBarStyle(0);
		// Starts hidden so the list is what shows until an item is tapped.
		webview.setVisibility(GONE);

		WebSettings webSettings = webview.getSettings();
		// Wide viewport plus overview mode render pages zoomed out to the screen width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
					// The cast holds because RSSItemListAdapter builds every row as an
					// RSSItemView.
					showContent(((RSSItemView)arg1).getItem());
				}
		});
		
		RelativeLayout.LayoutParams loadingBarLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingBarLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		loadingBarLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout.LayoutParams webviewLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		webviewLP.addRule(RelativeLayout.ABOVE, loadingBar.getId());
		
		RelativeLayout.LayoutParams listviewLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		listviewLP.addRule(RelativeLayout.ABOVE, loadingBar.getId());
		
		// Adding the web view after the list puts it on top, so when visible it covers the list in
		// the same area.
		addView(itemsView,listviewLP);
		addView(webview,webviewLP);
		addView(loadingBar,loadingBarLp);
		
		itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
					showContent(((RSSItemView)arg1).getItem());
				}
		});
	}
	
	/**
	 * The LinearLayout keeps its default horizontal orientation, so a 20dp spinner with 5dp
	 * margins sits left of a vertically centred "Loading..." label.
	 */
	private void buildLoadingBar(){
		
		 LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(pixFromDp(20), pixFromDp(20));
		 pbLp.topMargin=pixFromDp(5);
		 pbLp.bottomMargin=pixFromDp(5);
		 pbLp.leftMargin=pixFromDp(5);
		 pbLp.rightMargin=pixFromDp(5);
		 
		 ProgressBar pb = new ProgressBar(getContext());
		 
		 loadingBar.addView(pb, pbLp);
		 
		 LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 textLp.gravity=Gravity.CENTER_VERTICAL;
		 pbLp.leftMargin=pixFromDp(5);

		 TextView text = new TextView(getContext());
		 text.setText("Loading...");
		 loadingBar.addView(text, textLp);
		 
	}
	
	/**
	 * Must run on the UI thread, since it changes view visibility and AsyncTask.execute requires
	 * it. Each call starts a separate fetch.
	 */
	public void load(){
		loadingBar.setVisibility(VISIBLE);
		items = new ArrayList<RSSItem>();
		
		new RSSTask().execute((Void)null);
	}
	
	/**
	 * Returns true when the web view was showing and consumed the press, and false when the host
	 * should handle back itself. For example, once the web view has followed a link from an
	 * article, one press returns to the article. When canGoBack is false the next press hides the
	 * view, and the press after that returns false.
	 */
	public boolean tryBackNavigation(){
		boolean handled=false;
		
		if(webview.getVisibility()==VISIBLE){
			if(webview.canGoBack()){
				Log.i("MARK","navigating webview back");
				webview.goBack();
			}else{
				Log.i("MARK","hiding webview");
				webview.clearView();
				// Also hidden here because onPageStarted may have shown it for a load still in
				// progress when the view is dismissed.
				loadingBar.setVisibility(GONE);
				webview.setVisibility(GONE);
			}
			handled=true;
		}
		
		return handled;
	}
	
	private void showContent(RSSItem rssItem){
		
		webview.setVisibility(VISIBLE);
		
		// Loading the page fires onPageStarted on RSSWVClient, which brings up the loading bar.
		webview.loadUrl(rssItem.getLink().toString());
	}
	
	
	
	/**
	 * A resource id of 0 is passed because getView builds rows in code and never inflates that
	 * resource.
	 */
	public class RSSItemListAdapter extends ArrayAdapter<RSSItem> {

		private List<RSSItemView> listItems;
		
		public RSSItemListAdapter(Context context, int textViewResourceId,
				List<RSSItem> objects) {
			super(context, textViewResourceId, objects);
			
			listItems = new ArrayList<RSSItemView>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RSSItem entry = getItem(position);

			RSSItemView layoutItem;
			
			// A recycled row from the list view is only rebound, not rebuilt. The cast holds
			// because this adapter created it.
			if(convertView == null){
				layoutItem= new RSSItemView(getContext());
			}else{
				layoutItem= (RSSItemView) convertView;
			}

			layoutItem.setRSSItem(entry);
			
			listItems.add(layoutItem);
			
			return layoutItem;
		}
	}
	
	/**
	 * A list row with the title over the date on the left and a 30dp thumbnail centred vertically
	 * at the right. It keeps the RSSItem it shows so the click handler can read it back.
	 */
	public class RSSItemView extends RelativeLayout{

		private RSSItem item;
		
		private TextView date;
		private TextView title;
		private ImageView thumbnail;
		
		public RSSItemView(Context context) {
			super(context);
			
			// Text sizes are set in raw pixels from these converted values, so they follow screen
			// density but not the user's font scale.
			int dp30=pixFromDp(30);
			int dp10=pixFromDp(10);
			int dp7=pixFromDp(7);
			
			title=new TextView(context);
			// The ids only need to be unique within the row, so the LEFT_OF and BELOW rules can
			// name these siblings.
			title.setId(1);
			title.setTextColor(Color.BLACK);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp10);
			
			date = new TextView(context);
			date.setId(2);
			date.setTextColor(Color.GRAY);
			date.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp7);
			

			thumbnail = new ImageView(context);
			thumbnail.setId(3);
			
			RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			titleLP.addRule(RelativeLayout.LEFT_OF,thumbnail.getId());
			titleLP.rightMargin=dp10;
			titleLP.leftMargin=dp10;
			titleLP.topMargin=dp10;
			
			RelativeLayout.LayoutParams dateLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			dateLP.addRule(RelativeLayout.LEFT_OF,thumbnail.getId());
			dateLP.addRule(RelativeLayout.BELOW,title.getId());
			dateLP.rightMargin=dp10;
			dateLP.leftMargin=dp10;
			dateLP.bottomMargin=dp10;
			
			RelativeLayout.LayoutParams thumbnailLP = new RelativeLayout.LayoutParams(dp30, dp30);
			thumbnailLP.leftMargin=dp10;
			thumbnailLP.topMargin=dp10;
			thumbnailLP.bottomMargin=dp10;
			thumbnailLP.addRule(RelativeLayout.CENTER_VERTICAL);
			thumbnailLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			addView(title,titleLP);
			addView(date,dateLP);
			addView(thumbnail,thumbnailLP);
			
		}
		
		public void setRSSItem(RSSItem item){
			this.item=item;
			
			title.setText(item.getTitle());
			// Gives month/day/two-digit year followed by 12-hour time and an AM/PM marker.
			date.setText(DateFormat.format("MM/dd/yy h:mmaa", item.getPubDate()));
			
			// Only the first thumbnail is used. A null or empty list leaves the image view as it
			// was.
			if(item.getThumbnails()!=null){
				MediaThumbnail mt=null;
				if(item.getThumbnails().size()>0){
					mt = item.getThumbnails().get(0);
				}
				
				if(mt!=null && mt.getUrl()!=null){
					// The image view can't open a web address, so the picture is fetched off the
					// UI thread.
					new ThumbnailTask(thumbnail).execute(mt.getUrl().toString());
				}
				
			}
			
		}
		
		public RSSItem getItem(){
			return item;
		}
		
	}
	
	/**
	 * Static, so it holds only the target image view and not the tab. The bitmap is fetched in the
	 * background, and onPostExecute sets it on the UI thread.
	 */
	private static class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView view;

		ThumbnailTask(ImageView view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only the first address passed to execute is used.
			return ImageTab.getBitmap(urls[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			view.setImageBitmap(result);
		}
	}

	/**
	 * Reads the tab's url and writes its items from the background thread. The list view is
	 * touched only in onPostExecute, which runs on the UI thread.
	 */
	private class RSSTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				RSSReader reader = new RSSReader();
				
				RSSFeed feed = reader.load(url);
				
				items=feed.getItems();
			} catch (RSSReaderException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadingBar.setVisibility(GONE);
			
			// Guards against the feed returning no item list. A failed fetch still leaves the
			// empty list from load().
			if(items!=null){
				RSSItemListAdapter adapter=new RSSItemListAdapter(getContext(),0,items);
				itemsView.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}
	
	private class RSSWVClient extends WebViewClient{
	

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading each clicked link in this same view and returning true keeps navigation
			// inside the tab.
			view.loadUrl(url);

			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("MARK","webview finnished: "+url);
			// the empty placeholder page loaded in the constructor keeps the webview hidden
			if(url.contains("data:text/html;null")){
				view.setVisibility(GONE);
			}
			// Runs for every finished page, the empty placeholder included, so the bar never stays
			// up after a load.
			loadingBar.setVisibility(GONE);
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("MARK","webview started: "+url);

			// Shown for every page that starts loading, including links followed inside the web
			// view.
			loadingBar.setVisibility(VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}
	
	 /**
	  * Multiplies by the display density, and the int cast truncates. For example, 5dp at density
	  * 1.5 gives 7.5, which becomes 7 pixels.
	  */
	 private int pixFromDp(int pix){
			
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
					pix, getResources().getDisplayMetrics());
			
			return (int) px;
	 }
}
