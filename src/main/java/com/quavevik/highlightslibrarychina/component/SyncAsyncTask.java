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
 * For the "Read" and "ReadAloud" content types, fetches sync info for a content code (params[0]).
 * Afterwards it refreshes the visible download list.
 */
public class SyncAsyncTask extends AsyncTask<Integer, String, JSONObject> {
	Context ctx;
	private ProgressDialog pDialog;
	private JSONParser jsonParser = new JSONParser();
	private int contentCode;
	private String contentType;
    private String bookTitle;
	
	public SyncAsyncTask(Context ctx, String contentType, String bookTitle) {
		this.ctx = ctx;
		this.contentType = contentType;
		this.bookTitle = bookTitle;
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
	    	if(contentType.equals("Read") || contentType.equals("ReadAloud")) {
	    		SharedPreferences pref = AShared.getInstance().getPref();
	    		// The key is ApplicationKey + content code. The literal string "null" is the
	    		// default, so it stands for "nothing stored".
	    		String storedSyncData = pref.getString(AShared.getInstance().ApplicationKey + params[0].toString(), "null");
	    		
	    		// fetch sync info only when none is stored for this content yet
	    		if(storedSyncData.equals("null")) { 

	    			Map<String, String> requestParams = new HashMap<String, String>();
				     JSONObject request = new JSONObject();
				     try {
				    	request.put("code", contentCode);
				        request.put("type", "new");
				        
						requestParams.put("highlights", Security.encrypt(request.toString(), "YOUR_16_BYTE_KEY"));
						json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "syncInfo", "POST", requestParams);
						if(json == null) { 
						}
					    else {
					    	SharedPreferences.Editor editor = pref.edit();
					    	// The response is stored under bookTitle + "sync", which is a
					    	// different key from the one checked above.
					    	editor.putString(bookTitle + "sync", json.toString());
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
