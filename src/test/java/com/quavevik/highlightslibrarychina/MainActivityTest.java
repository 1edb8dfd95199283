package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quavevik.highlightslibrarychina.fragments.RewardFragment;
import com.quavevik.highlightslibrarychina.fragments.booksFragment;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.fragments.myProfileFragment;
import com.quavevik.portalstub.PortalServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
    public void freshProcess() {
        portal.pointApp();
        MainActivity.temp = ""; // the tab history a new process starts with
    }

    @Test
    public void tabsLoadTheirPagesAndBackWalksTheHistory() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        assertTrue(url(homeFragment.webView).endsWith("/app/home"));
        tap(app, R.id.navigation_books);
        assertTrue(url(booksFragment.webView).endsWith("/app/library/level"));
        tap(app, R.id.navigation_myProfile);
        assertTrue(url(myProfileFragment.webView).endsWith("/app/mypage/myhistory"));
        tap(app, R.id.navigation_reward);
        assertTrue(url(RewardFragment.webView).endsWith("/app/reward/reward"));
        tap(app, R.id.navigation_Download);
        assertTrue(app.current.findViewById(R.id.top_books).isShown());

        int[] history = {R.id.navigation_reward, R.id.navigation_myProfile, R.id.navigation_books, R.id.navigation_home};
        for (int tab : history) {
            Device.back(app.current);
            app.step();
            assertEquals(tab, selected(app));
        }
        Device.back(app.current);
        assertEquals(Device.app().getString(R.string.back_btn), ShadowToast.getTextOfLatestToast());
        assertFalse(app.current.isFinishing());
        Device.back(app.current);
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void withoutNetworkWebTabsShowTheirOfflineImage() throws Exception {
        Device.usedBefore();
        Device.offline();
        Device.storeUser("pupil1", "read123");
        AppDriver app = new AppDriver();
        app.start(Device.launcher());
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        assertEquals(R.id.navigation_Download, selected(app));

        int[] tabs = {R.id.navigation_home, R.id.navigation_books, R.id.navigation_myProfile, R.id.navigation_reward};
        List<Supplier<View[]>> views = List.of(
                () -> new View[]{homeFragment.webView, homeFragment.homeImg},
                () -> new View[]{booksFragment.webView, booksFragment.bookImg},
                () -> new View[]{myProfileFragment.webView, myProfileFragment.myProfileImg},
                () -> new View[]{RewardFragment.webView, RewardFragment.rewardImg});
        for (int i = 0; i < tabs.length; i++) {
            tap(app, tabs[i]);
            View[] tab = views.get(i).get();
            assertEquals(View.GONE, tab[0].getVisibility());
            assertTrue(tab[1].isShown());
            assertEquals(null, shadowOf((WebView) tab[0]).getLastLoadedUrl());
        }
    }

    @Test
    public void languageLinkSwitchesToChineseAndRestartsMain() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        MainActivity before = (MainActivity) app.current;
        tap(app, R.id.navigation_myProfile);
        Device.client(myProfileFragment.webView).shouldOverrideUrlLoading(myProfileFragment.webView,
                portal.base() + "/app/mypage/settings?ulang=CN");
        app.step();
        assertTrue(before.isFinishing());
        assertNotSame(before, app.current);
        assertTrue(app.onScreen(MainActivity.class));
        assertEquals("CN", Device.app().getSharedPreferences("pupil1", 0).getString("sUserLang", ""));
        assertEquals("zh", app.current.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void deleteCacheLinkClearsTheCacheButKeepsQuizzes() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        File cache = Device.app().getCacheDir();
        File page = file(cache, "Highlights/TheLostKite/1.svg");
        File loose = file(cache, "thumb.png");
        File quiz = file(cache, "Highlights/TheLostKite/quiz/q3.png");
        tap(app, R.id.navigation_myProfile);
        Device.follow(myProfileFragment.webView, portal.base() + "/app/mypage/settings?deletecache");
        assertFalse(page.exists());
        assertFalse(loose.exists());
        assertTrue(quiz.exists());
        assertEquals(Device.app().getString(R.string.main_toast_deletecache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsLogoutLogsOutOnThePortalAndReturnsToLogin() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        int logouts = portal.logs("logout").size();
        tap(app, R.id.navigation_myProfile);
        WebView page = myProfileFragment.webView;
        Device.client(page).shouldOverrideUrlLoading(page, portal.base() + "/app/mypage/settings?logout");
        assertTrue(app.until(() -> Device.app().getSharedPreferences("Global_Highlights", 0).getString("ID", "").isEmpty(), 10000));
        JSONObject logout = portal.logs("logout").get(logouts);
        assertEquals("pupil1", logout.getString("id"));
        assertEquals("5f3c1a9e2b7d4c60", logout.getString("token"));
        assertEquals("", Device.app().getSharedPreferences("pupil1", 0).getString("PW", null));

        Device.load(page, portal.base() + "/member/login"); // the portal's page after its logout
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 5000));
    }

    @Test
    public void myInformationLogoutLogsOutFullScreen() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        int logouts = portal.logs("logout").size();
        tap(app, R.id.navigation_myProfile);
        Device.client(myProfileFragment.webView).shouldOverrideUrlLoading(myProfileFragment.webView,
                portal.base() + "/app/mypage/myinformation?logout");
        assertEquals(View.GONE, bar(app).getVisibility());
        assertTrue(app.until(() -> portal.logs("logout").size() > logouts, 10000));
        assertTrue(app.until(() -> Device.app().getSharedPreferences("pupil1", 0).getString("PW", "").isEmpty(), 5000));
    }

    @Test
    public void rewardLinkSwitchesToTheRewardTab() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        Device.client(homeFragment.webView).shouldOverrideUrlLoading(homeFragment.webView,
                portal.base() + "/app/reward/reward");
        app.step();
        assertEquals(R.id.navigation_reward, selected(app));
        assertTrue(url(RewardFragment.webView).endsWith("/app/reward/reward"));
    }

    @Test
    public void viewerPageGoesFullScreenAndTheLibraryComesBack() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        tap(app, R.id.navigation_books);
        WebView books = booksFragment.webView;
        Device.follow(books, portal.base() + "/viewer-app-horizontal/index.html?project_sn=5101");
        assertEquals(View.GONE, bar(app).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, app.current.getRequestedOrientation());
        assertTrue((app.current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Device.follow(books, portal.base() + "/app/library/level");
        assertEquals(View.VISIBLE, bar(app).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.current.getRequestedOrientation());
        assertEquals(0, app.current.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void rewardFileReachesDownloadManagerOnceStorageIsAllowed() throws Exception {
        AppDriver app = Device.startLoggedIn(portal, "pupil1", "read123");
        tap(app, R.id.navigation_reward);
        String file = portal.base() + "/app/reward/certificate?no=12";
        Runnable tapFile = () -> shadowOf(RewardFragment.webView).getDownloadListener().onDownloadStart(file,
                "Mozilla/5.0", "attachment; filename=\"certificate.pdf\"", "application/pdf", 2048);
        DownloadManager dm = (DownloadManager) Device.app().getSystemService(Context.DOWNLOAD_SERVICE);

        tapFile.run();
        app.step();
        assertTrue(app.saw("permission: android.permission.WRITE_EXTERNAL_STORAGE allowed"));
        assertEquals(0, shadowOf(dm).getRequestCount());

        tapFile.run();
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(file, shadowOf(request).getUri().toString());
        assertEquals("certificate.pdf", shadowOf(request).getTitle().toString());
        assertEquals(Device.app().getString(R.string.main_toast_reward), ShadowToast.getTextOfLatestToast());
    }

    private static void tap(AppDriver app, int tab) {
        bar(app).findViewById(tab).performClick();
        app.step();
    }

    private static BottomNavigationView bar(AppDriver app) {
        return app.current.findViewById(R.id.bottom_navigation_view);
    }

    private static int selected(AppDriver app) {
        return bar(app).getSelectedItemId();
    }

    private static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private static File file(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }
}
