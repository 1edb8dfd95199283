/*
 * Shows the user's downloaded assignments as a list, builds that list from per-user shared
 * preferences, and lets the user open, search or delete entries. The AssignCode preference holds
 * comma-separated entries of the form <code>_<TrecommendCd>, and each entry's fields are stored
 * under assign_<entry>, joined by ",/". onCreateView and updateList parse these into AssginContent
 * objects held in AShared's assignmentContents, then copy them into the static contents list
 * behind the adapter. When online, a tap goes through ContentsUpdateCheckAsyncTask before
 * itemClicked; when offline it goes straight to itemClicked. DownloadFragment.listClick and a
 * progress dialog block further taps until a result path clears them. Deleting edits the
 * preferences, appends a record to the book_deleteRecode log and may remove the cached book
 * folder.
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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.adapter.Down_assignAdapter;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.AssginContent;
import com.quavevik.highlightslibrarychina.component.DeleteLogAsyncTask;
import com.quavevik.highlightslibrarychina.component.SaveAssignContentInfoAsyncTask;
import com.quavevik.highlightslibrarychina.component.SyncAsyncTask;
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

/**
 * Most state is kept in static fields so that the static updateList and toggleCheckBox, and code
 * outside the fragment, can reach the widgets and lists built by the latest onCreateView. Each new
 * view replaces them.
 */
public class Down_assginmentFragment extends Fragment {
    /**
     * Set in onAttach only when the context is an Activity. onCreateView dereferences it for
     * preferences, and the click handlers use it for the progress dialog and string resources.
     */
    private Activity activity;
    /**
     * Used by ContentsUpdateCheckAsyncTask to send the update check.
     */
    private JSONParser jsonParser = new JSONParser();
    private CCAlertTwo ccAlertTwo;
    private CCAlertOne ccAlertOne;
    public static ListView listview;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Per-user preferences named by AShared's userId. The same file holds the assignment list,
     * per-title sync data, the delete log and the reading state written by itemClicked.
     */
    public static SharedPreferences pref;
    public static Down_assignAdapter adapter;
    public static Context context;
    /**
     * Separate copy of AShared's assignmentContents that backs the adapter. contentsDelete removes
     * the same index from both, so the two must keep the same order.
     */
    public static ArrayList<AssginContent> contents;
    /**
     * Dialog of the most recent accepted tap. It is replaced on each such tap and dismissed by
     * whichever result path finishes first, or by the ten-second fallback.
     */
    public static ProgressDialog mLoadingDialog;
    public static LinearLayout noContentLayout;
    public static RelativeLayout layout_assign;
    public static LinearLayout noSearchLayout;
    public static TextView no_search_text;
    /**
     * Last over-length warning, kept so a new warning can cancel it instead of queueing behind it.
     */
    Toast searchToast;

