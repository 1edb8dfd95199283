package com.quavevik.highlightslibrarychina;

import android.content.Intent;

import com.quavevik.portalstub.PortalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -q test -Dtest=AppStart): starts the portal stand-in, points the app at
 * it and launches the manifest's launcher activity, printing what a user would see. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PortalServer portal = PortalServer.start(0);
        portal.pointApp();
        System.out.println("portal stand-in: " + portal.base());
        AppDriver app = new AppDriver();
        app.verbose = true;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        app.start(launch);
        app.run(Long.getLong("start.millis", 8000));
        portal.stop();
    }
}
