/*
 * Defines the message_events table as the base event columns plus a reply id, a sent timestamp and
 * an anonymous flag. The report events table extends this class and appends to the column text and
 * key list built here.
 */
package com.dorrono.ecsdk.database.schemes;

import java.util.Arrays;
import java.util.List;

public class ECDBMessageEvents extends ECDBEvents {

        public static final String TABLE_NAME = "message_events";

        //message params
        public static final String COL_REPLY_ID = "replyId";
        public static final String COL_SENT_TIMESTAMP = "sentTimestamp";
        public static final String COL_ANONYMOUS = "anonymous";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        public String buildTableSchemeInterior() {
                return super.buildTableSchemeInterior()+
                        COL_REPLY_ID+" integer,"+
                        COL_SENT_TIMESTAMP+" integer,"+
                        COL_ANONYMOUS+" integer,";
        }

        /**
         * super returns a fresh ArrayList on each call, so appending here does not change the list
         * of any other table.
         */
        public List<String> buildKeyArray() {
                List<String> keys = super.buildKeyArray();
                keys.addAll(Arrays.asList(COL_REPLY_ID, COL_SENT_TIMESTAMP, COL_ANONYMOUS));
                return keys;
        }

}
