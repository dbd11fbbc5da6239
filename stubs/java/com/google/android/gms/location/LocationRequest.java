// Stand-in for the fused location provider's LocationRequest: only the interval is handed on.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Every present provider is used, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }
}
