package com.rentatix.rentatix.augmentationevents;

/**
 * Base class for augmentation events that represent actions.
 */
public abstract class AugmentationAction extends AugmentationEvent {
    /**
     * Only the augmentation id is set here; subclasses hold any action data.
     */
    public AugmentationAction(String augId) {
        super(augId);
    }
}
