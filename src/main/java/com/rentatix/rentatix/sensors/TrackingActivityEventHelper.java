/*
 * Subscribes one object to the location, acceleration, compass and rotation sources held by
 * AppContext and receives their callbacks. startEvents and stopEvents register and unregister it
 * with all four sources in the same order. The sensor-reading callbacks read the first three
 * values of each event.
 */
package com.rentatix.rentatix.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;

import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.interfaces.AccelerationCentralListener;
import com.rentatix.rentatix.interfaces.CompassCentralListener;
import com.rentatix.rentatix.interfaces.LocationCentralListener;
import com.rentatix.rentatix.interfaces.RotationCentralListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;

public class TrackingActivityEventHelper implements LocationCentralListener, AccelerationCentralListener, CompassCentralListener, RotationCentralListener 
{
	/**
	 * The activity passed to the constructor.
	 */
	private final TrackerInterface tracker;
	private final AppContext app;
	
	
	public TrackingActivityEventHelper(TrackerInterface activity)
	{
		this.tracker = activity;
		// Fetched once, so startEvents and stopEvents talk to the same managers.
		this.app = AppContext.getAppContext();
	}
	
	/**
	 * stops listening for incoming events
	 */
	public void stopEvents(){
		// Each unRequest removes one registration. Because RotationCentral's Notifier appends
		// duplicates, calling startEvents twice means stopEvents must also be called twice before
		// rotation events stop.
		app.getLocationCentral().unRequestNotifications(this);
		app.getAccelerationManager().unRequestNotifications(this);
		app.getCompassManager().unRequestNotifications(this);
		app.getRotationCentral().unRequestNotifications(this);
	}
	
	/**
	 * starts listening for incoming events
	 */
	public void startEvents(){
		// Rotation events only arrive while RotationCentral's sensor has been started with
		// startMeasuring, which this method does not call.
		app.getLocationCentral().requestNotifications(this);
		app.getAccelerationManager().requestNotifications(this);
		app.getCompassManager().requestNotifications(this);
		app.getRotationCentral().requestNotifications(this);
	}
	
	/**
	 * Location changed.
	 */
	@Override
	public void onLocationChanged(LatLong location){
		
	}

	/**
	 * Location provider disabled.
	 */
	@Override
	public void onProviderDisabled(String location) {
		
	}

	/**
	 * Location provider enabled.
	 */
	@Override
	public void onProviderEnabled(String location) {
		
	}

	/**
	 * Location changed status.
	 */
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		
	}

	/**
	 * Compass accuracy changed
	 */
	@Override
	public void onCompassAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Compass readings changed
	 */
	@Override
	public void onCompassChanged(SensorEvent event) {
		// The event must carry at least three values, or the index reads throw.
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];
	}

	/**
	 * Acceleration accuracy changed
	 */
	@Override
	public void onAccelerationAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Acceleration had new values
	 */
	@Override
	public void onAccelerationChanged(SensorEvent event) {
		// As with the compass, this needs at least three values in the event.
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];
	}

	@Override
	public void onRotationAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onRotationChanged(SensorEvent event) {
		// Gyroscope readings, three axes in rad/s, delivered on the handler that RotationCentral's
		// Notifier posts to.
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];
	}	
}
