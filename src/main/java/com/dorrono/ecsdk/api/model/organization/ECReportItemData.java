/*
 * Describes one item of an organization's report form, matched and ordered by id alone and
 * parcelled field by field. ECOrganizationData.setupRequiredTypes reads type to set required on
 * "reportLocation" and "reportType" items.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECGenericData;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ECReportItemData implements Parcelable, Serializable, Comparable<ECReportItemData> {

    public static final Creator<ECReportItemData> CREATOR = new Creator<ECReportItemData>() {
        @Override
        public ECReportItemData createFromParcel(Parcel in) {
            return new ECReportItemData(in);
        }

        @Override
        public ECReportItemData[] newArray(int size) {
            return new ECReportItemData[size];
        }
    };
    @Expose
    public String name;
    @Expose
    public int id;
    /**
     * Option entries for the item, parcelled with writeList and read back with ECGenericData's
     * class loader.
     */
    @Expose
    public List<ECGenericData> list;
    @Expose
    public String defaultText;
    @Expose
    public Boolean defaultValue = false;
    @Expose
    public Boolean required = false;
    @Expose
    public String type;

    public ECReportItemData() {
    }

    public ECReportItemData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Field order here must match writeToParcel: name, id, list, defaultText, defaultValue,
     * required, type. The two Booleans come back as 1 meaning true, so they are never null after
     * unparcelling.
     */
    protected ECReportItemData(Parcel in) {
        name = in.readString();
        id = in.readInt();
        list = new ArrayList<>();
        list = in.readArrayList(ECGenericData.class.getClassLoader());
        defaultText = in.readString();
        defaultValue = in.readInt() == 1;
        required = in.readInt() == 1;
        type = in.readString();
    }

    /**
     * Hash and equality use id only, so two items with the same id but different names are equal.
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
        ECReportItemData other = (ECReportItemData) obj;
        return id == other.id;
    }

    public String toString() {
        return name + " " + id;
    }

    /**
     * Sorts ascending by id; for example, 2 against 5 gives -3, putting 2 first.
     */
    public int compareTo(ECReportItemData another) {
        return id - another.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeList(list);
        dest.writeString(defaultText);
        dest.writeInt(defaultValue ? 1 : 0);
        dest.writeInt(required ? 1 : 0);
        dest.writeString(type);
    }
}
