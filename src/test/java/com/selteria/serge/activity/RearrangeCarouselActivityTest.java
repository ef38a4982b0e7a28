/*
 * A Robolectric test for RearrangeCarouselActivity. It puts four CarouselItems into the intent
 * under the included key, with an empty excluded list. It then drags and clicks in the
 * TouchListView, presses back and reads both lists back out of the result intent. By the
 * assertions, the drag must leave Serge, Images, Videos, Web. Two clicks on child 1 then exclude
 * Images and Videos, leaving Serge and Web, and re-adding Images puts it last, giving [Serge, Web,
 * Images] with [Videos] left excluded.
 */
package com.selteria.serge.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.content.Intent;
import com.selteria.serge.library.R;
import com.zenlebex.serge.library.CarouselItem;
import com.zenlebex.serge.library.CarouselItemInListView;
import com.zenlebex.serge.library.TouchListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RearrangeCarouselActivityTest {

	@Test
	public void dragsAndMovesItemsAndReturnsBothLists() {
		Context context = RuntimeEnvironment.getApplication();
		List<CarouselItem> included = new ArrayList<CarouselItem>();
		for (String name : new String[] {"Serge", "Web", "Images", "Videos"}) {
			// Only "Serge" gets true for the first two flags and false for the third; the other
			// three items get the opposite.
			included.add(new CarouselItem(context, R.drawable.shutter, name, "http://" + name + ".example/?q=", "", '+',
					CarouselItem.getNextId(), name.equals("Serge"), name.equals("Serge"), !name.equals("Serge"), false));
		}
		Bundle extras = new Bundle();
		// The activity reads both lists from these keys, so even the empty excluded list is
		// written.
		CarouselItem.putListOfItemsToBundle(included, extras, "carouselSurfaceViewBundleIncludedItems");
		CarouselItem.putListOfItemsToBundle(new ArrayList<CarouselItem>(), extras, "carouselSurfaceViewBundleExcludedItems");
		Activity activity = Robolectric.buildActivity(RearrangeCarouselActivity.class,
				new Intent(context, RearrangeCarouselActivity.class).putExtras(extras)).setup().get();
		TouchListView list = (TouchListView) activity.findViewById(R.id.touchListView);

		// Drag "Web" by its grabber down onto "Videos".
		View grabber = list.getChildAt(1).findViewById(CarouselItemInListView.GRAB_HANDLE_ID);
		int[] at = new int[2];
		grabber.getLocationInWindow(at);
		int[] listAt = new int[2];
		list.getLocationInWindow(listAt);
		// Touch events go to the list, so the grabber's centre is taken relative to the list by
		// subtracting the two window positions.
		float x = at[0] - listAt[0] + grabber.getWidth() / 2f;
		float y = at[1] - listAt[1] + grabber.getHeight() / 2f;
		// The drop point is the vertical centre of child 3, the row holding "Videos".
		float to = list.getChildAt(3).getTop() + list.getChildAt(3).getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
		// Idling the main looper runs the work the drop posted before child views are read again.
		shadowOf(Looper.getMainLooper()).idle();

		// Move "Images" and "Videos" to the excluded list, then add "Images" back: it goes to the end.
		list.getChildAt(1).findViewById(6).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 is looked up again because the first exclusion moved "Videos" into that slot.
		list.getChildAt(1).findViewById(6).performClick();
		activity.findViewById(R.id.excludedButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(5).performClick();

		// The result intent is only read after back is pressed.
		activity.onBackPressed();
		Bundle result = shadowOf(activity).getResultIntent().getExtras();
		assertEquals("[Serge, Web, Images]", names(activity, result, "carouselSurfaceViewBundleIncludedItems"));
		assertEquals("[Videos]", names(activity, result, "carouselSurfaceViewBundleExcludedItems"));
	}

	/**
	 * Turns the items stored under the key back into a list of names in their stored order, such
	 * as "[Videos]".
	 */
	private static String names(Context context, Bundle bundle, String key) {
		List<String> names = new ArrayList<String>();
		for (CarouselItem item : CarouselItem.getListOfItemsFromBundle(context, bundle, key)) {
			names.add(item.getName());
		}
		return names.toString();
	}
}
