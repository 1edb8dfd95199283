/*
 * Each test logs into the app through AppDriver, then follows a portal download link on
 * homeFragment.webView. It checks what reached the disk cache, the preferences, the portal's
 * request logs and the screen's dialogs and toasts. Failure cases bend the portal with stall,
 * halfZips, setUpdateDate or setBookField. Each test that does so restores the portal in a finally
 * block, because one static Portal serves the whole class. Counts are read before acting, so the
 * asserts compare differences and are not thrown off by earlier tests.
 */
package com.quavevik.highlightslibrarychina;

import static com.quavevik.highlightslibrarychina.UserSteps.ASSIGN_7301;
import static com.quavevik.highlightslibrarychina.UserSteps.ASSIGN_7302;
import static com.quavevik.highlightslibrarychina.UserSteps.BOOK_5101;
import static com.quavevik.highlightslibrarychina.UserSteps.BOOK_5102;
import static com.quavevik.highlightslibrarychina.UserSteps.BOOK_5103;
import static com.quavevik.highlightslibrarychina.UserSteps.VIDEO_6101;
import static com.quavevik.highlightslibrarychina.UserSteps.VIDEO_6102;
import static com.quavevik.highlightslibrarychina.UserSteps.cache;
import static com.quavevik.highlightslibrarychina.UserSteps.download;
import static com.quavevik.highlightslibrarychina.UserSteps.link;
import static com.quavevik.highlightslibrarychina.UserSteps.logIn;
import static com.quavevik.highlightslibrarychina.UserSteps.message;
import static com.quavevik.highlightslibrarychina.UserSteps.pref;
import static com.quavevik.highlightslibrarychina.UserSteps.tapDialog;
import static com.quavevik.highlightslibrarychina.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.widget.CCAlertDownload;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs 7 to 9: a portal page's download link, played through MainActivity.webViewClient. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The same static Portal is registered both as a class rule and as a per-test rule.
     */
    @ClassRule @Rule
    public static final Portal portal = new Portal();

    @Test
    public void bookLinkFetchesTheBookAndRegistersIt() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5101);
        File book = cache("Highlights/TheLostKite");
        // The wait ends once the last quiz image and the sync text both exist, because the asserts
        // below read them; 2000 ms of app time is 20 AppDriver steps.
        assertTrue(app.until(() -> new File(book, "quiz/q3.png").exists() && !pref().getString("TheLostKitesync", "").isEmpty(), 2000));

        // The progress dialog must have shown the book's name and already be closed.
        assertEquals("TheLostKite", progressDialogShown());
        assertTrue(new File(book, "TheLostKite.mp3").length() > 0);
        for (int page = 1; page <= 3; page++) assertTrue(new File(book, page + ".svg").exists());
        // The page archive must not be left beside the svg pages.
        assertFalse(new File(book, "svgForMobile.zip").exists());
        // Code lists end each entry with a comma, hence "5101,".
        assertEquals("5101,", pref().getString("bookcode", ""));
        // Book records join their fields with ",/".
        assertTrue(pref().getString("5101", "").startsWith("TheLostKite,/1,/D,/Fiction,/"));
        assertTrue(pref().getString("quiz_5101", "").contains("Tom has a @ kite."));
        assertTrue(pref().getString("TheLostKitesync", "").contains("Tom has a red kite."));
        JSONObject item = portal.lastItem("bookdownloadlog");
        assertEquals("5101", item.getString("project_sn"));
        assertEquals("download", item.getString("action_type"));
        assertEquals("1", item.getString("reading_type"));
    }

    @Test
    public void linkToABookAlreadyHeldAsksBeforeDownloadingAgain() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5103);
        // Baselines taken now, so the asserts below measure only what the second link causes.
        int asked = portal.logs("getcontentsinfo").size();
        int logs = portal.logs("bookdownloadlog").size();

        link(homeFragment.webView, AShared.getInstance().baseUrl_App + BOOK_5103);
        assertEquals(text(app, R.string.bookdown_re_down), message(app.dialog()));
        // Answering No must leave the details request count unchanged.
        tapDialog(app, R.id.dlg_no);
        app.run(500);
        assertEquals(asked, portal.logs("getcontentsinfo").size());

        link(homeFragment.webView, AShared.getInstance().baseUrl_App + BOOK_5103);
        tapDialog(app, R.id.dlg_yes);
        // Answering Yes fetches the book again: one more log entry, one more details request, and
        // the code is still listed once.
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 20000));
        assertEquals(asked + 1, portal.logs("getcontentsinfo").size());
        assertEquals("5103,", pref().getString("bookcode", ""));
    }

    @Test
    public void videoAlreadyHeldIsDownloadedAgainBesideALongerCodeEndingWithItsOwn() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, VIDEO_6101);
        // A longer code ending in 6101 is held ahead of it; after the re-download, both codes must
        // remain, each once, in the same order.
        DownloadsTabTest.heldFirst("videoCode", "video_", "6101", "16101", "Sea Song");

        int logs = portal.logs("bookdownloadlog").size();
        link(homeFragment.webView, AShared.getInstance().baseUrl_App + VIDEO_6101);
        tapDialog(app, R.id.dlg_yes);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 20000));
        assertEquals("16101,6101,", pref().getString("videoCode", ""));
    }

    @Test
    public void assignmentLinkFetchesTheBookIntoTheAssignmentFolder() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, ASSIGN_7301);
        // Assignments go under Highlights/Assignment, and nothing may land in the plain book
        // folder.
        File book = cache("Highlights/Assignment/FrogsAtNight");
        assertTrue(app.until(() -> new File(book, "quiz/q1-1.png").exists(), 2000));

        assertEquals("7301", portal.last("assignmentdetailinfo").getString("sTRecommendedCd"));
        assertTrue(new File(book, "FrogsAtNight.mp3").length() > 0);
        assertTrue(new File(book, "4.svg").exists());
        assertFalse(cache("Highlights/FrogsAtNight").exists());
        assertEquals("5102_7301,", pref().getString("AssignCode", ""));
        // Fields 0, 12 and 16 of the ",/"-split record are the title, the assignment code and the
        // end date.
        String[] record = pref().getString("assign_5102_7301", "").split(",/");
        assertEquals("FrogsAtNight", record[0]);
        assertEquals("7301", record[12]);
        assertEquals("2099-12-31", record[16]);
        assertEquals("7301", HighlightsUtils.TrecommendCd);
        // Assignments are logged with reading type 2, and books with 1.
        assertEquals("2", portal.lastItem("bookdownloadlog").getString("reading_type"));
    }

    @Test
    public void anAssignmentWhoseTitleHoldsAOneGetsItsOwnThumbnail() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        // A "1" in the title is the case under test; the finally block puts back the title the
        // other tests expect.
        portal.setBookField("5103", "orig_subject", "Moon1Garden");
        try {
            download(app, portal, ASSIGN_7302);
        } finally {
            portal.setBookField("5103", "orig_subject", "MoonGarden");
        }
        // The thumbnail file is named after the title, in the app's files directory.
        assertTrue("the thumbnail the list shows is empty", new File(app.current.getFilesDir(), "Moon1Garden.png").length() > 0);
    }

    @Test
    public void videoLinkFetchesTheVideoAndItsThumbnail() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, VIDEO_6101);
        File thumbnail = new File(app.current.getFilesDir(), "ocean_song.png");
        assertTrue(app.until(thumbnail::exists, 2000));

        assertEquals("Ocean Song", progressDialogShown());
        assertTrue(cache("Highlights/video/ocean_song/ocean_song.mp4").length() > 0);
        assertEquals("6101,", pref().getString("videoCode", ""));
        String[] record = pref().getString("video_6101", "").split(",/");
        assertEquals("Ocean Song", record[0]);
        // Field 6 holds the file name that the folder and thumbnail also use.
        assertEquals("ocean_song", record[6]);
        assertEquals("6", record[7]);
        JSONObject item = portal.lastItem("bookdownloadlog");
        assertEquals("6101", item.getString("animation_sn"));
        // A video's log entry names it by animation_sn, with content type 2.
        assertEquals("2", item.getString("content_type"));
    }

    @Test
    public void aQuizRequestWithNoReplyLeavesNoWaitDialog() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        int asked = portal.logs("getcontentsinfo").size();
        link(homeFragment.webView, AShared.getInstance().baseUrl_App + BOOK_5102);
        // the book's details have come back; the portal stops answering before the quiz is asked for
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((portal.logs("getcontentsinfo").size() == asked || tasks.getActiveCount() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Points the app's API base at a local port with no server, so the quiz request gets no
        // reply.
        AShared.getInstance().baseUrl = "http://127.0.0.1:1/api/app/";

        app.run(3000);
        assertEquals(asked + 1, portal.logs("getcontentsinfo").size());
        // No wait dialog may be left open, and nothing may be registered.
        assertNull(app.dialog());
        assertEquals("", pref().getString("bookcode", ""));
    }

    @Test
    public void aQuizWhoseImageCannotBeFetchedIsNotSavedAndTheBookNotFetched() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        int quizzes = portal.logs("getquizcontent").size();
        // q3.png is stalled for this test; stall(null, 0) lifts it in finally.
        portal.stall("q3.png", 1);
        try {
            link(homeFragment.webView, AShared.getInstance().baseUrl_App + BOOK_5101);
            assertTrue(app.until(() -> app.saw("toast: " + text(app, R.string.bookdown_fail)), 5000));
            // An extra second after the toast lets any late effect show before the asserts.
            app.run(1000);
        } finally {
            portal.stall(null, 0);
        }
        // Exactly one quiz request, no saved quiz, and no progress dialog ever shown.
        assertEquals(quizzes + 1, portal.logs("getquizcontent").size());
        assertEquals("", pref().getString("quiz_5101", ""));
        assertNull(progressDialogShown());
    }

    @Test
    public void aBookOrVideoWhoseDetailsLackAFieldIsNotDownloaded() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        int asked = portal.logs("getcontentsinfo").size() + portal.logs("animationcontentinfo").size();
        // With the update dates cleared, the details of one book and one video lack a field;
        // finally restores them.
        portal.setUpdateDate("5101", null);
        portal.setUpdateDate("6101", null);
        try {
            link(homeFragment.webView, AShared.getInstance().baseUrl_App + BOOK_5101);
            link(homeFragment.webView, AShared.getInstance().baseUrl_App + VIDEO_6101);
            // Waits until both details requests are logged, asked + 2, then runs one more second.
            assertTrue(app.until(() -> portal.logs("getcontentsinfo").size() + portal.logs("animationcontentinfo").size() == asked + 2, 3000));
            app.run(1000);
        } finally {
            portal.setUpdateDate("5101", "2024-03-01 09:00:00");
            portal.setUpdateDate("6101", "2024-03-05 10:00:00");
        }
        assertNull(app.dialog());
        assertNull(progressDialogShown());
        // Joining both lists checks in one assert that both are empty.
        assertEquals("", pref().getString("bookcode", "") + pref().getString("videoCode", ""));
    }

    @Test
    public void anAssignmentWhoseZipComesCutIsNotRegistered() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        portal.halfZips(true);
        try {
            // A cut zip must fail the assignment's download with the failure toast.
            downloadFails(app, ASSIGN_7301);
        } finally {
            portal.halfZips(false);
        }
        assertEquals("", pref().getString("AssignCode", ""));
        // The assignment folder must not survive the failure.
        assertFalse(cache("Highlights/Assignment/FrogsAtNight").exists());
    }

    @Test
    public void aStalledFileFailsItsDownloadAndAStalledThumbnailIsLeftOut() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        // Each pair is a link and a file that its download cannot go on without.
        String[][] links = {{BOOK_5101, "TheLostKite.mp3"}, {ASSIGN_7301, "FrogsAtNight.mp3"}, {VIDEO_6101, "ocean_song.mp4"}, {BOOK_5103, "q4.png"}};
        try {
            for (String[] link : links) {
                portal.stall(link[1], 600);
                downloadFails(app, link[0]);
            }
        } finally {
            portal.stall(null, 0);
        }
        // None of the failed downloads may be registered under any list.
        assertEquals("", pref().getString("bookcode", "") + pref().getString("AssignCode", "") + pref().getString("videoCode", ""));

        // a thumbnail is only the list's picture: the download goes on without it
        String[][] thumbnails = {{BOOK_5102, "5102.png"}, {ASSIGN_7302, "5103.png"}, {VIDEO_6102, "rain_dance_s.png"}};
        try {
            for (String[] link : thumbnails) {
                portal.stall(link[1], 600);
                // download is expected to complete here even with the thumbnail stalled.
                download(app, portal, link[0]);
            }
        } finally {
            portal.stall(null, 0);
        }
    }

    /** Follows a download link on the home page; waits until the download has failed: its toast shown, no dialog left. */
    private static void downloadFails(AppDriver app, String path) {
        // Counted before the link, so the wait only ends on a new toast.
        int toasts = ShadowToast.shownToastCount();
        link(homeFragment.webView, AShared.getInstance().baseUrl_App + path);
        // The path is the assert message; 10000 ms of app time is 100 steps.
        assertTrue(path, app.until(() -> ShadowToast.shownToastCount() > toasts && app.dialog() == null, 10000));
        assertEquals(text(app, R.string.bookdown_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The name the download's progress dialog showed; the dialog must be gone by now. */
    static String progressDialogShown() {
        // Shown dialogs include dismissed ones, so the first CCAlertDownload found is the
        // download's; null means none was ever shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CCAlertDownload) {
                assertFalse(dialog.isShowing());
                return ((TextView) dialog.findViewById(R.id.dlg_filename)).getText().toString();
            }
        }
        return null;
    }
}
