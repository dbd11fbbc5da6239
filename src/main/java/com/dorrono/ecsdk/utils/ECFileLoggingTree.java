package com.dorrono.ecsdk.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Appends every log line to "ecsdk_log.txt" in the temporary directory (the app's cache dir on
 * Android), planted in debug mode.
 */
public class ECFileLoggingTree extends Timber.Tree {

    private final File mLogFile = new File(System.getProperty("java.io.tmpdir"), "ecsdk_log.txt");
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(mLogFile, true))) {
            writer.println(mFormat.format(new Date()) + " " + priority + "/" + tag + ": " + message);
        } catch (IOException e) {
            Log.e("ECFileLoggingTree", "Cannot write log file", e);
        }
    }
}
