package com.rentatix.rentatix.application;

import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.LocationCentralListener;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.repository.HappeningManager;
import com.rentatix.rentatix.sensors.LocationCentral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

// This class is a facade to manage communications with the server - basically how to get new data when new or suspect
// worlds found on tracker in the current location
// It should be constructed the first time it is tickled
// It will then fetch new information when it needs to as users change location
// There should ever only be one of these.
// If someone doesn't tickle it nothing will happen...

//Dependencies on:
// dataMgr and pending operations in dataMgr
// login state change
// location notifications
public class TrackerAndHappeningDownloader implements LocationCentralListener, DataManagerCallback, SessionManagerLogonEvents {

	private static final ALog log = new ALog("trdl");

	// The location of your last tracker download - if you've moved away from it you will get new data.
	// If it's null a download is triggered on the next location change
	private LatLong oldLocation = null;
	
	private static final Object lock = new Object();
	private static TrackerAndHappeningDownloader downloader = null;

	private DataManagerJob syncLock = new DataManagerJob();

	private boolean isSyncingTracker,
					isDeletingFromTracker,
					isDeletingFromDB;
	private final ReentrantLock deleteStateLock = new ReentrantLock();
	
	private final DataManager dataMgr;
	private final LocationCentral locationCentral;

	public static void tickle() {
		tickleWithDelay(0);
	}
	
	public static void tickleWithDelay(int timeInSeconds) {
		synchronized(lock) {
			if (downloader == null) {
				// There is a single instance, created on the first tickle. Creating it registers
				// it for logon and location events.
				downloader = new TrackerAndHappeningDownloader();
			}
		}
		Handler handler = AppContext.getAppContext().getHandler();
		// Removing any pending run first means repeated tickles collapse into a single scheduled
		// request, and the most recent delay wins.
		handler.removeCallbacks(downloader.initiateTrackerRequestRunnable);

		// The delay is given in seconds, so 60 becomes 60000 ms.
		handler.postDelayed(downloader.initiateTrackerRequestRunnable, timeInSeconds * 1000);
	}
	
	private TrackerAndHappeningDownloader() {

		AppContext c = AppContext.getAppContext();
		dataMgr = c.getDataManager();
		dataMgr.registerSessionEventsListener(this);
		locationCentral = c.getLocationCentral();
		locationCentral.requestNotifications(this);
	}

	final private Runnable initiateTrackerRequestRunnable = new Runnable() {
		public void run() {
			// isSyncingTracker allows only one sync at a time. It is set here and cleared when the
			// sync completes or is abandoned.
			synchronized(syncLock) {
				if (dataMgr.isLoggedOn()) {

					if (AppContext.getAppContext().getLocationCentral().getLocation() == null) {
						log.info("initiateTrackerRequestIfWarranted - location is null");
					} else {
						if (isSyncingTracker == false) {
							isSyncingTracker = true;
							dataMgr.getDBAuraInfo(getDBInfoCallback);
						} else {
							log.info("initiateTrackerRequestIfWarranted - tracker job is still active");
						}
					}
				} else {
					log.info("initiateTrackerRequestIfWarranted - not logged on");
				}
			}
		}
	};


