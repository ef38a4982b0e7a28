/*
 * Robolectric tests for HotspottingActivity. The first checks that the package's launcher query
 * lists it. The second plays the HotspotPlayer's video with a faked duration, touches a region of
 * the video and clicks the Button that then appears in the player. It expects a VIEW intent for
 * the shop link, and after a pause and resume it expects the video back in RESUME state with no
 * dialog showing.
 */
package com.selteria.serge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.VideoView;
import com.drareno.sapp.AppStart;
import com.selteria.serge.library.R;
import com.zenlebex.serge.library.HotspotPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HotspottingActivityTest {

	@Test
	public void hasItsOwnLauncherIcon() {
		// setPackage limits the launcher query to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.drareno.sapp");
		List<String> icons = new ArrayList<String>();
		for (ResolveInfo icon : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			icons.add(icon.activityInfo.name);
		}
		assertTrue(icons.contains(HotspottingActivity.class.getName()));
	}

	@Test
	public void playsTheVideoAndOpensTheChosenHotspot() throws Exception {
		ActivityController<HotspottingActivity> screen = Robolectric.buildActivity(HotspottingActivity.class).setup();
		HotspottingActivity activity = screen.get();
		HotspotPlayer player = (HotspotPlayer) activity.findViewById(R.id.hotspotPlayer);
		VideoView video = (VideoView) player.findViewById(2);
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals("http://videos.example/mobileapp/videos/v2_about_video_3g.mp4", shadowVideo.getVideoURIString());

		// The device has the video ready: 480x320 pixels.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		AppStart.playVideos(activity.getWindow().getDecorView());
		assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());

		// Touch the running shoes (video pixels 40..200 x 180..300 in the first 20 seconds), then buy.
		float x = 120f / 480 * video.getWidth(), y = 240f / 320 * video.getHeight();
		long now = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The last Button child of the player is taken; if the touch added none, buy stays null
		// and the click throws.
		Button buy = null;
		for (int i = 0; i < player.getChildCount(); i++) {
			if (player.getChildAt(i) instanceof Button) {
				buy = (Button) player.getChildAt(i);
			}
		}
		buy.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://shop.example/running-shoes", opened.getDataString());

		// Back from the shop: the video plays again, with no loading dialog over it.
		screen.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ShadowVideoView.RESUME, shadowVideo.getCurrentVideoState());
	}
}
