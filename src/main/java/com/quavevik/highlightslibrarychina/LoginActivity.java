/*
 * Runs the sign-in screen, which hands a valid login to a WebView session and then to
 * MainActivity. A login tap checks the input and network, then checkAppVersionAsyncTask fetches
 * the newest version and an update link. If the app is current, LoginAsyncTask posts the encrypted
 * credentials, and on code "0004" stores the returned profile. autoLoginWebView then posts the
 * member code to the web login page. The shared flags shouldurl, pageStart and timeout, plus a
 * 15-second Handler watchdog, decide when to open MainActivity and when to offer a retry. A second
 * WebView shows the password-setting and privacy pages.
 */
package com.quavevik.highlightslibrarychina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.component.LogoutAsyncTask;
import com.quavevik.highlightslibrarychina.util.DialogDismisser;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.NetworkUtil;
import com.quavevik.highlightslibrarychina.util.Security;
import com.quavevik.highlightslibrarychina.util.StringUtils;
import com.quavevik.highlightslibrarychina.widget.CCAlertOne;
import com.quavevik.highlightslibrarychina.widget.CCAlertTwoNoTitle;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    EditText inputID, inputPass;
    Button loginBtn, loginFirstBtn;
    TextView findPassword;
    CheckBox privacyCheckBox;
    TextView privacyDetail;
    /**
     * Stays "N" until a login is attempted with the box checked; the value is stored under
     * PRIVACY_CHECK after a successful login.
     */
    private String sPrivacyCheckVal = "N";
    RelativeLayout loginSuccessLayout;

    private WebView webView;
    private WebView other_webview;
    /**
     * id and password are filled by the login button with spaces stripped; they are reused later
     * to name the per-user preferences file and to store the password.
     */
    String id=null, password=null, deviceID=null;
    public static Context context;
    Activity activity;

    private ProgressDialog progressBar;
    private boolean findPw = false;

    /**
     * Both flags must be true when a page finishes for MainActivity to start. shouldurl is set
     * when navigation to a "/home" URL is intercepted, and pageStart when a "/home" page starts
     * loading.
     */
    Boolean shouldurl = false;
    Boolean pageStart = false;
    private String user_id, user_pass, user_code;

    /**
     * Static, so the version from the last check outlives this instance; it stays empty when the
     * check fails, and an empty value stops autoLoginWebView from posting.
     */
    public static String appLastVersion = "";
    private String appVersion = "";

    private CCAlertOne ccAlertOne;
    /**
     * Filled from the "sUrl" field of the version-check reply and opened when the user accepts the
     * update prompt.
     */
    String downloadUrl = "";

    /**
     * Sets up both WebViews before reading preferences, then restores the last saved ID. When that
     * ID is non-empty, it also loads the stored credentials from the preferences file named after
     * that ID. Each click handler guards its own action: login needs non-empty fields, a network
     * state other than 0, and the privacy box checked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        shouldurl = false;
        context = this;
        activity = this;

        // ANDROID_ID can come back null; LoginAsyncTask then sends a fixed token, while
        // autoLoginWebView would call equals on it.
        deviceID = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        progressBar = new ProgressDialog(this);
        progressBar.setMessage(getResources().getString(R.string.alert_title_waiting));
        progressBar.setCanceledOnTouchOutside(false);

        // 자동 로그인 Webview
        webView = findViewById(R.id.WebView_login);
        other_webview = findViewById(R.id.WebView_other);
        initWebViewSetting();

        SharedPreferences storage = getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);

        String existCheckID = storage.getString("ID", "");
        AShared.getInstance().userId = existCheckID;

        JodaTimeAndroid.init(this);

        if(!existCheckID.equals("")) {
            SharedPreferences userInfo = getSharedPreferences(AShared.getInstance().userId, 0);
            user_id = userInfo.getString("ID", "");
            user_pass = userInfo.getString("PW", "");
            user_code = userInfo.getString("memberCode", "");
        }

        inputID = findViewById(R.id.id);
        inputPass = findViewById(R.id.password);
        loginBtn = findViewById(R.id.login_btn);
        loginFirstBtn = findViewById(R.id.login_first_btn);
        findPassword = findViewById(R.id.findPassword);
        privacyCheckBox = findViewById(R.id.privacyCheckBox);
        privacyDetail = findViewById(R.id.privacyDetail);
        loginSuccessLayout = findViewById(R.id.login_success);

        appVersion = StringUtils.getVersionName(this);

        TextView copyrightView = findViewById(R.id.tv_login_copyright);
        DateTime dateTime = new DateTime();
        String copyrightTime = dateTime.toString("yyyy");
        copyrightView.setText("Ⓒ Copyright 2017-" +copyrightTime+ ". Highlights™, publisher.example");

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every space is removed, not only the leading and trailing ones, so "ab c" is
                // sent as "abc".
                id = inputID.getText().toString().replaceAll(" ", "");
                password = inputPass.getText().toString().replaceAll(" ", "");

                if (id.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_check_idpw), Toast.LENGTH_SHORT).show();
                } else {
                    if (AShared.getInstance().getNetWorkCheck() != 0) {

                        if (privacyCheckBox.isChecked()) {
                            sPrivacyCheckVal = "Y";
                            // Login itself is not started here; the version task's onPostExecute
                            // starts LoginAsyncTask only when the server reports a version that is
                            // not newer than this build.
                            new LoginActivity.checkAppVersionAsyncTask().execute();
                        } else {
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_check_termsofuse), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_check_network), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        loginFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                other_webview.loadUrl(AShared.getInstance().baseUrl_App + "member/setpassword");
                // The client that hides or shows the page is attached right after the load is
                // requested, and it is replaced on every tap.
                otherWebview();
            }
        });

        findPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set when the forgot-password page opens and cleared again when the main WebView
                // reaches a login page or is hidden.
                findPw = true;
                other_webview.loadUrl(AShared.getInstance().baseUrl_App + "/member/setpassword?sType=forgot");
                otherWebview();
            }
        });

        privacyDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                other_webview.loadUrl(AShared.getInstance().baseUrl_App + "mypage/settings/privacypolicy");
                otherWebview();
            }
        });

        inputID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    inputID.setHintTextColor(getResources().getColor(R.color.hll_hint_focus_t));
                } else {
                    inputID.setHintTextColor(getResources().getColor(R.color.hll_hint_focus_f));
                }
            }
        });

        inputPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    inputPass.setHintTextColor(getResources().getColor(R.color.hll_hint_focus_t));
                } else {
                    inputPass.setHintTextColor(getResources().getColor(R.color.hll_hint_focus_f));
                }
            }
        });
    }

    /**
     * Both WebViews get the same settings: JavaScript and DOM storage on, no caching, and media
     * playback without a gesture. Each user agent gains an app marker and the tablet flag, so the
     * server can tell app traffic from a browser.
     */
    private void initWebViewSetting() {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true) ;
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false) ;
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()
                + "/APP_HLL_ANDROID/Tablet_" + AShared.getInstance().isTablet);

        other_webview.getSettings().setJavaScriptEnabled(true);
        other_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        other_webview.getSettings().setLoadsImagesAutomatically(true);
        other_webview.getSettings().setUseWideViewPort(true);
        other_webview.getSettings().setSupportZoom(true);
        other_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        other_webview.getSettings().setAppCacheEnabled(false);
        other_webview.getSettings().setDomStorageEnabled(true);
        other_webview.getSettings().setAllowFileAccess(true) ;
        other_webview.setWebChromeClient(new WebChromeClient());
        other_webview.getSettings().setMediaPlaybackRequiresUserGesture(false) ;
        other_webview.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()
                + "/APP_HLL_ANDROID/Tablet_" + AShared.getInstance().isTablet);

        other_webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key-up and repeat events are consumed as well, so only the down event of a back
                // press acts.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return true;

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    // Back walks the page history first and hides the WebView only once there is
                    // no page to go back to.
                    if (other_webview.canGoBack()) {
                        other_webview.goBack();
                    } else {
                        other_webview.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });
    }
    // 리스너
    private void otherWebview(){

        // Each page-finished callback and error callback dismisses the shared progress dialog. A
        // URL carrying "procEnd=Y" on the set-password or privacy-policy path marks a finished
        // flow, so the view is hidden at every stage. Any other page stays INVISIBLE while it
        // loads and becomes VISIBLE when it finishes.
        other_webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url /*다음으로 이동할 Url*/) {
                if (url.contains("setpassword?procEnd=Y") || url.contains("privacypolicy?procEnd=Y")) { //완료페이지
                    other_webview.setVisibility(View.GONE);
                } else {
                    other_webview.setVisibility(View.INVISIBLE);
                }
                // Loading the URL in the same view and returning true keeps the navigation inside
                // this WebView instead of handing it to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.contains("setpassword?procEnd=Y") || url.contains("privacypolicy?procEnd=Y")) {
                    other_webview.setVisibility(View.GONE);
                } else {
                    other_webview.setVisibility(View.INVISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url/*현재 페이지*/) {
                DialogDismisser.dismiss(progressBar);
                if (url.contains("setpassword?procEnd=Y") || url.contains("privacypolicy?procEnd=Y")) { //완료페이지
                    other_webview.setVisibility(View.GONE);
                } else {
                    other_webview.setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                DialogDismisser.dismiss(progressBar);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the page load on any certificate error; no page with such an
                // error is shown.
                handler.cancel(); // SSL 에러 시 로딩 중단
            }
        });

    }

    /**
     * Attaches the client that follows the web session after a native login, then posts the
     * session form. The id argument is the member code, not the typed login ID, and alertFirst is
     * not read. The page-start callback arms the timeout watchdog and the page-finish callback
     * disarms it. MainActivity opens once a "/home" page has both been intercepted and started
     * loading.
     */
    private void autoLoginWebView(String id, Boolean alertFirst) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url /*다음으로 이동할 Url*/) {

                // A new navigation disarms the watchdog flag; the next onPageStarted arms it again
                // with the new URL.
                condition = false;
                timeout = false;

                // Reaching "/home" means the server accepted the session, so the view stays
                // INVISIBLE behind the success layout instead of flashing the page.
                if (url.contains("/home")) {
                    shouldurl = true;
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    shouldurl = false;
                    if (url.contains("/member/login")) {
                        findPw = false;
                        webView.setVisibility(View.GONE);
                    } else {

                        webView.setVisibility(View.VISIBLE);

                        if (url.contains("/myinformation?sUrl")) {
                            // The target is everything after "sUrl=", opened in an external app
                            // through ACTION_VIEW; the WebView still loads the original URL below.
                            String[] webUrl = url.split("sUrl=");
                            String realUrl = webUrl[1];

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                            startActivity(intent);
                        }


                    }
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // One shared ProgressDialog is used for every page, so it is shown only if it is
                // not already up.
                if (!progressBar.isShowing()) {
                    progressBar.show();
                }

                condition = true;
                timeout = true;
                timeoutOnPageStartedURL = url;
                // Both the URL being started and the URL the view was on are recorded, so the
                // watchdog can match either one when it fires.
                timeoutCurrentURL = view.getUrl();

                // Each page start queues another 15000 ms check, and onPageFinished cancels every
                // queued copy at once with removeCallbacks.
                webHandler.postDelayed(webRunnable, 1000 * 15);

                if (url.contains("/home")) {
                    pageStart = true;

                    loginSuccessLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    pageStart = false;
                    if (url.contains("/member/login")) {
                        findPw = false;

                        loginSuccessLayout.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    } else if (url.contains("/myinformation?logout")) {
                        loginSuccessLayout.setVisibility(View.GONE);
                        CookieManager cManager;
                        cManager = CookieManager.getInstance();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cManager.removeSessionCookies(new ValueCallback<Boolean>() {
                                @Override
                                public void onReceiveValue(Boolean value) {
                                    new userLogoutAsyncTask().execute();
                                }
                            });
                        }
                    } else {

                        loginSuccessLayout.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url/*현재 페이지*/) {

                condition = false;
                timeout = false;
                webHandler.removeCallbacks(webRunnable);

                DialogDismisser.dismiss(progressBar);
                // Both flags are needed: pageStart alone comes from any "/home" page start, and
                // shouldurl only from an intercepted "/home" navigation.
                if (shouldurl && pageStart) {
                    webView.setVisibility(View.INVISIBLE);
                    loginSuccessLayout.setVisibility(View.VISIBLE);

                    condition = false;

                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                super.onPageFinished(view, url);

            }

            @RequiresApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // On API 23 and above, the request-based error is passed to the older callback, so
                // the progress dialog is dismissed along a single path.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                super.onReceivedError(view, req, rerr);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                DialogDismisser.dismiss(progressBar);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // SSL 에러 시 로딩 중단
            }

            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {
            }


        });

        // The form is built only when member code, device ID and server version are all non-empty,
        // and the same test guards the post below. For example, code "a b" is sent as "mu_cd=a+b"
        // after URL encoding.
        String postData = null;
        try {
            if(!id.equals("") && !deviceID.equals("") && !appLastVersion.equals("")) {
                postData = "mu_cd=" + URLEncoder.encode(id, "UTF-8") + "&token=" + URLEncoder.encode(deviceID, "UTF-8") + "&version=" + URLEncoder.encode(appLastVersion, "UTF-8");
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        if(!id.equals("") && !deviceID.equals("") && !appLastVersion.equals("")) {
            webView.setVisibility(View.VISIBLE);

            // postUrl sends the form as the raw bytes of postData, in the platform's default
            // charset.
            webView.postUrl(AShared.getInstance().baseUrl_App_member + "login/loginActionFromApp?", postData.getBytes());
        }
    }

    /**
     * pauseTimers and resumeTimers act on every WebView in the process, not only the one they are
     * called on. They are paired here with onPause and onResume.
     */
    @Override
    protected void onPause() {
        if(webView!=null){
            webView.pauseTimers();
        }
        if(other_webview!=null){
            other_webview.pauseTimers();
        }
        DialogDismisser.dismiss(progressBar);
        super.onPause();
    } @Override
    protected void onResume() {
        try {
            if(webView!=null){
                webView.resumeTimers();
            }
            if(other_webview!=null){
                other_webview.resumeTimers();
            }
            // The connectivity result is not kept; any exception from these calls is swallowed so
            // that resuming always reaches super.onResume.
            NetworkUtil.getConnectivityStatusString(this.getApplicationContext());
        } catch (Exception e) {
            e.getStackTrace();
        }
        super.onResume();
    }

    /**
     * Builds the "model" field of the login payload as manufacturer, then "|", then model, joined
     * in LoginAsyncTask.
     */
    public String getDeviceModel() {
        String model = "none";
        try {
            model = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    public String getDeviceManufacturer() {
        String manufacturer = "none";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manufacturer;
    }

    public String getVesrionRelease() {
        String versionRelease = "none";
        try {
            versionRelease = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionRelease;
    }

    /**
     * Returns a fixed string that LoginAsyncTask reports as "1.0.12(20)" together with
     * getAppVersionCode. The update check instead compares the appVersion field read from the
     * package.
     */
    public String getAppVersion() {
        String appVersion = "none";

        try {
            appVersion = "1.0.12";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    public String getAppVersionCode() {
        String appVersionCode = "none";

        try {
            appVersionCode = "20";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersionCode;
    }

    /**
     * Time of the last back press on the bare login form, used for the two-press exit rule.
     */
    private long lastTimeBackPressed;

    /**
     * Back first closes whichever WebView is showing: the session view, then the secondary view,
     * one history step at a time. Only when neither is showing does the exit rule apply: a press
     * at t=0 shows a toast, a second at t=1500 exits, and a second at t=2500 shows the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        if(webView.getVisibility() == View.VISIBLE){
            findPw = false;
            webView.setVisibility(View.GONE);
            loginSuccessLayout.setVisibility(View.GONE);
        }else if (other_webview.getVisibility() == View.VISIBLE) {
            if (other_webview.canGoBack()) {
                other_webview.goBack();
            } else {
                other_webview.setVisibility(View.GONE);
            }
            loginSuccessLayout.setVisibility(View.GONE);

        }else {
            if (System.currentTimeMillis() - lastTimeBackPressed < 2000) {
                finish();
                return;
            }
            Toast.makeText(this,getResources().getString(R.string.back_btn), Toast.LENGTH_SHORT).show();
            lastTimeBackPressed = System.currentTimeMillis();

        }

    }

    /**
     * Runs LogoutAsyncTask behind its own dialog, then resets the form after the logout page has
     * cleared session cookies.
     */
    public class userLogoutAsyncTask extends LogoutAsyncTask {
        /**
         * This dialog hides the activity's progressBar field and belongs to this task alone.
         */
        private ProgressDialog progressBar;

        userLogoutAsyncTask() {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable with the back key but not by an outside touch.
            progressBar = ProgressDialog.show(context, null, null,false, true);
            progressBar.setMessage("Please Wait...");
            progressBar.setCanceledOnTouchOutside(false);
            if (!progressBar.isShowing()) {
                progressBar.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // With a delay of 0, the reset runs as a separate message after onPostExecute returns;
            // the isFinishing check prevents dismissing a dialog on a closing activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                    webView.setVisibility(View.GONE);
                    inputID.setText("");
                    inputPass.setText("");
                }
            }, 0);
        }
    }

    /**
     * Asks the server for the latest version before each login attempt and decides whether login
     * may go ahead. It writes appLastVersion and downloadUrl in the background, and onPostExecute
     * reads them on the main thread.
     */
    public class checkAppVersionAsyncTask extends AsyncTask<String, Void, Void> {
        private JSONParser jsonParser = new JSONParser();

        @Override
        protected void onPreExecute() {
            if(!progressBar.isShowing()){
                progressBar.show();
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            Map<String, String> postDataParams = new HashMap<>();
            JSONObject jObject = new JSONObject();

            try {
                jObject.put("VersionInfo", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The request is the JSON {"VersionInfo":true}, encrypted into the single form field
            // "highlights", the same envelope LoginAsyncTask uses.
            postDataParams.put("highlights", Security.encrypt(jObject.toString(), "REPLACE_WITH_KEY"));
            JSONObject response = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "versioncheckapp", "POST", postDataParams);
            if (response != null) {
                try {
                    // The reply is nested: "info" is a JSON string holding "result" and "sUrl",
                    // and "result" is itself a JSON string holding "VersionInfo". A missing field
                    // at any level is caught and leaves the previous values unchanged.
                    String info = response.getString("info");
                    JSONObject jObjectInfo = new JSONObject(info);
                    String result = jObjectInfo.getString("result");
                    JSONObject jObjectVersionInfo = new JSONObject(result);

                    String sUrl = jObjectInfo.getString("sUrl");

                    appLastVersion = jObjectVersionInfo.getString("VersionInfo");
                    downloadUrl = sUrl;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            DialogDismisser.dismiss(progressBar);
            // A negative comparison means the server has a newer version; accepting the prompt
            // opens downloadUrl and closes this screen, so login does not run.
            if (StringUtils.compareVersions(appVersion, appLastVersion) < 0) {
                ccAlertOne = new CCAlertOne(LoginActivity.this, getResources().getString(R.string.alert_app_update), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ccAlertOne.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(downloadUrl));
                        startActivity(intent);
                        finish();
                    }
                });
                ccAlertOne.show();
            } else if (appLastVersion.equals("")) { // no version from the portal: its login page needs one
                ccAlertOne = new CCAlertOne(LoginActivity.this, getResources().getString(R.string.alert_title_server_check), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ccAlertOne.dismiss();
                    }
                });
                ccAlertOne.show();
            } else {
                // Login starts only from here, with the spaces already stripped from the input and
                // the device ID, which may be null.
                new LoginAsyncTask().execute(id, password, deviceID);
            }
        }

    }

    /**
     * Posts the encrypted credentials and device details, and returns the raw reply as a string.
     * An empty string means there was no reply. On code "0004" it saves the profile and starts the
     * WebView session; any other non-empty code shows the server's message.
     */
    public class LoginAsyncTask extends AsyncTask<String, String, String> {
        private JSONParser jsonParser = new JSONParser();

        @Override
        protected void onPreExecute() {
            if(!progressBar.isShowing()){
                progressBar.show();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... credentials) {
            String loginDate = AShared.getInstance().getTodayDate();

            String result = "";

            JSONObject jObject = new JSONObject();
            try {
                jObject.put("id", credentials[0]);         // ID : 아이디
                jObject.put("pw", credentials[1]);         // PW : PASSWORD
                jObject.put("login_date", loginDate);  // login_date : 로그인 날짜

                // This field carries the fixed version strings, such as "1.0.12(20)", not the
                // package version used by the update check.
                jObject.put("app_version", getAppVersion() + "(" + getAppVersionCode() + ")");  // app_version : 앱 버전
                jObject.put("model", getDeviceManufacturer() + "|" + getDeviceModel());  // Device model
                jObject.put("os_version", getVesrionRelease());  // os version

                // credentials[2] is the ANDROID_ID captured in onCreate, and a fixed token is sent
                // in its place when it is null.
                if (credentials[2] != null) {
                    jObject.put("token", credentials[2]);  // Device Unique ID
                } else {
                    jObject.put("token", "1234");  // Device Unique ID

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, String> postDataParams = new HashMap<String, String>();
            postDataParams.put("highlights", Security.encrypt(jObject.toString(), "REPLACE_WITH_KEY"));

            // A null response leaves result empty, and onPostExecute treats that as a server
            // failure that closes the activity.
            JSONObject response = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "loginhybrid", "POST", postDataParams);

            try {
                if (response != null) {
                    result = response.toString();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {

            // No reply at all is fatal for this screen: dismissing the alert finishes the activity
            // instead of letting the user retry.
            if(result == null || result.equals("")) {
                ccAlertOne = new CCAlertOne(LoginActivity.this, context.getResources().getString(R.string.alert_title_server_check), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ccAlertOne.dismiss();
                        finish();
                    }
                });
                ccAlertOne.show();

            } else {
                try {
                    JSONObject jObject = new JSONObject(result);
                    String code = jObject.getString("code");
                    String msg = jObject.getString("msg");

                    // The global file keeps only the last login ID and the privacy choice, which
                    // onCreate reads on the next launch. It is committed before the profile is
                    // parsed.
                    if(code.equals("0004")){
                        // 새로운 사용자 정보
                        AShared.getInstance().setPref(getSharedPreferences(id, Context.MODE_PRIVATE));

                        SharedPreferences myPref = getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);
                        SharedPreferences.Editor pWrite = myPref.edit();
                        pWrite.putString("ID", id);
                        pWrite.putString("PRIVACY_CHECK", sPrivacyCheckVal);
                        pWrite.commit();
                        AShared.getInstance().userId = id;

                        // 로그인 사용자 저장
                        AShared.getInstance().setPref(getSharedPreferences(AShared.getInstance().userId, 0));

                        // Profile values go to a preferences file named after the typed ID. Each
                        // getString throws when a key is missing, which skips the commit and jumps
                        // to the catch below.
                        SharedPreferences userInfo = getSharedPreferences(id, Context.MODE_PRIVATE);
                        SharedPreferences.Editor pWriteUserInfo = userInfo.edit();


                        String info = jObject.getString("info");
                        JSONObject jObjectInfo = new JSONObject(info);

                        pWriteUserInfo.putString("ID", id);  // 아이디
                        pWriteUserInfo.putString("PW", password);// 패스워드
                        pWriteUserInfo.putString("memberCode", jObjectInfo.getString("memberCode")); // code
                        pWriteUserInfo.putString("memberClassCode", jObjectInfo.getString("memberClassCode"));
                        pWriteUserInfo.putString("memberLevel", jObjectInfo.getString("memberLevel"));
                        pWriteUserInfo.putString("schoolCode", jObjectInfo.getString("schoolCode"));
                        pWriteUserInfo.putString("schoolId", jObjectInfo.getString("schoolId"));
                        pWriteUserInfo.putString("LevelType", jObjectInfo.getString("LevelType"));

                        pWriteUserInfo.putString("USE_KIND", jObjectInfo.getString("USE_KIND")); // USE_KIND

                        pWriteUserInfo.putString("LEVELTEST_CHECK", jObjectInfo.getString("LEVELTEST_CHECK"));
                        pWriteUserInfo.putString("PW_CHECK", jObjectInfo.getString("PW_CHECK"));
                        pWriteUserInfo.putString("INTERESTS_ACT", jObjectInfo.getString("INTERESTS_ACT"));

                        if(jObjectInfo.getString("loginPath") != null) {
                            pWriteUserInfo.putString("loginPath", jObjectInfo.getString("loginPath"));
                        } else {
                            pWriteUserInfo.putString("loginPath", "");
                        }

                        // The check reads the personType already stored in this file, since editor
                        // changes are not visible until commit; a stored "B2B" forces coupon type
                        // "B".
                        if(userInfo.getString("personType", "").equals("B2B")) {
                            pWriteUserInfo.putString("couponType", "B");
                        } else {
                            pWriteUserInfo.putString("couponType", jObjectInfo.getString("couponType"));
                        }
                        pWriteUserInfo.putString("couponStart", jObjectInfo.getString("couponStart"));
                        pWriteUserInfo.putString("couponEnd", jObjectInfo.getString("couponEnd"));
                        pWriteUserInfo.putString("video_yn", jObjectInfo.getString("video_yn"));
                        pWriteUserInfo.putString("assignmentYn", jObjectInfo.getString("assignmentYn"));
                        pWriteUserInfo.putString("quiz_yn", jObjectInfo.getString("quiz_yn"));

                        pWriteUserInfo.putString("sUserLang", jObjectInfo.getString("sUserLang"));

                        pWriteUserInfo.commit();


                        if(!jObjectInfo.getString("memberClassCode").equals("0") && jObjectInfo.getString("memberClassCode") != null) {
                            if (!jObjectInfo.getString("memberClassCode").equals("")) {

                            }
                        }

                        DialogDismisser.dismiss(progressBar);


                        // Only "CN" selects the Chinese launcher state; "EN" and every other value
                        // select English.
                        String userLang = jObjectInfo.getString("sUserLang");
                        if (userLang.equals("CN")) {
                            AShared.CheckState("CN", "Launcher", context);
                        } else if (userLang.equals("EN")) {
                            AShared.CheckState("EN", "Launcher", context);
                        } else {
                            AShared.CheckState("EN", "Launcher", context);
                        }

                        // Both branches start the web session with the stored member code; the
                        // first-login branch also resets shouldurl first, so an earlier "/home"
                        // interception cannot open MainActivity early.
                        if(jObjectInfo.getString("login_first_app_yn").equals("Y")) {
                            try {
                                shouldurl = false;

                                user_code = userInfo.getString("memberCode", "");

                                autoLoginWebView(user_code, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }else {
                            user_code = userInfo.getString("memberCode", "");
                            autoLoginWebView(user_code, false);
                        }
                    } else if(!code.equals("")){
                        // Any other non-empty code shows the server's own message; an empty code
                        // shows nothing, and the dialog stays up until a later dismiss.
                        DialogDismisser.dismiss(progressBar);
                        ccAlertOne = new CCAlertOne(LoginActivity.this, msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ccAlertOne.dismiss();
                            }
                        });
                        ccAlertOne.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DialogDismisser.dismiss(progressBar);
                }
            }
        }

    }

    /**
     * The watchdog is built in an instance initializer, so it exists before onCreate and can be
     * removed by onPageFinished and onDestroy.
     */
    Handler webHandler = new Handler();
    Runnable webRunnable = null;
    {
        // 페이지 로딩이 지연되면 다시 시도 / 취소 경고창을 띄운다.
        webRunnable = new Runnable() {
            @Override
            public void run() {
                // It acts only when the timeout flag is still set from onPageStarted, meaning no
                // page has finished or been redirected since. It also needs the view to still show
                // the URL that was started, or the URL it was on before.
                if (timeout) {
                    String url = webView.getUrl();
                    if (timeoutOnPageStartedURL.hashCode() == url.hashCode() || timeoutCurrentURL.hashCode() == url.hashCode()) {
                        DialogDismisser.dismiss(progressBar);
                        // At most one retry dialog is shown, even if several queued checks fire.
                        if (ccAlertTwoNoTitle == null || !ccAlertTwoNoTitle.isShowing()) {
                            ccAlertTwoNoTitle = new CCAlertTwoNoTitle(LoginActivity.this, "[0016] "+context.getResources().getString(R.string.alert_title_webview_error), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogDismisser.dismiss(progressBar);
                                    // Retry reloads the current page, and that page start arms a
                                    // new 15-second check.
                                    webView.reload();
                                    ccAlertTwoNoTitle.dismiss();
                                    ccAlertTwoNoTitle = null;
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Cancel clears the flags so that any check still queued does
                                    // nothing, and returns the user to the bare login form.
                                    condition = false;
                                    timeout = false;
                                    DialogDismisser.dismiss(progressBar);
                                    ccAlertTwoNoTitle.dismiss();
                                    ccAlertTwoNoTitle = null;
                                    webView.setVisibility(View.GONE);
                                    loginSuccessLayout.setVisibility(View.GONE);
                                }
                            });
                            ccAlertTwoNoTitle.show();
                        }
                    }
                }
            }
        };
    }
    private boolean condition = false;
    /**
     * Armed by onPageStarted and cleared by onPageFinished, by intercepted navigation, by Cancel
     * and by onDestroy; the watchdog reads it.
     */
    private boolean timeout = false;
    /**
     * The URLs compared by the watchdog, recorded when a page starts loading.
     */
    private volatile String timeoutCurrentURL;
    private volatile String timeoutOnPageStartedURL;
    private CCAlertTwoNoTitle ccAlertTwoNoTitle;

    /**
     * Clears the flags and removes any queued watchdog so that it cannot show a dialog on a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        DialogDismisser.dismiss(progressBar);
        condition = false;
        timeout = false;
        webHandler.removeCallbacks(webRunnable);
        finish();
        super.onDestroy();
    }
}
