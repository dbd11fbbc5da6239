/*
 * Holds one map entry, a name and a url, that ECOrganizationData.getMaps parses from its maps JSON
 * text and that travels inside that object's parcel.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECGenericData;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ECOrganizationMapData implements Parcelable, Serializable, Comparable<ECGenericData> {

    public static final Creator<ECOrganizationMapData> CREATOR = new Creator<ECOrganizationMapData>() {
        @Override
        public ECOrganizationMapData createFromParcel(Parcel in) {
            return new ECOrganizationMapData(in);
        }

        @Override
        public ECOrganizationMapData[] newArray(int size) {
            return new ECOrganizationMapData[size];
        }
    };
    @Expose
    public String name;
    @Expose
    public String url;

    public ECOrganizationMapData() {
    }

    public ECOrganizationMapData(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Builds a separate instance sharing the same two strings, so reassigning one copy's fields
     * leaves the other alone.
     */
    public ECOrganizationMapData copy() {
        ECOrganizationMapData map = new ECOrganizationMapData();
        map.name = this.name;
        map.url = this.url;
        return map;
    }

    protected ECOrganizationMapData(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }

    /**
     * Compares names as String.compareTo does, by character code, so "B1" comes before "a". It
     * throws when this name is null.
     */
    @Override
    public int compareTo(ECGenericData another) {
        return name.compareTo(another.name);
    }
}
