package com.rentatix.rentatix.sensors;

import android.hardware.Sensor;

/**
 * class to give a human readable string for a sensor's accuracy
 *
 */
public class SensorAccuracyCracker {

	private final SensorCracker cracker;
	private final int accuracy;
	
	public SensorAccuracyCracker(Sensor sensor, int accuracy)
	{
		this.cracker=new SensorCracker(sensor);
		this.accuracy=accuracy;
	}

	public String toString()
	{
		// Example output: "gyro: 3" for a gyroscope at accuracy 3.
		return String.format("%1s: %2d",this.cracker.toString(),accuracy);
	}	
}
