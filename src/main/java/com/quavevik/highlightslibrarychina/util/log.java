/*
 * Forwards info-level messages to Android's Log under the given tag.
 */
package com.quavevik.highlightslibrarychina.util;

import android.util.Log;

public class log {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
