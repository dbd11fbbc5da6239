// Stand-in for the fused location provider: hands on to android.location.LocationManager's gps, network and fused providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Play services, which merges its sources into one stream, this stub takes the last
 * location as the newest stored fix by time among the present providers. Updates register one
 * listener with each of those providers, so a callback can get one result per provider at each
 * interval, with no minimum distance and no use of the priority.
 */
public class FusedLocationProviderClient {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers() {
        List<String> present = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                present.add(provider);
            }
        }
        return present;
    }

    /** The newest last known fix of any provider, or null. */
    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : providers()) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /** A null looper means the calling thread's, or the main one. Replaces an earlier request of the same callback. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(anyEnabled()));
            }
        };
        try {
            for (String provider : providers()) {
                mLocationManager.requestLocationUpdates(provider, request.mInterval, 0f, listener, looper);
            }
        } catch (SecurityException e) {
            mLocationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        mListeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private boolean anyEnabled() {
        for (String provider : providers()) {
            if (mLocationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }
}
