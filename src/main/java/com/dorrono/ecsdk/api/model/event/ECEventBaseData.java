/*
 * Shared state for events: identity, author, message, media, locations, GPS fix, thread and
 * delivery fields, with Gson @Expose marking which fields go to and from JSON. compareTo orders
 * events by timestamp, and DESCENDING_COMPARATOR gives newest first. equals matches by event type
 * and then by id or echoId, while hashCode keys only on type so that equal events share a hash.
 * writeToParcel and the Parcel constructor must keep one field order. The CREATOR builds an
 * ECEventData, whose own Parcel constructor reads a layout that ends at thread.
 */
package com.dorrono.ecsdk.api.model.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECDBExpose;
import com.dorrono.ecsdk.api.model.ECLocationData;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class ECEventBaseData implements Comparable<ECEventBaseData>, Parcelable {

    @Expose
    public int id;
    @Expose
    public int organizationId;
    @Expose
    public String echoId;
    @Expose
    public String message;
    @Expose
    public String authorName;
    @Expose
    public int authorRoleId;
    @ECDBExpose
    public String eventType;
    @ECDBExpose
    public int priority;
    /**
     * New events count as incoming unless code sets this to false.
     */
    @ECDBExpose
    public boolean incoming = true;
    @ECDBExpose
    public boolean showNotification = false;

    @Expose
    public List<ECMediaData> media;

    @Expose
    public Date timestamp;
    @Expose(deserialize = false)
    public Date viewedTimestamp;
    @ECDBExpose
    @Expose(serialize = false)
    public int status;
    @ECDBExpose
    public int sendingStatus;
    @Expose
    public List<ECLocationData> locations;
    @Expose
    public ECGPSData gps;
    @Expose
    public String thread;
    /**
     * Deprecated but still written to and read from Parcels, so it keeps its slot in the layout.
     */
    @Deprecated
    public int threadId;
    public int threadCount;

    @Expose(serialize = false)
    public boolean allowReply;
    @Expose(serialize = false)
    public boolean allowShare;

    @ECDBExpose
    public int retryCount;

    @Expose
    public boolean escanner;


    /**
     * Puts newest first; because compareTo sorts a null timestamp before any date, events without
     * one end up after all dated ones.
     */
    public static final Comparator<ECEventBaseData> DESCENDING_COMPARATOR = new Comparator<ECEventBaseData>() {
        // Reverses the natural (timestamp) order
        public int compare(ECEventBaseData first, ECEventBaseData second) {
            return second.compareTo(first);
        }
    };

    // Default constructor
    public ECEventBaseData() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, ending with showNotification; a
     * change on one side needs the same change on the other.
     */
    protected ECEventBaseData(Parcel in) {
        id = in.readInt();
        organizationId = in.readInt();
        echoId = in.readString();
        message = in.readString();
        authorName = in.readString();
        authorRoleId = in.readInt();
        media = new ArrayList<>();
        media = in.readArrayList(ECMediaData.class.getClassLoader());
        // A null timestamp was written as 0 and comes back as the epoch date, not null, unlike
        // viewedTimestamp just below.
        long tmpTimestamp = in.readLong();
        this.timestamp = new Date(tmpTimestamp);
        Long tmpViewedTimestamp = in.readLong();
        if (tmpViewedTimestamp != 0) this.viewedTimestamp = new Date(tmpViewedTimestamp);
        status = in.readInt();
        sendingStatus = in.readInt();
        eventType = in.readString();
        priority = in.readInt();
        locations = new ArrayList<>();
        locations = in.readArrayList(ECLocationData.class.getClassLoader());
        // Booleans are parceled as ints and only 1 reads as true.
        allowReply = in.readInt() == 1;
        allowShare = in.readInt() == 1;
        gps = in.readParcelable(ECGPSData.class.getClassLoader());
        threadId = in.readInt();
        threadCount = in.readInt();
        incoming = in.readInt() == 1;
        escanner = in.readInt() == 1;
        retryCount = in.readInt();
        thread = in.readString();
        showNotification = in.readInt() == 1;
    }

    /**
     * Returns 0 when the argument is null, when both timestamps are null, and when the times are
     * equal, so distinct events can compare as equal. A null timestamp sorts before any date.
     */
    @Override
    public int compareTo(ECEventBaseData d) {
        if (d != null && timestamp != null && d.timestamp != null) {

            int res = 0;
            if (timestamp.before(d.timestamp)) {
                res = -1;
            }
            if (d.timestamp.before(timestamp)) {
                res = 1;
            }
            return res;
        } else if (d == null || (timestamp == null && d.timestamp == null)) {
            return 0;
        } else {
            return timestamp == null ? -1 : 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (o instanceof ECEventBaseData) {
            ECEventBaseData other = (ECEventBaseData) o;

            // Events whose types differ, ignoring case, are never equal; this object's eventType
            // must be non-null here.
            if (eventType.equalsIgnoreCase(other.eventType)) {

                // When both ids are set (non-zero) they decide alone: different ids return false
                // here and equal ids return true below.
                if (id != 0 && other.id != 0) {
                    if (id != other.id) return false;
                }

                // If either id is 0, echoIds decide, ignoring case. For example, id 7 against id 0
                // with echoIds "ab" and "AB" gives true; this object's echoId must then be
                // non-null.
                if ((id != 0 && other.id != 0) || echoId.equalsIgnoreCase(other.echoId)) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Equal events may differ in id or echoId, so only the eventType, ignoring case, goes into the
     * hash.
     */
    @Override
    public int hashCode() {
        return eventType != null ? eventType.toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns only authorName, which may be null.
        return authorName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null dates are written as 0 so each slot always holds a long.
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
        dest.writeString(thread);
        // showNotification is the last base field; ECEventData's own layout stops before it.
        dest.writeInt(showNotification ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<ECEventBaseData> CREATOR = new Creator<ECEventBaseData>() {
        @Override
        public ECEventBaseData createFromParcel(Parcel in) {
            // Returns an ECEventData because this class is abstract, so the data is read with
            // ECEventData's layout.
            return new ECEventData(in);
        }

        @Override
        public ECEventBaseData[] newArray(int size) {
            return new ECEventBaseData[size];
        }
    };
}
