/*
 * A Timber tree that forwards log messages as Crashlytics log lines instead of printing them to
 * logcat. Timber calls createStackElementTag to build each tag from the calling stack frame, then
 * calls log to send warnings, errors, and, in debug builds, every other level.
 */
package com.dorrono.elertssharedsdk.utility;

import android.util.Log;

import com.dorrono.ecsdk.ECSDKConfig;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

@SuppressWarnings("unused")
public class ECReleaseTree extends Timber.DebugTree {

    @Override
    protected String createStackElementTag(StackTraceElement element) {
        return String.format("(%s:%s)#%s",
                element.getFileName(),
                element.getLineNumber(),
                element.getMethodName());
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Warnings and errors always pass, whatever the SDK debug flag says.
        if (priority == Log.ERROR
                || priority == Log.WARN
                || ECSDKConfig.getIsDebug()) {

            String priorityString;

            //Assign text to priority level logged
            switch (priority) {
                case Log.INFO:
                    priorityString = "Info";
                    break;
                case Log.WARN:
                    priorityString = "Warn";
                    break;
                case Log.ERROR:
                    priorityString = "Error";
                    break;
                case Log.ASSERT:
                    priorityString = "Assert";
                    break;
                case Log.VERBOSE:
                    priorityString = "Verbose";
                    break;
                // Log.DEBUG falls through to here, as does any unlisted priority value.
                default:
                    priorityString = "Debug";
            }

            // Only the message text is sent, so the Throwable is not forwarded.
            FirebaseCrashlytics.getInstance()
                    .log(priorityString
                            + " - "
                            + tag
                            + ": "
                            + message);
        }
    }
}
