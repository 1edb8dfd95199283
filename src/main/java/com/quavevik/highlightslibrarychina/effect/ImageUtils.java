/*
 * Forwards screen width and height queries for an Activity straight to DeviceUtils, adding no
 * logic of its own.
 */
package com.quavevik.highlightslibrarychina.effect;

import android.app.Activity;

import com.quavevik.highlightslibrarychina.util.DeviceUtils;

public class ImageUtils {

    public static int getScreenWidth(Activity activity) {
        return DeviceUtils.getScreenWidth(activity);
    }

    public static int getScreenHeight(Activity activity) {
        return DeviceUtils.getScreenHeight(activity);
    }
}
