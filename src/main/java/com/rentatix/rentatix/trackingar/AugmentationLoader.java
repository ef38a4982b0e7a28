/*
 * Each call starts a new thread that passes the given job handle to the tracker's
 * loadAugmentationJob, so the caller returns at once. The thread is neither kept nor joined.
 */
package com.rentatix.rentatix.trackingar;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;

public class AugmentationLoader {

	private static final ALog log = new ALog("TrAugLoader");
	
	public void loadAugmentation(final long augmentationJob)
	{
		log.info("calling loadAugmentation in java");

		Thread loadAugmentationThread = new Thread() {
			@Override
			public void run() {
				AppContext.getAppContext().getTracker().loadAugmentationJob(augmentationJob);
			}
		};

		loadAugmentationThread.start();
	}
}
