package com.deezapps.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Stands in for the third-party deezapps HorizontalPager widget (not available): written from its
 * only caller, ScrollHelpActivity. Lays its children side by side, one screen wide each; a sideways
 * drag moves them and, on release, snaps to the nearest screen (or the next one after a quick
 * flick or a drag past a third of the width) and reports it through OnSnaplListener.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnSnaplListener {
		void onSnap(int currentScreen);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private OnSnaplListener listener;
	private int currentScreen;
	private float downX, lastX;
	private long downTime;
	private boolean dragging;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSnapListener(OnSnaplListener listener) {
		this.listener = listener;
	}

	public void setCurrentScreen(int screen) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		scroller.forceFinished(true);
		scrollTo(currentScreen * getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastX = event.getX();
			downTime = event.getEventTime();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downTime = event.getEventTime();
			return true;
		case MotionEvent.ACTION_MOVE:
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x))), 0);
			lastX = x;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int width = Math.max(1, getWidth());
			int screen = (getScrollX() + width / 2) / width;
			boolean flick = event.getEventTime() - downTime < 250 && Math.abs(x - downX) > touchSlop;
			if (screen == currentScreen && (flick || Math.abs(x - downX) > width / 3)) {
				screen += x < downX ? 1 : -1;
			}
			snapToScreen(screen);
			dragging = false;
			return true;
		}
		return false;
	}

	private void snapToScreen(int screen) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = currentScreen * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(400, Math.abs(dx) + 100));
		removeCallbacks(step);
		postOnAnimation(step);
	}

	/** Moves one animation frame towards the snapped screen, then reports it. */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			} else if (listener != null) {
				listener.onSnap(currentScreen);
			}
		}
	};
}
