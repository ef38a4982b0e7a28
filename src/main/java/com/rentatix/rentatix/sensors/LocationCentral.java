/*
 * Tracks the device location from the GPS and network providers and passes changes to
 * LocationCentralListener objects through a Notifier bound to the caller's Handler. getLocation
 * chooses the freshest and most accurate fix among the last known fixes of all enabled providers
 * and a location restored once from shared preferences. If that lookup throws, getLocation returns
 * a fixed coordinate instead. persistCurrentLocation writes the chosen position to the same
 * preference keys that getStoredLocation reads on first use, so the restored location survives
 * restarts. startMeasuring pushes the current best location to listeners before asking for live
 * updates.
 */
package com.rentatix.rentatix.sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.interfaces.LocationCentralListener;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.interfaces.PersistentSensor;

import java.util.List;

public class LocationCentral implements LocationListener, PersistentSensor<Location> {

    /**
     * Constant false, so getLocation goes to getBestLocation, and hardFix is used only when that
     * lookup throws.
     */
    private final boolean useHardFixLocation = false;
    private final static ALog log = new ALog("loc");
    private final LocationManager locationManager;
    private final Notifier<LocationCentralListener> notifier;
    private final Location hardFix = new Location("reverseGeocoded");
    private final Location storedLocation = new Location("storedLocation");
    /**
     * Set after the first preference read; later calls reuse storedLocation without reading
     * preferences again.
     */
    private boolean isStoredLocationRetrieved = false;
    
    public LocationCentral(Context context, Handler handler) {
        hardFix.setLatitude(52.2285);
        hardFix.setLongitude(0.1534);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        notifier = new Notifier<LocationCentralListener>("LocationCentral", handler);
    }

    @Override
    public void stopMeasuring() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void startMeasuring() {
        // Listeners hear the best known location at once, without waiting for the first provider
        // update.
        Location cur = getLocation();
        if (cur != null) {
            onLocationChanged(cur);
        }

        // Both providers ask for a 10000 ms minimum interval and a 20 m minimum distance, and both
        // feed onLocationChanged, so listeners see fixes from either provider.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 20, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 20, this);
    }

