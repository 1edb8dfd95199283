/*
 * Starts the app through LauncherActivity and checks where the start leads and what it sends to
 * the Portal. Stored users, queued logs and download records are prepared in SharedPreferences
 * beforehand. Each test builds its state with UserSteps, starts an AppDriver with the launcher
 * intent or a sign-in link, and waits with until for a screen, a dialog text or a portal log. The
 * @Before step fixes the portal version at the one the tests treat as current, so only the tests
 * that raise it see an update alert. The helpers at the end write records in the ",/" layout the
 * downloads use, with the download date at field 11 for a book and at field 9 for an assignment.
 */
package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.baidu.android.pushservice.PushManager;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.Security;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @ClassRule @Rule
    public static final Portal portal = new Portal();

    /**
     * Each test starts from portal version 1.0.12; the update tests raise it afterwards.
     */
    @Before
    public void currentVersion() {
        portal.setVersion("1.0.12");
    }

    @Test
    public void launcherIntentWithNoUserStoredLandsOnLogin() throws Exception {
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
    }

    /**
     * 1.1 has one digit group fewer than 1.0.12, yet it must still count as newer. Confirming the
     * alert sends a store intent for this package outside the app and finishes the launcher.
     */
    @Test
    public void newerAppOnThePortalAsksForTheUpdate() throws Exception {
        UserSteps.usedBefore();
        portal.setVersion("1.1"); // newer than 1.0.12, with fewer digits
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.saw("A new version of the app is available"), 10000));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        app.step();
        assertEquals(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID), app.lastOutside.getData());
        assertTrue(app.current.isFinishing());
    }

    /**
     * Both the update alert and a permission request are on screen. After four more seconds, no
     * loginhybrid call has been made and the launcher is still shown, so the start is held on the
     * alert.
     */
    @Test
    public void theUpdateAlertHoldsTheStartWhenThePermissionsAreAnswered() throws Exception {
        UserSteps.androidId(); // a first start: the microphone permissions are asked
        UserSteps.storeUser("pupil1", "read123");
        portal.setVersion("1.0.13");
        int logins = portal.logs("loginhybrid").size();
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.saw("A new version of the app is available") && app.saw("permission: "), 10000));
        app.run(4000);
        assertEquals(logins, portal.logs("loginhybrid").size());
        assertTrue(app.onScreen(LauncherActivity.class));
    }

    /**
     * memberCode and schoolId are written into the prefs file named after the user id. The
     * password sent in the last login is the stored one.
     */
    @Test
    public void storedUserIsLoggedInAutomaticallyAndReachesMain() throws Exception {
        int logins = portal.logs("loginhybrid").size();
        UserSteps.startLoggedIn("pupil1", "read123");
        SharedPreferences user = UserSteps.app().getSharedPreferences("pupil1", 0);
        assertEquals("M1001", user.getString("memberCode", ""));
        assertEquals("greenhill", user.getString("schoolId", ""));
        assertEquals(logins + 2, portal.logs("loginhybrid").size()); // the earlier sign-in, then the launcher's
        assertEquals("read123", portal.last("loginhybrid").getString("pw"));
    }

    /**
     * pupil2's automatic login ends on the login page rather than main, while its memberCode is
     * still stored in its own prefs.
     */
    @Test
    public void firstAutomaticLoginOpensTheIntroOnLoginPage() throws Exception {
        UserSteps.usedBefore();
        UserSteps.storeUser("pupil2", "panda456");
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
        assertEquals("M1002", UserSteps.app().getSharedPreferences("pupil2", 0).getString("memberCode", ""));
    }

    /**
     * Four queues are prepared, each a JSON record with recode_type, id and an item array.
     * Starting the launcher must send each to its own portal log and then empty its pref: deletes
     * to bookdownloadlog, book reading to bookquizlog, video watching to animationwatchinglog and
     * the login to offlinelogin.
     */
    @Test
    public void queuedLogsAreSentAtStart() throws Exception {
        UserSteps.usedBefore();
        SharedPreferences user = UserSteps.storeUser("pupil1", "read123");
        UserSteps.signedInBefore("pupil1", "read123");
        user.edit()
                .putString("book_readRecode", record("book_readRecode", new JSONObject().put("project_sn", "5101").put("page", "3")))
                .putString("video_readRecode", record("video_readRecode", new JSONObject().put("animation_sn", "6101").put("video_time", "40")))
                .putString("loginRecode", record("login", new JSONObject().put("login_date", "2024-05-02 08:00:00").put("token", UserSteps.ANDROID_ID)))
                .putString("book_deleteRecode", record("BookDownloadLog", new JSONObject().put("project_sn", "5102").put("action_type", "delete")))
                .commit();
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> user.getString("book_deleteRecode", "").isEmpty(), 10000));
        assertTrue(app.until(() -> user.getString("book_readRecode", "").isEmpty()
                && user.getString("video_readRecode", "").isEmpty() && user.getString("loginRecode", "").isEmpty(), 5000));
        assertEquals("3", portal.lastItem("bookquizlog").getString("page"));
        assertEquals("40", portal.lastItem("animationwatchinglog").getString("video_time"));
        assertEquals("2024-05-02 08:00:00", portal.lastItem("offlinelogin").getString("login_date"));
        assertEquals("5102", portal.lastItem("bookdownloadlog").getString("project_sn"));
    }

    /**
     * Items downloaded eight days ago are removed, while FrogsAtNight at exactly seven days stays.
     * The assignment 5103_7302 goes because its end date was yesterday. Items dated today under
     * the longer codes 25101, 16101 and 15103_7302 must survive. One bookdownloadlog call carries
     * the three delete items: the book, then the assignment, then the video.
     */
    @Test
    public void expiredDownloadsAreRemovedWithTheirDeleteLog() throws Exception {
        UserSteps.usedBefore();
        SharedPreferences user = UserSteps.storeUser("pupil1", "read123");
        UserSteps.signedInBefore("pupil1", "read123");
        // Each download keeps its own folder under this cache path.
        String cache = UserSteps.app().getCacheDir() + "/Highlights/";
        LocalDate today = new LocalDate();
        user.edit()
                .putString("bookcode", "25101,5101,5102,")
                .putString("25101", book("KiteDays", today))
                .putString("5101", book("TheLostKite", today.minusDays(8)))
                .putString("5102", book("FrogsAtNight", today.minusDays(7)))
                .putString("videoCode", "16101,6101,")
                .putString("video_16101", "Sea Song,/Song,/Music,/N,/" + today + ",/2024-03-01 09:00:00,/sea_song,/40")
                .putString("video_6101", "Ocean Song,/Song,/Music,/N,/" + today.minusDays(8) + ",/2024-03-01 09:00:00,/ocean_song,/40")
                .putString("AssignCode", "15103_7302,5103_7302,")
                .putString("assign_15103_7302", assignment("MoonRiver", today, today))
                .putString("assign_5103_7302", assignment("MoonGarden", today, today.minusDays(1)))
                .commit();
        // The folders are made before the start so that their removal, contents included, can be
        // checked afterwards.
        File kite = folder(cache + "TheLostKite");
        File frogs = folder(cache + "FrogsAtNight");
        File song = folder(cache + "video/ocean_song");

        int logs = portal.logs("bookdownloadlog").size();
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() > logs, 10000));

        assertEquals("25101,5102,", user.getString("bookcode", ""));
        assertFalse(user.contains("5101"));
        assertTrue(user.contains("5102"));
        assertEquals("16101,", user.getString("videoCode", null));
        assertFalse(user.contains("video_6101"));
        assertEquals("15103_7302,", user.getString("AssignCode", null));
        assertFalse(user.contains("assign_5103_7302"));
        assertFalse(kite.exists());
        assertFalse(song.exists());
        assertTrue(frogs.exists());

        // The assignment item carries the part of its code before the underscore as project_sn and
        // the part after it as t_recommend_cd. The video item carries only animation_sn, with
        // content_type 2.
        JSONArray items = portal.last("bookdownloadlog").getJSONArray("item");
        assertEquals(3, items.length());
        assertEquals("5101", items.getJSONObject(0).getString("project_sn"));
        assertEquals("5103", items.getJSONObject(1).getString("project_sn"));
        assertEquals("7302", items.getJSONObject(1).getString("t_recommend_cd"));
        assertEquals("6101", items.getJSONObject(2).getString("animation_sn"));
        assertEquals("2", items.getJSONObject(2).getString("content_type"));
        assertFalse(items.getJSONObject(2).has("project_sn"));
        assertFalse(items.getJSONObject(2).has("t_recommend_cd"));
        for (int i = 0; i < 3; i++) assertEquals("delete", items.getJSONObject(i).getString("action_type"));
        assertTrue(app.until(() -> user.getString("book_deleteRecode", "").isEmpty(), 5000));
    }

    /**
     * The assignment was downloaded eight days ago and its end date lies thirty days ahead, yet it
     * is still logged for deletion. The log item carries 5104 from before the underscore as
     * project_sn and 7302 as t_recommend_cd.
     */
    @Test
    public void anAssignmentKeptOverAWeekIsLoggedUnderItsBook() throws Exception {
        UserSteps.usedBefore();
        SharedPreferences user = UserSteps.storeUser("pupil1", "read123");
        UserSteps.signedInBefore("pupil1", "read123");
        LocalDate today = new LocalDate();
        user.edit().putString("AssignCode", "5104_7302,")
                .putString("assign_5104_7302", assignment("StarSea", today.minusDays(8), today.plusDays(30))).commit();

        int logs = portal.logs("bookdownloadlog").size();
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() > logs, 10000));
        assertEquals("5104", portal.lastItem("bookdownloadlog").getString("project_sn"));
        assertEquals("7302", portal.lastItem("bookdownloadlog").getString("t_recommend_cd"));
    }

    /**
     * With the network off, the launcher makes no login call and goes to main. It queues a login
     * record in loginRecode carrying the user id, and the device id as token.
     */
    @Test
    public void offlineStartWithStoredUserQueuesTheLoginAndOpensMain() throws Exception {
        UserSteps.usedBefore();
        UserSteps.network(false);
        SharedPreferences user = UserSteps.storeUser("pupil1", "read123");
        int logins = portal.logs("loginhybrid").size();
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        JSONObject queued = new JSONObject(user.getString("loginRecode", ""));
        assertEquals("login", queued.getString("recode_type"));
        assertEquals("pupil1", queued.getString("id"));
        assertEquals(UserSteps.ANDROID_ID, queued.getJSONArray("item").getJSONObject(0).getString("token"));
        assertEquals(logins, portal.logs("loginhybrid").size());
    }

    /**
     * The stored password is rejected. The server's message is shown as it came, and OK finishes
     * the launcher.
     */
    @Test
    public void failedAutomaticLoginShowsTheServersMessage() throws Exception {
        UserSteps.usedBefore();
        UserSteps.storeUser("pupil1", "an-old-password");
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.saw("The password is incorrect."), 10000));
        assertEquals("The password is incorrect.", UserSteps.message(app.dialog()));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        assertTrue(app.current.isFinishing());
    }

    /**
     * An id the portal does not know leaves the stored ID in Global_Highlights and the user's PW
     * as empty strings, not removed keys, before the launcher finishes.
     */
    @Test
    public void unknownIdClearsTheStoredLogin() throws Exception {
        UserSteps.usedBefore();
        SharedPreferences user = UserSteps.storeUser("pupil9", "read123");
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.saw("This ID is not registered."), 10000));
        assertEquals("This ID is not registered.", UserSteps.message(app.dialog()));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        assertEquals("", UserSteps.app().getSharedPreferences("Global_Highlights", 0).getString("ID", null));
        assertEquals("", user.getString("PW", null));
        assertTrue(app.current.isFinishing());
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed again before the launcher
     * calls it, so the test itself holds nothing open there. The wait skips progress dialogs and
     * takes the first other dialog, which must be the server-check alert.
     */
    @Test
    public void automaticLoginWithNoReplyShowsTheServerCheckAlert() throws Exception {
        UserSteps.usedBefore();
        UserSteps.storeUser("pupil1", "read123");
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AShared.getInstance().baseUrl = "http://127.0.0.1:" + closed + "/api/app/";
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.dialog() != null && !(app.dialog() instanceof android.app.ProgressDialog), 10000));
        assertEquals(UserSteps.app().getString(R.string.alert_title_server_check), UserSteps.message(app.dialog()));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        assertTrue(app.current.isFinishing());
    }

    /**
     * With no version from the portal, the start shows the server-check alert and finishes on OK.
     */
    @Test
    public void withNoVersionFromThePortalTheStartSaysTheServerIsDown() throws Exception {
        LauncherActivity.appLastVersion = ""; // as a fresh process has it
        UserSteps.usedBefore();
        UserSteps.storeUser("pupil1", "read123");
        UserSteps.signedInBefore("pupil1", "read123");
        portal.setVersion(null);
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        String down = UserSteps.app().getString(R.string.alert_title_server_check);
        assertTrue(app.until(() -> app.saw(down), 10000));
        UserSteps.tapDialog(app, R.id.dlg_ok);
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void signInLinkLogsThatUserIn() throws Exception {
        UserSteps.usedBefore();
        UserSteps.storeUser("pupil2", "panda456");
        SharedPreferences linked = UserSteps.app().getSharedPreferences("pupil1", 0);
        linked.edit().putString("bookcode", "5101,").putString("5101", book("TheLostKite", new LocalDate().minusDays(8))).commit();
        String item = Security.encrypt(new JSONObject().put("sMuId", "pupil1").put("sPw", "read123")
                .put("sMuCd", "M1001").toString(), "REPLACE_WITH_KEY");
        AppDriver app = new AppDriver();
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("highlights://signin?item=" + item))
                .setPackage(BuildConfig.APPLICATION_ID)
                .setClassName(BuildConfig.APPLICATION_ID, LauncherActivity.class.getName()));
        UserSteps.sessionReachesMain(app);
        assertEquals("pupil1", UserSteps.app().getSharedPreferences("Global_Highlights", 0).getString("ID", ""));
        assertEquals("M1001", linked.getString("memberCode", ""));
        // the clean-up at start is done in the linked user's storage
        assertEquals("", linked.getString("bookcode", null));
        assertFalse(UserSteps.app().getSharedPreferences("pupil2", 0).contains("bookcode"));
    }

    /**
     * lastApiKey is cleared first, so only a value set during this start can match.
     */
    @Test
    public void startRegistersWithThePushServiceUsingTheManifestKey() throws Exception {
        PushManager.lastApiKey = null;
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertEquals("placeholder", PushManager.lastApiKey);
        assertNotNull(PushManager.defaultBuilder);
    }

    /**
     * Wraps one item as a queue record for pupil1, in the shape {"recode_type": type, "id":
     * "pupil1", "item": [item]}.
     */
    private static String record(String type, JSONObject item) throws Exception {
        return new JSONObject().put("recode_type", type).put("id", "pupil1").put("item", new JSONArray().put(item)).toString();
    }

    /** A book's prefs record as ProgressDlgDownloadBookZip writes it, downloaded on the given day. */
    private static String book(String title, LocalDate downloaded) {
        // Field 11 holds the download day followed by a fixed time, field 12 the update date and
        // field 8 the mp3 file name.
        return String.join(",/", title, "1", "D", "Fiction", "4.5", "Language Arts", "http://thumb/" + title + ".png", "",
                title + ".mp3", "", "200L", downloaded + " 10:00:00", "2024-03-01 09:00:00", "S1");
    }

    /** An assignment's prefs record as ProgressDlgAssignDownloadBookZip writes it. */
    private static String assignment(String title, LocalDate downloaded, LocalDate endDate) {
        // Field 9 holds the download day and field 16 the end date, which the expiry check reads.
        // Field 12 holds the assignment code.
        return String.join(",/", title, "3", "J", "Fiction", "3.5", "Science", "http://thumb/" + title + ".png",
                title + ".mp3", "450L", downloaded + " 10:00:00", "2024-03-03 09:00:00", "S3", "7302", "F02",
                "Space Week", "2024-03-04", endDate.toString(), "N", "N", "Y");
    }

    /**
     * Creates a new folder holding one file. Both asserts fail if the path already exists.
     */
    private static File folder(String path) throws Exception {
        File dir = new File(path);
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "1.svg").createNewFile());
        return dir;
    }
}
