package com.rentatix.rentatix.interfaces;

/**
 * Quality levels for training images. The integer codes from the tracker map to these constants by
 * position.
 */
public enum TrainingAssessmentStatus {

    kTrainingRed,               /// Image quality of existing pictures is low
    kTrainingAmber,             /// Existing images are OK, but taking more is likely to improve quality
    kTrainingGreen,             /// Quality of existing images is good, no further images needed
    kTrainingUndefined;         /// Not currently known

    // Converter from int value to TrainingAssessmentStatus
    public static TrainingAssessmentStatus convert(int status) {
    	TrainingAssessmentStatus worstStatus = kTrainingUndefined;
        for(TrainingAssessmentStatus trainingStatus : TrainingAssessmentStatus.values()) {
            if(status == trainingStatus.ordinal()) {
                return trainingStatus;
            }
        }
        // Any code outside 0 to 3, negative values included, gives kTrainingUndefined.
        return worstStatus;
    }
}
