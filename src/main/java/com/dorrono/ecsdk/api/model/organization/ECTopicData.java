/*
 * Carries a topic's id, name and subscribed flag from Gson reading into Parcel transfer, with
 * equality, hashing and ordering all based on id.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ECTopicData implements Parcelable, Serializable, Comparable<ECTopicData> {

    public static final Creator<ECTopicData> CREATOR = new Creator<ECTopicData>() {
        @Override
        public ECTopicData createFromParcel(Parcel in) {
            return new ECTopicData(in);
        }

        @Override
        public ECTopicData[] newArray(int size) {
            return new ECTopicData[size];
        }
    };
    @Expose
    public int id;
    @Expose
    public String name;
    /**
     * Parcelled as 1 for true and 0 for false, and read back as a non-null Boolean.
     */
    @Expose
    public Boolean subscribed;

    public ECTopicData() {
    }

    /**
     * The hash code is the id itself, which matches equals comparing id only.
     */
    public int hashCode() {
        return id;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ECTopicData other = (ECTopicData) obj;
        return id == other.id;
    }

    public String toString() {
        return name + " " + id;
    }

    /**
     * Sorts ascending by id: ids 10 and 4 give 6, so 4 comes first.
     */
    public int compareTo(ECTopicData another) {
        return id - another.id;
    }

    /**
     * Reads id, name and then subscribed, matching writeToParcel.
     */
    protected ECTopicData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        subscribed = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(subscribed ? 1 : 0);
    }
}
