package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.widget.CCAlertDownload;
import com.quavevik.portalstub.PortalServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 7 to 9: a portal page's download link, played through MainActivity.webViewClient. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String BOOK_5101 = "library/bookdetail?location=level&project_sn=5101&book_level=1";
    static final String BOOK_5103 = "library/bookdetail?location=level&project_sn=5103&book_level=3";
    static final String ASSIGN_7301 = "library/bookdetail?location=assign&project_sn=5102&book_level=2&tCd=7301";
    static final String VIDEO_6101 = "library/animationdetail?down_yn=y&animation_sn=6101";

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
    public void bookLinkFetchesTheBookAndRegistersIt() throws Exception {
        AppDriver app = signIn(portal);
        download(app, portal, BOOK_5101);
        File book = cache("Highlights/TheLostKite");
        assertTrue(app.until(() -> new File(book, "quiz/q3.png").exists() && !pref().getString("TheLostKitesync", "").isEmpty(), 2000));

        assertEquals("TheLostKite", progressDialogShown());
        assertTrue(new File(book, "TheLostKite.mp3").length() > 0);
        for (int page = 1; page <= 3; page++) assertTrue(new File(book, page + ".svg").exists());
        assertFalse(new File(book, "svgForMobile.zip").exists());
        assertEquals("5101,", pref().getString("bookcode", ""));
        assertTrue(pref().getString("5101", "").startsWith("TheLostKite,/1,/D,/Fiction,/"));
        assertTrue(pref().getString("quiz_5101", "").contains("Tom has a @ kite."));
        assertTrue(pref().getString("TheLostKitesync", "").contains("Tom has a red kite."));
        JSONObject item = lastItem(portal, "bookdownloadlog");
        assertEquals("5101", item.getString("project_sn"));
        assertEquals("download", item.getString("action_type"));
        assertEquals("1", item.getString("reading_type"));
    }

    @Test
    public void linkToABookAlreadyHeldAsksBeforeDownloadingAgain() throws Exception {
        AppDriver app = signIn(portal);
        download(app, portal, BOOK_5103);
        int asked = portal.logs("getcontentsinfo").size();
        int logs = portal.logs("bookdownloadlog").size();

        link(BOOK_5103);
        assertEquals(text(R.string.bookdown_re_down), message(app.dialog()));
        tap(app.dialog(), R.id.dlg_no);
        app.run(500);
        assertEquals(asked, portal.logs("getcontentsinfo").size());

        link(BOOK_5103);
        tap(app.dialog(), R.id.dlg_yes);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == logs + 1, 20000));
        assertEquals(asked + 1, portal.logs("getcontentsinfo").size());
        assertEquals("5103,", pref().getString("bookcode", ""));
    }

    @Test
    public void assignmentLinkFetchesTheBookIntoTheAssignmentFolder() throws Exception {
        AppDriver app = signIn(portal);
        download(app, portal, ASSIGN_7301);
        File book = cache("Highlights/Assignment/FrogsAtNight");
        assertTrue(app.until(() -> new File(book, "quiz/q1-1.png").exists(), 2000));

        assertEquals("7301", lastRequest(portal, "assignmentdetailinfo").getString("sTRecommendedCd"));
        assertTrue(new File(book, "FrogsAtNight.mp3").length() > 0);
        assertTrue(new File(book, "4.svg").exists());
        assertFalse(cache("Highlights/FrogsAtNight").exists());
        assertEquals("5102_7301,", pref().getString("AssignCode", ""));
        String[] record = pref().getString("assign_5102_7301", "").split(",/");
        assertEquals("FrogsAtNight", record[0]);
        assertEquals("7301", record[12]);
        assertEquals("2099-12-31", record[16]);
        assertEquals("7301", HighlightsUtils.TrecommendCd);
        assertEquals("2", lastItem(portal, "bookdownloadlog").getString("reading_type"));
    }

    @Test
    public void videoLinkFetchesTheVideoAndItsThumbnail() throws Exception {
        AppDriver app = signIn(portal);
        download(app, portal, VIDEO_6101);
        File thumbnail = new File(app.current.getFilesDir(), "ocean_song.png");
        assertTrue(app.until(thumbnail::exists, 2000));

        assertEquals("Ocean Song", progressDialogShown());
        assertTrue(cache("Highlights/video/ocean_song/ocean_song.mp4").length() > 0);
        assertEquals("6101,", pref().getString("videoCode", ""));
        String[] record = pref().getString("video_6101", "").split(",/");
        assertEquals("Ocean Song", record[0]);
        assertEquals("ocean_song", record[6]);
        assertEquals("6", record[7]);
        JSONObject item = lastItem(portal, "bookdownloadlog");
        assertEquals("6101", item.getString("animation_sn"));
        assertEquals("2", item.getString("content_type"));
    }

    // ---- shared with DownloadsTabTest ----

    /**
     * Logs pupil1 in as a user does: id and password typed into LoginActivity, the box ticked,
     * Login tapped; the portal's session page then sends the WebView home.
     */
    static AppDriver signIn(PortalServer portal) throws Exception {
        portal.pointApp();
        AppDriver app = new AppDriver();
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        LoginActivity login = app.start(new Intent(ctx, LoginActivity.class));
        ((EditText) login.findViewById(R.id.id)).setText("pupil1");
        ((EditText) login.findViewById(R.id.password)).setText("read123");
        ((CheckBox) login.findViewById(R.id.privacyCheckBox)).setChecked(true);
        WebView page = login.findViewById(R.id.WebView_login);
        WebViewClient before = shadowOf(page).getWebViewClient();
        login.findViewById(R.id.login_btn).performClick();
        // the login reply gives the session page its own client, then posts to it
        assertTrue(app.until(() -> shadowOf(page).getWebViewClient() != before, 5000));
        WebViewClient client = shadowOf(page).getWebViewClient();
        String home = AShared.getInstance().baseUrl_App + "home";
        client.shouldOverrideUrlLoading(page, home);
        client.onPageStarted(page, home, null);
        client.onPageFinished(page, home);
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        return app;
    }

    /** The portal page on the home tab opens a link: the app's WebViewClient decides. */
    static void link(String path) {
        WebView page = homeFragment.webView;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AShared.getInstance().baseUrl_App + path);
    }

    /** Downloads through the link and waits for the download log the app sends at the end. */
    static void download(AppDriver app, PortalServer portal, String path) {
        int before = portal.logs("bookdownloadlog").size();
        link(path);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == before + 1, 20000));
    }

    static JSONObject lastRequest(PortalServer portal, String path) {
        return portal.logs(path).get(portal.logs(path).size() - 1);
    }

    static JSONObject lastItem(PortalServer portal, String path) throws Exception {
        return lastRequest(portal, path).getJSONArray("item").getJSONObject(0);
    }

    static SharedPreferences pref() {
        return AShared.getInstance().getPref();
    }

    static File cache(String path) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), path);
    }

    static String text(int id) {
        return MainActivity.context.getString(id);
    }

    static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dlg_message);
        return message == null ? null : message.getText().toString();
    }

    /** The name the download's progress dialog showed; the dialog must be gone by now. */
    static String progressDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CCAlertDownload) {
                assertFalse(dialog.isShowing());
                return ((TextView) dialog.findViewById(R.id.dlg_filename)).getText().toString();
            }
        }
        return null;
    }

    static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
    }
}
