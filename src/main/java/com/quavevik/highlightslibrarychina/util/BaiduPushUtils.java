/*
 * Looks up one string from the application's manifest meta-data through the package manager and
 * returns it to the caller, or null when it can't be read.
 */
package com.quavevik.highlightslibrarychina.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class BaiduPushUtils {

    /**
     * The application's manifest meta-data value for name, or null when it has none.
     */
    public static String getMetaValue(Context context, String metaKey) {
        String apiKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Bundle.getString yields null when the key is absent or its value isn't a string,
                // so the null start value also covers those cases.
                apiKey = ai.metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return apiKey;
    }
}
