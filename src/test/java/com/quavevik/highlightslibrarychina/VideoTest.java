/*
 * Checks that a downloaded 6-second video, opened from the Downloads tab, plays, pauses and seeks,
 * and that its watching record reaches the portal's animationwatchinglog as complete or
 * In_progress. When the device is offline, the record is instead queued in the video_readRecode
 * preference and sent at the next start. Before each test the user is logged in and the video
 * downloaded; after each test every activity is closed. openOceanSong takes each test from the
 * Downloads tab's video list to ReadingActivity. The assertions read the preferences and the
 * per-test portal's logs, so each test sees only its own records.
 */
package com.quavevik.highlightslibrarychina;

import static com.quavevik.highlightslibrarychina.UserSteps.click;
import static com.quavevik.highlightslibrarychina.UserSteps.pref;
import static com.quavevik.highlightslibrarychina.UserSteps.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.fragments.Down_videoFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: Ocean Song (6101, a 6 s mp4) downloaded, then watched from the Downloads tab. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /** A portal of its own for each test: its logs start empty. */
    @Rule
    public final Portal portal = new Portal();
    /**
     * Set anew before each test by logInAndDownload, then used by every step and by closeAll.
     */
    AppDriver app;

    @Before
    public void logInAndDownload() throws Exception {
        app = UserSteps.logIn("pupil1", "read123");
        // The download is taken as finished once the videoCode preference reads exactly "6101,".
        UserSteps.download(app, UserSteps.VIDEO_6101, () -> pref("videoCode").equals("6101,"));
    }

    @After
    public void leave() {
        // Closes every activity so the next test starts with none left open.
        UserSteps.closeAll(app);
    }

    @Test
    public void aDownloadedVideoPlaysToItsEndAndIsRecordedComplete() throws Exception {
        openOceanSong();
        // Reaching 00:03 shows the clock is running; the test then waits for the record sent when
        // the video reaches its end.
        assertTrue(app.until(() -> time(app).equals("00:03"), 6000));
        assertTrue(app.until(() -> portal.logs("animationwatchinglog").size() == 1, 5000));
        JSONObject watched = portal.logs("animationwatchinglog").get(0).getJSONArray("item").getJSONObject(0);
        assertEquals("complete", watched.getString("mode"));
        assertEquals("6101", watched.getString("animation_sn"));
        // video_time is whole seconds: the full 6 s, which the total label shows as 00:06.
        assertEquals("6", watched.getString("video_time"));
        assertEquals("00:06", ((TextView) app.current.findViewById(R.id.mediacontroller_time_total)).getText().toString());

        // Leaving after the end must finish the activity, and 500 ms more must add no second
        // record.
        click(app, R.id.vfbackbtn);
        assertTrue(app.current.isFinishing());
        app.run(500);
        assertEquals(1, portal.logs("animationwatchinglog").size());
    }

    @Test
    public void tapsPauseAndSeekBarWorkAndLeavingEarlyIsRecordedInProgress() throws Exception {
        openOceanSong();
        View controls = app.current.findViewById(R.id.mediacontroller);
        // The first tap on the video hides the controls and the second shows them again, each
        // checked after 400 ms.
        UserSteps.tap(app.current.findViewById(R.id.video_root));
        app.run(400);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        UserSteps.tap(app.current.findViewById(R.id.video_root));
        app.run(400);
        assertEquals(View.VISIBLE, controls.getVisibility());

        assertTrue(app.until(() -> time(app).equals("00:01"), 4000));
        // Pausing at 00:01 must freeze the shown time: it is read after 1 s and must be unchanged
        // 1.5 s later.
        click(app, R.id.mediacontroller_play_pause);
        app.run(1000);
        String paused = time(app);
        app.run(1500);
        assertEquals(paused, time(app));
        // Dragging to half the bar seeks to 0.5 × 6 s = 3 s, so the clock must show 00:03.
        UserSteps.drag(app.current.findViewById(R.id.mediacontroller_seekbar), 0.5f);
        assertTrue(app.until(() -> time(app).equals("00:03"), 1500));

        click(app, R.id.vfbackbtn);
        assertTrue(app.until(() -> portal.logs("animationwatchinglog").size() == 1, 3000));
        JSONObject watched = portal.logs("animationwatchinglog").get(0).getJSONArray("item").getJSONObject(0);
        // Leaving before the end is recorded as In_progress, with video_time set to the position
        // reached (3 s).
        assertEquals("In_progress", watched.getString("mode"));
        assertEquals("3", watched.getString("video_time"));
    }

    @Test
    public void leavingBeforeTheVideoStartsIsRecordedInProgressOnly() throws Exception {
        openOceanSong();
        click(app, R.id.vfbackbtn);
        UserSteps.settle(app);
        // the player's start, 2 s after it opened, must not play the video it has left to its end
        app.run(10000);
        // After the 10 s run, exactly one record, In_progress, must exist: the delayed start must
        // not add a complete one.
        assertEquals(1, portal.logs("animationwatchinglog").size());
        assertEquals("In_progress", portal.logs("animationwatchinglog").get(0).getJSONArray("item").getJSONObject(0).getString("mode"));
    }

    @Test
    public void viewingOfflineIsQueuedAndSentAtTheNextStart() throws Exception {
        // With the network off, the record for the finished video must go into the
        // video_readRecode preference as JSON rather than to the portal.
        UserSteps.network(app, false);
        openOceanSong();
        assertTrue(app.until(() -> !pref("video_readRecode").equals(""), 10000));
        JSONObject queued = new JSONObject(pref("video_readRecode")).getJSONArray("item").getJSONObject(0);
        assertEquals("complete", queued.getString("mode"));
        assertTrue(portal.logs("animationwatchinglog").isEmpty());

        // Restarting from the launcher with the network on must send the queued record once,
        // tagged video_readRecode, and then empty the preference.
        UserSteps.closeAll(app);
        UserSteps.network(app, true);
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> portal.logs("animationwatchinglog").size() == 1, 3000));
        assertEquals("video_readRecode", portal.logs("animationwatchinglog").get(0).getString("recode_type"));
        assertTrue(app.until(() -> pref("video_readRecode").equals(""), 2000));
    }

    /**
     * Goes to the Downloads tab, picks its video list, taps the first row of the fragment's static
     * listview, and waits up to 3 s for ReadingActivity.
     */
    private void openOceanSong() {
        UserSteps.tab(app, R.id.navigation_Download);
        click(app, R.id.top_video);
        UserSteps.tapRow(Down_videoFragment.listview, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        UserSteps.settle(app);
    }
}
