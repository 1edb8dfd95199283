package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.fragments.newReadingFragment;
import com.quavevik.highlightslibrarychina.fragments.newVideoFragment;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device states the tests begin from and what a user does in the app: log in, open portal
 * links, download, tap bottom-bar items, list rows, dialog buttons and views, lose the network.
 */
public final class UserSteps {
    /** The portal's download links, as paths under its /app/. */
    static final String BOOK_5101 = "library/bookdetail?location=level&project_sn=5101&book_level=1";
    static final String BOOK_5102 = "library/bookdetail?location=level&project_sn=5102&book_level=2";
    static final String BOOK_5103 = "library/bookdetail?location=level&project_sn=5103&book_level=3";
    static final String ASSIGN_7301 = "library/bookdetail?location=assign&project_sn=5102&book_level=2&tCd=7301";
    static final String ASSIGN_7302 = "library/bookdetail?location=assign&project_sn=5103&book_level=3&tCd=7302";
    static final String VIDEO_6101 = "library/animationdetail?down_yn=y&animation_sn=6101";
    static final String VIDEO_6102 = "library/animationdetail?down_yn=y&animation_sn=6102";

    /** The device's ANDROID_ID, which the app sends as its token. */
    static final String ANDROID_ID = "5f3c1a9e2b7d4c60";

    private UserSteps() {
    }

