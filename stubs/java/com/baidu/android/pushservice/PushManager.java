package com.baidu.android.pushservice;

import android.content.Context;

/**
 * A plain stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice), not the
 * real thing: nothing registers with a push service. It keeps what it is given, readable by a
 * test.
 */
public class PushManager {
    public static Context lastContext;
    public static int lastLoginType;
    public static String lastApiKey;
    public static CustomPushNotificationBuilder defaultBuilder;

    public static void startWork(Context context, int loginType, String apiKey) {
        lastContext = context;
        lastLoginType = loginType;
        lastApiKey = apiKey;
    }

    public static void setDefaultNotificationBuilder(Context context, CustomPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }
}
