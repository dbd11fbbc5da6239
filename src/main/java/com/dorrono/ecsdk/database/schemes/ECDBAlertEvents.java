/*
 * Defines the alert_events table: all base event columns plus a title, an expiry timestamp and an
 * anonymous flag. These are added by extending the two hooks that ECDBEvents uses to build its
 * column definitions and key list.
 */
package com.dorrono.ecsdk.database.schemes;

import java.util.Arrays;
import java.util.List;

public class ECDBAlertEvents extends ECDBEvents {

        public static final String TABLE_NAME = "alert_events";

        //event params
        public static final String COL_TITLE = "title";
        public static final String COL_EXPIRES = "expiresTimestamp";
        public static final String COL_ANONYMOUS = "anonymous";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        /**
         * Must keep the trailing comma, because ECDBEvents.getTableScheme appends the PRIMARY KEY
         * clause directly after this text.
         */
        public String buildTableSchemeInterior() {
                return super.buildTableSchemeInterior()+
                        COL_TITLE+" text,"+
                        COL_EXPIRES+" integer,"+
                        COL_ANONYMOUS+" integer,";
        }

        public List<String> buildKeyArray() {
                List<String> keys = super.buildKeyArray();
                keys.addAll(Arrays.asList(COL_TITLE, COL_EXPIRES, COL_ANONYMOUS));
                return keys;
        }
}
