/*
 * Fetches a book's quiz from the server, makes a cache folder for it, downloads each quiz and
 * choice image into that folder, and then stores the quiz in preferences and calls the listener.
 * doInBackground posts an encrypted request, and onPostExecute, on the UI thread, parses a "0003"
 * reply and starts one DownloadPhotoFromURL task per image. The inner tasks share the outer fields
 * dir, file, quizImgDown and imgDownCount. The counter rises as each download starts and falls as
 * each one ends. When no image is needed, onPostExecute saves at once; otherwise the last download
 * to finish saves, and only if none failed. Any other reply, or an exception, closes the dialog
 * without saving or calling the listener.
 */
package com.quavevik.highlightslibrarychina.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.R;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.HighlightsUtils;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes strings[0], the project number sent as project_sn, and strings[1], the kind ("book" or
 * other); the result is the raw reply text.
 */
public class QuizSaveAsyncTask extends AsyncTask<String, String, String> {

    Context context;
    /**
     * Taken from the shared singleton when the task is built; used for the member ID.
     */
    SharedPreferences pref = AShared.getInstance().getPref();
    /**
     * Set in doInBackground and read in onPostExecute to choose between /Highlights and
     * /Highlights/Assignment.
     */
    Boolean isAssignment = false;
    private JSONParser jsonParser = new JSONParser();
    /**
     * Quiz folder, set in onPostExecute before any download starts; each download reads it on its
     * background thread to place its file.
     */
    private File dir;
    /**
     * Overwritten by every download task as it starts writing, so it only ever names the latest
     * target.
     */
    private File file;
    private ProgressDialog progressBar;
    /**
     * Stays null until any download fails, then holds "downloadFail"; a non-null value stops the
     * quiz from being saved.
     */
    private String quizImgDown;
    private OnSaveQuizListener onSaveQuizListener;
    // the quiz waits here for its image downloads; it is saved once the last one is in
    private int imgDownCount = 0;
    /**
     * Kept, with quizCode, so that the last download to finish can save the quiz under "quiz_"
     * plus the project number.
     */
    private ArrayList<String> quizInfo;
    private String quizCode;


    /**
     * The dialog cannot be dismissed by touching outside it; only the cancel calls in
     * onPostExecute close it.
     */
    public QuizSaveAsyncTask(Context context, OnSaveQuizListener onSaveQuizListener) {
        this.onSaveQuizListener = onSaveQuizListener;
        this.context = context;
        progressBar = new ProgressDialog(context);
        progressBar.setMessage("Please Wait...");
        progressBar.setCanceledOnTouchOutside(false);
    }


    @Override
    protected void onPreExecute() {
        if (!progressBar.isShowing()) {
            progressBar.show();
        }
        super.onPreExecute();
    }


