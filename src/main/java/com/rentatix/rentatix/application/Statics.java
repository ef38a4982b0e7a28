package com.rentatix.rentatix.application;

import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.os.SystemClock;

import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.sensors.AccelerationCentral;
import com.rentatix.rentatix.sensors.CompassCentral;
import com.google.android.maps.GeoPoint;

import java.lang.reflect.Array;

/**
 * This class provides statics helpers / static methods.
 */
public final class Statics {
	/**
	 * Coordinates are scaled by one million to fit into ints; 51.5 degrees becomes 51500000.
	 */
	private static final double cMicroDegreeConstant = 1000000.0;
	private static final double radiusEarthKm = 6371;

	/**
	 * Returns the micro-degree value from a degree value.
	 */
	public static int toMicroDegree(double pCoord) {
		// The cast truncates toward zero, so fractions below one micro-degree are dropped.
		int ret = (int)(pCoord * cMicroDegreeConstant);
		return ret;
	}

	/**
	 * Returns the degree value from a micro-degree value.
	 */
	public static double toDegree(int pCoord) {
		double ret = pCoord / cMicroDegreeConstant;
		return ret;
	}

	/**
	 * Returns a GeoPoint from a Location object.
	 */
	public static GeoPoint asGeoPoint(Location pLocation) {
		return new GeoPoint(toMicroDegree(pLocation.getLatitude()),
				toMicroDegree(pLocation.getLongitude()));
	}

	/**
	 * Returns a Location from a GeoPoint object.
	 */
	public static Location asLocation(GeoPoint pGeoPoint) {
		Location ret = new Location("Rentatix");

		ret.setLatitude(toDegree(pGeoPoint.getLatitudeE6()));
		ret.setLongitude(toDegree(pGeoPoint.getLongitudeE6()));

		return ret;
	}

	/**
	 * Returns a Location from a latitude and longitude in decimal degree.
	 */
	public static Location asLocation(double latitude, double longitude) {
		Location ret = new Location("Rentatix");

		ret.setLatitude(latitude);
		ret.setLongitude(longitude);

		return ret;
	}

	/**
	 * Return a Location from a LatLong
	 */
	public static Location asLocation(LatLong pLatLong) {
		Location ret = new Location("Rentatix");

		ret.setLatitude(toDegree(pLatLong.getLatitude()));
		ret.setLongitude(toDegree(pLatLong.getLongitude()));

		return ret;
	}

	/**
	 * Return a GeoPoint from a LatLong.
	 */
	public static GeoPoint asGeoPoint(LatLong pLatLong) {
		// Passes the LatLong values directly, so they must already be in micro-degrees, as the
		// other LatLong conversions assume.
		return new GeoPoint(pLatLong.getLatitude(), pLatLong.getLongitude());
	}

	/**
	 * Return a LatLong from a Location.
	 */
	public static LatLong asLatLong(Location pLocation) {
		// Returns null when the Location is null rather than throwing.
		LatLong ret = null;
		if (pLocation != null) {
			// This constructor takes doubles in degrees, unlike asLatLong(double, double) below,
			// which converts to micro-degree ints first.
			ret = new LatLong(pLocation.getLatitude(), pLocation.getLongitude());
		}
		return ret;
	}

	/**
	 * Return a LatLong from a latitude and longitude in decimal degree.
	 */
	public static LatLong asLatLong(double latitude, double longitude) {
		LatLong ret = new LatLong(toMicroDegree(latitude),
				toMicroDegree(longitude));

		return ret;
	}

	/**
	 * Return the distance in meters between two points (latitude and longitude
	 * in decimal degree).
	 * 
	 * @param lat1
	 *            Decimal degree in latitude
	 * @param lon1
	 *            Decimal degree in longitude
	 * @param lat2
	 *            Decimal degree in latitude
	 * @param lon2
	 *            Decimal degree in longitude
	 * @return Distance in meters
	 */
	public static double distanceBetweenPoints(double lat1, double lon1,
			double lat2, double lon2) {
		// Convert to radian
		double rlat1 = Math.toRadians(lat1);
		double rlat2 = Math.toRadians(lat2);
		double rlon1 = Math.toRadians(lon1);
		double rlon2 = Math.toRadians(lon2);
		// Spherical law of cosines on a 6371 km sphere, scaled to metres; one degree of longitude
		// along the equator is about 111195 m.
		double distance = Math.acos(Math.min(1.0, Math.sin(rlat1) * Math.sin(rlat2)
				+ Math.cos(rlat1) * Math.cos(rlat2) * Math.cos(rlon2 - rlon1)))
				* radiusEarthKm * 1000.0;

		return distance;
	}

