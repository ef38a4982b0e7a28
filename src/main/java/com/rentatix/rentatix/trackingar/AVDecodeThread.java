/*
 * Runs a loop on its own thread that repeatedly calls the tracker's decodeAV for one augmentation
 * id. The loop ends after the current call returns once another thread calls stopThread().
 */
package com.rentatix.rentatix.trackingar;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;

class AVDecodeThread extends Thread {

	private static final ALog log = new ALog("avthread");
	private final String augId;
	/**
	 * Volatile, so the flag set by another thread is seen by the loop without locking.
	 */
	private volatile boolean stopThread;

	AVDecodeThread(String augId) {
		this.augId = augId;
		this.stopThread = false;
	}

	@Override
	public void run() {
		log.info("Started new thread for decoding");
		while (!this.stopThread) {
			AppContext.getAppContext().getTracker().decodeAV(augId);
		}
		log.debug("Finished decodeAV");
	}

	public void stopThread() {
		this.stopThread = true;
	}
}
