/*
 * Wraps the platform orientation listener and passes each angle to the registered
 * OrientationCentralListeners through a Notifier that posts to the given handler. The platform
 * listener is enabled when the first listener is added and disabled when the last one is removed.
 * The class can also subscribe itself through startMeasuring, so that its own OrientationChanged
 * keeps the last angle and its timestamp, which the getters map to coarser values.
 */
package com.rentatix.rentatix.sensors;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.interfaces.OrientationCentralListener;
import com.rentatix.rentatix.interfaces.PersistentSensor;

public class  OrientationCentral extends OrientationEventListener  implements OrientationCentralListener,PersistentSensor<Integer>{

	private final Notifier<OrientationCentralListener> notifier;
	
	private int lastKnownOrientation = 0;
	private double lastMeasurementTimestamp = 0;

	public OrientationCentral(Context context, Handler mainThread) {
		super(context);
		notifier = new Notifier<OrientationCentralListener>("OrientationCentral",mainThread);
	}
	
	/**
	 * Enables only when the count becomes exactly 1, so later listeners do not enable it again; a
	 * duplicate add counts twice and needs two removals.
	 */
	public void requestNotifications(OrientationCentralListener x){
		if (x!=null)
			notifier.add(x);
		if (notifier.getCount()==1)
			super.enable();
	};
	
	public void unRequestNotifications(OrientationCentralListener x){
		if (x!=null)
			notifier.remove(x);
		if (notifier.getCount()==0)
			super.disable();
	};

	@Override
	public void onOrientationChanged(final int orientation) {
			
		notifier.notify(new NotifierWorker<OrientationCentralListener> (){

			@Override
			public void Notify(OrientationCentralListener xx) {
				xx.OrientationChanged(orientation);
			}});
		
	}
	
	/**
	 * Ugly mapping between 360 degree rotation between 0 and 359 where 0 is physical up
	 * and server requirements where 0-3 represent 4 rough quadrants
	 *
	 */
	public int getLastOrientationForServer() {
		// Example mapping: 30 or 320 give 3, 100 gives 2, 200 gives 1, and 225 through 314 fall
		// through every branch and keep 0; negative values also give 0.
		int result = 0;
		
		if (lastKnownOrientation>=0) {
			if (lastKnownOrientation<45)
				result = 3;
			else if (lastKnownOrientation<135)
				result = 2;
			else if (lastKnownOrientation<225)
				result = 1;
			else if (lastKnownOrientation>=315)
				result = 3;
		}
		
		return result;
	}

	@Override
	public void OrientationChanged(int new360BasedAngleWith0BeingUpMovingAnticlockwise) {
		// Set only after this object has registered itself through startMeasuring.
		lastKnownOrientation = new360BasedAngleWith0BeingUpMovingAnticlockwise;
		lastMeasurementTimestamp = Statics.getTimestampSeconds();		
	}

	@Override
	public Integer getLastMeasurement() {
		return lastKnownOrientation;
	}

	/**
	 * Rounds to the nearest quarter turn: 44 gives 0, 45 gives 90, 314 gives 270, and 315 and
	 * above wrap to 0; negative values are below 45 and give 0.
	 */
	public int getLastMeasurementIn90() {
		int result = 0;
		
		if (lastKnownOrientation < 45) // below 45 convert to 0 degree top
			result = 0;
		else if (lastKnownOrientation < 135) // 45 to 135 convert to 90 degree top
			result = 90;
		else if (lastKnownOrientation < 225) // 135 to 225 convert to 180 degree top
			result = 180;
		else if (lastKnownOrientation < 315) // 225 to 315 convert to 270 degree top
			result = 270;
		else 
			result = 0;
		
		return result;
	}
	
	@Override
	public double getTimestamp() {
		return lastMeasurementTimestamp;
	}

	@Override
	public void startMeasuring() {
		requestNotifications(this);
		
	}

	@Override
	public void stopMeasuring() {
		unRequestNotifications(this);
	}
	
	
};
