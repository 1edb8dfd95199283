/*
 * Shows the reward web page in a WebView and falls back to a static image when AShared reports no
 * network. onCreateView finds the views and passes the static url to initWebVeiw. initWebVeiw sets
 * up the WebView, the progress bar, back-key handling and file downloads, then loads the page. The
 * static webView and rewardImg fields can be reached from outside the fragment. onResume repeats
 * the network check and loads the page only if the WebView has never loaded one.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;

public class RewardFragment extends Fragment {
    private static final String TAG = "globalHLL";
    View rootView;
    /**
     * The URL is built once, when the class is first loaded, so any later change to baseUrl_App
     * does not affect it.
     */
    public static String url = AShared.getInstance().baseUrl_App +"reward/reward";
    /**
     * Static and reassigned on each onCreateView, so after re-creation this refers to the newest
     * fragment's WebView.
     */
    public static WebView webView;
    public static ImageView rewardImg;
    private ContentLoadingProgressBar loadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reward, container, false);
        webView = rootView.findViewById(R.id.WebViewReward);
        rewardImg = rootView.findViewById(R.id.rewardImg);
        loadingProgressBar = rootView.findViewById(R.id.web_view_load_progress_bar_reward);

        // The views must be looked up before this call, because initWebVeiw reads webView,
        // rewardImg and loadingProgressBar right away.
        initWebVeiw(url);
        return rootView;
    }
    /**
     * The parameter shadows the static url field, so the final loadUrl uses whatever the caller
     * passes in.
     */
    public void initWebVeiw(String url) {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);//把 setAppCacheEnabled() 關掉才不會緩存
        // Together with LOAD_NO_CACHE above, every page load goes to the network.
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
        newUA += "/APP_HLL_ANDROID/Tablet_"+AShared.getInstance().isTablet;
        webView.getSettings().setUserAgentString(newUA);
        webView.setWebChromeClient(new MainActivity.CustomWebChormeClient(){
            // The bar is shown while progress is below 100 and hidden once it reaches 100. It is
            // made visible again on the next load's first progress update.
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
                // Any event that is not ACTION_DOWN is consumed for every key. A back-key press is
                // also consumed. Other key presses return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back first moves through the WebView history and hands over to the
                        // activity's back handling only when there is nothing left to go back to.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }else{
                            ((MainActivity)getActivity()).onBackPressed();
                        }
                        return true;
                    }
                } else {
                    return true;
                }
                return false;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType, long contentLength) {

                // If storage permission is missing, this call only requests it with request code 1
                // and does not enqueue the download, so the user has to start it again.
                if (ContextCompat.checkSelfPermission(MainActivity.context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.activity,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimeType);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription(MainActivity.context.getResources().getString(R.string.main_toast_reward) + "...");
                        // The same guessed name is used as the notification title and as the file
                        // name in the public Downloads folder.
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                        DownloadManager dm = (DownloadManager) MainActivity.context.getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                        Toast.makeText(MainActivity.context, MainActivity.context.getResources().getString(R.string.main_toast_reward), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(MainActivity.context, MainActivity.context.getResources().getString(R.string.bookdown_fail), Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        // A network check result of 0 is treated as offline: the image replaces the WebView and
        // nothing is loaded.
        if (AShared.getInstance().getNetWorkCheck() == 0) {
            webView.setVisibility(View.GONE);
            rewardImg.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            rewardImg.setVisibility(View.GONE);
            webView.loadUrl(url);
        }
    }


    @Override
    public void onResume() {
        if(AShared.getInstance().getNetWorkCheck() == 0){
            webView.setVisibility(View.GONE);
            rewardImg.setVisibility(View.VISIBLE);
        }else{
            webView.setVisibility(View.VISIBLE);
            rewardImg.setVisibility(View.GONE);
            // The page is loaded only when the WebView has no URL yet, so coming back to the
            // fragment keeps the page the user was on.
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
