package com.rentatix.rentatix.augmentationevents;

/**
 * Used to declare that augmentation was resigned from
 */

public class AugmentationResigned extends AugmentationEvent {


    /**
     * Only the id is stored; the event carries no further detail.
     */
    public AugmentationResigned(String augId) {
        super(augId);
    }
}
