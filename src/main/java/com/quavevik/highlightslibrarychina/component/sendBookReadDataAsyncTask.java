package com.quavevik.highlightslibrarychina.component;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the book quiz log passed as a JSON string in strings[0]. On success it clears the locally
 * queued "book_readRecode" backlog.
 */
public class sendBookReadDataAsyncTask extends AsyncTask<String, String, String> {
	
	private JSONParser jsonParser = new JSONParser();
	
	SharedPreferences pref = AShared.getInstance().getPref();
	/**
	 * The editor is created once per task instance, at construction.
	 */
	SharedPreferences.Editor editor = pref.edit();
	
	@Override
	protected String doInBackground(String... strings) {
		// The flag stays true while the send runs. onPostExecute and the error paths reset it to
		// false.
		MainActivity.sendBookLogTF = true;
		String strResult = "";
		
		try {
			JSONObject paramObj = new JSONObject(strings[0]);
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("highlights", Security.encrypt(paramObj.toString(), "YOUR_16_BYTE_KEY"));
			JSONObject resultObj = makeHttpRequestURLBook(AShared.getInstance().baseUrl + "bookquizlog", "POST", paramsMap);
			if(resultObj != null) {
				String rCode = resultObj.getString("code");
				// "0000" and "0002" give "Y", which clears the backlog. "0001" gives "N" and
				// replaces the backlog with the server's "info" array. A missing response or any
				// other code gives "", and the backlog is kept.
				if(rCode.equals("0000")) { 
					strResult = "Y";
				} else if(rCode.equals("0001")) {
					strResult = "N";
					JSONObject tmpObj = new JSONObject();
					JSONArray readArray;
	        		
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
		// Only "Y" clears the stored backlog. "N" keeps the array written in doInBackground.
		if(strResult.equals("Y")) {
			editor.putString("book_readRecode", "");
	 		editor.commit();
		}
	}
	
	static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    /**
     * Always POSTs, whatever requestMethod says. The body is one form field,
     * highlights=<URL-encoded value>, and the response is decrypted before JSON parsing.
     */
    public JSONObject makeHttpRequestURLBook(String url, String requestMethod, Map<String, String> paramsMap) {

		HttpURLConnection urlConnection = null;
		String result = null;
		URL urls = null;
		StringBuilder sbParams = new StringBuilder();
		try {
		    urls = new URL(url);
		    urlConnection = (HttpURLConnection) urls.openConnection();
		    urlConnection.setRequestProperty("User-Agent", "my-rest-app-v0.1");
		    urlConnection.setRequestMethod("POST");
		    urlConnection.setDoOutput(true);
		    urlConnection.setDoInput(true);
			
		    urlConnection.connect();
		    // An empty map sends an empty body.
		    if (paramsMap.size() != 0) {
		    	sbParams.append(URLEncoder.encode("highlights", "UTF-8"));
		    	sbParams.append("=");
		    	sbParams.append(URLEncoder.encode(paramsMap.get("highlights"), "UTF-8"));
		    }
		 
		    // write data
		    OutputStream out = urlConnection.getOutputStream();
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		    writer.write(sbParams.toString());
		    writer.flush();
		    writer.close();
		    out.close();
		}  catch (UnsupportedEncodingException e) {
  	        e.printStackTrace();
  	        Log.i("UnsupportedEncodingEx", e.toString());
  	        MainActivity.sendBookLogTF = false;
  	     } catch (IOException e) { 
  	    	e.printStackTrace();
  	    	Log.i("IOException", e.toString());
  	    	MainActivity.sendBookLogTF = false;
  	    } 

		try {
	 	     InputStream inputStream = urlConnection.getInputStream();
	 	     StringBuilder sbImageHttpResponse = new StringBuilder();
	 	     String line = null;
	 	     BufferedReader bufferedReader;
	 	     
	 	     bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	 	     // readLine strips line ends, so "\n" is appended back to each line before decrypting.
	 	     while ((line = bufferedReader.readLine()) != null) { 
	 	 		sbImageHttpResponse.append(line + "\n");
	 	     }
	 	     
	    	 result = Security.decrypt(sbImageHttpResponse.toString(), "YOUR_16_BYTE_KEY");
 	     } catch (Exception e) {
 	    	 MainActivity.sendBookLogTF = false;
 	    	 Log.e("Buffer Error", "Error converting result " + e.toString());
 	    	 // An empty result makes the JSONObject constructor throw, so the method returns null.
 	    	 result = "";
 	     }
 	    
		
		 JSONObject jObj = null;
		 try {
			 jObj = new JSONObject(result);
		 } catch (JSONException e) {
			 MainActivity.sendBookLogTF = false;	        	
		 }
			      			
		return jObj;
	}
}
