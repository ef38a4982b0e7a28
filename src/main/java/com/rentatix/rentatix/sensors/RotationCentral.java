/*
 * Reads the default gyroscope through SensorManager and forwards each accuracy change and reading
 * to RotationCentralListeners via a Notifier that posts to the main handler. Sensor registration
 * and listener registration are separate: startMeasuring and stopMeasuring turn the sensor on and
 * off, while requestNotifications only edits the listener list. Each reading is also kept, with
 * its timestamp, for polling through getLastMeasurement and getTimestamp.
 */
package com.rentatix.rentatix.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.interfaces.PersistentSensor;
import com.rentatix.rentatix.interfaces.RotationCentralListener;

public class RotationCentral implements SensorEventListener, PersistentSensor<float[]> {
	private SensorManager sensorManager;
    private Sensor rotationSensor;
    private Handler handler;  
    private final Notifier<RotationCentralListener> notifier;
   
	/**
	 * Zeros and a timestamp of 0 until the first reading arrives.
	 */
	private float[] lastKnownRotation = {0,0,0};
	private double lastMeasurementTimestamp = 0;


    public RotationCentral(Context context, Handler mainThread) {
    	handler = mainThread;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        notifier = new Notifier<RotationCentralListener>("RotationCentral", mainThread);
    };


    @Override
    public void stopMeasuring(){
        // unregisterListener(this) drops every sensor registration this object holds.
        sensorManager.unregisterListener(this);
    };

    @Override
    public void startMeasuring(){
    	// Passing the handler makes the sensor callbacks run on that handler's looper;
    	// SENSOR_DELAY_UI sets the requested rate.
    	sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI, handler);
    };
    
	/**
	 * Adding a listener does not start the sensor, so nothing is delivered until startMeasuring
	 * has been called.
	 */
	public void requestNotifications(RotationCentralListener x){
		notifier.add(x);
	};
	
	public void unRequestNotifications(RotationCentralListener x){
		notifier.remove(x);
	};
	
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		notifier.notify(new NotifierWorker<RotationCentralListener>(){
			@Override
			public void Notify(RotationCentralListener itemToNotify) {
				itemToNotify.onRotationAccuracyChanged(sensor, accuracy);
			}});
		};

    @Override
    public void onSensorChanged(final SensorEvent event) {        	
    	// getLastMeasurement hands back this array held by the event.
    	lastKnownRotation = event.values;
    	lastMeasurementTimestamp = Statics.getTimestampSeconds();	
    	notifier.notify(new NotifierWorker<RotationCentralListener>(){
			@Override
			public void Notify(RotationCentralListener itemToNotify) {
				itemToNotify.onRotationChanged(event);
			}});
    };

	@Override
	public float[] getLastMeasurement() {
		return lastKnownRotation;
	}

	@Override
	public double getTimestamp() {
		return lastMeasurementTimestamp;
	};

};
