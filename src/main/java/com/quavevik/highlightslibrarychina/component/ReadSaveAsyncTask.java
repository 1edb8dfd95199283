/*
 * Builds one reading record for a book, appends it to a JSON log kept in preferences under
 * "book_readRecode", and in one mode uploads the whole log. The arguments are positional:
 * strings[0] is the page number, [1] the total pages, [2] the mode, [3] the project number, [4]
 * the recommendation code, [5] the read time and [6] the upload switch. Only when strings[6] is
 * "quiz_no_online" is the stored log encrypted and posted to "bookquizlog". Code "0000" or "0002"
 * empties the log; otherwise the log stays and is sent again with the next upload. The result is
 * the server reply, or null when nothing was sent or a step threw; onPostExecute ignores it.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadSaveAsyncTask extends AsyncTask<String, String, JSONObject> {
    Context ctx;
    private JSONParser jsonParser = new JSONParser();
    /**
     * The arguments are kept on the task so every step reads the same positional values.
     */
    String[] strings;

    public ReadSaveAsyncTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        this.strings = strings;

        SharedPreferences pref = AShared.getInstance().getPref();
        // Missing preferences fall back to the texts "none" and "null" rather than to real null
        // values.
        String memberId = pref.getString("ID", "none");
        String mu_cd = pref.getString("memberCode", "null");
        String sl_cd = pref.getString("schoolCode", "null");
        String class_cd = pref.getString("memberClassCode", "null");
        String today = AShared.getInstance().getTodayDate();

        // A class code of "0" or an empty code is sent as "1".
        if (class_cd == null || class_cd.equals("0") || class_cd.equals("")) {
            class_cd = "1";
        }

        Map<String, String> map = new HashMap<>();

        JSONObject jsonOb = new JSONObject();
        JSONObject jsonObrecord = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject json = null;
        SharedPreferences.Editor editor = pref.edit();

        try {
            // The three branches differ only in page_num and totalPageNum. get_page_proc sends 0
            // and 0, middle_page_proc sends strings[0] and strings[1], and any other mode sends
            // strings[1] for both.
            if (this.strings[2].equals("get_page_proc")) {
                jsonObrecord.put("user_id", memberId);
                jsonObrecord.put("MU_CD", mu_cd);
                jsonObrecord.put("MEM_CD", sl_cd);
                jsonObrecord.put("CLASS_CD", class_cd);
                jsonObrecord.put("studyType", HighlightsUtils.studyType);
                jsonObrecord.put("page_num", 0);
                jsonObrecord.put("totalPageNum", 0);
                jsonObrecord.put("mode", this.strings[2]);
                jsonObrecord.put("project_sn", this.strings[3]);
                jsonObrecord.put("read_time", this.strings[5]);
                jsonObrecord.put("reg_date", today);
                // A network check of 0 records the read as offline ("N"); any other value records
                // it as "Y".
                if (AShared.getInstance().getNetWorkCheck() == 0) {
                    jsonObrecord.put("online_yn", "N");
                } else {
                    jsonObrecord.put("online_yn", "Y");
                }
                jsonObrecord.put("quiz_result", "");
                // The tab is read from a static field when the task runs, so only records made
                // while the assignment tab is active carry the recommendation code.
                if (DownloadFragment.activeTab.equals("assignment")) {
                    jsonObrecord.put("sTRecommendedCd", this.strings[4]);
                    jsonObrecord.put("sTRecommendedYn", "Y");
                }
            } else if (this.strings[2].equals("middle_page_proc")) {
                jsonObrecord.put("user_id", memberId);
                jsonObrecord.put("MU_CD", mu_cd);
                jsonObrecord.put("MEM_CD", sl_cd);
                jsonObrecord.put("CLASS_CD", class_cd);
                jsonObrecord.put("studyType", HighlightsUtils.studyType);
                jsonObrecord.put("page_num", this.strings[0]);
                jsonObrecord.put("totalPageNum", this.strings[1]);
                jsonObrecord.put("mode", this.strings[2]);
                jsonObrecord.put("project_sn", this.strings[3]);
                jsonObrecord.put("read_time", this.strings[5]);
                jsonObrecord.put("reg_date", today);
                if (AShared.getInstance().getNetWorkCheck() == 0) {
                    jsonObrecord.put("online_yn", "N");
                } else {
                    jsonObrecord.put("online_yn", "Y");
                }
                jsonObrecord.put("quiz_result", "");
                if (DownloadFragment.activeTab.equals("assignment")) {
                    jsonObrecord.put("sTRecommendedCd", this.strings[4]);
                    jsonObrecord.put("sTRecommendedYn", "Y");
                }
            } else {
                jsonObrecord.put("user_id", memberId);
                jsonObrecord.put("MU_CD", mu_cd);
                jsonObrecord.put("MEM_CD", sl_cd);
                jsonObrecord.put("CLASS_CD", class_cd);
                jsonObrecord.put("studyType", HighlightsUtils.studyType);
                jsonObrecord.put("page_num", this.strings[1]);
                jsonObrecord.put("totalPageNum", this.strings[1]);
                jsonObrecord.put("mode", this.strings[2]);
                jsonObrecord.put("project_sn", this.strings[3]);
                jsonObrecord.put("read_time", this.strings[5]);
                jsonObrecord.put("reg_date", today);
                if (AShared.getInstance().getNetWorkCheck() == 0) {
                    jsonObrecord.put("online_yn", "N");
                } else {
                    jsonObrecord.put("online_yn", "Y");
                }
                jsonObrecord.put("quiz_result", "");
                if (DownloadFragment.activeTab.equals("assignment")) {
                    jsonObrecord.put("sTRecommendedCd", this.strings[4]);
                    jsonObrecord.put("sTRecommendedYn", "Y");
                }
            }

            jsonArray.put(jsonObrecord);

            jsonOb.put("recode_type", "book_readRecode");
            jsonOb.put("id", pref.getString("ID", ""));
            jsonOb.put("item", jsonArray);

            // append this record to the locally stored read log
            String readRecode = pref.getString("book_readRecode", "");

            // An empty log starts a new object holding this single item; otherwise the stored text
            // is parsed and the item is appended. Stored text that is not valid JSON throws, so
            // this record is neither stored nor sent.
            if (readRecode.equals("")) {
                JSONArray storedItems = new JSONArray();
                storedItems.put(jsonObrecord);
                JSONObject storedLog = new JSONObject();
                storedLog.put("recode_type", "book_readRecode");
                storedLog.put("id", pref.getString("ID", ""));
                storedLog.put("item", storedItems);
                editor.putString("book_readRecode", storedLog.toString());
                // commit() writes synchronously, which is why the upload branch can re-read the
                // log straight away.
                editor.commit();

            } else {
                JSONObject storedLog = new JSONObject(readRecode);
                JSONArray storedItems = storedLog.getJSONArray("item");
                storedItems.put(jsonObrecord);
                storedLog.put("item", storedItems);
                editor.putString("book_readRecode", storedLog.toString());
                editor.commit();
            }

            // "quiz_save", and any value other than "quiz_no_online", only stores the record
            // locally.
            if (!this.strings[6].equals("quiz_save")) {
                if (this.strings[6].equals("quiz_no_online")) {

                    // Re-reads the log just committed, so the upload carries this record together
                    // with every earlier unsent one.
                    readRecode = pref.getString("book_readRecode", "");
                    JSONObject jsonObrecode = new JSONObject(readRecode);

                    String jsonString = jsonObrecode.toString();
                    jsonString = Security.encrypt(jsonString, "YOUR_16_BYTE_KEY");
                    map.put("highlights", jsonString);
                    // The log is sent encrypted in the "highlights" form field.
                    json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "bookquizlog", "POST", map);

                    if (json != null) {
                        String code = json.getString("code");

                        // the server accepted the log, so the local copy is cleared
                        if (code.equals("0000") || code.equals("0002")) {
                            editor.putString("book_readRecode", "");
                            editor.commit();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null unless an upload happened and produced a reply.
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {

    }
}
