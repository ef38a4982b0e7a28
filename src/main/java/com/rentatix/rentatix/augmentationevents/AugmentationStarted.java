package com.rentatix.rentatix.augmentationevents;

/**
 * Used to declare that augmentation started showing
 */

public class AugmentationStarted extends AugmentationEvent {


    /**
     * Only the id is stored; nothing about what is shown is kept.
     */
    public AugmentationStarted(String augId) {
        super(augId);
    }
}
