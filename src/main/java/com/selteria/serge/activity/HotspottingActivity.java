/*
 * Plays a video with hotspots laid over it and opens a chosen hotspot's URL in whatever app
 * handles an ACTION_VIEW intent. onCreate shows a loading dialog and registers the player's start
 * and hotspot-chosen listeners. It then parses hotspot XML from the app's assets; the parse
 * callback hands the list to the player and starts a fixed video URL. The start callback sets
 * playStarted and cancels the dialog, and onResume reads that flag to choose between showing the
 * dialog and resuming playback.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zenlebex.serge.library.Hotspot;
import com.zenlebex.serge.library.HotspotPlayer;
import com.selteria.serge.library.R;

import java.util.List;

public class HotspottingActivity extends Activity {
	
	private HotspotPlayer hotspotPlayer;
	private ProgressDialog dialog;
	/**
	 * Set to true only by the player-start callback and never cleared, so it marks the first start
	 * for the life of this activity.
	 */
	private boolean playStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotspot_player);
		
		hotspotPlayer = (HotspotPlayer)findViewById(R.id.hotspotPlayer);
		
		dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

		hotspotPlayer.setOnPlayerStartedListener(new HotspotPlayer.OnPlayerStartedListener() {
			
			@Override
			public void onPlayerStart() {
				Log.i("MARK","play started");
				playStarted = true;
				dialog.cancel();
			}
		});
		
		hotspotPlayer.setOnHotspotChosenListener(new HotspotPlayer.OnHotspotChosenListener() {

			@Override
			public void onHotspotChosen(Hotspot hotspot) {
				String url = hotspot.getUrl();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);	
			}

		});
		
		Hotspot.parseXML(getAssets(), "hotspot_test", new Hotspot.OnHotspotXMLParsedListener() {
			
			@Override
			public void onHotspotXMLParsed(List<Hotspot> hotspots) {
				// The hotspot list is handed over before playback is requested.
				hotspotPlayer.setHotspotts(hotspots);		
				hotspotPlayer.playUrl("http://videos.example/mobileapp/videos/v2_about_video_3g.mp4");		
			}

		});

	}
	
	protected void onResume() {
		Log.i("MARK","Resuming activity");
		// The loading dialog is shown on resume only until the player has first started, and
		// relies on that player start to cancel it; after that, resuming restarts the video.
		if (!playStarted) {
			dialog.show();
		} else {
			hotspotPlayer.resume();
		}
		// Any detail left open when the activity was paused is closed on return.
		hotspotPlayer.hideDetail();
		super.onResume();
	}
	
	protected void onPause() {
		Log.i("MARK","Pausing activity");
		hotspotPlayer.pause();
		super.onPause();
	}
	
	/**
	 * Back first closes an open detail; only a press with no detail showing leaves the screen.
	 */
	public void onBackPressed() {
		if(hotspotPlayer.isDetailVisible()) {
			hotspotPlayer.hideDetail();
		} else {
			super.onBackPressed();
		}
	}

}
