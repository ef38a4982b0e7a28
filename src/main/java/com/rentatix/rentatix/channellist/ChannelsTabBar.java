/*
 * Hosts the app's main screen as a sideways-scrolling row of ten tabs, each running its own list,
 * map, search or registration activity, and decides what happens when the user leaves. createTab
 * builds each indicator, and onCreate adds the tabs in a fixed order and keeps the window title in
 * step with the selected tab. The touch listener and scrollTabs both start checkScrollingRunnable,
 * which polls every 50 ms until the strip stops moving and then calls setArrowVisibility to show
 * or hide the arrows. Back starts submitModifiedSubscriptions, and the screen finishes only when
 * that succeeds or there is nothing to send; on failure a dialog offers a retry or a cancel that
 * flushes cached data and reloads the current tab.
 */
package com.rentatix.rentatix.channellist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.anywhereslist.MyAnywheresList;
import com.rentatix.rentatix.anywhereslist.SuperListView;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.happeningmap.HappeningMap;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.ReloadableActivity;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;

/**
 * Acts as the container class for all of the different tabs within Rentatix
 */
public class ChannelsTabBar extends TabActivity {

	/**
	 * Dialog ids used with showDialog and dismissDialog; any other id reaching onCreateDialog is
	 * built by ErrorDialog.
	 */
	private static final int SENDING_SUBSCRIPTIONS_DIALOG = 1;
	private static final int SUBSCRIBE_FAILED_DIALOG = 2;
	private HorizontalScrollView tabScrollView;
	TabHost tabHost;
	private RentatixWindowView windowView;
	/**
	 * Set by onBackPressed so repeated presses start only one submission; only the failure
	 * dialog's cancel button clears it.
	 */
	private boolean isSendingSubscriptions = false;
	/**
	 * Scroll X from the previous sample, so checkScrollingRunnable can tell whether the strip is
	 * still moving.
	 */
	private int lastScrollPos = 0;
	/**
	 * Null until onCreateDialog first builds the progress dialog; the callbacks check it before
	 * calling dismissDialog.
	 */
	private ProgressDialog subscriptionProgressDialog = null;
	/**
	 * Polls until two samples 50 ms apart match, then updates the arrows; for example a touch at
	 * scroll X 100, then 180 on the first run (differs, repost), then 180 again (equal, update
	 * arrows).
	 */
	private final Runnable checkScrollingRunnable = new Runnable() {
		public void run() {
			if (tabScrollView.getScrollX() == lastScrollPos) {
				setArrowVisibility();
			} else {
				// rather than check as fast as possible, give the scroll view some time to place the tabs
				Handler hand = AppContext.getAppContext().getHandler();
				// Reposts itself, so one chain keeps running until the position settles.
				hand.postDelayed(this, 50);
			}
			// Taken after either branch, so the next run compares against this sample.
			lastScrollPos = tabScrollView.getScrollX();
		}
	};
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationTheme.setTitleBarTheme(this);
		this.setContentView(R.layout.rentatix_tab);

