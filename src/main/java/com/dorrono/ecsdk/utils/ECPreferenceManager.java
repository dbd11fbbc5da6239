/*
 * Stores SDK settings in SharedPreferences under keys prefixed by a string resource, reading the
 * prefixed key first and the bare key as a fallback. Every getter and setter resolves its key
 * through getFinalKey and its store through getSharedPreferences, which the useNameSpace flag
 * switches. Writes commit synchronously, and removal clears both key forms or every prefixed key.
 */
package com.dorrono.ecsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dorrono.ecsdk.R;

import java.util.Map;

public class ECPreferenceManager {

    /**
     * Chooses between the "com.dorrono.sdk" file and the app's default preferences. Switching it
     * reads a different store, and no values are copied between them.
     */
    public static boolean useNameSpace = true;

    /**
     * Name of the private preferences file used while useNameSpace is true; being public and
     * non-final, changing it sends later reads and writes to another file.
     */
    public static String DEFAULT_NAMESPACE = "com.dorrono.sdk";

    /**
     * Looks up the prefixed key first; when it is absent, the bare key's value serves as the
     * default, and only if both are missing is defaultValue returned. With prefix "p_" and key
     * "lang", a value under "p_lang" wins over one under "lang".
     */
    public static String getString(Context context, String key, String defaultValue) {
        String prefKey = getFinalKey(context, key);
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString(prefKey, sp.getString(key, defaultValue));
    }

    /**
     * Writes only the prefixed key, so a value under the bare key stays in the file but is
     * shadowed on later reads; commit blocks until the write is done.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor prefs = getEditor(context);
        String prefKey = getFinalKey(context, key);
        prefs.putString(prefKey, value);
        prefs.commit();
    }

    /**
     * defaultValue is unboxed to int for SharedPreferences.getInt, so it must not be null; the
     * same holds for getBoolean, getFloat and getLong.
     */
    public static Integer getInt(Context context, String key, Integer defaultValue) {
        String prefKey = getFinalKey(context, key);
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt(prefKey, sp.getInt(key, defaultValue));
    }

    public static void putInt(Context context, String key, Integer value) {
        SharedPreferences.Editor prefs = getEditor(context);
        String prefKey = getFinalKey(context, key);
        prefs.putInt(prefKey, value);
        prefs.commit();
    }

    public static Boolean getBoolean(Context context, String key, Boolean defaultValue) {
        String prefKey = getFinalKey(context, key);
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getBoolean(prefKey, sp.getBoolean(key, defaultValue));
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        SharedPreferences.Editor prefs = getEditor(context);
        String prefKey = getFinalKey(context, key);
        prefs.putBoolean(prefKey, value);
        prefs.commit();
    }

    public static Float getFloat(Context context, String key, Float defaultValue) {
        String prefKey = getFinalKey(context, key);
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getFloat(prefKey, sp.getFloat(key, defaultValue));
    }

    public static void putFloat(Context context, String key, Float value) {
        SharedPreferences.Editor prefs = getEditor(context);
        String prefKey = getFinalKey(context, key);
        prefs.putFloat(prefKey, value);
        prefs.commit();
    }

    public static Long getLong(Context context, String key, Long defaultValue) {
        String prefKey = getFinalKey(context, key);
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getLong(prefKey, sp.getLong(key, defaultValue));
    }

    public static void putLong(Context context, String key, Long value) {
        SharedPreferences.Editor prefs = getEditor(context);
        String prefKey = getFinalKey(context, key);
        prefs.putLong(prefKey, value);
        prefs.commit();
    }

    /**
     * Applies all entries with a single commit; values that are null or not a String, Integer,
     * Boolean, Float or Long are skipped without any write.
     */
    public static void putMultiple(Context context, Map<String, Object> propertyList) {
        SharedPreferences.Editor prefs = getEditor(context);

        for (String key : propertyList.keySet()) {
            Object value = propertyList.get(key);
            String prefKey = getFinalKey(context, key);
            if (value instanceof String) {
                prefs.putString(prefKey, (String)value);
            } else if (value instanceof Integer) {
                prefs.putInt(prefKey, (Integer)value);
            } else if (value instanceof Boolean) {
                prefs.putBoolean(prefKey, (Boolean)value);
            } else if (value instanceof Float) {
                prefs.putFloat(prefKey, (Float)value);
            } else if (value instanceof Long) {
                prefs.putLong(prefKey, (Long)value);
            }
        }

        prefs.commit();
    }

    public static void remove(Context context, String key) {
        SharedPreferences.Editor prefs = getEditor(context);
        String prefKey = getFinalKey(context, key);
        // Both forms are removed so the bare-key fallback in the getters cannot bring the value
        // back.
        prefs.remove(key);
        prefs.remove(prefKey);
        prefs.commit();
    }

    /**
     * Uses contains rather than startsWith, so a key holding the prefix anywhere is kept as it is,
     * and an already prefixed key is never prefixed twice.
     */
    private static String getFinalKey(Context context, String key) {
        String prefix = context.getString(R.string.shared_prefs_prefix);
        return key.contains(prefix) ? key : prefix + key;
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return useNameSpace ? context.getSharedPreferences(DEFAULT_NAMESPACE, Context.MODE_PRIVATE) : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only keys starting with the prefix are removed, each with its own commit; bare keys written
     * elsewhere are left in place.
     */
    public static void removeAllPreferences(Context context) {
        SharedPreferences pref = getSharedPreferences(context);

        for (String key : pref.getAll().keySet()) {
            if (key.startsWith(context.getString(R.string.shared_prefs_prefix))) {
                remove(context, key);
            }
        }

    }
}
