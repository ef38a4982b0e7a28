/*
 * Exercises the help screens. The index WebView loads its page through LocalFileContentProvider's
 * URI prefix, and a topic link starts ScrollHelpActivity on a HorizontalPager. A swipe there moves
 * one page and changes the title bar, and Done finishes the pager, whose result then finishes the
 * index. The main looper is idled so layout and the pager's scroll animation run before positions
 * are read.
 */
package com.rentatix.rentatix.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.deezapps.widget.HorizontalPager;
import com.rentatix.rentatix.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
	/**
	 * Base of every help URL, as served by the content provider.
	 */
	private static final String HELP = LocalFileContentProvider.URI_PREFIX + "/help/";

	@Test
	public void indexLoadsItsPageThroughTheProvider() throws Exception {
		HelpMainActivity index = Robolectric.setupActivity(HelpMainActivity.class);
		WebView web = (WebView) index.findViewById(R.id.rentatix_content);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(HELP + "main-menu.html", url);
		// Left open: closing a ParcelFileDescriptor in Robolectric on Java 17 needs java.io opened to reflection.
		InputStream in = index.getContentResolver().openInputStream(Uri.parse(url));
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// The page is the failure message, so a failed check prints the page as read.
		assertTrue(page, page.contains("<a href=\"aura\">"));
		assertEquals("Help", title(index));
	}

	@Test
	public void topicOpensThePagerThereASnapChangesTheTitleAndDoneClosesBoth() {
		HelpMainActivity index = Robolectric.setupActivity(HelpMainActivity.class);
		WebView web = (WebView) index.findViewById(R.id.rentatix_content);
		// true means the WebView client took over the link, which it does by starting the topic
		// activity read just below.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HELP + "aura"));
		Intent topic = shadowOf(index).getNextStartedActivity();

		ScrollHelpActivity help = Robolectric.buildActivity(ScrollHelpActivity.class, topic).setup().get();
		HorizontalPager pager = (HorizontalPager) help.findViewById(R.id.rentatix_pager);
		// Idling runs layout, so the pager has its width and its starting scroll before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		int width = pager.getWidth();
		// The topic opens on page 3, so the scroll is three widths, e.g. 960 for a width of 320;
		// child 3 shows the first aura page.
		assertEquals(3 * width, pager.getScrollX());
		assertEquals(HELP + "aura-1.html", shadowOf((WebView) pager.getChildAt(3)).getLastLoadedUrl());
		assertEquals("What is an Aura?", title(help));

		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		// A leftward drag from 80% to 20% of the width within 100 ms is enough to snap to the next
		// page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.8f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width * 0.5f, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, width * 0.2f, y, 0));
		// A second of looper time lets the snap animation finish before the scroll is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(4 * width, pager.getScrollX());
		assertEquals("What is a Super Aura?", title(help));

		help.findViewById(R.id.rentatix_helpDoneButton).performClick();
		assertTrue(help.isFinishing());
		// Feeds the help screen's result code back to the index as the answer to its topic
		// request; the index finishing on it shows Done closes both.
		shadowOf(index).receiveResult(topic, shadowOf(help).getResultCode(), null);
		assertTrue(index.isFinishing());
	}

	private static String title(android.app.Activity activity) {
		// The title lives in a custom title bar in the window's decor view, not in the content
		// view.
		return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.rentatix_titleBarText)).getText().toString();
	}
}
