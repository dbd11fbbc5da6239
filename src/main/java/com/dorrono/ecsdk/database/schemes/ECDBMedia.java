/*
 * Describes the media table and converts its rows into ECMediaData. Each row holds one media item
 * with its hash, remote and local URLs, type, library flag, date and gpsKey. It also holds the
 * event it belongs to, by echo id and by numeric id, plus its retry count and sending status.
 */
package com.dorrono.ecsdk.database.schemes;

import android.database.Cursor;

import com.dorrono.ecsdk.api.model.event.ECMediaData;

public class ECDBMedia extends ECDBTable {
        public static final String TABLE_NAME = "media";

        public static final String COL_ID = "id";
        public static final String COL_HASH = "hash";
        public static final String COL_URL = "url";
        public static final String COL_TYPE = "type";
        public static final String COL_LIBRARY = "library";
        public static final String COL_LOCAL_URL = "localUrl";
        public static final String COL_DATE = "date";
        public static final String COL_GPS_KEY = "gpsKey";
        public static final String COL_EVENT_ECHO_ID = "eventEchoId";
        public static final String COL_EVENT_ID = "eventId";
        public static final String COL_RETRY_COUNT = "retryCount";
        public static final String COL_UUID = "uuid";
        public static final String COL_SENDING_STATUS = "sendingStatus";

        /**
         * The primary key is uuid, not id. The id column is only NOT NULL, so several rows may
         * share an id while each uuid appears at most once.
         */
        public static final String TABLE_SCHEME = "("+
                COL_ID+" integer NOT NULL,"+
                COL_HASH+" text,"+
                COL_URL+" text,"+
                COL_TYPE+" integer,"+
                COL_LIBRARY+" integer,"+
                COL_LOCAL_URL+" text,"+
                COL_DATE+" integer,"+
                COL_GPS_KEY+" integer,"+
                COL_EVENT_ECHO_ID+" text,"+
                COL_EVENT_ID+" integer,"+
                COL_RETRY_COUNT+" integer,"+
                COL_UUID+" text,"+
                COL_SENDING_STATUS+" integer, PRIMARY KEY("+COL_UUID+"))";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        protected String getTableScheme() {
                return TABLE_SCHEME;
        }

        protected String[] getKeyArray() { return KEY_ARRAY; }
        public static final String[] KEY_ARRAY = {COL_ID,COL_HASH,COL_URL,COL_TYPE,COL_LIBRARY,COL_LOCAL_URL,COL_DATE,COL_GPS_KEY,COL_EVENT_ECHO_ID,COL_EVENT_ID,COL_RETRY_COUNT,COL_UUID,COL_SENDING_STATUS};

        /**
         * Columns are matched to ECMediaData fields by exact name, so a column without a
         * same-named field is left out of the result.
         */
        public static ECMediaData convertCursorToMedia(Cursor c) {
                return (ECMediaData) getCursorValues(c, new ECMediaData(), ECMediaData.class);
        }
}
