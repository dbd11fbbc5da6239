/*
 * Trigger event model that adds a type id and name and a reason id and text to the base event
 * fields, tagged with eventType "trigger".
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/**
 * Trigger event (panic typeId 7, call typeId 6). Its parcel is the ECEventData layout followed by
 * the trigger fields.
 */
public class ECTriggerEventData extends ECEventData {
    @Expose
    public int typeId;
    @Expose
    public String typeName;
    @Expose
    public int reasonId;
    @Expose
    public String reason;

    public ECTriggerEventData() {
        eventType = "trigger";
    }

    protected ECTriggerEventData(Parcel in) {
        // The base fields are read first, then typeId, typeName, reasonId and reason, the same
        // order writeToParcel uses; a mismatch would misread every following value.
        super(in);
        typeId = in.readInt();
        typeName = in.readString();
        reasonId = in.readInt();
        reason = in.readString();
        // Reassigned after reading so an unparcelled object is always a trigger, whatever the
        // parent constructor set.
        eventType = "trigger";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, so the parent's layout stays at the front of the parcel.
        super.writeToParcel(dest, flags);
        dest.writeInt(typeId);
        dest.writeString(typeName);
        dest.writeInt(reasonId);
        dest.writeString(reason);
    }

    public static final Parcelable.Creator<ECTriggerEventData> CREATOR = new Parcelable.Creator<ECTriggerEventData>() {
        @Override
        public ECTriggerEventData createFromParcel(Parcel in) {
            return new ECTriggerEventData(in);
        }

        @Override
        public ECTriggerEventData[] newArray(int size) {
            return new ECTriggerEventData[size];
        }
    };
}
