/*
 * Fetches a video's record from the server and starts its download. doInBackground posts
 * animation_sn and the stored user ID, encrypted into the "highlights" field, to
 * animationcontentinfo, and passes on the reply text only for code "0001". onPostExecute parses
 * the nested "info" object into a VideoDownloadData, which becomes the only entry of the shared
 * videoDownContents list. It then starts OpenHttpConnection, which fetches the preview image into
 * saveBm1 and saveBm2 and writes "<indexKey>.png" and "<indexKey>1.png". ProgressDlgDownloadVideo,
 * started at the same time, fetches the .mp4.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.VideoDownloadData;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveVideoInfoAsyncTask extends AsyncTask<String, String, String> {
	Context context;
	Bitmap saveBm1 = null;
	Bitmap saveBm2 = null;
	SharedPreferences pref = AShared.getInstance().getPref();
	private JSONParser jsonParser = new JSONParser();
	
	public SaveVideoInfoAsyncTask(Context ctx) {
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
	}

	@Override
	protected String doInBackground(String... strings) {
		Map<String, String> params = new HashMap<String, String>();
		JSONObject json = new JSONObject();
		String strJson = null;
		String idCode = pref.getString("ID", "");
		try {
			json.put("animation_sn", strings[0]);
			json.put("id", idCode);
			params.put("highlights", Security.encrypt(json.toString(), "YOUR_16_BYTE_KEY"));
			JSONObject reply = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "animationcontentinfo", "POST", params);
			if(reply == null) {
			}
			else {
				String tempStr = reply.toString();
				// a response whose code cannot be read is passed on unchanged
				strJson = tempStr;
				JSONObject jsResult = new JSONObject(tempStr);
				if(!jsResult.getString("code").equals("0001")) {
					strJson = "failed";
				}
				else {
					strJson = tempStr;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return strJson;
	}

	@Override
	protected void onPostExecute(String json) {
		VideoDownloadData saveDs = null;
		if(json == null || json.equals("failed")) {
			
		}
		else {
			if(AShared.getInstance().videoDownContents != null)
				AShared.getInstance().videoDownContents.clear();
			JSONObject jsonObj;
			try {
				JSONObject resultObj = new JSONObject(json);
				// "info" is a JSON object encoded as a string, so it is read as text and parsed a
				// second time.
				String strResult = resultObj.getString("info");
				jsonObj = new JSONObject(strResult);
				SharedPreferences.Editor editor = pref.edit();
				if(jsonObj != null) {
					// Values are read by key as the server names them, and an empty string fills
					// the sixth constructor slot.
					saveDs = new VideoDownloadData(jsonObj.getString("code"), jsonObj.getString("title"), jsonObj.getString("gnere"), jsonObj.getString("category"), 
							jsonObj.getString("isBook"), "", jsonObj.getString("update_date"), jsonObj.getString("path_id"), jsonObj.getString("length"));
					
					AShared.getInstance().videoDownContents.add(saveDs);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// a reply lacking a field is skipped, as a failed one is
				if (saveDs == null) {
					return;
				}
			}
			
			
			OpenHttpConnection http = new OpenHttpConnection();
			// The image URL is videoDownUrl + bookContain + "/" + indexKey + "/" + indexKey +
			// "_s.png"; for example, bookContain "B" and indexKey "k1" give videoDownUrl +
			// "B/k1/k1_s.png".
			http.execute(saveDs.getCode(), 
					String.format(AShared.getInstance().videoDownUrl + saveDs.getBookContain()+"/"+saveDs.getIndexKey()+"/%s_s.png", saveDs.getIndexKey()), 
					saveDs.getIndexKey());
			
			HighlightsUtils.downVideoTitle = saveDs.getTitle();
			// The video sits in the same folder as its image, named indexKey + ".mp4", and this
			// download starts at once without waiting for the image task.
			new ProgressDlgDownloadVideo(context, saveDs, saveDs.getIndexKey()).execute(AShared.getInstance().videoDownUrl+saveDs.getBookContain()+"/"+
					saveDs.getIndexKey()+"/"+saveDs.getIndexKey()+".mp4");
		}
	}
	
	/**
	 * Writes saveBm2 when second is true and saveBm1 otherwise, as PNG, to the app-private file
	 * title + ".png", replacing any existing file; errors are printed and swallowed.
	 */
	public void bitmapFile(String title, boolean second) {
		 try (FileOutputStream out = context.openFileOutput(title+".png", Context.MODE_PRIVATE)) {
			 if(second) {	
				 saveBm2.compress(Bitmap.CompressFormat.PNG, 100, out);
	        }
	        else {
	        	saveBm1.compress(Bitmap.CompressFormat.PNG, 100, out);
	        }
	        out.flush();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	private class OpenHttpConnection extends AsyncTask<Object, Void,Bitmap> {
		String strTitle = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected Bitmap doInBackground(Object... strings) {
			// Kept in a field because onPostExecute names the files from it.
			strTitle = (String) strings[2];
			Bitmap bitmap = null;
	        // Each pass opens a fresh connection: the first result fills saveBm1 and is returned,
	        // the second fills saveBm2, and any exception stops the loop.
	        for(int i = 0; i < 2; i++){
		        InputStream in = null;            
		        try {
		            HttpURLConnection connection = (HttpURLConnection) new URL(strings[1].toString()).openConnection();
		            // as the book downloads: 30 s to connect and 5 s between reads
		            connection.setConnectTimeout(30000);
		            connection.setReadTimeout(5000);
		   	        connection.connect();
		            in = connection.getInputStream();
		            if(i == 0){
		                bitmap = BitmapFactory.decodeStream(in);
		                saveBm1 = bitmap;
		            	 } 
		           else {
		            	 saveBm2 = BitmapFactory.decodeStream(in);
		            	 }
		            
		           in.close();
		        } catch (Exception e) {
		           e.printStackTrace();
		            break;
		        }
	        }
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			super.onPostExecute(bm);
	        // This runs on the UI thread after doInBackground, so both fields are already set;
	        // indexKey "k1" yields "k1.png" from saveBm1 and "k11.png" from saveBm2.
	        for(int i = 0; i < 2; i++){
	        	 if(i == 0) 
	        		 bitmapFile(strTitle, false);
	        	 else 
	        		 bitmapFile(strTitle+"1", true);
	         }
		}
	}
}
