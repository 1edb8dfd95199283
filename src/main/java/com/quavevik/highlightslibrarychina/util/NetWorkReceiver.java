package com.quavevik.highlightslibrarychina.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;

/**
 * Registered by LauncherActivity and MainActivity for CONNECTIVITY_ACTION: each change of network
 * refreshes AShared's network state through NetworkUtil.
 */
public class NetWorkReceiver extends BroadcastReceiver {
    private Context mContext;

    public NetWorkReceiver(Context context) {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = NetworkUtil.getConnectivityStatusString(mContext);
        log.i(AShared.getInstance().TAG, "NetWorkReceiver " + status);
    }
}
