/*
 * Receives raw Android SensorEvent updates and accuracy changes from a rotation sensor source.
 */
package com.rentatix.rentatix.interfaces;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public interface RotationCentralListener {
    public void onRotationChanged(SensorEvent event);
    public void onRotationAccuracyChanged(Sensor accelerometer, int accuracy);
}
