/*
 * Data holder for one organization registration field. It travels three ways: as JSON through the
 * @Expose fields, in a Parcel between Android components, or by Java serialization. In a Parcel
 * the fields go in the order id, name, value, both when written and when read.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * An extra field an organization asks for when joining, e.g. "group_code". Equal by id.
 */
public class ECRegistrationFieldData implements Parcelable, Serializable {

    @Expose
    public int id;
    @Expose
    public String name;
    @Expose
    public String value;

    public ECRegistrationFieldData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Reordering either side would swap name and
     * value or misread id.
     */
    protected ECRegistrationFieldData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        value = in.readString();
    }

    @Override
    public int hashCode() {
        // Returns id itself, so two fields that are equal by id always hash alike, as equals
        // requires.
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) is false. Name and value are ignored, so
        // two fields with id 4 but different values count as equal.
        return obj instanceof ECRegistrationFieldData && ((ECRegistrationFieldData) obj).id == id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECRegistrationFieldData> CREATOR = new Creator<ECRegistrationFieldData>() {
        @Override
        public ECRegistrationFieldData createFromParcel(Parcel in) {
            return new ECRegistrationFieldData(in);
        }

        @Override
        public ECRegistrationFieldData[] newArray(int size) {
            return new ECRegistrationFieldData[size];
        }
    };
}
