package com.rentatix.rentatix.augmentationevents;

/**
 * This is the basic abstract class from which all augmentation events will be derived. The
 * basic event always contains the ID and the type of the event.
 */
public abstract class AugmentationEvent {
    private String augID;
    /**
     * The type is held as the raw C enum int, never assigned here, so it defaults to 0.
     */
    private int type;

    public AugmentationEvent(String augID) {
        this.augID = augID;
    }

    public String getAugID() {
        return augID;
    }

    /**
     * With type left at 0 this returns EventType.Unknown.
     */
    public EventType getType(){
        return  EventType.getFromCVal(type);
    }
}
