/*
 * Gson and parcel model of one geofence, kept as three doubles.
 */
package com.dorrono.ecsdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A circular area of an organization: centre lat/lon and radius in metres.
 */
public class ECGeoFence implements Parcelable, Serializable {

    @Expose
    public double lat;
    @Expose
    public double lon;
    @Expose
    public double radius;

    /**
     * Reads lat, lon and radius in the order writeToParcel writes them; changing one side without
     * the other shifts every value.
     */
    protected ECGeoFence(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
        radius = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(radius);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECGeoFence> CREATOR = new Creator<ECGeoFence>() {
        @Override
        public ECGeoFence createFromParcel(Parcel in) {
            return new ECGeoFence(in);
        }

        @Override
        public ECGeoFence[] newArray(int size) {
            return new ECGeoFence[size];
        }
    };
}