    public static Down_assginmentFragment newInstance() {

        return new Down_assginmentFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other kind of context leaves activity null.
        if(context instanceof Activity){
            activity = (Activity) context ;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_download_assignment, container, false);

        final ImageButton contents_delete = rootView.findViewById(R.id.btn_contents_assgin_delete);
        // The fragment starts outside delete mode: the shared delete toggle is cleared here and
        // the adapter's selection flag a few lines below.
        DownloadFragment.btn_delete.setChecked(false);
        layout_assign = rootView.findViewById(R.id.layout_assgin);
        noSearchLayout = rootView.findViewById(R.id.no_search_assign_layout);
        noContentLayout = rootView.findViewById(R.id.no_assign_layout);
        no_search_text = rootView.findViewById(R.id.no_search_assign_text);
        // On tablets both empty-state messages get larger text.
        if(AShared.getInstance().isTablet){
            TextView no_content_text = rootView.findViewById(R.id.no_assign_text);
            no_content_text.setTextSize(25.0f);
            no_search_text.setTextSize(25.0f);
        }
        // updateList later casts this context to MainActivity, so it must be that activity.
        context = inflater.getContext();
        Down_assignAdapter.mClick = false;
        // Each user gets a separate preferences file, so lists of different users never mix.
        pref = activity.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        try{
            // The shared list is rebuilt from scratch. An exception anywhere below is caught by
            // the outer handler, which keeps the entries added before it and skips the rest.
            AShared.getInstance().assignmentContents.clear();
            if(!pref.getString("AssignCode","").equals("")) {
                // Each entry is <code>_<TrecommendCd>. For example, entry 1024_7 gives code 1024,
                // and its fields are read from key assign_1024_7.
                final String[] assignCode = pref.getString("AssignCode","").split(",");
                for (int j = 0; j < assignCode.length; j++) {
                    final HashMap<String, Object> assign = new HashMap<String, Object>();
                    String code = assignCode[j].split("_")[0];
                    String assignText = pref.getString("assign_" + assignCode[j],"");
                    // Entries with no stored record are skipped without an error.
                    if (assignText == null || assignText.equals("")){

                    }else {
                        // A record must have at least 17 fields, indices 0 to 16. A shorter one
                        // throws at the first missing index outside the inner try blocks, and the
                        // outer catch then stops parsing the remaining entries.
                        String[] temp = assignText.split(",/");
                        assign.put("code", code);
                        assign.put("title", temp[0]);
                        try {
                            assign.put("level", temp[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        assign.put("grl", temp[2]);
                        assign.put("genre", temp[3]);
                        assign.put("star_avg_count", temp[4]);
                        assign.put("parent_thema", temp[5]);
                        assign.put("img_path", temp[6]);
                        assign.put("mp3", temp[7]);
                        assign.put("recxile", temp[8]);
                        try {
                            assign.put("regDate", temp[9]);
                            assign.put("update_date", temp[10]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        assign.put("sl_cd", temp[11]);
                        assign.put("TrecommendCd", temp[12]);
                        assign.put("foldercode",temp[13]);
                        assign.put("folderName",temp[14]);
                        assign.put("startDate",temp[15]);
                        assign.put("endDate",temp[16]);
                        // A 17-field record lacks the three quiz flags. The defaults Y, N and N
                        // are used and appended to the stored record, making it 20 fields.
                        // ContentsUpdateCheckAsyncTask needs those fields when it rewrites indices
                        // 0 to 18.
                        if(temp.length == 17){
                            assign.put("has_quiz","Y");
                            assign.put("has_activities","N");
                            assign.put("sQuizCommentYn","N");
                            String assignTemp = pref.getString("assign_" + assign.get("code") + "_" + assign.get("TrecommendCd"), "");
                            editor.putString("assign_" + assign.get("code") + "_" + assign.get("TrecommendCd"), assignTemp + ",/" + assign.get("has_quiz") + ",/" + assign.get("has_activities") + ",/" + assign.get("sQuizCommentYn"));
                            editor.commit();
                        }else if(temp.length > 17){
                            assign.put("has_quiz",temp[17]);
                            assign.put("has_activities",temp[18]);
                            assign.put("sQuizCommentYn",temp[19]);
                        }
                        assign.put("highlights", "");
                        // Several constructor slots repeat a value (level, parent_thema, regDate
                        // and title each appear twice) and others get empty strings. The argument
                        // order must match the AssginContent constructor exactly.
                        AssginContent bookContents = new AssginContent((String) assign.get("code"),(String) assign.get("level"),(String) assign.get("level"),"",
                                (String) assign.get("img_path"), (String) assign.get("parent_thema"),(String) assign.get("title"), (String) assign.get("grl"),
                                (String) assign.get("recxile"), (String) assign.get("parent_thema"), (String) assign.get("genre"), (String) assign.get("mp3"), "", (String) assign.get("regDate"), "",
                                (String) assign.get("TrecommendCd"), (String) assign.get("regDate"), "","","","","", (String) assign.get("title"),"", (String) assign.get("update_date"),(String) assign.get("sl_cd"),
                                (String) assign.get("folderName"),(String) assign.get("foldercode"),(String) assign.get("startDate"),(String) assign.get("endDate"),(String) assign.get("has_quiz"),(String) assign.get("has_activities"),(String) assign.get("sQuizCommentYn"));
                        AShared.getInstance().assignmentContents.add(bookContents);
                    }
                }
            }else{
                // 나의 과제한 없습니다.
                noContentLayout.setVisibility(View.VISIBLE);
                layout_assign.setVisibility(View.GONE);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        // A fresh ArrayList is given to the adapter instead of AShared's list. contentsDelete
        // keeps the two in step by removing the same index from each.
        contents = new ArrayList<AssginContent>();
        for (AssginContent content : AShared.getInstance().assignmentContents) {
            contents.add(content);
        }
        listview = rootView.findViewById(R.id.down_assignment_list);
        adapter = new Down_assignAdapter(context,R.layout.item_library_assignment,contents);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // In delete mode (mClick set), the loop counts checked positions from the last row
                // to the first. Each pass updates the delete button, so after the final pass it is
                // visible only if at least one row is checked. An empty list runs no pass and
                // leaves the button unchanged.
                SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                int count = adapter.getCount();

                if (Down_assignAdapter.mClick) {
                    int checkedCount = 0;
                    for (int i = count - 1; i >= 0; i--) {
                        if (checkedItems.get(i)) {
                            checkedCount++;

                        }
                        if (checkedCount == 0) {
                            contents_delete.setVisibility(View.INVISIBLE);
                        }else {
                            contents_delete.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // A book opens only outside delete mode and when no earlier tap is still pending.
                // listClick is the shared guard that every result path clears.
                if(!DownloadFragment.btn_delete.isChecked() && !DownloadFragment.listClick){

                    DownloadFragment.listClick = true;
                    // The dialog cannot be cancelled, so the user waits for a result path or the
                    // fallback below.
                    mLoadingDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.alert_title_waiting), true, true);
                    mLoadingDialog.setCancelable(false);
                    try {

                        AssginContent content = adapter.getItem(position);
                        // Sync data is stored per title under <title>sync. An empty value means
                        // the title was never synced.
                        String sync = pref.getString(content.getTitle()+"sync", "");
                        // A network check of 0 is treated as offline, as in contentsDelete.
                        // Offline, the book opens only if sync data exists; otherwise the guard
                        // and dialog are released here.
                        if(AShared.getInstance().getNetWorkCheck() == 0){
                            if (sync.equals("")) {
                                Toast.makeText(context, getResources().getString(R.string.down_syncCheck_network)
                                        , Toast.LENGTH_SHORT).show();
                                mLoadingDialog.dismiss();
                                DownloadFragment.listClick = false;
                            }else{
                                itemClicked(view,position);
                            }

                        }else{
                            if(sync.equals("")){
                                Toast.makeText(context, getResources().getString(R.string.down_syncCheck)
                                        , Toast.LENGTH_SHORT).show();
                                // Online without sync data, a sync of the book is started by code.
                                // A non-numeric code throws here, which skips the update check and
                                // leaves the dialog to the fallback.
                                new SyncAsyncTask(MainActivity.context,"Read",content.getTitle()).execute(Integer.parseInt(content.getCode()));
                            }
                            // The array (content, view, position) is read back by index: 0 in
                            // doInBackground, 1 and 2 in onPostExecute, and 2 in the delete alert.
                            new ContentsUpdateCheckAsyncTask().execute(content,view,position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Fallback after 10 seconds: close this tap's dialog and free listClick if no
                    // result path has done so. listClick is cleared only when that dialog was still
                    // showing, so a later tap's wait is left alone.
                    final ProgressDialog loadingDialog = mLoadingDialog;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()){
                                loadingDialog.dismiss();
                                if (DownloadFragment.listClick) {
                                    DownloadFragment.listClick = false;
                                }
                            }
                            // The list is redrawn whether or not the dialog was still showing.
                            adapter.notifyDataSetChanged();
                        }
                    }, 10000);
                }
            }
        });
        // Turning the toggle on enters delete mode with no rows checked. Turning it off leaves
        // delete mode, unchecks every row and hides the delete button.
        DownloadFragment.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DownloadFragment.btn_delete.isChecked()){
                    listview.clearChoices();
                    DownloadFragment.btn_delete.setTextOn(activity.getResources().getString(R.string.down_layout_cancel));
                    toggleCheckBox(true);
                }else{

                    DownloadFragment.btn_delete.setTextOff("");
                    toggleCheckBox(false);
                    int count = adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        listview.setItemChecked(i, false);
                    }
                    contents_delete.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Deleting the checked rows needs confirmation in a two-button alert.
        contents_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ccAlertTwo = new CCAlertTwo(context,
                        getResources().getString(R.string.down_delete_title),
                        getResources().getString(R.string.down_delete_sub), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                        int count = adapter.getCount();
                        ArrayList<Integer> positions = new ArrayList<Integer>();

                        // Positions are collected from the last row down, so contentsDelete
                        // removes higher indexes first and lower ones keep their place. With rows
                        // 1 and 3 checked, removing 3 and then 1 hits the intended items, whereas
                        // removing 1 first would shift the old row 3 to index 2.
                        for (int i = count - 1; i >= 0; i--) {

                            if (checkedItems.get(i)) {
                               positions.add(i);
                            }
                        }


                        // After deleting, delete mode is fully reset: choices cleared, toggle off,
                        // checkboxes hidden and the delete button hidden.
                        contentsDelete(positions);
                        listview.clearChoices();
                        DownloadFragment.btn_delete.setTextOff("");
                        DownloadFragment.btn_delete.setChecked(false);
                        toggleCheckBox(false);
                        contents_delete.setVisibility(View.INVISIBLE);
                        adapter.notifyDataSetChanged();
                        // A list emptied by deletion is replaced by the no-assignment layout.
                        if(listview.getAdapter().getCount() == 0){
                            noContentLayout.setVisibility(View.VISIBLE);
                            layout_assign.setVisibility(View.GONE);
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
            }
        });
        // Replaces DownloadFragment's shared search listener with one that filters this list.
        DownloadFragment.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text clears the filter. If the list is still empty without a filter, the
                // no-assignment layout shows and the no-results one is hidden.
                if (TextUtils.isEmpty(newText)) {
                    adapter.getFilter().filter("");
                    listview.clearTextFilter();
                    if(listview.getAdapter().getCount() == 0){
                        noContentLayout.setVisibility(View.VISIBLE);
                        layout_assign.setVisibility(View.GONE);
                        noSearchLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A query over 50 characters is cut to its first 50 without submitting, and no
                    // filter is applied in this call. The new warning replaces any earlier one.
                    if(newText.length() > 50){
                        DownloadFragment.searchView.setQuery(newText.substring(0,50),false);
                        if(searchToast!=null){
                            searchToast.cancel();
                        }
                        searchToast = Toast.makeText(MainActivity.context,getResources().getString(R.string.down_search),Toast.LENGTH_SHORT);
                        searchToast.show();
                    }else{
                        adapter.getFilter().filter(newText);
                    }
                    // A non-empty query with no visible rows shows the no-results layout.
                    if(listview.getAdapter().getCount() == 0){
                        noContentLayout.setVisibility(View.INVISIBLE);
                        layout_assign.setVisibility(View.GONE);
                        noSearchLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true marks the text change as handled.
                return true;
            }
        });

        return rootView;
    }

    /**
     * Opens a downloaded assignment when its audio file is in the cache, or else offers to
     * download it again. It is called from a tap when offline with sync data, and from
     * ContentsUpdateCheckAsyncTask.onPostExecute after a passing update check.
     */
    public void itemClicked(View view, int position) {
        AssginContent content = adapter.getItem(position);
        String selectedTitle = content.getTitle();
        // Book files live under the cache directory at Highlights/Assignment/<title>, so the
        // folder is named by the title, not the code.
        String selectedFilePath = (MainActivity.activity.getCacheDir().getAbsolutePath()) + "/Highlights/Assignment/" + selectedTitle;
        String mp3path = (MainActivity.activity.getCacheDir().getAbsolutePath()) + "/Highlights/Assignment/" + selectedTitle + "/" + content.getMp3();
        // The current book's code, assignment code and quiz flags are published through
        // HighlightsUtils statics.
        HighlightsUtils.project_sn = content.getCode() + "";
        HighlightsUtils.TrecommendCd = content.getTrecommendCd();
        // A user-level quiz_yn of N turns the quiz off for every assignment. Otherwise the
        // assignment's own flag applies, and a missing preference counts as Y.
        if (pref.getString("quiz_yn", "Y").equals("N")) {
            HighlightsUtils.assignHasQuiz = "N";
        } else {
            HighlightsUtils.assignHasQuiz = content.getHas_quiz();
        }
        HighlightsUtils.sQuizCommentYn = content.getSQuizCommentYn();

        File mp3File = new File(mp3path); //다운로드 파일이 있는지 확인

        // Whether this mp3 exists decides between opening the book and offering a new download.
        if (mp3File.exists()) {
            // 내부 데이터에 저장
            SharedPreferences.Editor editor = pref.edit();
            // The saved reading state is the title, the folder path and an mp3 name built as
            // <title>.mp3, which can differ from the content's own mp3 name checked above.
            editor.putString("title", selectedTitle);
            editor.putString("filePath", selectedFilePath);
            String mp3Name = selectedTitle + ".mp3";
            editor.putString("mp3", mp3Name);
            editor.commit();
            String sync = pref.getString(selectedTitle+"sync", "");
            JSONObject syncJson = null;
            try {
                // The "info" lookup only checks the data. If it throws, syncJson still holds the
                // parsed object. If parsing fails, for example on an empty sync, syncJson stays null
                // and null is passed on.
                syncJson = new JSONObject(sync);
                syncJson.getJSONArray("info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Subtitles and folder are both set before onReading is called.
            AShared.getInstance().setSubtitles(syncJson);
            AShared.getInstance().setFileDir(selectedFilePath);
            AShared.getInstance().onReading();
        } else {
                // With no file, no reading starts, so the guard and dialog are released here.
                if (DownloadFragment.listClick) {
                    DownloadFragment.listClick = false;
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();

                }
            final String bookCode = String.valueOf(content.getCode());
            final String sTRecommendedCd = String.valueOf(content.getTrecommendCd());
            final Handler handler = new Handler(Looper.getMainLooper());
            // The alert is posted to the main looper with zero delay, so it is shown from the main
            // thread once the current work returns.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ccAlertOne= new CCAlertOne(context, getResources().getString(R.string.bookdown_fail_new), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming requests the assignment again by book code and assignment
                            // code.
                            new SaveAssignContentInfoAsyncTask(context).execute(bookCode, sTRecommendedCd);
                            adapter.notifyDataSetChanged();
                            ccAlertOne.dismiss();
                        }
                    });
                    ccAlertOne.show();
                }

            },0);

        }
    }

    /**
     * Removes the assignments at the given adapter positions from preferences and both lists, and
     * appends a delete record for each to the stored log. The cached folder is deleted when no
     * remaining entry uses the same book code, and the log is uploaded when online. positions must
     * be in descending order, since each removal shifts later indexes.
     */
    public void contentsDelete(ArrayList<Integer> positions) {

        // This local pref hides the static field but opens the same per-user file.
        SharedPreferences pref = context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String memberCode = pref.getString("memberCode","");
        // The device's ANDROID_ID is sent as the token.
        String token = Settings.Secure.getString(MainActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String ID = pref.getString("ID","");
        JSONObject jsonRecodes = new JSONObject();
        JSONObject jsonRecode = new JSONObject();
        JSONArray items = new JSONArray();
        String entryCode = "";
        // One date stamp is shared by every record in this call.
        String todayDate = AShared.getInstance().getTodayDate();
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.get(i);
            AssginContent content = adapter.getItem(position);
            JSONObject deleteRecode = null;
            // The stored log is read again on each pass, so records committed in earlier passes
            // are kept and the new one is appended after them.
            String deleteText = pref.getString("book_deleteRecode","");
            try {
                if(!deleteText.equals("")){
                    deleteRecode = new JSONObject(deleteText);
                }
                // 내부 내부파일 클리어
                editor.putString("AssignCode",("," + pref.getString("AssignCode", "")).replace(","+content.getCode()+"_"+content.getTrecommendCd()+",", ",").substring(1)); // 키, 밸류
                // Saves the AssignCode edit made on the line before. A comma is prepended so
                // entries are comma-bounded, the entry with its surrounding commas becomes a
                // single comma, and the lead comma is dropped. For 12_A,34_B, removing 12_A goes
                // ,12_A,34_B to ,34_B to 34_B.
                editor.commit();
                // The entry's field record is removed as well.
                editor.remove("assign_" + content.getCode() + "_" + content.getTrecommendCd());

                editor.commit();
                // The same index is removed from AShared's list and the adapter's list, which
                // relies on both holding the same order.
                AShared.getInstance().assignmentContents.remove(position);

                Down_assginmentFragment.contents.remove(position);
                // 삭제할 Path
                String title = content.getTitle();
                String selectedFilePath = (MainActivity.activity.getCacheDir().getAbsolutePath()) + "/Highlights/Assignment/"+title;

                // content_type 1, reading_type 2 and action_type delete are fixed values sent with
                // each record.
                jsonRecode.put("mu_cd",memberCode);
                jsonRecode.put("token",token);
                jsonRecode.put("project_sn",content.getCode());
                jsonRecode.put("content_type","1");
                // As in the tap handler, 0 means offline.
                if(AShared.getInstance().getNetWorkCheck() != 0){
                    jsonRecode.put("network_state","online");
                }else{
                    jsonRecode.put("network_state","offline");
                }
                jsonRecode.put("reading_type","2");
                jsonRecode.put("t_recommend_cd",content.getTrecommendCd());
                jsonRecode.put("action_type","delete");
                jsonRecode.put("reg_date",todayDate);

                // With no stored log the record starts a new items array; otherwise it is appended
                // to the stored item array.
                if(deleteText.equals("")){
                    items.put(jsonRecode);
                }else{
                    items = deleteRecode.getJSONArray("item");
                    items.put(jsonRecode);
                }
                // The whole log is rewritten under book_deleteRecode with type BookDownloadLog and
                // the user ID.
                jsonRecodes.put("recode_type","BookDownloadLog");
                jsonRecodes.put("id",ID);
                jsonRecodes.put("item",items);
                editor.putString("book_deleteRecode", jsonRecodes.toString());
                editor.commit();


                // Cached files can be shared by entries with the same book code, so the folder is
                // deleted only when no remaining AssignCode entry (read through AShared's getPref)
                // has this code. An empty list splits into one empty entry, which never matches,
                // so the folder is deleted.
                String[] assignCode =AShared.getInstance().getPref().getString("AssignCode", "").split(",");
                for(int j=0; j<assignCode.length; j++){
                    entryCode = assignCode[j].split("_")[0];
                    if(entryCode.equals(content.getCode())){
                        break;
                    }else if(j == (assignCode.length-1)){
                        // 파일 삭제
                        AShared.getInstance().DeleteDirectory(selectedFilePath);
                    }
                }

            } catch (Exception e) {
                // An exception skips the rest of this position's steps, and later positions still
                // run.
                e.printStackTrace();

            }

        }
        // Online, the whole accumulated log is sent, not only this call's records.
        if(AShared.getInstance().getNetWorkCheck() != 0) {
            String postString = pref.getString("book_deleteRecode","");
            if (!postString.equals("")) {
                DeleteLogAsyncTask deleteLogAsyncTask = new DeleteLogAsyncTask();
                deleteLogAsyncTask.execute(postString);
            }
        }

    }

    /**
     * Rebuilds the list from preferences on the UI thread, so it can be called from any thread.
     * context must be the MainActivity stored by onCreateView and the static widgets must exist,
     * so onCreateView has to have run first.
     */
    public static void updateList(){

        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    AShared.getInstance().assignmentContents.clear();
                    if(!pref.getString("AssignCode","").equals("")) {
                        // When entries exist, the list layout is made visible again and the empty
                        // layout hidden.
                        noContentLayout.setVisibility(View.INVISIBLE);
                        layout_assign.setVisibility(View.VISIBLE);
                        final String[] assignCode = pref.getString("AssignCode","").split(",");
                        for (int j = 0; j < assignCode.length; j++) {
                            final HashMap<String, Object> assign = new HashMap<String, Object>();
                            String code = assignCode[j].split("_")[0];
                            String assignText = pref.getString("assign_" + assignCode[j],"");
                            if (assignText == null || assignText.equals("")){

                            }else {
                                String[] temp = assignText.split(",/");
                                assign.put("code", code);
                                assign.put("title", temp[0]);
                                try {
                                    assign.put("level", temp[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                assign.put("grl", temp[2]);
                                assign.put("genre", temp[3]);
                                assign.put("star_avg_count", temp[4]);
                                assign.put("parent_thema", temp[5]);
                                assign.put("img_path", temp[6]);
                                assign.put("mp3", temp[7]);
                                assign.put("recxile", temp[8]);
                                try {
                                    assign.put("regDate", temp[9]);
                                    assign.put("update_date", temp[10]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                assign.put("sl_cd", temp[11]);
                                assign.put("TrecommendCd", temp[12]);
                                assign.put("foldercode",temp[13]);
                                assign.put("folderName",temp[14]);
                                assign.put("startDate",temp[15]);
                                assign.put("endDate",temp[16]);
                                // 17-field records get the default flags here but, unlike in
                                // onCreateView, are not written back to preferences.
                                if(temp.length == 17){
                                    assign.put("has_quiz","Y");
                                    assign.put("has_activities","N");
                                    assign.put("sQuizCommentYn","N");
                                }else if(temp.length > 17){
                                    assign.put("has_quiz",temp[17]);
                                    assign.put("has_activities",temp[18]);
                                    assign.put("sQuizCommentYn",temp[19]);
                                }
                                assign.put("highlights", "");
                                AssginContent bookContents = new AssginContent((String) assign.get("code"),(String) assign.get("level"),(String) assign.get("level"),"",
                                        (String) assign.get("img_path"), (String) assign.get("parent_thema"),(String) assign.get("title"), (String) assign.get("grl"),
                                        (String) assign.get("recxile"), (String) assign.get("parent_thema"), (String) assign.get("genre"), (String) assign.get("mp3"), "", (String) assign.get("regDate"), "",
                                        (String) assign.get("TrecommendCd"), (String) assign.get("regDate"), "","","","","", (String) assign.get("title"),"", (String) assign.get("update_date"),(String) assign.get("sl_cd"),
                                        (String) assign.get("folderName"),(String) assign.get("foldercode"),(String) assign.get("startDate"),(String) assign.get("endDate"),(String) assign.get("has_quiz"),(String) assign.get("has_activities"),(String) assign.get("sQuizCommentYn"));
                                AShared.getInstance().assignmentContents.add(bookContents);
                            }
                        }
                    }else{
                        noContentLayout.setVisibility(View.VISIBLE);
                        layout_assign.setVisibility(View.GONE);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
                // contents now points to a new list, which later contentsDelete removals update.
                contents = new ArrayList<AssginContent>();
                for (AssginContent content : AShared.getInstance().assignmentContents) {
                    contents.add(content);
                }
                // A new adapter replaces the old one, so any active search filter no longer
                // applies to the shown rows.
                adapter = new Down_assignAdapter(context,R.layout.item_library_assignment,contents);
                listview.setAdapter(adapter);

            }
        });

    }

    /**
     * Sets the adapter's selection flag, which onItemClick also reads, and redraws the rows so
     * they follow it.
     */
    public static void toggleCheckBox(boolean check) {

        Down_assignAdapter.mClick = check;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Clears the tap guard whenever the fragment resumes, so a guard left set by a flow that
        // never cleared it does not block later taps.
        if (DownloadFragment.listClick) {
            DownloadFragment.listClick = false;
        }
        super.onResume();
    }
    /**
     * Asks the server whether the tapped assignment is current, then either returns its params so
     * the book opens, or returns null after releasing the wait and posting an alert. As an inner
     * class it uses the fragment's jsonParser, alerts and contentsDelete.
     */
    public class ContentsUpdateCheckAsyncTask extends AsyncTask<Object, Void, Object[]> {


        @Override
        protected Object[] doInBackground(Object[] params) {
            AssginContent content = (AssginContent) params[0];
            SharedPreferences pref = AShared.getInstance().getPref();
            // ID falls back to none when absent.
            String ID = pref.getString("ID", "none");
            pref.getString("memberCode","");
            Map<String, String> bookPreference = new HashMap<String, String>();
            JSONObject json = new JSONObject();
            try {
                json.put("project_sn", content.getCode());
                json.put("update_date", content.getUpdate_date());
                json.put("id", ID);
                json.put("TrecommendCd",content.getTrecommendCd());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request JSON is passed through Security.encrypt and sent as the value of key
            // highlights.
            bookPreference.put("highlights", Security.encrypt(json.toString(), "AES_KEY_16_CHARS"));
            // This runs on the background thread. A null result throws on toString below and ends
            // in the catch, which returns null.
            JSONObject result = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "bookupdatecheck", "POST",bookPreference);
            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                String info = jsonObject.getString("info");
                // sQuizCommentYn falls back to N when the response lacks it, and is set on the
                // content object before any info branch runs.
                String SQuizCommentYn = jsonObject.optString("sQuizCommentYn","N");
                content.setSQuizCommentYn(SQuizCommentYn);
                SharedPreferences.Editor editor = pref.edit();
                // Rebuilds the stored record with fields 0 to 18 kept and field 19 replaced by the
                // server's flag. A record with fewer than 19 fields throws here, which skips every
                // branch below and returns null.
                String[] temp = pref.getString("assign_" + content.getCode() + "_" + content.getTrecommendCd(), "").split(",/");
                editor.putString("assign_" + content.getCode() + "_" + content.getTrecommendCd(),
                        temp[0] + ",/" + temp[1] + ",/" + temp[2] + ",/" + temp[3] + ",/" + temp[4] + ",/" + temp[5] + ",/" + temp[6]
                                + ",/" + temp[7] + ",/" + temp[8] + ",/" + temp[9] + ",/" + temp[10] + ",/" + temp[11] + ",/"
                                + temp[12] + ",/" + temp[13] + ",/" + temp[14] + ",/" + temp[15] + ",/" + temp[16] + ",/" + temp[17]
                                + ",/" + temp[18] + ",/" + SQuizCommentYn);
                editor.commit();

                // "Y" means up to date. The book opens only if the quiz folder exists and a
                // quiz_<code> entry is stored. Otherwise it prompts to download the quiz.
                if(info.equals("Y")) {
                    String checkDir = MainActivity.context.getCacheDir().getAbsolutePath()
                            + "/Highlights/Assignment/"
                            + content.getTitle() + "/quiz";
                    // The quiz data is keyed by book code alone, while the quiz folder is found
                    // through the title.
                    String quizData = AShared.getInstance().getPref().getString("quiz_" + content.getCode(), "");
                    if (new File(checkDir).isDirectory() && !quizData.equals("")) {
                        return params;
                    } else {
                        // Each failing branch releases the guard and dialog itself, because
                        // onPostExecute only redraws the list on null.
                        if (DownloadFragment.listClick) {
                            DownloadFragment.listClick = false;
                        }
                        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        final String bookCode = String.valueOf(content.getCode());
                        final String sTRecommendedCd = String.valueOf(content.getTrecommendCd());
                        // doInBackground runs off the main thread, so the alert is posted to the
                        // main looper.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.quiz_not_exist), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        new SaveAssignContentInfoAsyncTask(context).execute(bookCode, sTRecommendedCd);
                                        adapter.notifyDataSetChanged();
                                        ccAlertOne.dismiss();
                                    }
                                });
                                ccAlertOne.show();
                            }

                        }, 0);
                        return null;
                    }
                }else if(info.equals("N")){
                    // For N, the alert offers a new download of this assignment.
                    if (DownloadFragment.listClick) {
                        DownloadFragment.listClick = false;
                    }
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        mLoadingDialog.dismiss();
                    }
                    final String bookCode = String.valueOf(content.getCode());
                    final String sTRecommendedCd = String.valueOf(content.getTrecommendCd());
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.down_updatecheck_re_down), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new SaveAssignContentInfoAsyncTask(context).execute(bookCode,sTRecommendedCd);
                                    adapter.notifyDataSetChanged();
                                    ccAlertOne.dismiss();
                                }
                            });
                            ccAlertOne.show();
                        }

                    },0);
                    return null;
                }else if(info.equals("D")){
                    if (DownloadFragment.listClick) {
                        DownloadFragment.listClick = false;
                    }
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        mLoadingDialog.dismiss();
                    }
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.down_updatecheck_delete), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<Integer> positions = new ArrayList<Integer>();
                                    int position = (int) params[2];
                                    positions.add(position);
                                    contentsDelete(positions);
                                    adapter.notifyDataSetChanged();
                                    ccAlertOne.dismiss();
                                }
                            });
                            ccAlertOne.show();
                        }

                    },0);
                    return null;
                }else {
                    // Any other info value returns null and leaves the guard and dialog to the
                    // ten-second fallback or onResume.
                    return null;
                }
            } catch (Exception e) {
                // The catch path likewise returns null without touching the guard or dialog.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object[] obj) {
            // A non-null result means the check passed, so the book opens on the main thread with
            // the original view and position. Null only redraws the list.
            if(obj != null){
                View view = (View) obj[1];
                int position = (int) obj[2];
                itemClicked(view,position);
            }else{
                adapter.notifyDataSetChanged();
            }
        }
    }
}