    @Override
    protected String doInBackground(String... strings) {
        // Holds the single form field "highlights" that carries the encrypted request.
        Map<String, String> map = new HashMap<>();

        // An empty ID is sent when none is stored.
        String memberId = pref.getString("ID", "");
        JSONObject json = null;
        String jsonStr = null;
        // Cleared so the save check only sees failures from downloads started by this run.
        quizImgDown = null;

        JSONObject jsonOb = new JSONObject();

        // anything other than "book" is stored under the assignment folder
        if (strings[1].equals("book")) {
            isAssignment = false;
        } else {
            isAssignment = true;
        }

        try {
            jsonOb.put("id", memberId);
            jsonOb.put("project_sn", strings[0]);

            String jsonString = jsonOb.toString();
            // The request JSON, {"id", "project_sn"}, is encrypted before it is sent, and the
            // server reads it from the "highlights" field.
            jsonString = Security.encrypt(jsonString, "YOUR_16_BYTE_KEY");
            map.put("highlights", jsonString);

            json = jsonParser.makeHttpRequestURL(AShared.getInstance().baseUrl + "getquizcontent", "POST", map);

            jsonStr = json.toString();

            if (json != null) {
                return jsonStr;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null here means the request threw, and onPostExecute then only closes the dialog.
        return jsonStr;
    }


    @Override
    protected void onPostExecute(String s) {
        if (s != null) {
            try {
                JSONObject result = new JSONObject(s);
                String code = result.getString("code");
                if (code.equals("0003")) {
                    String info = result.getString("info");
                    // "info" is the text of a JSON array whose elements are themselves JSON object
                    // texts, one per question.
                    JSONArray infoJsonArr = new JSONArray(info);
                    ArrayList<String> infoArray = new ArrayList<String>();

                    for (int i = 0; i < infoJsonArr.length(); i++) {
                        infoArray.add(infoJsonArr.getString(i));
                    }

                    // The first question supplies project_sn, which becomes part of the preference
                    // key.
                    JSONObject quizContent = new JSONObject(infoArray.get(0));

                    String path = "/Highlights";

                    if (isAssignment) {
                        path = "/Highlights/Assignment";
                    }

                    // Reads exactly five entries. With fewer, get(i) throws and the catch closes
                    // the dialog without saving, e.g. three entries fail at i = 3 after questions
                    // 1 to 3 have already started their downloads.
                    for (int i = 0; i < 5; i++) {
                        JSONObject quizJsonInfo = new JSONObject(infoArray.get(i));

                        File dirHighlights = new File(MainActivity.context.getCacheDir().getAbsolutePath() + path);
                        File dirBook = new File(MainActivity.context.getCacheDir().getAbsolutePath() + path + "/" + HighlightsUtils.downBookTitle);
                        File dirQuiz = new File(MainActivity.context.getCacheDir().getAbsolutePath() + path + "/" + HighlightsUtils.downBookTitle + "/" + "quiz");

                        // Canonical paths reject a title that resolves outside the Highlights
                        // folder; for example, "../x" resolves beside Highlights rather than in
                        // it, so the loop throws into the catch before any folder is made.
                        if (!isInside(dirHighlights, dirBook)) {
                            throw new IOException("Invalid book folder: " + HighlightsUtils.downBookTitle);
                        }

                        // mkdirs creates missing parents for the top folder; the book and quiz
                        // folders then need only mkdir, since their parents now exist.
                        if (!dirHighlights.exists()) dirHighlights.mkdirs();
                        if (!dirBook.exists()) dirBook.mkdir();
                        if (!dirQuiz.exists()) dirQuiz.mkdir();

                        dir = new File(MainActivity.context.getCacheDir().getAbsolutePath() + path + "/" + HighlightsUtils.downBookTitle + "/" + "quiz");

                        // An image is fetched only when its flag is "Y" and its path is not the
                        // text "null"; question i + 1 saves as q{n}.png, e.g. i = 0 gives q1.png.
                        if (quizJsonInfo.getString("quiz_img_yn").equals("Y")) {
                            if (!quizJsonInfo.getString("qimg").equals("null")) {
                                String strURL = AShared.getInstance().downloadUrl + HighlightsUtils.downBookTitle + "/checkup" + quizJsonInfo.getString("qimg");
                                new DownloadPhotoFromURL().execute(strURL, "q" + (i + 1) + ".png");
                            }
                        }

                        // Choice images of the same question are named q{n}-{c}.png, e.g. choice 1
                        // of question 2 is q2-1.png.
                        if (quizJsonInfo.getString("choice_1_img_yn").equals("Y")) {
                            if (!quizJsonInfo.getString("cimg1").equals("null")) {
                                String strURL = AShared.getInstance().downloadUrl + HighlightsUtils.downBookTitle + "/checkup" + quizJsonInfo.getString("cimg1");
                                new DownloadPhotoFromURL().execute(strURL, "q" + (i + 1) + "-1.png");
                            }
                        }

                        if (quizJsonInfo.getString("choice_2_img_yn").equals("Y")) {
                            if (!quizJsonInfo.getString("cimg2").equals("null")) {
                                String strURL = AShared.getInstance().downloadUrl + HighlightsUtils.downBookTitle + "/checkup" + quizJsonInfo.getString("cimg2");
                                new DownloadPhotoFromURL().execute(strURL, "q" + (i + 1) + "-2.png");
                            }
                        }

                        if (quizJsonInfo.getString("choice_3_img_yn").equals("Y")) {
                            if (!quizJsonInfo.getString("cimg3").equals("null")) {
                                String strURL = AShared.getInstance().downloadUrl + HighlightsUtils.downBookTitle + "/checkup" + quizJsonInfo.getString("cimg3");
                                new DownloadPhotoFromURL().execute(strURL, "q" + (i + 1) + "-3.png");
                            }
                        }

                        if (quizJsonInfo.getString("choice_4_img_yn").equals("Y")) {
                            if (!quizJsonInfo.getString("cimg4").equals("null")) {
                                String strURL = AShared.getInstance().downloadUrl + HighlightsUtils.downBookTitle + "/checkup" + quizJsonInfo.getString("cimg4");
                                new DownloadPhotoFromURL().execute(strURL, "q" + (i + 1) + "-4.png");
                            }
                        }
                    }

                    // The dialog closes before any image finishes; the downloads go on in the
                    // background with no dialog.
                    if (progressBar.isShowing()) {
                        progressBar.cancel();
                    }

                    // These are set only after all five questions are handled, so downloads from a
                    // run that threw part way never find quizInfo set and never save.
                    quizInfo = infoArray;
                    quizCode = quizContent.getString("project_sn");
                    // Each download's onPreExecute has already raised imgDownCount inside
                    // execute(), so zero here means no image was requested and the quiz is saved
                    // at once.
                    if (quizImgDown == null && imgDownCount == 0) {
                        AShared.setStringArrayPref(context, "quiz_" + quizContent.getString("project_sn"), infoArray);
                        onSaveQuizListener.onSaveQuizComplete();
                    }

                } else {
                    if (progressBar.isShowing()) {
                        progressBar.cancel();
                    }
                }

            } catch (Exception ex) {
                if (progressBar.isShowing()) {
                    progressBar.cancel();
                }
                ex.printStackTrace();
            }
        } else if (progressBar.isShowing()) {
            // No reply: as on the other failures the wait ends, and the book is not downloaded.
            progressBar.cancel();
        }
    }


    /**
     * One image download. Its start and end move the outer counter, and the last one to end
     * decides whether the quiz is saved.
     */
    private class DownloadPhotoFromURL extends AsyncTask<String, Integer, String> {
        int count;
        int lenghtOfFile = 0;
        InputStream input = null;
        OutputStream output = null;
        String tempFileName;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // AsyncTask calls this on the calling thread inside execute(), before execute()
            // returns, so the count is already raised when the outer check runs.
            imgDownCount++;
        }


        @Override
        protected String doInBackground(String... params) {

            tempFileName = params[1];
            // Writes into the shared quiz folder under the name given as params[1].
            file = new File(dir, params[1]);

            try {
                // Only spaces are percent-encoded; all other characters are passed on as they are.
                URL url = new URL(params[0].replace(" ", "%20"));
                URLConnection conn = url.openConnection();
                // as the book downloads: 30 s to connect and 5 s between reads
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(5000);
                conn.connect();

                // Gives -1 when the server sends no length, in which case no progress is
                // published.
                lenghtOfFile = conn.getContentLength();
                input = new BufferedInputStream(conn.getInputStream());
                output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return String.valueOf(-1);
                    }
                    total += count;

                    if (lenghtOfFile > 0) {
                        // Percentage so far, e.g. 512 of 2048 bytes gives 25.
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }

                output.flush();

            } catch (Exception e) {
                // Any exception marks the whole quiz as failed through the shared flag, not just
                // this image.
                quizImgDown = "downloadFail";
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        quizImgDown = "downloadFail";
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        quizImgDown = "downloadFail";
                    }
                }

            }
            // Returns the shared flag rather than this task's own outcome, so once any download
            // has failed, every download that ends later also reports failure.
            return quizImgDown;
        }


        protected void onProgressUpdate(String... values) {
        }


        @Override
        protected void onPostExecute(String failure) {
            if (failure != null) {
                quizImgDown = "downloadFail";
                Toast.makeText(context, MainActivity.context.getResources().getString(R.string.bookdown_fail), Toast.LENGTH_SHORT).show();
            }
            // the last image is in: with none failed, the quiz is saved and reported complete
            if (--imgDownCount == 0 && quizImgDown == null && quizInfo != null) {
                AShared.setStringArrayPref(context, "quiz_" + quizCode, quizInfo);
                onSaveQuizListener.onSaveQuizComplete();
            }
        }

    }


    /**
     * The separator is appended so a sibling such as /c/Highlights2 does not count as inside
     * /c/Highlights, and a child equal to the base is rejected as well.
     */
    private static boolean isInside(File base, File child) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return child.getCanonicalPath().startsWith(basePath);
    }


    /**
     * Called on the UI thread once the quiz list has been written to preferences.
     */
    public interface OnSaveQuizListener {
        void onSaveQuizComplete();
    }
}
