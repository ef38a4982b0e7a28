/*
 * Uses the same callbacks as Android's LocationListener, except that a location change arrives as
 * the app's LatLong; provider enable, disable and status calls keep their usual arguments.
 */
package com.rentatix.rentatix.interfaces;

import android.os.Bundle;

import com.rentatix.rentatix.LatLong;

public interface LocationCentralListener {

	public abstract void onLocationChanged(LatLong location);
    public abstract void onProviderDisabled(String provider);
    public abstract void onProviderEnabled(String provider);
    public abstract void onStatusChanged(String provider, int status, Bundle extras);
    
}
