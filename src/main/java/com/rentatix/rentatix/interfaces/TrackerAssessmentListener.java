/*
 * Receives each change in training image quality as a TrainingAssessmentStatus.
 */
package com.rentatix.rentatix.interfaces;

public interface TrackerAssessmentListener {
	
	public void assessmentChanged(TrainingAssessmentStatus status);
}
