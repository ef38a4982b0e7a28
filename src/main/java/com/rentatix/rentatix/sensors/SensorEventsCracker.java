/*
 * Builds a readable line for one SensorEvent: the SensorCracker label, followed by the values
 * formatted according to the sensor type.
 */
package com.rentatix.rentatix.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * class to give a human readable string for a SensorEvent. 
 * Decodes based on sensor type in event
 *
 */
public class SensorEventsCracker {

	/**
	 * Only the event reference is kept; its values are read when toString is called, which for
	 * Monitor is at dump time.
	 */
	private final SensorEvent lastEvent;
	
	public SensorEventsCracker(SensorEvent event)
	{
		this.lastEvent=event;
	}

	public String toString()
	{
		String result=new SensorCracker(this.lastEvent.sensor).toString();
		
		switch (this.lastEvent.sensor.getType()){
		
			case Sensor.TYPE_ACCELEROMETER:{
				// The three-axis types assume at least three values. %f prints six decimals, so an
				// x of 9.81 shows as 9.810000.
				double x=lastEvent.values[0];
				double y=lastEvent.values[1];
				double z=lastEvent.values[2];
				
				result=String.format("%1s: x=%2f, y=%3f, z=%4f", result, x,y,z);
				break;
			}
				
			case Sensor.TYPE_MAGNETIC_FIELD:{
				double x=lastEvent.values[0];
				double y=lastEvent.values[1];
				double z=lastEvent.values[2];
				
				result=String.format("%1s: x=%2f, y=%3f, z=%4f (uTesla)", result, x,y,z);
				break;
			}

			case Sensor.TYPE_ORIENTATION:{
				double azimuth=lastEvent.values[0];
				double pitch=lastEvent.values[1];
				double roll=lastEvent.values[2];
				
				result=String.format("%1s: azimuth=%2f, pitch=%3f, roll=%4f (degree)", result, azimuth,pitch,roll);
				break;
			}

			case Sensor.TYPE_GYROSCOPE:{
				double x=lastEvent.values[0];
				double y=lastEvent.values[1];
				double z=lastEvent.values[2];
				
				result=String.format("%1s: x=%2f, y=%3f, z=%4f (rad/s)", result, x,y,z);
				break;
			}

			case Sensor.TYPE_LIGHT:{
				// Light reports a single value, so only values[0] is read.
				double x=lastEvent.values[0];
				
				result=String.format("%1s: x=%2f lux", result, x);
				break;
			}

			// Other types, such as pressure or proximity, return the bare label with no values.
			default:
				break;
		}
		return result;
	
	}

}
