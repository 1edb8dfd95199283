package com.quavevik.highlightslibrarychina.component;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the delete log in params[0], the "book_deleteRecode" backlog
 * {recode_type:"BookDownloadLog", id, item:[…]}, and returns "Y" for code "0000" or "0002", "N"
 * for "0001", otherwise an empty string.
 */
public class DeleteLogAsyncTask extends AsyncTask<String, String, String> {
    private JSONParser jsonParser = new JSONParser();
    SharedPreferences pref = AShared.getInstance().getPref();
    SharedPreferences.Editor editor = pref.edit();

    @Override
    protected String doInBackground(String... params) {
        String isOk = "";
        try {
            // params[0] must be a JSON object string; anything else falls into the catch and
            // returns an empty string.
            JSONObject json = new JSONObject(params[0]);
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("highlights", Security.encrypt(json.toString(), "YOUR_16_BYTE_KEY"));
            JSONObject jsonResponse = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "bookdownloadlog", "POST", dataMap);
            // With no response the backlog stays untouched.
            if (jsonResponse == null) {
                return isOk;
            }
            String code = jsonResponse.getString("code");
            if (code.equals("0000")) {
                return "Y";
            } else if (code.equals("0001")) {
                // Server rejected the log: keep the returned items locally for a later retry
                isOk = "N";
                JSONObject jsonSave = null;
                try {
                    jsonSave = new JSONObject();
                    JSONArray infoArray = jsonResponse.getJSONArray("info");
                    jsonSave.put("recode_type", "BookDownloadLog");
                    jsonSave.put("id", pref.getString("ID", ""));
                    jsonSave.put("item", infoArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Replaces the stored backlog instead of appending to it.
                editor.putString("book_deleteRecode", jsonSave.toString() + "");
                editor.commit();
            } else if (code.equals("0002")) {
                return "Y";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    @Override
    protected void onPostExecute(String isOK) {
        // Only "Y" clears the backlog, so "N" and empty results keep it.
        if (isOK.equals("Y")) {
            editor.putString("book_deleteRecode", "");
            editor.commit();
        }
    }
}
