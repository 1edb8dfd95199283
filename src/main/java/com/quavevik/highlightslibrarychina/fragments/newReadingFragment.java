/*
 * Plays a book's narration audio through LibVLC while it shows the book's SVG pages in a ViewPager
 * of WebViews, and keeps the page and the audio in step. Portrait shows one book page per pager
 * item, and tablet landscape shows a two-page spread. onCreateView copies the sentence list from
 * AShared and builds the pager and controller; setupPopup then creates the player and starts a
 * sync thread, which posts a tick every 100 ms. On each tick the main-thread handler maps the play
 * time to a sentence with findSentence and turns the page, or loops the section in a repeat mode.
 * Touching a page opens a 2 s window in which a page change seeks the audio to that page's first
 * sentence. Playback starts from onResume's delayed play call, and the player's Stopped event
 * drives all-repeat, the ReadSaveAsyncTask progress saves and the quiz or exit dialogs.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavevik.highlightslibrarychina.QuizActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ReadingActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.Sentence;
import com.quavevik.highlightslibrarychina.component.ReadSaveAsyncTask;
import com.quavevik.highlightslibrarychina.component.sendBookReadDataAsyncTask;
import com.quavevik.highlightslibrarychina.effect.ImageUtils;
import com.quavevik.highlightslibrarychina.util.DeviceUtils;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.widget.CCAlertOne;
import com.quavevik.highlightslibrarychina.widget.CCAlertTwoNoTitle;
import com.quavevik.highlightslibrarychina.widget.CenterLayout;
import com.quavevik.highlightslibrarychina.widget.CommonGestures;
import com.quavevik.highlightslibrarychina.widget.ExtendedViewPager;
import com.quavevik.highlightslibrarychina.widget.TextViewOutline;
import com.quavevik.highlightslibrarychina.widget.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.MediaPlayer;

public class newReadingFragment extends Fragment implements SurfaceHolder.Callback {

    /**
     * One shared instance is created when the class loads, and getInstance hands out that same
     * object each time.
     */
    private static final newReadingFragment instance = new newReadingFragment();

    private Activity activity;
    /**
     * Self-reference passed to MyHandler, which keeps it only through a WeakReference.
     */
    private newReadingFragment fragment = this;
    public WebView webView;
    public WebView webView2;
    GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    int deviceSize;
    private SharedPreferences pref;

    private static final String APP_CACAHE_DIRNAME = "/webcache";
    private String cacheDirPath;
    private File webviewCacheDir;

    private float densitiy;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    private ImageView nextim;
    public TouchImageView image;

    private CCAlertOne ccAlertOne;
    /**
     * Static, so quizPopupOff can dismiss it without an instance; onDestroy, destoryPlayer and the
     * back button also dismiss it when it is showing.
     */
    public static CCAlertTwoNoTitle quizPromptDialog;
    public RelativeLayout media_Controller;
    public SeekBar mProgress;
    public SeekBar mSpeedSeekbar;
    private boolean mInstantSeeking = false;
    private TextView mInfoView;
    public ImageButton mRepeate;
    public ImageButton allRepeate;
    private ImageButton mTranslation;
    private ImageButton mScreenRatio;
    public ImageButton mAutoScroll;
    public ImageButton mSound;
    public ImageButton mScreenToggle;
    public ImageButton mBackward;
    public ImageButton mForward;
    private ImageButton mPauseButton;
    private ImageButton mSpeedUp;
    private ImageButton mSpeedDown;
    public ImageButton mSpeedView;
    private RelativeLayout speedOnOff;
    private TextView mEndTime, mCurrentTime;
    private TextView mFileName;
    private SurfaceView mSurface;

    private boolean screenNextBtn;

    private RelativeLayout video_linearlayout;

    private SurfaceHolder holder;
    public static final String LOCATION = "com.compdigitec.libvlcandroidsample.VideoActivity.location";

    public static final String TAG = "LibVLCAndroidSample/VideoActivity";

    private CommonGestures mGestures;
    private OnShownListener mShownListener;
    private OnHiddenListener mHiddenListener;
    TextView actiontitle;

    private Context mContext;

    /**
     * Message code that setSurfaceLayout posts to myHandler; MyHandler.handleMessage turns it into
     * a setSize call with arg1 and arg2 as the video width and height.
     */
    private static final int VideoSizeChanged = -1;
    private boolean translateEn = true;
    private boolean translateKr = true;
    private SentenceAdapter adapter = null;

    private ArrayList<Sentence> sentences = new ArrayList<Sentence>();

    private PagerAdapter pagerAdapter;

    private ExtendedViewPager mViewPager;

    /**
     * Two screen modes; mScreenRatioListener flips screenMode between these values.
     */
    private static final int VIDEO_MODE_ORIGIN = 701;
    private static final int VIDEO_MODE_STRETCH = 702;
    private int screenMode = VIDEO_MODE_ORIGIN;
    /**
     * Repeat modes read by setScrollPosition; values 801 to 805 are consecutive so
     * mRepeateListener can step through them with ++.
     */
    private static final int REPEAT_MODE_DEFAULT = 801;
    private static final int REPEAT_MODE_SENTENCE = 802;
    private static final int REPEAT_MODE_SENTENCES = 803;
    private static final int REPEAT_MODE_AB = 804;
    private static final int REPEAT_MODE_ALLSENTENCE = 805;
    public RelativeLayout bottom_TextView;

    /**
     * Current repeat mode; a page swiped by the user within the touch window drops the sentence,
     * sentences and AB modes back to this default.
     */
    private int repeatMode = REPEAT_MODE_DEFAULT;
    /**
     * Step of the A-B repeat cycle in mABListener: 0 none, 1 A marked, 2 B marked and looping.
     */
    private int repeatABCount = 0;

    public boolean autoScroll = true;
    /**
     * True during the 2 s after the latest touch; see onPageSelected.
     */
    private boolean paged = true;
    /**
     * Clears paged; one is pending at a time, and each touch moves it to 2 s after itself.
     */
    private final Runnable pagedReset = new Runnable() {
        @Override
        public void run() {
            paged = false;
        }
    };
    private boolean repeat = false;
    /**
     * Indices into sentences bounding a sentence repeat; mRepeateListener sets them from
     * currPosition, e.g. currPosition 5 gives reStart 3 and reEnd 4.
     */
    private int reStart = -1;
    private int reEnd = -1;
    /**
     * Play times in ms for A-B repeat, taken from mPlayer.getTime when A and B are marked.
     */
    private int reA = -1;
    private int reB = -1;

    /**
     * Reading time tracking: readingStartTime is set in onCreateView and the Stopped handler sets
     * periodTime to the time elapsed since then.
     */
    long readingStartTime;
    long lastTime;
    long periodTime;
    long totalTime;

    /**
     * Upper speed limit; setSpeed and onGestureBegin clamp speed into 0.9 to this value.
     */
    private float mMaxSpeed = 1.1f;
    private int mMaxVolume;
    private int mVolume;
    private float mSpeed;
    private float mVideoAspectRatio = -1;
    /**
     * One-based result of findSentence for the last position handled; setScrollPosition compares
     * new results with it to act only when the sentence changes.
     */
    private int currPosition = 1;
    private boolean mShowing;
    private boolean mDragging;
    /**
     * True while the book view replaces the video area, toggled by mAutoScrollListener; the
     * delayed hide in onCreateView only runs while this is false.
     */
    private boolean mVideoView = false;
    /**
     * All-repeat flag, toggled by allRepeateListener; when set, the Stopped event restarts the
     * book instead of ending it.
     */
    private boolean allRepeateCheck = false;
    private long mDuration;
    private TextViewOutline subtitle_en;
    private TextViewOutline subtitle_kr;
    private Handler myHandler;
    private Typeface type;
    String txtEndTime = "";
    /**
     * Progress-save state: empty, "middle_page_proc" after a mid-book save, or "last_page_proc"
     * once the end has been saved, which blocks further saves.
     */
    String procType = "";
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    /**
     * Controller timeouts in ms: 3000 for ordinary shows, 3600000 (one hour) to keep it up while
     * paused or while marking A.
     */
    private static final int DEFAULT_TIME_OUT = 3000;
    private static final int DEFAULT_LONG_TIME_SHOW = 3600000;

    /**
     * Gate for screenMode; while false, orientation and ratio changes do not re-lay out the pages.
     */
    public boolean screen_sensor = true;

    private float rootRatio = 1.25f;

    /**
     * Volatile because the sync thread reads it in its loop while the main thread clears it in
     * onDestroy.
     */
    private volatile boolean isPlaying = false;

    /**
     * Play position in ms, refreshed by setScrollPosition; onCreateView resets it to 0 and
     * setupPopup seeks to it.
     */
    private long currentPosition = 0;

    String filePath = "";
    RelativeLayout video_view_parent = null;
    private AudioManager mAM;
    ImageView svgView;
    /**
     * Set by the Stopped event when all-repeat is off; doPauseResume then rebuilds the player
     * instead of calling play, and onResume's delayed play skips it.
     */
    boolean isStoped = false;

    private ListView mList;
    private LibVLC libvlc;

    private MediaPlayer mPlayer;
    private Media media;
    private Handler handlerSeekbar;
    private Runnable runnableSeekbar;
    /**
     * "release" after createPlayer or releasePlayer and "destroy" after destoryPlayer; the
     * end-of-book handler shows its two-button dialog only while this is not "destroy".
     */
    private String lastTeardown;
    /**
     * Last value of the progress bar, 0 to 100, updated for both user and code changes; the
     * Stopped handler turns it into the read ratio.
     */
    int progressPercent = 0;

    private int mVideoWidth;
    private int mVideoHeight;
    private String mFilePath;
    ConstraintLayout speed_panel;
    /**
     * Position of the page instantiated most recently by either pager adapter.
     */
    int pageCheck = 0;
    private RelativeLayout video_header;

    /**
     * Minimum height in pixels given to the header view.
     */
    private static final int TOP_HEIGHT = 260;

    CenterLayout video_root;
    /**
     * Set once the user has chosen to leave; the end-of-book handler checks it before showing any
     * dialog.
     */
    boolean leaving = false;

    /**
     * Returns the shared instance created when the class loads, not the fragment the system may
     * have created.
     */
    public static newReadingFragment getInstance() {
        return instance;
    }
    public void setInstantSeeking(boolean seek) {
        mInstantSeeking = seek;
    }

    /**
     * Keeps the attaching Activity; onCreate falls back to ReadingActivity.activity when this was
     * not an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    /**
     * Locks phones to portrait and lets tablets follow the sensor before the view exists, so the
     * first layout uses the final orientation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        leaving = false;
        // Fallback for when onAttach received a Context that is not an Activity.
        if(activity == null){
            this.activity = ReadingActivity.activity;
        }

        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        super.onCreate(savedInstanceState);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Replaces the attached activity with ReadingActivity.mContext for everything this view
        // setup uses.
        activity = (Activity)ReadingActivity.mContext;
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        pageCheck = 0;
        // The last reading's player, only stopped when that reader was destroyed, is released
        // with its media and LibVLC before it is dropped.
        if (mPlayer != null) {
            mPlayer.release();
            media.release();
            libvlc.release();
        }
        // Starts with no player; setupPopup at the end of this method creates one.
        mPlayer = null;
        procType = "";
        video_linearlayout = (RelativeLayout) inflater.inflate(R.layout.fragment_reading_viewer, container, false);

        // Starts the reading-time clock that the Stopped handler measures against.
        readingStartTime = System.currentTimeMillis();
        lastTime = 0;
        periodTime = 0;

        // Copies AShared's sentence list into sentences first, because the delayed hide, the
        // adapters and the page counts below all read it.
        setSubtitle();

        mVideoView = false;

        // The swipe detector receives every touch on a page WebView through gestureListener.
        this.gestureDetector = new GestureDetector(activity, new newSwipeGestureDetector(activity));
        // Every touch on a page WebView opens the 2 s paged window. Each touch moves the one
        // pending reset, so the window closes 2 s after the latest touch.
        this.gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                paged = true;
                mHandler.removeCallbacks(pagedReset);
                mHandler.postDelayed(pagedReset, 2000);
                return true;
            }
        };
        // Opens the touch window once at creation, so the pager's first page selections can seek
        // the audio.
        this.paged = true;
        mHandler.removeCallbacks(pagedReset);
        mHandler.postDelayed(pagedReset, 2000);

        // Image options for TouchImageAdapter: a placeholder while loading or for an empty URI, an
        // error image on failure, and memory caching.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_side_logo_thumnail)
                .showImageForEmptyUri(R.drawable.menu_side_logo_thumnail)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .delayBeforeLoading(0)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        this.mContext = activity;
        this.deviceSize = DeviceUtils.getScreenWidth(this.mContext);
        // Preferences are stored per user, under a file named by AShared's userId.
        this.pref = activity.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);

        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        this.mViewPager = video_linearlayout.findViewById(R.id.view_pager);

        // Tablets not in portrait get the two-page spread adapter; every other case gets one page
        // per item, and phones are locked to portrait again.
        if (isTablet(activity) && this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            this.pagerAdapter = new MyPagerAdapter(activity);
        } else {
            if (!isTablet(activity)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            this.pagerAdapter = new MyPagerPorAdapter(activity);
        }

        // Path of the current book saved in preferences; an empty value leaves lastIndexOf at -1.
        filePath = pref.getString("filePath", "");

        // The title keeps its leading slash: "/x/y/book" gives index 4 and title "/book", which is
        // appended after another "/" below.
        int endIndex = filePath.lastIndexOf("/");
        String title =filePath.substring(endIndex, filePath.length());
        String projectDir = "";
        // A non-empty TrecommendCd means an assignment, whose files sit under an extra Assignment
        // folder.
        if(HighlightsUtils.TrecommendCd.equals("")){
            projectDir = activity.getCacheDir().getAbsolutePath() + "/" + AShared.getInstance().ApplicationKey + "/" + title;
        }else{
            projectDir = activity.getCacheDir().getAbsolutePath() + "/" + AShared.getInstance().ApplicationKey + "/Assignment/" + title;
        }
        File pf = new File(projectDir);

        // Publishes the book folder through AShared; mFilePath is then built from that folder, the
        // file name and endMp3, plus ".mp3".
        AShared.getInstance().setFileDir(pf.getAbsolutePath());
        this.mFilePath  = new File(AShared.getInstance().getFileDir(), AShared.getInstance().getFileName() + AShared.getInstance().endMp3).getAbsolutePath()+".mp3";
        // A WebView cache folder under the app cache is created if it is missing.
        this.cacheDirPath = mContext.getCacheDir().getAbsolutePath() + "/webviewCache";
        this.webviewCacheDir = new File(cacheDirPath);
        if (!webviewCacheDir.exists()) {
            webviewCacheDir.mkdirs();
        }

        // Each new view starts at normal speed, sentence 1, position 0, auto scroll on and no
        // repeat.
        this.mSpeed = 1.0f;

        this.translateKr = false;
        this.currentPosition = 0;
        this.autoScroll = true;
        this.currPosition = 1;
        this.repeatMode = REPEAT_MODE_DEFAULT;

        this.video_root = video_linearlayout.findViewById(R.id.video_root);
        this.video_view_parent = video_linearlayout.findViewById(R.id.video_view_parent);
        // The SurfaceView is disabled, and its holder callback methods further down are empty.
        this.mSurface = video_linearlayout.findViewById(R.id.surface);
        this.holder = mSurface.getHolder();
        this.mSurface.setEnabled(false);
        this.holder.addCallback(this);
        this.svgView = video_linearlayout.findViewById(R.id.imgView);
        int highlights_gray_color = activity.getResources().getColor(R.color.highlights_gray_title);
        this.mList = video_linearlayout.findViewById(R.id.sentence_list);
        this.subtitle_en = video_linearlayout.findViewById(R.id.video_subtitle_en);
        // Both subtitle views get the shared font size and a 7-wide gray stroke, and both start
        // hidden.
        this.subtitle_en.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AShared.getInstance().getSubtitleFontSize());
        this.subtitle_en.setStroke(true, 7, highlights_gray_color);
        subtitle_en.setVisibility(View.GONE);
        this.subtitle_kr = video_linearlayout.findViewById(R.id.video_subtitle_kr);
        this.subtitle_kr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AShared.getInstance().getSubtitleFontSize());
        this.subtitle_kr.setStroke(true, 7, highlights_gray_color);
        this.subtitle_en.setVisibility(View.GONE);
        subtitle_kr.setVisibility(View.GONE);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent and not added here; only its title and subject texts are set,
        // from preferences.
        View headerView = layoutInflater.inflate(R.layout.video_header_discription, null);
        this.video_header = headerView.findViewById(R.id.video_header_discription);
        video_header.setMinimumHeight(TOP_HEIGHT);
        this.media_Controller = video_linearlayout.findViewById(R.id.mediacontroller);

        try {
            // Hides the controller once the fifth sentence's sync_start delay has passed, unless
            // the book view is on; with fewer than five sentences get throws, the catch takes it,
            // and nothing is scheduled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!mVideoView){
                        media_Controller.setVisibility(View.INVISIBLE);
                    }

                }
            }, this.sentences.get(4).sync_start);

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mAM = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        TextView tv_title = this.video_header.findViewById(R.id.video_title);
        tv_title.setText(pref.getString("title", ""));

        TextView tv_subtitle = this.video_header.findViewById(R.id.video_subtitle);
        tv_subtitle.setText(pref.getString("subject", ""));
        // The sentence list view is fed the same sentences list, which setSubtitle fills, but the
        // list view itself stays hidden.
        this.adapter = new SentenceAdapter(activity, R.layout.video_sentence, this.sentences);
        this.mList.setAdapter(adapter);
        this.mList.smoothScrollToPositionFromTop(0, 0, 0);
        this.mList.setVisibility(View.GONE);
        this.bottom_TextView = video_linearlayout.findViewById(R.id.bottom_text);
        this.bottom_TextView.setVisibility(View.GONE);
        // The next button is tagged with its off image and faded to invisible after 500 ms, and
        // its own click does nothing.
        this.nextim = video_linearlayout.findViewById(R.id.next_button02);
        this.nextim.setTag(R.drawable.ic_btn_next_off);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setStartOffset(500);
        anim.setFillAfter(true);
        nextim.startAnimation(anim);
        this.nextim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Back sends the stored reading record when online and one exists, closes any open dialog,
        // and sets leaving so no end-of-book dialog follows.
        ReadingActivity.backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String readRecode = pref.getString("book_readRecode", "");
                if(AShared.getInstance().getNetWorkCheck() != 0 && !readRecode.equals("")){
                    new sendBookReadDataAsyncTask().execute(readRecode);
                }
                if (quizPromptDialog != null && quizPromptDialog.isShowing()) {
                    quizPromptDialog.dismiss();
                }
                if (ccAlertOne != null && ccAlertOne.isShowing()) {
                    ccAlertOne.dismiss();
                }
                leaving = true;
                getActivity().finish();
            }
        });

        // Paging is on and two pages each side stay instantiated, so nearby WebViews are not
        // reloaded on every swipe.
        this.mViewPager.setPagingEnabled(true);
        this.mViewPager.setOffscreenPageLimit(2);
        this.setUserVisibleHint(false);

        // Posted, so it runs after this method has set the adapter further down.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(0);
            }
        }, 0);

        // Turns a user page change back into an audio position.
        this.mViewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // Only page changes within 2 s of a page touch reposition the audio; page turns
                // made by playback sync outside that window are left alone.
                if(paged){
                    // A manual page change ends sentence, sentences and AB repeats and resets the
                    // repeat icon.
                    if (repeatMode == REPEAT_MODE_SENTENCE || repeatMode == REPEAT_MODE_SENTENCES || repeatMode == REPEAT_MODE_AB) {
                        repeatABCount = 0;
                        repeatMode = REPEAT_MODE_DEFAULT;
                        mRepeate.setImageResource(R.drawable.repeat_off);
                    }
                    // Spread item 0 maps to the first sentence; item n is the first sentence whose
                    // page_num is at least 4 and gives (page_num - 4) / 2 + 1 == n. For example,
                    // item 2 matches pages 6 and 7. This path passes a 0-based index.
                    if(isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        if(page == 0){
                            setSentencePosition(0);
                        }else{
                            for (int i = 0; i < sentences.size(); i++) {
                                if ((sentences.get(i).page_num - 4) / 2 + 1 == page && sentences.get(i).page_num > 3) {
                                    autoScroll = false;
                                    setSentencePosition(i);
                                    break;
                                }
                            }
                        }
                    }else{
                        // Portrait: the first sentence on book page page+1. setSentencePosition
                        // takes a 1-based index here, hence i+1.
                        for (int i = 0; i < sentences.size(); i++) {
                            if (sentences.get(i).page_num -1 == page) {
                                setSentencePosition(i+1);
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });

        // Binds all controller views; setupPopup binds them again before it creates the player.
        try {
            initControllerView(this.media_Controller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mViewPager.setAdapter(this.pagerAdapter);

        // Creates the player and starts syncing; playback itself begins from onResume's delayed
        // play.
        this.setupPopup();
        return video_linearlayout;
    }

    /**
     * Only tablets re-lay out on rotation, and both branches pass the current resources
     * configuration to screenMode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isTablet(activity)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.screenMode(this.getResources().getConfiguration());
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.screenMode(this.getResources().getConfiguration());
            }
        }
    }

    /**
     * Shows the controller and starts the once-a-second progress loop; a timeout of 0 leaves it up
     * until hide is called.
     */
    public void show(int timeout) {
        if (!mShowing) {
            media_Controller.setVisibility(View.VISIBLE);

            // Float equality works because setSpeed and the speed bar set mSpeed to exactly 0.9f
            // or 1.1f at the ends; any other speed shows the middle mark.
            if(getSpeed() == 1.1f){
                mSpeedSeekbar.setProgress(100);
            }else if(getSpeed() == 0.9f){
                mSpeedSeekbar.setProgress(0);
            }else{
                mSpeedSeekbar.setProgress(50);
            }

            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }

            mShowing = true;

            if (mShownListener != null) {
                mShownListener.onShown();
            }
        }
        updatePausePlay();
        // Starts the SHOW_PROGRESS loop, which re-posts itself while showing and not dragging.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        // A new timeout replaces any pending FADE_OUT, so the latest show call decides when the
        // controller hides.
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT),
                    timeout);
        }
    }

    /**
     * Stops the progress loop, hides the info text and notifies the listener; media_Controller's
     * own visibility is not changed here.
     */
    public void hide() {
        if (mShowing) {
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
                mInfoView.setVisibility(View.INVISIBLE);
            } catch (IllegalArgumentException ex) {
            }

            mShowing = false;

            if (mHiddenListener != null) {
                mHiddenListener.onHidden();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mShowing ) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The next tick lands on the next whole second of play time: at 12340 ms
                        // it waits 660 ms.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePausePlay();
                    }
                    break;
            }
        }
    };

    /**
     * Sizes the video root to the full screen once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.screenNextBtn = false;
        ViewGroup.LayoutParams lp = video_root.getLayoutParams();
        lp.width = ImageUtils.getScreenWidth(activity);
        lp.height = ImageUtils.getScreenHeight(activity);
        video_root.setLayoutParams(lp);
    }

    public void setOnShownListener(OnShownListener l) {
        mShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        mHiddenListener = l;
    }

    /**
     * Moves the bar to the player's position as a percentage and records the length; returns 0
     * without a player or while dragging.
     */
    private long setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }

        long position = mPlayer.getTime();

        long duration = mPlayer.getLength (); // <-- length in ms
        if (mProgress != null) {
            if (duration > 0) {
                mPlayer.getPosition();
                // getPosition is a 0 to 1 fraction, so 0.437 sets the bar to 43 of its max of 100.
                mProgress.setProgress((int) (mPlayer.getPosition()* 100));
            }
        }

        mDuration = duration;

        return position;
    }

    /**
     * Starts at most one sync thread; a call while one is alive does nothing.
     */
    public void sync() {
        if (this.syncThread == null || !this.syncThread.isAlive()) {
            this.syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    drmPrev = drmPercent;

                    // Runs until isPlaying is cleared (onDestroy), so pausing the player does not
                    // end the thread; the handler just ignores ticks while not playing.
                    while (isPlaying) {
                        try {

                            Thread.sleep(100);

                            Message msg = Message.obtain();
                            // The message code is not checked by handler, which treats every
                            // message as a tick.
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

            // A null or released player throws here, and the catch drops that tick.
            try {
                if (mPlayer.isPlaying()) {
                    setProgress();
                    setScrollPosition();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

    });

    /**
     * Thread made by sync; checked for liveness so only one runs.
     */
    Thread syncThread = null;

    private int drmPrev = 0;
    private int drmPercent = 100;

    /**
     * Returns the 1-based index of the first sentence whose sync is after the position, or of the
     * first end entry, else -1. With syncs 1000, 3000, 5000 and a position of 2500 it returns 2,
     * so index - 2 is the last sentence already reached.
     */
    private int findSentence(long currentPosition) {
        for (Sentence sentence : this.sentences) {
            if (currentPosition < sentence.sync || sentence.isEnd == true) {
                return this.sentences.indexOf(sentence) + 1;
            }
        }
        return -1;
    }
    private void setSubtitle(int i) {
        this.setSubtitleString(i);
    }

    /**
     * Values under 2 are ignored, since top - 2 must be a valid sentence index.
     */
    private void setSubtitleString(final int top) {
        if (top >= 2) {
            try {
                if(isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    int page= this.sentences.get(top-2).page_num;
                    if(page <= 3){
                        mViewPager.setCurrentItem(0);
                    }else{
                        // Spread number for a book page: pages 4 and 5 go to item 1, pages 6 and 7
                        // go to item 2, and pages up to 3 go to item 0.
                        int viewpagerpage= 1 + ((page-4)/2);
                        mViewPager.setCurrentItem(viewpagerpage);
                    }

                }else{
                    int page= this.sentences.get(top-2).page_num;
                    // Portrait item index is page_num - 1, set without animation.
                    mViewPager.setCurrentItem(page-1 , false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the on-screen row if pos is visible, else a row built fresh by the adapter. For
     * example, with the first visible row at 10 and 5 children, rows 10 to 14 come from
     * getChildAt. Negative positions return null.
     */
    public View getViewByPosition(final int pos, final ListView lv) {
        View view = null;
        if (pos > -1) {
            try {
                final int firstListItemPosition = lv.getFirstVisiblePosition();
                final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;
                if (pos < firstListItemPosition || pos > lastListItemPosition ) {
                    ListAdapter listAdapter = lv.getAdapter();
                    view = listAdapter.getView(pos, null, lv);
                } else {
                    final int childIndex = pos - firstListItemPosition;
                    view = lv.getChildAt(childIndex);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return view;
    }

    /**
     * Reads the play time, finds its sentence, and applies the current repeat mode; ALLSENTENCE
     * has no case and does nothing here.
     */
    private void setScrollPosition() {

        this.currentPosition = (int) mPlayer.getTime();

        int i = findSentence(this.currentPosition);

        switch (repeatMode) {
            // Default mode turns the page only when the sentence index changes, then remembers it.
            case REPEAT_MODE_DEFAULT:
                if(i != -1 && i != currPosition){
                    setSubtitle(i);
                    this.currPosition = i;
                }
                break;
            // On a sentence change past the end of sentence reEnd it jumps back to reStart's sync,
            // then re-enters so the new time is handled at once; currPosition is not updated in
            // this mode.
            case REPEAT_MODE_SENTENCE:
                if(i != -1 && i != currPosition){
                    if(this.currentPosition>this.sentences.get(reEnd).sync){
                        mPlayer.setTime(this.sentences.get(reStart).sync);
                        setScrollPosition();
                    }else{
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Pages follow on every tick here, and crossing past reEnd loops back to reStart.
            case REPEAT_MODE_SENTENCES:
                setSubtitle(i);
                if(i != -1 && i != currPosition){
                    if(this.currentPosition>this.sentences.get(reEnd).sync){
                        mPlayer.setTime(this.sentences.get(reStart).sync);
                        setScrollPosition();
                    }else{
                        this.currPosition = i;
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Past B it seeks to A and re-enters; inside the range only the sentence index is
            // tracked.
            case REPEAT_MODE_AB:
                if(this.currentPosition > reB){
                    mPlayer.setTime(this.reA);
                    setScrollPosition();
                }else{
                    this.currPosition = i;
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Gestures on the controller area: tap toggles it, right slide changes speed, centre slide
     * seeks, and double tap toggles the screen ratio.
     */
    public CommonGestures.TouchListener mTouchListener = new CommonGestures.TouchListener() {

        @Override
        public void onSingleTap() {
            if (mShowing) {
                hide();
            } else if (!mShowing) {
                show();
            }
        }

        @Override
        public void onGestureBegin(MotionEvent e) {
            if (mVolume < 0)
                mVolume = 0;

            if (mSpeed < 0.9f) {
                mSpeed = 0.9f;
            } else if (mSpeed > mMaxSpeed) {
                mSpeed = mMaxSpeed;
            }
        }

        @Override
        public void onLeftSlide(float percent) {

        }

        // Adds a tenth of the slide fraction to the speed; setSpeed clamps the result into 0.9 to
        // 1.1.
        @Override
        public void onRightSlide(float percent) {
            show();
            setSpeed(mSpeed + 0.1f * percent);
        }

        @Override
        public void onCenterSlide(float percent) {
            show();
            long duration = mPlayer.getLength();
            // Seeks backward by a tenth of the length times the slide fraction: a 200000 ms track
            // and a fraction of 0.5 move 10000 ms back, and a negative fraction moves forward. The
            // result is clamped to 0 through the length.
            long time = mPlayer.getTime() - (int) (duration * percent * 0.1f);

            if (time < 0) {
                time = 0;
            } else if (time > duration) {
                time = duration;
            }

            mPlayer.setTime(time);
            // The bar max is 100 (set in setupControls); a length not yet known leaves the bar.
            if (duration > 0) {
                mProgress.setProgress((int) (time * 100 / duration));
            }
        }

        // Same effect as pressing the screen ratio button.
        @Override
        public void onDoubleTap() {
            mScreenRatio.performClick();
        }

        @Override
        public void onLongPress() {

        }

        @Override
        public void onGestureEnd() {
            Log.i("onGestureEnd", "onGestureEnd");
        }
    };

    /**
     * Finds controller views by resource name in the given view; optional buttons are
     * null-checked, but the speed bar, speed panel and speed toggle are used directly.
     */
    private void initControllerView(View view) {
        mGestures = new CommonGestures(view);
        mGestures.setTouchListener(mTouchListener, true);

        mMaxVolume = mAM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Resources resources = getResources();

        mInfoView = view.findViewById(resources.getIdentifier("video_info_text", "id", mContext.getPackageName()));

        mPauseButton = view.findViewById(resources.getIdentifier("mediacontroller_play_pause", "id", mContext.getPackageName()));
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        // Speed up and down buttons are found but hidden; speed is set through the speed bar
        // instead.
        mSpeedUp = view.findViewById(resources.getIdentifier("image_speed_up", "id", mContext.getPackageName()));
        if(mSpeedUp != null){
            mSpeedUp.setVisibility(View.INVISIBLE);
        }
        mSpeedDown = view.findViewById(resources.getIdentifier("image_speed_down", "id", mContext.getPackageName()));
        if(mSpeedDown != null){
            mSpeedDown.setVisibility(View.INVISIBLE);
        }
        mSound = view.findViewById(resources.getIdentifier("mediacontroller_sound", "id", mContext.getPackageName()));
        mTranslation = view.findViewById(resources.getIdentifier("mediacontroller_translation", "id", mContext.getPackageName()));
        mRepeate = view.findViewById(resources.getIdentifier("mediacontroller_repeate", "id", mContext.getPackageName()));
        allRepeate = view.findViewById(resources.getIdentifier("mediacontroller_allrepeate", "id", mContext.getPackageName()));
        mScreenRatio = view.findViewById(resources.getIdentifier("mediacontroller_ratio", "id", mContext.getPackageName()));
        mAutoScroll = view.findViewById(resources.getIdentifier("mediacontroller_auto_scroll", "id", mContext.getPackageName()));
        if (mAutoScroll != null) {
            mAutoScroll.requestFocus();
        }
        mProgress = view.findViewById(resources.getIdentifier("mediacontroller_seekbar", "id", mContext.getPackageName()));
        if (mProgress instanceof SeekBar) {
            mProgress.setOnSeekBarChangeListener(mSeekListener);
        }
        mEndTime = view.findViewById(resources.getIdentifier("mediacontroller_time_total", "id", mContext.getPackageName()));
        mCurrentTime = view.findViewById(resources.getIdentifier("mediacontroller_time_current", "id", mContext.getPackageName()));

        mSpeedView = view.findViewById(resources.getIdentifier("playbackspeed", "id", mContext.getPackageName()));
        mFileName = view.findViewById(resources.getIdentifier("mediacontroller_file_name", "id", mContext.getPackageName()));
        if (mFileName != null) {
            mFileName.setText("");
        }
        mSpeedSeekbar = view.findViewById(resources.getIdentifier("speed_seek", "id", mContext.getPackageName()));
        if (mSpeedSeekbar instanceof SeekBar) {
            mSpeedSeekbar.setOnSeekBarChangeListener(mSpeedSeekListner);
        }
        speed_panel = view.findViewById(resources.getIdentifier("speed_seek_panel", "id", mContext.getPackageName()));
        mBackward = view.findViewById(resources.getIdentifier("mediacontroller_backward", "id", mContext.getPackageName()));
        mForward = view.findViewById(resources.getIdentifier("mediacontroller_forward", "id", mContext.getPackageName()));

        // The speed bar and its panel start hidden, and the speed toggle shows or hides both
        // together.
        mSpeedSeekbar.setVisibility(View.INVISIBLE);
        speed_panel.setVisibility(View.INVISIBLE);

        speedOnOff = view.findViewById(resources.getIdentifier("mediacontroller_speed_onoff", "id", mContext.getPackageName()));
        speedOnOff.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mSpeedSeekbar.getVisibility() == View.VISIBLE){
                    mSpeedSeekbar.setVisibility(View.INVISIBLE);
                    speed_panel.setVisibility(View.INVISIBLE);
                }else{
                    mSpeedSeekbar.setVisibility(View.VISIBLE);
                    speed_panel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Moves page and audio to a sentence. In tablet landscape the index is 0-based; otherwise it
     * is 1-based, as the callers in onPageSelected, doPauseResume and elsewhere pass it. Any
     * failure is caught and printed.
     */
    private void setSentencePosition(int index) {
        try {
            if (isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int viewpagerpage = 1 + ((this.sentences.get(index).page_num - 4) / 2);
                mViewPager.setCurrentItem(viewpagerpage, false);
                mPlayer.setTime(this.sentences.get(index).sync);
                // setChapter is called with the current time in ms after every seek in this class.
                mPlayer.setChapter((int) mPlayer.getTime());
                setScrollPosition();
                adapter.notifyDataSetChanged();
            } else {
                // currPosition is advanced past this sentence unless it is the end entry.
                if(!sentences.get(index - 1).isEnd){
                    currPosition = index + 1;
                }
                // The page is only set when it differs, so a seek within the shown page does not
                // trigger a page change.
                if(mViewPager.getCurrentItem() != sentences.get(index - 1).page_num -1){
                    mViewPager.setCurrentItem(sentences.get(index - 1).page_num -1, false);
                }

                mPlayer.setTime(this.sentences.get(index-1).sync);
                mPlayer.setChapter((int) mPlayer.getTime());
                setScrollPosition();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter over the shared sentences list; it leaves out the final entry and inflates nothing
     * itself.
     */
    private class SentenceAdapter extends ArrayAdapter<Sentence> {
        private ArrayList<Sentence> sentences;
        private LayoutInflater mInflater;

        public SentenceAdapter(Context context, int textViewResourceId, ArrayList<Sentence> sentences) {
            super(context, textViewResourceId, sentences);
            this.sentences = sentences;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One fewer than the list size, so the final entry is never shown; an empty list or
            // null gives 0.
            return (this.sentences == null || this.sentences.size() - 1 < 0) ? 0 : this.sentences.size() - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns the recycled view unchanged, or null for an end entry.
            if (this.sentences.get(position).isEnd) {
                return null;
            } else {
                return convertView;
            }
        }
    }

    /**
     * Replaces the contents of sentences with AShared's list, keeping the same list object that
     * the adapter holds.
     */
    public void setSubtitle() {
        this.sentences.clear();

        for (Sentence s : AShared.getInstance().getSentList()) {
            this.sentences.add(s);
        }
    }

    /**
     * Shows the controller with the 3 s auto-hide.
     */
    public void show() {
        this.show(DEFAULT_TIME_OUT);
    }

    /**
     * Saves the sentence index, not the time in ms, under the current file name in AShared's
     * preferences; commit writes synchronously.
     */
    public void saveCurrentPosition() {
        SharedPreferences.Editor editor = AShared.getInstance().getPref().edit();
        editor.putLong(AShared.getInstance().getFileName(), currPosition);
        editor.commit();
    }

    @Override
    public void onResume() {
        if (!isTablet(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Re-applies the layout for the current orientation each time the view comes back.
        screenMode(this.getResources().getConfiguration());
        super.onResume();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Resumes 2 s after onResume, and only if the reader is still resumed, a player
                // exists, its end event has not stopped it, and it is not already playing.
                if (isResumed() && mPlayer != null && isStoped == false && !mPlayer.isPlaying()) {
                    mPlayer.play();
                    setupControls();
                }
            }
        }, 2000);
    }

    /**
     * Saves the sentence index, then pauses a playing player or stops an idle one.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveCurrentPosition();
        // The playing case only pauses, so onResume's delayed play can continue from the same
        // spot.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                releasePlayer();
            } else {
                destoryPlayer();
            }
        }
    }

    /**
     * Stops the player and closes any open dialog; the player is not released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the sync thread's loop.
        isPlaying = false;
        allRepeateCheck = false;
        destoryPlayer();
        try {
            if (quizPromptDialog != null && quizPromptDialog.isShowing())
                quizPromptDialog.dismiss();
            if (ccAlertOne != null && ccAlertOne.isShowing())
                ccAlertOne.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Only the WebView last stored in the webView field is cleared and destroyed here; the pager
     * adapters destroy the WebViews of pages they remove.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }
    /**
     * Pager of zoomable page images loaded by ImageLoader; it is not set on the pager in this
     * class.
     */
    private class TouchImageAdapter extends PagerAdapter {
        private String title = AShared.getInstance().getPref().getString("title", "");
        @Override public int getCount() {
            int page = 0;
            try {
                // Page count is the page_num of the entry before the last; on failure a toast is
                // shown and the count is 0.
                page = AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "데이터를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            return page;
        }

        /**
         * Every page reports the position parsed from HighlightsUtils.project_page.
         */
        @Override public int getItemPosition(Object object) {
            return Integer.parseInt(HighlightsUtils.project_page);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Loads the remote image for book page position + 1, named after the title, into a new
         * TouchImageView.
         */
        @Override public View instantiateItem(ViewGroup container, int position) {

            TouchImageView img = new TouchImageView(container.getContext());
            String url = String.format("http://content.example/Content/%s/img/%s%d.jpg", title, title, position+1);
            imageLoader.displayImage(url, img, options);
            container.addView(img, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }
    }

    /**
     * Fits the surface to the screen at the video's aspect ratio; sizes whose product is 1 or less
     * are ignored.
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (holder == null || mSurface == null)
            return;

        // get screen size
        int w = activity.getWindow().getDecorView().getWidth();
        int h = activity.getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // For example, a 640x360 video (ratio 1.78) on a 1080x1920 portrait screen (ratio 0.5625)
        // keeps w = 1080 and sets h = 1080 / 1.78, about 607.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }

    /**
     * The holder callbacks do nothing; surface size is set only through setSize and
     * configureSurface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder mSurfaceHolder, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Posts the video size to myHandler for setSize; the visible size and sample aspect arguments
     * are not used.
     */
    public void setSurfaceLayout(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        Message msg = Message.obtain(myHandler, VideoSizeChanged, width, height);
        msg.sendToTarget();
    }

    /**
     * Builds a new LibVLC, Media and MediaPlayer for the path and clears isStoped; on failure it
     * shows an error toast and leaves mPlayer as it was.
     */
    private void createPlayer(String mediaPath) {
        this.isStoped = false;
        // myHandler must be set before releasePlayer, which calls removeMessages on it without a
        // null check.
        this.myHandler = new MyHandler(fragment);
        this.lastTeardown = "release";
        releasePlayer();
        try {
            // Dereferences mediaPath so that a null path fails inside the try and shows the error
            // toast.
            mediaPath.length();
            // A new LibVLC and Media are made on every call, and mPlayer is replaced.
            // The player being replaced is released with its media and LibVLC, not only paused.
            if (this.mPlayer != null) {
                this.mPlayer.release();
                this.media.release();
                this.libvlc.release();
            }
            this.libvlc = new LibVLC(this.mContext);
            this.media = new Media(this.libvlc, mediaPath);
            mPlayer = new MediaPlayer(media);

            // A second MyHandler receives player events; myHandler, made above, receives only the
            // size messages.
            this.mPlayer.setEventListener(new MyHandler(fragment));
            new MediaList(libvlc);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.viewer_video_error_player,
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Start-up order: bind controls, wire listeners after layout, create the player, set up
     * timers, mark it playing, start sync, and seek to currentPosition. Any failure is printed and
     * ends the remaining steps.
     */
    private void setupPopup() {
        try {
            try {
                initControllerView(this.media_Controller);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                this.setMediaControlListener();
            }catch (Exception e){
                e.printStackTrace();
            }
            // The path is mFilePath, built in onCreateView from the book folder and file name.
            this.createPlayer( this.mFilePath);

            // Needs mPlayer, since it sets the rate first.
            this.setupControls();

            try{
                mPauseButton.setImageResource(getResources().getIdentifier("stop_on","drawable",mContext.getPackageName()));
            }catch (Exception e){
                e.printStackTrace();
            }

            // Must be true before sync, whose thread loops only while it holds.
            this.isPlaying = true;

            this.mShowing = true;

            // The controller is marked shown and fades after 1 s.
            this.mHandler.removeMessages(FADE_OUT);
            this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(FADE_OUT), 1000);


            this.sync();

            // currentPosition is 0 after onCreateView, so this normally seeks to the start.
            this.mPlayer.setTime(currentPosition);
            // A restored position that lies before the last entry's sync also restores the
            // sentence index.
            if (this.currentPosition > 0 && this.adapter.sentences.get(this.adapter.sentences.size() - 1).sync > this.currentPosition) {
                try{
                    this.currPosition = this.findSentence(this.currentPosition);
                    adapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Applies the speed, fills in the total time after 1 s, and starts a timer that writes the
     * current time every second.
     */
    private void setupControls() {
        this.mPlayer.setRate(this.mSpeed);

        // Delayed by 1 s, and the player's length is read when it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    int durationTime = (int) mPlayer.getLength();

                    // For example, a length of 754000 ms gives 12 minutes and 34 seconds, shown as
                    // "12:34".
                    int durationMinutes = durationTime / (60 * 1000);
                    int durationSeconds = (durationTime / 1000) % 60;
                    txtEndTime = String.format("%02d:%02d", durationMinutes, durationSeconds);
                    mEndTime.setText(txtEndTime);
                }
            }
        }, 1000);

        // Bar range 0 to 100, matching setProgress and the seek listener's progress / 100
        // positions.
        this.mProgress.setMax(100);

        // Each call replaces the handler and runnable pair; releasePlayer and destoryPlayer cancel
        // only the pair stored at that time.
        this.handlerSeekbar = new Handler();
        this.runnableSeekbar = new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    long currTime = mPlayer.getTime();
                    int currentMinutes = (int) (currTime / (60 * 1000));
                    int currentSeconds = (int) ((currTime / 1000) % 60);
                    String text = String.format("%02d:%02d", currentMinutes, currentSeconds);
                    mCurrentTime.setText(text);
                }
                handlerSeekbar.postDelayed(runnableSeekbar, 1000);
            }
        };
        // Runs once now, and each run posts the next one 1 s later.
        this.runnableSeekbar.run();

    }

    /**
     * Attaches all button listeners once the controller is laid out, and sets the sound and speed
     * indicators from the current state.
     */
    public void setMediaController(){
        this.setScreenRatioClickListener(this.mScreenRatioListener);
        this.setAutoScrollClickListener(this.mAutoScrollListener);
        this.setRepeateClickListener(this.mRepeateListener);
        this.setAllRepeateClickListener(this.allRepeateListener);
        this.setSoundClickListener(this.mSoundToggleListener);
        this.setBackwardClickListener(this.mBackwardListener);
        this.setForwardClickListener(this.mForwardListener);
        this.setSpeedClickListener(this.mSpeedListener);

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // screenNextBtn is true unless the requested orientation is sensor landscape.
        if (mScreenToggle != null) {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                this.screenNextBtn = true;
            } else {
                this.screenNextBtn = false;
            }
        }

        // The sound icon reflects the music stream volume: on above 0, off at 0.
        if (mSound != null) {
            int nSoundValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (nSoundValue > 0) {
                mSound.setImageResource(R.drawable.auto_play_on);
            } else {
                mSound.setImageResource(R.drawable.auto_play_off);
            }
        }

        if (mRepeate != null) {
            if (this.repeatMode == REPEAT_MODE_DEFAULT) {
                mRepeate.setImageResource(R.drawable.icn_r_repeat);
            } else {
                mRepeate.setImageResource(R.drawable.icn_r_repeat);
            }
        }


        // Same speed-to-bar mapping as in show.
        if(mSpeedView != null){
            if(getSpeed() == 1.1f){
                mSpeedSeekbar.setProgress(100);
            }else if(getSpeed() == 0.9f){
                mSpeedSeekbar.setProgress(0);
            }else{
                mSpeedSeekbar.setProgress(50);
            }
        }
    }

    /**
     * Fades the next button in and moves the pager to the item after the page_num of the entry
     * before the last.
     */
    private void onNextImageButton() {
        nextim.setImageResource(R.drawable.ic_btn_next_on);
        nextim.setTag(R.drawable.ic_btn_next_on);
        nextim.setVisibility(View.VISIBLE);
        nextim.setFocusable(false);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        nextim.startAnimation(anim);
        mViewPager.setCurrentItem(AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num +1, false);
    }

    /**
     * Fades the next button out and removes it from layout.
     */
    private void onNextImageButtonOff() {
        nextim.setImageResource(R.drawable.ic_btn_next_off);
        nextim.setTag(R.drawable.ic_btn_next_off);
        nextim.setVisibility(View.GONE);
        nextim.setFocusable(false);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        nextim.startAnimation(anim);
    }

    /**
     * Static helper that closes the quiz prompt if it is open; errors are swallowed.
     */
    public static void quizPopupOff(){
        try {
            if (quizPromptDialog != null && quizPromptDialog.isShowing())
                quizPromptDialog.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private OnClickListener mPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };

    /**
     * Toggles playback. Near the end it restarts from the first page, and after a Stopped event it
     * rebuilds the player and returns to the sentence that was playing.
     */
    private void doPauseResume() {

        // The sentence is found before any rebuild, while the old player still reports its time.
        int i = findSentence(mPlayer.getTime());

        // While paused, the controller stays up for an hour and the next button is hidden.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            show(DEFAULT_LONG_TIME_SHOW);
            nextim.setVisibility(View.GONE);
        } else {
            // Within 3000 ms of the end, resuming goes back to the first page and restarts the
            // sync and timers.
            if (mPlayer.getTime() >= mPlayer.getLength() - 3000) {
                mViewPager.setCurrentItem(0, false);
                this.sync();
                this.setupControls();
                mPlayer.play();
                onNextImageButtonOff();
            } else {
                if(!isStoped){
                    mPlayer.play();
                }else{
                    // The Stopped event left this player unusable for play, so a new one is made
                    // and moved to sentence i - 1; in portrait that is 1-based, so it resolves to
                    // sentences.get(i - 2), the sentence that was playing.
                    createPlayer(mFilePath);
                    mPlayer.play();
                    setupControls();
                    this.sync();
                    setSentencePosition(i-1);
                    onNextImageButtonOff();
                }
            }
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
        // Looks up the icons by name; any exception, such as a missing player, leaves the icon
        // unchanged.
        try{
            if (mPlayer.isPlaying())
                mPauseButton.setImageResource(getResources().getIdentifier("stop_on","drawable",mContext.getPackageName()));
            else
                mPauseButton.setImageResource(getResources().getIdentifier("play_on","drawable",mContext.getPackageName()));
        }catch (Exception e){

        }

    }

    /**
     * Reads the current music stream volume from the system.
     */
    public int getVolume() {
        return mAM.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Shows the requested value, clamps it to 0 through mMaxVolume, and applies it without a
     * system volume UI.
     */
    private void setVolume(int v) {
        int nVolume = v;
        setInfoText(String.format("Volume\n%d / %d", nVolume, mMaxVolume));
        if (nVolume > mMaxVolume)
            nVolume = mMaxVolume;
        else if (nVolume < 0)
            nVolume = 0;

        this.mAM.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);

        show();
    }

    /**
     * Mutes the music stream, remembering the volume, or restores that remembered volume.
     */
    private OnClickListener mSoundToggleListener = new OnClickListener() {
        // Volume saved at the last mute by this listener; it is 0 until a mute happens.
        int nVolume;

        @Override
        public void onClick(View v) {
            ImageButton vi = (ImageButton) v;
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int nSoundValue = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (nSoundValue > 0) {
                nVolume = getVolume();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                vi.setImageResource(R.drawable.auto_play_off);
            } else {
                vi.setImageResource(R.drawable.auto_play_on);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
            }
        }
    };

    /**
     * Goes back one pager item and seeks to the first sentence of the pages shown there, then
     * refreshes the sentence adapter.
     */
    private OnClickListener mBackwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = AShared.getInstance().getPref().getString("title", "");
            int page = 0;
            // In portrait, page is the target item, which shows book page page + 1; at item 0 it
            // becomes -1 and nothing moves.
            page = mViewPager.getCurrentItem() - 1;
            if(isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // In landscape, the target spread becomes its left book page: from item 3, page 2
                // becomes (2 - 1) * 2 + 4 = 6, the left page of item 2.
                page = (page -1) * 2 + 4;
            }

            if (page != -1) {
                // A target of 1 jumps straight to the first item and time 0.
                if (page == 1) {
                    mViewPager.setCurrentItem(0);
                    mPlayer.setTime(0);
                    mPlayer.setChapter((int) mPlayer.getTime());
                    setScrollPosition();
                } else {
                    // Seeks to the first sentence on the target left page, or the first one after
                    // it, or to 0 when a page under 4 is reached first.
                    if(isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                        for(int i = 0; i < sentences.size(); i++){
                            if(sentences.get(i).page_num==page){
                                if(page == 0){
                                    mPlayer.setTime(0);
                                }else{
                                    mPlayer.setTime(sentences.get(i).sync);
                                }
                                mPlayer.setChapter((int) mPlayer.getTime());
                                setScrollPosition();
                                break;
                            }else if(sentences.get(i).page_num>page){
                                mPlayer.setTime(sentences.get(i).sync);
                                mPlayer.setChapter((int) mPlayer.getTime());
                                setScrollPosition();
                                break;
                            }else if(page<4){
                                mPlayer.setTime(0);
                                mPlayer.setChapter((int) mPlayer.getTime());
                                setScrollPosition();
                                break;
                            }
                        }
                    }else{
                        // The first sentence on book page page + 1 sets the time; page 0 always
                        // starts at 0.
                        mViewPager.setCurrentItem(page);
                        for(int i = 0; i < sentences.size(); i++){

                            // The first sentence of the target page is found by scanning in list
                            // order, so sentences must be ordered by page.
                            if(sentences.get(i).page_num==page+1){

                                if(page == 0){
                                    mPlayer.setTime(0);
                                }else{
                                    mPlayer.setTime(sentences.get(i).sync);
                                }
                                mPlayer.setChapter((int) mPlayer.getTime());
                                setScrollPosition();
                                break;

                            } else if(sentences.get(i).page_num>page){
                                if(page == 1){
                                    mPlayer.setTime(0);
                                    mPlayer.setChapter((int) mPlayer.getTime());
                                    setScrollPosition();
                                }

                                break;
                            }
                        }
                    }
                }
            }
            // The sentence adapter is refreshed even when nothing moved.
            adapter.notifyDataSetChanged();

        }
    };


    /**
     * Goes forward one pager item and seeks to the first sentence on the pages shown there, as
     * long as the target stays within the last page.
     */
    private OnClickListener mForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = AShared.getInstance().getPref().getString("title", "");
            int page = 0;
            page = mViewPager.getCurrentItem() + 1;
            if(isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                // Same item-to-page mapping as in mBackwardListener: from item 1, page 2 becomes
                // 6, the left page of item 2.
                page = (page -1) * 2 + 4;
            }
            // The limit is the page_num of the entry before the last, the same value the adapters
            // use for their page counts.
            if (page <= sentences.get(sentences.size()-2).page_num) {
                if(isTablet(activity) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    // Seeks to the first sentence on the left page, or else on the right page.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    for(int i = 0; i < sentences.size(); i++){
                        if(sentences.get(i).page_num==page){
                            mPlayer.setTime(sentences.get(i).sync);
                            mPlayer.setChapter((int) mPlayer.getTime());
                            setScrollPosition();
                            break;
                        } else if(sentences.get(i).page_num==page+1){
                            mPlayer.setTime(sentences.get(i).sync);
                            mPlayer.setChapter((int) mPlayer.getTime());
                            setScrollPosition();
                            break;
                        }
                    }
                }else{
                    // Portrait item page shows book page page + 1, and the first sentence on that
                    // page sets the time.
                    mViewPager.setCurrentItem(page);
                    for(int i = 0; i < sentences.size(); i++){

                        if(sentences.get(i).page_num==page+1){
                            mPlayer.setTime(sentences.get(i).sync);
                            mPlayer.setChapter((int) mPlayer.getTime());
                            setScrollPosition();
                            break;
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Shows or hides the speed bar and its panel together.
     */
    private OnClickListener mSpeedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mSpeedSeekbar.getVisibility() == View.VISIBLE){
                mSpeedSeekbar.setVisibility(View.INVISIBLE);
                speed_panel.setVisibility(View.INVISIBLE);
            }else{
                mSpeedSeekbar.setVisibility(View.VISIBLE);
                speed_panel.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Speed step listeners that change speed by 0.1, clamped by setSpeed; they are not attached in
     * this class.
     */
    private OnClickListener mSpeedUpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            show();
            setSpeed(getSpeed() + 0.1f);
        }
    };

    private OnClickListener mSpeedDownListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            show();
            setSpeed(getSpeed() - 0.1f);
        }
    };

    /**
     * Toggles single-sentence repeat. repeatMode goes 801 to 802, and past 802 it wraps back to
     * 801, so only default and sentence repeat are reached here.
     */
    private OnClickListener mRepeateListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton vi = (ImageButton) v;
            repeatMode++;
            if (repeatMode > REPEAT_MODE_SENTENCE) {
                repeatMode = REPEAT_MODE_DEFAULT;
                vi.setImageResource(R.drawable.icn_r_repeat);
                msgToast(activity.getResources().getString(R.string.sentence_stop));
            } else {
                vi.setImageResource(R.drawable.icn_r_repeat);
                msgToast(activity.getResources().getString(R.string.sentence_start));
            }
            // The loop bounds come from the current sentence index whichever way the toggle went.
            reStart = currPosition - 2;
            reEnd = currPosition - 1;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Toggles all-repeat, which the Stopped event reads to decide whether to restart the book.
     */
    private OnClickListener allRepeateListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton vi = (ImageButton) v;
            if (!allRepeateCheck) {
                allRepeateCheck = true;
                msgToast(activity.getResources().getString(R.string.sentence_all_start));
                vi.setImageResource(R.drawable.ic_replay_all_on);
            } else {
                allRepeateCheck = false;
                msgToast(activity.getResources().getString(R.string.sentence_all_stop));
                vi.setImageResource(R.drawable.ic_replay_all_off);
            }
        }
    };

    /**
     * Switches between the video area and the book view and rebuilds every pager page.
     */
    private OnClickListener mAutoScrollListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leaving the book view restores the full-screen root and shows the video area and
            // Korean subtitle.
            if (mVideoView) {
                LayoutParams lp = video_root.getLayoutParams();
                lp.width = ImageUtils.getScreenWidth(activity);
                lp.height = ImageUtils.getScreenHeight(activity);
                video_root.setLayoutParams(lp);
                video_view_parent.setVisibility(View.VISIBLE);
                mVideoView = false;
                mAutoScroll.setImageResource(R.drawable.text_on);
                subtitle_kr.setVisibility(View.VISIBLE);
            } else {
                // Entering the book view sets the root height to the screen width and hides the
                // video area.
                LayoutParams lp = video_root.getLayoutParams();
                lp.height = ImageUtils.getScreenWidth(activity);
                video_root.setLayoutParams(lp);
                video_view_parent.setVisibility(View.INVISIBLE);
                mVideoView = true;
                mAutoScroll.setImageResource(R.drawable.book_on);
                subtitle_kr.setVisibility(View.GONE);
            }
            // Both adapters return POSITION_NONE, so this reloads every page.
            pagerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Cycles A-B repeat: the first press marks A, the second marks B and starts looping, and the
     * third stops.
     */
    private OnClickListener mABListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mRepeate != null) {
                mRepeate.setImageResource(R.drawable.repeat_off);
                // Sentence repeat modes, which have values below AB, are cleared before the A-B
                // cycle advances.
                if (repeatMode < REPEAT_MODE_AB) {
                    mRepeate.setImageResource(R.drawable.icn_r_repeat);
                    repeatMode = REPEAT_MODE_DEFAULT;
                }
            }
            // Counts 0, 1, 2 and wraps to 0.
            repeatABCount++;
            if (repeatABCount > 2) {
                repeatABCount = 0;
            }
            ImageButton vi = (ImageButton) v;
            switch (repeatABCount) {
                case 0:
                    show();
                    repeatMode = REPEAT_MODE_DEFAULT;
                    vi.setImageResource(R.drawable.repeat);
                    msgToast(activity.getResources().getString(R.string.section_stop));
                    break;
                case 1:
                    show(DEFAULT_LONG_TIME_SHOW);
                    vi.setImageResource(R.drawable.repeat_a);
                    reA = (int) mPlayer.getTime();
                    msgToast(activity.getResources().getString(R.string.section_start));
                    break;
                case 2:
                    show();
                    vi.setImageResource(R.drawable.repeat_ab);
                    reB = (int) mPlayer.getTime();
                    repeatMode = REPEAT_MODE_AB;
                    msgToast(activity.getResources().getString(R.string.section_end));
                    break;
            }
        }
    };

    /**
     * Speed last set, not read back from the player.
     */
    public float getSpeed() {
        return mSpeed;
    }

    /**
     * Clamps to 0.9 through mMaxSpeed, applies it to the player, snaps the speed bar to one of
     * three marks, and shows the controller.
     */
    public void setSpeed(float speed) {
        if (speed > mMaxSpeed) {
            speed = mMaxSpeed;
        } else if (speed < 0.9f) {
            speed = 0.9f;
        }
        mSpeed = speed;
        mPlayer.setRate(mSpeed);
        // For example, 0.96 shows 50, 0.93 shows 0 and 1.07 shows 100.
        if(this.mSpeed>0.95 && this.mSpeed<1.05){
            mSpeedSeekbar.setProgress(50);
        }else if(this.mSpeed<0.95){
            mSpeedSeekbar.setProgress(0);
        }else if(this.mSpeed>1.05){
            mSpeedSeekbar.setProgress(100);
        }else{
            mSpeedSeekbar.setProgress(50);
        }
        show();
    }

    /**
     * Short toast raised 300 px above the bottom edge.
     */
    private void msgToast(String msg) {
        Toast toast = Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 300);
        toast.show();
    }

    /**
     * These setters attach a listener only when the button was found in the controller layout.
     */
    public void setScreenRatioClickListener(OnClickListener listener) {
        if (this.mScreenRatio != null) {
            this.mScreenRatio.setOnClickListener(listener);
        }
    }

    public void setRepeateClickListener(OnClickListener listener) {
        if (this.mRepeate != null) {
            this.mRepeate.setOnClickListener(listener);
        }
    }

    public void setAllRepeateClickListener(OnClickListener listener) {
        if (this.allRepeate != null) {
            this.allRepeate.setOnClickListener(listener);
        }
    }

    public void setSpeedUpClickListener(OnClickListener listener) {
        if (this.mSpeedUp != null) {
            this.mSpeedUp.setOnClickListener(listener);
        }
    }

    public void setSpeedDownClickListener(OnClickListener listener) {
        if (this.mSpeedDown != null) {
            this.mSpeedDown.setOnClickListener(listener);
        }
    }

    public void setTranslateClickListener(OnClickListener listener) {
        if (this.mTranslation != null) {
            this.mTranslation.setOnClickListener(listener);
        }
    }

    /**
     * Height of the system status bar in pixels, or 0 if the resource is not defined.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public boolean isTablet(Context context) {
        // Tablet means screen size class large or xlarge.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }
    public void setAutoScrollClickListener(OnClickListener listener) {
        if (this.mAutoScroll != null) {
            this.mAutoScroll.setOnClickListener(listener);
        }
    }
    public void setSoundClickListener(OnClickListener listener) {
        if (this.mSound != null) {
            this.mSound.setOnClickListener(listener);
        }
    }

    public void setBackwardClickListener(OnClickListener listener) {
        if (this.mBackward != null) {
            this.mBackward.setOnClickListener(listener);
        }
    }

    public void setForwardClickListener(OnClickListener listener) {
        if (this.mForward != null) {
            this.mForward.setOnClickListener(listener);
        }
    }

    public void setSpeedClickListener(OnClickListener listener) {
        if (this.mSpeedView != null) {
            this.mSpeedView.setOnClickListener(listener);
        }
    }

    /**
     * Flips screenMode between origin and stretch, then re-runs screenMode's layout for the
     * current orientation.
     */
    private OnClickListener mScreenRatioListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            screenMode++;
            if (screenMode > VIDEO_MODE_STRETCH) {
                screenMode = VIDEO_MODE_ORIGIN;
            } else {
                screenMode = VIDEO_MODE_STRETCH;
            }
            screenMode(getResources().getConfiguration());
        }
    };

    /**
     * Rebuilds the pager for the orientation and opens it on the page of the sentence now playing;
     * subtitles are hidden in both branches.
     */
    private void screenMode(Configuration newConfig) {
        if (this.screen_sensor) {
            subtitle_en.setVisibility(View.GONE);
            subtitle_kr.setVisibility(View.GONE);
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Results under 2 are raised to 2, so sentences.get(i - 2) is at least the first
                // sentence.
                int i = this.findSentence(mPlayer.getTime());
                if (i < 2) {
                    i = 2;
                }
                int page= this.sentences.get(i-2).page_num;
                // Same mapping as setSubtitleString: pages 4 and 5 go to spread 1, and pages 3 or
                // lower use item 0 below.
                int viewpagerpage= 1 + ((page-4)/2);

                LayoutParams lp = video_root.getLayoutParams();

                lp.width = ImageUtils.getScreenWidth(activity);

                // Tablets use the full screen height; phones subtract the status bar.
                if(isTablet(activity)){
                    lp.height = ImageUtils.getScreenHeight(activity);
                }else{
                    lp.height = ImageUtils.getScreenHeight(activity) - getStatusBarHeight();
                }
                video_root.setLayoutParams(lp);

                // A new adapter is needed because the item count and page layout differ between
                // orientations.
                this.pagerAdapter = new MyPagerAdapter(activity);
                mViewPager.setAdapter(pagerAdapter);
                if(this.sentences.get(i-2).page_num > 3){
                    mViewPager.setCurrentItem(viewpagerpage);
                }else{
                    mViewPager.setCurrentItem(0);
                }
                pagerAdapter.notifyDataSetChanged();
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait opens on page_num - 1, or item 0 for pages 3 or lower.
                int i = this.findSentence(mPlayer.getTime());
                if (i < 2) {
                    i = 2;
                }
                LayoutParams lp = video_root.getLayoutParams();
                lp.width = ImageUtils.getScreenWidth(activity);
                // Portrait uses a fixed root height in pixels.
                lp.height = 1920;

                video_root.setLayoutParams(lp);

                this.pagerAdapter = new MyPagerPorAdapter(activity);
                mViewPager.setAdapter(pagerAdapter);

                if(this.sentences.get(i-2).page_num > 3){
                    mViewPager.setCurrentItem(this.sentences.get(i-2).page_num -1);
                }else{
                    mViewPager.setCurrentItem(0);
                }

                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancels the current-time timer and size messages, and pauses the player; the player, its
     * media and LibVLC stay alive.
     */
    public void releasePlayer() {
        if (handlerSeekbar != null && runnableSeekbar != null) {
            handlerSeekbar.removeCallbacks(runnableSeekbar);
        }
        // myHandler is used without a null check, so createPlayer sets it before calling here.
        this.myHandler.removeMessages(0);
        if(this.mPlayer == null) return;
        // Pauses a playing player; one that is not playing is left as it is.
        if(this.mPlayer.isPlaying()){
            this.mPlayer.pause();
        }

        lastTeardown = "release";

        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Stops the player, drops the surface holder, marks the teardown as "destroy", clears
     * all-repeat, and closes dialogs; the player is not released.
     */
    public void destoryPlayer() {
        if (handlerSeekbar != null && runnableSeekbar != null) {
            handlerSeekbar.removeCallbacks(runnableSeekbar);
        }
        if (myHandler != null) {
            myHandler.removeMessages(0);
        }
        if(this.mPlayer == null) return;
        // Stop, unlike pause, is what onDestroy and an idle onPause use.
        this.mPlayer.stop();

        holder = null;

        lastTeardown = "destroy";

        mVideoWidth = 0;
        mVideoHeight = 0;
        allRepeateCheck = false;
        try {
            if (quizPromptDialog != null && quizPromptDialog.isShowing())
                quizPromptDialog.dismiss();
            if (ccAlertOne != null && ccAlertOne.isShowing())
                ccAlertOne.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Shows a message in the info view with the controller kept up, then after 1 s hides it and
     * returns to the 3 s timeout.
     */
    public void setInfoText(String message) {
        mInfoView.setText(message);
        mInfoView.setVisibility(View.VISIBLE);
        show(360000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mInfoView.getVisibility() == View.VISIBLE) {
                    mInfoView.setVisibility(View.INVISIBLE);
                    mPauseButton.setVisibility(View.VISIBLE);
                    show();
                }
            }
        }, 1000);
    }

    /**
     * Logs and pauses through releasePlayer, then tells the user with a long toast.
     */
    public void eventHardwareAccelerationError() {
        Log.e("AccelerationError", "Error with hardware acceleration");
        releasePlayer();
        Toast.makeText(this.activity, "Error with hardware acceleration",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the holder's buffer size and optional pixel format; returns 0 for a zero width or
     * height, else 1.
     */
    public int configureSurface(Surface surface, int width, int height, int hal) {
        Log.d("configureSurface", "configureSurface: width = " + width + ", height = " + height);
        if(width * height == 0) return 0;
        if(hal != 0) {
            holder.setFormat(hal);
        }
        holder.setFixedSize(width, height);
        return 1;
    }

    /**
     * Seeks from the progress bar; it also records every bar value, including those set by code,
     * in progressPercent.
     */
    private final OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
        private long startTime;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            progressPercent = progress;
            if (!fromuser)
                return;

            // While playing, a drag to 0 is ignored; any other value seeks to that fraction, e.g.
            // 37 to 0.37.
            if (mPlayer.isPlaying()) {
                if(progress != 0){
                    mPlayer.setPosition (progress / 100.0f);
                }
            } else {
                // While paused, it seeks only if the player is not already at its end fraction of
                // 1.
                if( mPlayer.getPosition () < 1 ){
                    mPlayer.setPosition(progress / 100.0f);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    /**
     * Snaps the speed bar on release: 31 to 69 gives 1.0, under 30 gives 0.9, over 70 gives 1.1,
     * and exactly 30 or 70 also gives 1.0.
     */
    private final OnSeekBarChangeListener mSpeedSeekListner = new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int nProgress = seekBar.getProgress();
                if(nProgress>30 && nProgress<70){
                    seekBar.setProgress(50);
                    setSpeed(1.0f);
                }else if(nProgress<30){
                    seekBar.setProgress(0);
                    setSpeed(0.9f);
                }else if(nProgress>70){
                    seekBar.setProgress(100);
                    setSpeed(1.1f);
                }else{
                    seekBar.setProgress(50);
                    setSpeed(1.0f);
                }
            }
    };
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Runs setMediaController once, after the next layout pass of the video root, so the
     * controller's views are laid out first.
     */
    public void setMediaControlListener() {
        this.video_root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so later layouts do not re-wire the buttons.
                video_root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setMediaController();
            }
        });
    }

    public void hideMediaController() {
    }

    /**
     * Handles the video size message and, as the player's event listener, the end of playback.
     */
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler implements MediaPlayer.EventListener {
        /**
         * Weak owner reference, so a queued message does not keep the fragment alive.
         */
        private WeakReference<newReadingFragment> mOwner;

        public MyHandler(newReadingFragment owner) {
            mOwner = new WeakReference<newReadingFragment>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            newReadingFragment player = mOwner.get();

            // Only the size message is acted on; other message codes are ignored.
            if (msg.what == VideoSizeChanged) {
                player.setSize(msg.arg1, msg.arg2);
                return;
            }
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {

            // Only the Stopped event is handled; all others are ignored. Without
            // all-repeat, the player is paused and isStoped is set. With all-repeat, the book
            // restarts on the first item with a fresh player at position 0.
            if (event.type == MediaPlayer.Event.Stopped) {
                try{
                if (!allRepeateCheck) {
                    isStoped = true;
                    mPlayer.pause();
                    updatePausePlay();
                } else {   // 전체반복이면
                    mViewPager.setCurrentItem(0);
                    mPlayer.pause();
                    createPlayer(mFilePath);
                    mPlayer.setRate(mSpeed);
                    setupControls();
                    mPlayer.setPosition(0.0f);
                    mPlayer.play();
                    mPauseButton.setImageResource(getResources().getIdentifier("stop_on", "drawable", mContext.getPackageName()));
                }

                    // Progress is recorded and end dialogs are shown only when the "free"
                    // preference is not "free".
                    if(!pref.getString("free", "").equals("free")){

                        // pageRatio is the progress bar value as a fraction, so 93 gives 0.93
                        // and 0 gives 0.
                        float pageRatio = progressPercent / 100.0f;
                        // Read page from bar progress: 45 with a last page of 24 gives (int) 10.8
                        // = 10.
                        int currPage = (int)((float)progressPercent * AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num / 100.0f);

                        // periodTime is the time in ms since the view was created.
                        lastTime = System.currentTimeMillis();
                        periodTime = lastTime - readingStartTime;

                        String endRunTime = (String) mEndTime.getText();
                        String curRunTime = (String) mCurrentTime.getText();

                        // Parses the "mm:ss" labels into seconds, e.g. "12:34" gives 754.
                        int endTime  = Integer.parseInt(endRunTime.split(":")[0])*60 + Integer.parseInt(endRunTime.split(":")[1]);
                        int currTime  = Integer.parseInt(curRunTime.split(":")[0])*60 + Integer.parseInt(curRunTime.split(":")[1]);

                        // The quiz folder sits under the book title, inside Assignment for
                        // assignments.
                        String quizPath = ReadingActivity.mContext.getCacheDir().getAbsolutePath() + "/Highlights/" + AShared.getInstance().getPref().getString("title", "") + "/" + "quiz";
                        if (!HighlightsUtils.TrecommendCd.equals("")) {
                            quizPath = ReadingActivity.mContext.getCacheDir().getAbsolutePath() + "/Highlights/Assignment/" + AShared.getInstance().getPref().getString("title", "") + "/" + "quiz";
                        }

                        String quizJsonData = AShared.getInstance().getPref().getString("quiz_" +HighlightsUtils.project_sn, "");

                        File quiz = new File(quizPath);
                        Boolean hasQuiz = false;

                        // A quiz counts only if its folder exists and stored quiz JSON for this
                        // project is non-empty.
                        if (quiz.isDirectory() && !quizJsonData.equals("")){
                            hasQuiz = true;
                        }

                        // Offline, with network check 0, only reaching 90 percent is acted on;
                        // earlier stops record nothing.
                        if (AShared.getInstance().getNetWorkCheck() == 0) {
                            if (pageRatio >= 0.9f) {
                                // The last-page save is started once; procType blocks it on later
                                // Stopped events.
                                if (!procType.equals("last_page_proc")) {
                                    // A total time of 0, for example if the length was not yet
                                    // known, falls back to the current time.
                                    int finalEndTime = endTime != 0 ? endTime : currTime;
                                    new ReadSaveAsyncTask(activity).execute((mViewPager.getCurrentItem() + 1) + "", AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num + "", "last_page_proc", HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, finalEndTime + "", "quiz_save");
                                }

                                procType = "last_page_proc";
                                // Assignments with a quiz ask whether to take it now, or report it
                                // complete when quiz comments are on; without quiz data they
                                // report that none exists.
                                if (HighlightsUtils.assignHasQuiz.equals("Y")) {
                                    if (hasQuiz) {
                                        // leaving is true once the user has chosen to leave, and
                                        // that suppresses every dialog below.
                                        if (leaving == false) {
                                            if (HighlightsUtils.sQuizCommentYn.equals("N")) {
                                                quizPromptDialog = new CCAlertTwoNoTitle(
                                                        activity,
                                                        activity.getResources().getString(R.string.quiz_now),
                                                        new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {


                                                            quizPromptDialog.dismiss();
                                                            // The reset to the start is delayed 500 ms, while
                                                            // the quiz activity starts at once.
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mViewPager.setCurrentItem(0);
                                                                    mCurrentTime.setText("00:00");
                                                                    mPlayer.setPosition(0.0f);
                                                                    mPlayer.setTime(0);
                                                                    mPlayer.setChapter(0);
                                                                    currentPosition = 0;
                                                                    progressPercent = 0;
                                                                    mProgress.setProgress(0);
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            }, 500);

                                                            Intent quizIntent = new Intent(activity, QuizActivity.class);
                                                            activity.startActivity(quizIntent);

                                                        }
                                                    },
                                                        new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                                // Declining resets to the first page and time 0
                                                                // right away and clears the saved progress values.
                                                                mViewPager.setCurrentItem(0);
                                                                mCurrentTime.setText("00:00");
                                                                mPlayer.setPosition(0.0f);
                                                                mPlayer.setTime(0);
                                                                mPlayer.setChapter(0);
                                                                currentPosition = 0;
                                                                progressPercent = 0;
                                                                mProgress.setProgress(0);
                                                                adapter.notifyDataSetChanged();

                                                            quizPromptDialog.dismiss();
                                                        }
                                                    });
                                                quizPromptDialog.show();
                                            } else {
                                                // Only choice is to leave: it marks leaving and
                                                // finishes the activity.
                                                ccAlertOne = new CCAlertOne(
                                                        activity,
                                                        getResources().getString(R.string.quiz_complete),
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                leaving = true;
                                                                ccAlertOne.dismiss();
                                                                getActivity().finish();
                                                            }
                                                        });
                                                ccAlertOne.show();
                                            }
                                        }
                                    } else {
                                        if (leaving == false) {
                                            // Single-button notice that only closes itself.
                                            ccAlertOne = new CCAlertOne(
                                                    activity,
                                                    getResources().getString(R.string.quiz_not_exist),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            ccAlertOne.dismiss();
                                                        }
                                                    });
                                            ccAlertOne.show();
                                        }
                                    }
                                } else {
                                    // Not shown while another two-button dialog is open, or after
                                    // destoryPlayer has set lastTeardown to "destroy".
                                    if (leaving == false && !(quizPromptDialog != null && quizPromptDialog.isShowing()) && !lastTeardown.equals("destroy")) {
                                        // First listener restarts the book from the beginning
                                        // after 500 ms; the second sends any stored reading record
                                        // when online and finishes after 500 ms.
                                        quizPromptDialog = new CCAlertTwoNoTitle(activity, activity.getResources().getString(R.string.assgin_has_quiz), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {


                                                quizPromptDialog.dismiss();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mViewPager.setCurrentItem(0);
                                                        mCurrentTime.setText("00:00");
                                                        mPlayer.setPosition(0.0f);
                                                        mPlayer.setTime(0);
                                                        mPlayer.setChapter(0);
                                                        currentPosition = 0;
                                                        progressPercent = 0;
                                                        mProgress.setProgress(0);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }, 500);

                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                quizPromptDialog.dismiss();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        String readRecode = pref.getString("book_readRecode", "");
                                                        if(AShared.getInstance().getNetWorkCheck() != 0 && !readRecode.equals("")){
                                                            new sendBookReadDataAsyncTask().execute(readRecode);
                                                        }
                                                        getActivity().finish();
                                                    }
                                                }, 500);

                                            }
                                        });
                                        quizPromptDialog.show();
                                    }
                                }
                            }
                        } else {//온라인일때
                            // Online, a stop before 90 percent saves mid-book progress with the
                            // estimated page, unless the last-page save already happened.
                            if (pageRatio < 0.9f) {
                                if (!procType.equals("last_page_proc")) {
                                    procType = "middle_page_proc";
                                    new ReadSaveAsyncTask(activity).execute(currPage + "", AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num + "", "middle_page_proc", HighlightsUtils.project_sn,
                                            HighlightsUtils.TrecommendCd, currTime + "", "quiz_no_online");
                                }
                            } else {

                                // Past 90 percent, the last-page save is started once, with the
                                // shown spread's item number + 1 as the page.
                                if (!procType.equals("last_page_proc")) {
                                    int finalEndTime = endTime != 0 ? endTime : currTime;
                                    new ReadSaveAsyncTask(activity).execute((mViewPager.getCurrentItem() + 1) + "", AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num + "", "last_page_proc", HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, finalEndTime + "", "quiz_save");
                                }

                                // Online, the dialog choice is the same as offline, but procType
                                // is set only after the dialogs are built.
                                if (leaving == false) {

                                    if (HighlightsUtils.assignHasQuiz.equals("Y")) {

                                        if (hasQuiz) {

                                            if (HighlightsUtils.sQuizCommentYn.equals("N")) {
                                                quizPromptDialog = new CCAlertTwoNoTitle(activity, activity.getResources().getString(R.string.quiz_now), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        quizPromptDialog.dismiss();
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mViewPager.setCurrentItem(0);
                                                                mCurrentTime.setText("00:00");
                                                                mPlayer.setPosition(0.0f);
                                                                mPlayer.setTime(0);
                                                                mPlayer.setChapter(0);
                                                                currentPosition = 0;
                                                                progressPercent = 0;
                                                                mProgress.setProgress(0);
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }, 500);

                                                        Intent quizIntent = new Intent(activity, QuizActivity.class);
                                                        activity.startActivity(quizIntent);

                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                        mViewPager.setCurrentItem(0);
                                                        mCurrentTime.setText("00:00");
                                                        mPlayer.setPosition(0.0f);
                                                        mPlayer.setTime(0);
                                                        mPlayer.setChapter(0);
                                                        currentPosition = 0;
                                                        progressPercent = 0;
                                                        mProgress.setProgress(0);
                                                        adapter.notifyDataSetChanged();

                                                        quizPromptDialog.dismiss();

                                                    }
                                                });
                                                quizPromptDialog.show();

                                            } else {

                                                ccAlertOne = new CCAlertOne(activity, getResources().getString(R.string.quiz_complete), new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        leaving = true;
                                                        ccAlertOne.dismiss();
                                                        getActivity().finish();
                                                    }
                                                });
                                                ccAlertOne.show();
                                            }

                                        } else {

                                            ccAlertOne = new CCAlertOne(activity, getResources().getString(R.string.quiz_not_exist), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ccAlertOne.dismiss();
                                                }
                                            });
                                            ccAlertOne.show();
                                        }
                                    } else {

                                        // Offline, this dialog also needs leaving to be false;
                                        // online, leaving is checked by the enclosing branch.
                                        if (!(quizPromptDialog != null && quizPromptDialog.isShowing()) && !lastTeardown.equals("destroy")) {
                                            quizPromptDialog = new CCAlertTwoNoTitle(activity, activity.getResources().getString(R.string.assgin_has_quiz), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    quizPromptDialog.dismiss();
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mViewPager.setCurrentItem(0);
                                                            mCurrentTime.setText("00:00");
                                                            mPlayer.setPosition(0.0f);
                                                            mPlayer.setTime(0);
                                                            mPlayer.setChapter(0);
                                                            currentPosition = 0;
                                                            progressPercent = 0;
                                                            mProgress.setProgress(0);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                    }, 500);

                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    quizPromptDialog.dismiss();
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String readRecode = pref.getString("book_readRecode", "");
                                                            if(AShared.getInstance().getNetWorkCheck() != 0 && !readRecode.equals("")){
                                                                new sendBookReadDataAsyncTask().execute(readRecode);
                                                            }
                                                            getActivity().finish();
                                                        }
                                                    }, 500);

                                                }
                                            });
                                            quizPromptDialog.show();
                                        }
                                    }
                                }

                                // Marks the end as saved, so later stops neither save again nor
                                // save mid-book progress.
                                procType = "last_page_proc";
                            }
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Two-page spread pager for tablet landscape: item 0 is the cover alone, and item n holds book
     * pages 2n + 2 and 2n + 3 side by side.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private String title = AShared.getInstance().getPref().getString("title", "");

        public MyPagerAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Spread count is half the last page number, e.g. a last page of 24 gives 12 items.
            return AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() - 2).page_num / 2;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // pageCheck selects the layout below, and it keeps the last position built.
            pageCheck = position ;

            webView = new WebView(mContext);
            webView2 = new WebView(mContext);

            new View(mContext);

            String webviewDir;
            // SVG pages are read from the app cache, under Assignment for assignments, with the
            // title and page number filled into the path.
            if(HighlightsUtils.TrecommendCd.equals("")){
                webviewDir = "file:///data/data/com.quavevik.highlightslibrarychina/cache/Highlights/%s/%d.svg";
            }else{
                webviewDir = "file:///data/data/com.quavevik.highlightslibrarychina/cache/Highlights/Assignment/%s/%d.svg";
            }

            File file;
            File file2;
            // Item 0 loads page 1 into both views, but only the first is added.
            if(pageCheck == 0){
                file = new File(String.format(webviewDir, title, 1));
                file2 = new File(String.format(webviewDir, title, 1));
            }else{
                // Left page of spread n: 4 + (n - 1) * 2, so item 1 gives pages 4 and 5 and item 3
                // gives pages 8 and 9.
                int leftPage = 4 + (pageCheck - 1) * 2;
                file = new File(String.format(webviewDir, title, leftPage));
                file2 = new File(String.format(webviewDir, title, leftPage + 1));
            }
            String url = file.toString();
            String url2 = file2.toString();

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webView.loadUrl(url);

            WebSettings webSettings2 = webView2.getSettings();
            webSettings2.setJavaScriptEnabled(true);
            webSettings2.setAllowFileAccess(true);
            webSettings2.setAllowContentAccess(true);
            webView2.loadUrl(url2);

            webView.setOnTouchListener(gestureListener);
            webView2.setOnTouchListener(gestureListener);

            // Navigation bar height is 0 when the system does not define it.
            Resources resources = ReadingActivity.activity.getApplicationContext().getResources();
            int resourceIdNav = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navigationBarheight = 0;
            if(resourceIdNav > 0){
                navigationBarheight= resources.getDimensionPixelSize(resourceIdNav);
            }

            LayoutParams pv = video_root.getLayoutParams();

            pv.width = ImageUtils.getScreenWidth(activity);
            pv.height = ImageUtils.getScreenHeight(activity);

            // Page height is the screen height minus the status and navigation bars.
            int pageHeight = pv.height - getStatusBarHeight() - navigationBarheight;
            // each page keeps a 768:1024 aspect ratio
            int pageWidth = pageHeight * 768 / 1024;

            RelativeLayout.LayoutParams vlp;
            RelativeLayout.LayoutParams vlp2;

            LinearLayout llayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            llayout.setBackgroundColor(Color.WHITE);
            llayout.setLayoutParams(llp);
            llayout.setGravity(Gravity.CENTER);
            llayout.setOrientation(LinearLayout.HORIZONTAL);

            // Spreads put two fixed-size pages between two empty fillers inside a centred
            // horizontal row.
            if(pageCheck!=0) {
                vlp = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
                vlp2 = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
                webView.setLayoutParams(vlp);
                webView2.setLayoutParams(vlp2);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, pageHeight);
                RelativeLayout empty = new RelativeLayout(mContext);
                empty.setLayoutParams(rlp);
                RelativeLayout empty2 = new RelativeLayout(mContext);
                empty2.setLayoutParams(rlp);

                llayout.addView(empty);
                llayout.addView(webView);
                llayout.addView(webView2);
                llayout.addView(empty2);
            }else{
                // The cover fills the whole item.
                vlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(vlp);
                llayout.addView(webView);
            }

            // Added at index 0; the same layout is returned as the key that isViewFromObject
            // matches.
            container.addView(llayout, 0);

            return llayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The page's WebViews go with it.
            for (int i = 0; i < ((ViewGroup) object).getChildCount(); i++) {
                if (((ViewGroup) object).getChildAt(i) instanceof WebView) {
                    ((WebView) ((ViewGroup) object).getChildAt(i)).destroy();
                }
            }
        }
        @Override public int getItemPosition(Object object) {
            // With POSITION_NONE, every notifyDataSetChanged destroys and
            // rebuilds all pages.
            return POSITION_NONE;
        }
    }

    /**
     * One book page per item, used in portrait and on phones; item n shows page n + 1 on a black
     * background.
     */
    private class MyPagerPorAdapter extends PagerAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private String title = AShared.getInstance().getPref().getString("title", "");

        public MyPagerPorAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Item count equals the page_num of the entry before the last.
            return AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() -2).page_num;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            pageCheck = position ;

            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout inner = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams fullLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            centerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlayout.setGravity(Gravity.CENTER_HORIZONTAL);
            inner.setLayoutParams(fullLp);
            rlayout.setBackgroundColor(Color.BLACK);
            rlayout.setLayoutParams(centerLp);

            webView = new WebView(mContext);
            View viewTemp = new View(mContext);

            String webviewDir;
            if(HighlightsUtils.TrecommendCd.equals("")){
                webviewDir = "file:///data/data/com.quavevik.highlightslibrarychina/cache/Highlights/%s/%d.svg";
            }else{
                webviewDir = "file:///data/data/com.quavevik.highlightslibrarychina/cache/Highlights/Assignment/%s/%d.svg";
            }

            // Book page position + 1, read from the same cache folders as the spread adapter.
            String url = new File(String.format(webviewDir, title, position + 1)).toString();

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webView.loadUrl(url);
            webView.setLayoutParams(centerLp);
            viewTemp.setLayoutParams(fullLp);
            rlayout.addView(webView);

            webView.setOnTouchListener(gestureListener);

            // The WebView is the only child added, which destroyItem relies on when it destroys
            // child 0.
            container.addView(rlayout, 0);

            return rlayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The page's WebView goes with it.
            ((WebView) ((ViewGroup) object).getChildAt(0)).destroy();
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Callbacks run by show and hide when the controller's shown state changes.
     */
    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }
}
