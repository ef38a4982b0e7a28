package com.rentatix.rentatix.augmentationevents;

/** This class defines a message from the game logic
 */
public class AugmentationEventGameMessage extends AugmentationEvent {

    /**
     * Not assigned in this class; getMessage returns null unless filled elsewhere.
     */
    private String message;

    public AugmentationEventGameMessage(String augID) {
        super(augID);
    }

    public String getMessage() {
        return message;
    }
}