	// callback from the data manager with the link IDs and world IDs held in the database
	private final DataManagerCallback getDBInfoCallback = new DataManagerCallback() {
		
		public void JobComplete(DataManagerJob job, Object results) {

			synchronized(syncLock) {
				if (isSyncingTracker) {
					TrackerInterface tracker = AppContext.getAppContext().getTracker();
					// The first list holds the link IDs and the second holds the world IDs.
					Pair<List<String>, List<String>> resultPair = (Pair<List<String>, List<String>>)results;
					List<String> linkIds = resultPair.first;
					List<String> worldIds = resultPair.second;
					Set<String> trackerInvalidWorlds = new HashSet<String>();
					Set<String> trackerInvalidLinks = new HashSet<String>();
					// This starts as every link in the database. Each link the tracker also holds
					// is removed below, which leaves only the links that exist in the database
					// alone.
					Set<String> dbInvalidLinks = new HashSet<String>(linkIds);

					// find worlds and links the tracker knows about but the database doesn't
					WorldModel[] worlds = tracker.getAllWorlds();
					for (WorldModel world : worlds) {
						String worldId = world.getWorldId();
						if (!worldIds.contains(worldId)) {
							trackerInvalidWorlds.add(worldId);
						}
					}

					Augmentation[] augmentations = tracker.getAllAugmentations();
					for (Augmentation augmentation : augmentations) {
						String linkId = augmentation.getUUID();
						if (!linkIds.contains(linkId)) {
							trackerInvalidLinks.add(linkId);
						}
						dbInvalidLinks.remove(linkId);
					}


					// The flags are reset before any delete is issued, so a previous pass's state
					// can't hold up this one.
					isDeletingFromTracker = false;
					isDeletingFromDB = false;
					// The lock is held while both deletes are issued, so a delete callback on
					// another thread waits until both flags are final. If neither delete is
					// needed, the call below starts the sync directly.
					deleteStateLock.lock();
					// Delete tracker data
					if (trackerInvalidLinks.size() > 0 || trackerInvalidWorlds.size() > 0) {
						log.info("Found %1$d invalid links and %2$d invalid worlds in tracker",
								trackerInvalidLinks.size(), trackerInvalidWorlds.size());
						isDeletingFromTracker = true;
						tracker.deleteTrackerData(trackerInvalidWorlds, trackerInvalidLinks, trackerDeleteCallback);
					}

					// Delete database data
					if (dbInvalidLinks.size() > 0) {
						log.info("Found %1$d invalid links in database", dbInvalidLinks.size());
						isDeletingFromDB = true;
						dataMgr.deleteInactiveLinks(dbDeleteCallback, dbInvalidLinks);
					}

					// This starts the sync only if no delete is outstanding. Otherwise the last
					// delete callback to finish starts it.
					startSyncIfReady();
					deleteStateLock.unlock();
				}
			}
		}
		
		// The flag is cleared but nothing is rescheduled here. The next location change or logon
		// triggers a retry.
		public void JobAbandoned(DataManagerJob job) {
			log.error("error fetching worlds and links: %1$s", job.getFailureMessage());
			synchronized(syncLock) {
				isSyncingTracker = false;
			}
		}
	};

	/**
	 * This is the tracker side of the delete pair. The sync starts once the database side has also
	 * finished.
	 */
	private final Runnable trackerDeleteCallback = new Runnable() {
		public void run() {
			deleteStateLock.lock();
			log.info("tracker delete succeeded");
			isDeletingFromTracker = false;
			startSyncIfReady();
			deleteStateLock.unlock();
		}
	};

	private final DataManagerCallback dbDeleteCallback = new DataManagerCallback() {
		public void JobComplete(DataManagerJob job, Object results) {
			deleteStateLock.lock();
			log.info("DB delete succeeded");
			isDeletingFromDB = false;
			startSyncIfReady();
			deleteStateLock.unlock();
		}
		
		// we couldn't delete the invalid DB links. Schedule for another check in 1 minute
		public void JobAbandoned(DataManagerJob job) {
			synchronized(syncLock) {
				isSyncingTracker = false;
			}
			log.error("Error deleting invalid links from database");
			tickleWithDelay(60);
		}
	};
	
	/*
	 * Implementation of LocationCentralListener
	*/
	// checks whether we're still close to the location of the last download
	static private final double ALLOWED_DELTA_FROM_OLD_LATLNG = 0.005;  //about 550 metres
	/**
	 * oldLocation must be non-null, and the caller checks this first. The test is a per-axis box,
	 * not a circle. With 0.005, a move of 0.004 in latitude and 0.006 in longitude counts as
	 * outside.
	 */
	private boolean withinRadiusDegrees(double radiusDegrees) {
		LatLong newLatLng = new LatLong(AppContext.getAppContext().getLocationCentral().getLocation());

		return (Math.abs(newLatLng.getLatitudeDouble() - oldLocation.getLatitudeDouble()) <= radiusDegrees) &&
		(Math.abs(newLatLng.getLongitudeDouble() - oldLocation.getLongitudeDouble()) <= radiusDegrees);
	}

	@Override
	public void onLocationChanged(LatLong pointlog) {
		// no previous download location, or we've moved too far from it: fetch again
		if( (oldLocation == null) || !withinRadiusDegrees(ALLOWED_DELTA_FROM_OLD_LATLNG)) {
			tickle();
		}	
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// NULL IMPLEMENTATION
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		// NULL IMPLEMENTATION
	}
	
	@Override
	public void onStatusChanged(String provider, int arg1, Bundle arg2) {
		// NULL IMPLEMENTATION
	}

