/*
 * Receives raw Android SensorEvent updates and accuracy changes from an acceleration sensor
 * source.
 */
package com.rentatix.rentatix.interfaces;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public interface AccelerationCentralListener {
    public void onAccelerationChanged(SensorEvent event);
    public void onAccelerationAccuracyChanged(Sensor sensor, int accuracy);
}
