/*
 * Stores a coordinate as two int microdegree values and converts it to and from doubles, Location
 * and GeoPoint. Every constructor funnels into the int constructor. Double values go in through
 * Statics.toMicroDegree and come back out through Statics.toDegree, so precision is limited to
 * integer steps.
 */
package com.rentatix.rentatix;

import android.location.Location;

import com.rentatix.rentatix.application.Statics;
import com.google.android.maps.GeoPoint;

public class LatLong {
	
	private int latitude;
	private int longitude;
	
	public LatLong(int latitude, int longitude) {
		this.setLatitude(latitude);
		this.setLongitude(longitude);
	}
	
	/**
	 * Create from GeoPoint - valid to pass null.
	 * @param geoPoint
	 */
	public LatLong(GeoPoint geoPoint) {
		// A null GeoPoint gives 0,0. getLatitudeE6 already returns microdegrees, so no conversion
		// is needed.
		this(
				geoPoint == null ? 0 : geoPoint.getLatitudeE6(),
				geoPoint == null ? 0 : geoPoint.getLongitudeE6());
	}
	
	public LatLong(double latitude, double longitude) {
		// construct with microdegrees
		this(Statics.toMicroDegree(latitude), 
				Statics.toMicroDegree(longitude));
	}
	
	/**
	 * A null Location likewise yields 0,0.
	 */
	public LatLong(Location ll) {
		this(
				ll == null ? 0 : Statics.toMicroDegree(ll.getLatitude()),
				ll == null ? 0 : Statics.toMicroDegree(ll.getLongitude()));
	}

	public int getLatitude() {
		return latitude;
	}
	
	public double getLatitudeDouble() {
		return Statics.toDegree(latitude);
	}
	
	public double getLongitudeDouble() {
		return Statics.toDegree(longitude);
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}
	
	public void setLatitudeDouble(double latitude) {
		this.setLatitude(Statics.toMicroDegree(latitude));
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}
	
	public void setLongitudeDouble(double longitude) {
		this.setLongitude(Statics.toMicroDegree(longitude));
	}
	
	/**
	 * Passes the int values straight through, since GeoPoint also takes microdegrees.
	 */
	public GeoPoint asGeoPoint() {
		return new GeoPoint(this.getLatitude(), this.getLongitude());
	}
	
	@Override
	public String toString() {
		// %f prints six decimals in the default locale, for example [52.500000,13.400000].
		return String.format("[%1$f,%2$f]", getLatitudeDouble(), getLongitudeDouble());
	}

}
