package com.rentatix.rentatix.application;

import android.os.Bundle;

import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.LocationCentralListener;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.repository.ChannelManager;
import com.rentatix.rentatix.sensors.LocationCentral;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that asks the data manager for channel data when logged on and when the location moves
 * far enough.
 */
public class ChannelSync implements LocationCentralListener {
	private static final ALog log = new ALog("chsync");
	private static final Object lock = new Object(); // For assuring one-time init
	private static ChannelSync downloader = null;
	private static final double deltaDistance = 2000.0;
	
	private final DataManager dataMgr;
	private final LocationCentral locationCentral;

	/**
	 * These are final and null or zero, so they never change.
	 */
	private final LatLong lastUsedLocation = null;
	private LatLong oldLocation = null;
	private DataManagerJob trackerJob = null;
	private final int lastResultCount = 0;
	private boolean wasTickled = false;
	private boolean wasLoggedOn = false;
	
	private final DataManagerCallback getAllGroupsCallback = new DataManagerCallback() {
		public void JobComplete(DataManagerJob j, Object val) {
			// Ignore notifications from old jobs.
			if (trackerJob == null || j.jobID != trackerJob.jobID) return;

			ChannelManager.WhoppingBigChannelJSONReturnValue res = (ChannelManager.WhoppingBigChannelJSONReturnValue)val;
			log.info("got channels: all %1$d, my %2$d, nearby %3$d, recent %4$d, recommended %5$d, subscribed %6$d",
					res.all.size(), res.my.size(), res.nearby.size(), res.recent.size(), res.recommended.size(), res.subscribed	.size());
		}
		public void JobAbandoned(DataManagerJob j) {
			// Ignore notifications from old jobs.
			if (trackerJob == null || j.jobID != trackerJob.jobID) return;

			log.info("channel sync job abandoned: %1$s. Restart in ten seconds", j.getFailureMessage());

			// Retries once after 10 seconds with the location the failed job was started with; the
			// distance check is skipped then.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					wasTickled = true;
					initateChannelSyncIfWarranted((LatLong)j.getState());
				}
			}, 10000);
		}
	};

	private final DataManagerCallback getOutdatedCallback = new DataManagerCallback() {
		public void JobComplete(DataManagerJob j, Object val) {
			List<String> res = (List<String>)val;
			log.info("got %1$d outdated channels", res.size());
			// Outdated channel IDs start a channel data request, and each non-empty result
			// triggers another request with that result, repeating until a result is empty.
			if (!res.isEmpty())
				dataMgr.requestChannelData(getChannelDataCallback, locationCentral.getLocationAsLatLong(), res, res);

		}
		public void JobAbandoned(DataManagerJob j) {
			log.error("Error fetching channel data: %1$s", j.getFailureMessage());
		}
	};

	private final DataManagerCallback getChannelDataCallback = new DataManagerCallback() {
		public void JobComplete(DataManagerJob j, Object val) {
			List<String> res = (List<String>)val;
			
			log.info("Fetching channels successful. New size = %1$d", res.size());
			
			if (!res.isEmpty())
				dataMgr.requestChannelData(getChannelDataCallback, locationCentral.getLocationAsLatLong(), res, res);
		}
		public void JobAbandoned(DataManagerJob j) {
			log.info("getChannelData failed: %1$s", j.getFailureMessage());
		}
	};

	/**
	 * Get all Channel data.
	 * Registers for session events on the data manager and for location updates,
	 * so a sync can be started on logon and whenever the location changes.
	 */
	private ChannelSync() {
		AppContext c = AppContext.getAppContext();
		dataMgr = c.getDataManager();
		dataMgr.registerSessionEventsListener(logonEventListener);

		locationCentral = c.getLocationCentral();
		locationCentral.requestNotifications(this);
	}

	/**
	 * A singleton interface to this class
	 */
	public static void tickle() {
		// assure one-time init
		synchronized (lock) {
			if (downloader == null) {
				downloader = new ChannelSync();
			}
		}

		// Runs outside the lock, so a concurrent tickle can race on these fields.
		downloader.wasTickled = true;
		downloader.initateChannelSyncIfWarranted(downloader.locationCentral.getLocationAsLatLong());
	}

	/**
	 * Starts a sync on logon; clears the logged-on flag on logon failure or logoff.
	 */
	private final SessionManagerLogonEvents logonEventListener = new SessionManagerLogonEvents() {
		// On logon wasLoggedOn is still false, so this always requests unless a job is already
		// running.
		public void logonSucceeded() {
			initateChannelSyncIfWarranted(locationCentral.getLocationAsLatLong());
		}
		public void logonFailed(int reason) {
			wasLoggedOn = false;
		}
		public void loggedOff() {
			wasLoggedOn = false;
		}
	};

	/**
	 * We limit what calls actually result in a new request: nothing is requested
	 * when not logged on, without a location, while a job is still active, or
	 * when we have not moved far enough since the last request (unless tickled
	 * or newly logged on).
	 * 
	 * @param newLocation The new location to use. 
	 */
	private void initateChannelSyncIfWarranted(LatLong newLocation) {
		if (!dataMgr.isLoggedOn()) {
		  log.info("initateChannelSyncIfWarranted - not logged on");
			return;
		}
		
		if (newLocation == null) {
		  log.info("initateChannelSyncIfWarranted - location is null");		  
		  return;
		}
		
		if (trackerJob == null || !trackerJob.isActive()) {
			// A new request is made on first logon, after a tickle, with no previous location, or
			// when the current fix has moved more than 0.005 degrees in latitude or longitude.
			if (!wasLoggedOn || wasTickled || oldLocation == null || !withinRadiusDegrees(0.005)) {
				trackerJob = dataMgr.requestAllChannelsNewCall(newLocation, getAllGroupsCallback, getOutdatedCallback, newLocation);

				oldLocation = newLocation;
				wasTickled = false;
				wasLoggedOn = true;
				log.info("requested channel data, job %1$d", trackerJob.jobID);
			} else {
			  log.info("initateChannelSyncIfWarranted - not qualified");
			}
		} else
		  log.info("initateChannelSyncIfWarranted - tracker job is null or job is still active");
	}

	private boolean withinRadiusDegrees(double radiusDegree) {
		// This compares the location central's current fix, not the location passed to the caller.
		LatLong curPosition =
			new LatLong(AppContext.getAppContext().getLocationCentral().getLocation());
  		
		return Math.abs(curPosition.getLatitudeDouble() - oldLocation.getLatitudeDouble()) <= radiusDegree &&
			Math.abs(curPosition.getLongitudeDouble() - oldLocation.getLongitudeDouble()) <= radiusDegree;
	}

	public void onLocationChanged(LatLong location) {
		initateChannelSyncIfWarranted(location);
	}
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
