/*
 * Plays a book's narration through LibVLC beside a pager of WebViews showing local SVG pages, and
 * a sentence list that highlights the sentence being read. While isPlaying is true, a background
 * thread ticks handler every 100 ms. Each tick updates the seek bar and runs setScrollPosition,
 * which maps the player time to a sentence, scrolls the list, turns the page or loops a repeat
 * range. List taps, page swipes and the page buttons work the other way, seeking the player to a
 * sentence's sync time. The player's Stopped event restarts playback or marks it stopped, and may
 * report progress and offer a quiz. All these paths share currPosition, repeatMode and the
 * reStart/reEnd range.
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
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

/**
 * getInstance hands out one shared instance whose fields outlive each view, so onCreateView resets
 * the per-session fields before building the layout. The SurfaceHolder.Callback methods at the end
 * are empty.
 */
public class ReadingFragment extends Fragment implements SurfaceHolder.Callback {
    ImageView svgView;
    private TextViewOutline subtitle_en;
    private TextViewOutline subtitle_kr;
    public SeekBar mProgress;
    private RelativeLayout video_header;
    private RelativeLayout video_linearlayout;
    private Activity activity;
    public TouchImageView image;
    private boolean translateEn = true;
    private boolean translateKr = true;
    private ListView mList;
    private SentenceAdapter adapter = null;
    private ArrayList<Sentence> sentences = new ArrayList<Sentence>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private PagerAdapter pagerAdapter;
    private int screenMode = VIDEO_MODE_ORIGIN;
    private int repeatMode = REPEAT_MODE_DEFAULT;
    private int repeatABCount = 0;
    /**
     * When false, setSubtitle still updates the floating subtitles but leaves the list scroll
     * where it is.
     */
    public boolean autoScroll = true;
    /**
     * paged is true for 2 s after the latest touch on a page; only then does a page change move
     * playback, so pager moves made by playback itself don't seek.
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
    /**
     * Set by a long press so that the next list tap extends the repeat range instead of seeking;
     * that tap clears it again.
     */
    private boolean repeat = false;
    /**
     * reStart and reEnd bound the repeated sentences as adapter indexes, reStart inclusive and
     * reEnd exclusive, so 3 and 4 repeat sentence 3 alone. In sentence and range repeat,
     * setScrollPosition seeks back to sentences.get(reStart).sync once the time passes
     * sentences.get(reEnd).sync.
     */
    private int reStart = -1;
    private int reEnd = -1;

    /**
     * Player times in ms for A–B repeat; setScrollPosition seeks back to reA once the time passes
     * reB.
     */
    private int reA = -1, reB = -1;

    private float mMaxSpeed = 1.1f;		// 최대속도

    private Context mContext;

    GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    public SeekBar mSpeedSeekbar;						//터치가 가능한 SeekBar

    public static CCAlertTwoNoTitle quizPromptDialog;

    /**
     * Holds the current sentence's index plus 2, which is findSentence's value, or equally its
     * list row plus 1, since row 0 is the header. The adapter highlights item currPosition - 2, so
     * the starting value 1 highlights nothing.
     */
    private int currPosition = 1;

    /**
     * True while the sentence list is shown over the page view. mAutoScrollListener toggles it,
     * and the delayed controller hide in onCreateView reads it.
     */
    private boolean mVideoView = false;
    public RelativeLayout media_Controller, bottom_TextView;
    RelativeLayout video_view_parent = null;

    private static final int VideoSizeChanged = -1;

    /**
     * When set, the player's Stopped event rebuilds the player and starts over from page 0 instead
     * of marking playback stopped.
     */
    private boolean allRepeateCheck = false;

    private boolean mInstantSeeking = false;
    String txtEndTime = "";
    /**
     * Guards the progress reports. It moves from empty to middle_page_proc to last_page_proc, and
     * once it is last_page_proc no further middle or last report is sent.
     */
    String procType = "";
    private CCAlertOne ccAlertOne;

    private String cacheDirPath;                                                            // webview 캐시 디렉토리

    private File webviewCacheDir;                                                            // webview 캐시 디렉토리

    public ImageButton allRepeate;

    private SurfaceHolder holder;

    private static final String APP_CACAHE_DIRNAME = "/webcache";
    public WebView webView;
    public ImageButton mAutoScroll;
    public ImageButton mSpeedView;

    public ImageButton mRepeate;
    private ImageButton mTranslation;
    private ImageButton mScreenRatio;
    public ImageButton mScreenToggle;

    public ImageButton mSound;
    public ImageButton mBackward;
    public ImageButton mForward;

    private RelativeLayout speedOnOff;

    private float mSpeed;        //0.9~1.1 현재 배속 (1.0 기본)

    /**
     * Minimum header height in pixels, applied to the list header that shows the title and
     * subject.
     */
    private static final int TOP_HEIGHT = 260;
    private AudioManager mAM;
    private float densitiy;
    private int drmPrev = 0;
    private int drmPercent = 100;
    private CommonGestures mGestures;
    private int mVolume;
    private int mMaxVolume;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private TextView mFileName;

    /**
     * Layout modes cycled by mScreenRatioListener and applied in screenMode(Configuration). ORIGIN
     * keeps the video's aspect ratio and STRETCH fills the area.
     */
    private static final int VIDEO_MODE_ORIGIN = 701;
    private static final int VIDEO_MODE_STRETCH = 702;

    /**
     * The repeat modes are consecutive numbers. mRepeateListener steps them with ++, and the
     * adapter shows repeat marks for every mode from REPEAT_MODE_SENTENCE up by testing repeatMode
     * >= REPEAT_MODE_SENTENCE.
     */
    private static final int REPEAT_MODE_DEFAULT = 801;
    private static final int REPEAT_MODE_SENTENCE = 802;
    private static final int REPEAT_MODE_SENTENCES = 803;
    private static final int REPEAT_MODE_AB = 804;
    private static final int REPEAT_MODE_ALLSENTENCE = 805;

    /**
     * Controller display times in ms for show(int): 3 s normally, and one hour for the long
     * display used while paused or while marking point A.
     */
    private static final int DEFAULT_TIME_OUT = 3000;
    private static final int DEFAULT_LONG_TIME_SHOW = 1000 * 60 * 60;

    /**
     * What codes for mHandler: FADE_OUT hides the controller, and SHOW_PROGRESS refreshes the bar
     * and reschedules itself.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    /**
     * Loop condition of the sync thread. It is set true before each sync() call and false only in
     * onDestroy, so the thread ends within about 100 ms of destruction.
     */
    private volatile boolean isPlaying = false;
    /**
     * Last player time in ms read by setScrollPosition; setupPopup seeks the new player to it.
     */
    private long currentPosition = 0;

    private ImageButton mPauseButton;
    private ImageButton mSpeedUp;
    private ImageButton mSpeedDown;
    private boolean mShowing;
    private TextView mInfoView;
    private String lastTeardown;

    TextView actiontitle;
    long totalTime;
    private Typeface type;
    CenterLayout video_root;
    public Boolean prevBtn;
    String filePath = "";
    /**
     * Set by the Stopped event when all-repeat is off. It makes doPauseResume rebuild the player
     * instead of resuming it, and keeps onResume's delayed play from firing. createPlayer clears
     * it.
     */
    boolean isStoped = false;

