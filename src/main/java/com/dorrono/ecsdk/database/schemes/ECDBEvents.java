/*
 * Describes the events table and is the base of the other event tables. getTableScheme wraps the
 * id and echoId columns, the text from buildTableSchemeInterior and the key constraints into one
 * parenthesized definition. Subclasses override buildTableSchemeInterior and buildKeyArray by
 * calling super first and appending, so each subclass table holds every base column followed by
 * its own. convertCursorToEvent fills an event model from a query row by matching column names to
 * field names.
 */
package com.dorrono.ecsdk.database.schemes;

import android.database.Cursor;

import com.dorrono.ecsdk.api.model.ECLocationData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ECDBEvents extends ECDBTable {

        public static final String TABLE_NAME = "events";

        public static final String COL_UNIQUE_ID = "uniqueId";
        public static final String COL_ID="id";
        public static final String COL_ORGANIZATION_ID="organizationId";
        public static final String COL_ECHO_ID ="echoId";
        public static final String COL_MESSAGE = "message";
        public static final String COL_AUTHOR_NAME = "authorName";
        public static final String COL_AUTHOR_ROLE_ID = "authorRoleId";
        public static final String COL_TIMESTAMP = "timestamp";
        public static final String COL_VIEWED = "viewedTimestamp";
        public static final String COL_STATUS = "status";
        public static final String COL_SENDING_STATUS = "sendingStatus";

        //event params
        public static final String COL_EVENT_TYPE = "eventType";
        public static final String COL_PRIORITY = "priority";
        public static final String COL_ALLOW_REPLY = "allowReply";
        public static final String COL_ALLOW_SHARE = "allowShare";

        //extra params
        public static final String COL_GPS_KEY = "gpsKey";
        public static final String COL_THREAD_ID = "threadId";
        public static final String COL_ESCANNER = "escanner";
        public static final String COL_INCOMING = "incoming";
        public static final String COL_RETRY_COUNT = "retryCount";
        public static final String COL_THREAD = "thread";
        public static final String COL_SHOW_NOTIFICATION = "showNotification";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        /**
         * Rows are keyed by echoId, and an id can repeat only with a different timestamp. Example
         * for this class: "(id integer NOT NULL,echoId text,organizationId integer NOT
         * NULL,...,showNotification integer, PRIMARY KEY(echoId), UNIQUE (id,timestamp) )", which
         * ECDBTable.onCreate appends directly after the table name.
         */
        protected String getTableScheme() {
                return "("+
                        COL_ID+" integer NOT NULL,"+
                        COL_ECHO_ID+" text,"+
                        buildTableSchemeInterior()+
                        " PRIMARY KEY("+COL_ECHO_ID+"), UNIQUE ("+COL_ID+","+COL_TIMESTAMP+") )";
        }

        /**
         * Every entry ends with a comma, the last one included, so overrides can append more
         * definitions and the caller can follow with the constraint clause.
         */
        public String buildTableSchemeInterior() {
                return COL_ORGANIZATION_ID+" integer NOT NULL,"+

                        COL_MESSAGE+" text,"+
                        COL_AUTHOR_NAME+" text,"+
                        COL_AUTHOR_ROLE_ID+" integer,"+
                        COL_TIMESTAMP+" integer,"+
                        COL_VIEWED+" integer,"+
                        COL_STATUS+" integer,"+
                        COL_SENDING_STATUS+" integer,"+

                        COL_EVENT_TYPE+" text,"+
                        COL_PRIORITY+" integer,"+
                        COL_ALLOW_REPLY+" integer,"+
                        COL_ALLOW_SHARE+" integer,"+
                        COL_GPS_KEY+" integer,"+
                        COL_THREAD_ID+" integer,"+
                        COL_ESCANNER+" integer,"+
                        COL_INCOMING+" integer,"+
                        COL_RETRY_COUNT+" integer,"+
                        COL_THREAD+" text,"+
                        COL_SHOW_NOTIFICATION+" integer,";
        }

        // Mutable so subclasses can append their own keys
        public List<String> buildKeyArray() {
                return new ArrayList<>(Arrays.asList(COL_UNIQUE_ID,
                        COL_ID, COL_ORGANIZATION_ID, COL_ECHO_ID,
                        COL_MESSAGE, COL_AUTHOR_NAME, COL_AUTHOR_ROLE_ID, COL_TIMESTAMP, COL_VIEWED, COL_STATUS, COL_SENDING_STATUS,
                        COL_EVENT_TYPE, COL_PRIORITY, COL_ALLOW_REPLY, COL_ALLOW_SHARE, COL_GPS_KEY, COL_THREAD_ID, COL_ESCANNER,
                        COL_INCOMING, COL_RETRY_COUNT, COL_THREAD, COL_SHOW_NOTIFICATION
                ));
        }
        // Subclasses override buildKeyArray, so each gets its own columns here too.
        protected String[] getKeyArray() { return buildKeyArray().toArray(new String[0]); }
        /**
         * Built from a plain ECDBEvents, so it holds only the base event columns even when read as
         * ECDBAlertEvents.KEY_ARRAY or through another subclass name. getKeyArray gives the
         * per-table list.
         */
        public static final String[] KEY_ARRAY = new ECDBEvents().buildKeyArray().toArray(new String[0]);

        /**
         * Returns a new, empty ECEventData on each call.
         */
        public static ECEventBaseData getBaseClass() {
                return new ECEventData();
        }

        /**
         * Fills the given event in place, since getCursorValues returns the object it was handed.
         * Fields are looked up on the event's runtime class, so subclass fields are found. Media,
         * gps and locations are replaced only when the matching argument is non-null; otherwise
         * the event keeps whatever it already held.
         */
        public static ECEventBaseData convertCursorToEvent(Cursor c, List<ECMediaData> medias, ECGPSData gps, List<ECLocationData> locations, ECEventBaseData event) {
                ECEventBaseData retval = (ECEventBaseData) getCursorValues(c, event, event.getClass());
                if (medias != null) retval.media = medias;
                if (gps != null) retval.gps = gps;
                if (locations != null) retval.locations = locations;
                return retval;
        }
}
