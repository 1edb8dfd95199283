/*
 * Exercises ReadingActivity for downloaded books and assignments under Robolectric. Each test
 * opens a reading from the Downloads tab and settles it, then presses the media controller
 * buttons, drags the seek bar, and waits on the driver's clock. The seek bar is read on a 0-100
 * scale of the 9 s book, and the clock as "mm:ss" text. A reading record is queued under
 * book_readRecode as an item array, sent to the portal as a bookquizlog, and the pref is then
 * emptied. Assertions look at the pager, the bar, the queue, the portal logs and how often a
 * dialog was shown.
 */
package com.quavevik.highlightslibrarychina;

import static com.quavevik.highlightslibrarychina.UserSteps.click;
import static com.quavevik.highlightslibrarychina.UserSteps.pref;
import static com.quavevik.highlightslibrarychina.UserSteps.text;
import static com.quavevik.highlightslibrarychina.UserSteps.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.quavevik.highlightslibrarychina.fragments.Down_booksFragment;
import com.quavevik.highlightslibrarychina.fragments.newReadingFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Job 11: a downloaded book or assignment opened from the Downloads tab is read in ReadingActivity
 * (newReadingFragment). The Lost Kite (5101) lasts 9 s: sentences 1-2 on page 1, 3-4 on page 2
 * (from 3.0 s), 5-6 on page 3 (from 6.0 s).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /** A portal of its own for each test: its logs and state start empty. */
    @Rule
    public final Portal portal = new Portal();
    AppDriver app;

    @Before
    public void logIn() throws Exception {
        app = UserSteps.logIn("pupil1", "read123");
    }

    @After
    public void leave() {
        UserSteps.closeAll(app);
    }

    @Test
    public void aBookTurnsItsPagesWithTheAudioAndOffersTheQuizAtTheEnd() throws Exception {
        openTheLostKite();
        // Page 2 begins at 3.0 s. 3.0 of 9 s is 33.3 on the bar, so the bar reads at least 33 once
        // the pager reaches index 1.
        assertTrue(app.until(() -> pager().getCurrentItem() == 1, 6000));
        assertTrue("page 2 opens with sentence 3, at 3.0 s of 9", seekBar().getProgress() >= 33);

        // Playback runs to the end by itself within 10 s, and the quiz offer is shown once.
        assertTrue(app.until(() -> UserSteps.shown(text(app, R.string.quiz_now)) == 1, 10000));
        // At the end the record is queued with mode last_page_proc for project 5101. It is not
        // sent while the offer is open.
        JSONObject queued = new JSONObject(pref("book_readRecode")).getJSONArray("item").getJSONObject(0);
        assertEquals("last_page_proc", queued.getString("mode"));
        assertEquals("5101", queued.getString("project_sn"));
        assertTrue(portal.logs("bookquizlog").isEmpty());

        // Declining and tapping back finishes the reader. The queued record is then sent once and
        // the queue pref is emptied.
        UserSteps.tapDialog(app, R.id.dlg_second);
        click(app, R.id.vfbackbtn);
        assertTrue(app.current.isFinishing());
        assertTrue(app.until(() -> portal.logs("bookquizlog").size() == 1, 3000));
        assertEquals("last_page_proc", portal.logs("bookquizlog").get(0).getJSONArray("item").getJSONObject(0).getString("mode"));
        assertTrue(app.until(() -> pref("book_readRecode").equals(""), 2000));
        // the reader's sync thread ends with it
        Field sync = newReadingFragment.class.getDeclaredField("syncThread");
        sync.setAccessible(true);
        Thread ticks = (Thread) sync.get(newReadingFragment.getInstance());
        UserSteps.settle(app);
        assertTrue(app.until(() -> !ticks.isAlive(), 1000));
    }

    @Test
    public void leavingBeforeTheEndSendsHowFarTheReadingGot() throws Exception {
        openTheLostKite();
        // 40 on the bar is 3.6 s, inside page 2. Pausing keeps playback from moving past it before
        // back is pressed.
        assertTrue(app.until(() -> seekBar().getProgress() >= 40, 6000));
        click(app, R.id.mediacontroller_play_pause);
        click(app, R.id.vfbackbtn);
        UserSteps.settle(app);

        assertTrue(app.until(() -> portal.logs("bookquizlog").size() == 1, 3000));
        JSONObject sent = portal.logs("bookquizlog").get(0).getJSONArray("item").getJSONObject(0);
        assertEquals("middle_page_proc", sent.getString("mode"));
        // Leaving mid-book sends middle_page_proc with page_num "1", the pager index of page 2,
        // out of 3 pages.
        assertEquals("1", sent.getString("page_num"));
        assertEquals("3", sent.getString("totalPageNum"));
    }

    @Test
    public void leavingBeforeTheAudioStartsLeavesTheBookSilentAndUnread() throws Exception {
        openTheLostKite();
        // Back is pressed straight after opening, before the audio has begun.
        click(app, R.id.vfbackbtn);
        UserSteps.settle(app);
        // the reader's start, 2 s after it opened, must not play the book it has left: 9 s on, that
        // playing would end and record the book as read
        app.run(12000);
        // Twelve seconds on, neither the portal nor the queue holds a record.
        assertTrue(portal.logs("bookquizlog").isEmpty());
        assertEquals("", pref("book_readRecode"));
    }

    @Test
    public void playPauseSeekBarAndPageButtonsMoveTheReading() throws Exception {
        openTheLostKite();
        // Above 5, playback has started, at about 0.45 s.
        assertTrue(app.until(() -> seekBar().getProgress() > 5, 5000));
        click(app, R.id.mediacontroller_play_pause);
        // While paused, the bar does not move over a full second.
        int paused = seekBar().getProgress();
        app.run(1000);
        assertEquals(paused, seekBar().getProgress());

        // 0.7 of the track is 6.3 s, shown as 00:06.
        UserSteps.drag(seekBar(), 0.7f);
        assertTrue(app.until(() -> time(app).equals("00:06"), 1500));
        // Forward turns the pager to index 1 and the clock to 3.0 s. Backward then turns to index
        // 0 and 0.0 s.
        click(app, R.id.mediacontroller_forward);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(app.until(() -> time(app).equals("00:03"), 1500));
        click(app, R.id.mediacontroller_backward);
        assertEquals(0, pager().getCurrentItem());
        assertTrue(app.until(() -> time(app).equals("00:00"), 1500));

        // Play resumes from 00:00 and reaches 00:01 within 2.5 s.
        click(app, R.id.mediacontroller_play_pause);
        assertTrue(app.until(() -> time(app).equals("00:01"), 2500));
    }

    @Test
    public void theSpeedBarPlaysFaster() throws Exception {
        openTheLostKite();
        click(app, R.id.playbackspeed);
        // The speed button shows the speed bar. Dragging to its far end picks the fastest speed.
        assertEquals(View.VISIBLE, app.current.findViewById(R.id.speed_seek).getVisibility());
        UserSteps.drag(app.current.findViewById(R.id.speed_seek), 1f);
        assertTrue(app.until(() -> seekBar().getProgress() > 0, 5000));

        // Pausing gives a steady baseline. The second tap plays on at the chosen speed for the
        // measured stretch.
        click(app, R.id.mediacontroller_play_pause);
        int before = seekBar().getProgress();
        click(app, R.id.mediacontroller_play_pause);
        app.run(4500);
        click(app, R.id.mediacontroller_play_pause);
        // 4.6 s (the tap's step and the wait) at 1.1 play 5.06 s of the 9: 56 on the bar, 51 at normal speed
        assertTrue(seekBar().getProgress() - before >= 54);
    }

    @Test
    public void sentenceRepeatPlaysTheSentenceAgain() throws Exception {
        openTheLostKite();
        assertTrue(app.until(() -> seekBar().getProgress() > 0, 5000));
        click(app, R.id.mediacontroller_play_pause);
        click(app, R.id.mediacontroller_forward);
        // With playback paused at sentence 3, the repeat button turns on sentence repeat and says
        // so in a toast.
        click(app, R.id.mediacontroller_repeate);
        assertTrue(app.saw("toast: " + text(app, R.string.sentence_start)));

        click(app, R.id.mediacontroller_play_pause);
        // sentence 3 (3.0-4.5 s) plays, then starts again
        assertTrue(app.until(() -> time(app).equals("00:04"), 3000));
        assertTrue(app.until(() -> time(app).equals("00:03"), 3000));
        // The repeat stays within page 2.
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void repeatAllStartsTheBookAgainFromTheFirstPage() throws Exception {
        openTheLostKite();
        // Repeat-all is switched on before the jump to 0.8 of the track, which is 7.2 s.
        click(app, R.id.mediacontroller_allrepeate);
        assertTrue(app.saw("toast: " + text(app, R.string.sentence_all_start)));
        UserSteps.drag(seekBar(), 0.8f);

        assertTrue(app.until(() -> UserSteps.shown(text(app, R.string.quiz_now)) == 1, 6000));
        // After the end the offer still appears, and playback starts over. Under 30 on the bar is
        // under 2.7 s, still page 1.
        assertTrue(app.until(() -> seekBar().getProgress() > 0 && seekBar().getProgress() < 30, 3000));
        assertEquals(0, pager().getCurrentItem());
        assertTrue(app.until(() -> pager().getCurrentItem() == 1, 5000));
    }

    @Test
    public void soundAutoScrollAndRatioButtons() throws Exception {
        openTheLostKite();
        AudioManager audio = (AudioManager) app.current.getSystemService(AudioManager.class);
        // The sound button mutes from 5 to 0. A second tap restores the earlier 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(app, R.id.mediacontroller_sound);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(app, R.id.mediacontroller_sound);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View box = app.current.findViewById(R.id.video_root);
        int width = app.current.getResources().getDisplayMetrics().widthPixels;
        // Auto-scroll makes the page box as tall as the screen is wide and hides the video view's
        // parent.
        click(app, R.id.mediacontroller_auto_scroll);
        assertEquals(width, box.getLayoutParams().height);
        assertEquals(View.INVISIBLE, app.current.findViewById(R.id.video_view_parent).getVisibility());
        // the ratio button lays the page box out again for the orientation: portrait here
        click(app, R.id.mediacontroller_ratio);
        assertEquals(1920, box.getLayoutParams().height);
    }

    @Test
    public void aTapOnAPageShowsOrHidesTheControls() throws Exception {
        openTheLostKite();
        View controls = app.current.findViewById(R.id.mediacontroller);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Each tap on the page's web view toggles the controls. run(400) lets the toggle finish
        // before visibility is read.
        UserSteps.tap(newReadingFragment.getInstance().webView);
        app.run(400);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        UserSteps.tap(newReadingFragment.getInstance().webView);
        app.run(400);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void playingAgainAfterTheEndEndsOnce() throws Exception {
        openTheLostKite();
        // The first reading is played to the end, and dlg_second declines its offer.
        UserSteps.drag(seekBar(), 0.8f);
        assertTrue(app.until(() -> app.dialog() != null, 6000));
        UserSteps.tapDialog(app, R.id.dlg_second);

        click(app, R.id.mediacontroller_play_pause);
        UserSteps.drag(seekBar(), 0.8f);
        // the player of the first reading must not run on from 0 and end a second time
        app.run(11000);
        // Exactly two offers over 11 s means each playing ended once.
        assertEquals(2, UserSteps.shown(text(app, R.string.quiz_now)));
    }

    @Test
    public void anAssignmentWithoutAQuizOffersToReadItAgain() throws Exception {
        // Assignment 7302 is book 5103 under the title MoonGarden. At its end, assgin_has_quiz is
        // shown and never quiz_now.
        downloadAssignment(UserSteps.ASSIGN_7302, "MoonGarden");
        openAssignment();
        assertTrue(app.until(() -> UserSteps.shown(text(app, R.string.assgin_has_quiz)) == 1, 10000));
        assertEquals(0, UserSteps.shown(text(app, R.string.quiz_now)));
    }

    @Test
    public void anAssignmentWhoseQuizIsDoneSaysSoAtTheEnd() throws Exception {
        // Assignment 7301 is book 5102, the quiz book, so its end offers the quiz.
        downloadAssignment(UserSteps.ASSIGN_7301, "FrogsAtNight");
        openAssignment();
        UserSteps.drag(seekBar(), 0.8f);
        assertTrue(app.until(() -> app.dialog() != null, 6000));
        UserSteps.tapDialog(app, R.id.dlg_first);
        assertTrue(app.until(() -> app.onScreen(QuizActivity.class), 2000));
        UserSteps.settle(app);
        click(app, R.id.quiz_btn_start);
        // Choice 1 for each question finishes the quiz. The score itself is not checked here.
        for (int i = 0; i < 5; i++) click(app, R.id.quiz_choice1);
        // the portal now has the quiz done, and tells the app when the assignment is opened again
        assertTrue(app.until(() -> portal.logs("bookquizlog").size() == 1, 3000));
        click(app, R.id.quiz_btn_end);
        UserSteps.settle(app);

        // Reopening the same assignment and playing it to the end now shows quiz_complete, and
        // dlg_ok closes the reader.
        openAssignment();
        UserSteps.drag(seekBar(), 0.8f);
        assertTrue(app.until(() -> UserSteps.shown(text(app, R.string.quiz_complete)) == 1, 6000));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void readingOfflineIsQueuedAndSentWhenBackOnline() throws Exception {
        // The network goes off only after the download, so the reading is the only thing done
        // offline.
        UserSteps.download(app, UserSteps.BOOK_5101, () -> !pref("TheLostKitesync").isEmpty());
        UserSteps.network(app, false);
        UserSteps.tab(app, R.id.navigation_Download);
        UserSteps.tapRow(Down_booksFragment.listview, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        UserSteps.settle(app);
        UserSteps.drag(seekBar(), 0.8f);

        assertTrue(app.until(() -> UserSteps.shown(text(app, R.string.quiz_now)) == 1, 6000));
        JSONObject queued = new JSONObject(pref("book_readRecode")).getJSONArray("item").getJSONObject(0);
        // Offline, the queued item carries online_yn "N" at its top level.
        assertEquals("N", queued.getString("online_yn"));
        UserSteps.tapDialog(app, R.id.dlg_second);
        click(app, R.id.vfbackbtn);
        // Half a second with no network leaves the portal without a log.
        app.run(500);
        assertTrue(portal.logs("bookquizlog").isEmpty());

        UserSteps.settle(app);
        UserSteps.network(app, true);
        // Tapping Home after the network returns sends the queued record unchanged and empties the
        // queue.
        UserSteps.tab(app, R.id.navigation_home);
        assertTrue(app.until(() -> portal.logs("bookquizlog").size() == 1, 3000));
        assertEquals("N", portal.logs("bookquizlog").get(0).getJSONArray("item").getJSONObject(0).getString("online_yn"));
        assertTrue(app.until(() -> pref("book_readRecode").equals(""), 2000));
    }

    private void openTheLostKite() {
        // The download waits for the TheLostKitesync pref. Row 0 of the Downloads list is then
        // opened.
        UserSteps.download(app, UserSteps.BOOK_5101, () -> !pref("TheLostKitesync").isEmpty());
        UserSteps.tab(app, R.id.navigation_Download);
        UserSteps.tapRow(Down_booksFragment.listview, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        UserSteps.settle(app);
    }

    private void downloadAssignment(String path, String title) {
        // The wait is on the pref named title + "sync", e.g. "MoonGardensync". top_Assignment then
        // switches to the assignment list.
        UserSteps.download(app, path, () -> !pref(title + "sync").isEmpty());
        UserSteps.tab(app, R.id.navigation_Download);
        click(app, R.id.top_Assignment);
    }

    private void openAssignment() {
        UserSteps.tapRow(app.current.findViewById(R.id.down_assignment_list), 0);
        // The not-finishing check stops a reader that is still closing from an earlier opening
        // from passing the wait.
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class) && !app.current.isFinishing(), 3000));
        UserSteps.settle(app);
    }

    private ViewPager pager() {
        // Looked up again on each call, because app.current changes between screens.
        return app.current.findViewById(R.id.view_pager);
    }

    private SeekBar seekBar() {
        return app.current.findViewById(R.id.mediacontroller_seekbar);
    }
}
