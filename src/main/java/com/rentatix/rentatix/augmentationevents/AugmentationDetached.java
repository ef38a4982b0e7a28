package com.rentatix.rentatix.augmentationevents;

/* This event announces that an augmentation has been detached.
*/
public class AugmentationDetached extends AugmentationEvent {
    /**
     * Only the id is stored; the event carries no further detail.
     */
    public AugmentationDetached(String augID) {
        super(augID);
    }
}
