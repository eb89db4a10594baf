/*
 * Passes SDK warnings straight to Android's Log.w under the given tag.
 */
package com.telmeno.helpers;

/**
 * The SDK's log.
 */
public class Log {

    public static void alwaysWarn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
