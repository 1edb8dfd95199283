/*
 * Fetches a book's content record from the server and starts its local download. doInBackground
 * posts project_sn, book_level and the stored user ID, encrypted into the single "highlights"
 * field, to getcontentsinfo, and passes on the reply text only when its code is "0001".
 * onPostExecute runs on the UI thread: it parses the nested "info" object into a DownloadData and
 * makes it the only entry of the shared downlistContents list. It then starts OpenHttpConnection,
 * which fetches two images into saveBm1 and saveBm2 and writes them through bitmapFile. It also
 * starts QuizSaveAsyncTask, whose completion callback is the only place the book zip download
 * begins.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.DownloadData;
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

public class SaveContentInfoAsyncTask extends AsyncTask<String, String, String> {
	Context context;
	/**
	 * OpenHttpConnection's background pass fills these and its onPostExecute reads them through
	 * bitmapFile; AsyncTask runs onPostExecute after doInBackground returns, so the writes come
	 * before the reads.
	 */
	Bitmap saveBm1 = null;
	Bitmap saveBm2 = null;
	/**
	 * Read once, when the task is constructed, from the AShared singleton; its "ID" entry supplies
	 * u_id.
	 */
	SharedPreferences pref = AShared.getInstance().getPref();
	private JSONParser jsonParser = new JSONParser();
	
	public SaveContentInfoAsyncTask(Context ctx) {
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
			json.put("project_sn", strings[0]);
			json.put("book_level", strings[1]);
			json.put("u_id", idCode);
			params.put("highlights", Security.encrypt(json.toString(), "YOUR_16_BYTE_KEY"));
			JSONObject reply = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "getcontentsinfo", "POST", params);
			if(reply == null) {
			}
			else {
				String tempStr = reply.toString();
				// a response whose code cannot be read is passed on unchanged
				strJson = tempStr;
				JSONObject jsResult = new JSONObject(tempStr);
				// For example, code "0001" passes the whole reply on, while "0002" becomes
				// "failed", which onPostExecute ignores.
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
		DownloadData saveDs = null;
		
		if(json == null || json.equals("failed")) {
			
		}
		else {
			// The list is emptied before the add below, so after a success it holds just this
			// book's record.
			if(AShared.getInstance().downlistContents != null)
				AShared.getInstance().downlistContents.clear();
			JSONObject jsonObj;
			try {
				JSONObject resultObj = new JSONObject(json);
				// "info" holds a JSON object encoded as a string, so it is read as text and parsed
				// a second time.
				String strResult = resultObj.getString("info");
				jsonObj = new JSONObject(strResult);
				SharedPreferences.Editor editor = pref.edit();
				String rCode = resultObj.getString("code");
				if(rCode.equals("0004")) {
					editor.putString("memberLevel", resultObj.getString("u_level"));
					editor.commit();
				}
				if(jsonObj != null) {
					// Empty strings fill three constructor slots that the reply does not supply;
					// any missing key throws JSONException before the record is built.
					saveDs = new DownloadData("Download",jsonObj.getString("project_sn"), jsonObj.getString("orig_subject"), jsonObj.getString("level"), 
							jsonObj.getString("book_priority"), jsonObj.getString("genre_nm"), 
							jsonObj.getString("recxile"), jsonObj.getString("SUBJECT"), "", 
							jsonObj.getString("parent_thema_nm"), jsonObj.getString("img_path"), jsonObj.getString("mp3_new"), 
							jsonObj.getString("mp4_new"), jsonObj.getString("star_avg_count"), jsonObj.getString("grl"), 
							jsonObj.getString("reg_date"), jsonObj.getString("favorite"), "", "", 
							jsonObj.getString("update_date"), jsonObj.getString("Title"), jsonObj.getString("new_contents_yn"), 
							jsonObj.getString("sl_cd"));
					
					AShared.getInstance().downlistContents.add(saveDs);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// a reply lacking a field is skipped, as a failed one is
				if (saveDs == null) {
					return;
				}
			}
			
			
			OpenHttpConnection http = new OpenHttpConnection();
			// The arguments are the thumbnail URL, a CDN small-image URL built from the title, and
			// the title that names the saved files.
			http.execute(saveDs.getThumbnail(), 
					String.format("http://cdn.books.example/Highlights_goods_global/%s_s.jpg", saveDs.getTitle()), 
					saveDs.getTitle());
			
			HighlightsUtils.downBookTitle = saveDs.getTitle();
			// Copied into a final local so the anonymous listener can capture it; the zip download
			// waits until the quiz save reports completion.
			final DownloadData finalContent = saveDs;
			QuizSaveAsyncTask qSaveAsyncTask = new QuizSaveAsyncTask(context, 
				new QuizSaveAsyncTask.OnSaveQuizListener() {
	          @Override
	          public void onSaveQuizComplete() {
	        	  // The zip URL is downloadUrl + title + "/" + the mp3 field; for example, title
	        	  // "Abc" and mp3 value "f" give downloadUrl + "Abc/f".
	        	  new ProgressDlgDownloadBookZip(context, finalContent, finalContent.getTitle()).execute(AShared.getInstance().downloadUrl+finalContent.getTitle()+"/"+finalContent.getMp3());
	          }
	      });
			qSaveAsyncTask.execute(saveDs.getCode(), "book");
		}
	}
	
	/**
	 * Writes a bitmap to the app-private file "<title>.png": saveBm2 for the second file,
	 * otherwise saveBm1.
	 */
	public void bitmapFile(String title, boolean second) {
		 // MODE_PRIVATE replaces any existing file of that name, and try-with-resources closes the
		 // stream even when compress throws.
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
			// Kept in a field because onPostExecute, not this background method, names the files.
			strTitle = (String) strings[2];
			Bitmap bitmap = null;
	        // Pass 0 fetches strings[0] into saveBm1 and pass 1 fetches strings[1] into saveBm2;
	        // an exception breaks the loop, so a failed first pass skips the second.
	        for(int i = 0; i < 2; i++){
		        InputStream in = null;            
		        try {
		            // Spaces are escaped, so a title "My Book" yields "My%20Book_s.jpg" in the
		            // second URL.
		            HttpURLConnection connection = (HttpURLConnection) new URL(strings[i].toString().replace(" ", "%20")).openConnection();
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
			// Only the first image is returned; onPostExecute ignores it and writes both files
			// from the fields.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			super.onPostExecute(bm);
	        // i = 0 writes "<title>.png" from saveBm1; i = 1 writes "<title>1.png" from saveBm2.
	        for(int i = 0; i < 2; i++){
	        	 if(i == 0) 
	        		 bitmapFile(strTitle, false);
	        	 else 
	        		 bitmapFile(strTitle+"1", true);
	        	 
	         }
		}
	}

}
