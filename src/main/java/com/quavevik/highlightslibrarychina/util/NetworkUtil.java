package com.quavevik.highlightslibrarychina.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;

public class NetworkUtil {

    /**
     * Reads the active network, stores it at once in AShared (getNetWorkCheck: 0 offline, 1 Wi-Fi,
     * 2 mobile), which the screens test before every server call, and returns it as text.
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        int conn = 0;
        String status = "Not connected to Internet";
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                conn = 1;
                status = "Wifi enabled";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                conn = 2;
                status = "Mobile data enabled";
            }
        }
        AShared.getInstance().setNetWorkCheck(conn);
        return status;
    }
}
