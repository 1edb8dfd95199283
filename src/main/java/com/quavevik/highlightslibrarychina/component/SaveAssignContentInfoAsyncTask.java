/*
 * Fetches one assignment's details, replaces the shared assignment list with that single entry,
 * saves two cover images to app-private storage, and chains a quiz save whose completion starts
 * the book zip download. doInBackground takes strings[0] as the project number and strings[1] as
 * the recommendation code. It returns the reply text for code "0004", "failed" for any other code,
 * and null when there is no reply or a step throws. onPostExecute acts only on the first of these.
 * HighlightsUtils.downBookTitle is set to the title before QuizSaveAsyncTask starts, because that
 * task builds its folders and image URLs from it.
 */
package com.quavevik.highlightslibrarychina.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.ccmodel.AssignDownloadData;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.Security;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveAssignContentInfoAsyncTask extends AsyncTask<String, String, String> {
    SharedPreferences pref = AShared.getInstance().getPref();
    Context context;
    /**
     * Filled by OpenHttpConnection from the first and second image URLs, and written to files by
     * bitmapFile.
     */
    Bitmap saveBm1 = null;
    Bitmap saveBm2 = null;

    public SaveAssignContentInfoAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        Map<String, String> map = new HashMap<String, String>();
        JSONObject json = null;
        String jsonStr = null;
        JSONObject jsonOb = new JSONObject();

        pref.getString("ID", "");
        // Both codes default to empty text when they are not stored.
        String mu_cd = pref.getString("memberCode", "");
        String mem_class_cd = pref.getString("memberClassCode", "");

        try {
            jsonOb.put("project_sn", strings[0]);
            jsonOb.put("mu_cd", mu_cd);
            jsonOb.put("mem_class_cd", mem_class_cd);
            jsonOb.put("sTRecommendedCd", strings[1]);

            String jsonString = jsonOb.toString();
            jsonString = Security.encrypt(jsonString, "YOUR_16_BYTE_KEY");
            map.put("highlights", jsonString);
            // Uses the parser held by the shared singleton, not a private one.
            json = AShared.getInstance().getJSONParser().makeHttpRequestURL(AShared.getInstance().baseUrl + "assignmentdetailinfo", "POST", map);

            if (json != null) {
                jsonStr = json.toString();
                JSONObject jObj = new JSONObject(jsonStr);
                String code = jObj.getString("code");

                // Only "0004" counts as success; "failed" separates a rejected reply from the null
                // returned when nothing came back.
                if (code.equals("0004")) {
                    return jsonStr;
                } else {
                    return "failed";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonStr;
    }

    @Override
    protected void onPostExecute(String jsonStr) {
        if (jsonStr != null && !jsonStr.equals("failed")) {
            // Cleared, then given one item, so after this the shared list holds just this
            // assignment.
            if (AShared.getInstance().assignmentSaveContents != null) {
                AShared.getInstance().assignmentSaveContents.clear();
            }

            AssignDownloadData storedContents = null;
            try {
                JSONObject jObj = new JSONObject(jsonStr);
                String info = jObj.getString("info");
                // "info" is the text of a single JSON object describing the assignment.
                JSONObject jObjInfo = new JSONObject(info);

                pref.edit();

                // The three optString flags default to "N"; every other field must be present, or
                // getString throws.
                storedContents = new AssignDownloadData(jObjInfo.getString("project_sn"), jObjInfo.getString("level_nm"), jObjInfo.getString("level"), "", jObjInfo.getString("img_path"), jObjInfo.getString("SUBJECT"),
                        jObjInfo.getString("orig_subject"), jObjInfo.getString("grl"), jObjInfo.getString("recxile"), jObjInfo.getString("parent_thema"), jObjInfo.getString("genre"), jObjInfo.getString("mp3_new"),
                        "", "", "", jObjInfo.getString("TrecommendCd"), jObjInfo.getString("regDate"), jObjInfo.getString("TotalPage"),
                        jObjInfo.getString("CheckUpScore"), jObjInfo.getString("letsReadDate"), jObjInfo.getString("studyState"), jObjInfo.getString("UserPage"), jObjInfo.getString("Title"), "",
                        jObjInfo.getString("update_date"), jObjInfo.getString("sl_cd"), jObjInfo.getString("folderName"), jObjInfo.getString("foldercode"), jObjInfo.getString("startDate"),
                        jObjInfo.getString("endDate"), jObjInfo.optString("has_quiz", "N"), jObjInfo.optString("has_activities", "N"), jObjInfo.optString("sQuizCommentYn", "N"));

                AShared.getInstance().assignmentSaveContents.add(storedContents);

            } catch (JSONException ex) {
                ex.printStackTrace();
                // All throwing calls come before the assignment, so a JSONException finds
                // storedContents still null and ends the method with nothing downloaded.
                if (storedContents == null) {
                    return;
                }
            }

            // Arguments are the thumbnail URL, a second image URL built from the title, and the
            // title that names the saved files.
            new OpenHttpConnection().execute(storedContents.getThumbnail(), String.format("http://cdn.bookapp.example/Goods_Global/%s_s.jpg", storedContents.getTitle()), storedContents.getTitle());

            // Must be set before the quiz task starts, since that task reads the title for its
            // folder and URLs.
            HighlightsUtils.downBookTitle = storedContents.getTitle();

            // the book zip is downloaded once the quiz content has been saved
            final AssignDownloadData finalContent = storedContents;
            // "assign" is not "book", so the quiz is stored under Highlights/Assignment.
            new QuizSaveAsyncTask(context, new QuizSaveAsyncTask.OnSaveQuizListener() {
                @Override
                public void onSaveQuizComplete() {
                    // The zip URL is downloadUrl + title + "/" + getMp3(); it is started only from
                    // the listener, so only after the quiz has been saved.
                    new ProgressDlgAssignDownloadBookZip(context, finalContent, finalContent.getTitle()).execute(AShared.getInstance().downloadUrl + finalContent.getTitle() + "/" + finalContent.getMp3());
                }
            }).execute(finalContent.getCode() + "", "assign");
        }
    }

    /**
     * Writes to the app's private files as bmstr + ".png"; second selects saveBm2, otherwise
     * saveBm1. Exceptions are printed and swallowed.
     */
    public void bitmapFile(String bmstr, boolean second) {
        try (FileOutputStream outStream = context.openFileOutput(bmstr + ".png", Context.MODE_PRIVATE)) {
            if (second) {
                saveBm2.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            } else {
                saveBm1.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }

            outStream.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Takes the first image URL, the second image URL and the title, in that order.
     */
    private class OpenHttpConnection extends AsyncTask<Object, Void, Bitmap> {
        String strTitle = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Object... strings) {
            strTitle = (String) strings[2];
            Bitmap bitmap = null;
            // The first failure breaks the loop, so the second image is not tried when the first
            // fails.
            for (int i = 0; i < 2; i++) {
                try {
                    String strURL = strings[i].toString().replace(" ", "%20");
                    URL url = new URL(strURL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // as the book downloads: 30 s to connect and 5 s between reads
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    InputStream is = conn.getInputStream();

                    if (i == 0) {
                        // decodeStream gives null for data it cannot decode; that null is then
                        // stored and returned as well.
                        bitmap = BitmapFactory.decodeStream(is);
                        saveBm1 = bitmap;
                    } else {
                        saveBm2 = BitmapFactory.decodeStream(is);
                    }

                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            // Only the first bitmap is returned; the second is reached through saveBm2.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Saves both images after the task ends, e.g. title "Cat" gives Cat.png from the first
            // URL and Cat1.png from the second.
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    bitmapFile(strTitle, false);
                } else {
                    bitmapFile(strTitle + "1", true);
                }

            }
        }
    }
}
