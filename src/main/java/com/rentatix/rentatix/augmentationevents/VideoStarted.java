package com.rentatix.rentatix.augmentationevents;

/**
 * This class is used to declare event of the video playback starting
 */
public class VideoStarted extends AugmentationEvent {
    /**
     * Only the id is stored; no playback details are kept.
     */
    public VideoStarted(String augId) {
        super(augId);
    }
}
