/*
 * Trigger model carried as JSON through the @Expose fields, in a Parcel or by Java serialization.
 * The Parcel holds id, then name.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A trigger (e.g. panic or call) an organization offers.
 */
public class ECTriggerData implements Parcelable, Serializable {

    @Expose
    public int id;
    @Expose
    public String name;

    protected ECTriggerData(Parcel in) {
        // Must read in the same order writeToParcel writes, id then name, or the two values are
        // misread.
        id = in.readInt();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECTriggerData> CREATOR = new Creator<ECTriggerData>() {
        @Override
        public ECTriggerData createFromParcel(Parcel in) {
            return new ECTriggerData(in);
        }

        @Override
        public ECTriggerData[] newArray(int size) {
            return new ECTriggerData[size];
        }
    };
}
