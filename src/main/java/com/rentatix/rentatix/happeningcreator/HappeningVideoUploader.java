package com.rentatix.rentatix.happeningcreator;

import android.os.Handler;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.data.VideoUpload;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used to manage the uploading of videos to the server
 * When an augmentation with an associated video is added locally it
 *  registers the Happenings.
 * The class then uses runnables to query the tracker for when it will
 *  be able to upload the videos, then uploads them.
 */
public class HappeningVideoUploader implements HappeningManagerListener {

	/**
	 * Polls the tracker for augmentations waiting on a placeholder video URL and uploads their
	 * local video data.
	 */
	private static final ALog log = new ALog("happeningVideoUploader");
	
	private Handler handler;
	
	private final Set<String> monitorIds = new HashSet<String>();
	private final Set<Augmentation> augmentations = new HashSet<Augmentation>();
	
	public HappeningVideoUploader() {
		handler = new Handler();
		
		// The first poll is scheduled five seconds after construction, even before any happening
		// ID has been registered.
		handler.postDelayed(uploadRunnable, 5000);
	}
	
	/**
	 * If this Happening is one we need to upload a local video for, register it
	 *  so that we can wait for the server to know about it then upload the
	 *  video for it
	 * @param happeningId the worldId of the Happening
	 */
	public void registerHappeningId(String happeningId) {
		// The happening listener is registered only on the transition from no IDs to one, so it is
		// registered at most once per active period.
		if (monitorIds.isEmpty()) {
			AppContext.getAppContext().getDataManager().registerHappeningListener(this);
		}
		monitorIds.add(happeningId);
	}
	
	//Only reschedule the next query when no uploads are in progress
	private void restart(int timeToRestart) {
		if (augmentations.isEmpty()) {
			// Any pending run is removed first, so repeated restarts leave at most one scheduled
			// poll.
			handler.removeCallbacks(uploadRunnable);
			handler.postDelayed(uploadRunnable, timeToRestart);
		}
	}
	
	//If there are no more Happenings to look for, unregister
	private void doEmptyCheck() {
		if (monitorIds.isEmpty()) {
			// Clearing handler stops all further rescheduling. Only happeningAdded for a monitored
			// ID creates a new one.
			handler = null;
			AppContext.getAppContext().getDataManager().unregisterHappeningListener(this);
		} else if (handler != null) {
			restart(5000);
		}
	}
	
	private void removeWorldId(String worldId) {
		if (!monitorIds.isEmpty()) {
			if (monitorIds.contains(worldId)) {
				monitorIds.remove(worldId);
			}
		}
		doEmptyCheck();
	}
	
	private final Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
        	if (AppContext.getAppContext().isWifiConnection()) {
        		DataManager dataManager = AppContext.getAppContext().getDataManager();
        		final TrackerInterface tracker = AppContext.getAppContext().getTracker();
        		Augmentation augs[] = tracker.getAugmentationsToBeUploaded(
        								Augmentation.shareplaceholderURL);
        		for (final Augmentation augmentation : augs) {
        			if (augmentation != null) {
        				final String linkId = augmentation.getLinkId();
        		
        				final String[] dataAsBytes =
        						(tracker.getDataURLForAugmentation(linkId));
        				// Element 0 is compared with the placeholder URL, and element 1 is used as
        				// the upload's data source. A local video is uploaded only while its link
        				// still points at the placeholder.
        				if (dataAsBytes[0].equals(Augmentation.shareplaceholderURL)) {
        					final VideoUpload temp = new VideoUpload("augData",
        							dataAsBytes[1]);
        			
        					final String worldId = augmentation.getWorldId(); 
        					if (temp.isOverSizeLimit()) {
        						log.error("File too big to upload for %s", linkId);
        						// An oversized file is never retried: its world ID is dropped from
        						// monitoring.
        						removeWorldId(worldId);
        					} else {
        						// The set holds in-flight uploads, and while it is non-empty restart()
        						// schedules nothing.
        						augmentations.add(augmentation);
        						DataManagerCallback callback = new DataManagerCallback() {
        							public void JobAbandoned(DataManagerJob job) {
        								log.error("Failed to upload", job.getFailureMessage());
        								augmentations.remove(augmentation);
        								doEmptyCheck();
        							}
        							public void JobComplete(DataManagerJob job, Object results) {
        								boolean succesfulReplace =
        										tracker.removePlaceholderURLFromLink(linkId);
        								
        								augmentations.remove(augmentation);
        								
        								// The world ID is released only after the tracker confirms
        								// the placeholder was replaced. Otherwise it stays
        								// monitored for a later poll.
        								if (!succesfulReplace) {
        									doEmptyCheck();
        								} else {
            								removeWorldId(worldId);        	                			
        								}
        							}
        						};
        						try {
        							dataManager.requestVideoUpload(callback, augmentation,
        									temp, null);
        						} catch (InterruptedException e) {}				
        					}
        				}
        			}
        		}
		
        		// This runs right after the uploads are started, while augmentations is non-empty,
        		// so the next poll is scheduled by a later callback's doEmptyCheck.
        		doEmptyCheck();
        	} else {
        		// Check again in five minutes if not on wifi
        		restart(5 * 60 * 1000);
        	}
        }
	};
	
	public void happeningAdded(Happening happening) {
		// A handler is created only when none exists, which prevents two polling loops from
		// running at once.
		if (monitorIds.contains(happening.getWorldUUID()) && handler == null) {
			handler = new Handler();
			
			handler.postDelayed(uploadRunnable, 5000);
		}
	}

	public void happeningRemoved(Happening happening) {}

	public void happeningUpdated(Happening happening) {}

	public void happeningsCleared() {}
}
