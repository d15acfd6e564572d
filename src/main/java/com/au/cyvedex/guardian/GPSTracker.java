package com.au.cyvedex.guardian;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Position of the device from the enabled GPS or network provider: it asks for updates and takes
 * the last known fix.
 */
public class GPSTracker implements LocationListener {

    private static final long MIN_TIME_BW_UPDATES = 1000 * 60; // 1 minute
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    private final LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean canGetLocation = false;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        getLocation();
    }

    /** The last known fix of the GPS provider, else of the network provider; null without one. */
    public Location getLocation() {
        Location location = null;
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;
        if (isGPSEnabled) {
            location = fix(LocationManager.GPS_PROVIDER);
        }
        if (location == null && isNetworkEnabled) {
            location = fix(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private Location fix(String provider) {
        locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        return locationManager.getLastKnownLocation(provider);
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
