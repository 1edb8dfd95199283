package com.quavevik.highlightslibrarychina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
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
import com.quavevik.portalstub.PortalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.Reflector;

/**
 * What a user does to reach a downloaded item, shared by the reading, quiz and video tests: log in,
 * follow a portal download link, open the Downloads tab, tap a row, tap or drag on a view.
 */
final class UserSteps {
    private UserSteps() {
    }

    /** Launches the app with no stored user and logs in through LoginActivity; ends on MainActivity. */
    static void logIn(AppDriver app, PortalServer portal, String id, String pw) throws Exception {
        closeLeftovers();
        // a device has an ANDROID_ID (the login sends it as its token); Robolectric's is unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID));
        assertTrue(app.until(() -> app.onScreen(LoginActivity.class), 10000));
        LoginActivity login = (LoginActivity) app.current;
        ((EditText) login.findViewById(R.id.id)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(pw);
        ((CheckBox) login.findViewById(R.id.privacyCheckBox)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        WebView page = login.findViewById(R.id.WebView_login);
        assertTrue(app.until(() -> shadowOf(page).getWebViewClient() != null && app.dialog() == null, 5000));
        // the portal's login page sends the browser on to the home page
        open(page, portal.base() + "/app/home");
        assertTrue(app.until(() -> app.onScreen(MainActivity.class), 5000));
        app.run(300);
    }

    /** The page in the WebView opens a link: the WebViewClient sees it, as it would in a browser. */
    static void open(WebView page, String url) {
        if (!shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url)) page.loadUrl(url);
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    /** Taps a book's download link on the home page and waits until the book is registered with its sync data. */
    static void downloadBook(AppDriver app, PortalServer portal, String code, String level, String title) {
        open(homeFragment.webView, portal.base() + "/app/library/bookdetail?location=level&project_sn=" + code + "&book_level=" + level);
        assertTrue(app.until(() -> !AShared.getInstance().getPref().getString(title + "sync", "").equals("")
                && app.dialog() == null, 30000));
    }

    /** Taps a bottom-bar item of MainActivity. */
    static void tab(AppDriver app, int item) {
        app.current.findViewById(item).performClick();
        app.run(300);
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

    /** The device loses or regains its network; the app hears it through CONNECTIVITY_ACTION. */
    static void network(AppDriver app, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.step();
    }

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

    /** How many dialogs with this message have been shown. */
    static int shown(String message) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.findViewById(R.id.dlg_message);
            if (text != null && text.getText().toString().equals(message)) n++;
        }
        return n;
    }
}
