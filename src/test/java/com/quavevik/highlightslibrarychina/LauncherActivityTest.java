package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.quavevik.highlightslibrarychina.util.Security;
import com.quavevik.portalstub.PortalServer;

import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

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

    @Before
    public void pointApp() {
        portal.pointApp();
        portal.setVersion("1.0.12");
    }

    @Test
    public void launcherIntentWithNoUserStoredLandsOnLogin() throws Exception {
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
    }

    @Test
    public void newerAppOnThePortalAsksForTheUpdate() throws Exception {
        Device.usedBefore();
        portal.setVersion("1.0.13");
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.saw("A new version of the app is available"), 10000));
        app.dialog().findViewById(R.id.dlg_ok).performClick();
        app.step();
        assertEquals(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID), app.lastOutside.getData());
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void storedUserIsLoggedInAutomaticallyAndReachesMain() throws Exception {
        int logins = portal.logs("loginhybrid").size();
        Device.startLoggedIn(portal, "pupil1", "read123");
        SharedPreferences user = Device.app().getSharedPreferences("pupil1", 0);
        assertEquals("M1001", user.getString("memberCode", ""));
        assertEquals("greenhill", user.getString("schoolId", ""));
        assertEquals(logins + 2, portal.logs("loginhybrid").size()); // the earlier sign-in, then the launcher's
        assertEquals("read123", last("loginhybrid").getString("pw"));
    }

    @Test
    public void firstAutomaticLoginOpensTheIntroOnLoginPage() throws Exception {
        Device.usedBefore();
        Device.storeUser("pupil2", "panda456");
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
        assertEquals("M1002", Device.app().getSharedPreferences("pupil2", 0).getString("memberCode", ""));
    }

    @Test
    public void queuedLogsAreSentAtStart() throws Exception {
        Device.usedBefore();
        SharedPreferences user = Device.storeUser("pupil1", "read123");
        Device.signedInBefore(portal, "pupil1", "read123");
        user.edit()
                .putString("book_readRecode", record("book_readRecode", new JSONObject().put("project_sn", "5101").put("page", "3")))
                .putString("video_readRecode", record("video_readRecode", new JSONObject().put("animation_sn", "6101").put("video_time", "40")))
                .putString("loginRecode", record("login", new JSONObject().put("login_date", "2024-05-02 08:00:00").put("token", "5f3c1a9e2b7d4c60")))
                .putString("book_deleteRecode", record("BookDownloadLog", new JSONObject().put("project_sn", "5102").put("action_type", "delete")))
                .commit();
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> user.getString("book_deleteRecode", "").isEmpty(), 10000));
        assertTrue(app.until(() -> user.getString("book_readRecode", "").isEmpty()
                && user.getString("video_readRecode", "").isEmpty() && user.getString("loginRecode", "").isEmpty(), 5000));
        assertEquals("3", last("bookquizlog").getJSONArray("item").getJSONObject(0).getString("page"));
        assertEquals("40", last("animationwatchinglog").getJSONArray("item").getJSONObject(0).getString("video_time"));
        assertEquals("2024-05-02 08:00:00", last("offlinelogin").getJSONArray("item").getJSONObject(0).getString("login_date"));
        assertEquals("5102", last("bookdownloadlog").getJSONArray("item").getJSONObject(0).getString("project_sn"));
    }

    @Test
    public void expiredDownloadsAreRemovedWithTheirDeleteLog() throws Exception {
        Device.usedBefore();
        SharedPreferences user = Device.storeUser("pupil1", "read123");
        Device.signedInBefore(portal, "pupil1", "read123");
        String cache = Device.app().getCacheDir() + "/Highlights/";
        LocalDate today = new LocalDate();
        user.edit()
                .putString("bookcode", "5101,5102,")
                .putString("5101", book("TheLostKite", today.minusDays(8)))
                .putString("5102", book("FrogsAtNight", today.minusDays(7)))
                .putString("videoCode", "6101,")
                .putString("video_6101", "Ocean Song,/Song,/Music,/N,/" + today.minusDays(8) + ",/2024-03-01 09:00:00,/ocean_song,/40")
                .putString("AssignCode", "5103_7302,")
                .putString("assign_5103_7302", assignment("MoonGarden", today, today.minusDays(1)))
                .commit();
        File kite = folder(cache + "TheLostKite");
        File frogs = folder(cache + "FrogsAtNight");
        File song = folder(cache + "video/ocean_song");

        int logs = portal.logs("bookdownloadlog").size();
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() > logs, 10000));

        assertEquals("5102,", user.getString("bookcode", ""));
        assertFalse(user.contains("5101"));
        assertTrue(user.contains("5102"));
        assertEquals("", user.getString("videoCode", null));
        assertFalse(user.contains("video_6101"));
        assertEquals("", user.getString("AssignCode", null));
        assertFalse(user.contains("assign_5103_7302"));
        assertFalse(kite.exists());
        assertFalse(song.exists());
        assertTrue(frogs.exists());

        JSONArray items = last("bookdownloadlog").getJSONArray("item");
        assertEquals(3, items.length());
        assertEquals("5101", items.getJSONObject(0).getString("project_sn"));
        assertEquals("5103", items.getJSONObject(1).getString("project_sn"));
        assertEquals("7302", items.getJSONObject(1).getString("t_recommend_cd"));
        assertEquals("6101", items.getJSONObject(2).getString("animation_sn"));
        assertEquals("2", items.getJSONObject(2).getString("content_type"));
        for (int i = 0; i < 3; i++) assertEquals("delete", items.getJSONObject(i).getString("action_type"));
        assertTrue(app.until(() -> user.getString("book_deleteRecode", "").isEmpty(), 5000));
    }

    @Test
    public void offlineStartWithStoredUserQueuesTheLoginAndOpensMain() throws Exception {
        Device.usedBefore();
        Device.offline();
        SharedPreferences user = Device.storeUser("pupil1", "read123");
        int logins = portal.logs("loginhybrid").size();
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        JSONObject queued = new JSONObject(user.getString("loginRecode", ""));
        assertEquals("login", queued.getString("recode_type"));
        assertEquals("pupil1", queued.getString("id"));
        assertEquals("5f3c1a9e2b7d4c60", queued.getJSONArray("item").getJSONObject(0).getString("token"));
        assertEquals(logins, portal.logs("loginhybrid").size());
    }

    @Test
    public void failedAutomaticLoginShowsTheServersMessage() throws Exception {
        Device.usedBefore();
        Device.storeUser("pupil1", "an-old-password");
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.saw("The password is incorrect."), 10000));
        assertEquals("The password is incorrect.", message(app.dialog()));
        app.dialog().findViewById(R.id.dlg_ok).performClick();
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void unknownIdClearsTheStoredLogin() throws Exception {
        Device.usedBefore();
        SharedPreferences user = Device.storeUser("pupil9", "read123");
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.saw("This ID is not registered."), 10000));
        assertEquals("This ID is not registered.", message(app.dialog()));
        app.dialog().findViewById(R.id.dlg_ok).performClick();
        assertEquals("", Device.app().getSharedPreferences("Global_Highlights", 0).getString("ID", null));
        assertEquals("", user.getString("PW", null));
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void automaticLoginWithNoReplyShowsTheServerCheckAlert() throws Exception {
        Device.usedBefore();
        Device.storeUser("pupil1", "read123");
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        com.quavevik.highlightslibrarychina.ccmodel.AShared.getInstance().baseUrl = "http://127.0.0.1:" + closed + "/api/app/";
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.dialog() != null && !(app.dialog() instanceof android.app.ProgressDialog), 10000));
        assertEquals(Device.app().getString(R.string.alert_title_server_check), message(app.dialog()));
        app.dialog().findViewById(R.id.dlg_ok).performClick();
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void signInLinkLogsThatUserIn() throws Exception {
        Device.usedBefore();
        Device.storeUser("pupil2", "panda456");
        String item = Security.encrypt(new JSONObject().put("sMuId", "pupil1").put("sPw", "read123")
                .put("sMuCd", "M1001").toString(), "REPLACE_WITH_KEY");
        AppDriver app = new AppDriver();
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("highlights://signin?item=" + item))
                .setPackage(BuildConfig.APPLICATION_ID)
                .setClassName(BuildConfig.APPLICATION_ID, LauncherActivity.class.getName()));
        android.webkit.WebView session = app.current.findViewById(R.id.WebView_login_main);
        assertTrue(app.until(() -> Device.client(session) != null, 10000));
        Device.load(session, portal.base() + "/member/login/loginActionFromApp?");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        assertEquals("pupil1", Device.app().getSharedPreferences("Global_Highlights", 0).getString("ID", ""));
        assertEquals("M1001", Device.app().getSharedPreferences("pupil1", 0).getString("memberCode", ""));
    }

    @Test
    public void startRegistersWithThePushServiceUsingTheManifestKey() throws Exception {
        PushManager.lastApiKey = null;
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertEquals("placeholder", PushManager.lastApiKey);
        assertNotNull(PushManager.defaultBuilder);
    }

    private static String record(String type, JSONObject item) throws Exception {
        return new JSONObject().put("recode_type", type).put("id", "pupil1").put("item", new JSONArray().put(item)).toString();
    }

    /** A book's prefs record as ProgressDlgDownloadBookZip writes it, downloaded on the given day. */
    private static String book(String title, LocalDate downloaded) {
        return String.join(",/", title, "1", "D", "Fiction", "4.5", "Language Arts", "http://thumb/" + title + ".png", "",
                title + ".mp3", "", "200L", downloaded + " 10:00:00", "2024-03-01 09:00:00", "S1");
    }

    /** An assignment's prefs record as ProgressDlgAssignDownloadBookZip writes it. */
    private static String assignment(String title, LocalDate downloaded, LocalDate endDate) {
        return String.join(",/", title, "3", "J", "Fiction", "3.5", "Science", "http://thumb/" + title + ".png",
                title + ".mp3", "450L", downloaded + " 10:00:00", "2024-03-03 09:00:00", "S3", "7302", "F02",
                "Space Week", "2024-03-04", endDate.toString(), "N", "N", "Y");
    }

    private static File folder(String path) throws Exception {
        File dir = new File(path);
        assertTrue(dir.mkdirs());
        assertTrue(new File(dir, "1.svg").createNewFile());
        return dir;
    }

    private static JSONObject last(String path) {
        List<JSONObject> logs = portal.logs(path);
        assertFalse(path + " got nothing", logs.isEmpty());
        return logs.get(logs.size() - 1);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dlg_message)).getText().toString();
    }
}
