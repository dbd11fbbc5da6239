// Stand-in for the fused location provider's LocationResult.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * Unlike Play services, this stub has no getLastLocation.
 */
public final class LocationResult {
    private final List<Location> mLocations;

    LocationResult(List<Location> locations) {
        mLocations = locations;
    }

    public List<Location> getLocations() {
        return mLocations;
    }
}
