package com.zenlebex.serge.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place by their grabber. While a row is dragged, its
 * picture follows the finger and its place is left blank; on release the listener is told where
 * it went, as an index in the list after the row is taken out.
 */
public class TouchListView extends ListView {
	private int grabberId = -1;
	private int itemHeightNormal;
	private RearrangeListener rearrangeListener;

	private View draggedRow;
	private Bitmap dragBitmap;
	private final Paint dragPaint = new Paint();
	/**
	 * INVALID_POSITION means no drag is under way. onTouchEvent checks it before using any other
	 * drag field.
	 */
	private int dragFrom = INVALID_POSITION;
	private int dragTo;
	private int dragY;
	private int grabOffsetY;

	public interface RearrangeListener {
		void drop(int from, int to);
		void drag(int from, int to);
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An alpha of 160 out of 255 draws the dragged picture about 63% opaque.
		dragPaint.setAlpha(160);
	}

	public void setGrabberId(int grabberId) {
		this.grabberId = grabberId;
	}

	public void setItemHeightNormal(int itemHeightNormal) {
		this.itemHeightNormal = itemHeightNormal;
	}

	public void setRearrangeListener(RearrangeListener rearrangeListener) {
		this.rearrangeListener = rearrangeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Starts a drag when the touch is on the visible grabber of a row. */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		// A drag needs a listener, because onTouchEvent calls it without checking.
		if (position == INVALID_POSITION || rearrangeListener == null) {
			return false;
		}
		// pointToPosition counts from the adapter's start, but child indexes start at the first
		// visible row. For example, position 12 with 10 first visible is child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		View grabber = row.findViewById(grabberId);
		if (grabber == null || !grabber.isShown()) {
			return false;
		}
		Rect hit = new Rect();
		grabber.getDrawingRect(hit);
		// The drawing rect is in the grabber's own coordinates. This moves it into the list's
		// coordinates so it can be compared with the touch.
		offsetDescendantRectToMyCoords(grabber, hit);
		if (!hit.contains(x, y)) {
			return false;
		}
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		// The row keeps its place in the layout but is blank while its bitmap is drawn over it.
		row.setVisibility(View.INVISIBLE);
		draggedRow = row;
		// Keeps the finger on the same spot of the picture, whose top is dragY - grabOffsetY.
		grabOffsetY = y - row.getTop();
		dragFrom = position;
		dragTo = position;
		dragY = y;
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		dragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int to = positionAt(dragY);
			// The listener hears only when the target row changes, not on every move.
			if (to != dragTo) {
				dragTo = to;
				rearrangeListener.drag(dragFrom, dragTo);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = dragFrom;
			// endDrag runs before drop, so the row is visible again when the listener rearranges.
			// A cancel ends the drag without a drop.
			dragTo = positionAt(dragY);
			endDrag();
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				rearrangeListener.drop(from, dragTo);
			}
			break;
		}
		return true;
	}

	/** The row a finger at this height is over, counted in rows of the normal height. */
	private int positionAt(int y) {
		// Example: rows of 60 px, first child top at -20, finger at 130 gives (130 + 20) / 60 = 2
		// rows below the first visible. A finger above the first top counts as the first visible
		// row, and the result is capped at the last position.
		int rowHeight = itemHeightNormal > 0 ? itemHeightNormal : draggedRow.getHeight();
		int firstTop = getChildCount() > 0 ? getChildAt(0).getTop() : 0;
		int position = getFirstVisiblePosition() + Math.max(0, y - firstTop) / rowHeight;
		return Math.min(position, getCount() - 1);
	}

	private void endDrag() {
		draggedRow.setVisibility(View.VISIBLE);
		draggedRow = null;
		dragBitmap = null;
		dragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the dragged picture lies on top.
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY - grabOffsetY, dragPaint);
		}
	}
}
