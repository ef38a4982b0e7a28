/*
 * Notified when a single Augmentation is added or removed, and when all of them are cleared.
 */
package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.Augmentation;

public interface AugmentationManagerListener {
	
	public void augmentationAdded(Augmentation augmentation);
	public void augmentationRemoved(Augmentation augmentation);
	public void augmentationsCleared();
}
