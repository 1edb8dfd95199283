/*
 * Posts one form field, "highlights", to a URL, reads the reply line by line, decrypts it with
 * Security.decrypt and parses the plain text as a JSONObject. Each stage catches its own failures
 * and hands a fallback to the next. A failed send still goes on to the read, and a reply that
 * cannot be read or decrypted becomes "" and then null.
 */
package com.quavevik.highlightslibrarychina.util;

import android.util.Log;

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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one API call to the portal and hands back its reply as plain JSON, or null when the call
 * fails (no connection, an unreadable or undecryptable reply, a reply that is not a JSON object).
 */
public class JSONParser {

    /**
     * Only the "highlights" entry of paramsMap is sent, URL-encoded as highlights=value. Any other
     * entries are left out, and an empty map sends an empty body.
     */
    public JSONObject makeHttpRequestURL(String url, String requestMethod, Map<String, String> paramsMap) {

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
		    if (paramsMap.size() != 0) {
		    	sbParams.append(URLEncoder.encode("highlights", "UTF-8"));
		    	sbParams.append("=");
		    	sbParams.append(URLEncoder.encode(paramsMap.get("highlights"), "UTF-8"));
		    }
		 
		    // write data
		    OutputStream out = urlConnection.getOutputStream();
		    // The body is written and its streams closed here, before the reply is read in the
		    // next block.
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		    writer.write(sbParams.toString());
		    writer.flush();
		    writer.close();
		    out.close();
		}  catch (UnsupportedEncodingException e) {
  	        e.printStackTrace();
  	        Log.i("UnsupportedEncodingEx", e.toString());
  	     } catch (IOException e) { 
  	    	e.printStackTrace();
  	    	Log.i("IOException", e.toString());
  	    } catch (RuntimeException e) {
  	    	// e.g. a null "highlights" value (Security.encrypt failed): nothing is sent.
  	    	Log.i("RuntimeException", e.toString());
  	    	return null;
  	    }

		try {
	 	     // If the first block failed before a connection existed (a malformed URL leaves
	 	     // urlConnection null), this throws. The catch then sets result to "", new
	 	     // JSONObject("") fails, and the method returns null.
	 	     InputStream inputStream = urlConnection.getInputStream();
	 	     StringBuilder sbImageHttpResponse = new StringBuilder();
	 	     String line = null;
	 	     BufferedReader bufferedReader;
	 	     
	 	     bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	 	     while ((line = bufferedReader.readLine()) != null) { 
	 	 		sbImageHttpResponse.append(line + "\n");
	 	     }
	 	     
	    	 result = Security.decrypt(sbImageHttpResponse.toString(), "YOUR_16_BYTE_KEY");
 	     } catch (Exception e) {
 	    	 Log.e("Buffer Error", "Error converting result " + e.toString());
 	    	 result = "";
 	     }
 	    
		
		 JSONObject jObj = null;
		 try {
			 jObj = new JSONObject(result);
		 } catch (JSONException e) {
			 Log.i("JSONException", e.toString());
		 }
			      			
		return jObj;
	}
}
