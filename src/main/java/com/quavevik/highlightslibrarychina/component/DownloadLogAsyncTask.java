package com.quavevik.highlightslibrarychina.component;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a one-item BookDownloadLog for a finished download. params are code, content type ("1" a
 * book, "2" a video), network state, reading type ("1" a book, "2" an assignment) and action type.
 * The item has the fields of the delete log's items; the reply is not used.
 */
public class DownloadLogAsyncTask extends AsyncTask<String, String, String> {
    private JSONParser jsonParser = new JSONParser();
    SharedPreferences pref = AShared.getInstance().getPref();

    @Override
    protected String doInBackground(String... params) {
        try {
            JSONObject item = new JSONObject();
            item.put("mu_cd", pref.getString("memberCode", ""));
            item.put("token", Settings.Secure.getString(MainActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // A video is logged by animation_sn, a book or an assignment by project_sn.
            if (params[1].equals("2")) {
                item.put("animation_sn", params[0]);
            } else {
                item.put("project_sn", params[0]);
            }
            item.put("content_type", params[1]);
            item.put("network_state", params[2]);
            item.put("reading_type", params[3]);
            item.put("action_type", params[4]);
            item.put("reg_date", AShared.getInstance().getTodayDate());

            JSONArray items = new JSONArray();
            items.put(item);
            JSONObject json = new JSONObject();
            json.put("recode_type", "BookDownloadLog");
            json.put("id", pref.getString("ID", ""));
            json.put("item", items);

            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("highlights", Security.encrypt(json.toString(), "YOUR_16_BYTE_KEY"));
            jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "bookdownloadlog", "POST", dataMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
