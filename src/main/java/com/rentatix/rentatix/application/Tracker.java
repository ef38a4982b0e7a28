/*
 * Connects Java code to a native tracking library through JNI. A static initializer loads one of
 * two native builds. The constructor sets up the native side and then fills two Java maps, one of
 * world models and one of augmentation links, by paging through the native stores. After that,
 * useImage is the per-frame entry point: it pushes sensor readings into native code, then either
 * assesses the frame for training quality or runs tracking and stores the frame. The remaining
 * methods mostly forward to native methods while holding one of three lock objects. The code
 * synchronizes on those objects' monitors, and where two are nested, worldModelStoreLock is always
 * taken before frameBufferLock.
 */
package com.rentatix.rentatix.application;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.location.Location;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.augmentationevents.AugmentationEventHandler;
import com.rentatix.rentatix.data.DataUtils;
import com.rentatix.rentatix.games.AirHockeyController;
import com.rentatix.rentatix.games.FootballController;
import com.rentatix.rentatix.games.GameController;
import com.rentatix.rentatix.games.GameHandler;
import com.rentatix.rentatix.interfaces.TrackerAssessmentListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.interfaces.TrackerMode;
import com.rentatix.rentatix.interfaces.TrainingAssessmentStatus;
import com.rentatix.rentatix.sensors.AccelerationCentral;
import com.rentatix.rentatix.sensors.CompassCentral;
import com.rentatix.rentatix.sensors.LocationCentral;
import com.rentatix.rentatix.sensors.RotationCentral;
import com.rentatix.rentatix.trackingar.AnimationLoader;
import com.rentatix.rentatix.trackingar.AnimationLoaderImpl;
import com.rentatix.rentatix.trackingar.AudioLoader;
import com.rentatix.rentatix.trackingar.AudioLoaderImpl;
import com.rentatix.rentatix.trackingar.AugmentationLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("UnusedDeclaration")
public class Tracker implements TrackerInterface {

	static {
		// Runs once, when the class loads, before any native method here can be called. Exactly
		// one of the two library builds is loaded, chosen by whether the CPU supports NEON.
		final ALog finalLog = new ALog("trackerLib");
		finalLog.info("checking processor");
		
		if (CpuFeatures.canUseNeon()) {
			finalLog.info("loading NEON library");
			System.loadLibrary("tracker_neon");
		} else {
			finalLog.info("loading non-NEON library");
			System.loadLibrary("tracker");
		}
	}

	protected static final ALog log = new ALog("tracker");

	// handles to native objects, used by the NDK code:
	private long tracker;
	private long lastFrameStore;
	private long videoLoader;
	private long audioLoader;
	private long animLoader;
	private long augLoader;
	private long dataEventHandler;
	private long gameMessageCentreJNI;
	private long worldModelStore;
	private long augmentationStore;
	private long augmentationLinkStore;
	private long gpuScheduler;
	private long backgroundDrawingManager;
	private long augmentationEventHandler;

	private boolean trackingMode = false;
	private boolean alwaysStoreFrames = false;

