/*
 * Tracks the device location through the fused location provider and keeps the best fix in
 * mLocation. Each fix it keeps is posted as a sticky ECLocationUpdateEvent on the EventBus.
 * getInstance creates a single instance, whose constructor calls start. start checks consent and
 * permissions, reads the last known location and then requests high-accuracy updates every 5 s
 * until close removes them. When a fix is new, more accurate or far enough away, a background task
 * looks up its street address; getGpsData joins that address to the fix only if the two lie within
 * 100 m. Static helpers turn a fix's accuracy into a colour and a label.
 */
package com.dorrono.ecsdk.ui.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;

import com.dorrono.ecsdk.api.model.ECGeoFence;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.events.ECLocationUpdateEvent;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ECLocationHelper implements LocationListener {
    /**
     * Static and set only from the first non-null context; later contexts are ignored.
     */
    private static Context mCtx;
    private static ECLocationHelper mInstance;

    public Location mLocation;
    private Address mLocationAddress = null;

    private LocationRequest mLocationRequest;
    public boolean locationStarted = false;
    public boolean inEscortMe = false;

    public boolean canGetLocation = false;

    private FusedLocationProviderClient mFusedLocationClient;
    private ECGPSData mGpsData;


    /**
     * Within a batch, a location replaces mLocation only if its timestamp is newer. Every
     * delivered result also marks location as available and started.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                canGetLocation = true;
                locationStarted = true;
                if (mLocation == null || location.getTime() > mLocation.getTime()) {
                    setLocation(location);
                }
            }
        }

        @Override
        public void onLocationAvailability (LocationAvailability locationAvailability) {
            // Availability is only ever turned off here; it becomes true again only when a result
            // or fix arrives.
            if (!locationAvailability.isLocationAvailable()) {
                canGetLocation = false;
            }
        }
    };

    public ECLocationHelper(Context context) {
        if (mCtx == null) {
            mCtx = context;
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mCtx);
        start();
    }

    /**
     * Returns null if no instance exists yet and context is null.
     */
    public static ECLocationHelper getInstance(Context context) {
        if (mCtx == null && context != null) {
            mCtx = context;
        }
        if (mInstance == null && context != null) {
            mInstance = new ECLocationHelper(context);
            // The constructor's start has already set locationStarted to true. Resetting it means
            // the next start() call runs the permission check and re-registers updates, instead of
            // logging "GPS Already On".
            mInstance.locationStarted = false;
        }
        return mInstance;
    }

    public void start() {
        if (!locationStarted) {
            locationStarted = true;
            Timber.d("Turning On GPS");
            // Updates proceed only if the "location_accepted" preference is true and at least one
            // of fine or coarse location is granted. If not, both flags are cleared so that a
            // later start can try again.
            if (!ECPreferenceManager.getBoolean(mCtx, "location_accepted", false)
                    || (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                Timber.e("Location denied");
                canGetLocation = false;
                locationStarted = false;
                return;
            }

            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location lastGPSLocation) {
                    // Got last known location. In some rare situations this can be null.
                    if (mLocation == null || (lastGPSLocation != null && lastGPSLocation.getTime() > mLocation.getTime())) {
                        setLocation(lastGPSLocation);
                    }
                }
            });
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(5000L);
            // Removing the callback first keeps it registered only once when start runs again
            // after close.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        } else {
            Timber.d("GPS Already On");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        canGetLocation = true;
        if (location.getLatitude() == 0.0) {
            Timber.d("Location returned 0,0");
            canGetLocation = false;
        }
        if (mLocation == null) {
            setLocation(location);
            getLocationAddressInBG(mLocation);
        } else if ((DateUtils.MINUTE_IN_MILLIS < (location.getTime() - mLocation.getTime()))) {
            setLocation(location);
            getLocationAddressInBG(mLocation);
        } else if (location.getAccuracy() < mLocation.getAccuracy()) {
            setLocation(location);
            getLocationAddressInBG(mLocation);
        } else if (inEscortMe){
            setLocation(location);
        }
    }

    /**
     * Does nothing when latitude, longitude and accuracy all equal the current fix. Otherwise it
     * stores the fix and posts a sticky event, so late subscribers get the latest fix.
     */
    private void setLocation(Location location) {
        if (mLocation == null || mLocation.getLatitude() != location.getLatitude()
                || mLocation.getLongitude() != location.getLongitude()
                || mLocation.getAccuracy() != location.getAccuracy()) {
            if (location != null) {
                //if there is no current location or it is longer than 10 minutes, get address, or has more accuracy or has moved 100 meters
                if (mLocation == null) {
                    getLocationAddressInBG(location);
                } else if (10 * DateUtils.MINUTE_IN_MILLIS < (location.getTime() - mLocation.getTime())) {
                    getLocationAddressInBG(location);
                } else if (location.getAccuracy() < mLocation.getAccuracy()) {
                    getLocationAddressInBG(location);
                } else if (location.distanceTo(mLocation) > 100.0f) {
                    getLocationAddressInBG(location);
                }
            }
            mLocation = location;
            EventBus.getDefault().postSticky(new ECLocationUpdateEvent(location));
        }
    }

    /**
     * Returns null without a fix. The address is attached only if its own coordinates lie within
     * 100 m of the fix: at 80 m it is attached, at 120 m it is left out.
     */
    public ECGPSData getGpsData() {
        if (mLocation != null) {
            ECGPSData gpsData = new ECGPSData(mLocation);
            Location addresslocation = new Location("address Location");
            if (mLocationAddress != null) {
                addresslocation.setLatitude(mLocationAddress.getLatitude());
                addresslocation.setLongitude(mLocationAddress.getLongitude());
            }
            //must be within 100m to use details from address
            if (mLocationAddress != null && mLocation.distanceTo(addresslocation) <= 100.0f) {
                gpsData.locationDetails = mLocationAddress;
            }
            return gpsData;
        }
        return null;
    }

    public void getLocationAddressInBG(Location location) {
        if (location != null) {
            // Skips the lookup only when the cached address has exactly the same coordinates as
            // this location.
            if (mLocationAddress == null || mLocationAddress.getLatitude() != location.getLatitude() || mLocationAddress.getLongitude() != location.getLongitude()) {
                new GetLocationAddressInBG().execute(location);
            }
        }
    }

    /**
     * Blocking Geocoder call, run from the background task. Out-of-range coordinates, such as a
     * latitude of 95, return null without a request. It asks for at most one result and returns
     * null if there is no match or an IOException occurs.
     */
    public Address requestLocationAddress(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if (mCtx == null || Math.abs(longitude) > 180 || Math.abs(latitude) > 90) {
            return null;
        }
        Geocoder geocoder = new Geocoder(mCtx);
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            Timber.e("Error getting location address: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null or empty list counts as inside. Otherwise it is inside when within radius metres of
     * any fence; without a fix in mLocation it is outside.
     */
    public boolean inGeoFence(List<ECGeoFence> geoFences) {
        if (geoFences != null && geoFences.size() > 0) {
            boolean inGeoFence = false;
            // The loop does not stop at the first match; the result is true if any fence contains
            // the fix. For example, a fence 40 m away with a 50 m radius makes it true.
            for (ECGeoFence geoFence : geoFences) {
                Location geoFenceLocation = new Location("GeoFence");
                geoFenceLocation.setLatitude(geoFence.lat);
                geoFenceLocation.setLongitude(geoFence.lon);
                if (mLocation != null && mLocation.distanceTo(geoFenceLocation) <= geoFence.radius) {
                    inGeoFence = true;
                }
            }
            return inGeoFence;
        }

        return true;
    }

    /**
     * doInBackground runs the lookup off the main thread, and onPostExecute stores the result on
     * the main thread. A failed lookup stores null and clears the previous address.
     */
    private class GetLocationAddressInBG extends AsyncTask<Location, Void, Address> {

        @Override
        protected Address doInBackground(Location... params) {
            Location location = params[0];

            if (location == null) {
                return null;
            }

            return requestLocationAddress(location);
        }

        @Override
        protected void onPostExecute(Address address) {
            mLocationAddress = address;
        }
    }

    /**
     * Stops updates and clears both flags so that the next start re-registers. The instance and
     * mLocation are kept.
     */
    public void close() {
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        locationStarted = false;
        inEscortMe = false;
        Timber.d("Turning Off GPS");
    }

    /**
     * Maps accuracy bands to states of a colour state list: up to 15 m is pressed, up to 65 m
     * focused, up to 150 m checked, and up to 1600 m active. A value of zero or less, or above
     * 1600 m, is selected, and a null fix is disabled. For example, 40 m picks the focused colour.
     */
    public static int accuracyTextColor(Context context, ECGPSData gpsData) {
        ColorStateList colorList = context.getResources().getColorStateList(R.color.ec_c_on_gps_accuracy, null);
        if (gpsData == null) {
            return colorList.getColorForState(new int[]{-android.R.attr.state_enabled}, R.color.white);
        } else if (gpsData.accuracy <= 15.0f && gpsData.accuracy > 0.0f) {
            return colorList.getColorForState(new int[]{android.R.attr.state_pressed}, R.color.white);
        } else if (gpsData.accuracy <= 65.0f && gpsData.accuracy > 15.0f) {
            return colorList.getColorForState(new int[]{android.R.attr.state_focused}, android.R.color.black);
        } else if (gpsData.accuracy <= 150.0f && gpsData.accuracy > 65.0f) {
            return colorList.getColorForState(new int[]{android.R.attr.state_checked}, R.color.white);
        } else if (gpsData.accuracy > 150.0f && gpsData.accuracy <= 1600.0f) {
            return colorList.getColorForState(new int[]{android.R.attr.state_active}, R.color.white);
        } else {
            return colorList.getColorForState(new int[]{android.R.attr.state_selected}, R.color.white);
        }
    }

    /**
     * Uses the same bands as accuracyTextColor, formatting the accuracy into the label. A value of
     * zero or less falls through to the "none" text.
     */
    public static String accuracyText(Context context, ECGPSData gpsData) {
        if (gpsData == null) {
            return context.getString(R.string.GPS_NONE);
        } else if (gpsData.accuracy <= 15.0f && gpsData.accuracy > 0.0f) {
            return context.getString(R.string.GPS_ACCURACY_EXCELLENT, gpsData.accuracy);
        } else if (gpsData.accuracy <= 65.0f && gpsData.accuracy > 15.0f) {
            return context.getString(R.string.GPS_ACCURACY_GOOD, gpsData.accuracy);
        } else if (gpsData.accuracy <= 150.0f && gpsData.accuracy > 65.0f) {
            return context.getString(R.string.GPS_ACCURACY_POOR, gpsData.accuracy);
        } else if (gpsData.accuracy > 150.0f && gpsData.accuracy <= 1600.0f) {
            return context.getString(R.string.GPS_ACCURACY_BAD, gpsData.accuracy);
        } else {
            return context.getString(R.string.GPS_ACCURACY_NONE);
        }
    }
}
