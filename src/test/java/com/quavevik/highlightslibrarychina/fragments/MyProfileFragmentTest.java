package com.quavevik.highlightslibrarychina.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;
import com.quavevik.portalstub.PortalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The my-page tab of MainActivity's bottom bar, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {
    static PortalServer portal;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalServer.start(0);
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Before
    public void storedUser() {
        portal.pointApp();
        AShared.getInstance().userId = "pupil1";
        AShared.getInstance().setPref(app.getSharedPreferences("pupil1", 0));
    }

    @Test
    public void onlineTheTabLoadsTheHistoryPage() {
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openMyPage();
        assertEquals(portal.base() + "/app/mypage/myhistory", shadowOf(myProfileFragment.webView).getLastLoadedUrl());
        assertEquals(View.GONE, myProfileFragment.myProfileImg.getVisibility());
    }

    @Test
    public void offlineTheTabShowsItsImageAndLoadsNothing() {
        network(null);
        openMyPage();
        assertEquals(View.VISIBLE, myProfileFragment.myProfileImg.getVisibility());
        assertEquals(View.GONE, myProfileFragment.webView.getVisibility());
        assertNull(shadowOf(myProfileFragment.webView).getLastLoadedUrl());
    }

    private void network(NetworkInfo active) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        NetworkUtil.getConnectivityStatusString(app);
    }

    private static void openMyPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_myProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