	private Location lastLocation = null;
	/**
	 * Page sizes used by loadAugmentationList and loadModelList when they read the native stores.
	 */
	private final int numAugsToReturnEachTime = 50;
	private final int numWorldsToReturnEachTime = 50;
	/**
	 * Every method here except setAlwaysStoreFrames guards its work with synchronized on these
	 * objects, not with lock().
	 */
	private final Lock frameBufferLock = new ReentrantLock();
	private final Lock augmentationsLock = new ReentrantLock();
	private final Lock worldModelStoreLock = new ReentrantLock();
	/**
	 * Java copy of the native world store, keyed by world id. It is changed only in useModel,
	 * loadModelList and deleteTrackerData, each time under worldModelStoreLock.
	 */
	private final Map<String, WorldModel> modelList = new HashMap<String, WorldModel>();
	/**
	 * Java copy of the native link store, keyed by link id and guarded by augmentationsLock. A
	 * second link with the same id replaces the first.
	 */
	private final Map<String, Augmentation> linkList = new HashMap<String, Augmentation>();
	/**
	 * Guarded by trackerAssessmentListenerLock, including while fireTrackerAssessmentChanged
	 * iterates over it.
	 */
	private final ArrayList<TrackerAssessmentListener> trackerAssessmentListeners = new ArrayList<TrackerAssessmentListener>();
	private final Object trackerAssessmentListenerLock = new Object();
	private final int camWidth;
	private final int camHeight;
	private final String rootDir;
	private final AugmentationEventHandler dataLoader;
	private final AudioLoader jaudioLoader;
	private final AnimationLoaderImpl janimLoader;
	private final AugmentationLoader jaugLoader;
	/**
	 * Both phone flags are read once from PhoneType at construction and never change afterwards.
	 */
	private final boolean isLowPoweredPhone;
	private final boolean useOldLastFrameStore;
	private final byte[] augTextImage;
	private final byte[] augSpotsImage;
	/**
	 * Read and written without a lock. useImage reads it only once per frame.
	 */
	private TrackerMode trackerMode = TrackerMode.kTrackerTracking;
	/**
	 * The four float fields below are copied from this rectangle when it is set. Later changes to
	 * the same RectF object show through getCroppingRectangle but not in those copies.
	 */
	private RectF croppingRectangle;
	private float cropRectOriginX;
	private float cropRectOriginY;
	private float cropRectWidth;
	private float cropRectHeight;

	/**
	 * Not synchronized. The same list object is handed to each game controller that
	 * processStartGameMessage creates.
	 */
	private final List<GameHandler> gameNotifiers;
	
	/**
	 * The fields are assigned first because init receives the loader objects. Only after init does
	 * the constructor insert the optional fallback image and load both lists from the native
	 * stores.
	 */
	public Tracker(final int camWidth, final int camHeight, final File rootDir, final AugmentationEventHandler dataLoader,
		final byte[] augTextImage, final byte[] augSpotsImage, final byte[] invalidAugmentationImage) {

		this.camWidth  = camWidth;
		this.camHeight = camHeight;
		// Kept as an absolute path string. getRootDir builds a new File from it on each call.
		this.rootDir   = rootDir.getAbsolutePath();
		this.dataLoader = dataLoader;
		this.jaudioLoader = new AudioLoaderImpl();
		this.janimLoader = new AnimationLoaderImpl();
		this.jaugLoader = new AugmentationLoader();
		final PhoneType phoneType = PhoneType.getPhoneType();
		this.isLowPoweredPhone = phoneType.isLowPoweredPhone();
		this.useOldLastFrameStore = phoneType.hasBrokenYccDriver();
		this.augTextImage = augTextImage;
		this.augSpotsImage = augSpotsImage;

		this.gameNotifiers = new ArrayList<GameHandler>();

		// init receives the orientation as its numeric value from getcVal. The insert and the two
		// list loads that follow all call into native code that init has just set up.
		init(this.dataLoader, this.jaudioLoader, this.janimLoader, this.jaugLoader, getOrientationType().getcVal());

		if(invalidAugmentationImage != null) {
			// Stored under the fixed id "invalid-aug" with a .png extension, exactly like any
			// other inserted augmentation data.
			insertAugmentationDataInternal(invalidAugmentationImage, "invalid-aug", ".png");
		}
		loadModelList();
		loadAugmentationList();

	}

	public int getCamWidth() {
		return camWidth;
	}

	public int getCamHeight() {
		return camHeight;
	}

	public File getRootDir() {
		return new File(rootDir);
	}

	/**
	 * Chosen only by the AppProperties.DISPLAY_IN_PORTRAIT flag: portrait if set, landscape-left
	 * otherwise.
	 */
	private OrientationType getOrientationType() {
		if(AppProperties.DISPLAY_IN_PORTRAIT) {
			return OrientationType.DeviceOrientationPortrait;
		} else {
			return OrientationType.DeviceOrientationLandscapeLeft;
		}
	}

	public void setupBlankFixedPose() {
		setupBlankFixedPoseInternal(getOrientationType().getcVal());
	}

