package com.rentatix.rentatix.application;

import android.os.Handler;
import android.os.Looper;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;

import java.io.File;

/**
 * Implements Tracker so that it queues up expensive operations to a background thread.
 * Only expensive operations are queued up to avoid UI blocking. Other operations are blocking in order
 * to keep order semantics the same, or because they are so inexpensive that running them back to back
 * is simpler and no more expensive
 *
 */
public class ThreadDispatchingTracker extends Tracker {

	/**
	 * Assigned on the background thread; the constructor spins until it is non-null before any
	 * method can post to it.
	 */
	private Handler backgroundOperationHandler = null;

	/**
	 * Background thread that runs a looper and sets up backgroundOperationHandler.
	 * Started from the constructor.
	 */
	private final Thread operationThread = new Thread("TrackerBackgroundThread") {
		@Override
		public void run() {
			Looper.prepare();
			backgroundOperationHandler = new Handler();
			Looper.loop();
		}
	};

	public ThreadDispatchingTracker(int camWidth, int camHeight, File rootDir, AugmentationEventHandler eventHandler,
			                        byte[] textBytes, byte[] spotsBytes, byte[] invalidBytes) {
		super(camWidth, camHeight, rootDir, eventHandler, textBytes, spotsBytes, invalidBytes);
		//starts the thread
		operationThread.start();
		//wait for the handler to initialize
		while(backgroundOperationHandler == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				//nothing to do
			}
		}
	}

	@Override
	public void addAugmentationLink(final Augmentation augmentation, final boolean startPreloading) {
		// All posted operations run one at a time in posting order on the single background
		// looper, keeping their relative order.
		backgroundOperationHandler.post(new Runnable() {
			public void run() {
				ThreadDispatchingTracker.super.addAugmentationLink(augmentation, startPreloading);
			}
		});
	}

	@Override
	public void useModel(final WorldModel data) {
		backgroundOperationHandler.post(new Runnable() {
			public void run() {
				ThreadDispatchingTracker.super.useModel(data);
			}
		});
	}

	@Override
	public void createFixedAugmentation(final String augId, final int type, final double rotation,
									    final String augDataUrl) {
		backgroundOperationHandler.post(new Runnable() {
			public void run() {
				ThreadDispatchingTracker.super.createFixedAugmentation(augId, type, rotation, augDataUrl);
			}
		});
	}

    @Override
    public void setupBlankFixedPose() {
        backgroundOperationHandler.post(new Runnable() {
            public void run() {
                ThreadDispatchingTracker.super.setupBlankFixedPose();
            }
        });
    }

	@Override
	public void useImage(final byte[] buffer, final boolean useSensors, final boolean getLocation) {
		backgroundOperationHandler.post(new Runnable() {
			public void run() {
				// The buffer is passed by reference, so the caller must not reuse it until this
				// queued call has run.
				ThreadDispatchingTracker.super.useImage(buffer, useSensors, getLocation);
			}
		});
	}

	@Override
	public void preloadAllAugmentations() {
		backgroundOperationHandler.post(new Runnable() {
			public void run() {
				ThreadDispatchingTracker.super.preloadAllAugmentations();
			}
		});
	}

	@Override
	public void deleteTrackerData(final Iterable<String> worldIds, final Iterable<String> linkIds, final Runnable doneCallback) {
	    backgroundOperationHandler.post(new Runnable() {
	        public void run() {
	            ThreadDispatchingTracker.super.deleteTrackerData(worldIds, linkIds, doneCallback);
	        }
	    });
	}

	/**
	 * Runs the callback on the background thread after every operation queued before it, not on
	 * the caller's thread.
	 */
	@Override
	public void onCompletedPendingOperations(Runnable doneRunnable) {
		backgroundOperationHandler.post(doneRunnable);
	}

}
