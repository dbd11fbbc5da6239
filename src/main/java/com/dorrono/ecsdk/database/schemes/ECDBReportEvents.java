/*
 * Defines the report_events table: everything in message_events plus a type name and an integer
 * type. Its columns therefore run base event columns, then message columns, then these two.
 */
package com.dorrono.ecsdk.database.schemes;

import java.util.Arrays;
import java.util.List;

public class ECDBReportEvents extends ECDBMessageEvents {

        public static final String TABLE_NAME = "report_events";

        //event params
        public static final String COL_TYPE_NAME = "typeName";
        /**
         * Named "type" here, while the trigger table stores its type in "typeId".
         */
        public static final String COL_TYPE = "type";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        public String buildTableSchemeInterior() {
                return super.buildTableSchemeInterior()+
                        COL_TYPE_NAME+" text,"+
                        COL_TYPE+" integer,";
        }

        public List<String> buildKeyArray() {
                List<String> keys = super.buildKeyArray();
                keys.addAll(Arrays.asList(COL_TYPE_NAME, COL_TYPE));
                return keys;
        }

}
