package com.rentatix.rentatix.augmentationevents;

/** This class defines an event to terminate a game, logic oriented
 */
public class AugmentationEventGameOver extends AugmentationEvent {
    /**
     * Not assigned in this class, so it reads 0 unless filled elsewhere.
     */
    private int finalScore;

    public AugmentationEventGameOver(String augID) {
        super(augID);
    }

    public int getFinalScore() {
        return finalScore;
    }
}