	@Override
	public int[] getFrameRGB() {
		// Holds the same monitor that useImage holds while updateLastFrameStore writes a frame, so
		// a read cannot overlap that write.
		synchronized (frameBufferLock) {
			return getFrameRGBInternal();
		}
	}

	/**
	 * Sensor data is pushed before the frame is processed. Acceleration and compass are read on
	 * every call with loadSensors set. Location is fetched only when none is cached or a reload is
	 * forced, and the cached fix is then re-sent each frame with altitude 0 and the current
	 * timestamp. Rotation is not pushed from here.
	 */
	public void useImage(byte[] frameBuffer, boolean loadSensors, boolean forceLocationReload) {

		if(loadSensors) {
			setAcceleration();
			setCompass();
			// If LocationCentral has no fix yet and returns null, lastLocation stays null, and the
			// next frame tries again.
			if(lastLocation == null || forceLocationReload) {
				setLocation();
			}
			if(lastLocation != null) {
				setLocationInDegrees(lastLocation.getLatitude(), lastLocation.getLongitude(), 0,
						Statics.getTimestampSeconds());
			}
		}

		// Copied to a local so the whole frame follows one branch, even if setTrackerMode runs on
		// another thread in the meantime.
		final TrackerMode trackerMode = getTrackerMode();
		if (trackerMode == TrackerMode.kTrackerAssessing) {

			// we are assessing for training to be better or worse, so call assessImage

			synchronized (frameBufferLock) {
				final int returnedAssessmentStatus = assessImage(frameBuffer);
				// The status is not delivered here. It is posted to the app handler and reaches
				// the listeners later.
				fireTrackerAssessmentChanged(TrainingAssessmentStatus.convert(returnedAssessmentStatus));
			}

		} else {

			// normal tracking mode, call updateTracker

			final Lock worldModelStoreLock = this.worldModelStoreLock;

			// Tracking runs under the world lock, so worlds cannot be added or deleted during an
			// update. The frame is then stored under both locks, nested in the same order as in
			// imageMatchesExisting, and keeping that order avoids a deadlock between the two.
			synchronized (worldModelStoreLock) {
				updateTracker(frameBuffer, Statics.getTimestampSeconds());
				synchronized (frameBufferLock) {
					updateLastFrameStore(frameBuffer);
				}
			}
		}
	}

	public boolean imageMatchesExisting() {
		synchronized (worldModelStoreLock) {
			synchronized (frameBufferLock) {
				return imageMatchesExistingInternal();
			}
		}
	}

	private void setAcceleration() {
		AccelerationCentral ac = AppContext.getAppContext().getAccelerationManager();
		float[] accel = ac.getLastMeasurement();
		double time = ac.getTimestamp();
		// Each axis is divided by standard gravity, so the values passed are in units of g. The
		// device's x and y axes are swapped. For example, a reading of 9.81 on index 1 arrives as
		// x = 1.0.
		setAccelerationInMPerS(accel[1]/(double) SensorManager.GRAVITY_EARTH,
				accel[0]/(double) SensorManager.GRAVITY_EARTH,
				accel[2]/(double) SensorManager.GRAVITY_EARTH,
				time);
	}

	private void setGyro() {
		RotationCentral rc = AppContext.getAppContext().getRotationCentral();
		float[] rotation = rc.getLastMeasurement();
		double time = rc.getTimestamp();
		// The first two axes are swapped and all three are negated before the native call, for
		// example (a, b, c) becomes (-b, -a, -c).
		setRotationInRadians(-rotation[1], -rotation[0], -rotation[2], time);
	}

	private void setCompass() {
		CompassCentral cc = AppContext.getAppContext().getCompassManager();
		float[] heading = cc.getLastMeasurement();
		double time = cc.getTimestamp();
		// Uses the same axis swap and negation as setGyro, applied to the magnetometer reading.
		setCompassInMicroTesla(-heading[1], -heading[0], -heading[2], time);
	}

	private void setLocation() {
		LocationCentral lc = AppContext.getAppContext().getLocationCentral();
		lastLocation = lc.getLastMeasurement();
	}

