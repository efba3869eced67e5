/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse
 * (on-device service, not available here): the answer to a satisfied settings check.
 */
package com.google.android.gms.location;

/**
 * Lacks the real class's getLocationSettingsStates.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
