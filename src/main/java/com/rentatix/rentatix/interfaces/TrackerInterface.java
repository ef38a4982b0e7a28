/*
 * Contract for an image tracking and rendering engine. It holds augmentations and world models,
 * and takes camera images, product model data and augmentation payloads. It draws through a GL
 * camera set up for a given width and height, and turns touch gestures (tap, double tap, pan,
 * zoom, rotate) into actions on the selected augmentation. It also decodes animation frames,
 * relays game start, score and end messages to a registered GameHandler, and reports training
 * image quality to TrackerAssessmentListener objects.
 */
package com.rentatix.rentatix.interfaces;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.games.GameHandler;

public interface TrackerInterface {
	
	public Augmentation getAugmentation(String ID);
	public Augmentation[] getAllAugmentations();
	public void processEndGameMessage(int gameId, boolean result);
	public void processStartGameMessage(int gameId);
	public void processUpdateScoreMessage(int gameId, int score, int total);
	public int decodeNextAnimFramesIfNeeded(int nNewScreenWidth);
	public boolean insertAnimFramesIntoAug();
	public void copyAugmentationDataFromTempFile(String aurURL, String auraDataType, String auraDataURL);

	/**
	 * Deletion takes a Runnable to run once the work is done, so callers can wait for it without
	 * blocking.
	 */
	public void deleteTrackerData(Iterable<String> firstIds,
								  Iterable<String> secondIds,
								  Runnable onComplete);
	public Augmentation[] getAugmentationsToBeUploaded(String id);
	public void deleteFixedAugmentation();
	public void selectAugmentation(float x, float y);
	public void setTrackerMode(TrackerMode mode);
	public void cleanupGL();
	public boolean poseValid();
	public void setupGlCamera(int width, int height, boolean flag);
	public void insertImageData(Bitmap image, String id);
	public void loadAugmentationJob(long job);
	public WorldModel[] getAllWorlds();
	public void useModel(WorldModel model);
	
	public double[] getFixedAugmentationCornersScaled();
	public void setupBlankFixedPose();
	public void useImage(byte[] imageData, boolean firstFlag, boolean secondFlag);
	public String[] getDataURLForAugmentation(String augmentationId);
	public String matchProductFromBuffer(byte[] buffer);
	public void insertAugmentationData(byte[] data,
									   String id,
									   String type);
	/**
	 * Pairs with unregisterTrackerAssessmentListener below, which reports with its boolean whether
	 * removal happened.
	 */
	public void registerTrackerAssessmentListener(TrackerAssessmentListener listener);
	
	public void doScheduledGpuWork();
	public void useProductModelFromData(String modelData, String id);
	public boolean unregisterTrackerAssessmentListener(TrackerAssessmentListener listener);
	public boolean haveGotEnoughAnimFrames(boolean flag);
	public void decodeNextAnimationFrame();
	public void didDoubleTap(float x, float y);
	public void decodeAV(String path);
	public void setAlwaysStoreFrames(boolean alwaysStore);
	public boolean removePlaceholderURLFromLink(String url);
	public void setCroppingRectangle(RectF rect);
	public void createFixedAugmentation(String id,
										int type,
										double scale,
										String url);
	public void didEndPan(float x, float y);
	public abstract void setAugmentationEventCallback(AugmentationEventHandler handler);

	/**
	 * Two overloads: one with no argument and one limited to a single aura ID.
	 */
	public void invalidateCache();
	public void invalidateCache(String auraID);
	public void addAugmentationLink(Augmentation augmentation, boolean isTransient);
	public void registerGameHandler(GameHandler gameHandler);
	public void unregisterGameHandler(GameHandler gameHandler);
	/**
	 * The trackerStart and trackerStop pair starts and stops tracking; destroy and
	 * releaseAnimationResources below are separate teardown calls.
	 */
	public void trackerStart();
	public void trackerStop();

	public void setTrackingMode(boolean trackingMode);

	public void preloadAllAugmentations();
	public void destroy();
	public void releaseAnimationResources();

	/**
	 * Gesture callbacks: each rotate, pan or zoom stream has its own end call, didEndRotate,
	 * didEndPan or didEndZoom.
	 */
	public void didRotate(float x, float y, float z);
	public void didTouch();
	public void didPan(float x, float y);
	public void didEndRotate();
	public void didZoom(float x, float y, float z, float w);
	public void didEndZoom();

	/**
	 * Camera frame size, together with frame pixel access as int arrays.
	 */
	public int getCamWidth();
	public int getCamHeight();
	public int[] getFrameRGB();
	public int[] getLastFrame();
	public void swapVectorPointers(int s, String pUrl);
	public void drawLatest();

	/**
	 * Takes a Runnable to run after the operations already queued have completed.
	 */
	public void onCompletedPendingOperations(Runnable runHandler);

	public boolean imageMatchesExisting();

	public RectF getCroppingRectangle();
}
