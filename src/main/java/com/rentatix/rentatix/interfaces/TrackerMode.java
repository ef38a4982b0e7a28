package com.rentatix.rentatix.interfaces;

/**
 * Operating modes of the tracker.
 */
public enum TrackerMode {

    kTrackerTracking,           /// Normal tracking of known worlds
    kTrackerAssessing;          /// Scoring camera frames for their quality as a new world picture
}
