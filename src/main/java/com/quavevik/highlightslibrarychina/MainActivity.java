/*
 * Hosts the app's main screen: a bottom navigation bar swaps five tab fragments into one frame,
 * and four of those tabs show web pages through static WebView references that this class reaches
 * directly. The nested WebViewClient inspects each URL a page navigates to. It turns download,
 * logout, language and tab links into native actions, and it sets the navigation bar, orientation
 * and full-screen flags for each page. Static fields are shared between the activity, its nested
 * clients and the static helpers, so onCreate must run before any of them is used. These include
 * activity, context, the views, the url flags and the tabHistory string. Tab visits are recorded
 * in tabHistory so the back key can walk back through tabs, and the lifecycle callbacks pause,
 * resume and save only the selected tab's WebView.
 */
package com.quavevik.highlightslibrarychina;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.component.LogoutAsyncTask;
import com.quavevik.highlightslibrarychina.component.SaveAssignContentInfoAsyncTask;
import com.quavevik.highlightslibrarychina.component.SaveContentInfoAsyncTask;
import com.quavevik.highlightslibrarychina.component.SaveVideoInfoAsyncTask;
import com.quavevik.highlightslibrarychina.component.sendBookReadDataAsyncTask;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.fragments.RewardFragment;
import com.quavevik.highlightslibrarychina.fragments.booksFragment;
import com.quavevik.highlightslibrarychina.fragments.homeFragment;
import com.quavevik.highlightslibrarychina.fragments.myProfileFragment;
import com.quavevik.highlightslibrarychina.util.DeviceUtils;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.NetWorkReceiver;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;
import com.quavevik.highlightslibrarychina.util.log;
import com.quavevik.highlightslibrarychina.widget.BottomNavigationViewHelper;
import com.quavevik.highlightslibrarychina.widget.CCAlertOne;
import com.quavevik.highlightslibrarychina.widget.CCAlertTwo;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {

        try{
            //sUserLang 기본 값
            String sUserLang = AShared.getInstance().getPref().getString("sUserLang", "EN");
            if (sUserLang.equals("CN")) {
                super.attachBaseContext(AShared.CheckState("CN", "Main", newBase));
            } else if (sUserLang.equals("EN")) {
                super.attachBaseContext(AShared.CheckState("EN", "Main", newBase));
            } else {
                super.attachBaseContext(AShared.CheckState("EN", "Main", newBase));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The fragment instances are created once per activity and reused on every tab switch, so a
     * tab's fragment object survives being replaced in the frame.
     */
    private FragmentManager fragmentManager = getSupportFragmentManager();
    private homeFragment homeTab = new homeFragment();
    private booksFragment booksTab = new booksFragment();
    private myProfileFragment myProfileTab = new myProfileFragment();
    private RewardFragment rewardTab = new RewardFragment();
    private DownloadFragment downloadTab = new DownloadFragment();

    /**
     * These views and the state below are static so the static helpers and nested client classes,
     * which hold no activity reference, can reach them. They point at the most recently created
     * activity.
     */
    static BottomNavigationView bottomNavigationView;
    static CoordinatorLayout coordinator;
    static FrameLayout frame_layout;
    public static Activity activity;
    public static Context context;
    /**
     * currentNavi is "download" while the download tab is shown and "" otherwise. downloadCheck
     * records the kind of the last download link followed and is reset to "none" by reload. The
     * three cookie strings are refreshed on every page start.
     */
    public static String currentNavi, downloadCheck, sCookieUrl = "", sCookieLevelUrl = "", sCookieAnimationUrl = "";
    /**
     * Index of the last tab chosen through the navigation listener: 0 home, 1 books, 2 profile, 3
     * reward, 4 download. The same digits make up tabHistory.
     */
    static int position;
    /**
     * The url flags record which books list page last finished loading. They are set in
     * onPageFinished and read when a home link sends the books tab back to its list.
     */
    public static boolean checkupTF, urlBook, urlVideo, urlAssign, urlMyFav;
    /**
     * Decremented on each start of an animation viewer page and reset to 0 by any page that
     * restores the normal layout.
     */
    public static int videoCount;
    public static ContentLoadingProgressBar loadingProgressBar;
    /**
     * Time in milliseconds of the last back press on the home tab, used for the two-press exit.
     */
    private long lastTimeBackPressed;
    /**
     * While true, navigationSendBookLog starts no further upload.
     */
    public static Boolean sendBookLogTF;
    /**
     * tabHistory holds visited tab indices as dash-prefixed digits, oldest first, each at most
     * once, for example "-0-1-4".
     */
    static String deviceID, tabHistory = "";


    // UI
    static final String STATE_URL = "state_url";
    /**
     * Bundle keys written by onSaveInstanceState. STATE_NAVI holds the selected menu item id that
     * onRestoreInstanceState switches on.
     */
    static final String STATE_NAVI = "state_navi";



    //alert
    private static CCAlertTwo ccAlertTwo;
    /**
     * Kept in a field so the alert's own click listener can dismiss it.
     */
    private CCAlertOne ccAlertOne;
    //network
    NetWorkReceiver receiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below or they return null.
        setContentView(R.layout.activity_main);
        // The static context and activity are published first, because the navigation listener,
        // the WebView clients and DownloadContents all go through them.
        context = this;
        activity = this;
        position = 0;
        downloadCheck = "none";
        videoCount = 0;

        sendBookLogTF = false;

        // Loads time-zone data for the Joda-Time library before any date code runs.
        JodaTimeAndroid.init(this);
        deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);


        // Starts in portrait. onPageStarted later changes orientation per page.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // intent filter 생성 - Network 변화가 있을 때 "android.net.conn.CONNECTIVITY_CHANGE“ 액션을 발생시키므로 해당 액션을 받을 receiver 를 등록한다.
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // broadcastReceiver 생성 - network 관련 Action 을 받을 BroadcastReceiver 생성
        receiver = new NetWorkReceiver(this);
        // receiver 등록
        registerReceiver(receiver, networkFilter);

        AShared.getInstance().setMainActivity(this);



        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        coordinator = findViewById(R.id.coordinator);
        frame_layout = findViewById(R.id.frame_layout);

        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView);

        // The first child of the navigation view is its menu view, and each item's icon is resized
        // to 28 dp square. With a display density of 2.0, for example, applyDimension gives 56 px
        // for both sides.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View iconView = menuView.getChildAt(i).findViewById(R.id.icon);
            ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, displayMetrics);
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, displayMetrics);
            iconView.setLayoutParams(layoutParams);
        }

        // The first fragment is committed by hand, because setSelectedItemId below runs before the
        // listener is registered and so starts no transaction of its own.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // A network check of 0 opens on the download tab, and any other value shows home. position
        // stays 0 in both cases and tabHistory starts empty.
        if(AShared.getInstance().getNetWorkCheck() == 0 ){
            bottomNavigationView.setSelectedItemId(R.id.navigation_Download);
            currentNavi = "download";
            // commitAllowingStateLoss lets the commit run even after the state has been saved,
            // accepting that the change may be lost on restore.
            transaction.replace(R.id.frame_layout, downloadTab).commitAllowingStateLoss();
        }else{
            currentNavi = "";
            transaction.replace(R.id.frame_layout, homeTab).commitAllowingStateLoss();

        }

        // Every branch follows the same order. It destroys the tab WebViews, tries to upload
        // pending book logs and sets currentNavi. It then refreshes the fragment if the same tab
        // is chosen again, moves the tab's digit to the end of tabHistory and replaces the frame's
        // fragment. Returning true marks the item as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // A fresh transaction is begun per selection, since a committed transaction cannot
                // be reused.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                switch (item.getItemId()) {
                    case R.id.navigation_Download:
                        webviewDestroy();
                        navigationSendBookLog();

                        NetworkUtil.getConnectivityStatusString(getApplicationContext());

                        currentNavi = "download";

                        // position still holds the previously shown tab at this point, so this
                        // detects a reselection before position is overwritten below.
                        if(position == 4){
                            // Fragment 새로고침
                            FregRefresh(downloadTab);
                        }
                        // Removing the earlier "-4" and appending it again keeps each digit once
                        // with the newest last: "-4-0-1" becomes "-0-1" and then "-0-1-4".
                        tabHistory = tabHistory.replace("-" + 4, "");
                        tabHistory = tabHistory + "-" + 4 + "";
                        position = 4;
                        transaction.replace(R.id.frame_layout, downloadTab).commitAllowingStateLoss(); // 다운로드 일때
                        break;
                    case R.id.navigation_books:
                        webviewDestroy();
                        navigationSendBookLog();

                        currentNavi = "";
                        if(position == 1){
                            // Fragment 새로고침
                            FregRefresh(booksTab);
                        }
                        tabHistory = tabHistory.replace("-" + 1, "");
                        tabHistory = tabHistory + "-" + 1 + "";
                        position = 1;
                        transaction.replace(R.id.frame_layout, booksTab).commitAllowingStateLoss(); //북스
                        break;
                    case R.id.navigation_home:
                        webviewDestroy();
                        navigationSendBookLog();

                        currentNavi = "";
                        if(position == 0){
                            // Fragment 새로고침
                            FregRefresh(homeTab);
                        }
                        tabHistory = tabHistory.replace("-" + 0, "");
                        tabHistory = tabHistory + "-" + 0 + "";
                        position = 0;
                        transaction.replace(R.id.frame_layout, homeTab).commitAllowingStateLoss(); //홈
                        break;
                    case R.id.navigation_myProfile:
                        webviewDestroy();
                        navigationSendBookLog();

                        currentNavi = "";
                        if(position == 2){
                            // Fragment 새로고침
                            FregRefresh(myProfileTab);
                        }
                        tabHistory = tabHistory.replace("-" + 2, "");
                        tabHistory = tabHistory + "-" + 2 + "";
                        position = 2;
                        transaction.replace(R.id.frame_layout, myProfileTab).commitAllowingStateLoss(); //마이페이지
                        break;

                    case R.id.navigation_reward:
                        webviewDestroy();
                        navigationSendBookLog();

                        currentNavi = "";
                        if(position == 3){
                            // Fragment 새로고침
                            FregRefresh(rewardTab);
                        }
                        tabHistory = tabHistory.replace("-" + 3, "");
                        tabHistory = tabHistory + "-" + 3 + "";
                        position = 3;
                        transaction.replace(R.id.frame_layout, rewardTab).commitAllowingStateLoss(); //보상
                        break;

                }
                return true;
            }
        });



    }

    /**
     * Detaching and reattaching the same fragment in one transaction tears down and rebuilds its
     * view, so the tab reloads its content. It uses commit, unlike the tab switches, so it throws
     * IllegalStateException if called after the state has been saved.
     */
    public void FregRefresh(Fragment f) {
        getSupportFragmentManager().beginTransaction().detach(f).attach(f).commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0&& requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            log.i(AShared.getInstance().TAG,"Permission is granted_onRequestPermissionResult");

        } else 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for(String permission : permissions){

                    if (!shouldShowRequestPermissionRationale(permission)) {
                        // Only RECORD_AUDIO and WRITE_EXTERNAL_STORAGE get an alert, each with its
                        // own message. Other permissions are passed over.
                        if(permission.equals(Manifest.permission.RECORD_AUDIO)){
                            ccAlertOne = new CCAlertOne(MainActivity.this, getResources().getString(R.string.permission_deny), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ccAlertOne.dismiss();
                                    // The package: URI makes the settings screen open on this
                                    // app's own details page.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            });
                            ccAlertOne.show();
                        }
                        if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            ccAlertOne = new CCAlertOne(MainActivity.this, getResources().getString(R.string.permission_deny_reward), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ccAlertOne.dismiss();
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            });
                            ccAlertOne.show();
                        }
                    }

            }
        }
    }

    public static void reload (){
        // Only the home or books WebView is reloaded, depending on the selected item. Other tabs
        // are left alone, but downloadCheck is reset to "none" in every case.
        int navId = bottomNavigationView.getSelectedItemId();


        switch (navId) {
            case R.id.navigation_home:
                homeFragment.webView.reload();
                break;
            case R.id.navigation_books:
                booksFragment.webView.reload();
                break;

        }
        downloadCheck = "none";
    }

    /**
     * Reads the cookie header the WebView stores for siteName and returns the value of the first
     * pair whose text contains CookieName. It returns null when there are no cookies or no pair
     * matches. The test is a substring match on the whole pair, so a name found inside another
     * cookie's name or value also matches.
     */
    public static String getCookie(String siteName,String CookieName){
        String CookieValue = null;

        String cookies = CookieManager.getInstance().getCookie(siteName);
        if (cookies != null) {
            String[] cookiePairs=cookies.split(";");
            for (String cookiePair : cookiePairs ){
                if(cookiePair.contains(CookieName)){
                    // The limit of 2 keeps any "=" inside the value, so "a=b=c" gives the value
                    // "b=c".
                    String[] nameAndValue=cookiePair.split("=", 2);
                    CookieValue = nameAndValue[1];
                    break;
                }
            }
        }
        String newCookieValue = null;
        if(CookieValue != null){
            newCookieValue = CookieValue.replace("%26", "&").replace("%2F", "/").replace("%3A", ":").replace("%3F", "?").replace("%3D", "=");
        }
        return newCookieValue;
    }

    //이미 다운로드 중인 콘텐츠가 있는지 검색 후, 없으면 Async 실행 있으면 팝업
    public static void DownloadContents(String ContentsCode, String ContentsKey, String downloadBtn) {

        // The stored lists are comma-separated. Book and video entries are plain codes, and
        // assignment entries are code_key. This first read from bookcode is what an unknown
        // downloadBtn ends up using, and for such a value the loop starts no task.
        String[] codearr = AShared.getInstance().getPref().getString("bookcode", "").split(",");
        if (downloadBtn.equals("book")) {
            codearr = AShared.getInstance().getPref().getString("bookcode", "").split(",");
        }  else if (downloadBtn.equals("video")) {
            codearr = AShared.getInstance().getPref().getString("videoCode", "").split(",");
        } else if (downloadBtn.equals("assignment")) {
            codearr = AShared.getInstance().getPref().getString("AssignCode", "").split(",");
        }


        // String.split on an empty preference returns one empty entry rather than an empty array,
        // so the loop runs once and compares against the empty string.
        if (codearr.length != 0) {
            // The first matching entry shows a re-download prompt and stops the loop, and if the
            // last entry is reached without a match the save task starts. Example: bookcode
            // "B1,B2" with ContentsCode "B3" misses at index 0 and at index 1. Index 1 is the
            // last, so SaveContentInfoAsyncTask runs with B3 and its key.
            for(int i=0; i<codearr.length; i++){
                String code = codearr[i];
                String key = "";
                // Assignment entries are compared on the part after "_", not on the code. An entry
                // whose code part is empty counts as key "".
                if(downloadBtn.equals("assignment")){
                    code = codearr[i].split("_")[0];
                    if(code.equals("")){
                        key ="";
                    }else{
                        key = codearr[i].split("_")[1];
                    }
                }
                if (downloadBtn.equals("book") || downloadBtn.equals("video")) {
                    if(code.equals(ContentsCode)){ // 있으면 팝업

                        // ccAlertTwo is a static field so each click listener can dismiss the
                        // dialog that holds it. Confirming re-runs the same save task for the code
                        // already stored.
                        ccAlertTwo = new CCAlertTwo(context, context.getResources().getString(R.string.menu_title_downloadfile),
                                context.getResources().getString(R.string.bookdown_re_down), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (downloadBtn.equals("book")) {
                                    new SaveContentInfoAsyncTask(context).execute(ContentsCode, ContentsKey);
                                }else if (downloadBtn.equals("video")){
                                    new SaveVideoInfoAsyncTask(context).execute(ContentsCode);
                                }
                                ccAlertTwo.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ccAlertTwo.dismiss();
                            }
                        });
                        ccAlertTwo.show();
                        break;
                    }else{
                        if( i == codearr.length-1){//없으니까 Async 실행
                            if (downloadBtn.equals("book")) {
                                new SaveContentInfoAsyncTask(context).execute(ContentsCode, ContentsKey);
                            } else if (downloadBtn.equals("video")) {
                                new SaveVideoInfoAsyncTask(context).execute(ContentsCode);
                            }
                        }
                    }
                } else if (downloadBtn.equals("assignment")) {
                    // Assignments match on ContentsKey, so the same task code with a different key
                    // is treated as a new download.
                    if(key.equals(ContentsKey)){ // 있으면 팝업

                        ccAlertTwo = new CCAlertTwo(context, context.getResources().getString(R.string.menu_title_downloadfile),
                                context.getResources().getString(R.string.bookdown_re_down), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new SaveAssignContentInfoAsyncTask(context).execute(ContentsCode, ContentsKey);
                                ccAlertTwo.dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ccAlertTwo.dismiss();
                            }
                        });
                        ccAlertTwo.show();
                        break;
                    }else{
                        if( i == codearr.length-1) { //없으니까 Async 실행
                            new SaveAssignContentInfoAsyncTask(context).execute(ContentsCode, ContentsKey);
                        }
                    }

                }

            }
        } else {
            if (downloadBtn.equals("book")) {
                new SaveContentInfoAsyncTask(context).execute(ContentsCode, ContentsKey);
            } else if (downloadBtn.equals("video")) {
                new SaveVideoInfoAsyncTask(context).execute(ContentsCode);
            } else if (downloadBtn.equals("assignment")) {
                new SaveAssignContentInfoAsyncTask(context).execute(ContentsCode, ContentsKey);
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Splitting "-0-1" gives "", "0" and "1" because of the leading dash, so a length of 2 or
        // less means at most one tab has been recorded.
        String visitedTabs[] = tabHistory.split("-");
        int backint;
        if(visitedTabs.length <= 2){//-0-1 최소2개
            // On any tab other than home, the history is cleared and home is selected. That runs
            // the listener, which records home again.
            if(bottomNavigationView.getSelectedItemId() != R.id.navigation_home){
                tabHistory = "";
                currentNavi = "";
                bottomNavigationView.setSelectedItemId(R.id.navigation_home);
            }else{
                long now = System.currentTimeMillis();
                //저번 클릭 시간과 비교하여 2초( 2000 ) 보다 작으면 종료
                if(now - lastTimeBackPressed<2000){
                    finish();
                    return;
                }
                // This is the first press, or a press more than two seconds after the last: show
                // the hint and start a new window. Presses at 10000 ms and 11500 ms differ by
                // 1500, so the second one finishes the activity.
                Toast.makeText(this, getResources().getString(R.string.back_btn), Toast.LENGTH_SHORT).show();

                lastTimeBackPressed = now;
            }
        }else{
            // position is compared with itself, which is always true, so backint is 2 and the
            // entry before the last is chosen.
            backint = position == position ? 2 : 1;
            // The current tab's digit is dropped first, and selecting the previous tab then runs
            // the listener, which moves that digit to the end again. Example: "-0-4-1" drops "-1"
            // to give "-0-4" and selects tab 4, leaving "-0-4".
            tabHistory = tabHistory.replace("-"+visitedTabs[visitedTabs.length-1], "");

            // Integer.parseInt expects each entry to be a single tab digit from 0 to 4.
            // currentNavi is set before selecting so it is already correct when the listener runs.
            switch (Integer.parseInt(visitedTabs[visitedTabs.length-backint])){
                case 0:
                    currentNavi = "";
                    bottomNavigationView.setSelectedItemId(R.id.navigation_home);
                    break;
                case 1:
                    currentNavi = "";
                    bottomNavigationView.setSelectedItemId(R.id.navigation_books);
                    break;
                case 2:
                    currentNavi = "";
                    bottomNavigationView.setSelectedItemId(R.id.navigation_myProfile);
                    break;
                case 3:
                    currentNavi = "";
                    bottomNavigationView.setSelectedItemId(R.id.navigation_reward);
                    break;
                case 4:
                    currentNavi = "download";
                    bottomNavigationView.setSelectedItemId(R.id.navigation_Download);
                    break;

            }

        }


    }

    /**
     * Asks the user whether to continue after a TLS certificate error and passes the choice to the
     * handler: yes calls proceed, no calls cancel. With a null handler or activity the constructor
     * returns early and builds no dialog, so show needs both to be non-null.
     */
    public static class  SslAlertDialog {
        private SslErrorHandler handler = null;
        private AlertDialog dialog = null;

        public SslAlertDialog(SslErrorHandler handler, Activity activity) {
            if ((handler == null) || (activity == null)) {
                return;
            }

            this.handler = handler;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.main_alert_ssl);
            builder.setPositiveButton(R.string.main_alert_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SslAlertDialog.this.handler.proceed();
                        }

                    });
            builder.setNegativeButton(R.string.main_alert_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SslAlertDialog.this.handler.cancel();
                        }
                    });

            this.dialog = builder.create();
        }

        public void show() {
            this.dialog.show();
        }
    }

    /**
     * Maps page URLs to native actions and adjusts the activity's layout as pages load. Every
     * method reaches the activity through the static fields.
     */
    public static class webViewClient extends WebViewClient {
        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.i(AShared.getInstance().TAG,"shouldOverrideUrlLoading url="+url);
            if(AShared.getInstance().getNetWorkCheck() != 0 ) {
                // Example: "...&project_sn=123&book_level=4" gives book "123&book_level=4", code
                // "123" and level "4". Both markers must be present, or indexing [1] throws.
                if (url.contains("bookdetail?location=level")) {
                    String book = url.split("project_sn=")[1];
                    String bookCode = book.split("&book_level=")[0];
                    String level = book.split("&book_level=")[1];


                    log.i(AShared.getInstance().TAG, "==url 북코드, 레벨 추출== bookCode=>" + bookCode +", level=>"+level);

                    DownloadContents(bookCode, level, "book");
                    downloadCheck = "book";

                }
                if (url.contains("bookdetail?location=assign")) {
                    // For "project_sn=55&book_level=2&tCd=9" the code is "55" and the key passed
                    // on is the text after "&tCd=", here "9". The level between them is not used.
                    String assign = url.split("project_sn=")[1];
                    String aCode = assign.split("&book_level=")[0];
                    String tCode = assign.split("&tCd=")[1];


                    log.i(AShared.getInstance().TAG, "==url 과제 북코드, 레벨 추출== bookCode=>" + aCode +", tCd=>"+tCode);

                    DownloadContents(aCode, tCode, "assignment");
                    downloadCheck = "assignment";

                }
                if (url.contains("/animationdetail?down_yn=y")) {
                    // Everything after "animation_sn=" becomes the video code, including any later
                    // parameters.
                    String video = url.split("animation_sn=")[1];


                    log.i(AShared.getInstance().TAG, "==url 비디오 코드 추출== video=>" + video + " ");

                    DownloadContents(video, "", "video");
                    downloadCheck = "video";
                    HighlightsUtils.downVideoTitle = "";
                }
                if (url.contains("/mypage/settings?logout") || url.contains("/myinformation?logout")) {
                    // 로그아웃
                    new LogoutAsyncTask().execute();
                }
                // Any myinformation link hides the navigation bar and its container and removes
                // the frame's bottom margin. With an sUrl parameter, the value after it is opened
                // outside the app with ACTION_VIEW.
                if (url.contains("/myinformation")) {
                    CoordinatorLayout.LayoutParams navigationParams = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();
                    ConstraintLayout.LayoutParams frameParams = (ConstraintLayout.LayoutParams) frame_layout.getLayoutParams();
                    frameParams.setMargins(0, 0, 0, 0);
                    bottomNavigationView.setVisibility(View.GONE);
                    coordinator.setVisibility(View.GONE);

                    if (url.contains("/myinformation?sUrl")) {
                        String linkurl = url.split("sUrl=")[1];
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkurl));
                        activity.startActivity(intent);
                    }
                }

                // A link containing weixin starts a fixed launcher activity of another app in a
                // new task and returns at once, skipping the checks and the loadUrl below. If that
                // app is not installed, startActivity throws ActivityNotFoundException.
                if (url.contains("weixin")) {
                    Intent intent = new Intent();
                    ComponentName cm = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cm);
                    activity.startActivity(intent);
                    return true;
                }
                // Login and main pages hide the selected tab's WebView. onPageStarted is where
                // such pages are handed to LauncherActivity.
                if (url.contains(AShared.getInstance().baseUrl_App_member + "login") || url.contains(AShared.getInstance().baseUrl_App_member + "login/loginActionFromApp") || url.contains("/main")) {
                    switch (bottomNavigationView.getSelectedItemId()) {
                        case R.id.navigation_home:
                            if (homeFragment.webView != null) {
                                homeFragment.webView.setVisibility(View.GONE);
                            }
                            break;
                        case R.id.navigation_books:
                            if (booksFragment.webView != null) {
                                booksFragment.webView.setVisibility(View.GONE);
                            }
                            break;
                        case R.id.navigation_myProfile:
                            if (myProfileFragment.webView != null) {
                                myProfileFragment.webView.setVisibility(View.GONE);
                            }
                            break;
                        case R.id.navigation_reward:
                            if (RewardFragment.webView != null) {
                                RewardFragment.webView.setVisibility(View.GONE);
                            }
                            break;

                    }

                }

                // EN,CN 전환
                if (url.contains("?ulang=CN")) {
                    // The choice is committed synchronously, so attachBaseContext reads it the
                    // next time this activity is created.
                    if (AShared.getInstance().getPref() != null) {
                        SharedPreferences.Editor editor = AShared.getInstance().getPref().edit(); // SharedPreferences 에 값을 넣기 위해 Editor 생성
                        editor.putString("sUserLang", "CN"); //에디터에 value 넣기
                        editor.commit(); // 저장

                        AShared.CheckState("CN", "update", context);
                    }
                }
                if (url.contains("?ulang=EN")) {
                    if (AShared.getInstance().getPref() != null) {
                        SharedPreferences.Editor editor = AShared.getInstance().getPref().edit(); // SharedPreferences 에 값을 넣기 위해 Editor 생성
                        editor.putString("sUserLang", "EN"); //에디터에 value 넣기
                        editor.commit(); // 저장

                        AShared.CheckState("EN", "update", context);
                    }
                }

                // The home link is not loaded itself; instead the selected tab returns to its own
                // start page. For books, the flags set in onPageFinished pick assignment,
                // favourites, the level list or the animation list, checked in that order. Reward
                // and download do nothing.
                if (url.contains("/home?isApp=app")) {
                    switch (bottomNavigationView.getSelectedItemId()) {
                        case R.id.navigation_home:
                            if (homeFragment.webView != null) {
                                homeFragment.webView.loadUrl(homeFragment.url);
                            }
                            break;
                        case R.id.navigation_books:
                            if (booksFragment.webView != null) {
                                if (urlAssign) {
                                    booksFragment.webView.loadUrl(AShared.getInstance().baseUrl_App + "library/assignment");
                                } else if (urlMyFav) {
                                    booksFragment.webView.loadUrl(AShared.getInstance().baseUrl_App + "library/myfavorite");
                                } else if (urlBook) {
                                    booksFragment.webView.loadUrl(booksFragment.url);
                                } else if (urlVideo) {
                                    booksFragment.webView.loadUrl(AShared.getInstance().baseUrl_App + "library/animation");
                                    checkupTF = false;
                                }
                            }
                            break;
                        case R.id.navigation_myProfile:
                            if (myProfileFragment.webView != null) {
                                myProfileFragment.webView.loadUrl(AShared.getInstance().baseUrl_App + "mypage/myhistory");
                            }
                            break;
                    }
                } else {
                    view.loadUrl(url);
                }

                // A reward link followed from another tab selects the reward tab, which runs the
                // tab-switch listener.
                if (url.contains("/reward/reward")) {
                    if (bottomNavigationView.getSelectedItemId() != R.id.navigation_reward) {
                        bottomNavigationView.setSelectedItemId(R.id.navigation_reward);
                    }
                }
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            // Runs for every page start while the network check is non-zero. It refreshes the
            // three cookie values, then either enters viewer mode or restores the normal layout,
            // and finally handles checkup, login and main pages.
            if (AShared.getInstance().getNetWorkCheck() != 0 ) {
                log.i("=====onPageStarted", url);
                // Cookies are read for the test_baseUrl site, and getCookie returns null when a
                // cookie is absent, so these fields can be null afterwards.
                sCookieLevelUrl = getCookie(AShared.getInstance().test_baseUrl, "sCookieLevelUrl");
                sCookieUrl = getCookie(AShared.getInstance().test_baseUrl, "sCookieUrl");
                sCookieAnimationUrl = getCookie(AShared.getInstance().test_baseUrl, "sCookieAnimationUrl");
                if (sCookieLevelUrl != null) {
                    log.i("==>sCookieLevelUrl", sCookieLevelUrl);
                }
                if (sCookieUrl != null && sCookieAnimationUrl != null) {
                    log.i("==>sCookieUrl", sCookieUrl);
                    log.i("==>sCookieAnimationUrl", sCookieAnimationUrl);
                }
                CoordinatorLayout.LayoutParams navigationParams = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();
                ConstraintLayout.LayoutParams frameParams = (ConstraintLayout.LayoutParams) frame_layout.getLayoutParams();
                // Viewer, email, level test and myinformation pages get the whole screen: the
                // frame loses its bottom margin and the navigation bar and its container are
                // hidden.
                if (url.contains("/viewer-global-pc-new/index.html") || url.contains("/viewer-app-1.0/index.html") || url.contains("/viewer-app-horizontal/index.html") || url.contains("/viewer_animation/animation.html") || url.contains("/viewer-app-animation/animation.html") || url.contains("/mypage/emailus") || url.contains("/learning/leveltest") || url.contains("/mypage/myinformation")) {

                    frameParams.setMargins(0, 0, 0, 0);
                    bottomNavigationView.setVisibility(View.GONE);
                    coordinator.setVisibility(View.GONE);
                    // fullScreenYn=Y turns the animation viewer to sensor landscape in full
                    // screen, and fullScreenYn=N returns it to portrait with full screen forced
                    // off. Both decrement videoCount.
                    if (url.contains("/viewer_animation/animation.html?fullScreenYn=Y") || url.contains("/viewer-app-animation/animation.html?fullScreenYn=Y")) {
                        // 비디오 전체화면

                        videoCount -= 1;

                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    } else if (url.contains("/viewer_animation/animation.html?fullScreenYn=N") || url.contains("/viewer-app-animation/animation.html?fullScreenYn=N")) {
                        videoCount -= 1;
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);


                    } else if (url.contains("/mypage/emailus")) {

                        // The window resizes for the keyboard so the email form stays visible
                        // while typing.
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else if (url.contains("/viewer-app-horizontal/index.html")) {

                        // The horizontal reader may rotate freely and runs with full-screen flags.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                } else {
                    // Any other page restores the normal layout. That means portrait orientation,
                    // a visible navigation bar and a frame bottom margin equal to the bar's layout
                    // height. Full screen is cleared and the keyboard pans the window.
                    videoCount = 0;
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    frameParams.setMargins(0, 0, 0, navigationParams.height);
                    bottomNavigationView.setVisibility(View.VISIBLE);
                    coordinator.setVisibility(View.VISIBLE);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }


                if (url.contains("/learning/newcheckup_mobile")) {
                    checkupTF = true;
                }

                // Here the login page must match exactly, while any URL containing /main also
                // qualifies. Either starts LauncherActivity and finishes this activity.
                if (url.equals(AShared.getInstance().baseUrl_App_member + "login") || url.contains("/main")) {
                    try {
                        Intent intent = new Intent(context, LauncherActivity.class);
                        context.startActivity(intent);
                        activity.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            log.i("=====onPageFinished", url);
            if(url.contains(AShared.getInstance().baseUrl_App_member + "login") || url.contains("/main")){
                switch (bottomNavigationView.getSelectedItemId()) {
                    case R.id.navigation_home:
                        if (homeFragment.webView != null) {
                            homeFragment.webView.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.navigation_books:
                        if (booksFragment.webView != null) {
                            booksFragment.webView.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.navigation_myProfile:
                        if (myProfileFragment.webView != null) {
                            myProfileFragment.webView.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.navigation_reward:
                        if (RewardFragment.webView != null) {
                            RewardFragment.webView.setVisibility(View.GONE);
                        }
                        break;
                }
            }else{
                // Outside login and main pages, the first non-null static WebView is made visible
                // again, checked as home, books, profile, then reward. This happens whichever tab
                // is selected.
                if(homeFragment.webView != null ){
                    if (homeFragment.webView.getVisibility() == View.GONE) {
                        homeFragment.webView.setVisibility(View.VISIBLE);
                    }
                }else if(booksFragment.webView != null){
                    if (booksFragment.webView.getVisibility() == View.GONE) {
                        booksFragment.webView.setVisibility(View.VISIBLE);
                    }
                }else if(myProfileFragment.webView != null){
                    if (myProfileFragment.webView.getVisibility() == View.GONE) {
                        myProfileFragment.webView.setVisibility(View.VISIBLE);
                    }
                }else if(RewardFragment.webView != null){
                    if (RewardFragment.webView.getVisibility() == View.GONE) {
                        RewardFragment.webView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // A deletecache page clears the profile WebView's history and cache, then the files in
            // the app cache directory except those under quiz folders.
            if(url.contains("/mypage/settings?deletecache")){
                myProfileFragment.webView.clearHistory();
                myProfileFragment.webView.clearCache(true);

                clearApplicationCache(context, null);
                Toast.makeText(activity, R.string.main_toast_deletecache, Toast.LENGTH_SHORT).show();
            }
            // Each list page below clears its WebView's back history and records in the url flags
            // which list is showing, so a later home link can return there. myfavorite and
            // assignment leave checkupTF unchanged.
            if(url.contains("/home")){
                if(homeFragment.webView != null) {
                    homeFragment.webView.clearHistory();
                    checkupTF = false;
                    urlBook = false;
                    urlVideo = false;
                    urlAssign = false;
                    urlMyFav = false;
                }
            }
            if(url.contains("/library/level")){
                if(booksFragment.webView != null){
                    booksFragment.webView.clearHistory();
                    checkupTF = false;
                    urlBook = true;
                    urlVideo = false;
                    urlAssign = false;
                    urlMyFav = false;
                }
            }
            // The detail page shares the /library/animation prefix and is excluded, so only the
            // list page sets urlVideo.
            if(url.contains("/library/animation") && !url.contains("/library/animationdetail")){
                if(booksFragment.webView != null){
                    booksFragment.webView.clearHistory();
                    checkupTF = false;
                    urlBook = false;
                    urlVideo = true;
                    urlAssign = false;
                    urlMyFav = false;
                }
            }
            if(url.contains("/animation?sBookGenre=")){
                if(booksFragment.webView != null){
                    booksFragment.webView.clearHistory();
                    checkupTF = false;
                    urlBook = false;
                    urlVideo = true;
                    urlAssign = false;
                    urlMyFav = false;
                }
            }
            if(url.contains("/library/myfavorite")){
                if(booksFragment.webView != null){
                    booksFragment.webView.clearHistory();
                    urlBook = false;
                    urlVideo = false;
                    urlMyFav = true;
                    urlAssign = false;
                }
            }
            if(url.contains("/library/assignment")){
                if(booksFragment.webView != null){
                    booksFragment.webView.clearHistory();
                    urlBook = false;
                    urlVideo = false;
                    urlMyFav = false;
                    urlAssign = true;
                }
            }
            if(url.contains("/mypage/myhistory")){
                if(myProfileFragment.webView != null){
                    // The getActivityInfo page keeps the back history, but still clears all four
                    // url flags.
                    if(!url.contains("/mypage/myhistory/getActivityInfo")){
                        myProfileFragment.webView.clearHistory();
                    }
                    urlBook = false;
                    urlVideo = false;
                    urlMyFav = false;
                    urlAssign = false;
                }
            }

            super.onPageFinished(view, url);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            // Only a host lookup failure is handled: the selected tab's WebView is hidden and its
            // error image shown. The download tab and all other error codes change nothing.
            super.onReceivedError(view, errorCode, description, failingUrl);
            switch (errorCode) {
                case ERROR_HOST_LOOKUP:
                    // 서버 또는 프록시 호스트 이름 조회 실패 - 오류 이미지 표시
                    switch (bottomNavigationView.getSelectedItemId()) {
                        case R.id.navigation_books:
                            booksFragment.webView.setVisibility(View.GONE);
                            booksFragment.bookImg.setVisibility(View.VISIBLE);
                            break;
                        case R.id.navigation_home:
                            homeFragment.webView.setVisibility(View.GONE);
                            homeFragment.homeImg.setVisibility(View.VISIBLE);
                            break;
                        case R.id.navigation_myProfile:
                            myProfileFragment.webView.setVisibility(View.GONE);
                            myProfileFragment.myProfileImg.setVisibility(View.VISIBLE);
                            break;
                        case R.id.navigation_reward:
                            RewardFragment.webView.setVisibility(View.GONE);
                            RewardFragment.rewardImg.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // SSL 에러가 발생하면 로딩 중단
        }
    }

    /**
     * Grants page requests for audio capture only, and logs JavaScript dialogs and new-window
     * requests before the default handling runs.
     */
    public static class CustomWebChormeClient extends WebChromeClient {
        /**
         * Keeps only RESOURCE_AUDIO_CAPTURE from the requested resources. A null or audio-free
         * request gives an empty array, which onPermissionRequest denies.
         */
        private static String[] audioCaptureResources(PermissionRequest request) {
            List<String> resources = new ArrayList<>();
            String[] requested = request.getResources();
            if (requested != null) {
                for (String resource : requested) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        resources.add(resource);
                    }
                }
            }
            return resources.toArray(new String[0]);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The request is answered on the UI thread.
            activity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            String[] resources = audioCaptureResources(request);
                            // Only the portal's own pages get the microphone.
                            String portalHost = Uri.parse(AShared.getInstance().baseUrl_App).getHost();
                            // The comparison is on the host alone, so scheme and port are not
                            // checked.
                            if (resources.length == 0 || !portalHost.equals(request.getOrigin().getHost())) {
                                request.deny();
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                int audioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
                                if (audioPermission == PackageManager.PERMISSION_GRANTED) {
                                    request.grant(resources);
                                } else {
                                    // Request code 1 is what onRequestPermissionsResult checks to
                                    // log the grant or show the settings alert.
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            1);
                                    request.grant(resources);

                                }

                            } else {
                                // Below Android 6.0 permissions are granted at install time, so no
                                // runtime check is made.
                                request.grant(resources);
                            }


                        }
                    }

            );


        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.i("message2", message + ", " + url);

            // The alert is confirmed at once, before the default handling runs.
            result.confirm();
            return super.onJsAlert(view, url, message, result);

        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Log.i("message1", message + ", " + url);
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            Log.i("message1", message + ", " + url);
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.i("message1", userGesture + ", " + resultMsg);
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    }

    /**
     * Deletes files under dir, or under the app cache directory when dir is null, recursing into
     * subdirectories. Any directory named quiz, at any depth, is skipped with its contents.
     * Directories themselves are never deleted, only the files in them. An exception, such as
     * listFiles returning null, silently ends the walk of that directory only.
     */
    public static void clearApplicationCache(Context context, File dir) {
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        try {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // quiz 하위 디렉토리는 삭제하지 않음
                    if(!files[i].getName().equals("quiz")){
                        clearApplicationCache(context, files[i]);
                    }
                }else{
                    files[i].delete();
                }
            }
        } catch(Exception e){}
    }

    // bookLog
    public static void navigationSendBookLog(){
        // Uploads the stored book_readRecode log when the network check is non-zero and the log is
        // not empty. sendBookLogTF is set before the task starts, so repeated tab switches start
        // no second upload. This method resets it only when something here throws.
        try{
            if(AShared.getInstance().getNetWorkCheck() != 0 ) {
                if (AShared.getInstance().getPref() != null) {
                    String sendBookLog = AShared.getInstance().getPref().getString("book_readRecode", "");
                    if (!sendBookLog.equals("")) {//로그가 있을때
                        if (!sendBookLogTF) {
                            sendBookLogTF = true;
                            new sendBookReadDataAsyncTask().execute(sendBookLog);
                        }
                    }
                }
            }
        }catch(Exception e){
            sendBookLogTF = false;
        }
    }

    public void goToViewer() {
        // Opens ReadingActivity through the static context.
        Intent viewerIntent = new Intent(context, ReadingActivity.class);

        context.startActivity(viewerIntent);

    }

    public void webviewDestroy(){
        // Runs before every tab switch and destroys each of the four tab WebViews still
        // referenced, removing their child views first.
        if(homeFragment.webView != null ){
            homeFragment.webView.removeAllViews();
            homeFragment.webView.destroy();
        }
        if(booksFragment.webView != null){
            booksFragment.webView.removeAllViews();
            booksFragment.webView.destroy();
        }
        if(myProfileFragment.webView != null){
            myProfileFragment.webView.removeAllViews();
            myProfileFragment.webView.destroy();
        }
        if(RewardFragment.webView != null){
            RewardFragment.webView.removeAllViews();
            RewardFragment.webView.destroy();
        }
    }

    @Override
    protected void onPause() {

        // Tablet status is re-evaluated on each pause, and only non-tablets are forced back to
        // portrait.
        AShared.getInstance().isTablet = DeviceUtils.isTablet(context);
        if(!AShared.getInstance().isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only the selected tab's WebView is paused, but pauseTimers applies to every WebView in
        // the process.
        switch (bottomNavigationView.getSelectedItemId()) {
            case R.id.navigation_myProfile:
                if(myProfileFragment.webView != null) {
                    myProfileFragment.webView.onPause();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        myProfileFragment.webView.pauseTimers();
                    }
                }
                break;
            case R.id.navigation_books:
                if(booksFragment.webView != null) {
                    booksFragment.webView.onPause();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        booksFragment.webView.pauseTimers();
                    }
                }
                break;
            case R.id.navigation_reward:
                if(RewardFragment.webView != null) {
                    RewardFragment.webView.onPause();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        RewardFragment.webView.pauseTimers();
                    }
                }
                break;
            case R.id.navigation_home:
                if(homeFragment.webView != null) {
                    homeFragment.webView.onPause();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        homeFragment.webView.pauseTimers();
                    }
                }
                break;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {

        // Exceptions from the tablet and connectivity checks are swallowed so the WebView resume
        // below still runs.
        try {

            AShared.getInstance().isTablet = DeviceUtils.isTablet(context);

            NetworkUtil.getConnectivityStatusString(this.getApplicationContext());

        } catch (Exception e) {
            e.getStackTrace();
        }

        // Mirrors onPause: resumes the selected tab's WebView and the process-wide WebView timers.
        switch (bottomNavigationView.getSelectedItemId()) {
            case R.id.navigation_myProfile:
                if(myProfileFragment.webView != null) {
                    myProfileFragment.webView.onResume();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        myProfileFragment.webView.resumeTimers();
                    }
                }
                break;
            case R.id.navigation_books:
                if(booksFragment.webView != null) {
                    booksFragment.webView.onResume();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        booksFragment.webView.resumeTimers();
                    }
                }
                break;
            case R.id.navigation_reward:
                if(RewardFragment.webView != null) {
                    RewardFragment.webView.onResume();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        RewardFragment.webView.resumeTimers();
                    }
                }
                break;
            case R.id.navigation_home:
                if(homeFragment.webView != null) {
                    homeFragment.webView.onResume();
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        homeFragment.webView.resumeTimers();
                    }
                }
                break;
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {

        // Only calls through. The tab state is written by the one-argument overload below.
        super.onSaveInstanceState(outState, outPersistentState);
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // Reselects the saved tab, which runs the navigation listener. Web tabs are reselected
        // only if their static WebView exists, and the download tab always is. A missing key makes
        // getInt return 0, which matches no case and selects nothing.
        switch(savedInstanceState.getInt(STATE_NAVI)){
            case R.id.navigation_myProfile:
                if(myProfileFragment.webView != null) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_myProfile);
                }
                break;
            case R.id.navigation_books:
                if(booksFragment.webView != null) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_books);
                }
                break;
            case R.id.navigation_reward:
                if(RewardFragment.webView != null) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_reward);
                }
                break;
            case R.id.navigation_home:
                if(homeFragment.webView != null) {
                    bottomNavigationView.setSelectedItemId(R.id.navigation_home);
                }
                break;
            case R.id.navigation_Download:
                bottomNavigationView.setSelectedItemId(R.id.navigation_Download);
                break;

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the selected tab's current URL under STATE_URL, or the fixed marker for the
        // download tab. The selected item id then goes under STATE_NAVI.
        switch(bottomNavigationView.getSelectedItemId()){
            case R.id.navigation_myProfile:
                if(myProfileFragment.webView != null){
                    outState.putString(STATE_URL, myProfileFragment.webView.getUrl());
                }
                break;
            case R.id.navigation_books:
                if(booksFragment.webView != null){
                    outState.putString(STATE_URL, booksFragment.webView.getUrl());
                }
                break;
            case R.id.navigation_reward:
                if(RewardFragment.webView != null){
                    outState.putString(STATE_URL, RewardFragment.webView.getUrl());
                }
                break;
            case R.id.navigation_home:
                if(homeFragment.webView != null){
                    outState.putString(STATE_URL, homeFragment.webView.getUrl());
                }
                break;
            case R.id.navigation_Download:
                outState.putString(STATE_URL, "navigation_Download");
                break;

        }

        outState.putInt(STATE_NAVI, bottomNavigationView.getSelectedItemId());
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // BroadcastReceiver 등록 해제
        super.onDestroy();
        // Pairs with registerReceiver in onCreate. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);

    }
}
