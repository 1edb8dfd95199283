package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.Down_videoFragment;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.portalstub.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: Ocean Song (6101, a 6 s mp4) downloaded, then watched from the Downloads tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    PortalServer portal;
    AppDriver app;

    /** A portal of its own for each test: its logs start empty. */
    @Before
    public void logInAndDownload() throws Exception {
        portal = PortalServer.start(0);
        portal.pointApp();
        app = new AppDriver();
        UserSteps.logIn(app, portal, "pupil1", "read123");
        UserSteps.open(homeFragment.webView, portal.base() + "/app/library/animationdetail?down_yn=y&animation_sn=6101");
        assertTrue(app.until(() -> pref("videoCode").equals("6101,") && app.dialog() == null, 30000));
    }

    @After
    public void leave() {
        UserSteps.closeAll(app);
        portal.stop();
    }

    @Test
    public void aDownloadedVideoPlaysToItsEndAndIsRecordedComplete() throws Exception {
        openOceanSong();
        assertTrue(app.until(() -> time().equals("00:03"), 6000));
        assertTrue(app.until(() -> portal.logs("animationwatchinglog").size() == 1, 5000));
        JSONObject watched = portal.logs("animationwatchinglog").get(0).getJSONArray("item").getJSONObject(0);
        assertEquals("complete", watched.getString("mode"));
        assertEquals("6101", watched.getString("animation_sn"));
        assertEquals("6", watched.getString("video_time"));
        assertEquals("00:06", ((TextView) app.current.findViewById(R.id.mediacontroller_time_total)).getText().toString());

        click(R.id.vfbackbtn);
        assertTrue(app.current.isFinishing());
        app.run(500);
        assertEquals(1, portal.logs("animationwatchinglog").size());
    }

    @Test
    public void tapsPauseAndSeekBarWorkAndLeavingEarlyIsRecordedInProgress() throws Exception {
        openOceanSong();
        View controls = app.current.findViewById(R.id.mediacontroller);
        UserSteps.tap(app.current.findViewById(R.id.video_root));
        app.run(400);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        UserSteps.tap(app.current.findViewById(R.id.video_root));
        app.run(400);
        assertEquals(View.VISIBLE, controls.getVisibility());

        assertTrue(app.until(() -> time().equals("00:01"), 4000));
        click(R.id.mediacontroller_play_pause);
        app.run(1000);
        String paused = time();
        app.run(1500);
        assertEquals(paused, time());
        UserSteps.drag(app.current.findViewById(R.id.mediacontroller_seekbar), 0.5f);
        assertTrue(app.until(() -> time().equals("00:03"), 1500));

        click(R.id.vfbackbtn);
        assertTrue(app.until(() -> portal.logs("animationwatchinglog").size() == 1, 3000));
        JSONObject watched = portal.logs("animationwatchinglog").get(0).getJSONArray("item").getJSONObject(0);
        assertEquals("In_progress", watched.getString("mode"));
        assertEquals("3", watched.getString("video_time"));
    }

    @Test
    public void viewingOfflineIsQueuedAndSentAtTheNextStart() throws Exception {
        UserSteps.network(app, false);
        openOceanSong();
        assertTrue(app.until(() -> !pref("video_readRecode").equals(""), 10000));
        JSONObject queued = new JSONObject(pref("video_readRecode")).getJSONArray("item").getJSONObject(0);
        assertEquals("complete", queued.getString("mode"));
        assertTrue(portal.logs("animationwatchinglog").isEmpty());

        UserSteps.closeAll(app);
        UserSteps.network(app, true);
        app.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID));
        assertTrue(app.until(() -> portal.logs("animationwatchinglog").size() == 1, 3000));
        assertEquals("video_readRecode", portal.logs("animationwatchinglog").get(0).getString("recode_type"));
        assertTrue(app.until(() -> pref("video_readRecode").equals(""), 2000));
    }

    private void openOceanSong() {
        UserSteps.tab(app, R.id.navigation_Download);
        click(R.id.top_video);
        UserSteps.tapRow(Down_videoFragment.listview, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        UserSteps.settle(app);
    }

    private String time() {
        return ((TextView) app.current.findViewById(R.id.mediacontroller_time_current)).getText().toString();
    }

    private void click(int id) {
        app.current.findViewById(id).performClick();
        app.step();
    }

    private static String pref(String key) {
        return AShared.getInstance().getPref().getString(key, "");
    }
}