    public boolean isEnabled() {
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
    
    /**
     * True only when a provider is enabled on the app-wide LocationCentral and the best fix
     * reports an accuracy under 300 metres and is under 5 minutes old. The restored preference
     * location carries no accuracy, so it never passes.
     */
    public boolean locationIsGoodEnough() {
        Location bestLocation = getLocation();
        return AppContext.getAppContext().getLocationCentral().isEnabled() && 
                bestLocation.hasAccuracy() && 
                        (bestLocation.getAccuracy() < 300)
                        &&
                        (System.currentTimeMillis() - bestLocation.getTime() < 300000); //5 minutes
    }

    public void requestNotifications(LocationCentralListener notifyTarget) {
        notifier.add(notifyTarget);
    }

    public void unRequestNotifications(LocationCentralListener notifyTarget) {
        notifier.remove(notifyTarget);
    }

    /**
     * Any exception from the provider lookup is logged and answered with hardFix.
     */
    public Location getLocation() {
        try {
            if(useHardFixLocation) {
                return hardFix;
            } else {
                return getBestLocation();
            }
        } catch (Exception ex) {
            log.error("getLocation - Exception: ", ex);
            return hardFix;
        }
    }

    public LatLong getLocationAsLatLong() {
        return new LatLong(getLocation());
    }    
    
    // Picks the best last known location of all enabled providers, starting
    // from the persisted location.
    private Location getBestLocation() {
        // getProviders(true) lists only enabled providers; a provider with no fix yields null,
        // which the two-argument getBestLocation ignores.
        List<String> locationProvidersList = locationManager.getProviders(true);
        Location bestLocation = getStoredLocation();
        for (int i = 0; i < locationProvidersList.size(); i++) {
            Location curLocation = locationManager
                    .getLastKnownLocation(locationProvidersList.get(i));
            bestLocation = getBestLocation(bestLocation, curLocation);
        }
        return bestLocation;
    }

    /**
     * A fix without accuracy never replaces one with it, and one with accuracy replaces one
     * without. Between two fixes with accuracy, if only one is older than 5 minutes the fresher
     * one wins; otherwise the smaller radius wins, and ties keep loc1. Example: loc1 10 minutes
     * old at 5 m and loc2 1 minute old at 100 m gives loc2 on freshness alone.
     */
    private Location getBestLocation(Location loc1, Location loc2) {
        Location loc = loc1;
        if (loc2 != null && loc2.hasAccuracy()) {
            if (loc1 != null && loc1.hasAccuracy()) {
                boolean loc1TimeTooOld = (System.currentTimeMillis()-loc1.getTime()) > 300000;
                boolean loc2TimeTooOld = (System.currentTimeMillis()-loc2.getTime()) > 300000;
                
                if(loc1TimeTooOld && !loc2TimeTooOld) {
                    loc = loc2;
                } else if(loc2TimeTooOld && !loc1TimeTooOld) {
                    //Keep existing loc value
                } else if(loc1.getAccuracy() > loc2.getAccuracy()) {
                    loc = loc2;
                }
            } else
                loc = loc2;
        }
        return loc;
    }

    private Location getStoredLocation() {
        if (!isStoredLocationRetrieved) {
            LatLong latLong = getPersistedLocation();
            storedLocation.setLatitude(latLong.getLatitudeDouble());
            storedLocation.setLongitude(latLong.getLongitudeDouble());
            isStoredLocationRetrieved = true;
        }
        return storedLocation;
    }

    /**
     * Returns 0.0 for a null target instead of a distance.
     */
    public double getDistanceFromHere(LatLong loc) {
        LatLong here = getLocationAsLatLong();
        double result = 0.0;
        if (loc != null)
            result = Statics.distanceBetweenPoints(here, loc);
        return result;
    }

    // LocationListener methods
    @Override
    public void onLocationChanged(Location newLocation) {
        // The LatLong is built once, and the same object is handed to every listener.
        final LatLong curloc = Statics.asLatLong(newLocation);
        notifier.notify(new NotifierWorker<LocationCentralListener>() {
            @Override
            public void Notify(LocationCentralListener itemToNotify) {
                itemToNotify.onLocationChanged(curloc);
            }
        });
    }

    @Override
    public void onProviderDisabled(final String provider) {
        notifier.notify(new NotifierWorker<LocationCentralListener>() {
            @Override
            public void Notify(LocationCentralListener itemToNotify) {
                itemToNotify.onProviderDisabled(provider);
            }
        });
    }

    @Override
    public void onProviderEnabled(final String provider) {
        notifier.notify(new NotifierWorker<LocationCentralListener>() {
            @Override
            public void Notify(LocationCentralListener itemToNotify) {
                itemToNotify.onProviderEnabled(provider);
            }
        });
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        notifier.notify(new NotifierWorker<LocationCentralListener>() {
            @Override
            public void Notify(LocationCentralListener itemToNotify) {
                itemToNotify.onStatusChanged(provider, status, extras);
            }
        });
    }

    // PersistentSensor methods
    @Override
    public Location getLastMeasurement() {
        return getLocation();
    }

    @Override
    public double getTimestamp() {
        return Statics.getTimestampSeconds();
    }

    public float getAccuracy() {
        // Returns 0 when the chosen fix has no accuracy, which includes the restored preference
        // location.
        return (getLocation() == null) ? 0.0f : getLocation().getAccuracy();
    }
    
    public void persistCurrentLocation() {
        // Stores the LatLong's long latitude and longitude unchanged, in the form
        // getPersistedLocation reads back.
        LatLong location = Statics.asLatLong(getLocation());
        if (location != null) {
           SharedPreferences settings = AppContext.getAppContext().getPreferencesManager();
           SharedPreferences.Editor editor = settings.edit();
           editor.putLong("latitude", location.getLatitude());
           editor.putLong("longitude", location.getLongitude());
 
           // Commit the edits!
           editor.commit();
        }
    }
    
    private LatLong getPersistedLocation() {
        SharedPreferences settings = AppContext.getAppContext().getPreferencesManager();
        // When nothing has been saved, both values default to 0L and are passed to LatLong
        // unchanged.
        LatLong ret = new LatLong(settings.getLong("latitude", 0L), settings.getLong("longitude", 0L));
        return ret;
    }
}
