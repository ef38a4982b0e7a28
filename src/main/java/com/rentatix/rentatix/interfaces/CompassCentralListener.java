/*
 * Receives raw Android SensorEvent updates and accuracy changes from a compass sensor source.
 */
package com.rentatix.rentatix.interfaces;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public interface CompassCentralListener {
    public void onCompassChanged(SensorEvent event);
    public void onCompassAccuracyChanged(Sensor sensor, int accuracy);
}
