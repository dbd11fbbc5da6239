/*
 * Pairs a link's name with its url for Gson reading and Parcel transfer;
 * ECOrganizationData.getLinks builds these from its links JSON text.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECGenericData;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ECOrganizationLinkData implements Parcelable, Serializable, Comparable<ECGenericData> {

    public static final Creator<ECOrganizationLinkData> CREATOR = new Creator<ECOrganizationLinkData>() {
        @Override
        public ECOrganizationLinkData createFromParcel(Parcel in) {
            return new ECOrganizationLinkData(in);
        }

        @Override
        public ECOrganizationLinkData[] newArray(int size) {
            return new ECOrganizationLinkData[size];
        }
    };
    @Expose
    public String name;
    @Expose
    public String url;

    public ECOrganizationLinkData() {
    }

    public ECOrganizationLinkData(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Returns a new object holding the same name and url strings.
     */
    public ECOrganizationLinkData copy() {
        ECOrganizationLinkData link = new ECOrganizationLinkData();
        link.name = this.name;
        link.url = this.url;
        return link;
    }

    /**
     * Reads name and then url, the order writeToParcel writes them.
     */
    protected ECOrganizationLinkData(Parcel in) {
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
     * Orders this link against an ECGenericData by name using String.compareTo, which is
     * case-sensitive, so "Zoo" sorts before "art". This object's name must be non-null.
     */
    @Override
    public int compareTo(ECGenericData another) {
        return name.compareTo(another.name);
    }
}
