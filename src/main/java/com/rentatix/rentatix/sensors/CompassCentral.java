/*
 * Relays magnetic field readings from the system SensorManager to registered
 * CompassCentralListener objects and keeps the latest reading with its arrival time, in the same
 * way as AccelerationCentral. startMeasuring registers for UI-rate events on a Handler made when
 * the object is constructed, so that thread needs a Looper; stopMeasuring unregisters this
 * listener from all sensors. Stored values are updated before listeners are called, so listeners
 * can read them back.
 */
package com.rentatix.rentatix.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.interfaces.CompassCentralListener;
import com.rentatix.rentatix.interfaces.PersistentSensor;

import java.util.ArrayList;

public class CompassCentral implements SensorEventListener, PersistentSensor<float[]> {

	private SensorManager sensorManager;
	/**
	 * Holds the default TYPE_MAGNETIC_FIELD sensor.
	 */
	private Sensor accelerometerSensor;
	private float[] lastKnownCompass = new float[]{ 0, 0, 0 };
	private double lastMeasurementTimestamp = 0.0;
	
	/**
	 * Plain list: duplicates are notified once per entry, and null targets are never added.
	 */
	ArrayList<CompassCentralListener> listeners = new ArrayList<CompassCentralListener>();
	private Handler handler = new Handler();	
	
	public CompassCentral(Context cntxt)  {
		sensorManager = (SensorManager)cntxt.getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);		
	}
	@Override
	public void stopMeasuring() {
		sensorManager.unregisterListener(this);
	}
	@Override
	public void startMeasuring() {
		// TODO: Set proper sample rates
		sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI, handler);
	}
	public void requestNotifications(CompassCentralListener notifyTarget) {
		if (notifyTarget != null)
			listeners.add( notifyTarget );	
	}
	public void unRequestNotifications(CompassCentralListener notifyTarget) {
		if (notifyTarget != null)
			listeners.remove( notifyTarget );	
	}
	
	// SensorEventListener methods
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		for (CompassCentralListener listener : listeners) {
			listener.onCompassAccuracyChanged(sensor, accuracy);
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Stores the event's array reference, not a copy.
		lastKnownCompass = event.values;
		lastMeasurementTimestamp = Statics.getTimestampSeconds();
		
		for (CompassCentralListener listener : listeners) {
			listener.onCompassChanged(event);
		}		
		
	}
	@Override
	public float[] getLastMeasurement() {
		return lastKnownCompass;
	}
	
	@Override
	public double getTimestamp() {
		return lastMeasurementTimestamp;
	}
}
