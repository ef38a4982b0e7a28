/*
 * Plays one video in a VideoView with a media controller; the caller passes the address in the
 * extras without the ".mp4" suffix.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selteria.serge.library.R;

public class VideoPlayerActivity extends Activity {
	public static final String BUNDLE_VIDEP_PLAYER_URL = "bundleVideoPlayerUrl";
	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_viewer_screen);
		
		videoView = (VideoView) findViewById(R.id.videoView);
		
		String videoUrl = null;
		try {
			videoUrl = getIntent().getExtras().getString(BUNDLE_VIDEP_PLAYER_URL) + ".mp4";
		}
		catch (Exception e) {}
		if (videoUrl != null) {
			videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.setMediaController(new MediaController(this));
			videoView.start();
		}
	}
}
