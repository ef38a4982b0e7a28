/*
 * Stands in for Google Maps API v1's ItemizedOverlay (device add-on library com.google.android.maps):
 * keeps the items its subclass hands over in populate() and draws each as the marker with its title.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(18);
	}

	/** Bounds the marker so that the middle of its bottom edge is on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public GeoPoint getCenter() {
		return new GeoPoint((bound(true, false) + bound(true, true)) / 2, (bound(false, false) + bound(false, true)) / 2);
	}

	public int getLatSpanE6() {
		return bound(true, true) - bound(true, false);
	}

	public int getLonSpanE6() {
		return bound(false, true) - bound(false, false);
	}

	private int bound(boolean latitude, boolean max) {
		int ret = 0;
		for (int i = 0; i < items.size(); i++) {
			GeoPoint p = items.get(i).getPoint();
			int v = latitude ? p.getLatitudeE6() : p.getLongitudeE6();
			if (i == 0 || (max ? v > ret : v < ret)) {
				ret = v;
			}
		}
		return ret;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
			// Unlike the add-on's ItemizedOverlay, which draws only markers, this also writes each
			// item's title beside its marker.
			if (item.getTitle() != null) {
				canvas.drawText(item.getTitle(), p.x + defaultMarker.getBounds().right + 4, p.y, textPaint);
			}
		}
	}
}
