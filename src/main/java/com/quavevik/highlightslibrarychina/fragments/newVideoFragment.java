package com.quavevik.highlightslibrarychina.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ReadingActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.component.VideoSaveAsyncTask;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Video viewer shown by ReadingActivity when DownloadFragment.activeTab is "video". It plays the
 * downloaded mp4 through libvlc the way newReadingFragment plays a book's audio, on the reader's
 * layout (fragment_reading_viewer) with only play/pause, the seek bar and the time labels of its
 * controller, and records the viewing through VideoSaveAsyncTask.
 */
public class newVideoFragment extends Fragment {

    /**
     * A single shared fragment, as newReadingFragment; onCreateView resets the per-video state.
     */
    private static final newVideoFragment instance = new newVideoFragment();

    private Activity activity;
    private SharedPreferences pref;
    GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    public RelativeLayout media_Controller;
    private SeekBar mProgress;
    private ImageButton mPauseButton;
    private TextView mEndTime, mCurrentTime;

    private LibVLC libvlc;
    private Media media;
    private MediaPlayer mPlayer;
    /**
     * <pref video_filePath>/<pref video_indexKey>.mp4, as Down_videoFragment stores them.
     */
    private String mFilePath;
    private Handler handlerSeekbar;
    private Runnable runnableSeekbar;
    /**
     * Keeps the sync thread ticking; cleared in onDestroy.
     */
    private volatile boolean isPlaying = false;
    /**
     * Set when the video reaches its end; cleared by createPlayer.
     */
    boolean isStoped = false;

    private static final int FADE_OUT = 1;
    private static final int DEFAULT_TIME_OUT = 3000;

    public static newVideoFragment getInstance() {
        return instance;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // The last video's player, only stopped when that player was destroyed, is released with
        // its media and LibVLC before it is dropped.
        if (mPlayer != null) {
            mPlayer.release();
            media.release();
            libvlc.release();
        }
        mPlayer = null;
        View rootView = inflater.inflate(R.layout.fragment_reading_viewer, container, false);

        this.pref = activity.getSharedPreferences(AShared.getInstance().userId, Activity.MODE_PRIVATE);
        this.mFilePath = pref.getString("video_filePath", "") + "/" + pref.getString("video_indexKey", "") + ".mp4";

        // The reader's pages and next-page arrow stay out of sight, so the surface shows and taps
        // reach video_root.
        rootView.findViewById(R.id.view_pager).setVisibility(View.GONE);
        rootView.findViewById(R.id.next_button02).setVisibility(View.GONE);

        this.gestureDetector = new GestureDetector(activity, new SwipeGestureDetectorVideo(activity));
        this.gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        };
        rootView.findViewById(R.id.video_root).setOnTouchListener(gestureListener);

        this.media_Controller = rootView.findViewById(R.id.mediacontroller);
        initControllerView(this.media_Controller);

