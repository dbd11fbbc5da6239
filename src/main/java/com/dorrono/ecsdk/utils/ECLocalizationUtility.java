package com.dorrono.ecsdk.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import timber.log.Timber;

public class ECLocalizationUtility {

    public static boolean isAtLeastVersion(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    /**
     * Sets the activity's manifest label again, so it is read in the activity's (possibly
     * changed) locale.
     */
    public static void resetActivityTitle(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            if (info.labelRes != 0) {
                activity.setTitle(info.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }
    }
}
