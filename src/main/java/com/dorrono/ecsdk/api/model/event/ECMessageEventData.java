/*
 * Message event model that adds a reply id, an anonymous flag and a sent time to ECEventData. It
 * appends them after the parent's Parcel fields, in the same order in writeToParcel and the Parcel
 * constructor.
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class ECMessageEventData extends ECEventData {
    @Expose
    public int replyId = -1;
    @Expose
    public boolean anonymous;
    @Expose
    public Date sentTimestamp;

    public ECMessageEventData() {
        eventType = "message";
    }

    protected ECMessageEventData(Parcel in) {
        super(in);
        replyId = in.readInt();
        Long tmpSentTimestamp = in.readLong();
        // A null sentTimestamp goes out as 0 and comes back null.
        if (tmpSentTimestamp != 0) this.sentTimestamp = new Date(tmpSentTimestamp);
        anonymous = in.readInt() == 1;
        // Overrides the parceled eventType, so a message read from a parcel always has type
        // "message".
        eventType = "message";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(replyId);
        if (sentTimestamp != null) {
            dest.writeLong(sentTimestamp.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeInt(anonymous ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ECMessageEventData> CREATOR = new Parcelable.Creator<ECMessageEventData>() {
        @Override
        public ECMessageEventData createFromParcel(Parcel in) {
            return new ECMessageEventData(in);
        }

        @Override
        public ECMessageEventData[] newArray(int size) {
            return new ECMessageEventData[size];
        }
    };
}
