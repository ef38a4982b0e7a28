package com.rentatix.rentatix.augmentationevents;

/** this class defines the score updates message from the logic upward to the client app */
public class AugmentationEventGameScoreUpdate extends AugmentationEvent {
    /**
     * Not assigned in this class; getScore returns 0 unless filled elsewhere.
     */
    private int score;

    public AugmentationEventGameScoreUpdate(String augID) {
        super(augID);
    }

    public int getScore() {
        return score;
    }
}
