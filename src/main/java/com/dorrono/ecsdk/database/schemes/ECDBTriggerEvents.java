/*
 * Defines the trigger_events table as the base event columns plus a type name, a type id, a reason
 * id and reason text. These are added through the same two ECDBEvents hooks as the other event
 * tables.
 */
package com.dorrono.ecsdk.database.schemes;

import java.util.Arrays;
import java.util.List;

public class ECDBTriggerEvents extends ECDBEvents {

        public static final String TABLE_NAME = "trigger_events";

        //event params
        public static final String COL_TYPE_NAME = "typeName";
        /**
         * The constant is COL_TYPE, but the column it names is "typeId".
         */
        public static final String COL_TYPE = "typeId";

        public static final String COL_REASON_ID = "reasonId";
        public static final String COL_REASON = "reason";

        @Override
        protected String getTableName() { return TABLE_NAME; }

        /**
         * Keeps the trailing comma that the constraint clause appended by ECDBEvents needs.
         */
        public String buildTableSchemeInterior() {
                return super.buildTableSchemeInterior()+
                        COL_TYPE_NAME+" text,"+
                        COL_TYPE+" integer,"+
                        COL_REASON_ID+" integer,"+
                        COL_REASON+" text,";
        }

        public List<String> buildKeyArray() {
                List<String> keys = super.buildKeyArray();
                keys.addAll(Arrays.asList(COL_TYPE_NAME, COL_TYPE, COL_REASON_ID, COL_REASON));
                return keys;
        }
}
