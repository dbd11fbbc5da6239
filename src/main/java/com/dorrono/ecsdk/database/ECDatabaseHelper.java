/*
 * Opens the SDK's SQLite database and manages the schema of its eight tables by handing the work
 * to the table classes in the schemes package. SQLiteOpenHelper calls onCreate on a fresh install
 * and onUpgrade when the stored version is below dbVer. Both pass a new table instance to the
 * static ECDBTable routines, which read the table name and column definition from that instance.
 * getHelper hands out one shared helper per process.
 */
package com.dorrono.ecsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrono.ecsdk.database.schemes.ECDBAlertEvents;
import com.dorrono.ecsdk.database.schemes.ECDBEvents;
import com.dorrono.ecsdk.database.schemes.ECDBGPS;
import com.dorrono.ecsdk.database.schemes.ECDBLocation;
import com.dorrono.ecsdk.database.schemes.ECDBMedia;
import com.dorrono.ecsdk.database.schemes.ECDBMessageEvents;
import com.dorrono.ecsdk.database.schemes.ECDBReportEvents;
import com.dorrono.ecsdk.database.schemes.ECDBTriggerEvents;

import timber.log.Timber;

/**
 * Opens "dorrono.db". Raising dbVer makes SQLiteOpenHelper call onUpgrade on existing installs, and
 * onUpgrade rebuilds every table below.
 */
public class ECDatabaseHelper extends SQLiteOpenHelper {
    static final String dbName = "dorrono.db";
    /**
     * Set lazily by getHelper and never reset here, so close does not clear it.
     */
    private static ECDatabaseHelper instance;
    static final int dbVer = 15;

    public ECDatabaseHelper(final Context context) {
        super(context, dbName, null, dbVer);
    }

    /**
     * Synchronized so two threads cannot both see null and build two helpers. The context only
     * matters on the first call; later calls return the existing helper whatever context they
     * pass.
     */
    public static synchronized ECDatabaseHelper getHelper(final Context context)  {
        if (instance == null) {
            instance = new ECDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // The static method is inherited from ECDBTable, so the class prefix does not select
        // behavior. The instance argument supplies the table name and column definitions.
        ECDBGPS.onCreate(database,new ECDBGPS());
        ECDBLocation.onCreate(database,new ECDBLocation());
        ECDBMedia.onCreate(database,new ECDBMedia());
        ECDBEvents.onCreate(database,new ECDBEvents());

        ECDBMessageEvents.onCreate(database,new ECDBMessageEvents());
        ECDBAlertEvents.onCreate(database,new ECDBAlertEvents());
        ECDBReportEvents.onCreate(database,new ECDBReportEvents());
        ECDBTriggerEvents.onCreate(database,new ECDBTriggerEvents());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Every table is rebuilt on any version change. The version numbers are passed on, but the
        // shown ECDBTable.onUpgrade does not read them.
        ECDBGPS.onUpgrade(database,oldVersion,newVersion,new ECDBGPS());
        ECDBLocation.onUpgrade(database,oldVersion,newVersion,new ECDBLocation());
        ECDBMedia.onUpgrade(database,oldVersion,newVersion,new ECDBMedia());
        ECDBEvents.onUpgrade(database,oldVersion,newVersion,new ECDBEvents());

        ECDBMessageEvents.onUpgrade(database,oldVersion,newVersion,new ECDBMessageEvents());
        ECDBAlertEvents.onUpgrade(database,oldVersion,newVersion,new ECDBAlertEvents());
        ECDBReportEvents.onUpgrade(database,oldVersion,newVersion,new ECDBReportEvents());
        ECDBTriggerEvents.onUpgrade(database,oldVersion,newVersion,new ECDBTriggerEvents());
    }

    @Override
    public synchronized void close() {
        Timber.d("Closed Database helper");
        super.close();
    }
}
