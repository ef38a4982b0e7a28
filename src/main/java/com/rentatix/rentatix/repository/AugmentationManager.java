package com.rentatix.rentatix.repository;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.interfaces.AugmentationManagerListener;

import java.util.ArrayList;

/**
 * The AugmentationManager holds Augmentations and notifies registered listeners of changes.
 * 
 * @see Augmentation
 */
@Deprecated
public class AugmentationManager {
	
	/**
	 * Stores and maintains the Augmentations.
	 */
	private final ArrayList<Augmentation> augmentations = new ArrayList<Augmentation>();

	/**
	 * Any AugmentationManagerListeners which are registered against the
	 * AugmentationManager.
	 */
	private final ArrayList<AugmentationManagerListener> listeners = new ArrayList<AugmentationManagerListener>();

	/**
	 * Creates a new AugmentationManager.
	 */
	public AugmentationManager() {
	}

	/**
	 * @return the augmentations.
	 */
	public Iterable<Augmentation> getAugmentations() {
		return augmentations;
	}
	
	/**
	 * 
	 * @param index The index of the Augmentation required.
	 * @return The Augmentation at the specified index, or null if the index is out of range.
	 */
	public Augmentation getAugmentation(int index) {
		// Out-of-range indexes give null rather than throwing.
		if (index < 0 || index >= augmentations.size()) {
			return null;
		}
		return augmentations.get(index);
	}
	
	/**
	 * Adds an Augmentation to the manager.
	 * 
	 * @param augmentation
	 *            The Augmentation to be added.
	 */
	public void addAugmentation(Augmentation augmentation) {
		augmentations.add(augmentation);
		// Listeners are called on the caller's thread after the list changes; a listener that
		// registers or unregisters during this loop causes a ConcurrentModificationException.
		for (AugmentationManagerListener listener : listeners) {
			listener.augmentationAdded(augmentation);
		}
	}

	/**
	 * Removes a specific Augmentation from the manager.
	 * 
	 * @param augmentation
	 *            The Augmentation to be removed.
	 */
	public void removeAugmentation(Augmentation augmentation) {
		// Listeners are notified even when the augmentation was not in the list.
		augmentations.remove(augmentation);
		for (AugmentationManagerListener listener : listeners) {
			listener.augmentationRemoved(augmentation);
		}
	}

	/**
	 * Removes all the Augmentations from the manager.
	 */
	public void clear() {
		augmentations.clear();
		for (AugmentationManagerListener listener : listeners) {
			listener.augmentationsCleared();
		}
	}
	
	/**
	 * Registers a listener that will be notified of additions and removals of Augmentations.
	 * 
	 * @param listener
	 *            the listener to register.
	 */
	public void registerAugmentationManagerListener(AugmentationManagerListener listener) {
		// Null listeners are ignored; the same listener added twice is notified twice.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Unregisters a listener that will be notified of additions and removals of Augmentations.
	 * 
	 * @param listener
	 *            the listener to remove.
	 */
	public void unregisterAugmentationManagerListener(AugmentationManagerListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
}
