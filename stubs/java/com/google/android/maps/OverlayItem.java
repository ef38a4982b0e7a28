/*
 * Stands in for Google Maps API v1's OverlayItem (device add-on library com.google.android.maps):
 * one marker, its position and its title (the snippet is not shown).
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	/**
	 * The snippet is dropped, while the add-on's OverlayItem keeps it for getSnippet().
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
