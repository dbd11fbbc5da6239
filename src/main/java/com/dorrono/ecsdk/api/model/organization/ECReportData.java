/*
 * Report form model carried as JSON, in a Parcel or by Java serialization. The Parcel holds the
 * item list followed by the video flag as an int.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An organization's report form: its items and whether video may be recorded.
 */
public class ECReportData implements Parcelable, Serializable {

    @Expose
    public List<ECReportItemData> items;
    @Expose
    public boolean video;

    protected ECReportData(Parcel in) {
        // The list is created before readList fills it, so items is never null after unparceling.
        items = new ArrayList<>();
        in.readList(items, ECReportItemData.class.getClassLoader());
        // Any value other than 1 reads as false; writeToParcel only ever writes 1 or 0.
        video = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
        dest.writeInt(video ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ECReportData> CREATOR = new Creator<ECReportData>() {
        @Override
        public ECReportData createFromParcel(Parcel in) {
            return new ECReportData(in);
        }

        @Override
        public ECReportData[] newArray(int size) {
            return new ECReportData[size];
        }
    };
}
