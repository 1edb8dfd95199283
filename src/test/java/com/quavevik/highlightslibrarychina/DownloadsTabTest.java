/*
 * Drives the Downloads tab under Robolectric the way a user would. Each test logs in, downloads
 * items from the Portal, opens the tab with openDownloads or tab, and then reads and taps the real
 * list rows. Rows are read by child index. For that reason, shown waits until the list belongs to
 * the current activity and every adapter item has a view before any row is looked at. Stored
 * records are strings split on ",/" and code lists are comma-ended, for example "25103,5103,".
 * heldFirst edits them directly to place a second item, whose code ends with the tested one's,
 * ahead of it in the list.
 */
package com.quavevik.highlightslibrarychina;

import static com.quavevik.highlightslibrarychina.UserSteps.ASSIGN_7301;
import static com.quavevik.highlightslibrarychina.UserSteps.BOOK_5101;
import static com.quavevik.highlightslibrarychina.UserSteps.BOOK_5103;
import static com.quavevik.highlightslibrarychina.UserSteps.VIDEO_6101;
import static com.quavevik.highlightslibrarychina.UserSteps.VIDEO_6102;
import static com.quavevik.highlightslibrarychina.UserSteps.cache;
import static com.quavevik.highlightslibrarychina.UserSteps.download;
import static com.quavevik.highlightslibrarychina.UserSteps.logIn;
import static com.quavevik.highlightslibrarychina.UserSteps.message;
import static com.quavevik.highlightslibrarychina.UserSteps.pref;
import static com.quavevik.highlightslibrarychina.UserSteps.tapDialog;
import static com.quavevik.highlightslibrarychina.UserSteps.tapRow;
import static com.quavevik.highlightslibrarychina.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.Down_assginmentFragment;
import com.quavevik.highlightslibrarychina.fragments.Down_booksFragment;
import com.quavevik.highlightslibrarychina.fragments.Down_videoFragment;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** Job 10: the Downloads tab's Books, Video and Assignment lists, used through their own views. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
    /**
     * One static Portal serves as both class rule and test rule, so every test talks to the same
     * instance. That is why the test that changes an update date puts it back in a finally block.
     */
    @ClassRule @Rule
    public static final Portal portal = new Portal();

    /**
     * Row 0 is the first download, TheLostKite. Its valid-until label is the download date from
     * field 11 of the 5101 record plus seven days. Tapping row 1 must send that row's own
     * project_sn in the update check and leave TrecommendCd empty, since a plain book carries no
     * assignment code.
     */
    @Test
    public void booksListShowsEachBookHeldAndOpensTheOneTappedWhenCurrent() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5101);
        download(app, portal, BOOK_5103);
        ListView list = openDownloads(app);

        assertEquals(2, list.getCount());
        assertRow(list, 0, "TheLostKite", "Fiction | Friendship | Lv1", "Valid until: " + weekAfter(record("5101")[11]));
        assertEquals("MoonGarden", row(list, 1, R.id.content_title));

        tapRow(list, 1);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        assertEquals("5103", portal.last("bookupdatecheck").getString("project_sn"));
        assertEquals("MoonGarden", pref().getString("title", ""));
        assertEquals("5103", HighlightsUtils.project_sn);
        assertEquals("", HighlightsUtils.TrecommendCd);
    }

    /**
     * A video record keeps its download date in field 4 of video_6101. After the tap, the update
     * check carries animation_sn, the active tab is recorded as video, and the video's index key
     * and sn are stored before the reader opens.
     */
    @Test
    public void videoListShowsTheVideoAndOpensItWhenCurrent() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, VIDEO_6101);
        openDownloads(app);
        ListView list = tab(app, R.id.top_video, () -> Down_videoFragment.listview);

        assertRow(list, 0, "Ocean Song", "Song | Music", "Valid until: " + weekAfter(pref().getString("video_6101", "").split(",/")[4]));
        tapRow(list, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        assertEquals("6101", portal.last("animationupdatecheck").getString("animation_sn"));
        assertEquals("video", DownloadFragment.activeTab);
        assertEquals("ocean_song", pref().getString("video_indexKey", ""));
        assertEquals("6101", HighlightsUtils.video_sn);
    }

    /**
     * The assignment record sits under assign_ plus the book code and assignment code (5102_7301),
     * with its download date in field 9. This list's label has no space after the colon. Opening
     * the assignment sends its code as TrecommendCd and stores it in HighlightsUtils.
     */
    @Test
    public void assignmentListShowsTheAssignmentAndOpensItWithItsCode() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, ASSIGN_7301);
        openDownloads(app);
        ListView list = tab(app, R.id.top_Assignment, () -> Down_assginmentFragment.listview);

        assertRow(list, 0, "FrogsAtNight", "Non-fiction | Animals | Lv2",
                "Valid until:" + weekAfter(pref().getString("assign_5102_7301", "").split(",/")[9]));
        tapRow(list, 0);
        assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        assertEquals("7301", portal.last("bookupdatecheck").getString("TrecommendCd"));
        assertEquals("7301", HighlightsUtils.TrecommendCd);
        assertEquals("FrogsAtNight", pref().getString("title", ""));
    }

    /**
     * The portal's update date for 5103 is set later than the one stored at download, so tapping
     * the book raises the quiz_not_exist dialog instead of opening it. KiteDays under 25103 is
     * held first, which puts MoonGarden at row 1. Confirming downloads the book again and writes
     * the new date into field 12. The code list keeps 5103 only once, behind 25103, and the next
     * tap opens the reader.
     */
    @Test
    public void bookUpdatedOnThePortalIsOfferedAgainInsteadOfOpened() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5103);
        portal.setUpdateDate("5103", "2024-05-01 09:00:00");
        heldFirst("bookcode", "", "5103", "25103", "KiteDays");
        try {
            ListView list = openDownloads(app);
            tapRow(list, 1);
            assertTrue(app.until(() -> text(app, R.string.quiz_not_exist).equals(message(app.dialog())), 3000));
            assertFalse(app.onScreen(ReadingActivity.class));

            // The log count is taken before OK so that exactly one new bookdownloadlog call can be
            // awaited.
            int logs = portal.logs("bookdownloadlog").size();
            tapDialog(app, R.id.dlg_ok);
            assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 20000));
            assertEquals("2024-05-01 09:00:00", record("5103")[12]);
            assertEquals("25103,5103,", pref().getString("bookcode", ""));
            tapRow(list, 1);
            assertTrue(app.until(() -> app.onScreen(ReadingActivity.class), 3000));
        } finally {
            // Restores the date the other tests download with, even when an assertion above has
            // failed.
            portal.setUpdateDate("5103", "2024-03-03 09:00:00");
        }
    }

    /**
     * After the portal withdraws 6102, tapping it offers deletion instead of playback. Confirming
     * sends one delete log with animation_sn and action_type "delete". It also removes 6102 from
     * videoCode and deletes the video's cache folder. Only the held-first Rain Song, under 16102,
     * is left in the list.
     */
    @Test
    public void videoWithdrawnFromThePortalIsDeleted() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, VIDEO_6102);
        portal.withdraw("6102");
        heldFirst("videoCode", "video_", "6102", "16102", "Rain Song");
        openDownloads(app);
        ListView list = tab(app, R.id.top_video, () -> Down_videoFragment.listview);

        // Row 1, because Rain Song under 16102 is listed ahead of the withdrawn video.
        tapRow(list, 1);
        assertTrue(app.until(() -> text(app, R.string.down_updatecheck_delete).equals(message(app.dialog())), 3000));
        int logs = portal.logs("bookdownloadlog").size();
        tapDialog(app, R.id.dlg_ok);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 2000));

        assertTrue(app.until(() -> titles(list).equals(List.of("Rain Song")), 500));
        assertEquals("16102,", pref().getString("videoCode", ""));
        assertFalse(cache("Highlights/video/rain_dance").exists());
        JSONObject item = portal.lastItem("bookdownloadlog");
        assertEquals("6102", item.getString("animation_sn"));
        assertEquals("delete", item.getString("action_type"));
    }

    /**
     * The taller screen gives all three rows a view, which the index-based row helpers need.
     * Delete mode shows the tick boxes. Ticking MoonGarden at row 2 and confirming removes its
     * code, its record and its folder, and sends one delete log for 5103. TheLostKite's files are
     * kept, and the list leaves delete mode with the ticks hidden.
     */
    @Test
    @Config(qualifiers = "h720dp") // a phone tall enough to list three books
    public void deleteModeRemovesOnlyTheTickedBook() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5101);
        download(app, portal, BOOK_5103);
        heldFirst("bookcode", "", "5103", "25103", "KiteDays");
        ListView list = openDownloads(app);

        DownloadFragment.btn_delete.performClick();
        assertTrue(app.until(() -> ticks(list, 2) == View.VISIBLE, 500));
        tapRow(list, 2);
        View delete = app.current.findViewById(R.id.btn_contents_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(text(app, R.string.down_delete_sub), message(app.dialog()));
        int logs = portal.logs("bookdownloadlog").size();
        tapDialog(app, R.id.dlg_yes);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 2000));

        assertTrue(app.until(() -> titles(list).equals(List.of("KiteDays", "TheLostKite")), 500));
        assertEquals(View.INVISIBLE, ticks(list, 0));
        assertEquals("25103,5101,", pref().getString("bookcode", ""));
        assertEquals("", pref().getString("5103", ""));
        assertFalse(cache("Highlights/MoonGarden").exists());
        assertTrue(cache("Highlights/TheLostKite/TheLostKite.mp3").exists());
        JSONObject item = portal.lastItem("bookdownloadlog");
        assertEquals("5103", item.getString("project_sn"));
        assertEquals("delete", item.getString("action_type"));
        // The queued delete log in book_deleteRecode is expected to end up empty once the portal
        // has received it.
        assertTrue(app.until(() -> pref().getString("book_deleteRecode", "").isEmpty(), 1000));
    }

    /**
     * The same flow as the book deletion, on the Assignment list with that list's own delete
     * button. The ticked assignment at row 1 goes, and FrogsAtDawn under 15102_7301 stays.
     */
    @Test
    public void deleteModeRemovesOnlyTheTickedAssignment() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, ASSIGN_7301);
        heldFirst("AssignCode", "assign_", "5102_7301", "15102_7301", "FrogsAtDawn");
        openDownloads(app);
        ListView list = tab(app, R.id.top_Assignment, () -> Down_assginmentFragment.listview);

        DownloadFragment.btn_delete.performClick();
        assertTrue(app.until(() -> ticks(list, 1) == View.VISIBLE, 500));
        tapRow(list, 1);
        app.current.findViewById(R.id.btn_contents_assgin_delete).performClick();
        tapDialog(app, R.id.dlg_yes);
        assertEquals("15102_7301,", pref().getString("AssignCode", ""));
        assertTrue(app.until(() -> titles(list).equals(List.of("FrogsAtDawn")), 500));
    }

    /**
     * Typing "moon" narrows the list to MoonGarden. Typing "zebra" hides the list and shows the
     * no-result layout, whose text ends with the query in quotes. Clearing the field brings both
     * books back, in the order they were downloaded, and shows the list again.
     */
    @Test
    public void searchShowsTheBooksWhoseTitleMatchesOrSaysNothingWasFound() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5101);
        download(app, portal, BOOK_5103);
        ListView list = openDownloads(app);
        EditText search = DownloadFragment.searchView.findViewById(R.id.search_src_text);

        type(app, search, "moon");
        assertTrue(app.until(() -> titles(list).equals(List.of("MoonGarden")), 1000));

        type(app, search, "zebra");
        assertTrue(app.until(() -> Down_booksFragment.noSearchLayout.getVisibility() == View.VISIBLE, 1000));
        assertFalse(list.isShown());
        assertEquals(text(app, R.string.down_layout_nofound) + " \"zebra\"", Down_booksFragment.no_search_text.getText().toString());

        search.setText("");
        assertTrue(app.until(() -> titles(list).equals(List.of("TheLostKite", "MoonGarden")), 1000));
        assertTrue(list.isShown());
    }

    /**
     * The book link is opened from the home web view, and the Downloads tab is tapped at once,
     * while the download is still running. The wait ends when the TheLostKitesync pref has a value
     * and no dialog is up. One more step runs before the list is read; by then it must show the
     * new book and hide the empty-content layout.
     */
    @Test
    public void aBookDownloadedWhileTheEmptyListIsShownAppearsInIt() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        UserSteps.link(homeFragment.webView, AShared.getInstance().baseUrl_App + BOOK_5101);
        app.current.findViewById(R.id.navigation_Download).performClick(); // the list opens empty, before the book is in
        assertTrue(app.until(() -> !pref("TheLostKitesync").isEmpty() && app.dialog() == null, 20000));
        app.step();
        ListView list = shown(app, () -> Down_booksFragment.listview);
        assertEquals(List.of("TheLostKite"), titles(list));
        assertFalse(Down_booksFragment.noContentLayout.isShown());
    }

    /**
     * With the book's mp3 deleted from the cache, tapping it raises bookdown_fail_new instead of
     * opening the reader. Confirming downloads the book again until the mp3 file exists once more.
     */
    @Test
    public void bookWhoseAudioIsMissingIsOfferedAgainInsteadOfOpened() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, BOOK_5101);
        File mp3 = cache("Highlights/TheLostKite/TheLostKite.mp3");
        assertTrue(mp3.delete());
        ListView list = openDownloads(app);

        tapRow(list, 0);
        assertTrue(app.until(() -> text(app, R.string.bookdown_fail_new).equals(message(app.dialog())), 3000));
        assertFalse(app.onScreen(ReadingActivity.class));
        tapDialog(app, R.id.dlg_ok);
        assertTrue(app.until(mp3::exists, 20000));
    }

    /**
     * For an assignment, the missing-audio path must ask assignmentdetailinfo once more. It must
     * put the mp3 back under Highlights/Assignment and not under the plain book folder
     * Highlights/FrogsAtNight. AssignCode keeps both codes, in their order.
     */
    @Test
    public void assignmentWhoseAudioIsMissingIsFetchedAgainAsTheAssignment() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, ASSIGN_7301);
        File mp3 = cache("Highlights/Assignment/FrogsAtNight/FrogsAtNight.mp3");
        assertTrue(mp3.delete());
        heldFirst("AssignCode", "assign_", "5102_7301", "15102_7301", "FrogsAtDawn");
        openDownloads(app);
        ListView list = tab(app, R.id.top_Assignment, () -> Down_assginmentFragment.listview);

        tapRow(list, 1);
        assertTrue(app.until(() -> text(app, R.string.bookdown_fail_new).equals(message(app.dialog())), 3000));
        int asked = portal.logs("assignmentdetailinfo").size();
        int logs = portal.logs("bookdownloadlog").size();
        tapDialog(app, R.id.dlg_ok);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 20000));

        assertEquals(asked + 1, portal.logs("assignmentdetailinfo").size());
        assertEquals("15102_7301,5102_7301,", pref().getString("AssignCode", ""));
        assertTrue(mp3.exists());
        assertFalse(cache("Highlights/FrogsAtNight").exists());
    }

    /**
     * Delete mode is entered on the Video list, then the Books tab and the Video tab are chosen
     * again. The rebuilt list must show the delete toggle off and the tick hidden.
     */
    @Test
    public void videoListComesBackOutOfDeleteMode() throws Exception {
        AppDriver app = logIn("pupil1", "read123");
        download(app, portal, VIDEO_6101);
        openDownloads(app);
        ListView list = tab(app, R.id.top_video, () -> Down_videoFragment.listview);
        DownloadFragment.btn_delete.performClick();
        assertTrue(app.until(() -> ticks(list, 0) == View.VISIBLE, 500));

        tab(app, R.id.top_books, () -> Down_booksFragment.listview);
        ListView again = tab(app, R.id.top_video, () -> Down_videoFragment.listview);
        assertFalse(DownloadFragment.btn_delete.isChecked());
        assertEquals(View.INVISIBLE, ticks(again, 0));
    }

    /**
     * The base URL is pointed at port 1 on the loopback address so that the portal gives no reply.
     * Uncaught exceptions from any thread are collected instead of ending the run, and the
     * previous handler is restored in finally. After a tap on a book and a tap on a video, neither
     * may open the reader. Both loading dialogs must be closed and listClick must be false again.
     */
    @Test
    public void withNoReplyFromThePortalABookOrAVideoTappedStaysInTheList() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AppDriver app = logIn("pupil1", "read123");
            download(app, portal, BOOK_5101);
            download(app, portal, VIDEO_6101);
            ListView books = openDownloads(app);
            AShared.getInstance().baseUrl = "http://127.0.0.1:1/api/app/";

            tapRow(books, 0);
            app.run(1000);
            ListView videos = tab(app, R.id.top_video, () -> Down_videoFragment.listview);
            tapRow(videos, 0);
            app.run(10000);

            assertTrue("the app crashed: " + crashes, crashes.isEmpty());
            assertFalse(app.onScreen(ReadingActivity.class));
            assertFalse(Down_booksFragment.mLoadingDialog.isShowing());
            assertFalse(Down_videoFragment.mLoadingDialog.isShowing());
            assertFalse(DownloadFragment.listClick);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    // ---- the tab's own views ----

    /** Taps the Downloads item of the bottom bar; the Books list comes first. */
    static ListView openDownloads(AppDriver app) {
        app.current.findViewById(R.id.navigation_Download).performClick();
        return shown(app, () -> Down_booksFragment.listview);
    }

    /** Taps one of the tab's Books / Video / Assignment buttons. */
    static ListView tab(AppDriver app, int button, Supplier<ListView> list) {
        app.current.findViewById(button).performClick();
        return shown(app, list);
    }

    /**
     * Polls for up to 2000 ms until several conditions hold together. The supplied static list
     * must be set and inflated by the current activity rather than an earlier one. It must be
     * attached and have one child view per adapter item. The supplier is called on every poll, so
     * a list that is only set later is still seen. The last check makes getChildAt(position) match
     * the adapter position in the helpers below.
     */
    private static ListView shown(AppDriver app, Supplier<ListView> list) {
        assertTrue(app.until(() -> list.get() != null && list.get().getContext() == app.current
                && list.get().isAttachedToWindow() && list.get().getChildCount() == list.get().getCount(), 2000));
        return list.get();
    }

    /** Types the text key by key into a cleared field. */
    static void type(AppDriver app, EditText field, String text) {
        // Clearing first leaves only the typed text in the field. One step after each append lets
        // whatever reacts to a text change run before the next key.
        field.setText("");
        for (char key : text.toCharArray()) {
            field.append(String.valueOf(key));
            app.step();
        }
    }

    /**
     * The child index equals the adapter position only while every row is on screen from the top,
     * which shown waits for.
     */
    static String row(ListView list, int position, int view) {
        return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
    }

    /** The titles of the rows on screen. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(row(list, i, R.id.content_title));
        return titles;
    }

    /** Whether the row's tick box is shown (delete mode). */
    static int ticks(ListView list, int position) {
        // Returns the visibility constant, to be compared with View.VISIBLE or View.INVISIBLE.
        return list.getChildAt(position).findViewById(R.id.delete_checkbox).getVisibility();
    }

    static void assertRow(ListView list, int position, String title, String info, String validUntil) {
        assertEquals(title, row(list, position, R.id.content_title));
        assertEquals(info, row(list, position, R.id.content_bookInfo));
        assertEquals(validUntil, row(list, position, R.id.content_valid_date));
    }

    /**
     * Another item is held and listed first, whose code ends with this one's (25103 and 5103): a
     * copy of this one's record with another title, under the longer code.
     */
    static void heldFirst(String codes, String recordKey, String code, String longerCode, String title) {
        // pref(key) yields the stored record. The copy keeps everything from the first ",/" on, so
        // only the title differs. For code 5103 with record "MoonGarden,/…" and bookcode "5103,",
        // the result is bookcode "25103,5103," and key 25103 holding "KiteDays,/…". commit writes
        // synchronously, so a list built next sees both values.
        String record = pref(recordKey + code);
        pref().edit().putString(codes, longerCode + "," + pref(codes))
                .putString(recordKey + longerCode, title + record.substring(record.indexOf(",/"))).commit();
    }

    static String[] record(String code) {
        // A missing key yields "", which splits into an array holding one empty string.
        return pref().getString(code, "").split(",/");
    }

    /** A download is kept 7 days; the lists print the date as year, day, month (user language EN). */
    static String weekAfter(String regDate) {
        // Only the first ten characters, the yyyy-MM-dd part of a stored date-time, are parsed.
        // They are moved seven days on and printed as yyyy-dd-MMM, so the day number comes before
        // the three-letter English month.
        return LocalDate.parse(regDate.substring(0, 10)).plusDays(7).format(DateTimeFormatter.ofPattern("yyyy-dd-MMM", Locale.ENGLISH));
    }
}
