/*
 * Records a video-watching event. doInBackground builds one item from the stored ID and
 * memberCode, the mode and time passed in, HighlightsUtils.video_sn and today's date from AShared.
 * When AShared's network check returns 0, the item is appended to the "video_readRecode" JSON kept
 * in SharedPreferences. Otherwise it is wrapped as an "animation_Recode" request, encrypted into
 * the "highlights" field and posted to animationwatchinglog. The server reply is returned, but
 * onPostExecute does nothing with it.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoSaveAsyncTask extends AsyncTask<String, String, JSONObject> {
	String[] strings;
	Context ctx;
	public VideoSaveAsyncTask(Context ctx) {
	this.ctx = ctx;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		// params[0] is the mode, such as "In_progress" or "complete", and params[1] is the
		// video_time; both go into the item as given.
		this.strings = params;
		/* 
		video watching log save
		request type = animation_Recode
		id
		item = { animation_sn, id, mu_cd, mode, reg_date, video_time }
		stored locally while offline, otherwise sent to the server
		*/
		SharedPreferences pref = AShared.getInstance().getPref();
		String idStr = pref.getString("ID", "none");
		String memCode = pref.getString("memberCode", "null");
		String today_time = AShared.getInstance().getTodayDate();
		Map<String, String> paramsMap = new HashMap<String, String>();
		JSONObject reqJSONObj = new JSONObject();
		JSONObject itemJSONObj = new JSONObject();
		JSONArray items = new JSONArray();
		JSONObject resultObj = null;
		
		try{
			// All three branches put the same six fields, so any mode string yields the same item
			// shape.
			if(strings[0].equals("In_progress")) {
				itemJSONObj.put("id", idStr);
				itemJSONObj.put("mu_cd", memCode);
				itemJSONObj.put("mode", strings[0]);
				itemJSONObj.put("animation_sn", HighlightsUtils.video_sn);
				itemJSONObj.put("reg_date", today_time);
				itemJSONObj.put("video_time", strings[1]);
			} else if(strings[0].equals("complete")) { 
				itemJSONObj.put("id", idStr);
				itemJSONObj.put("mu_cd", memCode);
				itemJSONObj.put("mode", strings[0]);
				itemJSONObj.put("animation_sn", HighlightsUtils.video_sn);
				itemJSONObj.put("reg_date", today_time);
				itemJSONObj.put("video_time", strings[1]);
			} else {
				itemJSONObj.put("id", idStr);
				itemJSONObj.put("mu_cd", memCode);
				itemJSONObj.put("mode", strings[0]);
				itemJSONObj.put("animation_sn", HighlightsUtils.video_sn);
				itemJSONObj.put("reg_date", today_time);
				itemJSONObj.put("video_time", strings[1]);
			}
			items.put(itemJSONObj);
			// The online request carries a one-element item array under recode_type
			// "animation_Recode".
			reqJSONObj.put("recode_type", "animation_Recode");
			reqJSONObj.put("id", pref.getString("ID", ""));
			
			reqJSONObj.put("item", items);
			
	 	    // On this offline path nothing is sent and resultObj stays null.
	 	    if(AShared.getInstance().getNetWorkCheck() == 0) {
	 	    	SharedPreferences.Editor editor = pref.edit();
	 	    	String videoReadRecode = pref.getString("video_readRecode", "");
	 	    	JSONObject j_readRecord;
	 	    	JSONArray j_array;
	 	    	// An empty stored value starts a new array; otherwise the stored object's item
	 	    	// array grows by one, so two stored items become three. If the stored text has no
	 	    	// "item" array, getJSONArray throws and this event is not saved.
	 	    	if(videoReadRecode.equals("")) {
	 	    		j_readRecord = new JSONObject();
	 	    		j_array = new JSONArray();
					j_array.put(itemJSONObj);
	 	    	}
				else {
					j_readRecord = new JSONObject(videoReadRecode);
					j_array = j_readRecord.getJSONArray("item");
					j_array.put(itemJSONObj);
				}
 	    		// The stored record uses recode_type "video_readRecode", unlike the online
 	    		// request, and is rewritten whole on each call.
 	    		j_readRecord.put("recode_type", "video_readRecode");
 	    		j_readRecord.put("id", pref.getString("ID", ""));
 	    		j_readRecord.put("item", j_array);
 	    		editor.putString("video_readRecode", j_readRecord.toString());
 	    		editor.commit();
	 	    } else { 
	 	    	paramsMap.put("highlights", Security.encrypt(reqJSONObj.toString(), "YOUR_16_BYTE_KEY"));
				// Uses the shared parser from AShared rather than one held by this task.
				resultObj = AShared.getInstance().getJSONParser().makeHttpRequestURL(AShared.getInstance().baseUrl + "animationwatchinglog", "POST", paramsMap);
	 	    }
	     } catch (Exception e) {
			 e.printStackTrace();
		 }
		return resultObj;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
	}

}
