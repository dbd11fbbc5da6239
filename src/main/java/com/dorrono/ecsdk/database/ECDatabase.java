/*
 * Stores, reads and deletes alert, trigger, message and report events, one table per type, with
 * their GPS fixes, locations and media kept in side tables. Each event row links to its GPS row
 * through gpsKey, and to its location and media rows through its echoId. Every read turns rows
 * into event objects through loadMessageFromCursor, which first gathers those linked rows. Batch
 * saves run inside one transaction. Saves and deletes post EventBus notices: a will-change notice
 * before the write, then the changed events and a did-change notice after it. Deleting an event
 * first removes its linked GPS, location and media rows, then the event row itself.
 */
package com.dorrono.ecsdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorrono.ecsdk.api.model.ECLocationData;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.database.events.ECDBDidChangeEvent;
import com.dorrono.ecsdk.database.events.ECDBEventChangeEvent;
import com.dorrono.ecsdk.database.events.ECDBEventsChangeEvent;
import com.dorrono.ecsdk.database.events.ECDBMediaChangeEvent;
import com.dorrono.ecsdk.database.events.ECDBWillChangeEvent;
import com.dorrono.ecsdk.database.schemes.ECDBAlertEvents;
import com.dorrono.ecsdk.database.schemes.ECDBEvents;
import com.dorrono.ecsdk.database.schemes.ECDBGPS;
import com.dorrono.ecsdk.database.schemes.ECDBLocation;
import com.dorrono.ecsdk.database.schemes.ECDBMedia;
import com.dorrono.ecsdk.database.schemes.ECDBMessageEvents;
import com.dorrono.ecsdk.database.schemes.ECDBReportEvents;
import com.dorrono.ecsdk.database.schemes.ECDBTriggerEvents;
import com.dorrono.ecsdk.events.ECAPIEventListEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * This is a manager class for retrieving, saving and deleting ECEvent objects from the database.
 */
public class ECDatabase {

    /**
     * Get all the messages received and send
     *
     * @param context application context
     */
    public static List<ECEventBaseData> getMessages(Context context, int organziationID) {
        // Uses messageType 1 with newest first. Type 1 reads the alert, trigger, message and
        // report tables with no direction filter.
        return getMessages(context, organziationID, 1, false);
    }

    /**
     * Get the messages received and sent
     *
     * @param context        application context
     * @param organizationId organization ID
     * @param messageType    the type of message
     * @param ascending      sort method
     */
    public static List<ECEventBaseData> getMessages(Context context, int organizationId, int messageType, boolean ascending) {
        // Passes 2 for the direction, meaning both directions. Message types 1, 2 and 3 override
        // the direction inside the int overload, so it only takes effect for other types.
        return getMessages(context, organizationId, messageType, ascending, 2);
    }

    /**
     * Get the messages received and sent
     *
     * @param context        application context
     * @param organizationId organization ID
     * @param messageType    the type of message
     * @param ascending      sort method
     * @param incoming       It's an incoming message or not
     */
    public static List<ECEventBaseData> getMessages(Context context, int organizationId, int messageType, boolean ascending, boolean incoming) {
        // Maps the flag to the int filter: incoming gives 1, sent gives 0.
        return getMessages(context, organizationId, messageType, ascending, incoming ? 1 : 0);
    }

    /**
     * Get a list of unsent messages
     *
     * @param context application context
     * @return list of unsent messages
     */
    public static List<ECEventBaseData> getUnsentMessages(Context context) {

        // Type 2 forces the direction to 0, so only sent rows with escanner 0 are read from the
        // message and report tables. The final 0 passed here is overwritten.
        List<ECEventBaseData> unsorted = getMessages(context, 0, 2, false, 0);

        List<ECEventBaseData> result = new ArrayList<>();
        List<ECEventBaseData> garbage = new ArrayList<>();

        for (ECEventBaseData data : unsorted) {
            // Keeps rows whose id is still 0, whose sendingStatus is neither 2 nor 3, and that
            // have been retried fewer than 3 times. For example, retryCount 2 qualifies and
            // retryCount 3 does not.
            if (data.id == 0 && data.sendingStatus != 2 && data.sendingStatus != 3 && data.retryCount < 3) {
                // A row is sendable if it has text plus a timestamp, or if it has any media.
                // Because of the equals check, a null message passes the text test just as a
                // non-empty one does.
                if ((!"".equals(data.message) && data.timestamp != null) || !data.media.isEmpty()) {
                    // Media-only rows may lack a timestamp. They get the current time so sorting
                    // and saveMessageToDb, which throws on a null timestamp, can handle them. The
                    // new time is only set on the object and is not written back here.
                    if (data.timestamp == null) {
                        data.timestamp = new Date();
                    }
                    result.add(data);
                } else {
                    garbage.add(data);
                }
            }
        }

        // Rows with neither content nor media are removed from the database. An empty list makes
        // deleteMessages return before it posts any event.
        deleteMessages(context, garbage);

        return result;
    }

