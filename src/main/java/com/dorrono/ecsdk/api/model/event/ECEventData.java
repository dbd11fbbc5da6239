/*
 * Concrete event with no fields of its own that gives ECEventBaseData a Parcel layout ending at
 * thread, without showNotification. Its Parcel constructor fills every field itself rather than
 * calling the base one, and its writeToParcel mirrors that order, so the pair must change
 * together. ECAlertEventData and ECMessageEventData call both through super and append their own
 * fields after thread, so moving or adding a field here shifts where they read.
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECLocationData;

import java.util.ArrayList;
import java.util.Date;

public class ECEventData extends ECEventBaseData implements Parcelable {

    public ECEventData() {
    }

    @Override
    public String toString() {
        return authorName;
    }


    /**
     * Java still runs the base no-argument constructor first, so incoming starts true before the
     * parcel sets it, and showNotification keeps its default false because this layout has no slot
     * for it.
     */
    protected ECEventData(Parcel in) {
        id = in.readInt();
        organizationId = in.readInt();
        echoId = in.readString();
        message = in.readString();
        authorName = in.readString();
        authorRoleId = in.readInt();
        media = new ArrayList<>();
        media = in.readArrayList(ECMediaData.class.getClassLoader());
        long tmpTimestamp = in.readLong();
        // A 0 written for a null timestamp reads back as the epoch date.
        this.timestamp = new Date(tmpTimestamp);
        Long tmpViewedTimestamp = in.readLong();
        // Only viewedTimestamp treats 0 as absent and stays null.
        if (tmpViewedTimestamp != 0) this.viewedTimestamp = new Date(tmpViewedTimestamp);
        status = in.readInt();
        sendingStatus = in.readInt();
        eventType = in.readString();
        priority = in.readInt();
        locations = new ArrayList<>();
        locations = in.readArrayList(ECLocationData.class.getClassLoader());
        allowReply = in.readInt() == 1;
        allowShare = in.readInt() == 1;
        gps = in.readParcelable(ECGPSData.class.getClassLoader());
        threadId = in.readInt();
        threadCount = in.readInt();
        incoming = in.readInt() == 1;
        escanner = in.readInt() == 1;
        retryCount = in.readInt();
        // Last field of this layout; subclasses read their own fields right after it.
        thread = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(organizationId);
        dest.writeString(echoId);
        dest.writeString(message);
        dest.writeString(authorName);
        dest.writeInt(authorRoleId);
        dest.writeList(media);
        if (timestamp != null) {
            dest.writeLong(timestamp.getTime());
        } else {
            dest.writeLong(0L);
        }
        if (viewedTimestamp != null) {
            dest.writeLong(viewedTimestamp.getTime());
        } else {
            dest.writeLong(0L);
        }
        dest.writeInt(status);
        dest.writeInt(sendingStatus);
        dest.writeString(eventType);
        dest.writeInt(priority);
        dest.writeList(locations);
        dest.writeInt(allowReply ? 1 : 0);
        dest.writeInt(allowShare ? 1 : 0);
        dest.writeParcelable(gps, flags);
        dest.writeInt(threadId);
        dest.writeInt(threadCount);
        dest.writeInt(incoming ? 1 : 0);
        dest.writeInt(escanner ? 1 : 0);
        dest.writeInt(retryCount);
        // Stops here without showNotification, matching the constructor above.
        dest.writeString(thread);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<ECEventData> CREATOR = new Parcelable.Creator<ECEventData>() {
        @Override
        public ECEventData createFromParcel(Parcel in) {
            return new ECEventData(in);
        }

        @Override
        public ECEventData[] newArray(int size) {
            return new ECEventData[size];
        }
    };
}
