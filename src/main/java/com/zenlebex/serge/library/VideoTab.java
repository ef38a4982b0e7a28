/*
 * Shows a video from a URL in a 4:3 box centered in the tab, with a loading bar at the bottom that
 * hides once the player is prepared. The constructor casts its context to Activity to read the
 * screen width, so it needs an Activity context. Nothing plays until play(), which Tab.activate
 * calls; Tab.deactivate calls stop().
 */
package com.zenlebex.serge.library;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class VideoTab extends RelativeLayout{
	private VideoView videoView;
	private String url;
	private LinearLayout loadingBar; 
	
	public VideoTab(Context c, String url) {
		super(c);
		this.url = url;
		
		loadingBar = new LinearLayout(c);
		buildLoadingBar();
		
		int width = ((Activity)c).getWindowManager().getDefaultDisplay().getWidth();
		// Height is three quarters of the screen width, for example 480 px wide gives a 360 px
		// tall box.
		int height = (int) (width * 3. / 4.);
		videoView = new VideoView (c);
		videoView.setMediaController(new MediaController(c));
		// Nothing in this class shows the bar again after this hides it, so later play calls show
		// no loading bar.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer arg0) {
				loadingBar.setVisibility(GONE);
			}
		});
		LayoutParams videoLP = new LayoutParams(width, height);
		videoLP.addRule(CENTER_IN_PARENT);
		LayoutParams loadingBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingBarLp.addRule(ALIGN_PARENT_BOTTOM);
		loadingBarLp.addRule(CENTER_HORIZONTAL);
		
		addView(videoView, videoLP);
		addView(loadingBar, loadingBarLp);
	}
	
	private void buildLoadingBar(){
		// A 20 dp spinner with 5 dp margins on every side, followed by a vertically centered text
		// label.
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
	
	public void stop(){
		videoView.stopPlayback();
	}

	public void play() {
		// The URI is set on each call, so play after stop loads the video again from the URL.
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();
	}
	
	private int pixFromDp(int dp){
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return (int)px;
	}
}
