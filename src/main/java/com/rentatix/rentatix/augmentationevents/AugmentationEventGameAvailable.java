package com.rentatix.rentatix.augmentationevents;

/** The class defines the event announcing that a game is available
 */
public class AugmentationEventGameAvailable extends AugmentationEvent{
    public String getGameName() {
        return gameName;
    }

    /**
     * Not set in this class, so it reads null unless filled elsewhere.
     */
    private String gameName;

    public AugmentationEventGameAvailable(String augID) {
        super(augID);
    }
}
