/*
 * Attaches CommonGestures to a 300×600 view and records each TouchListener callback by name,
 * adding up the right-slide fractions. Tests dispatch built MotionEvents straight to the view,
 * then advance the main looper's clock so delayed callbacks run. A single tap must be reported
 * only after the clock has moved on. An upward drag on the right must give begin, one right per
 * move, and end, with fractions that add up to the distance over the height.
 */
package com.quavevik.highlightslibrarychina.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonGesturesTest {
    private View view;
    private final List<String> calls = new ArrayList<>();
    private float rightSlide;

    @Before
    public void listen() {
        view = new View(RuntimeEnvironment.getApplication());
        // The layout gives the view its size: x=250 lies in the right part of the 300 px width,
        // x=150 in the middle, and the height is 600 px.
        view.layout(0, 0, 300, 600);
        new CommonGestures(view).setTouchListener(new CommonGestures.TouchListener() {
            public void onGestureBegin(MotionEvent e) { calls.add("begin"); }
            public void onGestureEnd() { calls.add("end"); }
            public void onLeftSlide(float percent) { calls.add("left"); }
            // Sums the fractions reported across all moves.
            public void onRightSlide(float percent) { calls.add("right"); rightSlide += percent; }
            public void onCenterSlide(float percent) { calls.add("centre"); }
            public void onSingleTap() { calls.add("tap"); }
            public void onDoubleTap() { calls.add("double"); }
            public void onLongPress() { calls.add("long"); }
        }, true);
    }

    @Test
    public void aTapIsReportedOnceTheDoubleTapTimeHasPassed() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 150, 300);
        touch(t, t + 50, MotionEvent.ACTION_UP, 150, 300);
        // Nothing is reported when the finger lifts; the tap comes only once the looper has
        // advanced 400 ms.
        assertEquals(Collections.emptyList(), calls);
        idle(400);
        assertEquals(Collections.singletonList("tap"), calls);
    }

    @Test
    public void aSlideUpOnTheRightIsReportedAsAFractionOfTheHeight() {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, 250, 500);
        // The moves go from y=500 to 400 and then to 200: 300 px up in all, so 300 / 600 = 0.5 of
        // the height, reported as two right calls.
        touch(t, t + 50, MotionEvent.ACTION_MOVE, 250, 400);
        touch(t, t + 100, MotionEvent.ACTION_MOVE, 250, 200);
        touch(t, t + 150, MotionEvent.ACTION_UP, 250, 200);
        idle(1000);
        assertEquals(Arrays.asList("begin", "right", "right", "end"), calls);
        assertEquals(0.5f, rightSlide, 0.001f);
    }

    private void touch(long down, long at, int action, float x, float y) {
        // Every event shares the same down time, with a meta state of 0.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once the view has handled it.
        event.recycle();
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs each task that comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
