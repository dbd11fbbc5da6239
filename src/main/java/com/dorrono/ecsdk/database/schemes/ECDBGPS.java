/*
 * Describes the gps table, one row per position fix with an autoincrementing id, and converts its
 * rows into ECGPSData. The Address of a fix is stored in the locationDetails text column as JSON
 * produced by ECUtils, and serializeAddress and deserializeAddress handle that round trip.
 */
package com.dorrono.ecsdk.database.schemes;

import android.database.Cursor;
import android.location.Address;

import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ECDBGPS extends ECDBTable {
        public static final String TABLE_NAME = "gps";

        public static final String COL_ID = "id";
        public static final String COL_LAT = "lat";
        public static final String COL_LON = "lon";
        public static final String COL_ELEVATION = "elevation";
        public static final String COL_ACCURACY = "accuracy";
        public static final String COL_SAT_COUNT = "satCount";
        public static final String COL_TIME_STAMP = "timestamp";
        public static final String COL_LOCATION_ADDRESS = "locationDetails";
        public static final String COL_SPEED = "speed";
        public static final String COL_COURSE = "course";

        /**
         * AUTOINCREMENT makes SQLite hand out new ids that are never reused, even after rows are
         * deleted.
         */
        public static final String TABLE_SCHEME = "("+
                COL_ID+" integer PRIMARY KEY AUTOINCREMENT,"+
                COL_LAT+" real,"+
                COL_LON+" real,"+
                COL_ELEVATION+" real,"+
                COL_ACCURACY+" real,"+
                COL_SAT_COUNT+" integer,"+
                COL_TIME_STAMP+" integer,"+
                COL_LOCATION_ADDRESS+" text,"+
                COL_SPEED+" real,"+
                COL_COURSE+" real)";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        protected String getTableScheme() {
                return TABLE_SCHEME;
        }

        protected String[] getKeyArray() { return ECDBGPS.KEY_ARRAY; }
        public static final String[] KEY_ARRAY = {COL_ID,COL_LAT, COL_LON, COL_ELEVATION, COL_ACCURACY, COL_SAT_COUNT, COL_TIME_STAMP, COL_LOCATION_ADDRESS, COL_SPEED, COL_COURSE};

        public static String serializeAddress(Address address) {
                return ECUtils.getAsJSONString(address);
        }

        public static Address deserializeAddress(String data) {
                // The parsed text must be a JSON object; any other JSON value makes the cast to
                // JsonObject throw ClassCastException.
                return (Address) ECUtils.getFromJSON((JsonObject) (new JsonParser()).parse(data), Address.class);
        }

        /**
         * Only columns whose names match an ECGPSData field are copied; getCursorValues skips the
         * others.
         */
        public static ECGPSData convertCursorToGPSData(Cursor c) {
                return (ECGPSData) getCursorValues(c, new ECGPSData(), ECGPSData.class);
        }
}
