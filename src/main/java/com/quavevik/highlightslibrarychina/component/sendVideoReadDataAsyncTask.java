/*
 * Posts a JSON log string on a background thread, encrypted into the form field "highlights", to
 * the base URL plus a path, then records the outcome in shared preferences. The response code
 * decides what happens. For "0000" or "0002" the task returns "Y", and onPostExecute then empties
 * the saved record under the key. For "0001" it stores the server's info array as a new record to
 * retry later.
 */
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

public class sendVideoReadDataAsyncTask extends AsyncTask<String, String, String> {
    private JSONParser jsonParser = new JSONParser();
    SharedPreferences pref =AShared.getInstance().getPref();
    SharedPreferences.Editor editor = pref.edit();
    // The API path and the saved record's recode_type and pref key; DeleteLogAsyncTask posts the
    // delete log the same way.
    private final String path, recodeType, recodeKey;

    public sendVideoReadDataAsyncTask() {
        this("animationwatchinglog", "video_readRecode", "video_readRecode");
    }

    /**
     * Subclasses pass their own path, type and key, while the public constructor uses the video
     * watching log values.
     */
    protected sendVideoReadDataAsyncTask(String path, String recodeType, String recodeKey) {
        this.path = path;
        this.recodeType = recodeType;
        this.recodeKey = recodeKey;
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty string is returned for a null response, an unrecognised code, or an exception
        // thrown before a code is read, so onPostExecute leaves the saved record untouched.
        String isOk="";
        try {
            // params[0] must be a JSON object string, and only this first argument is used.
            JSONObject json = new JSONObject(params[0]);
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("highlights", Security.encrypt(json.toString(),"YOUR_16_BYTE_KEY"));
            JSONObject jsonResponse =jsonParser.makeHttpRequestURL( AShared.getInstance().baseUrl + path, "POST", dataMap);
            if (jsonResponse == null) {
                return isOk;
            }
            String code = jsonResponse.getString("code");
            if (code.equals("0000")) {
                return "Y";
            } else if (code.equals("0001")) {
                // Server rejected the log: keep the returned records locally for a later retry
                isOk = "N";
                JSONObject jsonSave =null;
                try {
                    jsonSave = new JSONObject();
                    JSONArray infoArray = jsonResponse.getJSONArray("info");
                    jsonSave.put("recode_type",recodeType);
                    // The record carries the user ID from the same preferences, or an empty string
                    // when none is stored.
                    jsonSave.put("id", pref.getString("ID",""));
                    jsonSave.put("item", infoArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editor.putString(recodeKey, jsonSave.toString()+"");
                editor.commit();
            } else if (code.equals("0002")) {
                return "Y";
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    @Override
    protected void onPostExecute(String isOK) {
        // This runs on the main thread after doInBackground, and only "Y" clears the record, so an
        // "N" result keeps the record just written.
        if(isOK.equals("Y")){
            editor.putString(recodeKey, "");
            editor.commit();
        }
    }
}
