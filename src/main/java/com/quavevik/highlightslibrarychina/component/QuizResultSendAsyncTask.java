/*
 * Sends the five answers in Quiz_testFragment.question_answer, plus user codes from shared
 * preferences, as a quiz result. params[0] is the project serial, params[1] the recommended code
 * (used only on the assignment tab) and params[2] the score. The result is attached as
 * "quiz_result" to the last item of the stored "book_readRecode" JSON and saved. When online, the
 * whole record is encrypted and POSTed to "bookquizlog"; a reply code of "0000" clears the stored
 * record. The progress dialog is shown before the work and cancelled after success, after an error
 * and in onPostExecute.
 */
package com.quavevik.highlightslibrarychina.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.fragments.DownloadFragment;
import com.quavevik.highlightslibrarychina.fragments.Quiz_testFragment;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResultSendAsyncTask extends AsyncTask<String, String, String> {

	private JSONParser jsonParser = new JSONParser();
	String[] strings;
	private ProgressDialog progressBar;
	Context ctx;

	public QuizResultSendAsyncTask(Context ctx) {
		this.ctx = ctx;
		progressBar = new ProgressDialog(ctx);
		progressBar.setMessage("Please Wait...");
		progressBar.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onPreExecute() {
		if (progressBar.isShowing() == false)
			progressBar.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		strings = params;

		SharedPreferences sPref = AShared.getInstance().getPref();
		// Missing values become the literal strings "none" or "null", not Java null.
		String userId = sPref.getString("ID", "none");
		String memberCode = sPref.getString("memberCode", "null");
		String schoolCode = sPref.getString("schoolCode", "null");
		Map<String, String> param = new HashMap<String, String>();
		JSONObject jsonResult;
		JSONObject jsonItem = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		SharedPreferences.Editor editor = sPref.edit();
		String result = null;
		try {

			jsonArray = new JSONArray();
			// Exactly five answers are sent, so question_answer must hold at least five entries.
			jsonArray.put(Quiz_testFragment.question_answer[0]);
			jsonArray.put(Quiz_testFragment.question_answer[1]);
			jsonArray.put(Quiz_testFragment.question_answer[2]);
			jsonArray.put(Quiz_testFragment.question_answer[3]);
			jsonArray.put(Quiz_testFragment.question_answer[4]);
			jsonResult = new JSONObject();

			jsonResult.put("id", userId);
			// "mem_cd" carries the school code, while "mu_cd" below carries the member code.
			jsonResult.put("mem_cd", schoolCode);
			// A network check of 0 counts as offline; the same test decides whether the upload
			// happens.
			if(AShared.getInstance().getNetWorkCheck() == 0) {
				jsonResult.put("online_yn", "N");
			} else {
				jsonResult.put("online_yn", "Y");
			}

			if (DownloadFragment.activeTab.equals("assignment")) {
				jsonResult.put("sTRecommendedCd", strings[1]);
				jsonResult.put("sTRecommendedYn", "Y");
			}else{
				jsonResult.put("sTRecommendedCd", "");
				jsonResult.put("sTRecommendedYn", "N");
			}
			jsonResult.put("sMode", "Learning");
			jsonResult.put("sUserAnswer", jsonArray);
			jsonResult.put("project_sn", strings[0]);
			jsonResult.put("mu_cd", memberCode);
			jsonResult.put("sUserScore", strings[2]);

			String readRecode = sPref.getString("book_readRecode", "");

			JSONObject jsonObject = null;
			if (readRecode.equals("")) {
			} else {
				// attach the quiz result to the latest reading record
				jsonObject = new JSONObject(readRecode);
				JSONArray itemArray = jsonObject.getJSONArray("item");
				// The most recent reading entry gets the result, e.g. with items [a, b] only b
				// gains "quiz_result". It is stored at once, so the result is kept even if the
				// upload fails.
				JSONObject lastRecord = (JSONObject)itemArray.get(itemArray.length() -1 );
				lastRecord.put("quiz_result", jsonResult);

				editor.putString("book_readRecode", jsonObject.toString());
				editor.commit();
			}

			if (AShared.getInstance().getNetWorkCheck() != 0) {
				// The whole reading record, not just this quiz result, goes in the "highlights"
				// parameter.
				param.put("highlights", Security.encrypt(jsonObject.toString(), "YOUR_AES_KEY_16B"));

				JSONObject reply = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "bookquizlog", "POST", param);
				result = reply.toString();
			}

			if (result != null) {
				JSONObject replyJson = new JSONObject(result);

				String code = replyJson.getString("code");
				// Any other code leaves the stored record in place.
				if (code.equals("0000")) {
					if (progressBar.isShowing() == true)
						progressBar.cancel();

					editor.putString("book_readRecode","");
					editor.commit();
				}
			}

		} catch (JSONException ex) {
			if (progressBar.isShowing() == true)
				progressBar.cancel();

			ex.printStackTrace();
		} catch (Exception ex) {
			if (progressBar.isShowing() == true)
				progressBar.cancel();
			ex.printStackTrace();
		}
		// The reply string, or null when offline or when the request failed before a reply;
		// onPostExecute only closes the dialog with it.
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressBar.isShowing() == true)
			progressBar.cancel();
	}

}
