/*
 * Report event model that adds the chosen report type id and its name to the message event fields
 * and tags itself with eventType "report".
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Report event. Its parcel is the ECMessageEventData layout followed by type and typeName.
 */
public class ECReportEventData extends ECMessageEventData {
    /**
     * -1 while no report type is chosen.
     */
    @Expose
    public int type = -1;
    @Expose
    public String typeName;

    public ECReportEventData() {
        eventType = "report";
    }

    protected ECReportEventData(Parcel in) {
        // super(in) must run first and consume exactly the parent's fields before type and
        // typeName are read.
        super(in);
        type = in.readInt();
        typeName = in.readString();
        // Set again after reading so an unparcelled object is always a report, whatever the parent
        // constructor assigned.
        eventType = "report";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields first, then type and typeName, matching the read order.
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeString(typeName);
    }

    public static final Parcelable.Creator<ECReportEventData> CREATOR = new Parcelable.Creator<ECReportEventData>() {
        @Override
        public ECReportEventData createFromParcel(Parcel in) {
            return new ECReportEventData(in);
        }

        @Override
        public ECReportEventData[] newArray(int size) {
            return new ECReportEventData[size];
        }
    };
}