	// Insert all the returned data
	private void sendResultsToTracker(HappeningManager.HappeningManagerJSONDecodeResult results) {

		TrackerInterface tracker = AppContext.getAppContext().getTracker();

		// delete the worlds and links reported as deleted or inactive
		List<String> worldsToDelete = new ArrayList<String>(Arrays.asList(results.deleted.worlds));
		worldsToDelete.addAll(Arrays.asList(results.inactive.worlds));
		List<String> linksToDelete = new ArrayList<String>(Arrays.asList(results.deleted.links));
		linksToDelete.addAll(Arrays.asList(results.inactive.links));

		// A null callback means no completion is reported for this delete.
		tracker.deleteTrackerData(worldsToDelete, linksToDelete, null);

		// Models and augmentations are applied only when present. A null list is skipped.
		if (results.allModels != null)  {
			for (WorldModel m : results.allModels)  {
				tracker.useModel(m);
			}
		}

		if (results.allAugmentations != null)  {
			for (Augmentation a : results.allAugmentations)  {
				tracker.addAugmentationLink(a, false);
			}
		}
	}

	private void sendResultsToHappeningManager(final HappeningManager.HappeningManagerJSONDecodeResult results) {

		dataMgr.insertHappeningsJSON(results, new DataManagerCallback() {
			@Override
			public void JobComplete(DataManagerJob job, Object happenings) {
				int numResults = ((List<?>) happenings).size();
				log.info("results for job %1$d: %2$d worlds, %3$d augs, %4$d happening",
						job.jobID, results.allModels == null ? 0 : results.allModels.size(),
						results.allAugmentations == null ? 0 : results.allAugmentations.size(), numResults);
			}

			@Override
			public void JobAbandoned(DataManagerJob job) {
				log.error("Error inserting happening data into database");
			}
		});
	}

	// this should have mutex on
	private void startSyncIfReady() {
		synchronized(syncLock) {
			if (isSyncingTracker) {
				// Callers must hold deleteStateLock so that both delete flags are read
				// consistently. Calling without the lock throws.
				if (deleteStateLock.isHeldByCurrentThread()) {
					if (!isDeletingFromDB && !isDeletingFromTracker) {
						AppContext appContext = AppContext.getAppContext();
						// The download location is recorded when the sync is requested.
						// onLocationChanged measures movement from this point.
						oldLocation = appContext.getLocationCentral().getLocationAsLatLong();

						WorldModel[] wms = appContext.getTracker().getAllWorlds();

						Augmentation[] augs = appContext.getTracker().getAllAugmentations();
						DataManagerJob syncJob = dataMgr.requestTrackerSyncForTracker(this, oldLocation, wms, augs, oldLocation);
						log.info("requested tracker data, job %1$d", syncJob.jobID);
					}
				} else {
					throw new UnsupportedOperationException("startSyncIfReady called from unsynchronised thread");
				}
			}
		}
	}

	
	/*
	* Implementation of DataManagerCallback
	*/
	
	public void JobComplete(DataManagerJob job, Object results) {
		synchronized(syncLock) {
			if (isSyncingTracker) {
				HappeningManager.HappeningManagerJSONDecodeResult res = (HappeningManager.HappeningManagerJSONDecodeResult)results;

				sendResultsToTracker(res);
				sendResultsToHappeningManager(res);
				isSyncingTracker = false;

				// TODO: in the case where we didn't download any new worlds this frame: consider trying again immediately (isSyncingTracker = true)
				
				if ( (res.allAugmentations != null && res.allAugmentations.size() > 0) || (res.allModels != null && res.allModels.size() > 0) ) {
					// Since results were requested we want to trigger this when all of the legwork invoked by its return is complete
					AppContext.getAppContext().getTracker().onCompletedPendingOperations(initiateTrackerRequestRunnable);
				} 
				else {
					// Augmentations are preloaded only on Wi-Fi.
					if (AppContext.getAppContext().isWifiConnection()) {
						AppContext.getAppContext().getTracker().preloadAllAugmentations();
					}
					// nothing new: check again in 5 minutes
					tickleWithDelay(300);
				}

			}
		}
	}
	
	
	/**
	 * The flag is cleared so that the retry in one minute isn't rejected as still active.
	 */
	public void JobAbandoned(DataManagerJob job) {
		synchronized(syncLock) {
			isSyncingTracker = false;			
		}

		log.info("tracker job abandoned: %1$s. Restart in %2$d minutes", 
				job.getFailureMessage());
		tickleWithDelay(60);
	}
	
	/*
	* Implementation of SessionManagerLogonEvents
	*/
	public void logonSucceeded() {
		tickle();
	}
	

	public void logonFailed(int failureMessageID) {
		// NULL IMPLEMENTATION
	}


	public void loggedOff() {
		// NULL IMPLEMENTATION
	}
}
