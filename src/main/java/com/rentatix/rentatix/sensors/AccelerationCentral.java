/*
 * Relays accelerometer readings from the system SensorManager to registered
 * AccelerationCentralListener objects and keeps the latest reading and the time it arrived.
 * startMeasuring registers for UI-rate events delivered through a Handler created with this
 * object, so the constructing thread needs a Looper; stopMeasuring unregisters. Each event updates
 * the stored values and timestamp before listeners run, so getLastMeasurement and getTimestamp are
 * already current inside a listener callback.
 */
package com.rentatix.rentatix.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.interfaces.AccelerationCentralListener;
import com.rentatix.rentatix.interfaces.PersistentSensor;

import java.util.ArrayList;

public class AccelerationCentral implements SensorEventListener, PersistentSensor<float[]> {

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private float[] lastKnownAcceleration = new float[]{ 0, 0, 0 };
	private double lastMeasurementTimestamp = 0.0;
	
	/**
	 * Plain list: adding the same listener twice notifies it twice, and unRequestNotifications
	 * removes one occurrence; null targets are ignored.
	 */
	ArrayList<AccelerationCentralListener> listeners = new ArrayList<AccelerationCentralListener>();
	private Handler handler = new Handler();
	
	public AccelerationCentral(Context cntxt)  {

		sensorManager = (SensorManager)cntxt.getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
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
	
	public void requestNotifications(AccelerationCentralListener notifyTarget) {
		if (notifyTarget != null)
			listeners.add( notifyTarget );	
	}
	public void unRequestNotifications(AccelerationCentralListener notifyTarget) {
		if (notifyTarget != null)
			listeners.remove( notifyTarget );	
	}
	
	// SensorEventListener methods
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		for (AccelerationCentralListener listener : listeners) {
			listener.onAccelerationAccuracyChanged(sensor, accuracy);
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event) {

		// Stores the event's array reference, not a copy.
		lastKnownAcceleration = event.values;
		lastMeasurementTimestamp = Statics.getTimestampSeconds();
		
		for (AccelerationCentralListener listener : listeners) {
			listener.onAccelerationChanged(event);
		}		
		
	}
	
	@Override
	public float[] getLastMeasurement() {
		return lastKnownAcceleration;
	}
	
	@Override
	public double getTimestamp() {
		return lastMeasurementTimestamp;
	}
}
