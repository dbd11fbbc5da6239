/*
 * Media item attached to an event, with @Expose marking JSON fields and @ECDBExpose marking the
 * rest. Each new instance gets a random uuid, and an instance read from a Parcel takes the
 * parceled uuid instead. writeToParcel and the Parcel constructor share one fixed field order.
 * equals treats two items as the same when they share eventId and at least one non-null
 * eventEchoId, url or localUrl.
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECDBExpose;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.UUID;

public class ECMediaData implements Parcelable {

    //database exposed
    @ECDBExpose
    public String uuid = UUID.randomUUID().toString();
    @ECDBExpose
    public int eventId;
    @ECDBExpose
    public String eventEchoId;
    @Expose
    public int id;
    @Expose
    public String type;
    @Expose
    public boolean library;
    @Expose
    public String localUrl;
    @Expose
    public Date date;
    @Expose
    public ECGPSData gps;
    /**
     * Default for new items; the boolean constructor may change it.
     */
    @ECDBExpose
    public int sendingStatus = 4;

    @Expose(serialize = false)
    public String hash;
    @Expose(serialize = false)
    public String url;

    @Expose(serialize = false)
    public int retryCount;

    public ECMediaData() {
    }

    /**
     * Passing true changes only sendingStatus, from 4 to 1; false keeps all defaults.
     */
    public ECMediaData(boolean library) {
        if(library){
            this.sendingStatus = 1;

        }
    }

    /**
     * Reads in writeToParcel's order. uuid is replaced by the parceled value.
     */
    protected ECMediaData(Parcel in) {
        id = in.readInt();
        type = in.readString();
        hash = in.readString();
        url = in.readString();
        library = in.readInt() == 1;
        localUrl = in.readString();
        // A null date was written as 0 and returns as null.
        long tmpDate = in.readLong();
        if (tmpDate != 0) date = new Date(tmpDate);
        // The nested GPS data is read under ECGPSData's own flag check, so its size in the parcel
        // depends on that setting.
        gps = in.readParcelable(ECGPSData.class.getClassLoader());
        eventEchoId = in.readString();
        retryCount = in.readInt();
        uuid = in.readString();
        eventId = in.readInt();
        sendingStatus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(hash);
        dest.writeString(url);
        dest.writeInt(library ? 1 : 0);
        dest.writeString(localUrl);
        if (date != null) {
            dest.writeLong(date.getTime());
        } else {
            dest.writeLong(0L);
        }
        // A null gps is written as a null Parcelable and comes back null.
        dest.writeParcelable(gps, flags);
        dest.writeString(eventEchoId);
        dest.writeInt(retryCount);
        dest.writeString(uuid);
        dest.writeInt(eventId);
        dest.writeInt(sendingStatus);
    }

    @Override
    public boolean equals(Object obj) {
        // Expects an ECMediaData or null.
        ECMediaData mediaData = (ECMediaData) obj;
        if (mediaData == null) return false;

        Boolean sameUrl = compareStrings(this.url,    mediaData.url   );
        Boolean sameLocalUrl = compareStrings(this.localUrl,    mediaData.localUrl   );
        Boolean sameEventEchoId = compareStrings(this.eventEchoId,    mediaData.eventEchoId   );


        // eventId must match, and then any one shared non-null key is enough. For example, eventId
        // 3 on both, url null on one side and localUrl "a.jpg" on both gives true.
        return ((eventId == mediaData.eventId) && (sameEventEchoId || sameUrl || sameLocalUrl));
    }

    /**
     * Null on either side counts as a mismatch, so two null values never match.
     */
    private boolean compareStrings(String A, String B) {
        if (A == null || B == null) {
            return false;
        } else {
            return A.equals(B);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ECMediaData> CREATOR = new Parcelable.Creator<ECMediaData>() {
        @Override
        public ECMediaData createFromParcel(Parcel in) {
            return new ECMediaData(in);
        }

        @Override
        public ECMediaData[] newArray(int size) {
            return new ECMediaData[size];
        }
    };
}
