/*
 * Stands in for Google Maps API v1's MapView (device add-on library com.google.android.maps, a map
 * renderer): no tiles, a plain background on which its overlays draw at their positions.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 15;
	int latSpanE6, lonSpanE6;

	/**
	 * No apiKey attribute is read here, though the add-on's MapView requires one.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(232, 228, 216));
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	/** Pixels per degree: fits the span asked for (with a margin) or follows the zoom level. */
	private double scale() {
		if ((latSpanE6 > 0 || lonSpanE6 > 0) && getWidth() > 0) {
			double x = getWidth() * 0.8 / Math.max(lonSpanE6 / 1e6, 1e-6);
			double y = getHeight() * 0.8 / Math.max(latSpanE6 / 1e6, 1e-6);
			return Math.min(x, y);
		}
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	Point toPixels(GeoPoint point) {
		double s = scale();
		int x = getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - center.getLongitudeE6()) / 1e6 * s);
		int y = getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - center.getLatitudeE6()) / 1e6 * s);
		return new Point(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
