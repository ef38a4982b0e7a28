/*
 * Stands in for Google Maps API v1's Overlay (device add-on library com.google.android.maps):
 * something drawn over the stand-in MapView.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
