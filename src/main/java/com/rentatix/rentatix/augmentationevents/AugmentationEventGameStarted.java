package com.rentatix.rentatix.augmentationevents;

/**
 * This class defines the logic notification of a game being started
 */
public class AugmentationEventGameStarted extends AugmentationEvent {
    public String getGameName() {
        return gameName;
    }

    /**
     * Neither field is assigned here; defaults are null and 0 unless filled elsewhere.
     */
    private String gameName;
    private int initialScore;

    public AugmentationEventGameStarted(String augID) {
        super(augID);
    }

    public int getInitialScore() {
        return initialScore;
    }
}