		tabScrollView = (HorizontalScrollView)findViewById(R.id.rentatix_tabScrollView);
		// remove the scroll bar - we'll do our own
		tabScrollView.setHorizontalScrollBarEnabled(false);
		// Views have no width until laid out, so the arrows are first set after the first layout
		// pass instead of in onCreate.
		tabScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// make sure we remove the listener
				tabScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// initial the visibility of the arrow buttons
				setArrowVisibility();
			}
		});
		
		// Each touch restarts polling; removing pending callbacks first keeps a single chain
		// running.
		tabScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// hide or display the arrows as appropriate
				Handler hand = AppContext.getAppContext().getHandler();
				hand.removeCallbacks(checkScrollingRunnable);
				lastScrollPos = tabScrollView.getScrollX();
				hand.postDelayed(checkScrollingRunnable, 50);
				// Returning false leaves the touch to the scroll view, so scrolling still works.
				return false;
			}
		});
		
		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		windowView = (RentatixWindowView)findViewById(R.id.rentatix_container);

		Intent myAnywheresIntent = new Intent(this, MyAnywheresList.class);
		TabSpec myAnywheresTab = createTab(getString(R.string.rentatix_myAurasTab), R.anim.rentatix_myany_icon, myAnywheresIntent);
		
		Intent superAnywheresIntent = new Intent(this, SuperListView.class);
		TabSpec superAnywheresTab = createTab(getString(R.string.rentatix_superAurasTab), R.anim.rentatix_super_icon, superAnywheresIntent);
		
		Intent meIntent;
		// Guest users get the registration screen in this tab instead; HAS_TITLE false hides its
		// own title bar, because this screen's window view already shows one.
		if (AppContext.getAppContext().getDataManager().isSuperGuestUser()) {
			meIntent= new Intent(this, RegisterActivity.class);
			meIntent.putExtra(RegisterActivity.IS_FROM_TRACKING, false);
			meIntent.putExtra(RegisterActivity.HAS_TITLE, false);
		} else {
			meIntent = new Intent(this,MyChannelsListView.class);
		}

		TabSpec meTab = createTab(getString(R.string.rentatix_myChannelsTab), R.anim.rentatix_me_icon, meIntent);

		Intent subscribedIntent;
		// Same guest check for the subscribed tab; IS_FROM_TRACKING is left unset, so
		// RegisterActivity reads its default of false.
		if (AppContext.getAppContext().getDataManager().isSuperGuestUser()) {
			subscribedIntent = new Intent(this, RegisterActivity.class);
			subscribedIntent.putExtra(RegisterActivity.HAS_TITLE, false);
		} else {
			subscribedIntent = new Intent(this,SubscribedListView.class);
		}
		TabSpec subscribedTab = createTab(getString(R.string.rentatix_subscribedTab), R.anim.rentatix_subscribe_icon, subscribedIntent);

		final Intent popularIntent = new Intent(this, PopularListView.class);
		TabSpec popularTab = createTab(getString(R.string.rentatix_popularTab), R.anim.rentatix_popular_icon, popularIntent);
		
		final Intent recommendedIntent = new Intent(this, RecommendedListView.class);
		TabSpec recommendedTab = createTab(getString(R.string.rentatix_recommendedTab), R.anim.rentatix_recommend_icon, recommendedIntent);
		
		final Intent recentIntent = new Intent(this, RecentListView.class);
		TabSpec mostRecentTab = createTab(getString(R.string.rentatix_recentTab), R.anim.rentatix_recent_icon, recentIntent);

		final Intent nearbyIntent = new Intent (this, NearbyListView.class);
		TabSpec nearByTab = createTab(getString(R.string.rentatix_nearbyTab), R.anim.rentatix_nearby_icon, nearbyIntent);

		final Intent searchIntent = new Intent (this, SearchActivity.class);
		TabSpec searchTab = createTab(getString(R.string.rentatix_searchTab), R.anim.rentatix_search_icon, searchIntent);
		
		final Intent mapIntent = new Intent (this, HappeningMap.class);
		TabSpec mapTab = createTab(getString(R.string.rentatix_mapTab), R.anim.rentatix_map_icon, mapIntent);
		
		// The order of addTab calls, not the order of creation, sets the order in the strip, so
		// the map tab comes third.
		tabHost.addTab(myAnywheresTab);
		tabHost.addTab(superAnywheresTab);
		tabHost.addTab(mapTab);
		tabHost.addTab(subscribedTab);
		tabHost.addTab(meTab);
		tabHost.addTab(popularTab);
		tabHost.addTab(recommendedTab);
		tabHost.addTab(mostRecentTab);
		tabHost.addTab(nearByTab);
		tabHost.addTab(searchTab);

		// Tags are the localized labels, so the title set here and in onTabChanged is the tab's
		// label.
		tabHost.setCurrentTabByTag(myAnywheresTab.getTag());
		windowView.setTitle(myAnywheresTab.getTag());

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				windowView.setTitle(tabId);
				
			}
		});


		// Runs after all tabs are added, so every indicator is among the widget's children.
		TabWidget tw = tabHost.getTabWidget();

		tw.setStripEnabled(false);

		// Give each tab a minimum width of 80dp.
		int pixels = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

		for (int i = 0; i < tw.getChildCount(); i++) {
			View child = tw.getChildAt(i);
			child.setMinimumWidth(pixels);
		}

	}

	/**
	 * Builds a tab indicator from the label and an image resource; the label also becomes the tag,
	 * so two tabs with the same label could not be told apart by tag.
	 */
	private TabSpec createTab(String string, int id, Intent intent) {
		LayoutInflater li = LayoutInflater.from(getTabHost().getContext());
		View tabViewLayout = li.inflate(R.layout.rentatix_tablayout, null);
		TextView tv = (TextView)tabViewLayout.findViewById(R.id.rentatix_tab_text);
		tv.setText(string);
		ImageView iv = (ImageView)tabViewLayout.findViewById(R.id.rentatix_tab_icon);
		iv.setImageResource(id);
		TabSpec tabSpec = getTabHost().newTabSpec(string).setIndicator(tabViewLayout).setContent(intent);
		return tabSpec;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		ChannelSync.tickle();
	}
	
	/**
	 * Does not call super, so back never closes the screen directly; pending subscription changes
	 * are sent first and the screen finishes from there.
	 */
	@Override
	public void onBackPressed() {
		if (!this.isSendingSubscriptions) {
			this.isSendingSubscriptions = true;
			submitModifiedSubscriptions();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Handles rotation itself when configuration changes reach the activity, turning the
        // background before the default handling.
        windowView.rotateBackground();        
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Managed dialogs are built here the first time showDialog is called for an id and reused
	 * after that; both custom dialogs are non-cancelable, so the user has to respond.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		final Dialog dialog;
		if (id == SENDING_SUBSCRIPTIONS_DIALOG) {
			subscriptionProgressDialog = new ProgressDialog(this);
			subscriptionProgressDialog.setMessage(getResources().getString(R.string.rentatix_subscribeWaitMessage));
			subscriptionProgressDialog.setIndeterminate(true);
			subscriptionProgressDialog.setCancelable(false);
			dialog = subscriptionProgressDialog;
		} else if (id == SUBSCRIBE_FAILED_DIALOG) {
			dialog = new Dialog(this, R.style.rentatix_AlertDialog);
			dialog.setContentView(R.layout.rentatix_alertdialog);
			dialog.setTitle(R.string.rentatix_error_text);
			dialog.setCancelable(false);

			TextView text = (TextView) dialog.findViewById(R.id.rentatix_alert_text);
			text.setText(R.string.rentatix_subscribeChangeError);

			
			final Dialog errorDialog = dialog;
			
			Button OKButton = (Button) dialog.findViewById(R.id.rentatix_OKButton);
			OKButton.setText(R.string.rentatix_error_dialog_button1);
			OKButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					errorDialog.dismiss();
					// Retry runs the whole submission again; isSendingSubscriptions stays true
					// meanwhile.
					submitModifiedSubscriptions();
				}
			});

			Button cancelButton = (Button) dialog.findViewById(R.id.rentatix_cancel_button);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel clears the guard so back can try again, flushes cached data and
					// reloads the visible tab if it supports reloading, leaving this screen open.
					ChannelsTabBar.this.isSendingSubscriptions = false;
					AppContext.getAppContext().getDataManager().flushCache();
					Activity act = getCurrentActivity();
					if (act instanceof ReloadableActivity) {
						ReloadableActivity frag = (ReloadableActivity)act;
						frag.reload();
					}
					errorDialog.dismiss();
				}
			});
		} else {
			dialog = new ErrorDialog(this, id).create();
		}
		return dialog;
	}
	
	/**
	 * Shows the progress dialog, then asks the data manager to send changed subscriptions; success
	 * finishes the screen, failure shows the retry dialog.
	 */
	private void submitModifiedSubscriptions() {
		final DataManager dataManager = AppContext.getAppContext().getDataManager();
		DataManagerCallback responder = new DataManagerCallback() {
			@Override
			public void JobComplete(DataManagerJob job, Object results) {
				// Dismisses only when the dialog exists and is showing, since dismissing a managed
				// dialog that was never shown is not allowed.
				if (subscriptionProgressDialog != null && subscriptionProgressDialog.isShowing()) {
					dismissDialog(SENDING_SUBSCRIPTIONS_DIALOG);
				}
				TrackerAndHappeningDownloader.tickle();
				dataManager.flushCache();
				ChannelsTabBar.this.finish();
			}

			@Override
			public void JobAbandoned(DataManagerJob job) {
				if (subscriptionProgressDialog != null && subscriptionProgressDialog.isShowing()) {
					dismissDialog(SENDING_SUBSCRIPTIONS_DIALOG);
				}
				showDialog(SUBSCRIBE_FAILED_DIALOG);
			}
		};
		// Shown before submitting so that either callback, or the nothing-sent branch, can dismiss
		// it.
		showDialog(SENDING_SUBSCRIPTIONS_DIALOG);
		// False means there were no changes to send, so no callback is expected and the screen
		// finishes here.
		boolean sentData = dataManager.submitModifiedChannelSubscriptions(responder);
		// check if we have actually sent data - if not, just go back
		if (!sentData) {
			if (subscriptionProgressDialog != null && subscriptionProgressDialog.isShowing()) {
				dismissDialog(SENDING_SUBSCRIPTIONS_DIALOG);
			}
			ChannelsTabBar.this.finish();
		}
	}

	/**
	 * Any view other than the right arrow scrolls left; polling is restarted the same way as on
	 * touch so the arrows update once the page scroll settles.
	 */
	public void scrollTabs(View v) {
		int direction = View.FOCUS_LEFT;
		if (v.getId() == R.id.rentatix_tabRightArrow) {
			direction = View.FOCUS_RIGHT;
		}
		this.tabScrollView.pageScroll(direction);
		Handler hand = AppContext.getAppContext().getHandler();
		hand.removeCallbacks(checkScrollingRunnable);
		lastScrollPos = tabScrollView.getScrollX();
		hand.postDelayed(checkScrollingRunnable, 50);
	}
	
	private void setArrowVisibility() {
		int scrollViewPos = tabScrollView.getScrollX();
		if (scrollViewPos == 0) {
			// we are at the beginning
			findViewById(R.id.rentatix_tabLeftArrow).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.rentatix_tabLeftArrow).setVisibility(View.VISIBLE);
		}
		// Right arrow hides when the visible right edge reaches the content's width; for example a
		// 480-pixel view over 800 pixels of tabs at scroll X 320 gives 800, which equals the
		// content width.
		if ((tabScrollView.getWidth()+scrollViewPos) == tabScrollView.getChildAt(0).getWidth()) {
			// we are at the end
			findViewById(R.id.rentatix_tabRightArrow).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.rentatix_tabRightArrow).setVisibility(View.VISIBLE);
		}
	}
}
