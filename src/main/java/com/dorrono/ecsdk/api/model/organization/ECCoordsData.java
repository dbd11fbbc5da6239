/*
 * Gson and parcel model of a latitude and longitude pair.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The coordinates of an organization.
 */
public class ECCoordsData implements Parcelable, Serializable {

    @Expose
    public double lat;
    @Expose
    public double lon;

    /**
     * Reads lat then lon, the order writeToParcel writes them; swapping one side would swap the
     * coordinates.
     */
    protected ECCoordsData(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECCoordsData> CREATOR = new Creator<ECCoordsData>() {
        @Override
        public ECCoordsData createFromParcel(Parcel in) {
            return new ECCoordsData(in);
        }

        @Override
        public ECCoordsData[] newArray(int size) {
            return new ECCoordsData[size];
        }
    };
}
