package com.quavevik.highlightslibrarychina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user would under Robolectric: starts the activities the app starts, lets the
 * main looper's clock run while its background tasks work, and notes what reaches the screen
 * (activities, dialogs, toasts), printing it when verbose.
 */
public class AppDriver {
    public final List<Activity> started = new ArrayList<>();
    public final List<String> seen = new ArrayList<>();
    public Activity current;
    public Intent lastOutside;
    public boolean verbose;
    private Dialog lastDialog;
    private int toasts = ShadowToast.shownToastCount();

    public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        current = activity;
        started.add(activity);
        note("screen: " + type.getSimpleName());
        return activity;
    }

    /**
     * Lets 100 ms of the app's time pass: the background tasks at work get real time to finish (up to
     * two seconds, however busy the machine), then the main looper runs. Each step takes at least
     * 30 ms of real time: the reader's sync thread ticks every 100 ms of real time, and the end of a
     * reading reads the progress of its last tick, which must fall in the last 0.9 s of the book
     * (9 steps); at 15 ms that window sometimes held no tick.
     */
    public void step() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 2000;
        try {
            do {
                Thread.sleep(30);
            } while (tasks.getActiveCount() > 0 && System.currentTimeMillis() < end);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        look();
    }

    public boolean until(BooleanSupplier done, long appMillis) {
        for (long t = 0; t < appMillis; t += 100) {
            if (done.getAsBoolean()) return true;
            step();
        }
        return done.getAsBoolean();
    }

    public void run(long appMillis) {
        until(() -> false, appMillis);
    }

    public boolean onScreen(Class<? extends Activity> type) {
        return current != null && type.isInstance(current);
    }

    public boolean saw(String text) {
        for (String s : seen) if (s.contains(text)) return true;
        return false;
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void look() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().startsWith(BuildConfig.APPLICATION_ID)) {
                try {
                    start(next);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else if (next.getAction() != null && next.getAction().endsWith("REQUEST_PERMISSIONS")) {
                allow();
            } else {
                lastOutside = next;
                note("outside: " + next);
            }
        }
        Dialog d = dialog();
        if (d != null && d != lastDialog) {
            lastDialog = d;
            StringBuilder text = new StringBuilder();
            if (d instanceof ProgressDialog) text.append(" ").append(shadowOf(d).getTitle());
            texts(d.getWindow().getDecorView(), text);
            note("dialog:" + text);
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            note("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The user taps Allow on the permission request of the activity on screen. */
    private void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        note("permission: " + String.join(", ", request.requestedPermissions) + " allowed");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" [").append(((TextView) view).getText()).append("]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private void note(String line) {
        seen.add(line);
        if (verbose) System.out.println(line);
    }
}
