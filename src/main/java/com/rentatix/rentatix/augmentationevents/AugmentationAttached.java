package com.rentatix.rentatix.augmentationevents;

/**
 * This class defines the events related to augmentation attach interaction with the camera view
 */
public class AugmentationAttached extends AugmentationEvent {
    /**
     * Only the id is stored; no extra attach data is kept.
     */
    public AugmentationAttached(String augID) {
        super(augID);
    }
}
