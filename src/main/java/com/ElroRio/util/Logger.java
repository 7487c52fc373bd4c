package com.ElroRio.util;

import android.util.Log;

/**
 * Wraps android.util.Log. The tag comes from "who": a String is used as it is, a Class gives its
 * simple name, any other object the simple name of its class (the full name for anonymous ones).
 */
public class Logger {

    public static void verbose(Object who, String msg) {
        Log.v(tag(who), String.valueOf(msg));
    }

    public static void debug(Object who, String msg) {
        Log.d(tag(who), String.valueOf(msg));
    }

    public static void info(Object who, String msg) {
        Log.i(tag(who), String.valueOf(msg));
    }

    public static void error(Object who, String msg) {
        Log.e(tag(who), String.valueOf(msg));
    }

    public static void logException(Exception e) {
        // String.valueOf(e) gives the class name and message; the stack trace is logged too.
        Log.e("Exception", String.valueOf(e), e);
    }

    private static String tag(Object who) {
        if (who instanceof String) return (String) who;
        // A null who logs under "Logger".
        Class<?> c = who instanceof Class ? (Class<?>) who : who == null ? Logger.class : who.getClass();
        String name = c.getSimpleName();
        // Anonymous classes have an empty simple name, so the full name, ending in e.g. "$1", is
        // used.
        return name.isEmpty() ? c.getName() : name;
    }
}
