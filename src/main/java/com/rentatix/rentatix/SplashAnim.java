/*
 * Plays a splash video from the app's own resources and closes as soon as the video ends or the
 * activity is paused, so the splash is never resumed.
 */
package com.rentatix.rentatix;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppProperties;

public class SplashAnim extends Activity {

    protected static final ALog log = new ALog("main");

	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentatix_splashlayout);
        
        final VideoView v = (VideoView) findViewById(R.id.rentatix_videoView);
        
        // Builds an android.resource URI from the package name and AppProperties.SPLASH_RESOURCE.
        String str = "android.resource://"+getPackageName()+"/"+AppProperties.SPLASH_RESOURCE;
        Uri path = Uri.parse(str);
        v.setVideoURI(path);

        v.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
           	public void onCompletion(MediaPlayer mp)
           	{
           		log.verbose("Splash - onCompletion");
           		mp.stop();
           		finish();
           	}              
        });
        
        v.start();
        
    }

	@Override
	public void onPause()
	{
		super.onPause();
		
		VideoView v = (VideoView) findViewById(R.id.rentatix_videoView);
		
		log.verbose("Splash - onPause, v.isPlaying(): " + v.isPlaying() + ", is finishing: " + isFinishing() );
		if ( v.isPlaying() )
		{
			v.stopPlayback();
		}
		// Leaving the screen, for example by pressing Home, ends the splash rather than leaving it
		// paused. The check skips finish when one is already under way.
		if ( !isFinishing() )
			finish();
	}

}
