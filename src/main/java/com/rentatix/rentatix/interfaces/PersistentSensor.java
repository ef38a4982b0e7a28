/*
 * Sensor source that is started and stopped explicitly and keeps its last measurement and
 * timestamp.
 */
package com.rentatix.rentatix.interfaces;

public interface PersistentSensor<MeasureType> {

	public void startMeasuring();
	public void stopMeasuring();
	public double getTimestamp();
	public MeasureType getLastMeasurement();
}
