package com.rentatix.rentatix.CTA;

import com.rentatix.rentatix.augmentationevents.AugmentationAction;

/**
 * An {@link AugmentationAction} subclass that represents an action to show a video stream.
 *
 */
public class ActionShowVideoStream extends AugmentationAction {
	/**
	 * Read through getVideoURL; no assignment appears in this class, so it stays null unless set
	 * elsewhere in the hierarchy.
	 */
	private String videoURL;
	
	/**
	 * Create a new ActionShowVideoStream object.
	 * @param auraID The CTA for which this action will occur
	 */
	public ActionShowVideoStream(String auraID) {
		super(auraID);
	}
	
	/** 
	 * Get the URL of the video that will be shown when this action occurs.
	 * @return The URL of the video that will be shown.
	 */
	public String getVideoURL() {
		return videoURL;
	}
}
