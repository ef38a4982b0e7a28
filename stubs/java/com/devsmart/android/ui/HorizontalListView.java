// Stands in for the third-party com.devsmart.android.ui.HorizontalListView (a horizontally scrolling
// AdapterView), written from HappeningGallery's use: both constructors, setAdapter, item selection.
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/** Lays the adapter's views out in a row; a drag scrolls the row and a tap selects the item under it. */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private int scrollOffset;
	private int selected = INVALID_POSITION;
	private int first;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeAllViewsInLayout();
			requestLayout();
			invalidate();
		}
	};
	private final GestureDetector gestures;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				scrollOffset += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						setSelection(getFirstVisiblePosition() + i);
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		observer.onChanged();
	}

	@Override
	public View getSelectedView() {
		return selected == INVALID_POSITION ? null : getChildAt(selected - getFirstVisiblePosition());
	}

	@Override
	public void setSelection(int position) {
		selected = position;
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null) {
			listener.onItemSelected(this, getSelectedView(), position, adapter.getItemId(position));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		removeAllViewsInLayout();
		first = 0;
		if (adapter == null) {
			return;
		}
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.AT_MOST);
		List<View> row = new ArrayList<View>();
		int total = 0;
		for (int position = 0; position < adapter.getCount(); position++) {
			// Each view is built anew with no recycled view passed in, unlike the devsmart list,
			// which hands back views that scrolled off.
			View child = adapter.getView(position, null, this);
			child.measure(widthSpec, heightSpec);
			row.add(child);
			total += child.getMeasuredWidth();
		}
		scrollOffset = Math.max(0, Math.min(scrollOffset, total - (right - left)));
		int x = -scrollOffset;
		for (int position = 0; position < row.size() && x < right - left; position++) {
			View child = row.get(position);
			int childWidth = child.getMeasuredWidth();
			if (x + childWidth > 0) {
				if (getChildCount() == 0) {
					first = position;
				}
				addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
				child.layout(x, 0, x + childWidth, child.getMeasuredHeight());
			}
			x += childWidth;
		}
	}

	@Override
	public int getFirstVisiblePosition() {
		return first;
	}
}
