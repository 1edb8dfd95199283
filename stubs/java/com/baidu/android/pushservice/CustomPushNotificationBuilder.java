package com.baidu.android.pushservice;

/**
 * A plain stand-in for the Baidu push SDK's CustomPushNotificationBuilder
 * (com.baidu.android.pushservice), not the real thing: it keeps the layout, ids and settings it is
 * given, readable by a test.
 */
public class CustomPushNotificationBuilder {
    public final int layoutId;
    public final int iconId;
    public final int titleId;
    public final int textId;
    public int notificationFlags;
    public int notificationDefaults;
    public int statusbarIcon;
    public int layoutDrawable;
    public String channelId;
    public String channelName;

    public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.titleId = titleId;
        this.textId = textId;
    }

    public void setNotificationFlags(int flags) {
        notificationFlags = flags;
    }

    public void setNotificationDefaults(int defaults) {
        notificationDefaults = defaults;
    }

    public void setStatusbarIcon(int icon) {
        statusbarIcon = icon;
    }

    public void setLayoutDrawable(int drawable) {
        layoutDrawable = drawable;
    }

    public void setChannelId(String id) {
        channelId = id;
    }

    public void setChannelName(String name) {
        channelName = name;
    }
}
