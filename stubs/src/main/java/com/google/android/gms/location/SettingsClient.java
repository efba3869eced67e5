/*
 * Stand-in for Google Play services' com.google.android.gms.location.SettingsClient (on-device
 * service, not available here). It answers a settings check from the device's own LocationManager:
 * location must be on and a provider must serve each request's priority (GPS for high accuracy,
 * network or GPS for balanced and low power, none for no power). When it is not, the failure is
 * resolvable through the system's location settings screen.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {

    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return new Task<LocationSettingsResponse>(null, new ApiException(
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no location service"));

        boolean satisfied = true;
        for (LocationRequest locationRequest : request.requests) {
            if (locationRequest.priority != LocationRequest.PRIORITY_NO_POWER)
                satisfied &= isServed(manager, locationRequest.priority);
        }
        if (satisfied)
            return new Task<LocationSettingsResponse>(new LocationSettingsResponse(), null);

        // Play services resolves through its own dialog, not the settings screen.
        return new Task<LocationSettingsResponse>(null, new ResolvableApiException(
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings not satisfied",
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    private static boolean isServed(LocationManager manager, int priority) {
        if (!manager.isLocationEnabled())
            return false;
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY)
            return gps;
        return gps || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
