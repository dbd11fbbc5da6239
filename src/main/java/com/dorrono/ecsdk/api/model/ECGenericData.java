/*
 * Gson and parcel model of an item with an id, a name and a nested list of items of the same type,
 * ordered by name.
 */
package com.dorrono.ecsdk.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named option of a report form item, with optional child options. Sorted by name.
 */
public class ECGenericData implements Parcelable, Serializable, Comparable<ECGenericData> {

    @Expose
    public int id;
    @Expose
    public String name;
    @Expose
    public List<ECGenericData> list;

    public ECGenericData() {
    }

    /**
     * A new instance with the same id and name; the child list is shared.
     */
    public ECGenericData copy() {
        // Shallow, so adding or removing a child through either the copy or the original shows in
        // the other.
        ECGenericData data = new ECGenericData();
        data.id = id;
        data.name = name;
        data.list = list;
        return data;
    }

    protected ECGenericData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // Always a new ArrayList after unparcelling, filled by readList. The class loader lets the
        // nested items be rebuilt as ECGenericData.
        list = new ArrayList<>();
        in.readList(list, ECGenericData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: id, name, list.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeList(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(ECGenericData another) {
        // Case-sensitive String order; both names must be non-null, or this throws
        // NullPointerException.
        return name.compareTo(another.name);
    }

    public static final Creator<ECGenericData> CREATOR = new Creator<ECGenericData>() {
        @Override
        public ECGenericData createFromParcel(Parcel in) {
            return new ECGenericData(in);
        }

        @Override
        public ECGenericData[] newArray(int size) {
            return new ECGenericData[size];
        }
    };
}
