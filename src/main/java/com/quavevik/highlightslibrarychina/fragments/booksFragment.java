/*
 * Shows the library level page in a WebView and falls back to a static image when AShared reports
 * no network. initWebVeiw sets up the WebView, the user agent and the progress bar, then loads the
 * page. Its back-key listener picks a destination from the current URL and from static flags and
 * cookie-derived paths in MainActivity, and clears checkupTF or urlVideo where it uses them.
 * onResume repeats the network check and loads the page only if the WebView has never loaded one.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;

public class booksFragment extends Fragment {
    private static final String TAG = "globalHLL";
    View rootView;
    /**
     * Built once, when the class is first loaded, from baseUrl_App.
     */
    public static String url = AShared.getInstance().baseUrl_App +"library/level";
    public static WebView webView;
    public static ImageView bookImg;
    private ContentLoadingProgressBar loadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_books, container, false);
        // The views must be looked up before initWebVeiw, which uses them right away.
        webView = rootView.findViewById(R.id.WebViewBooks);
        bookImg = rootView.findViewById(R.id.bookImg);
        loadingProgressBar = rootView.findViewById(R.id.web_view_load_progress_bar_books);
        initWebVeiw(url);
        return rootView;
    }
    public void initWebVeiw(String url) {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);//把 setAppCacheEnabled() 關掉才不會緩存
        ws.setAppCacheEnabled(false);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setSaveFormData(true);
        ws.setBlockNetworkImage(false);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportMultipleWindows(true);
        ws.setTextZoom(100);//字體控制(設備不被拉大，restore為實際大小)


        // Lets page media start without a user tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        //新增字串
        String newUA= webView.getSettings().getUserAgentString();
        newUA += "/APP_HLL_ANDROID/Tablet_"+AShared.getInstance().isTablet;
        webView.getSettings().setUserAgentString(newUA);
        webView.setWebViewClient(new MainActivity.webViewClient());
        webView.setWebChromeClient(new MainActivity.CustomWebChormeClient(){
            // The bar is shown while progress is below 100 and hidden once it reaches 100.
            public void onProgressChanged(WebView view, int newProgress) {
                loadingProgressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    loadingProgressBar.setVisibility(View.GONE);
                } else {
                    if (loadingProgressBar.getVisibility() != View.VISIBLE) {
                        loadingProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            //WebView的返回鍵設定
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any event that is not ACTION_DOWN is consumed for every key. Back presses are
                // consumed too. Other key presses return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            // The branches are checked in order, so the fullscreen check and the
                            // checkupTF check win over the page-specific ones. goBackOrForward
                            // moves by MainActivity.videoCount − 1 steps, and negative values go
                            // back.
                            if(webView.getUrl().contains("?fullScreenYn")) {//全螢幕
                                webView.goBackOrForward(MainActivity.videoCount - 1);//返回跳出全螢幕之上頁
                            }else if((MainActivity.urlBook || MainActivity.urlVideo || MainActivity.urlMyFav)&& MainActivity.checkupTF){
                                webView.loadUrl(AShared.getInstance().no_slash_baseUrl+MainActivity.sCookieUrl);
                                MainActivity.checkupTF = false;
                            }
                            else if(webView.getUrl().contains("/library/bookdetail")){//書籍內頁
                                if(MainActivity.urlAssign){//作業報告
                                    webView.loadUrl(AShared.getInstance().baseUrl_App + "library/assignment");
                                }else if(MainActivity.urlMyFav){
                                    webView.loadUrl(AShared.getInstance().no_slash_baseUrl+MainActivity.sCookieLevelUrl);
                                }else if(MainActivity.urlBook){
                                    webView.loadUrl(AShared.getInstance().no_slash_baseUrl+MainActivity.sCookieLevelUrl);
                                }
                            }
                            else if(webView.getUrl().contains("/library/animationdetail")){//動畫內頁
                                // Favourites return to the saved animation path; otherwise to the
                                // general animation list.
                                if(MainActivity.urlMyFav){
                                    webView.loadUrl(AShared.getInstance().no_slash_baseUrl+MainActivity.sCookieAnimationUrl);
                                }else {
                                    webView.loadUrl(AShared.getInstance().baseUrl_App + "library/animation");
                                }
                            } else if(webView.getUrl().contains("/viewer-app-1.0/index.html") ||  webView.getUrl().contains("/viewer-app-horizontal/index.html")) {//閱讀器
                                webView.loadUrl(AShared.getInstance().no_slash_baseUrl+MainActivity.sCookieUrl);
                            } else if(MainActivity.urlVideo){
                                // Leaving video mode clears both urlVideo and checkupTF after
                                // loading the saved page.
                                webView.loadUrl(AShared.getInstance().no_slash_baseUrl+MainActivity.sCookieUrl);
                                MainActivity.urlVideo = false;
                                MainActivity.checkupTF = false;
                            }else{
                                webView.goBack();
                            }
                        }else{
                            // Even with no history, an animation detail page goes to the animation
                            // list instead of leaving the fragment.
                            if(webView.getUrl().contains("/library/animationdetail")){//動畫內頁
                                webView.loadUrl(AShared.getInstance().baseUrl_App + "library/animation");
                            }else {
                                ((MainActivity) getActivity()).onBackPressed();
                            }
                        }
                        return true;
                    }
                } else {
                    return true;
                }
                return false;
            }
        });
        // A network check result of 0 is treated as offline: the image replaces the WebView and
        // nothing is loaded.
        if (AShared.getInstance().getNetWorkCheck() == 0) {
            webView.setVisibility(View.GONE);
            bookImg.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            bookImg.setVisibility(View.GONE);
            webView.loadUrl(url);
        }

    }
    @Override
    public void onResume() {
        if(AShared.getInstance().getNetWorkCheck() == 0){
            webView.setVisibility(View.GONE);
            bookImg.setVisibility(View.VISIBLE);
        }else{
            webView.setVisibility(View.VISIBLE);
            bookImg.setVisibility(View.GONE);
            // The page is loaded only when the WebView has no URL yet, so returning keeps the page
            // the user was on.
            if(webView.getUrl() == null){
                webView.loadUrl(url);
            }
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
