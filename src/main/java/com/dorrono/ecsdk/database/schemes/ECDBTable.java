/*
 * Base of every table description and home of the shared database routines. These create a table,
 * rebuild it on upgrade while keeping data in the columns that survive, and copy values between
 * model objects and rows by reflection. Subclasses override getTableName, getTableScheme and
 * getKeyArray, and the static routines read those from the instance passed in. getDataForDB turns
 * an object's exposed public fields into ContentValues keyed by field name. getCursorValues goes
 * the other way, matching each cursor column to the field of the same name that findUnderlying
 * finds.
 */
package com.dorrono.ecsdk.database.schemes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.util.Log;

import com.dorrono.ecsdk.api.model.ECDBExpose;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ECDBTable {
        public static final String TABLE_NAME = "Temp_Table";

        protected String getTableName() { return TABLE_NAME; }

        public static final String TABLE_SCHEME = "Temp_Table";
        protected String getTableScheme() { return TABLE_SCHEME; }


        public static final String[] KEY_ARRAY = new String[0];
        protected String[] getKeyArray() { return KEY_ARRAY; }

        /**
         * The scheme text is appended right after the table name with no space, so it must start
         * with "(", as the subclass schemes here do.
         */
        public static void onCreate(final SQLiteDatabase database, ECDBTable dbTable) {
                String creation = dbTable.getTableScheme();
                database.execSQL("CREATE TABLE " + dbTable.getTableName() + creation);
        }

        public static void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                     final int newVersion, ECDBTable dbTable) {
                // The steps share one transaction, so a failure before setTransactionSuccessful
                // means the rename, the recreation and the copy are not committed.
                db.beginTransaction();
                try {
                        // Makes sure a table added in this version exists before its columns are
                        // read, so the rename and copy below also work for it.
                        db.execSQL("CREATE TABLE IF NOT EXISTS " + dbTable.getTableName() + dbTable.getTableScheme());

                        // Read before the rename, while the table still has its old layout.
                        List<String> fields = GetColumns(db, dbTable.getTableName());
                        // Moves the old data aside so the table can be recreated with the current
                        // scheme under its own name.
                        db.execSQL("ALTER table " + dbTable.getTableName() + " RENAME TO 'temp_" + dbTable.getTableName() + "'");

                        db.execSQL("create table " + dbTable.getTableName() + dbTable.getTableScheme());

                        // keep only the columns present in both the old and the new table
                        fields.retainAll(GetColumns(db, dbTable.getTableName()));
                        fields.retainAll(GetColumns(db, "temp_" + dbTable.getTableName()));
                        // Example: old columns id, lat, lon, oldCol and new columns id, lat, lon,
                        // speed leave "id,lat,lon". Speed then starts as NULL, and oldCol's values
                        // are dropped with the temp table.
                        String cols = join(fields, ",");
                        db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", dbTable.getTableName(), cols, cols, dbTable.getTableName()));
                        db.execSQL("DROP table 'temp_" + dbTable.getTableName() + "'");
                        db.setTransactionSuccessful();
                } finally {
                        db.endTransaction();
                }
        }

        /**
         * The query asks for at most one row, but the cursor's column names come from the
         * statement, so they are returned even for an empty table. If the query throws, the
         * exception is printed and null is returned.
         */
        public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
                List<String> ar = null;
                Cursor c = null;
                try {
                        c = db.rawQuery("select * from " + tableName + " limit 1", null);
                        if (c != null) {
                                // Copied into an ArrayList because the list from Arrays.asList has
                                // a fixed size and would refuse the removals that retainAll makes.
                                ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
                        }
                } catch (Exception e) {
                        e.printStackTrace();

                } finally {
                        if (c != null) c.close();
                }
                return ar;
        }

        /**
         * Example: ["id", "lat", "lon"] with "," gives "id,lat,lon"; an empty list gives an empty
         * string.
         */
        public static String join(List<String> s, String delimiter) {
                StringBuilder builder = new StringBuilder();
                int sz = s.size();
                for (int i = 0; i < sz; i++) {
                        if (i != 0) {
                                builder.append(delimiter);
                        }
                        builder.append(s.get(i));
                }
                return builder.toString();
        }

        /**
         * Reads only public fields, inherited ones included, and only those annotated with Expose
         * or ECDBExpose. Keys are field names, so a value reaches a column only when its field is
         * named exactly like that column. Fields of a type not handled below add nothing.
         */
        public static ContentValues getDataForDB(Object o) {
                ContentValues cv = new ContentValues();
                for (Field f : o.getClass().getFields()) {

                        try {
                                if (f.getAnnotation(Expose.class) != null || f.getAnnotation(ECDBExpose.class) != null) {
                                        if (f.getType() == String.class) {
                                                String val = (String) f.get(o);
                                                cv.put(f.getName(), val);
                                        }

                                        if (f.getType() == int.class) {
                                                int val = (int) f.get(o);
                                                cv.put(f.getName(), val);
                                        }

                                        if (f.getType() == double.class) {
                                                double val = (Double) f.get(o);
                                                cv.put(f.getName(), val);
                                        }

                                        if (f.getType() == float.class) {
                                                float val = (Float) f.get(o);
                                                cv.put(f.getName(), val);
                                        }

                                        // Booleans become 1 or 0, and a null Boolean is left out.
                                        if (f.getType() == Boolean.class || f.getType() == boolean.class) {
                                                Boolean val = (Boolean) f.get(o);
                                                if (val != null)
                                                        cv.put(f.getName(), val ? 1 : 0);
                                        }

                                        // Dates are stored as epoch milliseconds, matching the
                                        // Date branch in getCursorValues.
                                        if (f.getType() == Date.class) {
                                                Date val = (Date) f.get(o);
                                                if (val != null)
                                                        cv.put(f.getName(), val.getTime());
                                        }

                                        // Addresses are stored as JSON text, which getCursorValues
                                        // reads back through ECUtils.getFromJSONString.
                                        if (f.getType() == Address.class) {
                                                Address val = (Address) f.get(o);
                                                if (val != null)
                                                        cv.put(f.getName(), ECUtils.getAsJSONString(val));
                                        }
                                }
                        } catch (IllegalAccessException e) {
                                e.printStackTrace();
                        }
                }

                // Iterates a copy so entries can be removed from cv without changing the set being
                // looped over. Dropping null values means those columns are not written at all,
                // rather than set to NULL.
                ContentValues cva = new ContentValues(cv);
                Set<Map.Entry<String, Object>> valueSet = cva.valueSet();
                for (Map.Entry<String, Object> item : valueSet) {
                        if (item.getValue() == null) {
                                cv.remove(item.getKey());
                        }
                }

                return cv;
        }

        /**
         * Walks the row's columns and finds the same-named field on base or a superclass. Each
         * value is converted by the column's storage type and the field's type, columns with no
         * matching field are skipped, and the filled object o is returned. A field that rejects
         * the write with IllegalAccessException is logged and left unchanged.
         */
        public static Object getCursorValues(Cursor c, Object o, Class base) {
                for (int j = 0; j < c.getColumnCount(); j++) {
                        Field f = findUnderlying(base, c.getColumnName(j));
                        if (f == null) continue;
                        try {
                                switch (c.getType(j)) {
                                        // A NULL column leaves the field with whatever value the
                                        // object already had.
                                        case Cursor.FIELD_TYPE_NULL:
                                                break;
                                        case Cursor.FIELD_TYPE_INTEGER:
                                                if(f.getType() == Integer.class){
                                                        f.set(o, c.getInt(j));
                                                } else if (f.getType() == Boolean.class) {
                                                        // Only 1 counts as true; 0, 2 and -1 all give false.
                                                        f.set(o,c.getInt(j)==1);
                                                } else if (f.getType() == boolean.class) {
                                                        f.setBoolean(o,c.getInt(j)==1);
                                                } else if (f.getType() == long.class) {
                                                        f.setLong(o, c.getLong(j));
                                                }
                                                else if (f.getType() == Date.class) {
                                                        // The integer is read as epoch milliseconds, as
                                                        // getDataForDB writes it.
                                                        f.set(o, new Date(Long.valueOf(c.getLong(j))));
                                                } else {
                                                        try {
                                                                // Other field types fall back to setInt, which
                                                                // Field widens where it can. A field that cannot
                                                                // take an int is logged and skipped.
                                                                f.setInt(o, c.getInt(j));
                                                        } catch (Exception e) {
                                                                Timber.log(Log.WARN, "Not an Int: " + c.getColumnName(j));
                                                        }
                                                }
                                                break;
                                        case Cursor.FIELD_TYPE_FLOAT:
                                                // double fields take the full-precision value; other
                                                // fields get it as a float.
                                                if (f.getType() == double.class) f.setDouble(o, c.getDouble(j)); else
                                                f.setFloat(o, c.getFloat(j));
                                                break;
                                        case Cursor.FIELD_TYPE_STRING:
                                                if(f.getType() == String.class){
                                                        f.set(o, c.getString(j));
                                                } else if (f.getType() == Address.class) {
                                                        Address addy = ((Address)ECUtils.getFromJSONString(c.getString(j),Address.class));
                                                        // A null result from the JSON conversion leaves the
                                                        // field unchanged.
                                                        if (addy !=null) f.set(o,addy);
                                                }
                                                break;
                                        case Cursor.FIELD_TYPE_BLOB:
                                                f.set(o, c.getBlob(j).toString());
                                                break;
                                }
                        } catch (IllegalAccessException e) {
                                Timber.log(Log.ERROR, "Error Illegal Access: "+ e.getLocalizedMessage());
                                e.printStackTrace();
                        }
                }

                return o;
        }

        // Looks the field up in the class and then in its superclasses
        public static Field findUnderlying(Class<?> n, String fieldName)
        {
                try
                {
                        // getDeclaredField also finds non-public fields but throws when the name
                        // is absent, which moves the search one class up. Past Object the
                        // superclass is null and the method returns null.
                        return n.getDeclaredField(fieldName);
                }
                catch (Exception e)
                {
                        Class<?> s = n.getSuperclass();
                        if (s != null)
                        {
                                return findUnderlying(s, fieldName);
                        }
                        else
                        {
                                return null;
                        }
                }
        }
}
