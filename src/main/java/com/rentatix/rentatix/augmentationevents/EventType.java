/*
 * Lists augmentation event kinds, each paired with an integer code; getFromCVal and fromString
 * look constants up by code or name and fall back to Unknown when nothing matches.
 */
package com.rentatix.rentatix.augmentationevents;

/**
 * enum of event types.
 */
public enum EventType {
    Unknown(0),

    VideoStarted(1),
    AugmentationStarted(2),
    AugmentationResigned(3),
    AugmentationDataRequired(4),
    AugmentationAttachedToCamera(5),
    NewsStoryActive(6),
    NewsStoryHidden(7),

    ActionLoadURL(8),
    ActionShowNewStory(9),
    ActionTokenCollected(10),
    ActionShowVideoStream(11),

    AugmentationEventGameStarted(12),
    AugmentationEventGameScoreUpdate(13),
    AugmentationEventGameOver(14),
    AugmentationEventGameMessage(15),
    AugmentationEventGameAvailable(16),

    ShowImageBrowser(17),

    /**
     * Usage events take codes from 1000 upward, apart from the 0–17 range above.
     */
    UsageEventEnterHelp(1000),
    UsageEventExitHelp(1001);

    private final int cVal;

    EventType(int cVal){
        this.cVal = cVal;
    }

    public int getcVal(){
        return cVal;
    }

    /**
     * Returns the EventType that matches the specified C enum value.
     * If no matching value is found, Unknown is returned.
     */
    public static EventType getFromCVal(int valAsInt){
        // Every code is distinct, so at most one constant matches: 13 yields
        // AugmentationEventGameScoreUpdate, while 999 yields Unknown.
        for (EventType eReturnVal: values()){
            if (eReturnVal.getcVal() == valAsInt) {
                return eReturnVal;
            }
        }
        return Unknown;
    }

    public static EventType fromString(String text) {
        if(text != null) {
            for (EventType b : EventType.values()) {
                // Names compare ignoring case, so "videostarted" returns VideoStarted; null
                // returns Unknown.
                if (text.toLowerCase().equalsIgnoreCase(b.name().toLowerCase())) {
                    return b;
                }
            }
        }
        return Unknown;
    }
}
