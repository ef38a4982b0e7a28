/*
 * Turns a Sensor's type constant into a short label used by the other crackers' toString; for
 * example, TYPE_MAGNETIC_FIELD becomes "compass".
 */
package com.rentatix.rentatix.sensors;

import android.hardware.Sensor;

/**
 * Class to give a human readable string for a sensor
 *
 */
public class SensorCracker {

	private final Sensor sensor;

	public SensorCracker(Sensor sen)
	{
		this.sensor=sen;
	}
	
	public String toString()
	{
		switch (sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:
			return "accel";
		case Sensor.TYPE_GYROSCOPE:
			return "gyro";
		case Sensor.TYPE_LIGHT:
			return "light";
		case Sensor.TYPE_MAGNETIC_FIELD:
			return "compass";
		case Sensor.TYPE_ORIENTATION:
			return "orientation";
		case Sensor.TYPE_PRESSURE:
			return "pressure";
		case Sensor.TYPE_PROXIMITY:
			return "proximity";
		case Sensor.TYPE_TEMPERATURE:
			return "temp";
		default:
			// Any type not listed comes out as "unknown" followed by the numeric type constant.
			return "unknown " +new Integer(sensor.getType()).toString();
		}
	}
	
}
