/*
 * Describes a notification that an augmentation needs data, carrying the inherited augmentation ID
 * plus a data ID, URL, preload flag and integer type code.
 */
package com.rentatix.rentatix.augmentationevents;

import com.rentatix.rentatix.application.AugmentationType;

/* This class defines the notification that data for an augmentation is required.
 */
public class AugmentationDataRequired extends AugmentationEvent {

    private String augDataId;
    /**
     * Held as a raw integer code and converted to AugmentationType on each getAugType call.
     */
    private int augType;
    private String augDataUrl;
    private boolean preload;

    public AugmentationDataRequired(String augID) {
        super(augID);
    }

    public String getAugDataId() {
        return augDataId;
    }

    public AugmentationType getAugType() { return AugmentationType.getFromCVal(augType);}

    public String getAugDataUrl() {
        return augDataUrl;
    }

    public boolean isPreload() {
        return preload;
    }
}