        // Back reports how far the video got, unless it has played to its end (already reported
        // as complete), and leaves.
        ReadingActivity.backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlayer != null && !isStoped) {
                    new VideoSaveAsyncTask(activity).execute("In_progress", mPlayer.getTime() / 1000 + "");
                }
                ((ReadingActivity) getActivity()).finish();
            }
        });

        this.createPlayer(this.mFilePath);
        this.setupControls();
        // isPlaying must be true before sync(), or the sync thread's loop would end at once.
        this.isPlaying = true;
        this.sync();

        return rootView;
    }

    private void initControllerView(View view) {
        Resources resources = getResources();
        String packageName = activity.getPackageName();

        // The controls are looked up by name, as in newReadingFragment.
        mPauseButton = view.findViewById(resources.getIdentifier("mediacontroller_play_pause", "id", packageName));
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(mPauseListener);
        }
        mProgress = view.findViewById(resources.getIdentifier("mediacontroller_seekbar", "id", packageName));
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        mEndTime = view.findViewById(resources.getIdentifier("mediacontroller_time_total", "id", packageName));
        mCurrentTime = view.findViewById(resources.getIdentifier("mediacontroller_time_current", "id", packageName));

        // The reader's other controls have no work on a video.
        String[] readerOnly = {"image_speed_up", "image_speed_down", "mediacontroller_sound", "mediacontroller_translation",
                "mediacontroller_repeate", "mediacontroller_allrepeate", "mediacontroller_ratio", "mediacontroller_auto_scroll",
                "playbackspeed", "speed_seek", "speed_seek_panel", "mediacontroller_backward", "mediacontroller_forward",
                "mediacontroller_speed_onoff"};
        for (String name : readerOnly) {
            View control = view.findViewById(resources.getIdentifier(name, "id", packageName));
            if (control != null) {
                control.setVisibility(View.GONE);
            }
        }
    }

    private void createPlayer(String mediaPath) {
        this.isStoped = false;
        destoryPlayer();
        try {
            // Dereferences mediaPath so that a null path fails inside the try and shows the error
            // toast.
            mediaPath.length();
            // The player being replaced is released with its media and LibVLC, not only stopped.
            if (this.mPlayer != null) {
                this.mPlayer.release();
                this.media.release();
                this.libvlc.release();
            }
            this.libvlc = new LibVLC(activity);
            this.media = new Media(this.libvlc, mediaPath);
            mPlayer = new MediaPlayer(media);

            // At the end the viewing is reported as complete with the whole length in seconds, and
            // the controller stays up until play starts the video over.
            this.mPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    if (event.type == MediaPlayer.Event.EndReached) {
                        isStoped = true;
                        mProgress.setProgress(100);
                        show(0);
                        new VideoSaveAsyncTask(activity).execute("complete", mPlayer.getLength() / 1000 + "");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.viewer_video_error_player,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setupControls() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    int durationTime = (int) mPlayer.getLength();

                    // Length in ms to mm:ss: 205000 gives "03:25". Read 1 s after setup, as the
                    // reader does.
                    int durationMinutes = durationTime / (60 * 1000);
                    int durationSeconds = (durationTime / 1000) % 60;
                    mEndTime.setText(String.format("%02d:%02d", durationMinutes, durationSeconds));
                }
            }
        }, 1000);

        this.mProgress.setMax(100);

        this.handlerSeekbar = new Handler();
        this.runnableSeekbar = new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    long currTime = mPlayer.getTime();
                    int currentMinutes = (int) (currTime / (60 * 1000));
                    int currentSeconds = (int) ((currTime / 1000) % 60);
                    mCurrentTime.setText(String.format("%02d:%02d", currentMinutes, currentSeconds));
                }
                // Reposts itself every second until destoryPlayer removes it.
                handlerSeekbar.postDelayed(runnableSeekbar, 1000);
            }
        };
        this.runnableSeekbar.run();
    }

    Thread syncThread = null;

    public void sync() {
        // At most one sync thread runs. It ticks every 100 ms while isPlaying is true.
        if (this.syncThread == null || !this.syncThread.isAlive()) {
            this.syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isPlaying) {
                        try {
                            Thread.sleep(100);

                            Message msg = Message.obtain();
                            msg.what = 1004;

                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            this.syncThread.setPriority(Thread.MAX_PRIORITY);
            this.syncThread.start();
        }
    }

    // Runs on the main thread for every tick posted by the sync thread
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (mPlayer.isPlaying()) {
                    setProgress();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    });

    private void setProgress() {
        long duration = mPlayer.getLength();
        if (duration > 0) {
            // The bar max is 100, so 42% of the length shows as 42.
            mProgress.setProgress((int) (mPlayer.getTime() * 100 / duration));
        }
    }

    private final OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || mPlayer == null)
                return;
            mPlayer.setTime(mPlayer.getLength() * progress / 100);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private OnClickListener mPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };

    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            // While paused the controller stays up.
            show(0);
        } else {
            // After the end, the video starts over on a fresh player, as the reader does.
            if (isStoped) {
                createPlayer(mFilePath);
                setupControls();
            }
            mPlayer.play();
            show(DEFAULT_TIME_OUT);
        }
        updatePausePlay();
    }

    /**
     * Update the pause button.
     */
    private void updatePausePlay() {
        if (mPauseButton == null)
            return;
        try{
            if (mPlayer.isPlaying())
                mPauseButton.setImageResource(getResources().getIdentifier("stop_on","drawable",activity.getPackageName()));
            else
                mPauseButton.setImageResource(getResources().getIdentifier("play_on","drawable",activity.getPackageName()));
        }catch (Exception e){

        }
    }

    /**
     * Shows the controller; a timeout of 0 keeps it up, any other value hides it that long after.
     */
    public void show(int timeout) {
        media_Controller.setVisibility(View.VISIBLE);
        updatePausePlay();
        mHandler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
        }
    }

    public void hide() {
        media_Controller.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FADE_OUT) {
                hide();
            }
        }
    };

    /**
     * Called by SwipeGestureDetectorVideo before each tap toggles media_Controller: brings the
     * play/pause icon up to date and, while playing, restarts the fade, so a controller shown by a
     * tap hides again DEFAULT_TIME_OUT later.
     */
    public void setMediaControlListener() {
        updatePausePlay();
        mHandler.removeMessages(FADE_OUT);
        if (mPlayer != null && mPlayer.isPlaying()) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), DEFAULT_TIME_OUT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts (or resumes) 2 s after onResume, as the reader does, unless the video has
                // ended or the player has been left since.
                if (isResumed() && mPlayer != null && isStoped == false && !mPlayer.isPlaying()) {
                    mPlayer.play();
                    show(DEFAULT_TIME_OUT);
                }
            }
        }, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the sync thread's loop.
        isPlaying = false;
        mHandler.removeMessages(FADE_OUT);
        destoryPlayer();
    }

    public void destoryPlayer() {
        if (handlerSeekbar != null && runnableSeekbar != null) {
            handlerSeekbar.removeCallbacks(runnableSeekbar);
        }
        if (this.mPlayer == null) return;
        this.mPlayer.stop();
    }
}
