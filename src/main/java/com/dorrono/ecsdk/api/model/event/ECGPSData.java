/*
 * GPS fix model filled from an Android Location or from a Parcel. Latitude and longitude are
 * always parceled. The remaining fields are written and read only when ECSDKConfig.getMaxGPSData()
 * returns true. That setting must give the same answer when a parcel is written and when it is
 * read, or the reader falls out of step with the bytes.
 */
package com.dorrono.ecsdk.api.model.event;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.ECSDKConfig;
import com.google.gson.annotations.Expose;

import java.util.Date;

import timber.log.Timber;

public class ECGPSData implements Parcelable {

    @Expose
    public double lat = 0.0;
    @Expose
    public double lon = 0.0;
    @Expose
    public double elevation;
    @Expose
    public float accuracy;
    @Expose
    public int satCount;
    @Expose
    public Date timestamp;
    @Expose
    public Address locationDetails;
    @Expose
    public float speed;
    @Expose
    public float course;

    public ECGPSData() {
    }

    /**
     * A null location leaves every field at its default; satCount, course and locationDetails are
     * never filled here.
     */
    public ECGPSData(Location location) {
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            if (ECSDKConfig.getMaxGPSData()) {
                elevation = location.getAltitude();
                accuracy = location.getAccuracy();
                speed = location.getSpeed();
                timestamp = new Date(location.getTime());
            }
        }
    }

    /**
     * Reads in writeToParcel's order under the same flag check.
     */
    protected ECGPSData(Parcel in) {

        lat = in.readDouble();
        lon = in.readDouble();
        if (ECSDKConfig.getMaxGPSData()) {
            elevation = in.readDouble();
            accuracy = in.readFloat();
            satCount = in.readInt();

            // A null timestamp was written as 0, so it returns as the epoch date, not null.
            timestamp = new Date(in.readLong());
            // A NullPointerException while reading the Address is logged and leaves
            // locationDetails null, and reading then goes on to speed and course.
            try {
                locationDetails = in.readParcelable(Address.class.getClassLoader());
            } catch (NullPointerException e) {
                Timber.e(e);
                locationDetails = null;
            }
            speed = in.readFloat();
            course = in.readFloat();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        if(ECSDKConfig.getMaxGPSData()) {
            dest.writeDouble(elevation);
            dest.writeFloat(accuracy);
            dest.writeInt(satCount);
            if (timestamp != null) {
                dest.writeLong(timestamp.getTime());
            } else {
                dest.writeLong(0L);
            }
            // Address is itself Parcelable, so it is nested with the same flags.
            dest.writeParcelable(locationDetails, flags);
            dest.writeFloat(speed);
            dest.writeFloat(course);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ECGPSData> CREATOR = new Parcelable.Creator<ECGPSData>() {
        @Override
        public ECGPSData createFromParcel(Parcel in) {
            return new ECGPSData(in);
        }

        @Override
        public ECGPSData[] newArray(int size) {
            return new ECGPSData[size];
        }
    };
}
