/*
 * Builds MainActivity, taps its my-page tab, and checks the fragment's static webView and
 * myProfileImg. Online, the web view must load the myhistory page under the portal's base, and the
 * image must be hidden. Offline, the image must show, the web view must be hidden, and no URL may
 * be loaded. network() first sets the device state, then runs NetworkUtil so the stored network
 * flag matches it before the activity is built.
 */
package com.quavevik.highlightslibrarychina.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.Portal;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.UserSteps;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The my-page tab of MainActivity's bottom bar, online and offline. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileFragmentTest {
    /**
     * One field serves both as a class rule and as a rule for each test.
     */
    @ClassRule @Rule
    public static final Portal portal = new Portal();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storedUser() {
        AShared.getInstance().userId = "pupil1";
        AShared.getInstance().setPref(app.getSharedPreferences("pupil1", 0));
    }

    @Test
    public void onlineTheTabLoadsTheHistoryPage() {
        network(true);
        openMyPage();
        // The fragment is read through its static field.
        assertEquals(portal.base() + "/app/mypage/myhistory", shadowOf(myProfileFragment.webView).getLastLoadedUrl());
        assertEquals(View.GONE, myProfileFragment.myProfileImg.getVisibility());
    }

    @Test
    public void offlineTheTabShowsItsImageAndLoadsNothing() {
        network(false);
        openMyPage();
        assertEquals(View.VISIBLE, myProfileFragment.myProfileImg.getVisibility());
        assertEquals(View.GONE, myProfileFragment.webView.getVisibility());
        // A null last URL means loadUrl was never called.
        assertNull(shadowOf(myProfileFragment.webView).getLastLoadedUrl());
    }

    /** The device's network is on or off, as NetworkUtil last found it. */
    private void network(boolean on) {
        UserSteps.network(on);
        // Refreshes the network flag kept in AShared from the device state, as the network test in
        // UtilTest shows.
        NetworkUtil.getConnectivityStatusString(app);
    }

    private static void openMyPage() {
        // setup() runs the activity through create, start and resume before the tab is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_myProfile).performClick();
        // Runs the fragment work that the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
