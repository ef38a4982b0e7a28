/*
 * Holds the build-wide settings as static constants: server paths, feature and menu switches,
 * limits, timings and the splash resource. The class is package-private and AppProperties extends
 * it, so other packages reach these values through AppProperties, which also copies each protected
 * value ending in _BUILD into a public static field of its own. The public static final primitives
 * and Strings are compile-time constants, so Java inlines them into the classes that read them and
 * a change here needs those classes rebuilt.
 */
package com.rentatix.rentatix.application;

import com.rentatix.rentatix.R;

@SuppressWarnings("unused")
class BuildProperties {
	
	// for categorising the logs within this build
	public static final String KERNEL_TAG = "RentatixKit";
	public static final String KERNEL_VERSION = "1.1.3";
	
	// define common constants
	public static final boolean IS_DEBUG = false;
	public static final boolean IS_KERNEL = true;

	// app identity and version
	protected static final String USER_AGENT_TAG_BUILD = "Rentatix Lite";
	/**
	 * Read into AppProperties.APP_VERSION; KERNEL_VERSION is a separate constant with the same
	 * text, and changing one leaves the other as it was.
	 */
	protected static final String APP_VERSION_BUILD = "1.1.3";
	
	// camera and orientation
	protected static final boolean CENTRE_CAM_HORIZ_BUILD = true;
	protected static final boolean CENTRE_CAM_VERT_BUILD = true;
	/**
	 * AppProperties copies these three flags into static fields that are not final, so code may
	 * change the copies at run time while these originals stay fixed.
	 */
	protected static final boolean DISPLAY_IN_PORTRAIT_BUILD = false;

	// server settings
	public static final String SERVER_URL = "https://phone.arviewer.example";
	public static final String SERVER_FINGERPRINT = "bb7eb203acbfb507b426b83124a46b03a31ae1fc";
	
	//define product config at login
	public static final boolean IS_LOGIN_ALLOWED = true;
	public static final boolean IS_FORCE_CREATE_ACCOUNT= true;
	
	// define the login credentials to be used (if we are a fixed build)
	public static final String FIXED_USERNAME = "";
	public static final String FIXED_PASSWORD = "";
	
	//extra Rentatix constants
	public static final int RENTATIX_RESULTS_LIMIT = 10;
	public static final int BLINKX_RESULTS_LIMIT = 20;
	
	// platform constants
	public static final String LOGON = "/phone/login";
	/**
	 * Each server path starts with a slash and SERVER_URL ends without one, so plain concatenation
	 * such as SERVER_URL + LOGON gives exactly one separator.
	 */
	public static final String CREATE_ACCOUNT = "/phone/register";
	public static final String CHANGE_PASSWORD = "/user/changePassword";
	public static final String RENAME_USER = "/user/rename";
	
	//anywhere constants
	public static final String ADD_URL_AUG = "/phone/addUrlAugmentation";
	public static final String ADD_VIDEO_AUGMENTATION = "/phone/addPlaceholderAugmentation";
	public static final String ADD_AUGMENTATION = "/phone/addAugmentation";
	public static final String GET_TRAINING_IMAGE = "/world/getTrainingImage";
	public static final String REMOVE_ANYWHERE = "/phone/removeAnywhere";
	public static final String SHARE_ANYWHERE = "/phone/shareAnywhere";
	public static final String GET_FAILED = "/phone/getFailedAnywheres";
	public static final String SEARCH_BLINKX = "/phone/searchBlinkx";
	
	// rentatix constants
	public static final String HAPPENINGS = "/happenings/listForUser";
	public static final String ADD_HAPPENING = "/phone/addHappening";
	public static final String GET_AUGMENTATIONS = "/augmentation/getAccessories";
	public static final String SEARCH_AUGMENTATIONS = "/augmentation/search";
	public static final String EDIT_AUGMENTATION = "/augmentation/edit";
	public static final String ADD_WORLD = "/phone/addWorld";
	public static final String TRACKER_SYNC = "/phone/nearby";
	public static final String ADD_LINK = "/phone/addLink";
	/**
	 * The same path is written as a literal in AugmentationDataLoader.createAugDataUrl for Image
	 * and unlisted types, so a change here is not picked up there.
	 */
	public static final String GET_AUGMENTATIONS_DATA = "/augmentation/getAugData";
	public static final String HIP_MODEL_VERSION = "3";
	public static final String SAVE_USAGE_EVENTS = "/phone/saveUsageEvents";
	
