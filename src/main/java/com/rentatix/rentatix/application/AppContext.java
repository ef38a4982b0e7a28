package com.rentatix.rentatix.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.happeningcreator.AuraDownloadObserver;
import com.rentatix.rentatix.happeningcreator.HappeningVideoUploader;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.sensors.AccelerationCentral;
import com.rentatix.rentatix.sensors.CompassCentral;
import com.rentatix.rentatix.sensors.LocationCentral;
import com.rentatix.rentatix.sensors.OrientationCentral;
import com.rentatix.rentatix.sensors.RotationCentral;
import com.rentatix.rentatix.trackingar.CameraHandler;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A singleton class the user can store things in to keep them in scope
 * across separate activities. Contains Application objects.
 * It is created with the application.
 */
public class AppContext extends Application {
	
	// define some values
	public static final ALog gLogger = new ALog("global");
	public static final String LatitudeKey = "latitude";
	public static final String LongitudeKey = "longitude";
	public static final String CamWidthKey = "camWidth";
	public static final String CamHeightKey = "camHeight";
	public static final String lastChannelIdKey = "lastChannelId";
	
	// the native tracker when its library loads, else the DummyTracker stand-in
	public final boolean USE_REAL_TRACKER = canLoadTracker();
	
	// the singleton instance
	private static AppContext appContext = null;
	private final Lock trackerLock = new ReentrantLock();
	private final Lock dataManagerLock = new ReentrantLock();
	
	// video upload and download objects
	private HappeningVideoUploader happeningVideoUploader;
	private AuraDownloadObserver auraObserver;
	
	// sensor objects
	private OrientationCentral orientationManager;
	private CompassCentral compassManager;
	private AccelerationCentral accelerationManager;
	private LocationCentral locationCentral;
	
	// main objects
	private DataManager dataManager;
	private TrackerInterface tracker;
	private ScheduledExecutorService threadpool;
	private Handler handler;
	private SharedPreferences preferencesManager;
	private ConnectionManager connectionManager;
	private RotationCentral rotationCentral;
	
