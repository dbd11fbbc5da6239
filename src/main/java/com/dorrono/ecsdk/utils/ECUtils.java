/*
 * Provides static helpers used across the SDK: choosing a device id, producing GMT timestamps as
 * text and as dates, converting objects to and from JSON with Gson, looking up the host app's
 * package and version, checking image URLs against a fixed skip list, and finding the app's
 * private files path. Each Gson helper builds a fresh Gson with the same date, address and boolean
 * adapters, so JSON written by one can be read back by another. The time helpers share one pattern
 * in GMT, and getGMTDateTime chains the string and parse helpers. App info is looked up once by
 * reflection and then served from a static cache.
 */
package com.dorrono.ecsdk.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.provider.Settings;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.AddressGSONAdapter;
import com.dorrono.ecsdk.api.model.UTCDateGSONAdapter;
import com.dorrono.ecsdk.utils.model.ECAppInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class ECUtils {
    // Reads booleans from JSON booleans, numbers (non-zero is true) and the string "1"
    private static final TypeAdapter<Boolean> booleanAsIntAdapter = new TypeAdapter<Boolean>() {
        // Writes a plain JSON boolean rather than a number, so a value read from 1 is written back
        // as true.
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            // Peeking first lets the switch pick the matching next call, which consumes exactly
            // one value from the reader.
            JsonToken peek = in.peek();
            switch (peek) {
                case BOOLEAN:
                    return in.nextBoolean();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Any non-zero whole number is true: 2 or -1 give true and 0 gives false.
                    // nextInt throws on a number that is not a whole int, such as 1.5.
                    return !(in.nextInt() == 0);
                case STRING:
                    // Only the text 1 counts as true. Any other string, including "true" or "0",
                    // gives false.
                    return in.nextString().equalsIgnoreCase("1");
                default:
                    // Arrays and objects reach this branch, and the exception stops
                    // deserialization.
                    throw new IllegalStateException("Expected BOOLEAN or NUMBER but was " + peek);
            }
        }
    };

    /**
     * Filled by getAppInfo on its first call and reused afterwards. Because it is protected and
     * static, subclasses and classes in the same package can also read or replace it.
     */
    protected static ECAppInfo appInfo = null;

    /**
     * Picks the id by precedence: a configured override wins, then a random id when the config
     * asks for UUIDs, otherwise the platform's ANDROID_ID secure setting. The context is used only
     * in the last case.
     */
    public static String getDeviceId(Context context) {
        if (ECSDKConfig.getOverrideDeviceId() != null) {
            return ECSDKConfig.getOverrideDeviceId();
        } else if (ECSDKConfig.useUUIDForDeviceId()) {
            // A new random UUID is made on every call, so a caller that needs the same id later
            // must keep the result.
            return "dorrono-" + UUID.randomUUID().toString();
        } else {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Formats the current time to whole seconds and parses it back, so the milliseconds are
     * dropped: 12:00:05.789 becomes 12:00:05.000.
     */
    public static Date getGMTDateTime() {
        return getDateFromGMTString(getGMTDateTimeAsString());
    }

    /**
     * A fresh formatter per call means no SimpleDateFormat instance is shared between callers.
     * Setting GMT makes the text the same whatever the device's time zone.
     */
    public static String getGMTDateTimeAsString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date gmtTime = new Date();
        return formatter.format(gmtTime);
    }

    public static String getDateTimeWithOffset(int timeOffsetInSeconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date gmtTime = new Date();
        // The offset may be negative to give a past time: 3600 gives one hour ahead and -60 gives
        // one minute back. The 1000L makes the product long, so an offset of 3,000,000 seconds
        // does not overflow int before it is added.
        gmtTime.setTime(gmtTime.getTime() + timeOffsetInSeconds * 1000L);
        return formatter.format(gmtTime);
    }

    /**
     * Parses text in the same pattern and zone that the other helpers write. Null input returns
     * null. Text that fails to parse has its stack trace printed and also yields null, so callers
     * must check the result.
     */
    public static Date getDateFromGMTString(String dateAsString) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (dateAsString == null) {
            return null;
        }
        Date date = null;
        try {
            date = formatter.parse(dateAsString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Uses the shared adapters and keeps only fields marked with the Expose annotation, so
     * unannotated fields never appear in the string.
     */
    public static String getAsJSONString(Object object) {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UTCDateGSONAdapter())
                .registerTypeAdapter(Address.class, new AddressGSONAdapter())
                .registerTypeAdapter(Boolean.class, booleanAsIntAdapter)
                .registerTypeAdapter(boolean.class, booleanAsIntAdapter)
                .excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        return gson.toJson(object);
    }

    public static JsonObject getAsJSONObject(Object object) {
        return getAsJSONObject(object, false);
    }

    /**
     * With verbose true, every field is serialized whether annotated or not. The one-argument
     * overload passes false, which matches getAsJSONString. getAsJsonObject throws
     * IllegalStateException when the tree is not an object, for example when object is null or a
     * list.
     */
    public static JsonObject getAsJSONObject(Object object, boolean verbose) {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UTCDateGSONAdapter())
                .registerTypeAdapter(Address.class, new AddressGSONAdapter())
                .registerTypeAdapter(Boolean.class, booleanAsIntAdapter)
                .registerTypeAdapter(boolean.class, booleanAsIntAdapter);
        if (!verbose) {
            builder = builder.excludeFieldsWithoutExposeAnnotation();
        }
        Gson gson = builder.create();
        return gson.toJsonTree(object).getAsJsonObject();
    }

    public static Object getFromJSONString(String jsonString, Class targetClass) {
        // The cast requires a top-level JSON object. An array or primitive at the top throws
        // ClassCastException before Gson reads anything.
        JsonObject json = (JsonObject) new JsonParser().parse(jsonString);
        return getFromJSON(json, targetClass);
    }

    /**
     * Uses the same adapters as the writers, so dates, addresses and 0/1 booleans read back.
     * Fields without the Expose annotation are not filled from the JSON.
     */
    public static Object getFromJSON(JsonElement json, Class targetClass) {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Date.class, new UTCDateGSONAdapter())
                .registerTypeAdapter(Address.class, new AddressGSONAdapter())
                .registerTypeAdapter(Boolean.class, booleanAsIntAdapter)
                .registerTypeAdapter(boolean.class, booleanAsIntAdapter)
                .excludeFieldsWithoutExposeAnnotation();
        Gson gson = builder.create();
        return gson.fromJson(json, targetClass);
    }

    public static String getGMTOffset() {
        Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                Locale.getDefault());
        Date gmtDateTime = gmtCal.getTime();
        // This formatter has no zone set, so it prints the offset of the device's default zone,
        // not GMT's zero. The GMT calendar supplies only the current instant, which makes the
        // result follow daylight saving at the moment of the call.
        SimpleDateFormat formater = new SimpleDateFormat("Z");
        // returns in the form -0400 or +0800
        return formater.format(gmtDateTime);
    }

    public static boolean isTestDevice(Context context) {
        // True only when the named system setting holds exactly the text "true". A missing setting
        // gives null, which fails the equals check.
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }

    public static ECAppInfo getAppInfo() {
        // The lookup runs only while the cache is null.
        if (appInfo == null) {
            Class activityThreadClass = null;
            try {
                // The class is reached by reflection because it is not public API. If it cannot be
                // loaded, package and version both stay empty.
                activityThreadClass = Class.forName("android.app.ActivityThread");
            } catch (Exception e) {
                // Ignore
            }
            String appVersion = "";
            String appPackage = "";
            if (activityThreadClass != null) {
                try {
                    Method method = activityThreadClass.getDeclaredMethod("currentPackageName");
                    // The Class object is passed as the receiver. Method.invoke ignores the
                    // receiver for a static method, so no instance is needed.
                    appPackage = (String) method.invoke(activityThreadClass);
                } catch (Exception e) {
                    // Ignore & leave empty
                }
                try {
                    Method method = activityThreadClass.getDeclaredMethod("currentApplication");
                    Application application = (Application) method.invoke(activityThreadClass);
                    // Depends on appPackage from the step above: an empty name makes
                    // getPackageInfo throw and leaves the version empty. A null application from
                    // currentApplication also lands in the catch below.
                    PackageInfo packageInfo = application.getPackageManager().getPackageInfo(appPackage, 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    // Ignore & leave empty
                }
            }
            // Pairs the host app's package and version with this SDK's fixed package name and
            // version. Failed lookups still cache empty strings, so later calls do not retry.
            appInfo = new ECAppInfo(appPackage, appVersion, "com.dorrono.ecsdk", ECSDK.sdkVersion);
        }
        return appInfo;
    }

    public static boolean isIgnoreListImage(String url) {
        // Null or empty input is never on the list.
        if (url == null || url.isEmpty()) {
            return false;
        }

        String[] urlArray = {
                "http://media.example/report_images/logos/report-chat-thumb.png",
                "https://media.example/report_images/logos/report-chat-thumb.png",
                "http://media.example/report_images/logos/no-image-large.jpg",
                "https://media.example/report_images/logos/no-image-large.jpg",
                "http://media.example/report_images/logos/ic-lockdown-reason.png",
                "https://media.example/report_images/logos/ic-lockdown-reason.png",
                "http://media.example/report_images/logos/waiting-for-image.png",
                "https://media.example/report_images/logos/waiting-for-image.png",
                "https://media.example/report_images/logos/waiting-for-media.png",
                "http://media.example/report_images/logos/waiting-for-media.png",
                "http://media.example/report_images/logos/image_place_holder.png",
                "https://media.example/report_images/logos/image_place_holder.png",
                "https://media.example/customer_images/customer/2/thumbs/1360606064.jpg",
                "https://media.example/report_images/logos/agency-1.png",
                "https://media.example/customer_images/customer/2/logos/agency-2.jpg",
                "https://media.example/customer_images/customer/18/other_images/police_patch-02.png",
                "https://media.example/customer_images/customer/21/other_images/agency-shield.png",
                "https://media.example/customer_images/customer/24/other_images/agency-default.png",
                "https://media.example/customer_images/customer/27/mediccross.jpeg",
                "https://media.example/customer_images/customer/31/alert/31-alert-20210520131040.png",
                "https://media.example/customer_images/customer/85/other_images/default-lid-image.png",
                "https://media.example/customer_images/customer/122/logos/agency-logo_rgb.jpg",
                "https://media.example/customer_images/customer/138/logos/agency-badge.jpg",
                "https://media.example/customer_images/customer/232/logos/agency-logo.png",
                "https://media.example/customer_images/customer/281/logos/application_icon_campus_safety.png",
                "https://media.example/customer_images/customer/285/logos/agency-logo.jpg",
                "https://media.example/customer_images/customer/302/alert/302-alert-20200901155743.png",
                "https://media.example/report_images/logos/agency-icon.jpg",
                "https://media.example/customer_images/customer/482/logos/agency-badge.png",
                "https://media.example/customer_images/customer/484/logos/agency-watch.jpg",
                "https://media.example/customer_images/customer/488/logos/logo1.jpg",
                "https://media.example/customer_images/customer/519/logos/agency-logo.png",
                "https://media.example/customer_images/customer/533/logos/agency-logo.png",
                "https://media.example/customer_images/customer/540/alert/540-alert-20221004181713.png",
                "https://media.example/customer_images/customer/541/logos/agency-logo_2019.png",
                "https://media.example/customer_images/customer/545/logos/agency-logo.png",
                "https://media.example/customer_images/customer/554/logos/agency-logo.png",
                "https://media.example/customer_images/customer/562/logos/agency-logo.png",
                "https://media.example/customer_images/customer/571/logos/agency-logo-small.png",
                "https://media.example/customer_images/customer/572/logo/badge.jpg",
                "https://media.example/customer_images/customer/575/logo/agency-logo-small.png",
                "https://media.example/customer_images/customer/576/alert/576-alert-20220623152040.png",
                "https://media.example/customer_images/customer/586/logos/agency-logo.png",
                "https://media.example/customer_images/customer/587/alert/587-alert-20220624190554.png",
                "https://media.example/customer_images/customer/589/logo.png",
                "https://media.example/customer_images/customer/592/logos/agency-console-logo.png",
                "https://media.example/customer_images/customer/596/alert/596-alert-20200908215908.png",
                "https://media.example/customer_images/customer/606/thumbs/agency-alert-default.jpg",
                "https://media.example/customer_images/customer/609/thumbs/agency-default-alert.png",
                "https://media.example/customer_images/customer/615/thumbs/agency_default_alert.png",
                "https://media.example/customer_images/customer/617/alert/617-alert-20200625172756.png",
                "https://media.example/customer_images/customer/618/logo/agency-dispatcher-2.png",
                "https://media.example/customer_images/customer/625/alert/625-alert-20200901172758.png",
                "https://media.example/customer_images/customer/629/alert/629-alert-20201203193824.png",
                "https://media.example/customer_images/customer/630/alert/630-alert-20221004181852.png",
                "https://media.example/customer_images/customer/632/alert/632-alert-20220315203542.png",
                "https://media.example/customer_images/customer/635/alert/635-alert-20221004181803.png",
                "https://media.example/customer_images/customer/643/alert/643-alert-20210521173459.png",
                "https://media.example/customer_images/customer/647/alert/647-alert-20220628192731.png",
                "https://media.example/customer_images/customer/648/alert/648-alert-20211130133425.png",
                "https://media.example/customer_images/customer/649/alert/649-alert-20211130134319.png",
                "https://media.example/customer_images/customer/650/alert/650-alert-20211220153109.png",
                "https://media.example/customer_images/customer/651/alert/651-alert-20220307172402.png",
                "https://media.example/customer_images/customer/652/alert/652-alert-20220801205914.png",
                "https://media.example/customer_images/customer/653/alert/653-alert-20220630131856.png",
                "https://media.example/customer_images/customer/655/alert/655-alert-20221109123431.png",
                "https://media.example/customer_images/customer/656/alert/656-alert-20220801210153.png",
                "https://media.example/customer_images/customer/659/alert/659-alert-20221116164051.png",
                "https://media.example/customer_images/customer/660/alert/660-alert-20230113193149.png",
                "https://media.example/customer_images/customer/665/alert/665-alert-20230327172627.png"
        };

        // The match is exact and case-sensitive, so a listed URL with an added query string or
        // trailing slash is not ignored. The list is rebuilt on every call.
        return Arrays.asList(urlArray).contains(url);
    }

    public static String getfilePath(Context context) {
        if (context == null) {
            return null;
        }
        // Resolves the app's private files directory. mkdirs creates it if it is absent, and
        // because its result is not used, the path is returned either way.
        String path = context.getFilesDir().getPath();
        File target = new File(path);
        target.mkdirs();
        return target.getPath();
    }
}
