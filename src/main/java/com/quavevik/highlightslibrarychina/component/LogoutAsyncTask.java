/*
 * Logs out in two AsyncTask phases: doInBackground builds and posts the request off the main
 * thread and swallows any failure, and onPostExecute then clears the stored login values on the
 * main thread. The Context passed in supplies both the device id and the "Global_Highlights"
 * prefs, and is held until the task ends.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Logs the member out on the portal with {id, token}, then clears the stored login: ID and
 * PRIVACY_CHECK in "Global_Highlights" and the member fields in the user's prefs. The prefs are
 * cleared whatever the portal answers.
 */
public class LogoutAsyncTask extends AsyncTask<String, String, String> {
    private JSONParser jsonParser = new JSONParser();
    private Context mContext;

    /**
     * Runs in the MainActivity.
     */
    public LogoutAsyncTask() {
        // MainActivity.context must already be set, or mContext is null and reading the device id
        // fails.
        this(MainActivity.context);
    }

    public LogoutAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... urls) {
        // With no stored ID, the text "none" is posted as the id.
        String id = AShared.getInstance().getPref().getString("ID", "none");
        String deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("id", id);
            jObject.put("token", deviceID);
            JSONObject reply = null;

            Map<String, String> postDataParams = new HashMap<String, String>();
            // The JSON text is encrypted and sent as the single form field "highlights", the same
            // wrapping the log tasks use.
            postDataParams.put("highlights", Security.encrypt(jObject.toString(), "REPLACE_WITH_KEY"));
            reply = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "logout", "POST", postDataParams);

            if(reply != null){
                reply.getString("code");
                reply.getString("msg");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Because doInBackground catches its exceptions and still returns, this runs after a
        // failed request too.
        SharedPreferences myPref = mContext.getSharedPreferences("Global_Highlights", Context.MODE_PRIVATE);
        SharedPreferences.Editor pWrite = myPref.edit();
        pWrite.putString("ID", "");
        pWrite.putString("PRIVACY_CHECK", "");
        // commit writes synchronously, so the cleared values are in place before the second store
        // is edited.
        pWrite.commit();

        SharedPreferences userInfo = AShared.getInstance().getPref();
        SharedPreferences.Editor pWriteUserInfo = userInfo.edit();
        pWriteUserInfo.putString("ID", "");
        pWriteUserInfo.putString("PW", "");
        pWriteUserInfo.putString("memberCode", "");
        pWriteUserInfo.putString("memberClassCode","" );
        pWriteUserInfo.putString("memberLevel", "");
        pWriteUserInfo.putString("schoolCode", "");

        pWriteUserInfo.putString("couponType", "");
        pWriteUserInfo.putString("couponStart", "");
        pWriteUserInfo.putString("couponEnd", "");
        pWriteUserInfo.commit();
    }
}