	 // the camera preview frame dimensions
	private int camWidth = 0;
    private int camHeight = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // We will now create the handler.
        handler = new Handler();
        // Publishes the singleton only after the handler exists, so getters used through
        // getAppContext() see a non-null handler.
        appContext = this;
    }
    
    /**
     * Builds an instance by hand instead of through the platform; it replaces any singleton set by
     * onCreate, and its handler binds to the calling thread's looper.
     */
    public static void init(Context ctx) {
    	appContext = new AppContext();
    	appContext.createHandler();
    	appContext.attachBaseContext(ctx);
    }
    
    
    public void createHandler() {
    	handler = new Handler();
    }
    
    private static boolean canLoadTracker() {
    	try {
    		Class.forName(Tracker.class.getName());
    		return true;
    	} catch (ClassNotFoundException e) {
    		return false;
    	} catch (LinkageError e) {
    		// the native library is missing
    		return false;
    	}
    }
    
    public static AppContext getAppContext() {
        return appContext;
    }
    
    /**
     * Lazily created getters here are not locked, so concurrent first calls may each build an
     * instance; only the tracker and data manager use locks.
     */
    public ConnectionManager getConnectionManager() {
    	if(connectionManager == null) {
    		connectionManager = new ConnectionManager(handler);
    	}
    	return connectionManager;
    }
          
    public LocationCentral getLocationCentral() {
    	if (locationCentral == null) {
    		locationCentral = new LocationCentral(this,handler);
    	}
    	return locationCentral;
    }
    
    public Handler getHandler() {
    	return handler;
    }
    
    public CompassCentral getCompassManager() {
    	
    	if (compassManager == null) {
    		compassManager = new CompassCentral(this);
    	}
    	return compassManager;
    }
    
    public AccelerationCentral getAccelerationManager() {
    	
    	if (accelerationManager == null) {
    		accelerationManager = new AccelerationCentral(this);
    	}
    	return accelerationManager;
    }
    
     /**
     * Checks if the tracker has been initialised and is thus ready for use asynchronously
     * @return if the tracker is initialised
     */
    public boolean isTrackerCreated() {
    	return tracker != null;
    }

    /**
     * Blocking getter for the tracker. Creates the tracker if it does not exist.
     * WARNING: It's expensive to create the tracker.  It can be heavy on memory and can be
     * a little slow.
     */
    public TrackerInterface getTracker() {
        // Synchronises on the Lock object's monitor, not through lock()/unlock(); destroyTracker
        // uses the same monitor, so creation and teardown do not interleave.
        synchronized (trackerLock) {
            if (tracker == null) {
            	
            	// getExternalFilesDir returns null when external storage is unavailable, in which
            	// case internal storage is used instead.
            	File rootDir = getExternalFilesDir(null);
            	if (rootDir == null) {
            		rootDir = getFilesDir();
            	}
                
                AppContext.gLogger.info("The root dir is %s",rootDir.getAbsolutePath());
                
                // Width and height come from setCamSize or saved preferences; they are 0 if
                // neither has run.
                tracker = !USE_REAL_TRACKER ? new DummyTracker() : new ThreadDispatchingTracker(
            			getCamWidth(), getCamHeight(), rootDir, 
            			new AugmentationDataLoader(), 
            			ResourceLoader.loadBytes(this, R.raw.rentatix_text), 
            			ResourceLoader.loadBytes(this, R.raw.rentatix_spots), 
            			ResourceLoader.loadBytes(this, R.drawable.rentatix_loadfailed));
            	
           // preload all augmentations when on wifi
                if (isWifiConnection()) {
                	// Preloading every augmentation happens only on Wi-Fi, to avoid bulk downloads
                	// over mobile data.
                	tracker.preloadAllAugmentations();
             	}
                
                AppContext.gLogger.info("Tracker finished");
            }
            return tracker;
        }
    }
    
    public File getVouchersDirectory(){
    	
    	// get the directory
    	File dataDirectory = getExternalFilesDir(null);
    	String channelPath = dataDirectory.getAbsolutePath() + "/vouchers";
    	File channelDirectory = new File(channelPath);
    	if(!channelDirectory.exists()) {
    		// mkdir creates only the last level and its result is ignored; the File is returned
    		// even if creation failed.
    		channelDirectory.mkdir();
    	}
    	return channelDirectory;
    }
    
    /**
     * Shuts down the tracker once its pending operations have completed.
     */
    public void destroyTracker() {
        synchronized (trackerLock) {
            if (tracker != null) {
                // Teardown is deferred until pending operations finish; the callback destroys the
                // old tracker and clears the field only if it still holds that tracker.
                final TrackerInterface oldTracker = tracker;
                oldTracker.onCompletedPendingOperations(new Runnable() {
					
					@Override
					public void run() {
						// destroy the tracker
						oldTracker.destroy();
						synchronized (trackerLock) {
							if (tracker == oldTracker) {
								tracker = null;
							}
						}
					}
				});
            }
        }
    }
   
    public DataManager getDataManager() {
    	synchronized (dataManagerLock) {
    		if (dataManager == null) {
    			// The data manager depends on preferences and the handler, so those must be usable
    			// before first use.
    			dataManager = new DataManager(this, getPreferencesManager(), handler);
    		}
    		return dataManager;	
    	}	
    }
    
    public SharedPreferences getPreferencesManager() {
    	if (preferencesManager == null) {
    		preferencesManager = getSharedPreferences("Rentatix", Context.MODE_PRIVATE);
    	}
    	return preferencesManager;
    }
    
    public  OrientationCentral getOrientationManager() {
    	
    	if (orientationManager == null) {
    		orientationManager = new OrientationCentral(this,handler);
    	}
    	return orientationManager;
    }
    
    
    public  RotationCentral getRotationCentral() {
    	
    	if (rotationCentral == null) {
    		rotationCentral = new RotationCentral(this,handler);
    	}
    	return rotationCentral;
    }
    
    public AuraDownloadObserver getAuraObserver() {
    	
    	if (auraObserver == null) {
    		auraObserver = new AuraDownloadObserver();
    	}
    	return auraObserver;
    }
    
    public HappeningVideoUploader getHappeningVideoUploader() {
    	
    	if (happeningVideoUploader == null) {
    		happeningVideoUploader = new HappeningVideoUploader();
    	}
    	return happeningVideoUploader;
    }
    
    public  ScheduledExecutorService getThreadPool() {
    	
    	if (threadpool == null) {
    		threadpool = Executors.newScheduledThreadPool(4);
    	}
    	return threadpool;
    }
    
    
    /**
     * This method stores the optimum camera frame dimensions as in the shared prerefences
     * and in the AppContext
     * @throws RentatixNumberedException if there is no suitable sized camera sfor the camera object
     */
    public void setCamSize() throws RentatixNumberedException {
    	// Throws rather than storing zero sizes, since the tracker is built from these dimensions.
    	Camera.Size camSize = CameraHandler.getOptimumPreviewSize(this);
    	if (camSize == null) {
    		throw new RentatixNumberedException(R.string.rentatix_noPreviewSizeError);
    	}
    	camWidth = camSize.width;
    	camHeight = camSize.height;
    	SharedPreferences.Editor editor = this.getPreferencesManager().edit();
		editor.putInt(AppContext.CamWidthKey, camWidth);
		editor.putInt(AppContext.CamHeightKey, camHeight);
		// commit writes synchronously, so the sizes survive a restart and getCamWidth/getCamHeight
		// can reload them.
		editor.commit();
    }
    
    private int getCamWidth() {
    	// Zero means "not yet known", so the stored value is read once; a stored 0 is re-read on
    	// every call.
    	if (camWidth == 0) {
    		 camWidth = getPreferencesManager().getInt(CamWidthKey, 0);
    	}
    	return camWidth;
    	
    }
    private int getCamHeight() {
    	if (camHeight == 0) {
    		 camHeight = getPreferencesManager().getInt(CamHeightKey, 0);
    	}
    	return camHeight;
    }
    
    /**
     * Returns the type of connection we are making.  Will return:
     -1 if none
     0 if mobile
     1 if WiFi
     */
    public int getConnectionType() {
    	
    	// get the connection manager
    	ConnectivityManager connMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	
    	// get the network info
    	NetworkInfo conn = connMan.getActiveNetworkInfo();
    	
    	// return the connection type
    	int result = -1;
    	if (conn != null) {
    		// getType gives the platform network type constant, compared against TYPE_WIFI and
    		// TYPE_MOBILE below.
    		result = conn.getType();
    	}
    	return result;
    }
    
    /**
     * Method to determine if the device is connected using wifi
     * @return true if we are connected using wifi. false if we aren't. 
     */
    public boolean isWifiConnection() {
		return getConnectionType() == ConnectivityManager.TYPE_WIFI;
    }
    
    /**
     * Method to determine if the device is connected using either edge or 3g
     * @return true if connected using edge or 3g. false if we aren't. 
     */
    public boolean isMobileConnection() {
    	return getConnectionType() == ConnectivityManager.TYPE_MOBILE;
    }
    
    /**
     * Method to determine if airplane mode is active
     * @return true if airplane mode is active
     */
    public boolean isAirplaneModeOn() {
    	return Settings.System.getInt(getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
    
    /**
     * Method to determine if there is any way to connect to the wan. 
     * @return true if we can connect in some way (we may not be). false otherwise
     */
    public boolean isConnected() {
    	// Only Wi-Fi and mobile count; any other active network type reports as not connected.
    	return !isAirplaneModeOn() && 
   		 (isWifiConnection() || isMobileConnection());
    }
    
    /**
     * Is Sms available as a feature.
     * @return Whether or not the device has SMS.
     */
    public boolean hasSMS() {
    	// Telephony support is used as the test for SMS capability.
    	boolean hasSMS = getPackageManager().hasSystemFeature(
    			PackageManager.FEATURE_TELEPHONY);
    	return hasSMS;
    }
}