	public void insertAugmentationData(byte[] data, String augId, String ext) {
		insertAugmentationDataInternal(data, augId, ext);
	}

	/**
	 * Each side is rounded up to the next power of two and then capped at 512, so larger images
	 * are scaled down. For example, 300x700 gives ceil(log2 300) = 9, so 512, and ceil(log2 700) =
	 * 10, so 1024, capped to 512: the result is 512x512. The image is stored as PNG under
	 * filename.
	 */
	public void insertImageData(Bitmap image, String filename) {

		int origWidth = image.getWidth();
		int origHeight = image.getHeight();
		int destWidth = (int)Math.pow(2, Math.ceil(Math.log(origWidth) / Math.log(2)));
		int destHeight = (int)Math.pow(2, Math.ceil(Math.log(origHeight) / Math.log(2)));
		// make sure to not go above 512x512
		if(destWidth > 512) { destWidth = 512; }
		if(destHeight > 512) { destHeight = 512; }

		Bitmap scaledImage;
		if(destWidth != origWidth || destHeight != origHeight) {
			Matrix matrix = new Matrix();
			matrix.postScale((float)destWidth / (float)origWidth, (float)destHeight / (float)origHeight);
			// Width and height are scaled separately, so the aspect ratio is not kept.
			scaledImage = Bitmap.createBitmap(image, 0, 0, origWidth, origHeight, matrix, true);
		} else {
			scaledImage = image;
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		scaledImage.compress(Bitmap.CompressFormat.PNG, 100, bs);
		// Only the scaled copy made here is recycled. The caller's bitmap is left untouched.
		if(scaledImage != image) {
			scaledImage.recycle();
		}
		insertAugmentationData(bs.toByteArray(), filename, ".png");
	}

	public void setTrackingMode(boolean trackingMode_) {
		synchronized (frameBufferLock)
		{
			this.trackingMode = trackingMode_;
		}
	}

	/**
	 * For URLs that start with one fixed streaming-host prefix, a bitrate=lowest query parameter
	 * is added through DataUtils before the link is stored. The link is then added to the native
	 * store and to linkList under the same lock, so the two stay in step.
	 */
	public void addAugmentationLink(Augmentation link, boolean preload) {
		String augUrl = link.getAugDataUrl();
		if (augUrl != null){
			if (link.getAugDataUrl().startsWith("http://usstream.blinkx.com/")) {
				HashMap<String, List<String>> params = new HashMap<String, List<String>>();
				params.put("bitrate", new ArrayList<String>(Arrays.asList("lowest")));
				link.setAugDataUrl(DataUtils.createURLStringForGet(augUrl, params));
			}
		}
		synchronized (augmentationsLock){
			addAugmentationLinkSynchronised(link, preload);
			linkList.put(link.getLinkId(), link);
		}
	}

	public Augmentation[] getAllAugmentations() {
		// Reads linkList under augmentationsLock.
		synchronized (augmentationsLock) {
			// Returns a snapshot array in HashMap iteration order. Later changes to linkList do
			// not affect it.
			return linkList.values().toArray(new Augmentation[linkList.size()]);
		}
	}

	private void loadAugmentationList() {
		Augmentation [] response;
		// Starting at -1 makes the loop fetch at least one page. It stops only when a page comes
		// back empty.
		int retReturned = -1;
		int offset = 0;
		synchronized (augmentationsLock){
			// Fetches pages of up to numAugsToReturnEachTime links, starting at the number of
			// links fetched so far, until the native store returns an empty page. Links sharing a
			// link id collapse into one entry.
			while (retReturned != 0)
			{
				response = getAllAugmentationsSynchronised(offset, numAugsToReturnEachTime);
				retReturned = response.length;
				offset += retReturned;
				for (Augmentation aug : response)
				{
					linkList.put(aug.getLinkId(), aug);
				}
			}
		}
	}

	public void setAlwaysStoreFrames(boolean alwaysStoreFrames_) {
		frameBufferLock.lock();
		try {
			this.alwaysStoreFrames = alwaysStoreFrames_;
		} finally {
			frameBufferLock.unlock();
		}
	}

	/**
	 * An id is removed from the Java map only when the native delete reports success, so a failed
	 * id stays in both stores. World files are deleted along with the worlds. The two locks are
	 * taken one after the other, not nested, and doAfterwards runs on the calling thread after
	 * both loops; it may be null.
	 */
	public void deleteTrackerData(Iterable<String> worldIdsToDelete, Iterable<String> linkIdsToDelete, Runnable doAfterwards) {

		synchronized (worldModelStoreLock) {
			for (String s : worldIdsToDelete) {
				if (attemptDeleteWorld(s, true)) {
					modelList.remove(s);
				}
			}
		}

		synchronized (augmentationsLock) {
			for (String s : linkIdsToDelete) {
				if (attemptDeleteLink(s)) {
					linkList.remove(s);
				}
			}
		}

		if (doAfterwards != null) {
			doAfterwards.run();
		}
	}

	/**
	 * The native cache is invalidated even when linkId is not in linkList. Only a link found in
	 * the map is marked invalid on the Java side.
	 */
	public void invalidateCache(String linkId){
		synchronized (augmentationsLock){
			invalidateCacheForLink(linkId);
			final Augmentation link = linkList.get(linkId);
			if (link != null) {
				link.invalidate();
			}
		}
	}

	public void invalidateCache(){
		synchronized (augmentationsLock){
			invalidateCacheSynchronised();
			for (Augmentation link : linkList.values()) {
				link.invalidate();
			}
		}
	}

	/**
	 * Holding augmentationsLock keeps links from being added, deleted or invalidated through this
	 * class while drawing.
	 */
	public void drawLatest() {
		synchronized (augmentationsLock){
			drawAugmentations();
		}
	}

	public void registerTrackerAssessmentListener(TrackerAssessmentListener listener) {
		synchronized (trackerAssessmentListenerLock) {
			// A null listener is ignored. The same listener added twice is notified twice, and
			// each unregister call removes only one entry.
			if(listener != null) {
				trackerAssessmentListeners.add(listener);
			}
		}
	}

	public boolean unregisterTrackerAssessmentListener(TrackerAssessmentListener listener) {
		synchronized (trackerAssessmentListenerLock) {
			return (listener != null && trackerAssessmentListeners.remove(listener));
		}
	}

	/**
	 * No lock is taken. The change applies from the next useImage call.
	 */
	public void setTrackerMode(TrackerMode mode) {
		trackerMode = mode;
	}

	public TrackerMode getTrackerMode() {
		return trackerMode;
	}

	private void fireTrackerAssessmentChanged(final TrainingAssessmentStatus tas) {
		// Listeners run on the app handler's thread, not on the frame thread. Because the list is
		// iterated while the lock is held, an assessmentChanged callback must not register or
		// unregister listeners.
		AppContext.getAppContext().getHandler().post(new Runnable() {
			public void run() {
				synchronized (Tracker.this.trackerAssessmentListenerLock) {
					for(TrackerAssessmentListener item : trackerAssessmentListeners) {
						item.assessmentChanged(tas);
					}
				}
			}
		});
	}

	/**
	 * The argument must not be null, because toString is called on it. For example, RectF(10, 20,
	 * 110, 70) gives origin (10, 20), width 100 and height 50.
	 */
	public void setCroppingRectangle(RectF croppingRectangle) {
		this.croppingRectangle = croppingRectangle;
		log.info("cropping rect: " + this.croppingRectangle.toString());
		this.cropRectOriginX = croppingRectangle.left;
		this.cropRectOriginY = croppingRectangle.top;
		this.cropRectWidth = croppingRectangle.width();
		this.cropRectHeight = croppingRectangle.height();
	}

	public RectF getCroppingRectangle() {
		return croppingRectangle;
	}

	@Override
	public void useModel(WorldModel model) {
		synchronized (worldModelStoreLock){
			// The native store is updated first, then the Java map, where the entry is keyed by
			// the model's world id.
			useModelSynchronised(model);
			modelList.put(model.getWorldId(), model);
		}
	}

	@Override
	public WorldModel[] getAllWorlds() {
		// Reads modelList under worldModelStoreLock.
		synchronized (worldModelStoreLock) {
			// A snapshot of modelList, like getAllAugmentations.
			return modelList.values().toArray(new WorldModel[modelList.size()]);
		}
	}

	private void loadModelList() {
		WorldModel [] response;
		int retReturned = -1;
		int offset = 0;
		synchronized (worldModelStoreLock){
			// Same paging scheme as loadAugmentationList: the offset is the number of worlds
			// fetched so far and the loop ends only on an empty page.
			while (retReturned != 0)
			{
				response = getAllWorldsSynchronised(offset, numWorldsToReturnEachTime);
				retReturned = response.length;
				offset += retReturned;
				for (WorldModel world : response)
				{
					modelList.put(world.getWorldId(), world);
				}
			}
		}
	}

	public boolean removePlaceholderURLFromLink(String linkId){
		synchronized(augmentationsLock){
			return removePlaceholderURLFromLinkSynchronised(linkId);
		}
	}

	public String[] getDataURLForAugmentation(String linkId) {
		synchronized(augmentationsLock){
			return getDataURLForAugmentationSynchronised(linkId);
		}
	}
	
	public Augmentation getAugmentation(String linkId) {
		synchronized(augmentationsLock){
			return getAugmentationSynchronised(linkId);
		}
	}

	/**
	 * The email address is passed unchanged to native code, which does the selection.
	 */
	public Augmentation[] getAugmentationsToBeUploaded(String emailAddress) {
		synchronized (augmentationsLock){
			return getAugmentationsToBeUploadedSynchronised(emailAddress);
		}
	}

	@Override
	public void preloadAllAugmentations() {
		synchronized (augmentationsLock){
			preloadAllAugmentationsSynchronised();
		}
	}

	@Override
	public void createFixedAugmentation(String linkId, int type, double initial_scale,
			String filename) {
		synchronized (augmentationsLock){
			createFixedAugmentationSynchronised(linkId, type, initial_scale, filename);
		}
	}

	@Override
	public void deleteFixedAugmentation() {
		synchronized (augmentationsLock){
			deleteFixedAugmentationSynchronised();
		}
	}

	@Override
	public void registerGameHandler(GameHandler gh) {
		// Duplicates are allowed, and no lock is held.
		gameNotifiers.add(gh);	
	}

	@Override
	public void unregisterGameHandler(GameHandler gh) {
		gameNotifiers.remove(gh);
	}

	private GameController game;
	
	@Override
	public void processStartGameMessage(int gameId) {
		// Any gameId other than AIR_HOCKEY creates a football controller. Any game already running
		// is replaced.
		if (gameId == GameController.AIR_HOCKEY)
		game = new AirHockeyController(gameNotifiers);
		else 
			game = new FootballController(gameNotifiers);
	}

	@Override
	public void processEndGameMessage(int gameId, boolean allowRetry) {
		if (game != null) {
			game.displayEndScore(allowRetry);
		}
		// When a retry is allowed, the controller is kept, so later score messages still reach it.
		if (!allowRetry) {
			game = null;
		}
	}
	
	@Override
	public void processUpdateScoreMessage( int gameId, int playerOnePoints, int playerTwoPoints) {
		// Ignored when no game is in progress.
		if (game != null) {
			game.displayScore(playerOnePoints, playerTwoPoints);
		}
	}

	@Override
	public void onCompletedPendingOperations(Runnable doAfterwards) {
		// Runs at once on the calling thread, because no operations are queued here. A null
		// argument throws.
		doAfterwards.run();
	}

	/**
	 * Receives the Java loader objects and the numeric orientation. It must run before the other
	 * native calls, which is why the constructor calls it first.
	 */
	private native void init(AugmentationEventHandler eventHandler, AudioLoader audioLoader, AnimationLoader animationLoader, AugmentationLoader augmentationLoader, int orientation);

	public native void createFixedAugmentationSynchronised(String linkId, int type, double initialScale, String filename);

	public native void deleteFixedAugmentationSynchronised();
	public native void setupBlankFixedPoseInternal(int orientation);
	private native int assessImage(byte [] imageData);
	private native boolean imageMatchesExistingInternal();
	private native void updateTracker(byte[] frameBuffer, double timestamp);
	private native void updateLastFrameStore(byte[] frameBuffer);
	public native void loadAugmentationJob(long data);
	public native int[] getFrameRGBInternal();
	public native void copyAugmentationDataFromTempFile(String tempFilePath, String augId, String ext);
	private native void drawAugmentations();
	public native void swapVectorPointers(int first, String second);

	private native void setAccelerationInMPerS(double x, double y, double z, double time);
	private native void setRotationInRadians(double x, double y, double z, double time);
	private native void setCompassInMicroTesla(double x, double y, double z, double time);
	private native void setLocationInDegrees(double latitude, double longitude, double altitude, double time);

	private native void insertAugmentationDataInternal(byte[] data, String augId, String ext);
	public native void addAugmentationLinkSynchronised(Augmentation link, boolean preload);
	public native void invalidateCacheForLink(String linkId);
	public native void invalidateCacheSynchronised();
	public native void preloadAllAugmentationsSynchronised();
	/**
	 * Returns up to numToReturn links, starting at startIndex. An empty array tells
	 * loadAugmentationList to stop.
	 */
	public native Augmentation[] getAllAugmentationsSynchronised(int startIndex, int numToReturn);
	public native int getAugmentationLinkStoreSizeSynchronised();
	public native void useModelSynchronised(WorldModel model);
	public native WorldModel[] getAllWorldsSynchronised(int startIndex, int numWorldsToReturn);
	public native boolean removePlaceholderURLFromLinkSynchronised(String linkId);
	public native String[] getDataURLForAugmentationSynchronised(String linkId);
	public native Augmentation getAugmentationSynchronised(String linkId);
	public native Augmentation[] getAugmentationsToBeUploadedSynchronised(String emailAddress);

	/**
	 * When AlsoDeleteFiles is true, the world's files are removed along with it. A true return is
	 * what lets deleteTrackerData drop the id from modelList.
	 */
	public native boolean attemptDeleteWorld(String worldToDelete, boolean AlsoDeleteFiles);
	public native boolean attemptDeleteLink(String linkToDelete);

	// releases the objects held by the native code
	public native void destroy();

	public native void decodeAV(String path);
	public native boolean insertAnimFramesIntoAug();
	public native int[] getLastFrame();
    
    public native String matchProductFromBuffer(byte[] buffer);
    public native void useProductModelFromData(String productId, String serverData);
	public native boolean poseValid();

	public native void selectAugmentation(float screenX, float screenY);

	/**
	 * Start, stop and GL cleanup are plain native calls. The Java code here adds no locking or
	 * state around them.
	 */
	public native void trackerStart();
	public native void trackerStop();
	public native void cleanupGL();

	public native void releaseAnimationResources();
	public native boolean haveGotEnoughAnimFrames(boolean wait);
	public native int decodeNextAnimFramesIfNeeded(int managedAnimationStatus);
	public native void decodeNextAnimationFrame();
	/**
	 * Called with no Java lock held. Any ordering with frame processing is left to the caller.
	 */
	public native void setupGlCamera(int width, int height, boolean pivotAroundCenter);
	public native void setAugmentationEventCallback(AugmentationEventHandler handler);

	public native double[] getFixedAugmentationCornersScaled();

	/**
	 * Called with no Java lock held, unlike the augmentation and world methods above.
	 */
	public native void doScheduledGpuWork();

	/**
	 * Gesture events are forwarded straight to native code. No gesture state is kept in Java.
	 */
	public native void didTouch();
	public native void didDoubleTap(float x, float y);
	public native void didZoom(float scale, float x, float y, float z);
	public native void didEndZoom();
	public native void didPan(float x, float y);
	public native void didEndPan(float x, float y);
	public native void didRotate(float x, float y, float z);
	public native void didEndRotate();
}