	// channel constants
	public static final String AURAS_FOR_CHANNEL = "/aura/byChannel";
	public static final String CHANNEL_SUBSCRIPTIONS = "/channels/subscriptions";
	public static final String CHANNEL_GET_DATA = "/channels/getAll";
	public static final String CHANNELS_NEARBY = "/channels/getNearbyWithHappenings";	
	
	
	public static final String CHANNELS_ADD = "/channels/add";
	public static final String CHANNELS_SEARCH = "/channels/search";
	public static final String CHANNELS_GETRECOMMENDED = "/channels/getRecommended";
	public static final String CHANNELS_GETMOSTPOPULAR = "/channels/getMostPopular";
	public static final String CHANNELS_GETMOSTRECENT = "/channels/getMostRecent";
	public static final String CHANNELS_GETSUBSCRIBED = "/channels/getSubscribed";
	public static final String CHANNELS_GETOWNER = "/channels/getForOwner";
	public static final String CHANNEL_DELETE = "/channels/remove";
	public static final String CHANNEL_CHANGE_PRIVACY = "/channels/changePrivacy";
	public static final String GET_ALL_GROUPS = "/channels/getAllGroups"; 
	
	// for URLs that point to this app
	protected static final String SHARE_LINK_URL_BUILD = "share.arviewer.example";
	/**
	 * AppProperties exposes this and the host above as SHARE_LINK_SCHEME and SHARE_LINK_URL.
	 */
	protected static final String SHARE_LINK_SCHEME_BUILD = "rentatix";
	
	//constants
	public static final int GALLERY_MAX_DISPLAYED = 50;
	public static final int GALLERY_MAX_DISTANCE_M = 300;
	
	/**
	 * In degrees: one degree of latitude spans about 111 km, so 0.005 is roughly 555 m north to
	 * south; east to west it shrinks with the cosine of the latitude.
	 */
	public static final double DEFAULT_RADIUS_DEGREE = 0.005;
	public static final int CHANNEL_FETCH_LIMIT = 5;

	public static final float MIN_LOCATION_ACCURACY = (float)300.0;
    public static final long MIN_LOCATION_UPDATE_TIME = 300000;  // 5 minutes
    public static final int ANYWHERE_LIMIT = 20;
	public static final int WORLD_MODEL_LIMIT = 2;
	public static final boolean NOTIFIER_ENABLED = false;
	public static final boolean USES_LOCATION = true;
	
	// splash constants
	public static final int SPLASH_RESOURCE = R.raw.rentatix_rentatix_splash_land;
	/**
	 * Four times SPLASH_MIN_DURATION; the name ties it to starts without the splash video, which
	 * AppProperties.SHOW_SPLASH_VIDEO switches.
	 */
	public static final long SPLASH_MIN_DURATION_NO_VID = 4000;
	public static final long SPLASH_MIN_DURATION = 1000;
	
	// hint constants
	public static final int HINT_FOCUS_TAPS_NEEDED = 5;
	
	// syncing time
	public static final int DEFAULT_SYNC_TIME_MINUTES = 5;
	/**
	 * Sync and retry times are in minutes while NOTIFIER_SYNC_INTERVAL is in milliseconds, so
	 * convert before comparing: 5 minutes is 300000 ms, five times the notifier's 60000.
	 */
	public static final int DEFAULT_RETRY_TIME_MINUTES = 1;
	public static final long NOTIFIER_SYNC_INTERVAL = 60000;	// 1 minute in ms
	
	// website links
	public static final String MAIN_LINK = "http://www.arviewer.example";
	public static final String FORUM_LINK = "http://forum.arviewer.example";
	public static final String YOUTUBE_LINK = "http://www.youtube.com/user/arviewerlite";
	public static final String EMAIL = "mailto:support@arviewer.example";
	
	// login activity choices
	public static final boolean HAS_TRAY = true;
    /**
     * Together with HAS_TRAY these are compile-time menu switches; with the values here four flags
     * are true (channels, create, help, delete) and five are false (map, happenings, anywheres,
     * settings, build email).
     */
    public static final boolean HAS_MENU = true;
	public static final boolean MENU_SHOW_MAP = false;
	public static final boolean MENU_SHOW_CHANNELS = true;
	public static final boolean MENU_SHOW_HAPPENINGS = false;
	public static final boolean MENU_SHOW_CREATE = true;
	public static final boolean MENU_SHOW_HELP = true;
	public static final boolean MENU_SHOW_ANYWHERES = false;
	public static final boolean MENU_SHOW_SETTINGS = false;
	public static final boolean MENU_SHOW_DELETE = true;
	public static final boolean MENU_SHOW_SEND_BUILD_EMAIL = false;
	
	// maps activity choices
	public static final boolean MAPS_SHOWSEARCH = true;
	
	
	// usage timer interval in ms
    public static final long USAGE_TIMER_INTERVALMS = 60000;

}
