/*
 * Stands in for Google Maps API v1's MapController (device add-on library com.google.android.maps):
 * moves and zooms the stand-in MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Zoom levels as usual: at zoom z the world is 256 * 2^z pixels wide. */
	public int setZoom(int zoomLevel) {
		// The level is stored unclamped, unlike the add-on's range of 1 to 21.
		mapView.zoom = zoomLevel;
		mapView.latSpanE6 = 0;
		mapView.lonSpanE6 = 0;
		mapView.invalidate();
		return zoomLevel;
	}

	/** Shows at least the given spans; the scale is worked out when the view is drawn. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latSpanE6 = latSpanE6;
		mapView.lonSpanE6 = lonSpanE6;
		mapView.invalidate();
	}
}
