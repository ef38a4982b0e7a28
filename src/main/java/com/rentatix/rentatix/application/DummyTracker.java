package com.rentatix.rentatix.application;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.augmentationevents.AugmentationStarted;
import com.rentatix.rentatix.games.GameHandler;
import com.rentatix.rentatix.interfaces.TrackerAssessmentListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.interfaces.TrackerMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 * A tracker that does nothing, for use in place of a real rentatix tracker. 
 */
public class DummyTracker implements TrackerInterface {
	
	// the worlds and links it has been given, by id, so the sync can tell what it already holds
	private final Map<String, WorldModel> worlds = new LinkedHashMap<String, WorldModel>();
	private final Map<String, Augmentation> links = new LinkedHashMap<String, Augmentation>();
	// what the picture and positioning screens read back: the last camera frame while frames are
	// stored, the cropping rectangle, and the handler told when a fixed augmentation starts
	private boolean storeFrames = false;
	private byte[] lastFrame = null;
	private RectF croppingRectangle = new RectF(0, 0, 640, 480);
	private AugmentationEventHandler eventHandler = null;
	// local copies of augmentation data by augmentation id, as the video uploader reads them
	private final Map<String, String> dataFiles = new HashMap<String, String>();

	/**
	 * Every other method is a no-op or returns a fixed value. Callers must handle the null
	 * objects that several getters return.
	 */
	@Override
	public void destroy() {
	}

	@Override
	public void setAugmentationEventCallback(AugmentationEventHandler augEventHandler) {
		eventHandler = augEventHandler;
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
		if (storeFrames) {
			lastFrame = buffer.clone();
		}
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
		// callers pass the temp file first and the augmentation id second
		dataFiles.put(srcFileName, destFileName);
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
		if (eventHandler != null) {
			eventHandler.onAugmentationEvent(new AugmentationStarted(id));
		}
	}

	@Override
	public void deleteFixedAugmentation() {
	}

	/**
	 * The fixed augmentation always fills the picture: the unit square's corners as x,y pairs.
	 */
	@Override
	public double[] getFixedAugmentationCornersScaled() {
		return new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 1.0, 1.0};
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
		// a held link's data URL ("" when it loads by its augmentation id) and its local data file
		Augmentation link = links.get(id);
		return link == null ? null : new String[] {link.getAugDataUrl() == null ? "" : link.getAugDataUrl(), dataFiles.get(link.getAugId())};
	}

	@Override
	public synchronized Augmentation getAugmentation(String id) {
		return links.get(id);
	}

	@Override
	public synchronized Augmentation[] getAugmentationsToBeUploaded(String filter) {
		List<Augmentation> found = new ArrayList<Augmentation>();
		for (Augmentation link : links.values()) {
			if (filter.equals(link.getAugDataUrl()) && dataFiles.containsKey(link.getAugId())) {
				found.add(link);
			}
		}
		return found.toArray(new Augmentation[0]);
	}

	@Override
	public synchronized boolean removePlaceholderURLFromLink(String id) {
		Augmentation link = links.get(id);
		if (link == null || !Augmentation.shareplaceholderURL.equals(link.getAugDataUrl())) {
			return false;
		}
		link.setAugDataUrl(dataFiles.get(link.getAugId()));
		return true;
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
		// the grey picture in the luminance plane of the last NV21 frame, none before one came
		final int size = getCamWidth() * getCamHeight();
		if (lastFrame == null || lastFrame.length < size) {
			return null;
		}
		int[] rgb = new int[size];
		for (int i = 0; i < size; i++) {
			int y = lastFrame[i] & 0xff;
			rgb[i] = 0xff000000 | (y << 16) | (y << 8) | y;
		}
		return rgb;
	}

	@Override
	public void setAlwaysStoreFrames(boolean storeFrames) {
		this.storeFrames = storeFrames;
		if (!storeFrames) {
			lastFrame = null;
		}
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
		croppingRectangle = new RectF(newRect);
	}

	@Override
	public RectF getCroppingRectangle() {
		// The whole fixed 640x480 camera frame until one is set.
		return new RectF(croppingRectangle);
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
