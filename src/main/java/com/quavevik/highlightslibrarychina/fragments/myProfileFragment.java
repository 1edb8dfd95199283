/*
 * onCreateView inflates the layout, looks up the views and hands the page address to initWebVeiw,
 * which configures the WebView, its clients and back-key handling and then either loads the page
 * or shows the image. onResume repeats only that online or offline choice, and loads the page when
 * the WebView has no address yet, so a tab created offline loads it once the check turns nonzero.
 * webView and myProfileImg are static, shared by every instance.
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

/**
 * Fragment for the "my page" tab (the learning history). It uses the same WebView setup as the
 * other tabs, and shows an offline image when the network check returns 0.
 */
public class myProfileFragment extends Fragment {
    View rootView;
    /**
     * Static, so each onCreateView overwrites the views an earlier instance stored, and onResume
     * works on the latest ones.
     */
    public static WebView webView;
    public static ImageView myProfileImg;
    private ContentLoadingProgressBar loadingProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_profile, container, false);
        webView = rootView.findViewById(R.id.WebViewMyProfile);
        myProfileImg = rootView.findViewById(R.id.myProfileImg);
        // All three views must be found before initWebVeiw, which uses each of them.
        loadingProgressBar = rootView.findViewById(R.id.web_view_load_progress_bar_myProfile);
        // The base is read now, as MainActivity reloads this tab, not kept from class loading.
        initWebVeiw(AShared.getInstance().baseUrl_App + "mypage/myhistory");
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
        webView.setWebViewClient(new MainActivity.webViewClient());
        //新增字串
        String newUA= webView.getSettings().getUserAgentString();
        // For example, if isTablet prints as true, the default agent gets
        // "/APP_HLL_ANDROID/Tablet_true" appended.
        newUA += "/APP_HLL_ANDROID/Tablet_"+AShared.getInstance().isTablet;
        webView.getSettings().setUserAgentString(newUA);
        webView.setWebChromeClient(new MainActivity.CustomWebChormeClient(){
            public void onProgressChanged(WebView view, int newProgress) {
                loadingProgressBar.setProgress(newProgress);
                // A value of 40 shows the bar, and only 100 or more hides it; super runs last so
                // the MainActivity client's own handling still happens.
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
                // Any event other than a key press, such as the key release, is consumed here and
                // goes no further.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back walks the WebView history first and reaches the activity only when
                        // no history is left.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }else{
                            ((MainActivity)getActivity()).onBackPressed();
                        }
                        // Returning true stops the back press being handled again by the view.
                        return true;
                    }
                } else {
                    return true;
                }
                // Other keys pressed down return false so the WebView handles them as usual.
                return false;
            }
        });
        // A network check of 0 shows the placeholder image and loads nothing.
        if (AShared.getInstance().getNetWorkCheck() == 0) {
            webView.setVisibility(View.GONE);
            myProfileImg.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            myProfileImg.setVisibility(View.GONE);
            // Only here, with the network check nonzero, does the page start loading.
            webView.loadUrl(url);
        }
    }

    /**
     * Reapplies the online and offline switch when the fragment returns.
     */
    @Override
    public void onResume() {
        if(AShared.getInstance().getNetWorkCheck() == 0){
            webView.setVisibility(View.GONE);
            myProfileImg.setVisibility(View.VISIBLE);
        }else{
            webView.setVisibility(View.VISIBLE);
            myProfileImg.setVisibility(View.GONE);
            // getUrl is null when nothing was ever loaded, as when the tab was created offline, so
            // this load happens only until a page has been loaded once.
            if(webView.getUrl() == null){
                webView.loadUrl(AShared.getInstance().baseUrl_App + "mypage/myhistory");
            }
        }
        super.onResume();
    }
}
