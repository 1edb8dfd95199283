/*
 * Lists the downloaded books saved in the user's SharedPreferences and handles opening, deleting
 * and searching them. onCreateView rebuilds the shared AShared mainContents list from the
 * comma-separated "bookcode" key and each code's stored record. It copies that list into the
 * static contents list behind Down_booksAdapter and wires up the list, DownloadFragment's delete
 * toggle and search view, and the delete button. A tap locks further taps with
 * DownloadFragment.listClick and shows mLoadingDialog; online, ContentsUpdateCheckAsyncTask then
 * either opens the book through itemClicked or shows an alert and releases the lock.
 * contentsDelete removes books from preferences, both lists and disk and records a delete log; the
 * static updateList and toggleCheckBox use fields that only onCreateView sets, so they need a
 * created view first.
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
import com.quavevik.highlightslibrarychina.adapter.Down_booksAdapter;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.Content;
import com.quavevik.highlightslibrarychina.component.DeleteLogAsyncTask;
import com.quavevik.highlightslibrarychina.component.SaveContentInfoAsyncTask;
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

public class Down_booksFragment extends Fragment {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * These static views, adapter, list and preferences are assigned in onCreateView and reused by
     * the static updateList and toggleCheckBox and by the async task, so they always refer to the
     * most recently created view.
     */
    public static ListView listview;
    static public Down_booksAdapter adapter;
    static public ArrayList<Content> contents;
    public static SharedPreferences pref;
    /**
     * Holds the dialog of the latest tap; itemClicked and the update-check task dismiss it through
     * this field, while the 10-second timer uses its own captured copy.
     */
    public static ProgressDialog mLoadingDialog;
    private JSONParser jsonParser = new JSONParser();

    private CCAlertTwo ccAlertTwo;
    private CCAlertOne ccAlertOne;
    public static LinearLayout noSearchLayout;
    public static LinearLayout noContentLayout;
    public static RelativeLayout layout_book;
    Toast searchToast;
    public static TextView no_search_text;
    /**
     * Set from the inflater in onCreateView; updateList casts it to MainActivity to reach
     * runOnUiThread, so the fragment must be hosted by MainActivity.
     */
    public static Context context;
    private Activity activity;

    /**
     * Takes no arguments because the fragment reads everything it needs from AShared and
     * preferences when its view is created.
     */
    public static Down_booksFragment newInstance() {
        Down_booksFragment fragment = new Down_booksFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // activity stays null if the context is not an Activity, and onCreateView would then throw
        // when it reads preferences and later when it builds dialogs.
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_books, container, false);
        final ImageButton contents_delete = view.findViewById(R.id.btn_contents_delete);

        // Resets the shared delete toggle so a freshly created list always starts outside delete
        // mode.
        DownloadFragment.btn_delete.setChecked(false);

        layout_book = view.findViewById(R.id.layout_book);
        noSearchLayout = view.findViewById(R.id.no_search_book_layout);
        noContentLayout = view.findViewById(R.id.no_book_layout);
        no_search_text = view.findViewById(R.id.no_search_book_text);
        if(AShared.getInstance().isTablet){
            TextView noContentText = view.findViewById(R.id.no_book_text);
            noContentText.setTextSize(25);
            no_search_text.setTextSize(25);
        }
        context = inflater.getContext();

        // mClick is the adapter's delete-mode flag; false hides the item checkboxes, the same flag
        // that toggleCheckBox sets.
        Down_booksAdapter.mClick = false;

        // The preferences file is named by the user ID, so each user's list of downloaded books is
        // kept apart.
        pref = activity.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);

        try {
            // mainContents is cleared first so rebuilding does not duplicate entries; with an
            // empty "bookcode" it stays empty and the no-content layout is shown instead of the
            // list.
            AShared.getInstance().mainContents.clear();
            if (!pref.getString("bookcode", "").equals("")) {
                // Example: a "bookcode" of "12,34" gives the codes "12" and "34", and each code is
                // then read as its own preference key; a code with no stored record is skipped.
                String[] codes = pref.getString("bookcode", "").split(",");
                for (int i = 0; i < codes.length; i++) {
                    HashMap<String, String> book = new HashMap<String, String>();
                    String save = pref.getString(codes[i], "");
                    if (save != null && !save.equals("")) {
                        // Each code's value is one record with fields separated by ",/". Fields 0
                        // to 6 and 8 to 13 are read here. A record with fewer than 14 fields
                        // throws at an unguarded index, and the outer catch then stops loading the
                        // codes that follow.
                        String[] value = save.split(",/");

                        book.put("code", codes[i]);
                        book.put("title", value[0]);

                        try {
                            book.put("level", value[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        book.put("grl", value[2]);
                        book.put("genre", value[3]);
                        book.put("star_avg_count", value[4]);
                        book.put("parent_thema", value[5]);
                        book.put("img_path", value[6]);
                        // Field 7 is never read; the mp3 name comes from field 8 and the mp4 value
                        // from field 9.
                        book.put("mp3", value[8]);
                        book.put("mp4", value[9]);
                        book.put("recxile", value[10]);

                        try {
                            book.put("regDate", value[11]);
                            book.put("update_date", value[12]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        book.put("subsetCode", value[13]);
                        book.put("highlights", "");

                        // The argument order must match Content's constructor: level and title are
                        // each passed twice, and the ten empty strings fill fields that a stored
                        // record does not carry.
                        Content content = new Content(
                                book.get("code"),
                                book.get("level"),
                                book.get("level"),
                                book.get("star_avg_count"),
                                book.get("img_path"),
                                book.get("title"),
                                book.get("title"),
                                book.get("grl"),
                                book.get("recxile"),
                                book.get("parent_thema"),
                                book.get("genre"),
                                book.get("mp3"),
                                book.get("mp4"),
                                book.get("regDate"),
                                "", "", "", "", "", "", "", "", "", "",
                                book.get("update_date"),
                                book.get("subsetCode"));

                        AShared.getInstance().mainContents.add(content);
                    }
                }
            } else {
                noContentLayout.setVisibility(View.VISIBLE);
                layout_book.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        //콘텐츠 리스트
        contents = new ArrayList<Content>();

        // The adapter gets a separate list rather than mainContents itself; contentsDelete removes
        // the same index from both, so the two must stay in the same order.
        for (Content content : AShared.getInstance().mainContents) {
            contents.add(content);
        }

        listview = view.findViewById(R.id.down_books_list);
        adapter = new Down_booksAdapter(context, R.layout.item_library, contents);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only counted while the adapter is in delete mode, to decide whether the delete
                // button should be visible.
                SparseBooleanArray itemPos = listview.getCheckedItemPositions();
                int count = adapter.getCount();
                int checkedCount = 0;

                if (Down_booksAdapter.mClick) {
                    // Visibility is reset on every pass, so only the final pass counts. Example:
                    // with three rows and only row 0 checked, passes 2 and 1 hide the button and
                    // pass 0 shows it.
                    for (int i = count - 1; i >= 0; i--) {
                        if (itemPos.get(i)) {
                            checkedCount += 1;
                        }

                        if (checkedCount == 0) {
                            contents_delete.setVisibility(View.INVISIBLE);
                        } else {
                            contents_delete.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // listClick blocks a second tap while a book is loading. It is released by the
                // 10-second timeout, by onResume, by the update-check paths that do not open the
                // book, and by an offline tap on a book without sync data.
                if (!DownloadFragment.btn_delete.isChecked() && !DownloadFragment.listClick) {
                    DownloadFragment.listClick = true;

                    // Made non-cancelable so that only code can close it: a toast branch,
                    // itemClicked, the update check, or the 10-second timer.
                    mLoadingDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.alert_title_waiting), true, true);
                    mLoadingDialog.setCancelable(false);

                    try {
                        Content bookItem = adapter.getItem(position);
                        // Sync data is stored under the book title followed by "sync", the same
                        // key itemClicked reads for subtitles.
                        String book_sync = pref.getString(bookItem.getTitle() + "sync", "");

                        // A network check of 0 is treated as offline. The book can only be opened
                        // from the stored sync data, and without it a toast is shown and the wait
                        // ends.
                        if (AShared.getInstance().getNetWorkCheck() == 0) {
                            if (book_sync.equals("")) {
                                Toast.makeText(context, getResources().getString(R.string.down_syncCheck_network), Toast.LENGTH_SHORT).show();
                                mLoadingDialog.dismiss();
                                DownloadFragment.listClick = false;
                            } else {
                                itemClicked(view, position);
                            }
                        } else {
                            if (book_sync.equals("")) {
                                Toast.makeText(context, getResources().getString(R.string.down_syncCheck), Toast.LENGTH_SHORT).show();
                                // Online with no sync data, a SyncAsyncTask is started to fetch
                                // it, while the update check below still runs for the same tap.
                                SyncAsyncTask syncAsyncTask = new SyncAsyncTask(MainActivity.context, "Read", bookItem.getTitle());
                                syncAsyncTask.execute(Integer.valueOf(bookItem.getCode()));
                            }
                            // The item, view and position go in as the task's Object array;
                            // onPostExecute reads index 1 and 2 to call itemClicked, and the "D"
                            // branch reads index 2.
                            new ContentsUpdateCheckAsyncTask().execute(bookItem, view, position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Safety net: after 10000 ms (10 s), this tap's dialog is dismissed and
                    // listClick released if nothing else has done so.
                    final ProgressDialog loadingDialog = mLoadingDialog;
                    // The Runnable uses the captured dialog, not the static field, so a newer
                    // tap's dialog is not dismissed by an older tap's timer; the adapter is
                    // redrawn in every case.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                if (DownloadFragment.listClick) {
                                    DownloadFragment.listClick = false;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, 10000L);
                }
            }
        });

        //삭제 모드 전환, 취소
        DownloadFragment.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked means entering delete mode: earlier choices are cleared and the
                // checkboxes shown; unchecked leaves it, unchecks every row and hides the delete
                // button.
                if (DownloadFragment.btn_delete.isChecked()) {
                    listview.clearChoices();
                    DownloadFragment.btn_delete.setTextOn(activity.getResources().getString(R.string.down_layout_cancel));
                    toggleCheckBox(true);

                } else {
                    DownloadFragment.btn_delete.setTextOff("");
                    toggleCheckBox(false);

                    int count = adapter.getCount();
                    for (int i = 0; i < count; i++)
                        listview.setItemChecked(i, false);

                    contents_delete.setVisibility(View.INVISIBLE);
                }
            }
        });

        contents_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ccAlertTwo = new CCAlertTwo(context
                        , getResources().getString(R.string.down_delete_title)
                        , getResources().getString(R.string.down_delete_sub)
                        , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Positions are gathered from last to first so that removing by index in
                        // contentsDelete never shifts a row still waiting to be removed. Example:
                        // rows 1 and 3 checked give [3, 1]; removing 3 first leaves row 1 where it
                        // was.
                        SparseBooleanArray itemPos = listview.getCheckedItemPositions();
                        int count = adapter.getCount();
                        ArrayList<Integer> poslist = new ArrayList<Integer>();

                        for (int i = count - 1; i >= 0; i--) {
                            if (itemPos.get(i))
                                poslist.add(i);
                        }
                        contentsDelete(poslist);
                        // After deletion the screen leaves delete mode the same way the toggle
                        // does, and the list is redrawn before the empty check below.
                        listview.clearChoices();
                        DownloadFragment.btn_delete.setTextOff("");
                        DownloadFragment.btn_delete.setChecked(false);
                        toggleCheckBox(false);
                        contents_delete.setVisibility(View.INVISIBLE);
                        adapter.notifyDataSetChanged();

                        // If the deletion removed the last book, the list is swapped for the
                        // no-content layout.
                        if (listview.getAdapter().getCount() == 0) {
                            noContentLayout.setVisibility(View.VISIBLE);
                            layout_book.setVisibility(View.GONE);
                        }

                        ccAlertTwo.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {//no
                        ccAlertTwo.dismiss();
                    }
                });
                ccAlertTwo.show();
            }
        });

        DownloadFragment.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false lets the SearchView handle a submit in its default way;
                        // filtering happens only as the text changes.
                        return false;
                    }

                    // onQueryTextChange메소드는 검색어가 입력될 때마다
                    // 호출된다.
                    @Override
                    public boolean onQueryTextChange(String newText) {

                        // 만약 입력한 문자열이 없다면
                        if (TextUtils.isEmpty(newText)) {
                            // 리스트뷰 초기화
                            adapter.getFilter().filter("");
                            // Clearing the query removes the filter. The list is hidden and the
                            // no-content layout shown only when the list shows no books.
                            listview.clearTextFilter();
                            if (listview.getAdapter().getCount() == 0) {
                                noContentLayout.setVisibility(View.VISIBLE);
                                layout_book.setVisibility(View.GONE);
                                noSearchLayout.setVisibility(View.INVISIBLE);
                            }
                        } else {

                            // Queries longer than 50 characters are cut to 50 and a toast is
                            // shown. setQuery with submit false calls onQueryTextChange again with
                            // the 50-character text, which then filters. Example: a 51-character
                            // entry becomes its first 50 characters.
                            if ( newText.length() > 50 ) {
                                DownloadFragment.searchView.setQuery(newText.substring(0, 50), false);
                                // The previous toast is cancelled so repeated over-long input does
                                // not stack toasts.
                                if ( searchToast != null ) {
                                    searchToast.cancel();
                                }

                                searchToast = Toast.makeText(MainActivity.context, getResources().getString( R.string.down_search), Toast.LENGTH_SHORT);
                                searchToast.show();
                            } else {
                                adapter.getFilter().filter(newText);
                            }

                            // When nothing matches, the list and the no-content layout are hidden
                            // and the no-search layout shown.
                            if (listview.getAdapter().getCount() == 0) {
                                noContentLayout.setVisibility(View.INVISIBLE);
                                layout_book.setVisibility(View.GONE);
                                noSearchLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        // Returning true marks the text change as handled here.
                        return true;
                    }

                }

        );   // onQueryTextListener


        return view;
    }//onCrateView


    /**
     * Opens a book only when its mp3 is in the cache directory; otherwise it shows an alert
     * offering to download it again. Example: a title "Frog" with mp3 "a.mp3" is checked at
     * cacheDir + "/Highlights/Frog/a.mp3".
     */
    public void itemClicked(View view, int position) {
        Content itemValue = adapter.getItem(position);
        String select_book = itemValue.getTitle();
        String mp3Name = itemValue.getMp3();
        File mp3 = null;
        String filePath = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/" + select_book;
        String mp3Path = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/" + select_book + "/" + mp3Name;
        // These static values are set here for the reading screen; the quiz flag defaults to "Y"
        // when "quiz_yn" is not stored, and the quiz-comment flag is always "N".
        HighlightsUtils.project_sn = "" + itemValue.getCode();
        HighlightsUtils.TrecommendCd = "";

        HighlightsUtils.assignHasQuiz = pref.getString("quiz_yn", "Y");
        HighlightsUtils.sQuizCommentYn = "N";

        mp3 = new File(mp3Path);

        if (mp3.exists()) {
            // The saved "mp3" value is the title plus ".mp3", not the mp3 name whose file was just
            // checked.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("title", select_book);
            editor.putString("filePath", filePath);
            editor.putString("mp3", select_book + ".mp3");
            editor.commit();
            String info = pref.getString(select_book + "sync", "");

            JSONObject jObj = null;

            // If the sync text is empty or not JSON, jObj stays null and null is passed to
            // setSubtitles. getJSONArray only checks that "info" exists; its result is discarded,
            // and jObj is passed on even when "info" is missing.
            try {
                jObj = new JSONObject(info);
                jObj.getJSONArray("info");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AShared.getInstance().setSubtitles(jObj);
            AShared.getInstance().setFileDir(filePath);
            AShared.getInstance().onReading();

        } else {
            // The waiting dialog is closed before the alert so the two are not shown together.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            // Copied into finals so the Runnable and the click listener can use them after this
            // method returns.
            final String bookCode = String.valueOf(itemValue.getCode());
            final String level = itemValue.getLevel();
            Handler mHandler = new Handler(Looper.getMainLooper());
            // Posting to the main looper with a delay of 0 builds and shows the alert on the UI
            // thread after the current work ends.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.bookdown_fail_new)
                            , new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Confirming starts SaveContentInfoAsyncTask with the book code and
                            // level.
                            SaveContentInfoAsyncTask saveTask = new SaveContentInfoAsyncTask(context);
                            saveTask.execute(bookCode, level);
                            adapter.notifyDataSetChanged();
                            ccAlertOne.dismiss();
                        }
                    });
                    ccAlertOne.show();
                }
            }, 0);
        }
    }

    //delete book item
    public void contentsDelete(ArrayList<Integer> list) {
        // Expects positions in descending order, as the delete button and the "D" update path
        // supply them, since each position is removed from both lists by index.
        SharedPreferences pref = context.getSharedPreferences(AShared.getInstance().userId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String memberCode = pref.getString("memberCode", "");
        // The token logged with each deletion is the device's ANDROID_ID.
        String token = Settings.Secure.getString(MainActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String memberId = pref.getString("ID", "");

        String logDate = AShared.getInstance().getTodayDate();
        JSONObject jobj = new JSONObject();
        JSONObject jdata = new JSONObject();
        JSONArray jarray = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            int pos = list.get(i).intValue();
            Content content = adapter.getItem(pos);
            // The stored log is read again on every pass; because each pass commits its changes,
            // the next pass appends to the updated log.
            String strJson = pref.getString("book_deleteRecode", "");
            JSONObject obj;

            try {
                obj = null;

                if (!strJson.equals("")) {
                    obj = new JSONObject(strJson);
                }

                // The code is removed from the comma list by wrapping the list in commas. Example:
                // deleting 12 from "12,34,56" gives ",12,34,56", then ",34,56", and substring(1)
                // leaves "34,56".
                editor.putString("bookcode", ("," + pref.getString("bookcode", "")).replace("," + content.getCode() + ",", ",").substring(1));
                editor.commit();

                // Removes the book's stored record so that no later rebuild can list it again.
                editor.remove("" + content.getCode());
                editor.commit();

                AShared.getInstance().mainContents.remove(pos);
                // Both lists are changed at the same index, keeping the adapter's list in line
                // with mainContents.
                contents.remove(pos);//view
                String title = content.getTitle();
                String filePath = MainActivity.activity.getCacheDir().getAbsolutePath() + "/Highlights/" + title;


                //book delete log
                jdata.put("mu_cd", memberCode);
                jdata.put("token", token);
                jdata.put("project_sn", content.getCode());
                jdata.put("content_type", "1");

                // The log notes whether the deletion happened online or offline.
                if (AShared.getInstance().getNetWorkCheck() != 0) {
                    jdata.put("network_state", "online");
                } else {
                    jdata.put("network_state", "offline");
                }
                jdata.put("reading_type", "1");
                jdata.put("action_type", "delete");
                jdata.put("reg_date", logDate);

                // The first entry starts a new array; otherwise the entry is added to the "item"
                // array of the stored log.
                if (strJson.equals("")) {
                    jarray.put(jdata);
                } else {
                    jarray = obj.getJSONArray("item");
                    jarray.put(jdata);
                }

                jobj.put("recode_type", "BookDownloadLog");
                jobj.put("id", memberId);
                jobj.put("item", jarray);
                editor.putString("book_deleteRecode", jobj.toString());
                editor.commit();

                // Deletes the book's cache folder, the same path itemClicked opens from.
                AShared.getInstance().DeleteDirectory(filePath);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }//for

        // Online, the whole stored log is sent with DeleteLogAsyncTask; offline, it stays only in
        // preferences.
        if (AShared.getInstance().getNetWorkCheck() != 0) {
            String strJson = pref.getString("book_deleteRecode", "");

            if (!strJson.equals("")) {
                DeleteLogAsyncTask addLog = new DeleteLogAsyncTask();
                addLog.execute(strJson);
            }
        }
    }

    /**
     * Static rebuild of the list that other code can call from any thread, since the work is
     * posted to MainActivity's UI thread. It parses the same records as onCreateView, but also
     * shows the list again when books exist.
     */
    public static void updateList() {
        ((MainActivity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    AShared.getInstance().mainContents.clear();
                    if (!pref.getString("bookcode", "").equals("")) {
                        // Unlike onCreateView, this path makes the list visible again, for a
                        // rebuild after the no-content layout was shown.
                        noContentLayout.setVisibility(View.INVISIBLE);
                        layout_book.setVisibility(View.VISIBLE);

                        String[] codes = pref.getString("bookcode", "").split(",");
                        for (int i = 0; i < codes.length; i++) {
                            HashMap<String, String> book = new HashMap<String, String>();
                            String save = pref.getString(codes[i], "");
                            if (save != null && !save.equals("")) {
                                String[] value = save.split(",/");

                                book.put("code", codes[i]);
                                book.put("title", value[0]);

                                try {
                                    book.put("level", value[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                book.put("grl", value[2]);
                                book.put("genre", value[3]);
                                book.put("star_avg_count", value[4]);
                                book.put("parent_thema", value[5]);
                                book.put("img_path", value[6]);
                                book.put("mp3", value[8]);
                                book.put("mp4", value[9]);
                                book.put("recxile", value[10]);

                                try {
                                    book.put("regDate", value[11]);
                                    book.put("update_date", value[12]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                book.put("subsetCode", value[13]);
                                book.put("highlights", "");

                                Content content = new Content(
                                        book.get("code"),
                                        book.get("level"),
                                        book.get("level"),
                                        book.get("star_avg_count"),
                                        book.get("img_path"),
                                        book.get("title"),
                                        book.get("title"),
                                        book.get("grl"),
                                        book.get("recxile"),
                                        book.get("parent_thema"),
                                        book.get("genre"),
                                        book.get("mp3"),
                                        book.get("mp4"),
                                        book.get("regDate"),
                                        "", "", "", "", "", "", "", "", "", "",
                                        book.get("update_date"),
                                        book.get("subsetCode"));
                                AShared.getInstance().mainContents.add(content);
                            }
                        }
                    } else {
                        noContentLayout.setVisibility(View.VISIBLE);
                        layout_book.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //콘텐츠 리스트
                contents = new ArrayList<Content>();

                for (Content content : AShared.getInstance().mainContents) {
                    contents.add(content);
                }
                // A new adapter replaces the static field; the listeners read the field at each
                // event, so they use the new adapter from then on.
                adapter = new Down_booksAdapter(context, R.layout.item_library, contents);
                listview.setAdapter(adapter);
            }
        });
    }

    /**
     * Switches the adapter's checkbox mode and redraws the rows so the checkboxes appear or
     * disappear.
     */
    public static void toggleCheckBox(boolean isChecked) {
        Down_booksAdapter.mClick = isChecked;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Releases the tap lock whenever the fragment comes back to the front, so a lock left by
        // an earlier tap does not block the list.
        if (DownloadFragment.listClick) {
            DownloadFragment.listClick = false;
        }
        super.onResume();
    }

    /**
     * Asks the server whether a tapped book is current, then opens it or shows an alert.
     * doInBackground posts the book code, update date and user ID to baseUrl + "bookupdatecheck"
     * and branches on the reply's "info" value. It returns the original arguments only when the
     * book may open; onPostExecute then calls itemClicked on the UI thread.
     */
    public class ContentsUpdateCheckAsyncTask extends AsyncTask<Object, Void, Object[]> {
        @Override
        protected Object[] doInBackground(Object[] objects) {

            Content bookItem = (Content) objects[0];

            SharedPreferences pref = AShared.getInstance().getPref();
            // "none" is sent as the ID when no user ID is stored.
            String userId = pref.getString("ID", "none");
            pref.getString("memberCode", "");

            Map<String, String> nameValuePairs = new HashMap<String, String>();

            JSONObject jdata = new JSONObject();
            try {
                jdata.put("project_sn", bookItem.getCode());
                jdata.put("update_date", bookItem.getUpdate_date());
                jdata.put("id", userId);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON is encrypted with Security.encrypt and sent as the single "highlights" form
            // field.
            nameValuePairs.put("highlights", Security.encrypt(jdata.toString(), "KEY_PLACEHOLDER_"));
            JSONObject json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "bookupdatecheck",
                    "POST", nameValuePairs);
            String info = null;
            String quiz_yn = null;

            try {
                json = new JSONObject(json.toString());
                // If "info" is missing, info stays null and the last branch returns null, leaving
                // the dialog up until the 10-second timeout.
                info = json.getString("info");

            } catch (Exception e) {
                e.printStackTrace();
            }

            // "Y" means the book has a quiz: it opens only if both the quiz folder and the stored
            // "quiz_" data for its code are present, and otherwise an alert offers a new download.
            if ("Y".equals(info)) {//퀴즈파일체크
                String quizDirPath = MainActivity.context.getCacheDir().getAbsolutePath() + "/Highlights/" + bookItem.getTitle() + "/quiz";
                String quizData = AShared.getInstance().getPref().getString("quiz_" + bookItem.getCode(), "");

                File quizDir = new File(quizDirPath);
                if (quizDir.isDirectory() && !quizData.equals("")) {
                    quiz_yn = info;
                } else {
                    quiz_yn = null;

                    // Each branch that does not open the book releases the tap lock and closes the
                    // dialog here, so another tap is possible at once.
                    if (DownloadFragment.listClick) {
                        DownloadFragment.listClick = false;
                    }

                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    final String bookCode = String.valueOf(bookItem.getCode());
                    final String level = bookItem.getLevel();
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Alerts are posted to the main looper because doInBackground does not run on
                    // the UI thread.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.quiz_not_exist)
                                    , new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SaveContentInfoAsyncTask saveTask = new SaveContentInfoAsyncTask(context);
                                    saveTask.execute(bookCode, level);
                                    adapter.notifyDataSetChanged();
                                    ccAlertOne.dismiss();
                                }
                            });
                            ccAlertOne.show();
                        }
                    }, 0);
                }

                // Returning the arguments lets onPostExecute open the book; null only redraws the
                // list.
                return quiz_yn == null ? null : objects;

            } else if ("N".equals(info)) {
                // "N" shows the same quiz_not_exist alert with a download offer as the "Y" branch
                // without quiz files, and never opens the book.
                if (DownloadFragment.listClick) {
                    DownloadFragment.listClick = false;
                }

                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                final String bookCode = String.valueOf(bookItem.getCode());
                final String level = bookItem.getLevel();
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.quiz_not_exist)
                                , new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SaveContentInfoAsyncTask saveTask = new SaveContentInfoAsyncTask(context);
                                saveTask.execute(bookCode, level);
                                adapter.notifyDataSetChanged();
                                ccAlertOne.dismiss();
                            }
                        });
                        ccAlertOne.show();
                    }
                }, 0);

                return null;
            } else if ("D".equals(info)) {
                // "D" offers to delete the book; confirming passes the tapped position from the
                // task's arguments to contentsDelete as a one-item list.
                if (DownloadFragment.listClick) {
                    DownloadFragment.listClick = false;
                }

                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }

                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ccAlertOne = new CCAlertOne(context, getResources().getString(R.string.down_updatecheck_delete)
                                , new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int pos = (int) objects[2];
                                ArrayList<Integer> poslist = new ArrayList<Integer>();
                                poslist.add(pos);
                                contentsDelete(poslist);
                                adapter.notifyDataSetChanged();
                                ccAlertOne.dismiss();
                            }
                        });
                        ccAlertOne.show();
                    }
                }, 0);

                return null;

            } else {
                // Any other reply, including a missing "info", opens nothing and leaves the dialog
                // and the lock to the 10-second timer.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] objects) {

            // A non-null result carries the original view and position, so the book opens through
            // the same itemClicked path as the offline tap.
            if (objects!=null) {
                View view = (View) objects[1];
                int position = (int) objects[2];
                itemClicked(view, position);

            }else{
                adapter.notifyDataSetChanged();
            }

        }
    }
}
