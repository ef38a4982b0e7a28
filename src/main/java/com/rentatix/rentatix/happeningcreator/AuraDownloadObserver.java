/*
 * Watches world or channel IDs until each appears as a new happening or is reported as a failed
 * anywhere, and reports each outcome to one callback. The first registerId starts a 30-second
 * repeating check and a happening listener; each check nudges the downloader and requests failed
 * anywheres. Matched IDs are removed, and when none remain doEmptyCheck cancels the task and
 * unregisters.
 */
package com.rentatix.rentatix.happeningcreator;

import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback.ObservableAuraType;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuraDownloadObserver implements HappeningManagerListener{
	/**
	 * TYPE_SHARED keys are channel IDs, all others world IDs; registering an ID again overwrites
	 * its type.
	 */
	private final Map<String, ObservableAuraType> monitorIds = new HashMap<String, ObservableAuraType>();
	private final Timer checkTimer = new Timer();
	private DownloadObserverCallback callback;
	private TimerTask checkTask;
	
	public void registerId(String worldId, ObservableAuraType type) {
		
		monitorIds.put(worldId, type);

		// A non-null checkTask marks the watch as active, so only the first registration after
		// empty schedules; delay 0 runs the first check at once. After stopTimer, scheduling on
		// the cancelled Timer throws IllegalStateException.
		if (checkTask == null) {
			checkTask = new CheckTask();
			checkTimer.scheduleAtFixedRate(checkTask, 0, 30*1000);
			AppContext.getAppContext().getDataManager().registerHappeningListener(this);	
		}
	}
	
	private void doEmptyCheck() {
		if (monitorIds.isEmpty() && checkTask != null) {
			// A cancelled TimerTask cannot be rescheduled, so a fresh CheckTask is made next time.
			checkTask.cancel();
			checkTask = null;
			AppContext.getAppContext().getDataManager().unregisterHappeningListener(this);
		}
	}
	
	// stops the periodic checks for good
	public void stopTimer() {
		checkTimer.cancel();
		if (checkTask != null) {
			checkTask.cancel();
			checkTask = null;
			AppContext.getAppContext().getDataManager().unregisterHappeningListener(this);
		}
	}
	
	private class CheckTask extends TimerTask {
		@Override
		public void run() {
			TrackerAndHappeningDownloader.tickleWithDelay(10);
			AppContext.getAppContext().getDataManager().requestFailedAnywheres(failedAnywhereHandler, null);
		}
		
	}
	
	private final DataManagerCallback failedAnywhereHandler = new DataManagerCallback() {

		@Override
		public void JobComplete(DataManagerJob job, Object results) {
			try {
				JSONArray failedWorlds = new JSONArray((String)results);
				for (int i = 0; i < failedWorlds.length(); i++) {
					// Expects an array of objects, each holding a "world" object with an "_id".
					JSONObject failedWorld = failedWorlds.getJSONObject(i).getJSONObject("world");
					String id = failedWorld.getString("_id");
					
					Iterator<Entry<String, ObservableAuraType>> mIdIt = monitorIds.entrySet().iterator();
					while (mIdIt.hasNext()) {
						Entry<String, ObservableAuraType> e = mIdIt.next();
						// Shared entries are skipped because their keys are channel IDs, not world
						// IDs.
						if (e.getValue() == ObservableAuraType.TYPE_SHARED) continue;
						if (e.getKey().equals(id)) {
							// Removing through the iterator avoids a
							// ConcurrentModificationException during iteration.
							mIdIt.remove();
							if (callback != null)
								callback.onAuraFailed(e.getValue());
						}
					}
				}
				doEmptyCheck();
			} catch (JSONException e) {
				// OK.  we'll just try again in 30 seconds.
			}
			
		}

		@Override
		public void JobAbandoned(DataManagerJob job) {
			// OK.  we'll just try again in 30 seconds.
			
		}
	};

	/**
	 * Only one callback is kept, and a later call replaces it; with none, matched entries are
	 * still removed silently.
	 */
	public void registerCallbackListener(DownloadObserverCallback downloadObserverActivity) {
		callback = downloadObserverActivity;	
	}

	public void happeningAdded(Happening Happening) {
		String worldId = Happening.getWorldUUID();
		String channelId = Happening.getChannelUUID();
		
		Iterator<Entry<String, ObservableAuraType>> mIdIt = monitorIds.entrySet().iterator();
		while(mIdIt.hasNext()) {
			Entry<String, ObservableAuraType> e = mIdIt.next();
			
			// Shared anywheres are matched by channel id, all others by world id.
			String uuidMonitoredId = (e.getValue() == ObservableAuraType.TYPE_SHARED)
				? channelId
				: worldId;
					
			if (e.getKey().equals(uuidMonitoredId)) {
				mIdIt.remove();
				if (callback != null)
					callback.onAuraRetrieved(e.getValue());
								
				// At most one entry is resolved per happening, even when both its channel and
				// world IDs are watched.
				break;
			}
		}
		doEmptyCheck();
	}

	
	public void happeningUpdated(Happening Happening) {
		// do nothing
	}


	public void happeningRemoved(Happening Happening) {
		// do nothing
	}

	public void happeningsCleared() {
		// do nothing
	}
}
