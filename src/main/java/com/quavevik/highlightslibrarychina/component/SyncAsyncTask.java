package com.quavevik.highlightslibrarychina.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.Down_assginmentFragment;
import com.quavevik.highlightslibrarychina.fragments.Down_booksFragment;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * For "Read" and "ReadAloud" titles, fetches sync info for a content code (params[0]). Afterwards
 * it refreshes the visible download list.
 */
public class SyncAsyncTask extends AsyncTask<Integer, String, JSONObject> {
	Context ctx;
	private ProgressDialog pDialog;
	private JSONParser jsonParser = new JSONParser();
	private int contentCode;
	private String title;
    private String titleSync;
	
	public SyncAsyncTask(Context ctx, String imTitle, String titleInitium) {
		this.ctx = ctx;
		title = imTitle;
		titleSync = titleInitium;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Integer... params) {
		contentCode = params[0];
	    JSONObject json = null;
	    try {
	    	if(title.equals("Read") || title.equals("ReadAloud")) {
	    		SharedPreferences pref = AShared.getInstance().getPref();
	    		// The key is ApplicationKey + content code. The literal string "null" is the
	    		// default, so it stands for "nothing stored".
	    		String getSyncData = pref.getString(AShared.getInstance().ApplicationKey + params[0].toString(), "null");
	    		
	    		// fetch sync info only when none is stored for this content yet
	    		if(getSyncData.equals("null")) { 

	    			Map<String, String> params2 = new HashMap<String, String>();
				     JSONObject json2 = new JSONObject();
				     try {
				    	json2.put("code", contentCode);
				        json2.put("type", "new");
				        
						params2.put("highlights", Security.encrypt(json2.toString(), "YOUR_16_BYTE_KEY"));
						json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "syncInfo", "POST", params2);
						if(json == null) { 
						}
					    else {
					    	SharedPreferences.Editor editor = pref.edit();
					    	// The response is stored under titleSync + "sync", which is a
					    	// different key from the one checked above.
					    	editor.putString(titleSync + "sync", json.toString());
					    	editor.commit();
					    }
				     } catch (Exception e) {
						 e.printStackTrace();
				     }
	    		}
	    	}
		} catch (Exception e) {
			 e.printStackTrace();
		}
		// The result is null when no request was made or the request failed. onPostExecute does
		// not use it.
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Lists refresh only while the "download" screen is current, and only for the tab that
		// activeTab names.
		switch(MainActivity.currentNavi) {
		case "download":
			if(DownloadFragment.activeTab.equals("books"))
				Down_booksFragment.updateList();
			if(DownloadFragment.activeTab.equals("assignment"))
				Down_assginmentFragment.updateList();
			break;
		}
			

	}
}
