/*
 * Formats messages with String.format and writes them to Android's debug or error log under one
 * fixed tag.
 */
package com.mitetia.mobileReplay.util;

import android.util.Log;

public class LogUtil {

    public static void d(String format, Object... args) {
        Log.d("FORESEE_CAPTURE", String.format(format, args));
    }


    public static void err(String format, Throwable e, Object... args) {
        Log.e("FORESEE_CAPTURE", String.format(format, args), e);
    }
}
