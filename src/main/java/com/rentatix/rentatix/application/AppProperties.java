package com.rentatix.rentatix.application;

public class AppProperties extends BuildProperties {
	
	// for describing the agent the os sends up to the server
	public static String USER_AGENT_TAG = AppProperties.USER_AGENT_TAG_BUILD;
	
	// for showing the current build on the about screen
	public static String APP_VERSION = AppProperties.APP_VERSION_BUILD;
	
	// for end-user shared links
	public static String SHARE_LINK_URL = AppProperties.SHARE_LINK_URL_BUILD;
	public static String SHARE_LINK_SCHEME = AppProperties.SHARE_LINK_SCHEME_BUILD;
	
	//for trucam
	public static boolean CENTRE_CAM_HORIZ = AppProperties.CENTRE_CAM_HORIZ_BUILD;
	public static boolean CENTRE_CAM_VERT = AppProperties.CENTRE_CAM_VERT_BUILD;
	
	//for orientation
	public static boolean DISPLAY_IN_PORTRAIT = AppProperties.DISPLAY_IN_PORTRAIT_BUILD;
	
	// for showing intro
	public static boolean SHOW_SPLASH_VIDEO = true;

}
