package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A plain stand-in for LibVLC's native media player (org.videolan.libvlc), not the real thing:
 * nothing is decoded or output. A clock (SystemClock.uptimeMillis) runs while playing, at the set
 * rate; the length comes from the media file's header (see Media). setTime/setPosition move the
 * clock. At the end the player stops and sends EndReached then Stopped; stop() sends Stopped.
 * Events reach the listener through the main looper, and the end is found by a check posted to
 * the main looper for the moment the clock reaches the length.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Media media;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private boolean playing;
    /** Set by stop() and by the end: the next play() starts from 0, unless the clock is moved first. */
    private boolean stopped;
    /** Started and not stopped since: only then does stop() send Stopped. */
    private boolean started;
    /** Clock value at 'since' (while playing) or the clock itself (otherwise), in ms. */
    private long time;
    private long since;
    private float rate = 1.0f;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnd();
        }
    };

    public MediaPlayer(Media media) {
        this.media = media;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void play() {
        if (playing) return;
        if (stopped) time = 0;
        stopped = false;
        started = true;
        playing = true;
        since = SystemClock.uptimeMillis();
        send(Event.Playing);
        scheduleEnd();
    }

    public synchronized void pause() {
        if (!playing) return;
        time = getTime();
        playing = false;
        handler.removeCallbacks(endCheck);
        send(Event.Paused);
    }

    public synchronized void stop() {
        handler.removeCallbacks(endCheck);
        playing = false;
        time = 0;
        stopped = true;
        if (started) {
            started = false;
            send(Event.Stopped);
        }
    }

    /** Stops the clock for good: no event is sent after this. */
    public synchronized void release() {
        handler.removeCallbacks(endCheck);
        playing = false;
        listener = null;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getLength() {
        return media.getLength();
    }

    public synchronized long getTime() {
        if (!playing) return time;
        long now = time + (long) ((SystemClock.uptimeMillis() - since) * rate);
        return Math.min(now, media.getLength());
    }

    public synchronized void setTime(long time) {
        this.time = Math.max(0, time);
        since = SystemClock.uptimeMillis();
        stopped = false;
        scheduleEnd();
    }

    public synchronized float getPosition() {
        long length = media.getLength();
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public synchronized void setPosition(float position) {
        setTime((long) (position * media.getLength()));
    }

    public synchronized void setRate(float rate) {
        time = getTime();
        since = SystemClock.uptimeMillis();
        this.rate = rate;
        scheduleEnd();
    }

    /** The media files have no chapters, so this does nothing, as LibVLC does then. */
    public void setChapter(int chapter) {
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (!playing) return;
        long left = media.getLength() - getTime();
        handler.postDelayed(endCheck, Math.max(0, (long) Math.ceil(left / rate)));
    }

    private synchronized void checkEnd() {
        if (!playing) return;
        if (getTime() < media.getLength()) {
            scheduleEnd();
            return;
        }
        time = media.getLength();
        playing = false;
        stopped = true;
        started = false;
        send(Event.EndReached);
        send(Event.Stopped);
    }

    private void send(final int type) {
        final EventListener to = listener;
        if (to == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                to.onEvent(new Event(type));
            }
        });
    }
}
