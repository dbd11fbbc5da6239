/*
 * Gson and parcel model of a location with an id, a name, a state and the echo id of the event it
 * belongs to.
 */
package com.dorrono.ecsdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A named location of an organization, or the one picked for a report. Stored in the
 * "locations" table under the event's echoId.
 */
public class ECLocationData implements Parcelable, Serializable {

    @Expose
    public int id;
    @Expose
    public String name;
    @Expose
    public int state;
    /**
     * Marked for the database layer instead of with Expose, yet still carried in the parcel.
     */
    @ECDBExpose
    public String eventEchoId;

    public ECLocationData() {
    }

    /**
     * state stays 0 and eventEchoId stays null.
     */
    public ECLocationData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Field order here and in writeToParcel must stay the same: id, name, state, eventEchoId.
     */
    protected ECLocationData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        state = in.readInt();
        eventEchoId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(state);
        dest.writeString(eventEchoId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECLocationData> CREATOR = new Creator<ECLocationData>() {
        @Override
        public ECLocationData createFromParcel(Parcel in) {
            return new ECLocationData(in);
        }

        @Override
        public ECLocationData[] newArray(int size) {
            return new ECLocationData[size];
        }
    };
}
