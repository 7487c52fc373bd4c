/*
 * Static get, put and remove calls on one private SharedPreferences file. Every put logs the key
 * and value, then commits synchronously and returns whether the commit succeeded. Reads use the
 * caller's default, except getString, which falls back to an empty string.
 */
package com.ElroRio.Core.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ElroRio.util.Logger;

public class PreferencesHelper {
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }
    public static String getString(Context context, String key) {
        SharedPreferences pre = getPreferences(context);
        // A missing key yields an empty string, so callers test isEmpty rather than null.
        return pre.getString(key, new String());
    }
    public static boolean putInt(Context context, String key, int value) {
        Logger.verbose(PreferencesHelper.class, key + "=" + value);
        SharedPreferences.Editor localEditor = getEditor(context);
        localEditor.putInt(key, value);
        // commit writes on the calling thread and returns false if the write fails.
        return localEditor.commit();
    }
    public static boolean putLong(Context context, String key, long value) {
        Logger.verbose(PreferencesHelper.class, key + "=" + value);
        SharedPreferences.Editor localEditor = getEditor(context);
        localEditor.putLong(key, value);
        return localEditor.commit();
    }
    public static boolean putString(Context context, String key, String value) {
        Logger.verbose(PreferencesHelper.class, key + "=" + value);
        SharedPreferences.Editor localEditor = getPreferences(context).edit();
        localEditor.putString(key, value);
        return localEditor.commit();
    }
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences pre = getPreferences(context);
        return pre.getInt(key, defaultValue);
    }
    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences pre = getPreferences(context);
        return pre.getLong(key, defaultValue);
    }
    private static SharedPreferences getPreferences(Context context) {
        // Every helper reads and writes this one file name in private mode.
        return context.getSharedPreferences("com.elrorio.animedb.config", Context.MODE_PRIVATE);
    }
    public static boolean removeKey(Context context, String key) {
        SharedPreferences.Editor localEditor = getPreferences(context).edit();
        localEditor.remove(key);
        return localEditor.commit();
    }
}
