/*
 * Lists the videos downloaded for the current user, plays one on tap, deletes selected ones, and
 * filters the list by a search query. The list is rebuilt from SharedPreferences: "videoCode"
 * holds comma-separated codes, and each "video_<code>" holds that video's fields joined by ",/".
 * Views, preferences, the adapter and the item list live in static fields, so the static
 * updateList and toggleCheckBox can refresh the screen from elsewhere, but only after onCreateView
 * has filled them. When online, a tap first asks the server whether the item is current through
 * ContentsUpdateCheckAsyncTask, and only then plays it through itemClicked. Deletion removes
 * preference entries, in-memory entries and the video directory, and appends a record to a delete
 * log.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.adapter.Down_videoAdapter;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.VideoContent;
import com.quavevik.highlightslibrarychina.component.DeleteLogAsyncTask;
import com.quavevik.highlightslibrarychina.component.SaveVideoInfoAsyncTask;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;
import com.quavevik.highlightslibrarychina.widget.CCAlertOne;
import com.quavevik.highlightslibrarychina.widget.CCAlertTwo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//下載 - 影片
public class Down_videoFragment extends Fragment {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Kept so that a new over-length search warning can cancel the one still showing instead of
     * stacking toasts.
     */
    Toast searchToast;
    private JSONParser jsonParser = new JSONParser();
    /**
     * Both alerts are stored in fields so their own button listeners can dismiss them after
     * acting.
     */
    private CCAlertOne ccAlertOne;
    private CCAlertTwo ccAlertTwo;

    public static Down_videoFragment newInstance() {
        Down_videoFragment fragment = new Down_videoFragment();
        return fragment;
    }

    /**
     * Keeps the host Activity, which onCreateView needs for getSharedPreferences and the loading
     * dialog. If the context is not an Activity, activity stays null and onCreateView would throw
     * there.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /*---------------------------------------------------------------------------------------------
     *
     *	1-2.	FRAGMENT : 該片段建立時呼叫
     *
     *-------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * These statics are reassigned by every onCreateView, so they always point at the most
     * recently created view of this fragment.
     */
    public static AppCompatCheckBox checkBox;
    public static ListView listview;
    public static boolean mClick;
    public static ProgressDialog mLoadingDialog;
    public static SharedPreferences pref;
    static Down_videoAdapter adapter;
    private Activity activity;
    public static Context context;
    /**
     * Built as a copy of AShared.videoContents in the same order, so contentsDelete can remove the
     * same index from both lists.
     */
    public static ArrayList<VideoContent> contents;
    public static RelativeLayout layout_video;
    public static LinearLayout noContentLayout;
    public static TextView no_search_text;
    public static LinearLayout noSearchLayout;

    /*---------------------------------------------------------------------------------------------
     *
     *	1-3.	FRAGMENT : 當片段第一次繪製使用者界面的時呼叫，從此方法返回的 View 必須是片段布局的根節點。
     *			如果從該方法返回 null,則不需要實現。
     *
     *-------------------------------------------------------------------------------------------*/
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Builds the list from stored preferences, then wires four listeners: list taps, the
        // parent's edit toggle, the bulk-delete button and the parent's search box. Tapping is
        // blocked while edit mode is on or while DownloadFragment.listClick says a tap is already
        // being handled.
        View view = inflater.inflate(R.layout.fragment_download_video, container, false);

        final ImageButton contents_delete = view.findViewById(R.id.btn_contents_video_delete);

        // Starts every new view outside edit mode, so the checkboxes and the delete button begin
        // hidden.
        DownloadFragment.btn_delete.setChecked(false);

        layout_video = view.findViewById(R.id.layout_video);
        noContentLayout = view.findViewById(R.id.no_video_layout);
        noSearchLayout = view.findViewById(R.id.no_search_video_layout);
        no_search_text = view.findViewById(R.id.no_search_video_text);

        if(AShared.getInstance().isTablet){
            ((TextView)view.findViewById(R.id.no_video_text)).setTextSize(25);
            no_search_text.setTextSize(25);
        }

        // Stored statically so updateList can later cast it to MainActivity and post work to its
        // UI thread.
        context = inflater.getContext();

        //點擊狀態 初始為false
        Down_videoAdapter.mClick = false;

        // Preferences are kept per user, in a file named by AShared's userId, so each user sees
        // only their own downloads.
        pref = activity.getSharedPreferences(
                AShared.getInstance().userId, Activity.MODE_PRIVATE);
        try{
            AShared.getInstance().videoContents.clear();
            // An empty or missing "videoCode" means there are no downloads; the else branch then
            // shows the empty-state layout.
            if(!pref.getString("videoCode","").equals("")) {
                String videoCode = pref.getString("videoCode", "");
                String[] videoCodeSplit = videoCode.split(",");


                // Each code in the list is looked up as "video_<code>". Codes whose entry is empty
                // are skipped, so a stale code in the list only leads to a missing row.
                for(int i = 0; i < videoCodeSplit.length; i++) {
                    HashMap<String, String> curriList = new HashMap<String, String>();
                    String pref_video = pref.getString(
                            "video_" + videoCodeSplit[i], "");
                    if(pref_video != null && !pref_video.equals("")) {
                        // For example "Title,/Sports,/Cat,/N,/d1,/d2,/abc,/90" yields title
                        // "Title", genre "Sports", category "Cat", isBook "N", then regDate,
                        // update_date, indexKey "abc" and totalTime "90". A record with fewer than
                        // four fields throws into the outer catch, which ends the loop for the
                        // remaining codes.
                        String[] videoArr = pref_video.split(",/");
                        curriList.put("code", videoCodeSplit[i]);
                        curriList.put("title", videoArr[0]);
                        curriList.put("genre", videoArr[1]);
                        curriList.put("category", videoArr[2]);
                        curriList.put("isBook", videoArr[3]);
                        // Fields 4 to 7 are optional. If the record is shorter, the inner catch
                        // stops adding keys, and the missing ones reach VideoContent as null.
                        try {
                            curriList.put("regDate", videoArr[4]);
                            curriList.put("update_date", videoArr[5]);
                            curriList.put("indexKey", videoArr[6]);
                            curriList.put("totalTime", videoArr[7]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        //目錄
                        curriList.put("highlights", "");

                        VideoContent videoContent = new VideoContent(
                                curriList.get("code"),
                                curriList.get("title"),
                                curriList.get("genre"),
                                curriList.get("category"),
                                curriList.get("isBook"),
                                curriList.get("regDate"),
                                curriList.get("update_date"),
                                curriList.get("indexKey"),
                                curriList.get("totalTime")
                        );

                        // The shared list is cleared before the loop, so it holds only what this
                        // pass read.
                        AShared.getInstance().videoContents.add(videoContent);
                    }
                }
            }else {
                // Only the empty case sets visibility here; a non-empty list relies on the
                // layout's defaults.
                noContentLayout.setVisibility(View.VISIBLE);
                layout_video.setVisibility(View.GONE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // A separate list is handed to the adapter, so the adapter never holds AShared's own list
        // object.
        contents = new ArrayList<>();
        for(VideoContent cont : AShared.getInstance().videoContents) {
            contents.add(cont);
        }

        //ListView上的清單視圖ID
        listview = view.findViewById(R.id.down_video_list);
        //建立Adapter
        adapter = new Down_videoAdapter(context, R.layout.item_library, contents);
        listview.setAdapter(adapter);

        //point 影片項目被點擊時
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // In edit mode a tap only toggles the row's checked state; the count below then
                // shows the bulk-delete button when at least one row is checked and hides it
                // otherwise.
                SparseBooleanArray checkedItemPositions = listview.getCheckedItemPositions();
                int itemCount = adapter.getCount();
                if(Down_videoAdapter.mClick){
                    int checkedCount = 0;
                    // The visibility is reset on every pass, but after the last pass checkedCount
                    // is the full total, so that last value decides the button.
                    for (int i=itemCount-1; i>=0; i--){
                        if (checkedItemPositions.get(i)){
                            checkedCount++;
                        }

                        if (checkedCount == 0) {
                            contents_delete.setVisibility(View.INVISIBLE);
                        }else{
                            contents_delete.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Either flag being set makes the tap do nothing more: rows are being selected for
                // deletion, or an earlier tap is still being handled.
                if(DownloadFragment.btn_delete.isChecked() || DownloadFragment.listClick){

                }else{

                    //Progress dialog
                    DownloadFragment.listClick = true;
                    // Setting listClick first blocks further taps until the dialog is dismissed,
                    // the timeout below clears it, or onResume resets it.
                    mLoadingDialog = ProgressDialog.show(
                            Down_videoFragment.this.activity,
                            null,
                            Down_videoFragment.this.activity.getResources().getString(R.string.alert_title_waiting),
                            true,
                            true);
                    // The dialog cannot be cancelled by the user, so only code paths or the timer
                    // close it.
                    mLoadingDialog.setCancelable(false);

                    try {
                        final VideoContent videoContent = adapter.getItem(position);
                        // A network check of 0 is treated as offline, the same reading
                        // contentsDelete uses, so the update check is skipped and the local file
                        // is played at once.
                        if(AShared.getInstance().getNetWorkCheck() == 0){
                            itemClicked(view, position);
                        }else {
                            ContentsUpdateCheckAsyncTask async = new ContentsUpdateCheckAsyncTask();
                            // The array order (item, row view, position) is what
                            // ContentsUpdateCheckAsyncTask reads back as params[0], params[1] and
                            // params[2].
                            async.execute(videoContent, view, Integer.valueOf(position));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //10초後關閉dialog
                    final ProgressDialog loadingDialog = mLoadingDialog;
                    // The timer closes a dialog that no response closed, such as after a failed or
                    // unrecognised update check, and frees listClick so the list can be tapped
                    // again.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //check dialog是否顯示
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                if (DownloadFragment.listClick) {
                                    DownloadFragment.listClick = false;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, 10000);
                }
            }
        });

        //btn completion 刪除button 在revision前
        DownloadFragment.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode clears earlier selections before showing the checkboxes.
                // Leaving it unchecks every row and hides the delete button, so no stale selection
                // carries over.
                if(DownloadFragment.btn_delete.isChecked()){
                    listview.clearChoices();
                    //開啟編輯模式時 清單checkbox顯示
                    DownloadFragment.btn_delete.setTextOn(activity.getResources().getString(R.string.down_layout_cancel));
                    toggleCheckBox(true);
                }else{
                    DownloadFragment.btn_delete.setTextOff("");
                    toggleCheckBox(false);
                    int itemCount = adapter.getCount();
                    // Each row is unchecked by position, covering all adapter rows.
                    for(int z=0; z<itemCount; z++){
                        listview.setItemChecked(z, false);
                    }
                    contents_delete.setVisibility(View.INVISIBLE);
                }
            }
        });

        //整個清單刪除
        contents_delete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Down_videoFragment.this.ccAlertTwo = new CCAlertTwo(
                        context,
                        getResources().getString(R.string.down_delete_title),
                        getResources().getString(R.string.down_delete_sub_video),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Positions are gathered from the highest down. contentsDelete
                                // removes by index in that order, so each removal leaves the lower
                                // indexes still pointing at the right items.
                                SparseBooleanArray checkedItemPositions = listview.getCheckedItemPositions();
                                int itemCount = adapter.getCount();
                                ArrayList<Integer> deleteItem = new ArrayList<Integer>();

                                for (int i = itemCount - 1; i >= 0; i--) {
                                    if (checkedItemPositions.get(i)) {
                                        deleteItem.add(i);
                                    }
                                }

                                // After the deletion the whole edit state is reset, and the
                                // empty-state layout is shown if nothing is left.
                                contentsDelete(deleteItem);

                                //重置listview 及上半部功能列
                                listview.clearChoices();
                                DownloadFragment.btn_delete.setTextOff("");
                                DownloadFragment.btn_delete.setChecked(false);
                                toggleCheckBox(false);//list的CheckBox外觀隱藏
                                contents_delete.setVisibility(View.INVISIBLE);//刪除按鈕
                                adapter.notifyDataSetChanged();
                                // The count is read through the ListView's adapter after
                                // notifyDataSetChanged, so it reflects the list after removal.
                                if(listview.getAdapter().getCount()==0){
                                    noContentLayout.setVisibility(View.VISIBLE);
                                    layout_video.setVisibility(View.GONE);
                                }
                                ccAlertTwo.dismiss();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ccAlertTwo.dismiss();
                            }
                        }
                );
                ccAlertTwo.show();
            }
        });

        //搜尋
        DownloadFragment.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query drops the filter. The empty-state layout, rather than the
                // no-search layout, is shown when there are no downloads at all.
                if (TextUtils.isEmpty(newText)) {
                    adapter.getFilter().filter("");
                    listview.clearTextFilter();
                    if(listview.getAdapter().getCount()==0){
                        noContentLayout.setVisibility(View.VISIBLE);
                        layout_video.setVisibility(View.GONE);
                        noSearchLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Queries longer than 50 characters are cut back to 50 in the box and a
                    // warning toast is shown; only queries of at most 50 characters are passed to
                    // the filter from this branch.
                    if (newText.length() > 50) {
                        DownloadFragment.searchView.setQuery(newText.substring(0, 50), false);
                        if (searchToast != null)  {
                            searchToast.cancel();
                        }
                        searchToast = Toast.makeText(MainActivity.context,  getResources().getString(R.string.down_search) , Toast.LENGTH_SHORT);
                        searchToast.show();
                    } else {
                        adapter.getFilter().filter(newText);
                    }
                    // An empty result while a query is present shows the no-search layout instead
                    // of the empty-state one.
                    if(listview.getAdapter().getCount()==0){
                        noContentLayout.setVisibility(View.INVISIBLE);
                        layout_video.setVisibility(View.GONE);
                        noSearchLayout.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView; filtering happens only
                // as the text changes.
                return false;
            }

        });

        return view;
    }

    /*---------------------------------------------------------------------------------------------
     *
     *	2.	FUNC : listview選擇的影片檔 -> 播放
     *
     *-------------------------------------------------------------------------------------------*/
    public void itemClicked(View view, final int position) {
        // Plays the tapped video if its mp4 is on disk, otherwise offers to download it again. The
        // HighlightsUtils values are set in both cases so the player or the re-download can read
        // them.
        VideoContent videoContent = adapter.getItem(position);
        String title = videoContent.getTitle();
        // filePath is the video's directory, and mp4Path is the mp4 inside it. For indexKey
        // "abc" they are <cache>/Highlights/video/abc and <cache>/Highlights/video/abc/abc.mp4.
        String filePath = MainActivity.activity.getCacheDir().getAbsolutePath()+ "/Highlights/video/"+videoContent.getIndexKey() ;
        String mp4Path = MainActivity.activity.getCacheDir().getAbsolutePath()+ "/Highlights/video/"+videoContent.getIndexKey() + "/" + videoContent.getIndexKey()+ ".mp4";

        // Appending "" turns the code into a String; the re-download below reads this value back.
        HighlightsUtils.video_sn = videoContent.getCode()+"";
        HighlightsUtils.TrecommendCd = "";
        HighlightsUtils.totalVideoTime = videoContent.getTotalTime();

        File destFile = new File(mp4Path);
        // The title, directory and indexKey are saved to preferences before AShared starts
        // playback.
        if(destFile.exists()){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("video_title", title);
            editor.putString("video_filePath", filePath);
            editor.putString("video_indexKey", videoContent.getIndexKey());
            editor.commit();

            AShared.getInstance().setFileDir(filePath);
            AShared.getInstance().onVideoPlaying();

        }else {
            // The loading dialog is closed before the alert so the two do not overlap.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            ccAlertOne = new CCAlertOne(
                    context,
                    getResources().getString(R.string.down_not_found_file),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //重新下載
                            SaveVideoInfoAsyncTask saveVideo = new SaveVideoInfoAsyncTask(context);
                            // Starts the re-download using the video_sn set above, which is the
                            // code of the tapped item.
                            saveVideo.execute(HighlightsUtils.video_sn);

                            adapter.notifyDataSetChanged();
                            ccAlertOne.dismiss();
                        }
                    }
            );
            ccAlertOne.show();

        }
    }

    /*---------------------------------------------------------------------------------------------
     *
     *	3.	FUNC : 刪除影片
     *
     *-------------------------------------------------------------------------------------------*/
    public void contentsDelete(ArrayList<Integer> positions){
        // Deletes each given row and logs it, then sends the whole log when online. Positions must
        // be in descending order, because each one is removed by index from both lists during the
        // loop.
        SharedPreferences pref = context.getSharedPreferences(AShared.getInstance().userId,Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String memberCode = pref.getString("memberCode", "");
        String android_id = Settings.Secure.getString(MainActivity.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String id = pref.getString("ID", "");
        String todayDate = AShared.getInstance().getTodayDate();

        JSONObject type = new JSONObject();
        JSONObject item = new JSONObject();
        JSONArray type_array = new JSONArray();

        // Each iteration rereads "book_deleteRecode" after the previous commit, so the items of
        // one call all land in the same accumulated log.
        for(int i = 0; i < positions.size(); i++) {
            int position = positions.get(i);
            VideoContent videoContent = adapter.getItem(position);

            //紀錄刪除的log
            JSONObject logjson = null;
            String deleteRecode = pref.getString("book_deleteRecode", "");

            // The code is removed from the "videoCode" list by padding it with a leading comma.
            // For codes "12,34,56", deleting 34 turns ",12,34,56" into ",12,56", and substring(1)
            // gives "12,56"; deleting 12 gives "34,56".
            try {
                //判斷是否有刪除紀錄
                if (!deleteRecode.equals("")) {
                    // A stored log is parsed so the new item can be appended to its "item" array
                    // instead of replacing it.
                    logjson = new JSONObject(deleteRecode);
                }

                //point 刪除影片檔 + 所有資料
                //刪除ID
                editor.putString("videoCode",
                        ("," + pref.getString("videoCode", "")).replace("," + videoContent.getCode() + ",", ",").substring(1));
                editor.commit();
                //刪除SharePreferences檔
                editor.remove("video_" + videoContent.getCode());
                editor.commit();
                //刪除Video 物件
                AShared.getInstance().videoContents.remove(position);
                contents.remove(position);
                String indexKey = videoContent.getIndexKey();
                // Same directory layout as itemClicked, so deleting it removes the mp4 and
                // anything else kept for that video.
                String filePath = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/video/" + indexKey;


                //紀錄刪除的log
                item.put("mu_cd", memberCode);
                item.put("token", android_id);
                item.put("animation_sn", videoContent.getCode());
                item.put("content_type", "2");
                // The record notes whether the device was online when the video was deleted, using
                // the same check as the upload below.
                if(AShared.getInstance().getNetWorkCheck() != 0) {
                    item.put("network_state", "online");
                }else{
                    item.put("network_state", "offline");
                }
                item.put("reading_type", "1");
                item.put("action_type", "delete");
                item.put("reg_date", todayDate);

                // With no earlier log a new array is started; otherwise the stored array is
                // extended. Either way the array is saved back under "book_deleteRecode".
                if (deleteRecode.equals("")) {
                    type_array.put(item);
                } else {
                    type_array = logjson.getJSONArray("item");
                    type_array.put(item);
                }
                // The stored log has the shape
                // {"recode_type":"BookDownloadLog","id":<ID>,"item":[...]}.
                type.put("recode_type", "BookDownloadLog");
                type.put("id", id);
                type.put("item", type_array);

                editor.putString("book_deleteRecode", type.toString());
                editor.commit();

                // Files are removed last, after the preference entries and the log are committed.
                AShared.getInstance().DeleteDirectory(filePath);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // When offline the log only stays in preferences. When online the full stored log is
        // handed to DeleteLogAsyncTask after all deletions are done.
        if(AShared.getInstance().getNetWorkCheck() != 0) {
            String deleteRecode = pref.getString("book_deleteRecode", "");

            if (!deleteRecode.equals("")) {
                DeleteLogAsyncTask async = new DeleteLogAsyncTask();
                async.execute(deleteRecode);
            }
        }
    }

    /**
     * Rebuilds the list from preferences on MainActivity's UI thread and installs a new adapter.
     * It needs the static context to be a MainActivity and onCreateView to have run, or the static
     * fields are null.
     */
    public static void updateList(){
        ((MainActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //清空目錄
                try {
                    // The same parsing as onCreateView, except that the non-empty case also hides
                    // the empty-state layout and shows the list again.
                    AShared.getInstance().videoContents.clear();
                    if(!pref.getString("videoCode","").equals("")) {
                        noContentLayout.setVisibility(View.INVISIBLE);
                        layout_video.setVisibility(View.VISIBLE);
                        String videoCode = pref.getString("videoCode", "");
                        String[] videoCodeSplit = videoCode.split(",");


                        for(int i = 0; i < videoCodeSplit.length; i++) {
                            HashMap<String, String> curriList = new HashMap<String, String>();
                            String pref_video = pref.getString(
                                    "video_" + videoCodeSplit[i], "");
                            if(pref_video != null && !pref_video.equals("")) {
                                String[] videoArr = pref_video.split(",/");
                                curriList.put("code", videoCodeSplit[i]);
                                curriList.put("title", videoArr[0]);
                                curriList.put("genre", videoArr[1]);
                                curriList.put("category", videoArr[2]);
                                curriList.put("isBook", videoArr[3]);
                                try {
                                    curriList.put("regDate", videoArr[4]);
                                    curriList.put("update_date", videoArr[5]);
                                    curriList.put("indexKey", videoArr[6]);
                                    curriList.put("totalTime", videoArr[7]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //目錄
                                curriList.put("highlights", "");

                                VideoContent videoContent = new VideoContent(
                                        curriList.get("code"),
                                        curriList.get("title"),
                                        curriList.get("genre"),
                                        curriList.get("category"),
                                        curriList.get("isBook"),
                                        curriList.get("regDate"),
                                        curriList.get("update_date"),
                                        curriList.get("indexKey"),
                                        curriList.get("totalTime")
                                );

                                AShared.getInstance().videoContents.add(videoContent);
                            }
                        }
                    }else {
                        noContentLayout.setVisibility(View.VISIBLE);
                        layout_video.setVisibility(View.GONE);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                contents = new ArrayList<>();
                for(VideoContent cont : AShared.getInstance().videoContents) {
                    contents.add(cont);
                }

                // A new adapter replaces the old one rather than being notified, so any active
                // search filter and checked rows are dropped.
                adapter = new Down_videoAdapter(context, R.layout.item_library, contents);

                listview.setAdapter(adapter);
            }
        });
    }

    //切換checkBox外觀顯示與隱藏
    public static void toggleCheckBox(boolean ischecked){
        // The flag lives on Down_videoAdapter, and the notify makes every visible row redraw with
        // or without its checkbox.
        Down_videoAdapter.mClick = ischecked;
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        // Returning to this screen, for example after playback, frees the list so taps are
        // accepted again even if no dialog cleared the flag.
        if(DownloadFragment.listClick){
            DownloadFragment.listClick = false;
        }
        super.onResume();
    }

    /*-------------------------------------------------------------------------
    *
    *	Async 更新檢查
    *
    *-------------------------------------------------------------------------*/
    public class ContentsUpdateCheckAsyncTask extends AsyncTask<Object, Void, Object[]>{
        /**
         * Asks the server whether a downloaded video is still current. "Y" passes the params
         * through to onPostExecute for playback. "N" offers a re-download and "D" offers to delete
         * the local copy; both return null. Any other reply, including a failed request, returns
         * null and leaves the dialog to the ten-second timer.
         */
        @Override
        protected Object[] doInBackground(final Object[] params) {
            final VideoContent data = (VideoContent)params[0];
            final SharedPreferences pref = AShared.getInstance().getPref();
            final String ID = pref.getString("ID", "none");
            pref.getString("memberCode", "");

            // The code, the stored update date and the user ID are sent as JSON, encrypted by
            // Security.encrypt into the single form field "highlights".
            Map<String , String> map = new HashMap<>();
            JSONObject packet = new JSONObject();
            try {
                packet.put("animation_sn",data.getCode());
                packet.put("update_date",data.getUpdateDate());
                packet.put("id",ID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            map.put("highlights", Security.encrypt(packet.toString(), "AES_KEY_16_CHARS"));

            JSONObject json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl+"animationupdatecheck", "POST", map);

            String info = null;
            try {
                // A null or unparsable response throws here and leaves info null, which then falls
                // through to the final return null.
                JSONObject result =  new JSONObject(json.toString());
                info = result.getString("info");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ("Y".equals(info)) {
                //未更新(最新版本)
                return params;
            } else if ("N".equals(info)) {
                //有更新 => 需重新下載
                if(DownloadFragment.listClick){
                    DownloadFragment.listClick = false;
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                // Alerts are posted to the main looper because doInBackground runs off the UI
                // thread.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String reDownCode = String.valueOf(data.getCode());

                        Down_videoFragment.this.ccAlertOne = new CCAlertOne(
                                context,
                                getResources().getString(R.string.down_updatecheck_re_down),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        SaveVideoInfoAsyncTask saveVideo = new SaveVideoInfoAsyncTask(context);
                                        saveVideo.execute(reDownCode);

                                        adapter.notifyDataSetChanged();
                                        ccAlertOne.dismiss();
                                    }
                                }
                        );
                        ccAlertOne.show();
                    }
                }, 0);
                return null;
            } else if ("D".equals(info)) {
                //此課程因有更新所以被刪除，需重新下載，是否要更新?
                if(DownloadFragment.listClick){
                    DownloadFragment.listClick = false;
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Down_videoFragment.this.ccAlertOne = new CCAlertOne(
                                context,
                                getResources().getString(R.string.down_updatecheck_delete),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        //與button刪除原理相同
                                        int position = (int)params[2];
                                        // The position captured in params when the row was tapped
                                        // is passed to contentsDelete as a one-item list, just as
                                        // the bulk delete does.
                                        ArrayList<Integer> positions = new ArrayList<Integer>();
                                        positions.add(position);

                                        contentsDelete(positions);

                                        adapter.notifyDataSetChanged();
                                        ccAlertOne.dismiss();
                                    }
                                }
                        );
                        ccAlertOne.show();
                    }
                }, 0);
                return null;
            }
            return null;
        }

        /**
         * Plays the item only when the server answered "Y" (non-null params); the adapter is
         * refreshed in every case.
         */
        @Override
        protected void onPostExecute(Object[] params) {
            if(params != null) {
                View v = (View) params[1];
                int position = (int) params[2];
                itemClicked(v, position);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
