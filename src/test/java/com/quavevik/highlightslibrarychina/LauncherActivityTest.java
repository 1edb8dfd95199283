package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavevik.portalstub.PortalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    static PortalServer portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = PortalServer.start(0);
    }

    @AfterClass
    public static void stopPortal() {
        portal.stop();
    }

    @Test
    public void launcherIntentWithNoUserStoredLandsOnLogin() throws Exception {
        portal.pointApp();
        AppDriver app = new AppDriver();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        app.start(launch);
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
    }
}
