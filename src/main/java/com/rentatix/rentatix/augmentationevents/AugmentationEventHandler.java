package com.rentatix.rentatix.augmentationevents;

/**
 * Receives the augmentation events the native tracker reports. The native code calls
 * onAugmentationEvent through JNI, so its name and signature must not change.
 */
public interface AugmentationEventHandler {
    /**
     * Implementations get this on the tracker's thread and move any UI work to the main thread.
     */
    void onAugmentationEvent(AugmentationEvent event);
}
