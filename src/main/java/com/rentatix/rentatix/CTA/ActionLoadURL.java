package com.rentatix.rentatix.CTA;

import com.rentatix.rentatix.augmentationevents.AugmentationAction;

/**
 * Action that loads a URL when fired; the URL is only readable here, with no setter in this class.
 */
public class ActionLoadURL extends AugmentationAction {
	// What URL should get used when this action is fired?
	private String url;
	
	/**
	 * Create a ActionLoadURL object.
	 * @param auraID The CTA for which this action will occur
	 */
	public ActionLoadURL(String auraID) {
		super(auraID);
	}
	
	/**
	 * Get the URL that will be loaded when this action occurs.
	 * @return The URL of this action
	 */
	public String getUrl() {
		return url;
	}
}