    /**
     * Returns each unsent row (id 0, sendingStatus other than 2) from every table, in both
     * directions, to status 1 with zero retries. Unlike getUnsentMessages, this also picks up
     * status 3 rows, so they become eligible to send again.
     */
    public static void resetUnsentMessages(Context context) {

        List<ECEventBaseData> unsorted = getMessages(context, 0, 1, false, 0);

        List<ECEventBaseData> result = new ArrayList<>();

        for (ECEventBaseData data : unsorted) {
            if (data.id == 0 && data.sendingStatus != 2) {
                data.sendingStatus = 1;
                data.retryCount = 0;
                result.add(data);
            }
        }

        if (!result.isEmpty()) {
            // saveMessages posts change events even for an empty list, so the call is skipped when
            // nothing changed.
            saveMessages(context, result);
        }

    }

    /**
     * Get messages sent and received
     *
     * @param context         application context
     * @param organizationID  organization ID
     * @param messageType     the message type
     * @param ascending       sort method
     * @param showIncomingOnY 1=incoming,0=sent,2=both
     */
    public static List<ECEventBaseData> getMessages(Context context, int organizationID, int messageType, boolean ascending, int showIncomingOnY) {

        // messageType 1 reads the alert, trigger, message and report tables unfiltered. Type 2
        // reads sent message and report rows. Type 3 reads sent triggers plus report rows that
        // have escanner 1 and incoming 1. Any other type reads only the report table.
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        List<ECEventBaseData> tempList = new ArrayList<>();
        if (messageType == 1) {
            // Forces no direction filter. The check below is a plain if rather than else-if, so
            // type 1 still reaches the report query at the end with this value.
            showIncomingOnY = 2;
            tempList.addAll(getMessages(db, organizationID, messageType, ascending, "alert", showIncomingOnY));
            tempList.addAll(getMessages(db, organizationID, messageType, ascending, "trigger", showIncomingOnY));
            tempList.addAll(getMessages(db, organizationID, messageType, ascending, "message", showIncomingOnY));
        }
        if (messageType == 2) {
            showIncomingOnY = 0;
            tempList.addAll(getMessages(db, organizationID, messageType, ascending, "message", showIncomingOnY));
        } else if (messageType == 3) {
            showIncomingOnY = 1;
            // Passes messageType 1 so the escanner argument becomes 0, and direction 0, so these
            // are sent triggers. The report query below then runs with type 3 and direction 1,
            // which means escanner 1 and incoming rows.
            tempList.addAll(getMessages(db, organizationID, 1, ascending, "trigger", 0));
        }

        // The report table is read for every messageType, using whatever direction the branches
        // above left.
        tempList.addAll(getMessages(db, organizationID, messageType, ascending, "report", showIncomingOnY));

        // The tables were each sorted in SQL, but the merged list needs one more sort. If the sort
        // throws, the error is logged and the list comes back in its current order.
        try {
            if (ascending) {
                Collections.sort(tempList, (e1, e2) -> compareTimestamps(e1, e2));
            } else {
                Collections.sort(tempList, (e1, e2) -> compareTimestamps(e2, e1));
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return tempList;
    }

    /**
     * Orders by timestamp. An item that is null or has a null timestamp counts as earlier than any
     * dated item, and two undated items count as equal. For example, if first is undated and
     * second is dated, the result is -1, so in ascending order the undated item comes first.
     */
    public static int compareTimestamps(ECEventBaseData first, ECEventBaseData second) {
        if (first != null && first.timestamp != null) {
            if (second != null && second.timestamp != null) return first.timestamp.compareTo(second.timestamp);
            else return 1;
        } else if (second != null && second.timestamp != null) {
            return -1;
        } else return 0;
    }


    /**
     * Reads one table for one event type. Only the escanner and incoming columns filter the rows.
     * Rows whose type has no converter in loadMessageFromCursor are dropped.
     */
    public static List<ECEventBaseData> getMessages(SQLiteDatabase db, int organizationID, int messageType, boolean ascending, String eventType, int showIncomingOnY) {

        Timber.d("Load Messages:" + eventType);

        String tableName = tableNameForType(eventType);

        // The escanner argument is 1 only for messageType 3; every other type matches escanner 0.
        String[] selectionArgs = {Integer.toString(messageType == 3 ? 1 : 0)};

        String order = ascending ? "ASC" : "DESC";
        Cursor cursor = null;
        if (showIncomingOnY == 2) {
            // Direction 2 reads the whole table, with no escanner or incoming filter.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY timestamp " + order, new String[]{});
        } else {
            // The direction is an int built into the SQL text, while escanner is passed as a bound
            // argument.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " a WHERE a.escanner= ? AND a.incoming=" + showIncomingOnY + " ORDER BY a.timestamp " + order, selectionArgs);
        }

        List<ECEventBaseData> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ECEventBaseData msg = loadMessageFromCursor(cursor, db, eventType);

                if (msg != null) {
                    list.add(msg);
                }
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Collects rows with status 3 or 4 from all four tables, newest first. The comparator calls
     * compareTo directly, so each loaded row must carry a timestamp.
     */
    public static List<ECEventBaseData> getUpdatedMessages(Context context) {
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();
        List<ECEventBaseData> tempList = new ArrayList<>();
        tempList.addAll(getUpdatedMessages(db, "alert"));
        tempList.addAll(getUpdatedMessages(db, "message"));
        tempList.addAll(getUpdatedMessages(db, "report"));
        tempList.addAll(getUpdatedMessages(db, "trigger"));
        // Sorts in reverse, with e2 compared to e1, so the newest row comes first.
        Collections.sort(tempList, (e1, e2) -> e2.timestamp.compareTo(e1.timestamp));
        return tempList;
    }

    public static List<ECEventBaseData> getUpdatedMessages(SQLiteDatabase db, String eventType) {

        Timber.d("Load Updated Messages: " + eventType);

        String tableName = tableNameForType(eventType);

        String[] selectionArgs = {Integer.toString(4), Integer.toString(3)};

        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE status IN (?,?) ", selectionArgs);

        List<ECEventBaseData> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ECEventBaseData msg = loadMessageFromCursor(cursor, db, eventType);
                if (msg != null) {
                    list.add(msg);
                }
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Keeps one entry per thread: the latest message in it. A message with no thread is keyed by
     * its id, so it forms a thread of its own.
     */
    public static List<ECEventBaseData> getThreads(Context context, int organziationID, int messageType, boolean ascending) {

        HashMap<String, ECEventBaseData> threadMap = new HashMap<>();
        List<ECEventBaseData> threads = new ArrayList<>();


        // Uses direction 2, so rows of every direction are grouped.
        List<ECEventBaseData> messages = getMessages(context, organziationID, messageType, ascending);
        for (ECEventBaseData message : messages) {
            String thread = message.thread;
            if (thread == null) {
                thread = String.valueOf(message.id);
            }

            // The first message seen for a key is stored. A later one replaces it only if its
            // timestamp is strictly after, so equal times keep whichever was met first.
            if (!threadMap.containsKey(thread)) {
                threadMap.put(thread, message);
                threads.add(message);
            } else {
                ECEventBaseData existing = threadMap.get(thread);
                if (existing == null) {
                    threadMap.put(thread, message);
                } else {
                    // Both timestamps must be non-null here. For example, messages in thread "A"
                    // at 10:00 and 11:00 leave the 11:00 one in the map.
                    if (message.timestamp.after(existing.timestamp)) {
                        threadMap.put(thread, message);
                    }
                }
            }
        }

        // The map values are what is returned. The result is always newest first; ascending only
        // sets the read order, which decides ties.
        ArrayList<ECEventBaseData> toSort = new ArrayList<>(threadMap.values());

        Collections.sort(toSort, (e1, e2) -> compareTimestamps(e2, e1));

        return toSort;
    }

    public static List<ECEventBaseData> getThreadMessages(Context context, int organizationId, String threadId) {
        // Defaults to ascending order, oldest message first.
        return getThreadMessages(context, organizationId, threadId, false, true);
    }

    public static List<ECEventBaseData> getThreadMessages(Context context, int organizationId, String threadId, boolean ascending) {
        return getThreadMessages(context, organizationId, threadId, false, ascending);
    }

    /**
     * Get a list of threaded messages
     *
     * @param context        application context
     * @param organizationId organization ID
     * @param thread         thread ID
     * @param updated        update method
     * @return a list of threaded messages
     */
    public static List<ECEventBaseData> getThreadMessages(Context context, int organizationId, String thread, boolean updated, boolean ascending) {
        // Merges the thread's rows from all four tables and sorts them again across tables. The
        // sort calls compareTo directly, so each row needs a timestamp.
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        List<ECEventBaseData> tempList = new ArrayList<>();
        tempList.addAll(getThreadMessages(db, organizationId, thread, updated, ascending, "alert"));
        tempList.addAll(getThreadMessages(db, organizationId, thread, updated, ascending, "message"));
        tempList.addAll(getThreadMessages(db, organizationId, thread, updated, ascending, "report"));
        tempList.addAll(getThreadMessages(db, organizationId, thread, updated, ascending, "trigger"));

        if (ascending) {
            Collections.sort(tempList, (e1, e2) -> e1.timestamp.compareTo(e2.timestamp));
        } else {
            Collections.sort(tempList, (e1, e2) -> e2.timestamp.compareTo(e1.timestamp));
        }

        return tempList;
    }

    /**
     * Reads one table's rows in a thread, leaving out rows with status 4, 6 or 7.
     */
    public static List<ECEventBaseData> getThreadMessages(SQLiteDatabase db, int organizationId, String thread, boolean updated, boolean ascending, String eventType) {

        String tableName = tableNameForType(eventType);

        Timber.d("Load Threaded Messages: " + eventType);

        // A null or empty thread matches nothing, so no query is run.
        if (thread == null || thread.isEmpty()) {
            return new ArrayList<>();
        }

        String sort = " DESC";
        if (ascending) sort = " ASC";

        String[] args = new String[]{Integer.toString(4), Integer.toString(7), Integer.toString(6), thread};

        // The three status values and the thread id are bound as arguments. Only the sort
        // direction is built into the SQL text.
        String sql = "SELECT * FROM " + tableName + " a WHERE a.status NOT IN (?,?,?)  AND a.thread=?  ORDER BY a.timestamp " + sort;

        Cursor cursor = db.rawQuery(sql, args);

        List<ECEventBaseData> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {

                ECEventBaseData msg = loadMessageFromCursor(cursor, db, eventType);

                if (msg != null) {
                    list.add(msg);
                }
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Looks up a row by its numeric id in the table for eventType. If several rows share the id,
     * only the first is loaded.
     */
    public static ECEventBaseData getMessage(Context context, int id, String eventType) {

        Timber.d("Load Message: " + eventType);

        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        String[] selectionArgs = {Integer.toString(id)};

        String tableName = tableNameForType(eventType);

        // The joined subquery adds thread_count, the number of rows in this table with the same
        // thread. Under SQL join rules, a row with a null thread gets a null count.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " a LEFT JOIN (SELECT thread, COUNT(id) as thread_count FROM " + tableName + " GROUP BY thread) b on a.thread=b.thread WHERE a.id=? LIMIT 1", selectionArgs);

        ECEventBaseData message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Timber.d("Cursor is not null: " + id);
                message = loadMessageFromCursor(cursor, db, eventType);
            }
            cursor.close();
        } else {
            Timber.d("Cursor is null: " + id);
        }

        if (message != null) {
            Timber.d("Load Message: " + message.id);
        } else {
            Timber.d("Message is null: " + id);
        }

        return message;
    }

    /**
     * Finds an outgoing message-table row (escanner 0, incoming 0) whose id matches threadID and
     * whose message text matches eventId. saveMessages calls this with an alert's own id and text
     * to decide whether to skip that alert.
     */
    public static ECEventBaseData getDispatcherReply(Context context, Integer threadID, String eventId) {
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        String[] selectionArgs = {Integer.toString(threadID), eventId};

        Cursor cursor = db.rawQuery("SELECT * FROM " + tableNameForType("message") + " a WHERE a.escanner= 0 AND a.incoming=0 AND a.id= ? AND a.message= ? ORDER BY a.timestamp DESC", selectionArgs);

        if (cursor != null) {
            while (cursor.moveToNext()) {

                ECEventBaseData data = loadMessageFromCursor(cursor, db, "message");

                if (data != null) {
                    // The cursor is closed before the early return, since the close after the loop
                    // is never reached on this path.
                    cursor.close();
                    return data;
                }
            }
            cursor.close();
        }

        return null;
    }

    /**
     * Same lookup as getMessage, but keyed by echoId, which is passed as a string.
     */
    public static ECEventBaseData getSentMessage(Context context, String id, String eventType) {

        Timber.d("Load Message: " + eventType);

        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        String[] selectionArgs = {id};

        String tableName = tableNameForType(eventType);

        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " a LEFT JOIN (SELECT thread, COUNT(id) as thread_count FROM " + tableName + " GROUP BY thread) b on a.thread=b.thread WHERE a.echoId=? LIMIT 1", selectionArgs);

        ECEventBaseData message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Timber.d("Cursor is not null: " + id);
                message = loadMessageFromCursor(cursor, db, eventType);
            }
            cursor.close();
        } else {
            Timber.d("Cursor is null: " + id);
        }

        if (message != null) {
            Timber.d("Load Message: " + message.id);
        } else {
            Timber.d("Message is null: " + id);
        }

        return message;
    }

    /**
     * Returns the thread of the first row with this echoId, or null if no row has it.
     */
    public static String getThreadIdFromEchoID(SQLiteDatabase db, String echoId, String eventType) {
        String tableName = tableNameForType(eventType);
        String[] selectionArgs = {echoId};

        Cursor cursor = db.rawQuery("SELECT thread FROM " + tableName + " WHERE echoId = ?", selectionArgs);

        String threadId = null;
        if (cursor != null) {
            if (cursor != null && cursor.moveToFirst()) {
                threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread"));
            }
            cursor.close();
        }

        return threadId;
    }

    /**
     * Adds up the unread counts of the four event tables.
     */
    public static int getUnreadMessageCount(Context context, int organziationID, boolean hasGuardian) {
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();
        int alertCount = getUnreadMessageCount(db, organziationID, hasGuardian, "alert");

        int messageCount = getUnreadMessageCount(db, organziationID, hasGuardian, "message");

        int reportCount = getUnreadMessageCount(db, organziationID, hasGuardian, "report");

        int triggerCount = getUnreadMessageCount(db, organziationID, hasGuardian, "trigger");

        return alertCount + messageCount + reportCount + triggerCount;
    }

    private static int getUnreadMessageCount(SQLiteDatabase db, int organziationID, boolean hasGuardian, String eventType) {

        Timber.d("Load Unread MessageCount for: " + eventType);

        String tableName = tableNameForType(eventType);
        int count = 0;

        // A row counts as unread when viewedTimestamp is NULL or 0. Every row of the table is
        // counted, whatever its direction.
        String sql = "SELECT COUNT(id) as count FROM " + tableName + " WHERE viewedTimestamp IS NULL OR viewedTimestamp = 0";
        String[] selectionArgs = {};

        Cursor cursor = db.rawQuery(sql, selectionArgs);

        if (cursor != null) {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Builds one event object from the cursor's current row. It loads the linked GPS row, the
     * location rows and the media rows first, then hands them to the type's converter. It returns
     * null when the type has no converter.
     */
    private static ECEventBaseData loadMessageFromCursor(Cursor cursor, SQLiteDatabase db, String entityType) {
        List<ECLocationData> locations = new ArrayList<>();
        List<ECMediaData> media = new ArrayList<>();

        ECGPSData gps = null;
        // A gpsKey of 0 means no GPS row; saveMessageToDb stores 0 when the message has no gps.
        int gpsKey = cursor.getInt(cursor.getColumnIndexOrThrow("gpsKey"));
        if (gpsKey != 0) {
            Cursor gpsCursor = db.rawQuery("SELECT * FROM gps WHERE id=" + gpsKey + " LIMIT 1", null);
            if (gpsCursor != null && gpsCursor.moveToFirst()) {
                gps = ECDBGPS.convertCursorToGPSData(gpsCursor);
            }
            if (gpsCursor != null) {
                gpsCursor.close();
            }
        }

        String echoId = cursor.getString(cursor.getColumnIndexOrThrow("echoId"));
        if (echoId != null) {
            // Location rows point back to the event through eventEchoId, which saveMessageToDb
            // sets from the event's echoId.
            Cursor locationCursor = db.rawQuery("SELECT * FROM locations WHERE eventEchoId=?", new String[]{echoId});
            while (locationCursor.moveToNext()) {
                ECLocationData location = ECDBLocation.convertCursorToLocation(locationCursor);
                if (location != null) {
                    locations.add(location);
                }
            }

            if (locationCursor != null) {
                locationCursor.close();
            }
        }

        echoId = cursor.getString(cursor.getColumnIndexOrThrow("echoId"));
        if (echoId != null) {
            // Media rows are linked by the same echoId, and loadMedia also attaches each media
            // item's own GPS row.
            media = loadMedia(echoId, db);
        }

        ECEventBaseData base = null;
        // A non-null eventType column overrides the type implied by the table, so the row's own
        // column decides which converter is used.
        String eventType = cursor.getString(cursor.getColumnIndexOrThrow("eventType"));
        if (eventType != null) {
            entityType = eventType;
        }
        // Only the four known types are converted; any other value leaves base null, and callers
        // skip null results.
        switch (entityType) {
            case "alert":
                base = ECDBAlertEvents.convertCursorToEvent(cursor, media, gps, locations, new ECAlertEventData());
                break;
            case "trigger":
                base = ECDBTriggerEvents.convertCursorToEvent(cursor, media, gps, locations, new ECTriggerEventData());
                break;
            case "message":
                base = ECDBMessageEvents.convertCursorToEvent(cursor, media, gps, locations, new ECMessageEventData());
                break;
            case "report":
                base = ECDBReportEvents.convertCursorToEvent(cursor, media, gps, locations, new ECReportEventData());
                break;
        }

        return base;
    }

    public static List<ECEventBaseData> saveMessages(Context context, List<ECEventBaseData> messageEvent) {
        // Defaults to no API callback and notifications on.
        return saveMessages(context, messageEvent, false, true);
    }

    public static List<ECEventBaseData> saveMessages(Context context, List<ECEventBaseData> messageEvent, boolean showAlert) {
        // Defaults to no API callback.
        return saveMessages(context, messageEvent, false, showAlert);
    }


    /**
     * Saves a batch in one transaction and returns the saved objects. The returned list can be
     * shorter than the input, because skipped or failed messages are left out. It can also be
     * longer, because re-threaded messages are added.
     */
    public static List<ECEventBaseData> saveMessages(Context context, List<ECEventBaseData> messageEvent, boolean alertCallback, boolean showAlert) {

        Handler handler = new Handler(Looper.getMainLooper());
        // Only writes a log line, run later on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Timber.d("Save Messages");
            }
        });

        // Listeners hear of the change before the write begins; the events and did-change notices
        // follow after the transaction ends.
        EventBus.getDefault().post(new ECDBWillChangeEvent());

        List<ECEventBaseData> list = new ArrayList<>();
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getWritableDatabase();
        db.beginTransaction();

        try {
            for (ECEventBaseData message : messageEvent) {

                String table = tableNameForType(message.eventType);

                try {
                    // For a message with sendingStatus 2 and a known echoId, the stored row's
                    // thread is compared with the message's thread. The message is also marked
                    // viewed if it has no viewed time.
                    if (message.echoId != null && message.sendingStatus == 2) {
                        String threadId = getThreadIdFromEchoID(db, message.echoId, message.eventType);
                        if (message.viewedTimestamp == null) {
                            message.viewedTimestamp = new Date();
                        }
                        // If the stored thread differs, every message of the old thread is moved
                        // to the new one. For example, a stored echoId in thread "old" and an
                        // incoming thread "new" re-save every "old" row from all four tables,
                        // except status 4, 6 or 7, with thread "new".
                        if (threadId != null && !threadId.equals(message.thread)) {
                            List<ECEventBaseData> items = getThreadMessages(context, message.organizationId, threadId);

                            for (ECEventBaseData item : items) {
                                item.thread = message.thread;
                                list.add(saveMessageToDb(item, db, tableNameForType(item.eventType)));
                            }
                        }
                    }

                    // A threaded alert whose id and text match an outgoing dispatcher reply is
                    // skipped entirely: it is not saved and not returned.
                    if (message.eventType.equals("alert") && message.thread != null) {
                        if (getDispatcherReply(context, message.id, message.message) != null) {
                            continue;
                        }
                    }
                    // The existing row is looked up before saving, so showNotification is set only
                    // for incoming messages whose id is not yet stored in that table, and only
                    // when showAlert is on.
                    ECEventBaseData existing = getMessage(context, message.id, message.eventType);
                    if (existing == null && message.incoming && showAlert) {
                        message.showNotification = true;
                    }
                    ECEventBaseData outputMessage = saveMessageToDb(message, db, table);

                    list.add(outputMessage);
                    Timber.d("Message Saved: " + message.id + " For Type: " + message.eventType);
                } catch (RuntimeException e) {
                    Timber.e("Error saving Messages: %s", e.getLocalizedMessage());
                }
            }
            // Reached only if no exception escapes the loop. Otherwise endTransaction rolls back
            // the whole batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e("Error saving Messages: %s", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Carries only the messages actually saved or re-threaded.
        EventBus.getDefault().post(new ECDBEventsChangeEvent(list));

        // With alertCallback, the same list is also posted as an API event list, with its other
        // two fields null.
        if (alertCallback) {
            EventBus.getDefault().post(new ECAPIEventListEvent(list, null, null));
        }

        EventBus.getDefault().post(new ECDBDidChangeEvent());

        return list;
    }

    /**
     * Saves one message in its own transaction. A RuntimeException from saveMessageToDb propagates
     * after the rollback, and then only the will-change notice has been posted.
     */
    public static ECEventBaseData saveMessage(Context context, ECEventBaseData message) {

        Timber.d("Save Message");

        EventBus.getDefault().post(new ECDBWillChangeEvent());

        String table = tableNameForType(message.eventType);

        ECEventBaseData outputMessage = null;

        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getWritableDatabase();
        db.beginTransaction();

        try {
            outputMessage = saveMessageToDb(message, db, table);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        Timber.d("Message Saved: -1 ID: " + message.id);

        // Maps the saved status to a change code: 2, 3 or 5 give 2, while 4, 6 or 7 give 3, and
        // any other status gives 1. For example, status 6 sends 3.
        int codeToSend = 1;
        switch (outputMessage.status) {
            case 2:
            case 3:
            case 5:
                codeToSend = 2;
                break;
            case 4:
            case 6:
            case 7:
                codeToSend = 3;
                break;
        }

        // saveMessageToDb returns the object it was given, so this posts the same instance that
        // was saved.
        EventBus.getDefault().post(new ECDBEventChangeEvent(codeToSend, message));
        EventBus.getDefault().post(new ECDBDidChangeEvent());

        return outputMessage;
    }

    /**
     * Writes one event and its linked rows, or deletes it when status is 7. Throws
     * RuntimeException when the content check fails or the insert returns -1.
     */
    private static ECEventBaseData saveMessageToDb(ECEventBaseData message, SQLiteDatabase db, String table) throws RuntimeException {

        if (message != null && message.status != 7) {

            // An event needs a timestamp and either text or media. For example, timestamp set,
            // text "" and no media throws.
            if (message.timestamp == null || ((message.message == null || message.message.isEmpty()) && (message.media == null || message.media.isEmpty()))) {
                Timber.e("Message time stamp or message and media is null");
                Timber.e(Log.getStackTraceString(new Exception()));
                throw new RuntimeException("Message time stamp or message and media is null");
            }

            // The echoId must exist before the media and location rows are written, because they
            // use it as their link key.
            if (message.echoId == null) {
                message.echoId = UUID.randomUUID().toString();
            }

            long gpsKey = 0;
            if (message.gps != null) {
                ContentValues gdata = ECDBGPS.getDataForDB(message.gps);
                // The new GPS row's rowid becomes the event's gpsKey.
                gpsKey = db.insertWithOnConflict("gps", null, gdata, SQLiteDatabase.CONFLICT_REPLACE);
            }

            if (message.media != null) {
                for (ECMediaData md : message.media) {
                    // Stamps each media item with the event's echoId so loadMedia and the delete
                    // path can find it.
                    md.eventEchoId = message.echoId;
                    saveMedia(md, db);
                }
            }

            if (message.locations != null) {
                for (ECLocationData lm : message.locations) {
                    lm.eventEchoId = message.echoId;
                    ContentValues ldata = ECDBLocation.getDataForDB(lm);
                    db.insertWithOnConflict("locations", null, ldata, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            ContentValues data = ECDBEvents.getDataForDB(message);

            // Stored as 0 when there is no gps, which the read and delete paths treat as no GPS
            // row.
            data.put("gpsKey", gpsKey);

            // CONFLICT_REPLACE makes a row that clashes with any unique constraint of the table be
            // replaced instead of failing. -1 signals an error.
            long id = db.insertWithOnConflict(table, null, data, SQLiteDatabase.CONFLICT_REPLACE);
            if (id == -1) {
                throw new RuntimeException("DB Error saving message");
            }
        } else if (message.status == 7) {
            // Status 7 deletes the stored row through deleteMessages, which posts its own
            // will-change and did-change notices. The message is still returned to the caller.
            List<ECEventBaseData> list = new ArrayList<>();
            list.add(message);
            deleteMessages(db, list);
        } else {
            throw new RuntimeException("Saving Message Shouldn't get here");
        }

        return message;
    }

    /**
     * Lists media rows with a non-zero eventId, a sendingStatus other than 2, 3 or 4, and fewer
     * than 3 retries.
     */
    public static List<ECMediaData> getUnsentMedia(Context context) {
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM media WHERE eventId!=0 AND sendingStatus!=3 AND sendingStatus!=2 AND sendingStatus!=4 AND retryCount< 3", null);
        List<ECMediaData> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ECMediaData media = ECDBMedia.convertCursorToMedia(cursor);
                if (media != null) {
                    list.add(media);
                }
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Puts media rows with sendingStatus 3 back to 1 and saves each one at once. Only the status
     * is reset; retryCount keeps its value, so items already at 3 retries stay out of
     * getUnsentMedia.
     */
    public static void resetUnsentMedia(Context context) {

        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM media WHERE eventId!=0 AND sendingStatus==3", null);
        List<ECMediaData> list = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ECMediaData media = ECDBMedia.convertCursorToMedia(cursor);
                if (media != null) {
                    media.sendingStatus = 1;
                    // Each item is saved outside any transaction and posts its own media change
                    // event.
                    ECDatabase.saveMedia(context, media);
                }
            }
            cursor.close();
        }
    }

    /**
     * Writes directly on the writable database without opening a transaction.
     */
    public static void saveMedia(Context context, ECMediaData media) {
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getWritableDatabase();
        saveMedia(media, db);
    }

    private static void saveMedia(ECMediaData media, SQLiteDatabase db) {

        // A uuid is assigned if the item has none.
        if (media.uuid == null) {
            media.uuid = UUID.randomUUID().toString();
        }

        if (media == null) {
            return;
        }

        ContentValues data = ECDBMedia.getDataForDB(media);

        // save gps
        long gpsKey = 0;
        if (media.gps != null) {
            ContentValues gdata = ECDBGPS.getDataForDB(media.gps);
            // The media item's GPS fix is stored the same way as an event's, and the media row
            // gets its rowid as gpsKey.
            gpsKey = db.insertWithOnConflict("gps", null, gdata, SQLiteDatabase.CONFLICT_REPLACE);
        }
        data.put("gpsKey", gpsKey);

        db.insertWithOnConflict("media", null, data, SQLiteDatabase.CONFLICT_REPLACE);

        // Posted on every media save, including saves inside the saveMessages transaction, so
        // listeners may hear of the change before the commit.
        EventBus.getDefault().post(new ECDBMediaChangeEvent(media));
    }

    public static List<ECMediaData> loadMedia(Context context, String eventEchoID) {
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();
        // A null echo id loads every media row.
        return loadMedia(eventEchoID, db);
    }

    private static List<ECMediaData> loadMedia(String eventEchoID, SQLiteDatabase db) {

        List<ECMediaData> list = new ArrayList<>();

        Cursor cursor = null;
        // With no echo id, every media row is read.
        if (eventEchoID != null) {
            cursor = db.rawQuery("SELECT * FROM media WHERE eventEchoId=?", new String[]{eventEchoID});
        } else {
            cursor = db.rawQuery("SELECT * FROM media", null);
        }

        while (cursor.moveToNext()) {
            ECMediaData media = ECDBMedia.convertCursorToMedia(cursor);
            if (media != null) {
                ECGPSData gps = null;

                int gpsKey = cursor.getInt(cursor.getColumnIndexOrThrow("gpsKey"));
                if (gpsKey != 0) {
                    Cursor gpsCursor = db.rawQuery("SELECT * FROM gps WHERE id=" + gpsKey + " LIMIT 1", null);
                    if (gpsCursor != null && gpsCursor.moveToFirst()) {
                        gps = ECDBGPS.convertCursorToGPSData(gpsCursor);
                    }
                    if (gpsCursor != null) {
                        gpsCursor.close();
                    }
                }

                // The loaded fix is assigned only when found, so otherwise media.gps keeps
                // whatever convertCursorToMedia set.
                if (gps != null) {
                    media.gps = gps;
                }
                list.add(media);
            }
        }

        if (cursor != null)
            cursor.close();

        return list;
    }

    /**
     * Deletes alerts whose expiresTimestamp is at or before now. A NULL expiresTimestamp never
     * compares true, so such rows are kept.
     */
    public static void deleteExpiredMessages(Context context, int organizationID) {
        String table = tableNameForType("alert");

        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getReadableDatabase();
        // Compared as epoch milliseconds, so expiresTimestamp must be stored in that unit.
        long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE expiresTimestamp <= " + now + " ORDER BY timestamp DESC", new String[]{});

        List<ECEventBaseData> list = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {

                ECEventBaseData msg = loadMessageFromCursor(cursor, db, "alert");

                if (msg != null) {
                    list.add(msg);
                }
            }
            cursor.close();
        }

        if (!list.isEmpty()) {
            deleteMessages(context, list);
        }
    }

    public static void deleteMessages(Context context, List<ECEventBaseData> messages) {
        Timber.d("Deleting Items: " + messages.size());
        SQLiteDatabase db = ECDatabaseHelper.getHelper(context).getWritableDatabase();
        // Runs on the writable database without a transaction of its own.
        deleteMessages(db, messages);
    }

    public static void deleteMessages(SQLiteDatabase db, List<ECEventBaseData> messages) {
        // An empty list returns before any event is posted.
        if (messages.isEmpty()) return;


        EventBus.getDefault().post(new ECDBWillChangeEvent());

        String alertIds = "";
        String reportIds = "";
        String messageIds = "";
        String triggerIds = "";

        for (ECEventBaseData message : messages) {
            // Local unsent rows all have id 0, so they are deleted one by one through their echoId.
            if (message.id == 0 && message.echoId != null) {
                deleteMessageForEchoId(message.echoId, tableNameForType(message.eventType), db);
                continue;
            }
            // Each id is added to its type's list, with a trailing comma. Unknown types are
            // ignored.
            switch (message.eventType) {
                case "alert":
                    // For example, alerts 5 and 9 build "5,9,". deleteMessagesForType trims the
                    // last comma.
                    alertIds = alertIds + Integer.toString(message.id) + ",";
                    break;
                case "trigger":
                    triggerIds = triggerIds + Integer.toString(message.id) + ",";
                    break;
                case "message":
                    messageIds = messageIds + Integer.toString(message.id) + ",";
                    break;
                case "report":
                    reportIds = reportIds + Integer.toString(message.id) + ",";
                    break;
                default:

                    break;
            }
        }

        if (!alertIds.isEmpty()) {
            Timber.d("Deleting Alerts");
            deleteMessagesForType(alertIds, "alert", db);
        }

        if (!reportIds.isEmpty()) {
            Timber.d("Deleting Reports");
            deleteMessagesForType(reportIds, "report", db);
        }

        if (!messageIds.isEmpty()) {
            Timber.d("Deleting Messages");
            deleteMessagesForType(messageIds, "message", db);
        }

        if (!triggerIds.isEmpty()) {
            Timber.d("Deleting Triggers");
            deleteMessagesForType(triggerIds, "trigger", db);
        }

        // Posts the full input list, including rows whose type was ignored.
        EventBus.getDefault().post(new ECDBEventsChangeEvent(messages));
        EventBus.getDefault().post(new ECDBDidChangeEvent());
    }

    /**
     * Removes each row's linked GPS, location and media rows first, while the rows can still be
     * read, then deletes the rows themselves.
     */
    private static void deleteMessagesForType(String idString, String eventType, SQLiteDatabase db) {
        String table = tableNameForType(eventType);
        // Drops the trailing comma added in deleteMessages.
        idString = idString.substring(0, idString.length() - 1);

        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE id IN (" + idString + ")", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                deleteMessageFromCursor(cursor, db, table);
            }
            cursor.close();
        }

        db.delete(table, "id IN (" + idString + ")", null);
    }

    /**
     * Same two steps as deleteMessagesForType, but for rows matched by echoId.
     */
    private static void deleteMessageForEchoId(String echoId, String table, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE echoId=?", new String[]{echoId});
        while (cursor.moveToNext()) {
            deleteMessageFromCursor(cursor, db, table);
        }
        cursor.close();
        db.delete(table, "echoId = ?", new String[]{echoId});
    }

    /**
     * Removes the linked rows of the event at the cursor's current row. The event row itself is
     * still present when this runs.
     */
    private static void deleteMessageFromCursor(Cursor cursor, SQLiteDatabase db, String table) {

        int gpsKey = cursor.getInt(cursor.getColumnIndex("gpsKey"));
        if (gpsKey != 0) {
            Cursor gpsReferences = db.rawQuery("SELECT id FROM " + table + " WHERE gpsKey=" + gpsKey, null);
            // The row being deleted still counts itself, so a count of 1 or less means no other
            // row in this table uses the fix. References from other tables or from media are not
            // counted. For example, two alerts sharing gpsKey 12 give a count of 2, and the fix is
            // kept.
            if (gpsReferences != null && gpsReferences.getCount() <= 1) {
                db.delete("gps", "id = " + gpsKey, null);
            }
            if (gpsReferences != null) {
                gpsReferences.close();
            }
        }

        String echoId = cursor.getString(cursor.getColumnIndexOrThrow("echoId"));
        if (echoId != null) {
            // Location and media rows are linked to their event by its echoId.
            db.delete("locations", "eventEchoId = ?", new String[]{echoId});
        }

        echoId = cursor.getString(cursor.getColumnIndexOrThrow("echoId"));
        if (echoId != null) {
            db.delete("media", "eventEchoId = ?", new String[]{echoId});
        }

    }

    public static void deleteAllMessages(Context context) {
        Timber.d("Deleting ALL Messages");
        // Type 1 covers every row of the alert, trigger, message and report tables, whatever the
        // direction or escanner value.
        List<ECEventBaseData> list = getMessages(context, 0, 1, false);
        deleteMessages(context, list);
    }

    private static String tableNameForType(String eventType) {
        // Unknown types map to the events table. A null type throws NullPointerException, because
        // a switch on a String dereferences it.
        switch (eventType) {
            case "alert":
                return "alert_events";
            case "message":
                return "message_events";
            case "report":
                return "report_events";
            case "trigger":
                return "trigger_events";
            default:
                return "events";
        }
    }
}
