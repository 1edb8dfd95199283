/*
 * Shows one downloaded book, assignment or video inside the R.id.viewer container, under a custom
 * action bar whose title text and back-arrow icon depend on the item type. onCreate reads the
 * active tab, closes the loading dialog that the matching list fragment keeps in a static field,
 * and takes the title from the shared preferences that AShared returns. Static fields expose the
 * activity, its context and the back button to other classes. attachBaseContext applies the
 * language stored under "sUserLang" through AShared.CheckState, and onResume checks network status
 * before resuming.
 */
package com.quavevik.highlightslibrarychina;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.Down_assginmentFragment;
import com.quavevik.highlightslibrarychina.fragments.Down_booksFragment;
import com.quavevik.highlightslibrarychina.fragments.Down_videoFragment;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.fragments.newReadingFragment;
import com.quavevik.highlightslibrarychina.fragments.newVideoFragment;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Viewer for one downloaded item. DownloadFragment.activeTab decides whether a reading or a video
 * fragment is shown and which title key is read.
 */
public class ReadingActivity extends AppCompatActivity {
    @SuppressLint("StaticFieldLeak")
    public static ImageButton backbtn;

    @SuppressLint("StaticFieldLeak")
    public static ReadingActivity activity;

    @SuppressLint("StaticFieldLeak")
    public static Context mContext;

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only takes effect before any content is set, so it comes first,
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        SharedPreferences pref = AShared.getInstance().getPref();

        ReadingActivity.activity = this;
        mContext = this;

        JodaTimeAndroid.init(this); // Joda-Time 초기화

        // The action bar shows only the custom view, and custom_reading_title is looked up right
        // after that view is set, so the title view is expected to come from
        // custom_actionbar_reading rather than activity_reading.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_actionbar_reading);

        TextView titleView = findViewById(R.id.custom_reading_title);

        Typeface titleTypeface = ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat_light);
        titleView.setTypeface(titleTypeface, Typeface.BOLD);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading);

        // The static backbtn is set before the switch below, which changes its icon per item type.
        backbtn = findViewById(R.id.vfbackbtn);

        /*
         * 프래그먼트 교체를 요청하려면 FragmentManager를 사용합니다.
         */
        FragmentManager fragmentManager = this.getFragmentManager();

        // The platform android.app FragmentManager is used here, so the viewer fragments placed in
        // R.id.viewer must be android.app.Fragment subclasses.
        Fragment viewerFragment = null;

        // Each case dismisses the loading dialog left open by the matching list fragment, sets the
        // title and picks the viewer fragment. A value matching no case leaves
        // viewerFragment null.
        switch (DownloadFragment.activeTab) {
            case "books":
                // The dialog is dismissed only when it exists and is still showing, so opening
                // this screen without passing through the list leaves nothing to close.
                if (Down_booksFragment.mLoadingDialog != null && Down_booksFragment.mLoadingDialog.isShowing()) {
                    Down_booksFragment.mLoadingDialog.dismiss();
                }


                // Reading with a null default tells an absent key from a stored one; only a stored
                // title replaces the title view's text, otherwise the layout's own text stays.
                if (pref.getString("title", null) != null) {

                    String title = pref.getString("title", "");

                    titleView.setText(title);

                }

                // Books and assignments share the same reading fragment; they differ only in which
                // list fragment's dialog is closed.
                viewerFragment = newReadingFragment.getInstance();

                backbtn.setImageResource(R.drawable.arrow_left);
                break;
            case "assignment":
                if (Down_assginmentFragment.mLoadingDialog != null && Down_assginmentFragment.mLoadingDialog.isShowing()) {
                    Down_assginmentFragment.mLoadingDialog.dismiss();
                }

                if (pref.getString("title", null) != null) {

                    String title = pref.getString("title", "");

                    titleView.setText(title);

                }

                viewerFragment = newReadingFragment.getInstance();

                backbtn.setImageResource(R.drawable.arrow_left);
                break;
            case "video":
                if (Down_videoFragment.mLoadingDialog != null && Down_videoFragment.mLoadingDialog.isShowing()) {
                    Down_videoFragment.mLoadingDialog.dismiss();
                }

                // Videos read the separate "video_title" key, so a video title and a book title
                // can be stored at the same time without overwriting each other.
                if (pref.getString("video_title", null) != null) {

                    String title = pref.getString("video_title", "");

                    titleView.setText(title);

                }

                viewerFragment = newVideoFragment.getInstance();

                // Video uses its own arrow drawable, while both reading cases use arrow_left.
                backbtn.setImageResource(R.drawable.ic_vi_arrow_left);
                break;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        /*
         * replace() 메소드는 기존에 추가되었던 Fragment들을 제거하고 새로운 Fragment를 추가해줍니다.
         * 첫 번째 파라미터는 새로운 Fragment가 추가될 레이아웃의 id, 두 번째 파라미터는 새로운 Fragment 인스턴스입니다.
         */
        fragmentTransaction.replace(R.id.viewer, viewerFragment);
        /*
         * 변경사항을 적용합니다.
         */
        fragmentTransaction.commit();

    }

    @Override
    protected void onResume() {
        try {
            NetworkUtil.getConnectivityStatusString(getApplicationContext());
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context context) {

        SharedPreferences pref = AShared.getInstance().getPref();
        String languageToLoad = pref.getString("sUserLang", "EN");

        // Only "CN" selects Chinese; every other value, including the "EN" default for a missing
        // key, ends in the same EN call.
        if (languageToLoad.equals("CN")) {

            super.attachBaseContext(AShared.CheckState("CN", "Main", context));

        }else if(languageToLoad.equals("EN")){

            super.attachBaseContext(AShared.CheckState("EN", "Main", context));

        }else{

            super.attachBaseContext(AShared.CheckState("EN", "Main", context));
        }

    }
}
