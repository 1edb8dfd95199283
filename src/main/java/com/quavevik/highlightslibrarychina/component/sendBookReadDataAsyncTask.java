/*
 * Uploads stored book read and quiz logs. doInBackground takes a JSON text (strings[0]), posts it
 * encrypted in the "highlights" field to bookquizlog, and maps the reply code to "Y" for "0000" or
 * "0002", "N" for "0001", and "" otherwise. MainActivity.sendBookLogTF is set true while the
 * upload runs and false when it ends. On "Y", onPostExecute clears the stored "book_readRecode";
 * on "0001", the reply's "info" array replaces it.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class sendBookReadDataAsyncTask extends AsyncTask<String, String, String> {
	
	private JSONParser jsonParser = new JSONParser();
	
	SharedPreferences pref = AShared.getInstance().getPref();
	/**
	 * A single editor, taken when the task is built, serves both doInBackground and onPostExecute.
	 */
	SharedPreferences.Editor editor = pref.edit();
	
	@Override
	protected String doInBackground(String... strings) {
		MainActivity.sendBookLogTF = true;
		String strResult = "";
		
		try {
			JSONObject paramObj = new JSONObject(strings[0]);
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("highlights", Security.encrypt(paramObj.toString(), "YOUR_16_BYTE_KEY"));
			JSONObject resultObj = makeHttpRequestURLBook(AShared.getInstance().baseUrl + "bookquizlog", "POST", paramsMap);
			if(resultObj != null) {
				String rCode = resultObj.getString("code");
				if(rCode.equals("0000")) { 
					strResult = "Y";
				} else if(rCode.equals("0001")) {
					strResult = "N";
					JSONObject tmpObj = new JSONObject();
					JSONArray readArray;
	        		
	        		// The reply's info array becomes the whole stored record, wrapped with
	        		// recode_type "book_readRecode" and the stored ID, replacing what was there.
	        		readArray = resultObj.getJSONArray("info"); 
					tmpObj.put("recode_type", "book_readRecode");
					tmpObj.put("id", pref.getString("ID", ""));
					tmpObj.put("item", readArray);
					editor.putString("book_readRecode", ""+tmpObj.toString());
	 	    		editor.commit();
					strResult = "N";
				} else if(rCode.equals("0002")) {
					  strResult = "Y"; 
				} 
			}
  			
		} catch (Exception e) {
		      e.printStackTrace();
		 }
		
		return strResult;
	}

	@Override
	protected void onPostExecute(String strResult) {
		
		MainActivity.sendBookLogTF = false;
		// Only "Y" clears the stored log; "N" keeps the record just written, and "" leaves it
		// untouched.
		if(strResult.equals("Y")) {
			editor.putString("book_readRecode", "");
	 		editor.commit();
		}
	}
	
	static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    /**
     * Same protocol as JSONParser.makeHttpRequestURL. A failed call (null) also resets
     * MainActivity.sendBookLogTF at once, before onPostExecute resets it again.
     */
    public JSONObject makeHttpRequestURLBook(String url, String requestMethod, Map<String, String> paramsMap) {
		// When this returns null, the caller skips the code check and strResult stays "".
		JSONObject jObj = jsonParser.makeHttpRequestURL(url, requestMethod, paramsMap);
		if (jObj == null) {
			MainActivity.sendBookLogTF = false;
		}
		return jObj;
	}
}
