/*
 * Describes the locations table, keyed by id, and turns its rows into ECLocationData through the
 * reflective copy in ECDBTable. Its eventEchoId text column names an event's echoId, but no
 * foreign key is declared.
 */
package com.dorrono.ecsdk.database.schemes;

import android.database.Cursor;

import com.dorrono.ecsdk.api.model.ECLocationData;

public class ECDBLocation extends ECDBTable {

        public static final String TABLE_NAME = "locations";

        public static final String COL_ID = "id";
        public static final String COL_NAME = "name";
        public static final String COL_STATE = "state";
        public static final String COL_EVENT_ECHO_ID = "eventEchoId";

        /**
         * Because id is the primary key, a second location with the same id conflicts with the
         * first, whatever its eventEchoId.
         */
        public static final String TABLE_SCHEME = "("+
                COL_ID+" integer NOT NULL,"+
                COL_NAME+" text,"+
                COL_STATE+" integer,"+
                COL_EVENT_ECHO_ID+" text, PRIMARY KEY("+COL_ID+"))";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        protected String getTableScheme() {
                return TABLE_SCHEME;
        }

        protected String[] getKeyArray() { return KEY_ARRAY; }
        public static final String[] KEY_ARRAY = {COL_ID, COL_NAME, COL_STATE, COL_EVENT_ECHO_ID};

        public static ECLocationData convertCursorToLocation(Cursor c) {
                return (ECLocationData) getCursorValues(c, new ECLocationData(), ECLocationData.class);
        }
}
