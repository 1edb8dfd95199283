/*
 * Runs a three-step quiz inside one frame layout by swapping a start, a test and an end fragment.
 * onCreate shows the start fragment, and the public quizTestStart and quizEndStart replace the
 * frame's content with the test and end fragments in turn. Static context and activity fields
 * expose the running instance to other classes. attachBaseContext wraps the base context through
 * AShared.CheckState using the language stored under "sUserLang", and onResume queries network
 * status before resuming.
 */
package com.quavevik.highlightslibrarychina;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.Quiz_endFragment;
import com.quavevik.highlightslibrarychina.fragments.Quiz_startFragment;
import com.quavevik.highlightslibrarychina.fragments.Quiz_testFragment;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;

import net.danlew.android.joda.JodaTimeAndroid;

public class QuizActivity extends AppCompatActivity {

    public static Context context;
    public static Activity activity;

    private FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction;

    /**
     * Each step fragment is created once per activity instance, so every swap to the same step
     * reuses the same object rather than building a new one.
     */
    private Quiz_startFragment startFragment = new Quiz_startFragment();
    private Quiz_testFragment testFragment = new Quiz_testFragment();
    private Quiz_endFragment endFragment = new Quiz_endFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        context = this;
        activity = this;

        JodaTimeAndroid.init(this);    //jodatime 초기화

        // Recreated (e.g. turned) with the quiz still loaded, the step shown is restored.
        if (savedInstanceState == null || Quiz_startFragment.quizTotalCon == null) {
            transaction = fragmentManager.beginTransaction();
            // commitAllowingStateLoss lets the swap run even after the activity's state has been
            // saved, where a plain commit would throw.
            transaction.replace(R.id.frame_layout_quiz, startFragment).commitAllowingStateLoss();
        }

    }

    public void quizTestStart() {
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_layout_quiz, testFragment).commitAllowingStateLoss();
    }

    public void quizEndStart() {
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_layout_quiz, endFragment).commitAllowingStateLoss();
    }

    /**
     * The body is empty, so the back key does nothing while the quiz screen is shown.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        // Exceptions from the status check are caught so super.onResume is still reached.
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

        // Only "CN" selects Chinese; "EN" and any other stored value, including the "EN" default
        // when the key is absent, lead to the same EN call.
        if (languageToLoad.equals("CN")) {

            super.attachBaseContext(AShared.CheckState("CN", "Main", context));

        }else if(languageToLoad.equals("EN")){

            super.attachBaseContext(AShared.CheckState("EN", "Main", context));

        }else{

            super.attachBaseContext(AShared.CheckState("EN", "Main", context));
        }

    }
}