    // ---- the device ----

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        return app().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    }

    /** A device has an ANDROID_ID (the login sends it as its token); Robolectric's is unset. */
    static void androidId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** A phone that has run the app before: it has an ANDROID_ID and the microphone permissions were allowed. */
    static void usedBefore() {
        androidId();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** The device's network is on (Wi-Fi) or off. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The device loses or regains its network while the app runs; the app hears it through CONNECTIVITY_ACTION. */
    static void network(AppDriver app, boolean on) {
        network(on);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.step();
    }

    // ---- the account ----

    /** The user a launch finds: the privacy policy accepted, and the member prefs a login saved. */
    static SharedPreferences storeUser(String id, String pw) {
        app().getSharedPreferences("Global_Highlights", 0).edit()
                .putString("ID", id).putString("PRIVACY_CHECK", "Y").commit();
        SharedPreferences user = app().getSharedPreferences(id, 0);
        user.edit().putString("ID", id).putString("PW", pw).putString("sUserLang", "EN").commit();
        return user;
    }

    /** The account's first sign-in on the portal is over (the portal asks for the intro only on the first). */
    static JSONObject signedInBefore(String id, String pw) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("highlights", Security.encrypt(new JSONObject().put("id", id).put("pw", pw).toString(), "REPLACE_WITH_KEY"));
        return new JSONParser().makeHttpRequestURL(AShared.getInstance().baseUrl + "loginhybrid", "POST", form);
    }

    /** A stored user (logged in on the portal before) starts the app, which logs in by itself and reaches MainActivity. */
    static AppDriver startLoggedIn(String id, String pw) throws Exception {
        usedBefore();
        storeUser(id, pw);
        signedInBefore(id, pw);
        AppDriver app = new AppDriver();
        app.start(launcher());
        sessionReachesMain(app);
        return app;
    }

    /** The launcher's login session page loads (once the app has given it its client) and sends the app to MainActivity. */
    static void sessionReachesMain(AppDriver app) {
        WebView session = app.current.findViewById(R.id.WebView_login_main);
        assertTrue(app.until(() -> client(session) != null, 10000));
        load(session, AShared.getInstance().test_baseUrl + "member/login/loginActionFromApp?");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
    }

    /**
     * Launches the app with no stored user and logs in as a user does: id and password typed into
     * LoginActivity, the box ticked, Login tapped; the portal's session page then sends the WebView
     * home. Ends on MainActivity.
     */
    static AppDriver logIn(String id, String pw) throws Exception {
        closeLeftovers();
        androidId();
        AppDriver app = new AppDriver();
        app.start(launcher());
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
        LoginActivity login = (LoginActivity) app.current;
        ((EditText) login.findViewById(R.id.id)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(pw);
        ((CheckBox) login.findViewById(R.id.privacyCheckBox)).setChecked(true);
        WebView page = login.findViewById(R.id.WebView_login);
        WebViewClient before = client(page);
        login.findViewById(R.id.login_btn).performClick();
        // the login reply gives the session page its own client, then posts to it
        assertTrue(app.until(() -> client(page) != before && app.dialog() == null, 5000));
        follow(page, AShared.getInstance().baseUrl_App + "home");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        app.run(300);
        return app;
    }

    // ---- portal pages, played through the app's WebViewClient ----

    static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** The page on view opens a link to url: the app's WebViewClient decides (true: it took the link over). */
    static boolean link(WebView view, String url) {
        return client(view).shouldOverrideUrlLoading(view, url);
    }

    /** The page at url loads in view: started, then finished. */
    static void load(WebView view, String url) {
        client(view).onPageStarted(view, url, null);
        client(view).onPageFinished(view, url);
    }

    /** The page on view opens a link to url, and the page loads (the WebView loads it if the app did not take it over). */
    static void follow(WebView view, String url) {
        if (!link(view, url)) view.loadUrl(url);
        load(view, url);
    }

    /** Taps a download link (a path under the portal's /app/) on the home page; waits for the download log the app sends at the end. */
    static void download(AppDriver app, Portal portal, String path) {
        int before = portal.logs("bookdownloadlog").size();
        link(homeFragment.webView, AShared.getInstance().baseUrl_App + path);
        assertTrue(app.until(() -> portal.logs("bookdownloadlog").size() == before + 1, 20000));
    }

    /** Follows a download link (a path under the portal's /app/) on the home page; waits until registered holds and no dialog is left. */
    static void download(AppDriver app, String path, BooleanSupplier registered) {
        follow(homeFragment.webView, AShared.getInstance().baseUrl_App + path);
        assertTrue(app.until(() -> registered.getAsBoolean() && app.dialog() == null, 30000));
    }

    // ---- taps ----

    /** Taps a bottom-bar item of MainActivity. */
    static void tab(AppDriver app, int item) {
        app.current.findViewById(item).performClick();
        app.run(300);
    }

    /** Clicks the view with this id on the screen shown. */
    static void click(AppDriver app, int id) {
        app.current.findViewById(id).performClick();
        app.step();
    }

    /** Taps a button of the dialog shown. */
    static void tapDialog(AppDriver app, int button) {
        app.dialog().findViewById(button).performClick();
    }

    static void tapRow(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** A finger down and up on the view's centre. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger put down on the seek bar at the given share of its track and lifted. */
    static void drag(SeekBar bar, float share) {
        long now = SystemClock.uptimeMillis();
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + share * track, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The user presses the Back key on the activity on screen. */
    static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // ---- screens coming and going ----

    /**
     * Android's part when screens come and go, which the driver leaves out: the screens under the
     * top one are paused and stopped, the finished ones destroyed, and the top one restarted and
     * resumed if it was stopped. The top one becomes current.
     */
    static void settle(AppDriver app) {
        Activity top = null;
        for (Activity a : app.started) if (!a.isFinishing()) top = a;
        for (Activity a : app.started) {
            if (a != top) stop(a, a.isFinishing());
        }
        if (top != null) {
            ActivityReflector life = Reflector.reflector(ActivityReflector.class, top);
            if (state(top) == Lifecycle.State.CREATED) {
                life.performRestart(false);
                life.performStart("start");
            }
            if (state(top) == Lifecycle.State.STARTED) life.performResume(false, "resume");
            app.current = top;
        }
        app.step();
    }

    /** The user switches to another app and back: the screen on view is stopped, then restarted and resumed. */
    static void awayAndBack(AppDriver app) {
        stop(app.current, false);
        settle(app);
    }

    /** The user leaves the app: every screen is finished and destroyed. */
    static void closeAll(AppDriver app) {
        for (Activity a : app.started) a.finish();
        settle(app);
    }

    /**
     * The reader and the video player are singletons that outlive a test; a screen an earlier test
     * left open that still holds one is closed, as it would have been before the user got here.
     */
    private static void closeLeftovers() {
        for (android.app.Fragment viewer : new android.app.Fragment[]{newReadingFragment.getInstance(), newVideoFragment.getInstance()}) {
            Activity left = viewer.getActivity();
            if (left != null) {
                left.finish();
                stop(left, true);
            }
        }
    }

    private static void stop(Activity a, boolean destroy) {
        ActivityReflector life = Reflector.reflector(ActivityReflector.class, a);
        Lifecycle.State state = state(a);
        if (state == Lifecycle.State.DESTROYED) return;
        if (state == Lifecycle.State.RESUMED) life.performPause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) life.performStop(false, "stop");
        if (destroy) life.performDestroy();
    }

    private static Lifecycle.State state(Activity a) {
        return ((LifecycleOwner) a).getLifecycle().getCurrentState();
    }

    // ---- what the app shows and keeps ----

    /** The string in the language of the screen shown. */
    static String text(AppDriver app, int id) {
        return app.current.getString(id);
    }

    /** The message of the dialog (null for none). */
    static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dlg_message);
        return message == null ? null : message.getText().toString();
    }

    /** How many dialogs with this message have been shown. */
    static int shown(String message) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (message.equals(message(d))) n++;
        }
        return n;
    }

    /** The player's current time on screen (reader or video). */
    static String time(AppDriver app) {
        return ((TextView) app.current.findViewById(R.id.mediacontroller_time_current)).getText().toString();
    }

    /** The logged-in user's prefs. */
    static SharedPreferences pref() {
        return AShared.getInstance().getPref();
    }

    static String pref(String key) {
        return pref().getString(key, "");
    }

    static File cache(String path) {
        return new File(app().getCacheDir(), path);
    }
}
