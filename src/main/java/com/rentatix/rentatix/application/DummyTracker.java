package com.rentatix.rentatix.application;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.games.GameHandler;
import com.rentatix.rentatix.interfaces.TrackerAssessmentListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.interfaces.TrackerMode;

import java.util.LinkedHashMap;
import java.util.Map;

/** 
 * A tracker that does nothing, for use in place of a real rentatix tracker. 
 */
public class DummyTracker implements TrackerInterface {
	
	// the worlds and links it has been given, by id, so the sync can tell what it already holds
	private final Map<String, WorldModel> worlds = new LinkedHashMap<String, WorldModel>();
	private final Map<String, Augmentation> links = new LinkedHashMap<String, Augmentation>();

	/**
	 * Every other method is a no-op or returns a fixed value. Callers must handle the null
	 * objects that several getters return.
	 */
	@Override
	public void destroy() {
	}

	@Override
	public void setAugmentationEventCallback(AugmentationEventHandler augEventHandler) {
	}

	@Override
	public synchronized void useModel(WorldModel mModel) {
		worlds.put(mModel.getWorldId(), mModel);
	}

	@Override
	public void useProductModelFromData(String filename, String userName) {
	}

	@Override
	public void trackerStart() {	
	}

	@Override
	public void trackerStop() {
	}

	@Override
	public void useImage(
			byte[] buffer, 
			boolean processSensors,
			boolean isPreview) {
	}

	@Override
	public boolean imageMatchesExisting() {
		return false;
	}

	@Override
	public String matchProductFromBuffer(byte[] buffer) {
		return null;
	}

	@Override
	public void setupGlCamera(int width, int height, boolean isLandscape) {
	}

	@Override
	public boolean poseValid() {
		return false;
	}

	@Override
	public synchronized void addAugmentationLink(Augmentation aug, boolean preloadContent) {
		links.put(aug.getLinkId(), aug);
	}

	@Override
	public void selectAugmentation(float x, float y) {
	}

	@Override
	public void didDoubleTap(float x, float y) {
	}

	@Override
	public void didTouch() {
	}

	@Override
	public void didPan(float dx, float dy) {
	}

	@Override
	public void didEndPan(float dx, float dy) {
	}

	@Override
	public void decodeAV(String path) {
	}

	@Override
	public void swapVectorPointers(int currentAudioPlayingTime,  String augId) {
	}

	@Override
	public void insertAugmentationData(
			byte data[],
			String augId,
			String note) {
	}

	@Override
	public int[] getLastFrame() {
		return null;
	}

	@Override
	public void copyAugmentationDataFromTempFile(
			String destFileName,
			String srcFileName,
			String augId) {
	}

	/**
	 * Reports a fixed 640x480 camera so that size-dependent callers still get plausible numbers.
	 */
	@Override
	public int getCamHeight() {
		return 480;
	}

	@Override
	public int getCamWidth() {
		return 640;
	}

	@Override
	public synchronized Augmentation[] getAllAugmentations() {
		return links.values().toArray(new Augmentation[0]);
	}

	@Override
	public synchronized WorldModel[] getAllWorlds() {
		return worlds.values().toArray(new WorldModel[0]);
	}

	@Override
	public void didEndZoom() {
	}

	@Override
	public void didZoom(float scale, float width, float height, float angle) {
	}

	@Override
	public void setupBlankFixedPose() {
	}

	@Override
	public void createFixedAugmentation(String id, int type, double rotation, String content) {
	}

	@Override
	public void deleteFixedAugmentation() {
	}

	/**
	 * Returns an empty array, not null, so callers can read its length safely.
	 */
	@Override
	public double[] getFixedAugmentationCornersScaled() {
		return new double[] {};
	}

	@Override
	public void insertImageData(Bitmap content, String note) {
	}

	@Override
	public void didEndRotate() {
	}

	@Override
	public void didRotate(float x, float y, float pan) {
	}

	@Override
	public void invalidateCache() {
	}

	@Override
	public void invalidateCache(String id) {	
	}

	@Override
	public synchronized String[] getDataURLForAugmentation(String id) {
		// a held link's data URL ("" when it loads by its augmentation id) and no local file
		Augmentation link = links.get(id);
		return link == null ? null : new String[] {link.getAugDataUrl() == null ? "" : link.getAugDataUrl(), null};
	}

	@Override
	public synchronized Augmentation getAugmentation(String id) {
		return links.get(id);
	}

	@Override
	public Augmentation[] getAugmentationsToBeUploaded(String filter) {
		return new Augmentation[0];
	}

	@Override
	public boolean removePlaceholderURLFromLink(String id) {
		return false;
	}

	@Override
	public void preloadAllAugmentations() {
	}

	@Override
	public void setTrackingMode(boolean tracking) {
	}

	@Override
	public void doScheduledGpuWork() {
	}

	@Override
	public void drawLatest() {
	}

	@Override
	public int[] getFrameRGB() {
		return null;
	}

	@Override
	public void setAlwaysStoreFrames(boolean storeFrames) {
	}

	@Override
	public void registerTrackerAssessmentListener(TrackerAssessmentListener eventListener) {
	}

	@Override
	public boolean unregisterTrackerAssessmentListener(TrackerAssessmentListener eventListener) {
		return false;
	}

	@Override
	public void setTrackerMode(TrackerMode mode) {
	}

	@Override
	public void setCroppingRectangle(RectF newRect) {
	}

	@Override
	public RectF getCroppingRectangle() {
		// Matches the fixed 640x480 camera size reported above.
		return new RectF(0, 0, 640, 480);
	}
	
	@Override
	public boolean insertAnimFramesIntoAug(){
		return false;
	}
	
	@Override
	public void releaseAnimationResources() {
	}
	
	@Override
	public int decodeNextAnimFramesIfNeeded(int framesWantedInCache) {
		return 0;
	}

	@Override
	public void decodeNextAnimationFrame() {
	}

	@Override
	public boolean haveGotEnoughAnimFrames(boolean generateAverageFrame) {
    // Reports enough frames right away so that callers waiting on animation frames don't wait
    // forever.
    return true;
  }

	public void loadAugmentationJob(long job) {
	
	}

	public void registerGameHandler(GameHandler gameHandler) {
	
	}

	public void unregisterGameHandler(GameHandler gameHandler) {
		
	}

	public void processStartGameMessage(int gameID) {
		
	}

	public void processEndGameMessage(int gameID, boolean exitTracker) {
		
	}

	public void processUpdateScoreMessage(int gameID, int mPoints,	int opponentScore) {
		
	}

	public void deleteTrackerData(Iterable<String> worldIds, Iterable<String> linkIds, Runnable doneCallback) {
		synchronized (this) {
			for (String id : worldIds) {
				worlds.remove(id);
			}
			for (String id : linkIds) {
				links.remove(id);
			}
		}
		if (doneCallback != null) {
			doneCallback.run();
		}
	}
	
	/**
	 * Runs the callback right away on the calling thread, since there is never pending work.
	 */
	public void onCompletedPendingOperations(Runnable doneCallback) {
		doneCallback.run();
	}

	public void cleanupGL() {
	}

}
