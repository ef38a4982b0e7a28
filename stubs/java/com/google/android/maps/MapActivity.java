/*
 * Stands in for Google Maps API v1's MapActivity (device add-on library com.google.android.maps, not
 * available): the Activity that hosts a MapView. Nothing more is needed here.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Unlike the add-on's MapActivity, this declares no abstract isRouteDisplayed().
 */
public abstract class MapActivity extends Activity {
}
