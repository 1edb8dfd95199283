package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;
import com.quavevik.portalstub.PortalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The device, account and page states the start, login and main-screen tests begin from. */
final class Device {
    private Device() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone that has run the app before: it has an ANDROID_ID and the microphone permissions were allowed. */
    static void usedBefore() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c1a9e2b7d4c60");
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The user a launch finds: the privacy policy accepted, and the member prefs a login saved. */
    static SharedPreferences storeUser(String id, String pw) {
        app().getSharedPreferences("Global_Highlights", 0).edit()
                .putString("ID", id).putString("PRIVACY_CHECK", "Y").commit();
        SharedPreferences user = app().getSharedPreferences(id, 0);
        user.edit().putString("ID", id).putString("PW", pw).putString("sUserLang", "EN").commit();
        return user;
    }

    /** The account's first sign-in on the portal is over (the portal asks for the intro only on the first). */
    static JSONObject signedInBefore(PortalServer portal, String id, String pw) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("highlights", Security.encrypt(new JSONObject().put("id", id).put("pw", pw).toString(), "REPLACE_WITH_KEY"));
        return new JSONParser().makeHttpRequestURL(portal.base() + "/api/app/loginhybrid", "POST", form);
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    }

    static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** The page at url loads in view: started, then finished. */
    static void load(WebView view, String url) {
        client(view).onPageStarted(view, url, null);
        client(view).onPageFinished(view, url);
    }

    /** The page on view opens a link to url: the app decides, and the page loads. */
    static void follow(WebView view, String url) {
        client(view).shouldOverrideUrlLoading(view, url);
        load(view, url);
    }

    /** A stored user (logged in on the portal before) starts the app, which logs in by itself and reaches MainActivity. */
    static AppDriver startLoggedIn(PortalServer portal, String id, String pw) throws Exception {
        usedBefore();
        storeUser(id, pw);
        signedInBefore(portal, id, pw);
        AppDriver app = new AppDriver();
        app.start(launcher());
        WebView session = app.current.findViewById(R.id.WebView_login_main);
        assertTrue(app.until(() -> shadowOf(session).getWebViewClient() != null, 10000));
        load(session, portal.base() + "/member/login/loginActionFromApp?");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        return app;
    }

    /** The user presses the Back key on the activity on screen. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