	/**
	 * Return the distance in meters between two points.
	 * 
	 * @return Distance in meters
	 */
	public static double distanceBetweenPoints(LatLong point1, LatLong point2) {
		double distance = distanceBetweenPoints(point1.getLatitudeDouble(),
				point1.getLongitudeDouble(), point2.getLatitudeDouble(),
				point2.getLongitudeDouble());

		return distance;
	}

	/**
	 * Returns the system uptime in seconds with millisecond precision
	 */
	public static double getTimestampSeconds() {
		// Uptime stops while the device sleeps, so values only suit intervals measured while
		// awake.
		return SystemClock.uptimeMillis() / 1000.0;
	}

	/**
	 * Get the device angles (heading, pitch, roll).
	 * 
	 * @return an array of Euler angles describing the rotation vector.
	 */
	public static float[] getDeviceOrientation() {
		AccelerationCentral ac = AppContext.getAppContext()
				.getAccelerationManager();
		CompassCentral cc = AppContext.getAppContext().getCompassManager();

		float rotMatrix[] = new float[9];
		// Returns false and leaves the matrix zeroed when the readings are unusable; the result is
		// not checked here.
		SensorManager.getRotationMatrix(rotMatrix, null,
				ac.getLastMeasurement(), cc.getLastMeasurement());

		float transformedRotMatrix[] = new float[9];
		// Remapping X and Z gives orientation for a device held upright with the camera facing
		// forward instead of lying flat.
		SensorManager.remapCoordinateSystem(rotMatrix,
				SensorManager.AXIS_X, SensorManager.AXIS_Z,
				transformedRotMatrix);

		float orientMatrix[] = new float[3];
		SensorManager.getOrientation(transformedRotMatrix, orientMatrix);

		return orientMatrix;
	}

	/**
	 * Return an heading that can be sent to server for augmentation evaluation.
	 * Value is in degree and axis is north.
	 * 
	 * @param heading heading in radians
	 * @return heading in degree with north ref
	 */
	public static double getHeadingForServer(float heading) {
		// The constant is 180/pi; negative headings are wrapped, so -pi/2 becomes 270 degrees.
		double tmpHeading = heading * 57.29577951308232;

		if (tmpHeading < 0)
			tmpHeading += 360.0;

		return tmpHeading;
	}

	/**
	 * Return an pitch that can be sent to server for augmentation evaluation.
	 * Value is in degree with the sign inverted.
	 * 
	 * @param pitch pitch in radians
	 * @return pitch in degree
	 */
	public static double getPitchForServer(float pitch) {
		double tmpPitch = -pitch * 57.29577951308232;

		return tmpPitch;
	}

	/**
	 * Convert latitude and longitude from address to geopoint.
	 * 
	 * @param address
	 * @return a geopoint that can be used for mapping
	 */
	public static GeoPoint asGeoPoint(Address address) {
		GeoPoint gpAddress;

		if (address.hasLatitude() && address.hasLongitude()) {
			// We convert latLong to geopoint
			LatLong loc = new LatLong(address.getLatitude(), address
					.getLongitude());
			gpAddress = loc.asGeoPoint();
		} else {
			gpAddress = null;
		}

		return gpAddress;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] arrayCopy(T[] inArray, int length) {
		T[] outArray = (T[]) Array.newInstance(inArray.getClass()
				.getComponentType(), length);
		// Copies only as many elements as both arrays hold; a longer output is padded with nulls.
		int copyLength = Math.min(length, inArray.length);
		System.arraycopy(inArray, 0, outArray, 0, copyLength);
		return outArray;
	}
}
