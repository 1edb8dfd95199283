/*
 * Drives MainActivity's bottom bar, its four web tabs and the download tab, and reaches each web
 * tab's WebView and offline image through the fragments' static fields. Tests start a logged-in
 * app, then act by selecting tabs, pressing back, feeding links or page loads to a tab's WebView,
 * or calling its WebChromeClient and download listener directly. Results are read from the last
 * URL each WebView loaded, preferences, cache files, toasts, the DownloadManager shadow and the
 * portal's request logs. The class-wide portal and the static MainActivity.tabHistory are shared
 * between tests, which is why the history is reset before each one.
 */
package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavevik.highlightslibrarychina.fragments.RewardFragment;
import com.quavevik.highlightslibrarychina.fragments.booksFragment;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.fragments.myProfileFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule @Rule
    public static final Portal portal = new Portal();

    /** The web tabs of the bottom bar, and each one's WebView and offline image. */
    private static final int[] WEB_TABS = {R.id.navigation_home, R.id.navigation_books, R.id.navigation_myProfile, R.id.navigation_reward};
    /**
     * Suppliers are read only when called, because the fragments set these static fields when they
     * are created; an array built at class load would hold nulls or an earlier test's views. Entry
     * i belongs to WEB_TABS[i].
     */
    private static final List<Supplier<View[]>> WEB_TAB_VIEWS = List.of(
            () -> new View[]{homeFragment.webView, homeFragment.homeImg},
            () -> new View[]{booksFragment.webView, booksFragment.bookImg},
            () -> new View[]{myProfileFragment.webView, myProfileFragment.myProfileImg},
            () -> new View[]{RewardFragment.webView, RewardFragment.rewardImg});

    @Before
    public void freshProcess() {
        // The static history would otherwise keep the tabs an earlier test visited in the same
        // JVM, and back would walk those too.
        MainActivity.tabHistory = ""; // the tab history a new process starts with
    }

    @Test
    public void tabsLoadTheirPagesAndBackWalksTheHistory() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        assertTrue(url(homeFragment.webView).endsWith("/app/home"));
        UserSteps.tab(app, R.id.navigation_books);
        assertTrue(url(booksFragment.webView).endsWith("/app/library/level"));
        UserSteps.tab(app, R.id.navigation_myProfile);
        assertTrue(url(myProfileFragment.webView).endsWith("/app/mypage/myhistory"));
        UserSteps.tab(app, R.id.navigation_reward);
        assertTrue(url(RewardFragment.webView).endsWith("/app/reward/reward"));
        UserSteps.tab(app, R.id.navigation_Download);
        // The download tab shows a native view rather than a WebView, so it is checked by
        // visibility instead of by URL.
        assertTrue(app.current.findViewById(R.id.top_books).isShown());

        // Back revisits tabs in reverse order of opening: reward, my profile, books, home.
        int[] history = {R.id.navigation_reward, R.id.navigation_myProfile, R.id.navigation_books, R.id.navigation_home};
        for (int tab : history) {
            UserSteps.back(app.current);
            app.step();
            assertEquals(tab, selected(app));
        }
        UserSteps.back(app.current);
        // On the first tab, the first back only shows a toast and a second back finishes the
        // activity.
        assertEquals(UserSteps.app().getString(R.string.back_btn), ShadowToast.getTextOfLatestToast());
        assertFalse(app.current.isFinishing());
        UserSteps.back(app.current);
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void withoutNetworkWebTabsShowTheirOfflineImage() throws Exception {
        UserSteps.usedBefore();
        UserSteps.network(false);
        UserSteps.storeUser("pupil1", "read123");
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        // With no network and a stored user, launch goes straight to the main screen with the
        // download tab selected.
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        assertEquals(R.id.navigation_Download, selected(app));

        for (int i = 0; i < WEB_TABS.length; i++) {
            UserSteps.tab(app, WEB_TABS[i]);
            View[] tab = WEB_TAB_VIEWS.get(i).get();
            assertEquals(View.GONE, tab[0].getVisibility());
            assertTrue(tab[1].isShown());
            // A null last URL shows the tab never tried to load its page while offline.
            assertEquals(null, shadowOf((WebView) tab[0]).getLastLoadedUrl());
        }
    }

    @Test
    public void aWebTabOpenedOfflineLoadsItsPageWhenTheAppComesBackOnline() throws Exception {
        UserSteps.usedBefore();
        UserSteps.network(false);
        UserSteps.storeUser("pupil1", "read123");
        AppDriver app = new AppDriver();
        app.start(UserSteps.launcher());
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));

        String[] pages = {"/app/home", "/app/library/level", "/app/mypage/myhistory", "/app/reward/reward"};
        for (int i = 0; i < WEB_TABS.length; i++) {
            // Per tab: go offline, open it, come back online and leave and return, so the resume
            // is what loads the page.
            UserSteps.network(app, false);
            UserSteps.tab(app, WEB_TABS[i]);
            UserSteps.network(app, true);
            UserSteps.awayAndBack(app);
            View[] tab = WEB_TAB_VIEWS.get(i).get();
            assertTrue(tab[0].isShown());
            assertEquals(View.GONE, tab[1].getVisibility());
            // String.valueOf turns a missing URL into "null", so the assertion fails with the page
            // name instead of throwing.
            assertTrue(pages[i], String.valueOf(url((WebView) tab[0])).endsWith(pages[i]));
        }
    }

    @Test
    public void languageLinkSwitchesToChineseAndRestartsMain() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        MainActivity before = (MainActivity) app.current;
        UserSteps.tab(app, R.id.navigation_myProfile);
        // The ulang=CN link makes the app store CN for the user, finish this activity and start a
        // new one with a Chinese locale.
        UserSteps.link(myProfileFragment.webView,
                portal.base() + "/app/mypage/settings?ulang=CN");
        app.step();
        assertTrue(before.isFinishing());
        assertNotSame(before, app.current);
        assertTrue(app.onScreen(MainActivity.class));
        assertEquals("CN", UserSteps.app().getSharedPreferences("pupil1", 0).getString("sUserLang", ""));
        assertEquals("zh", app.current.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void deleteCacheLinkClearsTheCacheButKeepsQuizzes() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        File cache = UserSteps.app().getCacheDir();
        // Book pages and loose files are removed, while anything under a book's quiz folder
        // survives the clear.
        File page = file(cache, "Highlights/TheLostKite/1.svg");
        File loose = file(cache, "thumb.png");
        File quiz = file(cache, "Highlights/TheLostKite/quiz/q3.png");
        UserSteps.tab(app, R.id.navigation_myProfile);
        UserSteps.follow(myProfileFragment.webView, portal.base() + "/app/mypage/settings?deletecache");
        assertFalse(page.exists());
        assertFalse(loose.exists());
        assertTrue(quiz.exists());
        assertEquals(UserSteps.app().getString(R.string.main_toast_deletecache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsLogoutLogsOutOnThePortalAndReturnsToLogin() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        int logouts = portal.logs("logout").size();
        UserSteps.tab(app, R.id.navigation_myProfile);
        WebView page = myProfileFragment.webView;
        UserSteps.link(page, portal.base() + "/app/mypage/settings?logout");
        assertTrue(app.until(() -> UserSteps.app().getSharedPreferences("Global_Highlights", 0).getString("ID", "").isEmpty(), 10000));
        // Index logouts picks the first logout request sent during this test, because earlier ones
        // stay in the shared log.
        JSONObject logout = portal.logs("logout").get(logouts);
        assertEquals("pupil1", logout.getString("id"));
        assertEquals(UserSteps.ANDROID_ID, logout.getString("token"));
        // The default is null, so reading an empty string proves the password was written as empty
        // rather than removed.
        assertEquals("", UserSteps.app().getSharedPreferences("pupil1", 0).getString("PW", null));

        UserSteps.load(page, portal.base() + "/member/login"); // the portal's page after its logout
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 5000));
    }

    @Test
    public void myInformationLogoutLogsOutFullScreen() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        int logouts = portal.logs("logout").size();
        UserSteps.tab(app, R.id.navigation_myProfile);
        UserSteps.link(myProfileFragment.webView,
                portal.base() + "/app/mypage/myinformation?logout");
        // The bottom bar hides as soon as the link is handled, before the logout request or the
        // cleared password, which arrive later.
        assertEquals(View.GONE, bar(app).getVisibility());
        assertTrue(app.until(() -> portal.logs("logout").size() > logouts, 10000));
        assertTrue(app.until(() -> UserSteps.app().getSharedPreferences("pupil1", 0).getString("PW", "").isEmpty(), 5000));
    }

    @Test
    public void portalCookiesWithAnEmptyValueOrAnEqualsSignAreReadWhole() throws Exception {
        UserSteps.startLoggedIn("pupil1", "read123");
        // One cookie has an empty value and the other has '=' inside its value; loading the home
        // page makes the app read both into static fields, and everything after the first '=' must
        // be kept.
        CookieManager.getInstance().setCookie(portal.base() + "/", "sCookieLevelUrl=");
        CookieManager.getInstance().setCookie(portal.base() + "/", "sCookieUrl=/app/library/level?book_level=2");
        UserSteps.load(homeFragment.webView, portal.base() + "/app/home");
        assertEquals("", MainActivity.sCookieLevelUrl);
        assertEquals("/app/library/level?book_level=2", MainActivity.sCookieUrl);
    }

    @Test
    public void rewardLinkSwitchesToTheRewardTab() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        // A reward link on the home tab must select the reward tab and load the page in the reward
        // tab's own WebView.
        UserSteps.link(homeFragment.webView,
                portal.base() + "/app/reward/reward");
        app.step();
        assertEquals(R.id.navigation_reward, selected(app));
        assertTrue(url(RewardFragment.webView).endsWith("/app/reward/reward"));
    }

    @Test
    public void viewerPageGoesFullScreenAndTheLibraryComesBack() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        UserSteps.tab(app, R.id.navigation_books);
        WebView books = booksFragment.webView;
        // A viewer page hides the bar, lets the screen turn with the sensor and sets the
        // fullscreen flag; going back to the library page undoes all three.
        UserSteps.follow(books, portal.base() + "/viewer-app-horizontal/index.html?project_sn=5101");
        assertEquals(View.GONE, bar(app).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, app.current.getRequestedOrientation());
        assertTrue((app.current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        UserSteps.follow(books, portal.base() + "/app/library/level");
        assertEquals(View.VISIBLE, bar(app).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.current.getRequestedOrientation());
        assertEquals(0, app.current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void rewardFileReachesDownloadManagerOnceStorageIsAllowed() throws Exception {
        AppDriver app = UserSteps.startLoggedIn("pupil1", "read123");
        UserSteps.tab(app, R.id.navigation_reward);
        String file = portal.base() + "/app/reward/certificate?no=12";
        // The download listener the app set on the reward WebView is called as a tap would; the
        // arguments are address, user agent, content disposition, MIME type and a length of 2048
        // bytes.
        Runnable tapFile = () -> shadowOf(RewardFragment.webView).getDownloadListener().onDownloadStart(file,
                "Mozilla/5.0", "attachment; filename=\"certificate.pdf\"", "application/pdf", 2048);
        DownloadManager dm = (DownloadManager) UserSteps.app().getSystemService(Context.DOWNLOAD_SERVICE);

        // The first tap only asks for storage permission and queues nothing; the second queues one
        // request titled with the file name from the content disposition.
        tapFile.run();
        app.step();
        assertTrue(app.saw("permission: android.permission.WRITE_EXTERNAL_STORAGE allowed"));
        assertEquals(0, shadowOf(dm).getRequestCount());

        tapFile.run();
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(file, shadowOf(request).getUri().toString());
        assertEquals("certificate.pdf", shadowOf(request).getTitle().toString());
        assertEquals(UserSteps.app().getString(R.string.main_toast_reward), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyThePortalsPagesGetTheMicrophone() throws Exception {
        UserSteps.startLoggedIn("pupil1", "read123");
        WebChromeClient chrome = shadowOf(homeFragment.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // A page from another origin is denied and the portal's page is granted, in that order.
        chrome.onPermissionRequest(microphone("https://pages.other.example", answers));
        chrome.onPermissionRequest(microphone(portal.base(), answers));
        assertEquals(List.of("deny", "grant"), answers);
    }

    @Test
    public void aPagesConfirmWaitsForTheUsersAnswer() throws Exception {
        UserSteps.startLoggedIn("pupil1", "read123");
        WebChromeClient chrome = shadowOf(homeFragment.webView).getWebChromeClient();
        List<JsResult> answered = new ArrayList<>();
        // False leaves the dialog to the WebView, and an empty list shows the client neither
        // confirmed nor cancelled the result itself.
        boolean handled = chrome.onJsConfirm(homeFragment.webView, portal.base() + "/app/mypage/settings",
                "Delete your reading history?", new JsResult(answered::add));
        assertFalse(handled); // the WebView's own dialog asks the user
        assertEquals(List.of(), answered);
    }

    /** A page at origin asks for the microphone; the answer is noted. */
    private static PermissionRequest microphone(String origin, List<String> answers) {
        // The request names only audio capture and records "grant" or "deny" in answers, so the
        // order of answers can be checked.
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answers.add("grant");
            }

            @Override
            public void deny() {
                answers.add("deny");
            }
        };
    }

    private static BottomNavigationView bar(AppDriver app) {
        return app.current.findViewById(R.id.bottom_navigation_view);
    }

    private static int selected(AppDriver app) {
        return bar(app).getSelectedItemId();
    }

    /**
     * Gives null when the WebView has loaded nothing.
     */
    private static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private static File file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        // Creating the parent folders first lets nested paths work, and the assertion fails if the
        // file already existed.
        assertTrue(file.createNewFile());
        return file;
    }
}
