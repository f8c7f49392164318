/*
 * Tracks the device's position for callers that read latitude and longitude. The constructor
 * registers this object as listener with each enabled provider, network first and then GPS, and
 * takes each provider's last known fix. After that, onLocationChanged replaces the fix on every
 * update until stopUsingGPS removes the listener. canGetLocation turns true once any provider
 * registers without a SecurityException, even if no fix exists yet. showSettingsAlert lets the
 * user open the system location settings.
 */
package com.zenderen.ChopInkMerchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Location from the GPS and network providers: the last known fix, kept up to date until
 * stopUsingGPS. Without a fix the coordinates are 0.
 */
public class GPSTracker implements LocationListener {

    /**
     * Update hints given to requestLocationUpdates: 60000 ms, one minute, between updates and 10
     * metres of movement.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private final LocationManager locationManager;
    private boolean canGetLocation;
    /**
     * Holds whichever fix came last from either provider, so a later network update can replace a
     * GPS fix.
     */
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The network fix is read first, so a GPS fix replaces it when there is one.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                try {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Location last = locationManager.getLastKnownLocation(provider);
                    // A null last fix keeps what the earlier provider gave, so an empty GPS cache
                    // does not discard the network fix.
                    if (last != null) {
                        location = last;
                    }
                    // Set even without a last fix, because updates are now requested from this
                    // provider.
                    canGetLocation = true;
                } catch (SecurityException e) {
                    // Location permission not granted: this provider gives nothing.
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /** Offers the location settings, where GPS or network location can be switched on. */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("Location is not enabled. Do you want to go to the settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    public void stopUsingGPS() {
        // Only stops updates; the last fix stays readable through the getters.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update from any registered provider replaces the stored fix, whatever its accuracy.
        this.location = location;
    }

    /**
     * Provider changes are ignored: a provider switched on later is only registered by a newly
     * built tracker.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