    /**
     * Eagerly built shared instance that getInstance returns.
     */
    private static final ReadingFragment instance = new ReadingFragment();
    /**
     * SHOW_PROGRESS reschedules itself for as long as the controller is shown and not dragging.
     * The delay is 1000 - (pos % 1000). pos is the player's time in ms, so the next run falls on
     * the next whole second: 2300 gives 700 ms.
     */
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
                    if (!mDragging && mShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        updatePausePlay();
                    }
                    break;
            }
        }
    };

    public static ReadingFragment getInstance() {
        return instance;
    }

    public void setInstantSeeking(boolean mInstantSeeking) {
        this.mInstantSeeking = mInstantSeeking;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attached activity is kept here, but onCreateView replaces it with
        // ReadingActivity.mContext.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Per-view counters are reset because the same instance serves every visit to the reader.
        pageCheck = 0;
        prevBtn = false;

        // The host is taken from ReadingActivity.mContext, so ReadingActivity must have set that
        // context before this view is built.
        activity = ((Activity) ReadingActivity.mContext);

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        procType = "";

        video_linearlayout = (RelativeLayout) inflater.inflate(R.layout.fragment_reading_viewer, container, false);

        // Marks the start of the reading period; the progress reports later set periodTime to the
        // time elapsed since this moment.
        readingStartTime = System.currentTimeMillis();
        lastTime = 0;
        periodTime = 0;

        setSubtitle();

        mVideoView = false;

        // Every touch on a page's WebView opens a new 2 s window and moves the one pending reset.
        // A touch at 0 s and another at 1.5 s leave paged true until 3.5 s.
        gestureDetector = new GestureDetector(activity, new SwipeGestureDetector(activity));
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                paged = true;
                mHandler.removeCallbacks(pagedReset);
                mHandler.postDelayed(pagedReset, 2000);
                // Returning true consumes the event, so the page's WebView never receives the
                // touch itself; only the swipe detector sees it.
                return true;
            }
        };

        // The same 2 s window opens when the view is built, so page changes in the first two
        // seconds seek the player like touched ones.
        paged = true;
        mHandler.removeCallbacks(pagedReset);
        mHandler.postDelayed(pagedReset, 2000);

        // Image options used by TouchImageAdapter: the side logo while loading or for an empty
        // address, an error image on failure, memory caching and stretched scaling.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.menu_side_logo_thumnail)
                .showImageForEmptyUri(R.drawable.menu_side_logo_thumnail)
                .showImageOnFail(R.drawable.error)
                .cacheInMemory(true)
                .delayBeforeLoading(0)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        mContext = activity;
        deviceSize = DeviceUtils.getScreenWidth(mContext);

        // Preferences are kept per user, in a file named after AShared's userId.
        pref = activity.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
        filePath = pref.getString("filePath", "");

        // filePath must contain a slash. Its last segment, slash included, becomes the folder
        // under the cache, so a/b/book gives /book. Without a slash, lastIndexOf returns -1 and
        // substring throws.
        int lastSlash = filePath.lastIndexOf("/");
        String mP3Path = filePath.substring(lastSlash, filePath.length());
        File dir = new File(activity.getCacheDir().getAbsolutePath() + "/" + AShared.getInstance().ApplicationKey + mP3Path);
        AShared.getInstance().setFileDir(dir.getAbsolutePath());

        // The narration file is fileName plus endMp3, inside the folder just stored in AShared.
        mFilePath = new File(AShared.getInstance().getFileDir(), AShared.getInstance().getFileName() + AShared.getInstance().endMp3).getAbsolutePath();
        cacheDirPath = mContext.getCacheDir().getAbsolutePath() + "/webviewCache";
        webviewCacheDir = new File(cacheDirPath);
        if (!webviewCacheDir.exists())
            webviewCacheDir.mkdirs();

        // Playback state is reset for the shared instance: normal speed, Korean subtitles off,
        // time 0, auto-scroll on, no sentence highlighted and no repeat.
        mSpeed = 1.0f;
        translateKr = false;
        currentPosition = 0;

        autoScroll = true;

        currPosition = 1;
        repeatMode = REPEAT_MODE_DEFAULT;

        video_root = video_linearlayout.findViewById(R.id.video_root);
        video_view_parent = video_linearlayout.findViewById(R.id.video_view_parent);
        mSurface = video_linearlayout.findViewById(R.id.surface);
        // The surface starts disabled. This fragment registers as its callback, but the callback
        // methods do nothing.
        holder = mSurface.getHolder();
        mSurface.setEnabled(false);
        holder.addCallback(this);

        svgView = video_linearlayout.findViewById(R.id.imgView);

        int bottomLineColor = activity.getResources().getColor(R.color.highlights_gray_title);

        mList = video_linearlayout.findViewById(R.id.sentence_list);

        subtitle_en = video_linearlayout.findViewById(R.id.video_subtitle_en);
        // Both subtitles use the shared font size in dp, outlined with stroke width 7 in the gray
        // title color. English starts gone and Korean starts visible.
        subtitle_en.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AShared.getInstance().getSubtitleFontSize());
        subtitle_en.setStroke(true, 7, bottomLineColor);
        subtitle_en.setVisibility(View.GONE);

        subtitle_kr = video_linearlayout.findViewById(R.id.video_subtitle_kr);
        subtitle_kr.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AShared.getInstance().getSubtitleFontSize());
        subtitle_kr.setStroke(true, 7, bottomLineColor);
        subtitle_kr.setVisibility(View.VISIBLE);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View headerView = layoutInflater.inflate(R.layout.video_header_discription, null, false);
        video_header = headerView.findViewById(R.id.video_header_discription);
        video_header.setMinimumHeight(TOP_HEIGHT);

        media_Controller = video_linearlayout.findViewById(R.id.mediacontroller);
        // Hides the controller once the fifth sentence's sync_start has passed, in ms, unless the
        // list view is up at that moment. With fewer than five sentences, get(4) throws, the
        // exception is logged and the controller stays visible.
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mVideoView) media_Controller.setVisibility(View.INVISIBLE);
                }
            }, sentences.get(4).sync_start);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAM = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        ((TextView) video_header.findViewById(R.id.video_title)).setText(pref.getString("title", ""));
        ((TextView) video_header.findViewById(R.id.video_subtitle)).setText(pref.getString("subject", ""));
        // The header becomes list row 0, which is why list rows equal sentence index plus 1
        // throughout the click and scroll code.
        mList.addHeaderView(headerView);
        adapter = new SentenceAdapter(activity, R.layout.video_sentence, sentences);

        mList.setAdapter(adapter);
        mList.smoothScrollToPositionFromTop(0, 0, 0);

        bottom_TextView = video_linearlayout.findViewById(R.id.bottom_text);
        bottom_TextView.setVisibility(View.GONE);

        // The next-image button starts tagged as off. The tag records which icon is set, and
        // onNextImageButton and onNextImageButtonOff keep it in step.
        nextim = video_linearlayout.findViewById(R.id.next_button02);
        nextim.setTag(R.drawable.ic_btn_next_off);
        // Fades the button from opaque to clear over 1 s after a 0.5 s delay; fillAfter keeps it
        // clear afterwards.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setStartOffset(500);
        anim.setFillAfter(true);
        nextim.startAnimation(anim);

        nextim.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // Back sends the read data when getNetWorkCheck() is not 0, then finishes the activity.
        ReadingActivity.backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AShared.getInstance().getNetWorkCheck() != 0)
                    new sendBookReadDataAsyncTask().execute();
                getActivity().finish();
            }
        });

        mViewPager = video_linearlayout.findViewById(R.id.view_pager);
        pagerAdapter = new MyPagerAdapter(activity);
        mViewPager.setPagingEnabled(true);
        // An offscreen limit of 1 keeps the current page and one neighbour on each side, so at
        // most three page WebViews exist at a time.
        mViewPager.setOffscreenPageLimit(1);
        setUserVisibleHint(false);

        // After 100 ms the pager and the list are put back on the first page and the first row.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mViewPager.setCurrentItem(0);
                mList.setSelection(0);
            }
        }, 100);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                if (paged) {
                    // A swipe ends sentence, range and A–B repeat and resets the A–B step, so the
                    // new page plays straight on.
                    if (repeatMode == REPEAT_MODE_SENTENCE || repeatMode == REPEAT_MODE_SENTENCES || repeatMode == REPEAT_MODE_AB) {
                        repeatABCount = 0;
                        repeatMode = REPEAT_MODE_DEFAULT;
                        mRepeate.setImageResource(R.drawable.repeat_off);
                    }
                    Sentence sentence;
                    // Seeks to the first sentence on the new page. page_num is one-based, so pager
                    // page 2 matches page_num 3, and setSentencePosition takes the list row, index
                    // plus 1. A page without a sentence leaves the time unchanged.
                    for (int i = 0; i < sentences.size(); i++) {
                        sentence = sentences.get(i);

                        if (sentence.page_num - 1 == page) {

                            setSentencePosition(i + 1);
                            // The subtitles come straight from that sentence. A turned-off
                            // language is collapsed to height 0 rather than hidden.
                            if (translateEn) {
                                ViewGroup.LayoutParams params = subtitle_en.getLayoutParams();
                                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                subtitle_en.setLayoutParams(params);
                                subtitle_en.setText(sentences.get(i).sent);
                            } else {
                                ViewGroup.LayoutParams params = subtitle_en.getLayoutParams();
                                params.height = 0;
                                subtitle_en.setLayoutParams(params);
                            }
                            if (translateKr) {
                                ViewGroup.LayoutParams subtitleParams = subtitle_kr.getLayoutParams();
                                subtitleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                subtitle_kr.setLayoutParams(subtitleParams);
                                subtitle_kr.setText(sentences.get(i).sent_kr);
                            } else {
                                ViewGroup.LayoutParams subtitleParams = subtitle_kr.getLayoutParams();
                                subtitleParams.height = 0;
                                subtitle_kr.setLayoutParams(subtitleParams);
                            }
                            break;
                        }

                    }
                } else {
                    mPlayer.isPlaying();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        try {
            // The controller views must exist before setupPopup, which uses mPauseButton and
            // mProgress; a failure here is only logged.
            initControllerView(media_Controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mViewPager.setAdapter(pagerAdapter);

        setupPopup();
        return video_linearlayout;

    }

    /**
     * Shows the controller and keeps it up for timeout ms, where 0 means until hide(). If it is
     * already showing, only the pause icon, the progress loop and the fade timer are refreshed.
     */
    public void show(int timeout) {
        if (!mShowing) {
            media_Controller.setVisibility(View.VISIBLE);

            // The speed bar is placed at 100, 0 or 50 for speed 1.1, 0.9 or anything else, the
            // same stops mSpeedSeekListner snaps to.
            if (getSpeed() == 1.1f) {
                mSpeedSeekbar.setProgress(100);
            } else if (getSpeed() == 0.9f) {
                mSpeedSeekbar.setProgress(0);
            } else {
                mSpeedSeekbar.setProgress(50);
            }

            if (mPauseButton != null) mPauseButton.requestFocus();

            mShowing = true;
            if (mShownListener != null) mShownListener.onShown();
        }
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        if (timeout != 0) {
            // The earlier FADE_OUT is removed so the newest timeout wins: show() followed by
            // show(DEFAULT_LONG_TIME_SHOW) keeps the controller up for an hour.
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), timeout);
        }
    }


    public void hide() {
        // Stops the progress loop, hides the info text and notifies mHiddenListener; the
        // controller layout's own visibility is not changed here.
        if (mShowing) {
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
                mInfoView.setVisibility(View.INVISIBLE);
            } catch (IllegalArgumentException ex) {
                ;// nothing
            }
            mShowing = false;
            if (mHiddenListener != null) mHiddenListener.onHidden();
        }
    }

    public interface OnShownListener {
        void onShown();
    }

    public interface OnHiddenListener {
        void onHidden();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        screenNextBtn = false;

        // The root is sized to the full screen, the page-view layout; mAutoScrollListener later
        // switches between this size and a square.
        ViewGroup.LayoutParams params = video_root.getLayoutParams();
        params.width = ImageUtils.getScreenWidth(activity);
        params.height = ImageUtils.getScreenHeight(activity);
        video_root.setLayoutParams(params);

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A list tap clears paged, so the pager move that setSentencePosition makes does
                // not seek a second time through onPageSelected.
                paged = false;

                // After a long press, the tap sets the other end of the range instead of seeking,
                // and position - 1 turns the list row into a sentence index. With reStart 3, a tap
                // on row 7 (index 6) gives the range 3–7, and a tap on row 2 (index 1) gives 1–4.
                // Tapping the start row leaves the range as it is.
                if (repeat) {
                    position -= 1;
                    if (position != reStart) {
                        if (reStart > position) {
                            reEnd = reStart + 1;
                            reStart = position;
                        } else {
                            reEnd = position + 1;

                        }
                    }

                    // 반복 표시
                    adapter.notifyDataSetChanged();
                    // 반복 선언 해제
                    repeat = false;
                } else if (repeatMode == REPEAT_MODE_DEFAULT) {
                    // A header tap (row 0) skips this seek. sync() starts the tick thread only
                    // when none is alive.
                    if (position > 0) {
                        isPlaying = true;
                        sync();
                        setSentencePosition(position);
                    }
                    // When playback is not running, the player is rebuilt from mFilePath, the
                    // controls restart, and the seek is made again on the new player.
                    if (!mPlayer.isPlaying()) {
                        createPlayer(mFilePath);
                        setupControls();
                        sync();
                        setSentencePosition(position);
                        mPauseButton.setImageResource(getResources().getIdentifier("stop_on", "drawable", mContext.getPackageName()));
                    }
                } else if (repeatMode == REPEAT_MODE_SENTENCE) {
                    // In sentence repeat the tapped sentence becomes the repeated one: after
                    // setSentencePosition, currPosition - 2 is its index and currPosition - 1 the
                    // next one.
                    setSentencePosition(position);
                    reStart = currPosition - 2;
                    reEnd = currPosition - 1;

                    // 반복 표시
                    adapter.notifyDataSetChanged();
                } else if (repeatMode == REPEAT_MODE_SENTENCES) {
                    // 기존에 선택된 문장위에 클릭시
                    if (reStart < position && position <= reEnd) {
                        // Row p holds index p - 1, so reStart < p <= reEnd means the tap falls
                        // inside the range and only seeks. A tap outside the range seeks and also
                        // leaves range repeat.
                        setSentencePosition(position);
                    } else {
                        setSentencePosition(position);
                        repeatMode = REPEAT_MODE_DEFAULT;

                        // 반복 표시 해제
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The header row is ignored. The pressed sentence becomes a one-sentence range,
                // repeat is armed so the next tap sets the other end, and the player seeks to its
                // sync time.
                if (position > 0) {
                    isPlaying = true;
                    sync();

                    if (!sentences.get(position - 1).isEnd) {
                        repeat = true;

                        currPosition = position + 1;

                        mPlayer.setTime(sentences.get(position - 1).sync);
                        setScrollPosition();

                        repeatMode = REPEAT_MODE_SENTENCES;

                        reStart = position - 1;
                        reEnd = position;

                        setListViewPosition(currPosition - 1);
                        adapter.notifyDataSetChanged();

                    }
                    // Range repeat (REPEAT_MODE_SENTENCES) stays on; the range is the pressed
                    // sentence alone, and repeat stays true so the next tap extends it.
                    mRepeate.setImageResource(R.drawable.icn_r_repeat);
                    // The range is set again from currPosition. If the pressed entry is an end
                    // entry, currPosition keeps its old value, so the range covers the sentence
                    // that was current.
                    reStart = currPosition - 2;
                    reEnd = currPosition - 1;

                    // 반복 표시
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
    }

    public void setOnShownListener(OnShownListener l) {
        mShownListener = l;
    }

    public void setOnHiddenListener(OnHiddenListener l) {
        mHiddenListener = l;
    }

    private OnShownListener mShownListener;
    private OnHiddenListener mHiddenListener;

    /**
     * The bar runs 0–100 from the player's position fraction: 0.42 shows as 42. The duration is
     * kept in mDuration, and the player's time in ms is returned.
     */
    private long setProgress() {
        // With no player, or during a drag, 0 is returned, which makes the next SHOW_PROGRESS wait
        // a full 1000 ms.
        if (mPlayer == null || mDragging)
            return 0;

        long position = mPlayer.getTime();
        long duration = mPlayer.getLength();


        if (mProgress != null) {
            if (duration > 0) {
                mPlayer.getPosition();
                mProgress.setProgress((int) (mPlayer.getPosition() * 100));
            }

        }

        // Stores the length last read from the player, in ms.
        mDuration = duration;

        return position;
    }

    /**
     * Schedule a synchronization only if we don't already have one.
     */
    public void sync() {
        // A new thread starts only when none exists or the previous one has ended. Its loop runs
        // until isPlaying turns false, so further calls while it runs do nothing.
        if (syncThread == null || syncThread.isAlive() == false) {
            syncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    drmPrev = drmPercent;
                    while (isPlaying) {
                        try {
                            // Every 100 ms a message goes to handler, so setProgress and
                            // setScrollPosition run on that handler's looper rather than on this
                            // thread. The value 1004 is never checked.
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
            syncThread.setPriority(Thread.MAX_PRIORITY);
            syncThread.start();
        }
    }

    Handler handler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {

            try {
                // A tick updates the bar and the sentence only while the player plays. Any
                // exception, such as a null player before createPlayer, is logged and that tick is
                // dropped.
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
     * Returns the index + 1 of the first entry whose sync is after sync_time, or of the first end
     * entry; that is the current sentence's index + 2. With syncs 0, 1000 and 2000 followed by an
     * end entry, 1500 gives 3 (sentence 1 playing) and 2500 gives 4. A time before the first sync
     * gives 1, and with no end entry, once every sync has passed, the result is -1.
     */
    private int findSentence(long sync_time) {

        for (Sentence s : this.sentences) {
            if (sync_time >= s.sync && !s.isEnd) continue;
            else
                return this.sentences.indexOf(s) + 1;
        }

        return -1;
    }

    private void setSubtitle(int p) {
        // p is a findSentence value, so p - 1 is the current sentence's list row.
        if (autoScroll) {
            setListViewPosition(p - 1);
        }
        setSubtitleString(p);

    }

    /**
     * 현재 플레이되는 문장을 자막으로 설정
     */
    private void setSubtitleString(int position) {

        // Turns the findSentence value into the current sentence's list row.
        position -= 1;
        try {
            // The subtitles are copied from the list row's text views. A row outside the visible
            // range is built fresh by the adapter.
            TextView currentSentence = getViewByPosition(position, mList).findViewById(R.id.sentence);
            TextView currentSentence_kr = getViewByPosition(position, mList).findViewById(R.id.sentence_kr);

            if (currentSentence != null && currentSentence_kr != null) {
                // Nothing is updated while the list's smooth scrollbar is disabled.
                if (mList.isSmoothScrollbarEnabled()) {
                    // Row r holds entry r - 1, so this is the current sentence again; the pager
                    // jumps to its page without animation.
                    mViewPager.setCurrentItem(sentences.get(position - 1).page_num - 1, false);
                    if (translateEn) {
                        ViewGroup.LayoutParams params = subtitle_en.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        subtitle_en.setLayoutParams(params);
                        subtitle_en.setText(currentSentence.getText().toString());
                    } else {
                        ViewGroup.LayoutParams params = subtitle_en.getLayoutParams();
                        params.height = 0;
                        subtitle_en.setLayoutParams(params);
                    }
                    if (translateKr) {
                        ViewGroup.LayoutParams subtitleParams = subtitle_kr.getLayoutParams();
                        subtitleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        subtitle_kr.setLayoutParams(subtitleParams);
                        subtitle_kr.setText(currentSentence_kr.getText().toString());
                    } else {
                        ViewGroup.LayoutParams subtitleParams = subtitle_kr.getLayoutParams();
                        subtitleParams.height = 0;
                        subtitle_kr.setLayoutParams(subtitleParams);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setListViewPosition(int position) {
        // Centers list row position vertically. The row's top is offset by half the height left
        // over, so a 1000 px list and a 200 px row give an offset of 400. The height is read from
        // the view at row position - 1.
        View current = getViewByPosition(position - 1, mList);

        if (current != null) {

            TextView currentSentence = current.findViewById(R.id.sentence);
            TextView currentSentence_kr = current.findViewById(R.id.sentence_kr);
            if (currentSentence == null || currentSentence_kr == null) return;
            int current_height = current.getHeight();

            // A view built off-screen has not been measured, so its height is estimated as each
            // text's line height times line count, plus 56 times densitiy.
            if (current_height == 0) {
                current_height = (int) (currentSentence.getLineHeight() * currentSentence.getLineCount() + currentSentence_kr.getLineHeight() * currentSentence_kr.getLineCount() + (56 * densitiy));
            }

            if (mList.isSmoothScrollbarEnabled())
                mList.smoothScrollToPositionFromTop(position, (mList.getHeight() - current_height) / 2, 300);
        } else {


            // With no view found, the list goes back to the top.
            mList.smoothScrollToPositionFromTop(0, 0, 0);
        }
    }

    public View getViewByPosition(int pos, ListView listView) {
        View childView = null;
        try {
            // A row in the visible range comes from the attached children: with first visible row
            // 5 and 8 children, rows 5–12 are read from the list. Any other row is built by the
            // adapter without a view to reuse and is not attached. A negative position or an
            // exception gives null.
            if (pos > -1) {
                final int firstListItemPosition = listView.getFirstVisiblePosition();
                final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

                if (pos < firstListItemPosition || pos > lastListItemPosition) {
                    childView = listView.getAdapter().getView(pos, null, listView);
                } else {
                    final int childIndex = pos - firstListItemPosition;
                    childView = listView.getChildAt(childIndex);
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return childView;
    }

    private void setScrollPosition() {
        // Runs on every tick and after each seek. In default mode the highlight, scroll and
        // subtitles follow the time. In sentence and range repeat, once the time passes entry
        // reEnd's start, it seeks to entry reStart and runs again. Sentence repeat never moves
        // currPosition, while range repeat does. A–B repeat seeks back to reA once the time passes
        // reB. Any other mode does nothing here.
        currentPosition = (int) mPlayer.getTime();
        int locat = findSentence(currentPosition);
        switch (repeatMode) {
            case REPEAT_MODE_DEFAULT:
                if (locat != -1 && locat != currPosition) {

                    setSubtitle(locat);

                    currPosition = locat;
                    adapter.notifyDataSetChanged();

                }
                break;
            case REPEAT_MODE_SENTENCE:
                // With reStart 4 at 8000 ms and reEnd 5 at 11000 ms, a tick at 11050 seeks back to
                // 8000.
                if (locat != -1 && locat != currPosition) {
                    if (currentPosition > sentences.get(reEnd).sync) {
                        mPlayer.setTime(sentences.get(reStart).sync);

                        setScrollPosition();
                        break;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case REPEAT_MODE_SENTENCES:
                // Range repeat refreshes the scroll and the subtitles on every tick, even when the
                // sentence has not changed.
                setSubtitle(locat);
                if (locat != -1 && locat != currPosition) {
                    if (currentPosition > sentences.get(reEnd).sync) {
                        mPlayer.setTime(sentences.get(reStart).sync);

                        setScrollPosition();
                        break;
                    }

                    currPosition = locat;
                    adapter.notifyDataSetChanged();

                }
                break;

            case REPEAT_MODE_AB:
                // A–B repeat compares raw times: with reA 30000 and reB 42000, a tick at 42100
                // seeks back to 30000. Otherwise currPosition follows the time, including -1.
                if (currentPosition > reB) {
                    mPlayer.setTime(reA);
                    setScrollPosition();
                } else {
                    currPosition = locat;
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }


    private void initControllerView(View v) {

        // Gestures on the controller go to mTouchListener. The views below are looked up by
        // resource name; a missing id gives null and is guarded, except for mSpeedSeekbar,
        // speed_panel and speedOnOff, which must exist.
        mGestures = new CommonGestures(v);
        mGestures.setTouchListener(mTouchListener, true);
        // The stream's maximum is kept for setVolume's clamp and its info text.
        mMaxVolume = mAM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // here is the "information text view"

        mInfoView = v.findViewById(getResources().getIdentifier("video_info_text", "id", mContext.getPackageName()));
        mPauseButton = v.findViewById(getResources().getIdentifier("mediacontroller_play_pause", "id", mContext.getPackageName()));
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mSpeedUp = v.findViewById(getResources().getIdentifier("image_speed_up", "id", mContext.getPackageName()));
        // The speed up and down buttons are hidden; speed is changed through the speed bar panel
        // instead.
        if (mSpeedUp != null) mSpeedUp.setVisibility(View.INVISIBLE);

        mSpeedDown = v.findViewById(getResources().getIdentifier("image_speed_down", "id", mContext.getPackageName()));
        if (mSpeedDown != null) mSpeedDown.setVisibility(View.INVISIBLE);

        mSound = v.findViewById(getResources().getIdentifier("mediacontroller_sound", "id", mContext.getPackageName()));

        mTranslation = v.findViewById(getResources().getIdentifier("mediacontroller_translation", "id", mContext.getPackageName()));

        mRepeate = v.findViewById(getResources().getIdentifier("mediacontroller_repeate", "id", mContext.getPackageName()));
        allRepeate = v.findViewById(getResources().getIdentifier("mediacontroller_allrepeate", "id", mContext.getPackageName()));

        mScreenRatio = v.findViewById(getResources().getIdentifier("mediacontroller_ratio", "id", mContext.getPackageName()));

        mAutoScroll = v.findViewById(getResources().getIdentifier("mediacontroller_auto_scroll", "id", mContext.getPackageName()));
        if (mAutoScroll != null) mAutoScroll.requestFocus();

        mProgress = v.findViewById(getResources().getIdentifier("mediacontroller_seekbar", "id", mContext.getPackageName()));
        if (mProgress instanceof SeekBar) {
            mProgress.setOnSeekBarChangeListener(mSeekListener);
        }

        mEndTime = v.findViewById(getResources().getIdentifier("mediacontroller_time_total", "id", mContext.getPackageName()));

        mCurrentTime = v.findViewById(getResources().getIdentifier("mediacontroller_time_current", "id", mContext.getPackageName()));

        mSpeedView = v.findViewById(getResources().getIdentifier("playbackspeed", "id", mContext.getPackageName()));

        mFileName = v.findViewById(getResources().getIdentifier("mediacontroller_file_name", "id", mContext.getPackageName()));
        if (mFileName != null) mFileName.setText("");

        mSpeedSeekbar = v.findViewById(getResources().getIdentifier("speed_seek", "id", mContext.getPackageName()));
        if (mSpeedSeekbar instanceof SeekBar) {
            mSpeedSeekbar.setOnSeekBarChangeListener(mSpeedSeekListner);
        }

        speed_panel = v.findViewById(getResources().getIdentifier("speed_seek_panel", "id", mContext.getPackageName()));


        mBackward = v.findViewById(getResources().getIdentifier("mediacontroller_backward", "id", mContext.getPackageName()));

        mForward = v.findViewById(getResources().getIdentifier("mediacontroller_forward", "id", mContext.getPackageName()));

        // The speed bar and its panel start hidden. speedOnOff and mSpeedListener toggle them
        // together.
        mSpeedSeekbar.setVisibility(View.INVISIBLE);
        speed_panel.setVisibility(View.INVISIBLE);

        speedOnOff = v.findViewById(getResources().getIdentifier("mediacontroller_speed_onoff", "id", mContext.getPackageName()));
        speedOnOff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mSpeedSeekbar.getVisibility() == View.VISIBLE) {
                    mSpeedSeekbar.setVisibility(View.INVISIBLE);
                    speed_panel.setVisibility(View.INVISIBLE);
                } else {
                    mSpeedSeekbar.setVisibility(View.VISIBLE);
                    speed_panel.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * 재생되는 내용의 위치를 선택한 문장의 위치로 변경
     *
     * @param position 문장번호
     */
    private void setSentencePosition(int position) {
        try {
            // position is the list row, so entry position - 1 is the target, and end entries are
            // ignored. currPosition becomes position + 1, the findSentence value for that
            // sentence.
            if (!sentences.get(position - 1).isEnd) {

                currPosition = position + 1;

                // The scroll is posted, so it runs after this method has returned, after the
                // notifyDataSetChanged below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setListViewPosition(currPosition - 1);
                    }
                }, 10);

                // The pager moves without animation, and only when the page differs; paged decides
                // whether that move seeks again.
                if (mViewPager.getCurrentItem() != sentences.get(position - 1).page_num - 1)
                    mViewPager.setCurrentItem(sentences.get(position - 1).page_num - 1, false);
                // The seek and the setScrollPosition after it happen at once: with syncs 0, 1000
                // and 2000, row 2 seeks to 1000 and sets currPosition to 3.
                mPlayer.setTime(sentences.get(position - 1).sync);
                mPlayer.setChapter((int) mPlayer.getTime());
                setScrollPosition();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSentenceBtnPosition(int position) {
        try {
            // Follows the same steps as setSentencePosition, but the page and the seek time come
            // from entry position, while the isEnd check uses entry position - 1 and currPosition
            // is still set to position + 1.
            if (!sentences.get(position - 1).isEnd) {

                currPosition = position + 1;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setListViewPosition(currPosition - 1);
                    }
                }, 10);

                if (mViewPager.getCurrentItem() != sentences.get(position).page_num - 1)
                    mViewPager.setCurrentItem(sentences.get(position).page_num - 1, false);
                mPlayer.setTime(sentences.get(position).sync);
                mPlayer.setChapter((int) mPlayer.getTime());
                setScrollPosition();
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the shared sentence list into this fragment.
     */
    public void setSubtitle() {
        // The adapter holds this same ArrayList, so clearing and refilling it keeps the rows in
        // step after notifyDataSetChanged. The adapter shows every entry except the last.
        sentences.clear();

        for (Sentence s : AShared.getInstance().getSentList()) {
            sentences.add(s);
        }

    }

    public void show() {
        show(DEFAULT_TIME_OUT);
    }

    public void saveCurrentPosition() {

        SharedPreferences.Editor editor = AShared.getInstance().getPref().edit();
        // Stores currPosition, the current sentence index + 2, under the file name. commit writes
        // synchronously, so the value is stored before onPause goes on.
        editor.putLong(AShared.getInstance().getFileName(), currPosition);
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback resumes 2 s after resume, unless it already plays, stopped at the end of the
        // media, or the reader has been left since.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isResumed() && mPlayer != null) {
                    if (!mPlayer.isPlaying() && !isStoped) {
                        mPlayer.play();
                    }
                }

            }
        }, 2000);

    }


    @Override
    public void onPause() {
        super.onPause();


        saveCurrentPosition();

        // A player that is not playing is torn down through destoryPlayer, which also reports
        // progress. A playing one is only paused, so onResume's delayed play can continue it.
        if (mPlayer != null) {
            if (!mPlayer.isPlaying()) {
                destoryPlayer();

            } else {
                releasePlayer();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the sync thread's loop.
        isPlaying = false;

        // destoryPlayer stops playback and may send a middle-page report; any open quiz dialog or
        // notice is closed afterwards.
        allRepeateCheck = false;
        destoryPlayer();

        try {

            if (quizPromptDialog != null && quizPromptDialog.isShowing()) {
                quizPromptDialog.dismiss();
            }
            if (ccAlertOne != null && ccAlertOne.isShowing()) ccAlertOne.dismiss();

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the WebView kept in the field, the page built last, is cleared and destroyed here;
        // the other pages are destroyed in destroyItem.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // A product of 1 or less, such as the 0×0 left by releasePlayer, means there is no video
        // size yet.
        if (mVideoWidth * mVideoHeight <= 1)
            return;

        if (holder == null || mSurface == null)
            return;

        // get screen size
        int w = activity.getWindow().getDecorView().getWidth();
        // Fits the video into the window's decor view at its aspect ratio. Width and height are
        // swapped when they disagree with the orientation. The surface buffer keeps the video's
        // own size, and the view gets the fitted size.
        int h = activity.getWindow().getDecorView().getHeight();



        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }
        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // In portrait 1080×1920 with 1280×720 video, the screen ratio 0.5625 is below 1.78, so the
        // height becomes (int) (1080 / 1.78) = 607.
        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // set display size
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();

    }

    public void setSurfaceLayout(int width, int height,
                                 int sar_width, int sar_height,
                                 int sar_num, int sar_den) {
        // Hands the new size to myHandler, whose handleMessage calls setSize; the sample aspect
        // values are not used. myHandler must exist, so createPlayer must have run first.
        Message msg = Message.obtain(myHandler, VideoSizeChanged, width, height);
        msg.sendToTarget();
    }


    /**
     * Row adapter for the sentence list. It holds the fragment's own sentences list and reads
     * currPosition, reStart, reEnd, repeatMode and the translate flags each time a row is bound.
     */
    private class SentenceAdapter extends ArrayAdapter<Sentence> {

        private LayoutInflater mInflater;
        private ArrayList<Sentence> sentences;

        public SentenceAdapter(Context context, int textViewResourceId, ArrayList<Sentence> sentences) {
            super(context, textViewResourceId, sentences);

            this.sentences = sentences;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The last entry is left out: 10 entries show 9 rows, and an empty list shows none.
            if (sentences != null && sentences.size() - 1 >= 0)
                return sentences.size() - 1;
            else
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Sentence sentence = sentences.get(position);
            // An end entry gets no row view; null is returned for it.
            if (sentence.isEnd) return null;
            RelativeLayout sentenceLayout = null;
            TextView sentenceTextView = null;
            TextView sentenceTextView_kr = null;
            ImageButton sentenceMark = null;

            // Only new rows are inflated. The lookups below run for new and recycled rows alike,
            // so every bind sets text, colour and size again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.video_sentence, parent, false);

                sentenceLayout = convertView.findViewById(R.id.sentence_layout);
                sentenceTextView = convertView.findViewById(R.id.sentence);
                sentenceTextView_kr = convertView.findViewById(R.id.sentence_kr);

                sentenceLayout.setTag(position);

            }

            if (sentence != null) {
                sentenceLayout = convertView.findViewById(R.id.sentence_layout);
                sentenceTextView = convertView.findViewById(R.id.sentence);
                sentenceTextView_kr = convertView.findViewById(R.id.sentence_kr);
                sentenceMark = convertView.findViewById(R.id.sentence_mark);
                if (sentenceLayout != null) {
                    sentenceLayout.setTag(position);
                }
                if (sentenceTextView != null) {

                    // 현재 진행 되는 시간이랑 같은 문장 가져오기
                    if (position == currPosition - 2) {
                        // The current row (index currPosition - 2) is drawn blue and also feeds
                        // the floating subtitles. With English off, its sentence text collapses to
                        // height 0 and becomes invisible.
                        if (translateEn) {
                            ViewGroup.LayoutParams params = sentenceTextView.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            sentenceTextView.setLayoutParams(params);
                            sentenceTextView.setVisibility(View.VISIBLE);
                            sentenceTextView.setText(sentence.sent);
                            sentenceTextView_kr.setText(sentence.sent_kr);
                            sentenceTextView.setTextColor(0xff248ab2);
                        } else {
                            sentenceTextView.setText("");
                            ViewGroup.LayoutParams params = sentenceTextView.getLayoutParams();
                            params.height = 0;
                            sentenceTextView.setLayoutParams(params);
                            sentenceTextView.setVisibility(View.INVISIBLE);
                        }
                        if (translateEn) {
                            ViewGroup.LayoutParams subtitleParams = subtitle_en.getLayoutParams();
                            subtitleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            subtitle_en.setLayoutParams(subtitleParams);
                            subtitle_en.setText(sentenceTextView.getText().toString());
                        } else {
                            ViewGroup.LayoutParams subtitleParams = subtitle_en.getLayoutParams();
                            subtitleParams.height = 0;
                            subtitle_en.setLayoutParams(subtitleParams);
                        }
                        if (translateKr) {
                            ViewGroup.LayoutParams subtitleParams = subtitle_kr.getLayoutParams();
                            subtitleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            subtitle_kr.setLayoutParams(subtitleParams);
                            subtitle_kr.setText(sentenceTextView_kr.getText().toString());
                        } else {
                            ViewGroup.LayoutParams subtitleParams = subtitle_kr.getLayoutParams();
                            subtitleParams.height = 0;
                            subtitle_kr.setLayoutParams(subtitleParams);
                        }
                    } else {
                        // Every other row is drawn gray; with English off, both texts are emptied
                        // and the sentence collapses.
                        if (translateEn) {
                            ViewGroup.LayoutParams params = sentenceTextView.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            sentenceTextView.setLayoutParams(params);
                            sentenceTextView.setVisibility(View.VISIBLE);
                            sentenceTextView.setText(sentence.sent);
                            sentenceTextView_kr.setText(sentence.sent_kr);
                            sentenceTextView.setTextColor(0xff808285);
                            if (position == sentences.size()) sentenceTextView.setTextColor(0xff248ab2);
                        } else {
                            sentenceTextView.setText("");
                            sentenceTextView_kr.setText("");
                            ViewGroup.LayoutParams params = sentenceTextView.getLayoutParams();
                            params.height = 0;
                            sentenceTextView.setLayoutParams(params);
                            sentenceTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // The translation line shows only when Korean is on and the text is non-empty,
                // dark on the current row and gray elsewhere; otherwise it collapses to height 0.
                if (sentence.sent_kr != null && !sentence.sent_kr.equals("") && sentenceTextView_kr != null && translateKr) {
                    ViewGroup.LayoutParams params = sentenceTextView_kr.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    sentenceTextView_kr.setLayoutParams(params);
                    sentenceTextView_kr.setVisibility(View.VISIBLE);
                    sentenceTextView_kr.setText(sentence.sent_kr);
                    if (position == currPosition - 2) {
                        sentenceTextView_kr.setTextColor(0xff231f20);

                    } else {
                        sentenceTextView_kr.setTextColor(0xff808285);
                    }
                } else {
                    ViewGroup.LayoutParams params = sentenceTextView_kr.getLayoutParams();
                    params.height = 0;
                    sentenceTextView_kr.setLayoutParams(params);
                    sentenceTextView_kr.setVisibility(View.INVISIBLE);
                }

                if (sentenceMark != null) {
                    sentenceMark.setFocusable(false);

                    // The marks follow the half-open range: with reStart 3 and reEnd 6, the rows
                    // for indexes 3, 4 and 5 show the mark in any mode from REPEAT_MODE_SENTENCE
                    // up.
                    if (repeatMode >= REPEAT_MODE_SENTENCE) {
                        if (reStart <= position && position < reEnd) {
                            sentenceMark.setVisibility(View.VISIBLE);
                        } else {
                            sentenceMark.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        sentenceMark.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }
    }


    /**
     * Pager adapter that shows each page as a JPEG fetched through the image loader with the
     * options built in onCreateView. The image is chosen by the title and the one-based page
     * number.
     */
    private class TouchImageAdapter extends PagerAdapter {
        private String title = AShared.getInstance().getPref().getString("title", "");

        @Override
        public int getCount() {
            int count = 0;
            try {
                // The page count is the page_num of the second-to-last entry. With fewer than two
                // entries the lookup throws, a toast is shown and 0 pages are reported.
                count = AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() - 2).page_num;
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "데이터를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page reports the same position, parsed from HighlightsUtils.project_page; a
            // non-numeric value throws NumberFormatException.
            return Integer.parseInt(HighlightsUtils.project_page);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            TouchImageView img = new TouchImageView(container.getContext());
            // position is zero-based, so pager page 0 loads image number 1.
            String path = String.format("http://content.books.example/Content/%s/img/%s%d.jpg", title, title, position + 1);
            imageLoader.displayImage(path, img, options);
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Pager adapter used by the reader. Each page is a white RelativeLayout holding one WebView
     * that loads that page's SVG from the title's folder in the app cache.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private Context mContext;

        private String title = AShared.getInstance().getPref().getString("title", "");
        private LayoutInflater mInflater;

        public MyPagerAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Same count rule as TouchImageAdapter but unguarded, so fewer than two entries throws
            // here.
            return AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() - 2).page_num;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Records the page built most recently, which with an offscreen limit of 1 may be a
            // neighbour rather than the page on screen.
            pageCheck = position;

            RelativeLayout rlayout = new RelativeLayout(mContext);
            RelativeLayout layout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams fullLp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            centerLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlayout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setLayoutParams(fullLp);
            rlayout.setBackgroundColor(Color.WHITE);

            rlayout.setLayoutParams(centerLp);

            // JavaScript is enabled for the SVG page, and its touches go to gestureListener, which
            // also keeps paged set for 2 s.
            webView = new WebView(mContext);
            View view = new View(mContext);
            // Pager page p loads file number p + 1 under the current title's folder.
            String path = String.format("file:///data/data/com.quavevik.highlightslibrarychina/cache/Highlights/%s/%dsvg.svg", title, position + 1);
            path = new File(path).toString();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(path);
            webView.setLayoutParams(centerLp);
            view.setLayoutParams(fullLp);
            rlayout.addView(webView);
            webView.setOnTouchListener(gestureListener);
            // The layout is added at child index 0 and returned as the page key, which
            // isViewFromObject matches by identity.
            container.addView(rlayout, 0);
            return rlayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all live pages, as the call
            // in mAutoScrollListener does.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // The page's WebView goes with it.
            ((WebView) ((ViewGroup) object).getChildAt(0)).destroy();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    public int getStatusBarHeight() {
        int result = 0;
        // Status bar height in pixels from the system dimen resource, or 0 when the resource is
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public boolean isTablet(Context context) {
        // Large and extra-large screen layouts count as tablets; screenMode gives them the full
        // height without subtracting the status bar.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Each setter attaches the listener only if initControllerView found the view.
     */
    public void setScreenRatioClickListener(View.OnClickListener listener) {
        if (mScreenRatio != null) mScreenRatio.setOnClickListener(listener);
    }

    public void setAutoScrollClickListener(View.OnClickListener listener) {
        if (mAutoScroll != null) mAutoScroll.setOnClickListener(listener);
    }

    public void setRepeateClickListener(View.OnClickListener listener) {
        if (mRepeate != null) mRepeate.setOnClickListener(listener);
    }

    public void setAllRepeateClickListener(View.OnClickListener listener) {
        if (allRepeate != null) allRepeate.setOnClickListener(listener);
    }

    public void setSoundClickListener(View.OnClickListener listener) {
        if (mSound != null) mSound.setOnClickListener(listener);
    }

    public void setSpeedUpClickListener(View.OnClickListener listener) {
        if (mSpeedUp != null) mSpeedUp.setOnClickListener(listener);
    }

    public void setSpeedDownClickListener(View.OnClickListener listener) {
        if (mSpeedDown != null) mSpeedDown.setOnClickListener(listener);
    }


    public void setTranslateClickListener(View.OnClickListener listener) {
        if (mTranslation != null) mTranslation.setOnClickListener(listener);
    }

    public void setBackwardClickListener(View.OnClickListener listener) {
        if (mBackward != null) mBackward.setOnClickListener(listener);
    }

    public void setForwardClickListener(View.OnClickListener listener) {
        if (mForward != null) mForward.setOnClickListener(listener);
    }

    public void setSpeedClickListener(View.OnClickListener listener) {
        if (mSpeedView != null) mSpeedView.setOnClickListener(listener);
    }

    private void screenMode(Configuration config) {

        // Resizes video_root for screenMode and the orientation. With screen_sensor set, landscape
        // hides the action bar and fits or stretches to the screen, while portrait shows it and
        // uses a box as wide as the screen. Without screen_sensor, the landscape sizing applies in
        // any orientation.
        if (screen_sensor) {                // 오리엔테이션 변경을 허용한 경우
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.getActionBar().hide();
                ViewGroup.LayoutParams params = video_root.getLayoutParams();
                bottom_TextView.setVisibility(View.VISIBLE);

                switch (screenMode) {
                    case VIDEO_MODE_ORIGIN:
                        // Phones lose the status bar height; tablets keep the full screen height.
                        params.width = ImageUtils.getScreenWidth(activity);
                        if (isTablet(activity)) {
                            params.height = ImageUtils.getScreenHeight(activity);
                        } else {
                            params.height = ImageUtils.getScreenHeight(activity) - getStatusBarHeight();
                        }

                        //Screen Ratio
                        float screenRatio = (float) params.width / params.height;
                        // Fit rule: a video ratio above the area's ratio keeps the width,
                        // otherwise the height is kept. On 1920×1020 (ratio 1.88), a ratio of 2.0
                        // gives 1920×960 and 1.5 gives 1530×1020.
                        if (mVideoAspectRatio > screenRatio) {
                            params.width = params.width;
                            params.height = (int) (params.width / mVideoAspectRatio);
                        } else {
                            params.height = params.height;
                            params.width = (int) (params.height * mVideoAspectRatio);
                        }


                        video_root.setLayoutParams(params);
                        break;
                    case VIDEO_MODE_STRETCH:
                        params.width = ImageUtils.getScreenWidth(activity);
                        // Stretch fills the width and the height minus the status bar, on tablets
                        // too.
                        params.height = ImageUtils.getScreenHeight(activity) - getStatusBarHeight();

                        params.width = params.width;
                        params.height = params.height;

                        video_root.setLayoutParams(params);
                        break;
                }
                subtitle_en.setVisibility(View.VISIBLE);
                subtitle_kr.setVisibility(View.VISIBLE);
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                activity.getActionBar().show();
                bottom_TextView.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = video_root.getLayoutParams();

                // 뷰 크기 설정
                switch (screenMode) {
                    case VIDEO_MODE_ORIGIN:
                        params.width = ImageUtils.getScreenWidth(activity);
                        params.height = ImageUtils.getScreenWidth(activity);

                        // Portrait origin starts from a square of the screen width, compares with
                        // rootRatio 1.25 and adds 300 px. On a 1080 px screen, ratio 2.0 gives
                        // 1080×840; ratio 1.0 takes the else branch and gives 1380×1380.
                        if (mVideoAspectRatio > rootRatio) {
                            params.width = params.width;
                            params.height = (int) (params.width / mVideoAspectRatio) + 300;
                        } else {
                            params.height = params.height + 300;
                            params.width = (int) (params.height * mVideoAspectRatio);
                        }

                        video_root.setLayoutParams(params);
                        break;
                    case VIDEO_MODE_STRETCH:
                        params.width = ImageUtils.getScreenWidth(activity);
                        // Portrait stretch uses width / rootRatio for the height, so 1080 px gives
                        // a 1080×864 box.
                        params.height = (int) (ImageUtils.getScreenWidth(activity) / rootRatio);

                        params.width = params.width;
                        params.height = params.height;

                        video_root.setLayoutParams(params);
                        break;
                }
                // The floating subtitles show only in landscape, or when orientation changes are
                // not allowed.
                subtitle_en.setVisibility(View.INVISIBLE);
                subtitle_kr.setVisibility(View.INVISIBLE);
            }

        } else {                            // 오리엔테이션 변경을 금지한 경우

            activity.getActionBar().hide();
            ViewGroup.LayoutParams params = video_root.getLayoutParams();
            // 뷰 크기 설정
            switch (screenMode) {
                case VIDEO_MODE_ORIGIN:
                    params.width = ImageUtils.getScreenWidth(activity);
                    if (isTablet(activity)) {
                        params.height = ImageUtils.getScreenHeight(activity);
                    } else {
                        params.height = ImageUtils.getScreenHeight(activity) - getStatusBarHeight();
                    }


                    //Screen Ratio
                    float screenRatio = (float) params.width / params.height;
                    if (mVideoAspectRatio > screenRatio) {
                        params.width = params.width;
                        params.height = (int) (params.width / mVideoAspectRatio);
                    } else {
                        params.height = params.height;
                        params.width = (int) (params.height * mVideoAspectRatio);
                    }


                    video_root.setLayoutParams(params);
                    break;
                case VIDEO_MODE_STRETCH:
                    params.width = ImageUtils.getScreenWidth(activity);
                    params.height = ImageUtils.getScreenHeight(activity) - getStatusBarHeight();

                    params.width = params.width;
                    params.height = params.height;

                    video_root.setLayoutParams(params);
                    break;


            }

            subtitle_en.setVisibility(View.VISIBLE);
            subtitle_kr.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Wires the controller buttons to this fragment's listeners and syncs the icons with the
     * device: the sound icon follows the music stream volume, and the speed bar follows the
     * current speed. It runs after the first layout, through setMediaControlListener.
     */
    public void setMediaController() {
        // screen ratio
        setScreenRatioClickListener(mScreenRatioListener);

        // 자동스크롤
        setAutoScrollClickListener(mAutoScrollListener);

        // 문장반복
        setRepeateClickListener(mRepeateListener);

        //전체 반복구간
        setAllRepeateClickListener(allRepeateListener);

        // 소리
        setSoundClickListener(mSoundToggleListener);

        // 이전 페이지
        setBackwardClickListener(mBackwardListener);

        // 다음 페이지
        setForwardClickListener(mForwardListener);

        // Speed on, off
        setSpeedClickListener(mSpeedListener);

        // 오디오 버튼
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // screenNextBtn is true unless the activity requested sensor landscape, and it is only
        // changed when mScreenToggle is not null.
        if (mScreenToggle != null) {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                screenNextBtn = true;
            } else {
                screenNextBtn = false;
            }
        }
        if (mSound != null) {
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                mSound.setImageResource(R.drawable.auto_play_on);
            } else {
                mSound.setImageResource(R.drawable.auto_play_off);
            }
        }

        // repeate
        if (mRepeate != null) {
            if (repeatMode == REPEAT_MODE_DEFAULT) {
                mRepeate.setImageResource(R.drawable.icn_r_repeat);
            } else {
                mRepeate.setImageResource(R.drawable.icn_r_repeat);
            }
        }

        if (mSpeedView != null) {
            if (getSpeed() == 1.1f) {
                mSpeedSeekbar.setProgress(100);
            } else if (getSpeed() == 0.9f) {
                mSpeedSeekbar.setProgress(0);
            } else {
                mSpeedSeekbar.setProgress(50);
            }
        }
    }

    private void onNextImageButton() {
        nextim.setImageResource(R.drawable.ic_btn_next_on);
        nextim.setTag(R.drawable.ic_btn_next_on);
        nextim.setVisibility(View.VISIBLE);

        nextim.setFocusable(false);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        nextim.startAnimation(anim);

        // Fades the next-image button in over 0.5 s, then jumps the pager past the last page
        // index; ViewPager clamps that index to its last page.
        mViewPager.setCurrentItem(AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() - 2).page_num + 1, false);

    }

    /**
     * Hides and fades out the next-image button, setting its icon and tag back to off.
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

    private OnClickListener mBackwardListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            AShared.getInstance().getPref().getString("title", "");
            // 페이지 넘기기 감지
            int nowPage = mViewPager.getCurrentItem() - 1;
            // Moves to the previous page and seeks to its first sentence. Going from pager index 3
            // to 2 looks for page_num 3, and index 0 seeks to 0 ms instead. The scan stops once it
            // passes that page without a match.
            if (nowPage != -1) {
                mViewPager.setCurrentItem(nowPage);
                for (int i = 0; i < sentences.size(); i++) if (sentences.get(i).page_num == nowPage + 1) {
                    if (nowPage == 0) mPlayer.setTime(0);
                    else mPlayer.setTime(sentences.get(i).sync);
                    mPlayer.setChapter((int) mPlayer.getTime());
                    setScrollPosition();
                    break;
                } else if (sentences.get(i).page_num > nowPage) break;
            }

            adapter.notifyDataSetChanged();
        }
    };

    private OnClickListener mForwardListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            AShared.getInstance().getPref().getString("title", "");
            // 페이지 넘기기 감지
            int nowPage = mViewPager.getCurrentItem() + 1;
            // Moves to the next page and seeks to its first sentence; the last page number comes
            // from the second-to-last entry. When no sentence is on that page the time is left
            // alone. The list is refreshed either way.
            if (nowPage <= sentences.get(sentences.size() - 2).page_num) {
                mViewPager.setCurrentItem(nowPage);

                for (int i = 0; i < sentences.size(); i++)
                    if (sentences.get(i).page_num == nowPage + 1) {
                        mPlayer.setTime(sentences.get(i).sync);
                        mPlayer.setChapter((int) mPlayer.getTime());
                        setScrollPosition();
                        break;
                    }
            }

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * 배속 설정 on/off
     */
    private OnClickListener mSpeedListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            // Toggles the speed bar and its panel together, as speedOnOff does.
            if (mSpeedSeekbar.getVisibility() == View.VISIBLE) {
                mSpeedSeekbar.setVisibility(View.INVISIBLE);
                speed_panel.setVisibility(View.INVISIBLE);
            } else {
                mSpeedSeekbar.setVisibility(View.VISIBLE);
                speed_panel.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    };

    private OnClickListener mSpeedUpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            show();
            // Steps of ±0.1 are clamped by setSpeed to 0.9–1.1, so from 1.0 a second press of up
            // still ends at 1.1.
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

    private OnClickListener mPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
        }
    };

    /**
     * 선택된 문장 반복 설정
     */
    private OnClickListener mRepeateListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            ImageButton repeate = (ImageButton) view;
            // ++ steps through the mode numbers, but anything past REPEAT_MODE_SENTENCE wraps to
            // default. The button therefore toggles between 801 and 802, and from range repeat
            // (803) one press returns to default.
            repeatMode++;

            // 현재 상태가 default 상태
            if (repeatMode > REPEAT_MODE_SENTENCE) {
                repeatMode = REPEAT_MODE_DEFAULT;
                repeate.setImageResource(R.drawable.icn_r_repeat);
                msgToast(activity.getResources().getString(R.string.sentence_stop));
            } else {
                repeate.setImageResource(R.drawable.icn_r_repeat);
                msgToast(activity.getResources().getString(R.string.sentence_start));
            }
            // Either way the range becomes the current sentence: reStart its index and reEnd the
            // next one.
            reStart = currPosition - 2;
            reEnd = currPosition - 1;
            adapter.notifyDataSetChanged();
        }

    };

    private OnClickListener allRepeateListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageButton repeate = (ImageButton) view;
            // Toggles all-repeat, which the player's Stopped event reads to decide whether to
            // start over.
            if (!allRepeateCheck) {
                allRepeateCheck = true;
                msgToast(activity.getResources().getString(R.string.sentence_all_start));
                repeate.setImageResource(R.drawable.ic_replay_all_on);
            } else {
                allRepeateCheck = false;
                msgToast(activity.getResources().getString(R.string.sentence_all_stop));
                repeate.setImageResource(R.drawable.ic_replay_all_off);
            }
        }
    };

    /**
     * Auto Scroll 버튼 클릭 상태 설정
     */
    private OnClickListener mAutoScrollListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            ImageButton autoscroll = (ImageButton) view;

            // mVideoView true means the list is up. This branch returns to the full-screen page
            // view and shows the Korean subtitle. The other branch shows the list, shrinks the
            // root to a square of the screen width and hides the page view parent.
            if (mVideoView) {
                ViewGroup.LayoutParams params = video_root.getLayoutParams();
                mList.setVisibility(View.INVISIBLE);

                params.width = ImageUtils.getScreenWidth(activity);
                params.height = ImageUtils.getScreenHeight(activity);
                video_root.setLayoutParams(params);
                video_view_parent.setVisibility(View.VISIBLE);

                // 뷰 모드 체크
                mVideoView = false;

                mAutoScroll.setImageResource(R.drawable.text_on);
                subtitle_kr.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams params = video_root.getLayoutParams();
                mList.setVisibility(View.VISIBLE);

                params.height = ImageUtils.getScreenWidth(activity);
                video_root.setLayoutParams(params);
                video_view_parent.setVisibility(View.INVISIBLE);

                // 뷰 모드 체크
                mVideoView = true;
                mAutoScroll.setImageResource(R.drawable.book_on);
                subtitle_kr.setVisibility(View.GONE);
            }
            // Rebuilds the live pages for the new layout, since getItemPosition returns
            // POSITION_NONE.
            pagerAdapter.notifyDataSetChanged();
        }
    };

    private OnClickListener mScreenRatioListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Cycles 701 → 702 → 701 and re-lays out at once; a double tap on the controller
            // clicks this button too.
            screenMode++;

            if (screenMode > VIDEO_MODE_STRETCH) {
                screenMode = VIDEO_MODE_ORIGIN;
            }
            screenMode(getResources().getConfiguration());
        }
    };

    private OnClickListener mSoundToggleListener = new OnClickListener() {
        // The saved level lives in the listener and starts at 0. Muting saves the current level
        // and unmuting restores it, so unmuting a stream that was muted elsewhere sets 0 again.
        int volume;

        @Override
        public void onClick(View view) {

            // set mute setting
            ImageButton sound = (ImageButton) view;
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                volume = ReadingFragment.this.getVolume();
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                sound.setImageResource(R.drawable.auto_play_off);
            } else {
                sound.setImageResource(R.drawable.auto_play_on);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
        }
    };

    private OnClickListener mABListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // A–B repeat in three presses. The first marks A at the current time and keeps the
            // controller up for an hour, the second marks B and turns on REPEAT_MODE_AB, and the
            // third turns it off. Sentence and range repeat are cleared first.
            if (mRepeate != null) {
                mRepeate.setImageResource(R.drawable.repeat_off);
                if (repeatMode < REPEAT_MODE_AB){
                    mRepeate.setImageResource(R.drawable.repeat_off);
                    repeatMode = REPEAT_MODE_DEFAULT;
                }
            }

            // A->B->no
            repeatABCount++;

            // The press count wraps after 2, so the fourth press starts a new A.
            if (repeatABCount > 2) {
                repeatABCount = 0;
            }
            ImageButton repeate = (ImageButton) view;
            switch (repeatABCount) {
                case 0:
                    show();
                    repeatMode = REPEAT_MODE_DEFAULT;
                    repeate.setImageResource(R.drawable.repeat);
                    msgToast(activity.getResources().getString(R.string.section_stop));
                    break;
                case 1:
                    show(DEFAULT_LONG_TIME_SHOW);
                    repeate.setImageResource(R.drawable.repeat_a);
                    reA = (int) mPlayer.getTime();
                    msgToast(activity.getResources().getString(R.string.section_start));
                    break;
                case 2:
                    show();
                    repeate.setImageResource(R.drawable.repeat_ab);
                    reB = (int) mPlayer.getTime();
                    repeatMode = REPEAT_MODE_AB;
                    msgToast(activity.getResources().getString(R.string.section_end));
                    break;
            }

        }

    };


    /**
     * 재생 상태 변경 toggle 상태 설정
     */
    private void doPauseResume() {
        // The sentence is looked up before any state changes, so a stopped player can be restarted
        // at it below.
        int sentence = findSentence(mPlayer.getTime());
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            show(DEFAULT_LONG_TIME_SHOW);
            nextim.setVisibility(View.GONE);
        } else {
            // Within the last 3 s the player is rebuilt and starts from page 0: with length
            // 120000, time 118500 is at least 117000. A length of 0 also takes this branch, since
            // any time is at least -3000.
            if (mPlayer.getTime() >= mPlayer.getLength() - 3000) {
                createPlayer(mFilePath);
                mViewPager.setCurrentItem(0, false);
                sync();
                setupControls();
                onNextImageButtonOff();
            } else if (!isStoped) {
                // A paused player that was not stopped just resumes.
                mPlayer.play();
            } else {
                // After a stop, findSentence's value minus 1 is the playing sentence's list row,
                // so the new player restarts at that sentence's start. At 1500 ms with syncs 0,
                // 1000 and 2000, 3 becomes row 2, entry 1, and the seek goes to 1000 ms.
                createPlayer(mFilePath);
                setupControls();
                sync();
                setSentencePosition(sentence - 1);
                onNextImageButtonOff();
            }
            show(DEFAULT_TIME_OUT);
        }
        updatePausePlay();
    }

    private void updatePausePlay() {


        if (mPauseButton == null)
            return;

        try {

            // Shows the stop icon while playing and the play icon otherwise, both looked up by
            // name; any failure, such as a missing player, leaves the icon unchanged.
            if (mPlayer.isPlaying()) {
                mPauseButton.setImageResource(getResources().getIdentifier("stop_on", "drawable", mContext.getPackageName()));
            } else {
                mPauseButton.setImageResource(getResources().getIdentifier("play_on", "drawable", mContext.getPackageName()));
            }
        } catch (Exception ex) {
            ;// nothing
        }
    }

    public int getVolume() {
        return mAM.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setVolume(int vol) {

        // The info text shows the requested level before clamping: 20 with a maximum of 15 shows
        // 20 / 15 while 15 is set.
        setInfoText(String.format("Volume\n%d / %d", vol, mMaxVolume));
        if (vol > mMaxVolume)
            vol = mMaxVolume;
        else if (vol < 0)
            vol = 0;
        mAM.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        show();
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setSpeed(float speed) {
        if (speed > mMaxSpeed)
            speed = mMaxSpeed;
        else if (speed < 0.9f)
            speed = 0.9f;
        mSpeed = speed;

        // The rate goes to the player, which must exist. The bar then goes to 0 below 0.95, to 100
        // above 1.05, and to 50 otherwise.
        mPlayer.setRate(mSpeed);

        if (mSpeed > 0.95 && mSpeed < 1.05) {
            mSpeedSeekbar.setProgress(50);
        } else if (mSpeed < 0.95) {
            mSpeedSeekbar.setProgress(0);
        } else if (mSpeed > 1.05) {
            mSpeedSeekbar.setProgress(100);
        } else {
            mSpeedSeekbar.setProgress(50);
        }
        show();
    }


    /**
     * toast message show 메소드
     *
     * @param msg
     */
    private void msgToast(String msg) {
        Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        // The toast sits at the bottom, raised by 300 px.
        toast.setGravity(Gravity.BOTTOM, 0, 300);
        toast.show();
    }

    private ImageView nextim;
    private Handler myHandler;
    public static final String TAG = "LibVLCAndroidSample/VideoActivity";
    private SharedPreferences pref;

    /**
     * libvlc, media and mPlayer are made together in createPlayer, which releases the previous
     * three before building new ones.
     */
    private LibVLC libvlc;

    public MediaPlayer mPlayer;
    private Media media;
    public final static String LOCATION = "com.compdigitec.libvlcandroidsample.VideoActivity.location";

    /**
     * Last seek-bar value, 0–100; the progress reports turn it into a page ratio and a current
     * page.
     */
    int progressPercent = 0;
    /**
     * Page index last built by MyPagerAdapter; onCreateView resets it to 0.
     */
    int pageCheck = 0;
    /**
     * Passed to MyHandler, which keeps only a weak reference to it.
     */
    private ReadingFragment fragment = this;
    int deviceSize;
    Thread syncThread = null;
    /**
     * Wall-clock times in ms; periodTime is their difference when a report is made.
     */
    long readingStartTime;
    long lastTime;
    long periodTime;

    private float mVideoAspectRatio = -1f;

    public CommonGestures.TouchListener mTouchListener = new CommonGestures.TouchListener() {

        @Override
        public void onGestureBegin(MotionEvent e) {
            // Clamps the stored volume and speed before a slide adjusts them.
            if (mVolume < 0) mVolume = 0;

            if (mSpeed < 0.9f) {
                mSpeed = 0.9f;
            } else if (mSpeed > mMaxSpeed) {
                mSpeed = mMaxSpeed;
            }
        }

        @Override
        public void onSingleTap() {
            // A single tap toggles the controller.
            if (mShowing) hide();
            else if (!mShowing) show();
        }

        @Override
        public void onDoubleTap() {
            mScreenRatio.performClick();
        }

        @Override
        public void onGestureEnd() {
        }

        @Override
        public void onLongPress() {
        }

        @Override
        public void onLeftSlide(float percent) {
        }

        @Override
        public void onRightSlide(float percent) {
            show();
            // A slide on the right changes the speed by a tenth of its percent: percent 0.5 from
            // 1.0 asks for about 1.05, within setSpeed's clamp.
            float speed = getSpeed() + percent * 0.1f;
            setSpeed(speed);
        }

        @Override
        public void onCenterSlide(float percent) {
            show();
            long duration = mPlayer.getLength();
            // The jump is the length times a tenth of percent, subtracted from the time: with
            // 600000 ms and percent 0.2, the time moves back 12000 ms, and a negative percent
            // moves it forward. The result is kept within 0 and the length.
            long newposition = mPlayer.getTime() - (int) (percent * duration * 0.1f);
            if (newposition < 0) newposition = 0;
            else if (newposition > duration) newposition = duration;

            mPlayer.setTime(newposition);
            // The bar runs 0–100 (setupControls); a length not yet known leaves the bar.
            if (duration > 0) mProgress.setProgress((int) (100L * newposition / duration));
        }
    };


    /**
     * 슬라이드 바의 SeekBar 변경에 따른 재생위치 설정<br>
     * OnSeekBarChangeListener를 등록한다.
     */
    private final OnSeekBarChangeListener mSeekListener = new OnSeekBarChangeListener() {
        private long startTime;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // progressPercent is the bar value (0–100), also set by setProgress updates; progress
            // reports read it as the share read.
            progressPercent = progress;

            // Changes made by code stop here, so the bar updates from setProgress never seek.
            if (!fromuser) return;

            // 재생 중 상태일 때는 곧바로 시간을 설정
            if (mPlayer.isPlaying()) {
                // While playing, a drag maps the bar to a fraction, 37 to 0.37, and 0 is ignored.
                // While paused, the seek happens only before the end, at a position below 1.0.
                if (progress != 0) {
                    mPlayer.setPosition(progress / 100.0f);
                }
            } else {
                if (mPlayer.getPosition() < 1.0) {
                    mPlayer.setPosition(progress / 100.0f);
                }
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private final OnSeekBarChangeListener mSpeedSeekListner = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar speedSeekbar, final int progress,
                                      boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar speedSeekbar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar speedSeekbar) {

            // On release the bar snaps to the nearest stop: 31–69 to 50 and speed 1.0, 0–29 to 0
            // and 0.9, 71–100 to 100 and 1.1. Exactly 30 or 70 reaches the last else and also
            // becomes 1.0.
            int progress = speedSeekbar.getProgress();

            if (progress > 30 && progress < 70) {
                speedSeekbar.setProgress(50);
                setSpeed(1.0f);
            } else {
                if (progress < 30) {
                    speedSeekbar.setProgress(0);
                    setSpeed(0.9f);
                } else if (progress > 70) {
                    speedSeekbar.setProgress(100);
                    setSpeed(1.1f);
                } else {
                    speedSeekbar.setProgress(50);
                    setSpeed(1.0f);
                }
            }
        }
    };

    private void createPlayer(String mediaPath) {
        // Clearing isStoped lets onResume and doPauseResume treat the new player as running.
        isStoped = false;
        // A fresh MyHandler receives the size messages that setSurfaceLayout sends.
        myHandler = new MyHandler(fragment);
        // An earlier player is paused, not stopped, before the new one is built; it is released below.
        releasePlayer();
        try {
            // fails fast on a null path
            mediaPath.length();

            // The player being replaced is released with its media and LibVLC, not only paused.
            if (mPlayer != null) {
                mPlayer.release();
                media.release();
                libvlc.release();
            }
            // The new player starts at once at its default rate; setupControls applies mSpeed
            // afterwards.
            libvlc = new LibVLC(mContext);
            media = new Media(libvlc, mediaPath);
            mPlayer = new MediaPlayer(media);
            // Player events go to a second MyHandler, whose onEvent handles the Stopped event.
            mPlayer.setEventListener(new MyHandler(fragment));
            mPlayer.play();
            new MediaList(libvlc);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.viewer_video_error_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the controller and starts playback for a new view. Listener wiring waits for the
     * first layout, the stop icon shows at once, the controller fades after 1 s, and the sync
     * thread starts. The list is restored to a sentence only when the saved time is above 0 and
     * before the last entry's sync; otherwise it scrolls to the top.
     */
    private void setupPopup() {
        try {
            initControllerView(media_Controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                setMediaControlListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
            createPlayer(mFilePath);
            setupControls();
            try {
                mPauseButton.setImageResource(getResources().getIdentifier("stop_on", "drawable", mContext.getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            isPlaying = true;
            mShowing = true;
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), 1000);
            sync();
            mList.setFocusable(true);
            mPlayer.setTime(currentPosition);
            // The saved time is mapped to its sentence through findSentence, and the list scrolls
            // to that row.
            if (currentPosition > 0 && adapter.sentences.get(adapter.sentences.size() - 1).sync > currentPosition) {
                try {
                    int locat = findSentence(currentPosition);
                    setListViewPosition(locat - 1);
                    currPosition = locat;
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mList.smoothScrollToPositionFromTop(0, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler implements MediaPlayer.EventListener

    {
        /**
         * The fragment is held weakly, so pending messages do not keep it alive. The class serves
         * both as the size-change handler and as the player's event listener.
         */
        private WeakReference<ReadingFragment> mOwner;

        public MyHandler(ReadingFragment owner) {
            mOwner = new WeakReference<ReadingFragment>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ReadingFragment player = mOwner.get();

            Log.i("msg", msg.toString());
            // Only VideoSizeChanged (-1) is handled; every other message is logged and dropped.
            if (msg.what == VideoSizeChanged) {
                player.setSize(msg.arg1, msg.arg2);
                return;
            }
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            // Only the Stopped event is acted on; every other player event is ignored. With
            // all-repeat off, playback is marked stopped so a later play press rebuilds the
            // player. With it on, the player is rebuilt at the same rate and restarted from
            // position 0 on page 0.
            if (event.type == MediaPlayer.Event.Stopped) {
                try {
                    if (!allRepeateCheck) {
                        isStoped = true;
                        mPlayer.pause();
                        updatePausePlay();
                    } else {
                        mViewPager.setCurrentItem(0);
                        mPlayer.pause();
                        createPlayer(mFilePath);
                        mPlayer.setRate(mSpeed);
                        setupControls();
                        mPlayer.setPosition(0);
                        mPauseButton.setImageResource(getResources().getIdentifier("stop_on", "drawable", mContext.getPackageName()));
                    }


                    // No progress report and no quiz prompt when the preference free equals free.
                    if (!pref.getString("free", "").equals("free")) {

                        // progressPercent is the last seek-bar value (0–100). With 45 and 20
                        // pages, pageRatio is 0.45 and currPage is (int)(45 * 20 / 100f) = 9.
                        float pageRatio = progressPercent / 100f;
                        int totalPage = AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() - 2).page_num;
                        int currPage = (int) (progressPercent * totalPage / 100f);
                        lastTime = System.currentTimeMillis();
                        periodTime = lastTime - readingStartTime;

                        String paramEndTime = (String) mEndTime.getText();//00:01
                        String paramCurrentTime = (String) mCurrentTime.getText();//"00:00
                        // The mm:ss labels are turned into seconds, so 03:25 gives 205. A label in
                        // any other form throws, and the catch below skips the rest of the report.
                        int endSeconds = Integer.parseInt(paramEndTime.split(":")[0]) * 60 + Integer.parseInt(paramEndTime.split(":")[1]);
                        int currentSeconds = Integer.parseInt(paramCurrentTime.split(":")[0]) * 60 + Integer.parseInt(paramCurrentTime.split(":")[1]);
                        String quizPath = ReadingActivity.mContext.getCacheDir().getAbsolutePath() + "/Highlights/" + AShared.getInstance().getPref().getString("title", "") + "/quiz";
                        String quizJsonData = AShared.getInstance().getPref().getString("quiz_" + HighlightsUtils.project_sn, "");
                        File quiz = new File(quizPath);
                        Boolean hasQuiz = false;
                        // A quiz is offered only when the quiz directory exists and quiz data
                        // is stored for this project_sn.
                        if (quiz.isDirectory() && !quizJsonData.equals("")) {
                            hasQuiz = true;   // is exist quiz
                        }

                        // With getNetWorkCheck() at 0: from 90% on, the last-page report is sent
                        // once, then a quiz prompt or a no-quiz notice appears unless the player
                        // time reads 0. Below 90% nothing is sent.
                        if (AShared.getInstance().getNetWorkCheck() == 0) {
                            if (!(pageRatio < 0.9f)) {
                                if (!procType.equals("last_page_proc"))
                                    new ReadSaveAsyncTask(activity).execute(mViewPager.getCurrentItem() + 1 + "", totalPage + "", "last_page_proc", HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, endSeconds + "", "quiz_save");
                                procType = "last_page_proc";
                                if (mPlayer.getTime() != 0) {
                                    if (hasQuiz) {
                                        // Taking the quiz starts QuizActivity at once and rewinds
                                        // to page 0 and time 0 after 500 ms; declining rewinds at
                                        // once.
                                        quizPromptDialog = new CCAlertTwoNoTitle(activity, activity.getResources().getString(R.string.quiz_now), new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                quizPromptDialog.dismiss();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mViewPager.setCurrentItem(0);
                                                        mCurrentTime.setText("00:00");
                                                        mPlayer.setPosition(0);
                                                        mPlayer.setTime(0);
                                                        mPlayer.setChapter(0);
                                                        currentPosition = 0;
                                                        progressPercent = 0;
                                                        mProgress.setProgress(0);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }, 500);
                                                Intent intent = new Intent(activity, QuizActivity.class);
                                                activity.startActivity(intent);
                                            }
                                        }, new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mViewPager.setCurrentItem(0);
                                                mCurrentTime.setText("00:00");
                                                mPlayer.setPosition(0);
                                                mPlayer.setTime(0);
                                                mPlayer.setChapter(0);
                                                currentPosition = 0;
                                                progressPercent = 0;
                                                mProgress.setProgress(0);
                                                adapter.notifyDataSetChanged();
                                                quizPromptDialog.cancel();
                                            }
                                        });
                                        quizPromptDialog.show();
                                    } else {
                                        ccAlertOne = new CCAlertOne(activity, getResources().getString(R.string.quiz_not_exist), new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ccAlertOne.dismiss();
                                            }
                                        });
                                        ccAlertOne.show();
                                    }
                                }

                            }
                        } else {
                            // Otherwise, below 90% a middle report is sent unless the last one has
                            // gone. From 90% on, the last report is sent once, a quiz prompt or
                            // notice appears on every stop, and procType stays last_page_proc.
                            if (pageRatio < 0.9f) {
                                if (!procType.equals("last_page_proc")) {
                                    procType = "middle_page_proc";
                                    new ReadSaveAsyncTask(activity).execute(currPage + "", totalPage + "", "middle_page_proc", HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, currentSeconds + "", "quiz_no_online");
                                }
                            } else {
                                if (!procType.equals("last_page_proc"))
                                    new ReadSaveAsyncTask(activity).execute(mViewPager.getCurrentItem() + 1 + "", totalPage + "", "last_page_proc", HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, endSeconds + "", "quiz_save");
                                if (hasQuiz) {
                                    quizPromptDialog = new CCAlertTwoNoTitle(activity, activity.getResources().getString(R.string.quiz_now), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            quizPromptDialog.dismiss();
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mViewPager.setCurrentItem(0);
                                                    mCurrentTime.setText("00:00");
                                                    mPlayer.setPosition(0);
                                                    mPlayer.setTime(0);
                                                    mPlayer.setChapter(0);
                                                    currentPosition = 0;
                                                    progressPercent = 0;
                                                    mProgress.setProgress(0);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }, 500);
                                            Intent intent = new Intent(activity, QuizActivity.class);
                                            activity.startActivity(intent);
                                        }
                                    }, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mViewPager.setCurrentItem(0);
                                            mCurrentTime.setText("00:00");
                                            mPlayer.setPosition(0);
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
                                    ccAlertOne = new CCAlertOne(activity, getResources().getString(R.string.quiz_not_exist), new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ccAlertOne.dismiss();
                                        }
                                    });
                                    ccAlertOne.show();
                                }
                                procType = "last_page_proc";
                            }

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void destoryPlayer() {
        // Stops the clock loop and any size messages, then stops playback without releasing the
        // player. It clears the holder, the video size and all-repeat, then reports progress and
        // closes the dialogs. A null player returns after the callbacks are removed.
        if (handlerSeekbar != null && runnableSeekbar != null) handlerSeekbar.removeCallbacks(runnableSeekbar);
        if (myHandler != null) myHandler.removeMessages(0);
        if (mPlayer == null) return;
        if (mPlayer.isPlaying()) mPlayer.stop();
        holder = null;
        lastTeardown = "destroy";
        mVideoWidth = 0;
        mVideoHeight = 0;
        allRepeateCheck = false;
        try {
            // Same ratio rule as the end event: 45 of 20 pages gives 0.45 and page 9.
            float pageRatio = progressPercent / 100f;
            int totalPage = AShared.getInstance().getSentList().get(AShared.getInstance().getSentList().size() - 2).page_num;
            int currPage = (int) (progressPercent * totalPage / 100f);
            lastTime = System.currentTimeMillis();
            periodTime = lastTime - readingStartTime;

            String paramEndTime = (String) mEndTime.getText();//00:01
            String paramCurrentTime = (String) mCurrentTime.getText();//"00:00

            // the end time label has to be well formed as well
            Integer.parseInt(paramEndTime.split(":")[0]);
            Integer.parseInt(paramEndTime.split(":")[1]);
            int currentSeconds = Integer.parseInt(paramCurrentTime.split(":")[0]) * 60 + Integer.parseInt(paramCurrentTime.split(":")[1]);

            // A middle report is sent only when getNetWorkCheck() is not 0, the ratio is under 90%
            // and no last-page report has gone.
            if (AShared.getInstance().getNetWorkCheck() != 0 && pageRatio < 0.9f && !procType.equals("last_page_proc")) {
                procType = "middle_page_proc";
                new ReadSaveAsyncTask(activity).execute(currPage + "", totalPage + "", "middle_page_proc", HighlightsUtils.project_sn, HighlightsUtils.TrecommendCd, currentSeconds + "", "quiz_no_online");
            }
            if (quizPromptDialog != null && quizPromptDialog.isShowing()) {
                quizPromptDialog.dismiss();
            }
            if (ccAlertOne != null && ccAlertOne.isShowing()) {
                ccAlertOne.dismiss();
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private int mVideoHeight;
    private int mVideoWidth;

    public void releasePlayer() {
        if (handlerSeekbar != null && runnableSeekbar != null) handlerSeekbar.removeCallbacks(runnableSeekbar);
        // Only pauses: the player, media and LibVLC stay for onResume or createPlayer. myHandler
        // must already exist, which createPlayer ensures.
        myHandler.removeMessages(0);
        if (mPlayer == null) return;
        mPlayer.pause();
        lastTeardown = "release";
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder hld, int format, int width, int h) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * 재생 속도, SeekBar, 재생 시간 표시를 설정한다.
     */
    private void setupControls() {

        mPlayer.setRate(mSpeed);

        mPlayer.getLength();

        // The length is read after 2 s and shown as mm:ss, so 754000 ms gives 12:34.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    int totalMin = (int) (mPlayer.getLength() / 1000 / 60);
                    int totalSec = (int) (mPlayer.getLength() / 1000 % 60);

                    txtEndTime = String.format("%02d:%02d", totalMin, totalSec);
                    mEndTime.setText(txtEndTime);
                }

            }
        }, 2000);

        // The bar runs 0–100 to match the percent that setProgress writes.
        mProgress.setMax(100);

        handlerSeekbar = new Handler();
        // The clock runnable reschedules itself every second with no end. destoryPlayer and
        // releasePlayer remove it, and the releasePlayer call in createPlayer clears the old
        // runnable before a new one is made here.
        runnableSeekbar = new Runnable() {
            @Override
            public void run() {

                if (mPlayer != null) {
                    long currentMilliSeconds = mPlayer.getTime();

                    int currentMin = (int) (currentMilliSeconds / 1000 / 60);
                    int currentSec = (int) (currentMilliSeconds / 1000 % 60);

                    String txtCurrentTime = String.format("%02d:%02d", currentMin, currentSec);
                    mCurrentTime.setText(txtCurrentTime);

                }

                //다시 Runnable객체 실행
                handlerSeekbar.postDelayed(runnableSeekbar, 1000);
            }

        };
        // run() is called directly, so the current-time label updates at once.
        runnableSeekbar.run();
    }


    public void setInfoText(String str) {
        mInfoView.setText(str);
        mInfoView.setVisibility(View.VISIBLE);
        // Keeps the controller up for 360000 ms (6 min) while the text shows. After 1 s, if the
        // text is still visible, it hides and the controller gets the normal 3 s.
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

    public void eventHardwareAccelerationError() {
        Log.e("AccelerationError", "Error with hardware acceleration");
        // Pauses through releasePlayer and reports the error in the log and in a toast.
        releasePlayer();
        Toast.makeText(activity, "Error with hardware acceleration", Toast.LENGTH_LONG).show();
    }

    /**
     * @param surface
     * @param width
     * @param height
     * @param pixelFormat
     * @return 1 if set, or 0 (zero) otherwise.
     */
    public int configureSurface(Surface surface, int width, int height, int pixelFormat) {
        Log.d("configureSurface", "configureSurface: width = " + width + ", height = " + height);
        // A zero-area size changes nothing and returns 0; a pixel format of 0 keeps the holder's
        // format.
        if (width * height == 0)
            return 0;
        if (pixelFormat != 0) {
            holder.setFormat(pixelFormat);
        }
        holder.setFixedSize(width, height);
        return 1;
    }

    private SurfaceView mSurface;

    private boolean screenNextBtn;
    ConstraintLayout speed_panel;

    public void setMediaControlListener() {
        // Waits for video_root's first layout, removes the listener so it runs once, then wires
        // the controller through setMediaController.
        ViewTreeObserver vto = video_root.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                video_root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                setMediaController();
            }
        });
    }

    public void hideMediaController() {
    }

    private boolean mDragging;
    private String mFilePath;
    private Handler handlerSeekbar;
    private Runnable runnableSeekbar;

    /**
     * Chooses the branch in screenMode(Configuration): true sizes by orientation, false always
     * uses the landscape sizing.
     */
    public boolean screen_sensor = true;
    /**
     * Width-to-height ratio of the portrait box in screenMode, both for the fit test and for the
     * stretch height.
     */
    private float rootRatio = 1.25f;
    private long mDuration;

    /**
     * The reader's page pager, with paging enabled in onCreateView and MyPagerAdapter as its
     * adapter.
     */
    private ExtendedViewPager mViewPager;

}
