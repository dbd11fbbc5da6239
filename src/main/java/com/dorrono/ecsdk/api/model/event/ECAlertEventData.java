/*
 * Alert event model that adds a title, an optional expiry time and an anonymous flag to the
 * ECEventData fields. It carries them through Android Parcels by appending them after the parent's
 * fields. writeToParcel and the Parcel constructor must therefore keep the same order.
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class ECAlertEventData extends ECEventData {

    @Expose
    public String title;
    @Expose
    public Date expiresTimestamp;
    @Expose
    public boolean anonymous;

    public ECAlertEventData() {
        eventType = "alert";
    }

    protected ECAlertEventData(Parcel in) {
        super(in);
        title = in.readString();
        // A null expiry is written as 0 and comes back as null.
        long tmpExpiresTimestamp = in.readLong();
        if (tmpExpiresTimestamp != 0) expiresTimestamp = new Date(tmpExpiresTimestamp);
        // Booleans travel as ints, and only 1 reads back as true.
        anonymous = in.readInt() == 1;
        // Overrides whatever eventType super(in) read, so a parceled alert always has type
        // "alert".
        eventType = "alert";
        // An alert read from a parcel with a null or empty thread gets a fresh random UUID string,
        // so each such alert ends up with its own thread value.
        if (thread == null || thread.equalsIgnoreCase("")) thread = UUID.randomUUID().toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        if (expiresTimestamp != null) {
            dest.writeLong(expiresTimestamp.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeInt(anonymous ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ECAlertEventData> CREATOR = new Parcelable.Creator<ECAlertEventData>() {
        @Override
        public ECAlertEventData createFromParcel(Parcel in) {
            return new ECAlertEventData(in);
        }

        @Override
        public ECAlertEventData[] newArray(int size) {
            return new ECAlertEventData[size];
        }
    };
}
