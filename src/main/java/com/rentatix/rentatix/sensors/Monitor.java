/*
 * Counts and samples events from the acceleration, compass, orientation and location sources, and
 * logs a summary once a minute. The constructor creates one MonitorData per MonitorType, starts a
 * timer that calls Dump, and then subscribes itself to all four sources. Each callback stamps its
 * type's record with nother() and usually stores the latest reading in Last, while Dump logs every
 * record and then ages it. The record map is filled once and never changed, so a lookup by any
 * MonitorType always finds an entry.
 */
package com.rentatix.rentatix.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;

import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.interfaces.AccelerationCentralListener;
import com.rentatix.rentatix.interfaces.CompassCentralListener;
import com.rentatix.rentatix.interfaces.LocationCentralListener;
import com.rentatix.rentatix.interfaces.OrientationCentralListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * class to aggregate events and information on a frequent basis
 *
 */
public class Monitor implements AccelerationCentralListener, CompassCentralListener, OrientationCentralListener, LocationCentralListener {
	
	private static final ALog log = new ALog("mon",false);

	/**
	 * enum used in identifying incoming data types / sources
	 */
	private enum MonitorType{ 
		acceleration,
		compass,
		orientation,
		location,
	}
	
	/**
	 * Class which contains storage location for incoming type, and some general counters
	 */
	private class MonitorData{
		/**
		 * Total notifications since construction; it is never reset.
		 */
		public final AtomicInteger nNotifications;
		/**
		 * Starts at 1, is reset to 0 by nother() and is incremented by age() after each Dump, so
		 * the logged value is the number of dumps since the last event. For example, an event at
		 * 0:30 and a dump at 1:01 log 0 and then age the counter to 1; with no further event, the
		 * next dump logs 1.
		 */
		public final AtomicInteger periodsSinceLastNotification;
		/**
		 * Holds whatever the callback stored; getAdditional turns it into text with toString only
		 * when Dump runs, and shows "--" before the first stored value.
		 */
		public Object Last;
		/**
		 * Only the location provider callbacks change this flag, so it stays true for the other
		 * types.
		 */
		public boolean enabled;
		public final String shortName;
		
		public MonitorData(String name)
		{
			this.shortName=name;
			this.nNotifications = new AtomicInteger();
			this.periodsSinceLastNotification = new AtomicInteger(1);
			this.Last=null;
			this.enabled=true;
		}
		
		public String getAdditional()
		{
			if (this.Last!=null)
				return this.Last.toString();
			else
				return "--";
		}
		
		/**
		 * Mark as minor interval passed
		 */
		public void age(){
			this.periodsSinceLastNotification.incrementAndGet();
		}
		
		/**
		 * Mark as a new notification received
		 */
		public void nother(){
			this.periodsSinceLastNotification.set(0);
			this.nNotifications.incrementAndGet();
		}
	}
	
	private HashMap<MonitorType, MonitorData> monitors;
	
	private final Timer timer;
	
	
	
	/**
	 * Base constructor
	 */
	public Monitor(){
		
		// The map is filled before the timer and the subscriptions start, because both the first
		// Dump and any early callback look entries up in it.
		monitors = new HashMap<MonitorType,MonitorData>();
		for(MonitorType m : MonitorType.values()){
			monitors.put(m, new MonitorData(m.toString()));
		}

		// The true argument makes the timer thread a daemon. The first Dump runs after 1 s, and
		// later dumps follow every 60 s.
		timer = new Timer("Monitor", true);
		timer.schedule(new TimerTask(){
			public void run(){
				Monitor.this.Dump();
			}
		}, 
		1*1000,	// 1s grace time
		1*60*1000 // 1 minute repetition time
		);
		
		AppContext ctx = AppContext.getAppContext();
		ctx.getAccelerationManager().requestNotifications(this);
		ctx.getCompassManager().requestNotifications(this);
		ctx.getOrientationManager().requestNotifications(this);
		ctx.getLocationCentral().requestNotifications(this);
	}
	
	public void Dump(){
		
		for(Map.Entry<MonitorType,MonitorData> entry : monitors.entrySet()){
			
			int notifications=entry.getValue().nNotifications.get();
			int periods=entry.getValue().periodsSinceLastNotification.get();
			String other=entry.getValue().getAdditional();
			boolean enabled=entry.getValue().enabled;

			log.info("name %1s, tot %2d, periods %3d, enabled %4s, etc %5s", entry.getKey().toString(), notifications, periods, enabled?"true":"false", other);	
			// Aging happens after logging, so any notification that arrives between two dumps is
			// reported as 0 periods on the next one.
			entry.getValue().age();
		}
	}

	@Override
	public void onLocationChanged(LatLong location) {

		MonitorData data=this.monitors.get(MonitorType.location);
		data.nother();
		data.Last=location;
	}

	/**
	 * A disabled provider also counts as a notification and resets the period counter; only the
	 * enabled flag changes, and Last keeps the previous location.
	 */
	@Override
	public void onProviderDisabled(String location) {
		MonitorData data=this.monitors.get(MonitorType.location);
		data.nother();
		data.enabled=false;
		
	}

	@Override
	public void onProviderEnabled(String location) {
		MonitorData data=this.monitors.get(MonitorType.location);
		data.nother();
		data.enabled=true;
	}

	/**
	 * Status changes are counted, but nothing is stored in Last.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		MonitorData data=this.monitors.get(MonitorType.location);
		data.nother();
	}

	@Override
	public void OrientationChanged(int new360BasedAngleWith0BeingUpMovingAnticlockwise) {
		MonitorData data=this.monitors.get(MonitorType.orientation);
		data.nother();
		data.Last=new Integer(new360BasedAngleWith0BeingUpMovingAnticlockwise);
	}

	@Override
	public void onCompassAccuracyChanged(Sensor sensor, int accuracy) {

		MonitorData data=this.monitors.get(MonitorType.compass);
		// Accuracy changes and readings share the compass record, so Last shows whichever of the
		// two came most recently.
		data.Last=new SensorAccuracyCracker(sensor, accuracy);
		data.nother();
	}

	@Override
	public void onCompassChanged(SensorEvent event) {

		MonitorData data=this.monitors.get(MonitorType.compass);
		data.Last=new SensorEventsCracker(event);
		data.nother();
	}

	@Override
	public void onAccelerationAccuracyChanged(Sensor sensor, int accuracy) {

		MonitorData data=this.monitors.get(MonitorType.acceleration);
		data.Last=new SensorAccuracyCracker(sensor, accuracy);
		data.nother();
		
	}

	@Override
	public void onAccelerationChanged(SensorEvent event) {
		
		MonitorData data=this.monitors.get(MonitorType.acceleration);
		data.Last=new SensorEventsCracker(event);
		data.nother();
	}
    	
}
