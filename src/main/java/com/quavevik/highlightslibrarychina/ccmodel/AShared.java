/*
 * Keeps app-wide state in one lazily created singleton. That state includes server base paths,
 * screen metrics, the shared content, download, video and assignment lists, the reading sentence
 * list, and the SharedPreferences handle with its editor. setPref must run before any method that
 * reads pref, because most of them use it without a check. Downloaded JSON comes in through
 * setDownSaveContents and setSubtitles. setDownSaveContents appends one DownloadData to a list the
 * caller passes in. setSubtitles rebuilds sentList from subtitle JSON and the per-word flags kept
 * in preferences. saveContents writes the in-memory contents back into contentJSON and stores it
 * encrypted. Static helpers switch the locale and keep string lists as JSON text in the same
 * preferences.
 */
package com.quavevik.highlightslibrarychina.ccmodel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.util.Log;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.util.JSONParser;
import com.quavevik.highlightslibrarychina.util.Security;
import com.quavevik.highlightslibrarychina.util.log;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every caller shares the one instance from getInstance, so its public lists and fields act as
 * global state for the app.
 */
public class AShared {
    /**
     * volatile makes sure a thread that sees a non-null Instance also sees a fully constructed
     * object, which the unlocked first check in getInstance relies on.
     */
    private static volatile AShared Instance = null;
    /**
     * saveContents expects this to hold an "info" array with at least one entry per item in
     * contents. When it is null, saveContents catches the resulting NullPointerException, stores
     * nothing and returns null.
     */
    public JSONObject contentJSON;

    public String baseUrl = "https://portal.app.example/api/app/";
    public String baseUrl_App = "https://portal.app.example/app/";
    public String baseUrl_App_member = "https://portal.app.example/member/";

    public String test_baseUrl = "https://portal.app.example/";
    public String no_slash_baseUrl = "https://portal.app.example";

    public String downloadUrl = "https://cdn.app.example/Content_Global/";
    public String videoDownUrl = "https://cdn.app.example/Global_Files/Movie/";
    public String ApplicationKey = "Highlights";
    public String TAG = ">>>>" + ApplicationKey;
    Context ctx;
    /**
     * Starts at 0 in the constructor and is only read and written through the accessors below.
     */
    private int netWorkCheck;
    public String userId = "";

    private AShared() {
        netWorkCheck = 0;
    }

    /**
     * Double-checked locking: the first test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static AShared getInstance() {
        if (Instance == null) {
            synchronized (AShared.class) {
                if (Instance == null)
                    Instance = new AShared();
            }
        }
        return Instance;
    }

    public Typeface type = null;
    public int width, height;
    public boolean isTablet;
    public int thumbnailDelayTime = 0;
    /**
     * This list is the one saveContents walks by index, pairing item i with entry i of the "info"
     * array in contentJSON.
     */
    public ArrayList<Content> contents = new ArrayList<Content>();
    public ArrayList<Content> mainContents = new ArrayList<Content>();
    public ArrayList<DownloadData> downlistContents = new ArrayList<DownloadData>();

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private JSONParser jsonParser = new JSONParser();
    public String endMp3 = "";

    /**
     * fileName is not set on its own; setFileDir derives it from the "mp3" preference.
     */
    private String fileDir, fileName;



    /*Reading*/
    private MainActivity mainActivity;
    /**
     * Filled by setSubtitles, checked by onReading and handed out live by getSentList, so callers
     * see and change the same list.
     */
    private ArrayList<Sentence> sentList = new ArrayList<Sentence>();
    /**
     * Default size used until setSubtitleFontSize is called.
     */
    private int subtitleFontSize = 20;

    public ArrayList<VideoDownloadData> videoDownContents = new ArrayList<VideoDownloadData>();
    public ArrayList<VideoContent> videoContents = new ArrayList<VideoContent>();

    public ArrayList<AssignDownloadData> assignmentSaveContents = new ArrayList<AssignDownloadData>();
    public ArrayList<AssginContent> assignmentContents = new ArrayList<AssginContent>();
    public ArrayList<Quiz> quizContent = new ArrayList<Quiz>();

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public SharedPreferences getPref() {
        return pref;
    }

    /**
     * Must run before setFileDir, saveContents, onReading, setSubtitles or the static pref helpers,
     * which all dereference pref without a null check.
     */
    public void setPref(SharedPreferences pref) {
        this.pref = pref;
        // The editor is taken once here; saveContents later replaces it with a fresh one from
        // pref.
        editor = pref.edit();
    }

    public int getNetWorkCheck() {
        return netWorkCheck;
    }

    public void setNetWorkCheck(int netWorkCheck) {
        this.netWorkCheck = netWorkCheck;
    }


    public JSONParser getJSONParser() {
        return jsonParser;
    }


    public String getFileDir() {
        return fileDir;
    }

    public void setFileDir(String fileDir) {
        this.fileDir = fileDir;
        // split takes a regular expression, so the dot matches any character. For example,
        // "book01.mp3" gives "book01". With no stored "mp3" value, the empty string splits to a
        // single empty element, so fileName becomes "".
        this.fileName = pref.getString("mp3", "").split(".mp3")[0];
    }

    public String getFileName() {
        return fileName;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity act) {
        mainActivity = act;
    }

    public ArrayList<Sentence> getSentList() {
        return sentList;
    }

    public int getSubtitleFontSize() {
        return subtitleFontSize;
    }

    public void setSubtitleFontSize(int subSize) {
        subtitleFontSize = subSize;
    }

    /**
     * Removes a directory tree depth first: files are deleted and subdirectories recursed into
     * before the directory itself is deleted.
     */
    public void DeleteDirectory(String path){
        File file = new File(path);
        File[] childFileList = file.listFiles();
        if(file.exists()){
            for(File childFile : childFileList){
                if(childFile.isDirectory()){
                    DeleteDirectory(childFile.getAbsolutePath());
                } else{
                    childFile.delete();
                }
            }
            // This runs last because File.delete removes a directory only once it is empty.
            file.delete();
        }
    }

    /**
     * Parses one downloaded JSON object and appends one DownloadData, built from its "info"
     * object, to aContent. It also clears the shared downlistContents first, so passing
     * downlistContents as aContent leaves exactly that one entry.
     */
    public void setDownSaveContents(String unzipData, ArrayList<DownloadData> aContent) {
        String code;
        JSONObject response = null;

        if(downlistContents != null) {
            downlistContents.clear();
        }
        try {
            response = new JSONObject(unzipData);
            // "info" is parsed before "code", so a missing or malformed "info" aborts the whole
            // method before memberLevel is touched.
            JSONObject info = new JSONObject(response.getString("info"));
            SharedPreferences pref = this.pref;
            SharedPreferences.Editor editor = pref.edit();
            code = response.getString("code");
            // Only response code "0004" carries a "u_level" value to save. It is committed at
            // once, so it persists even if building the entry below then fails.
            if (code.equals("0004")) {
                String u_level = response.getString("u_level");
                editor.putString("memberLevel", u_level);
                editor.commit();
            }
            // Every info.getString call runs before add, so a missing key throws JSONException and
            // no entry is appended: either a full entry goes in or none.
            aContent.add(new DownloadData(
                    "Download",
                    info.getString("project_sn"),
                    info.getString("orig_subject"),
                    info.getString("level"),
                    info.getString("book_priority"),
                    info.getString("genre_nm"),
                    info.getString("recxile"),
                    info.getString("SUBJECT"),
                    "",
                    info.getString("parent_thema"),
                    info.getString("img_path"),
                    info.getString("mp3_new"),
                    info.getString("mp4_new"),
                    info.getString("star_avg_count"),
                    info.getString("grl"),
                    info.getString("reg_date"),
                    info.getString("favorite"),
                    "",
                    "",
                    "",
                    info.getString("Title"),
                    info.getString("new_contents_yn"),
                    info.getString("sl_cd")
            ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each Content's fields into the matching entry of contentJSON's "info" array, then
     * stores the whole JSON encrypted under "contents". Returns contentJSON, which is also the
     * live object that was modified.
     */
    public JSONObject saveContents() {
        JSONArray infoArray = null;
        try {
            infoArray = contentJSON.getJSONArray("info");
            for (int i = 0; i < contents.size(); i++) {
                // This call sits outside the inner try, so an "info" array shorter than contents
                // throws to the outer catch, and nothing is written to preferences.
                JSONObject entry = infoArray.getJSONObject(i);
                try {
                    // The numeric code is written as a decimal string, for example 1203 becomes
                    // "1203".
                    entry.put("code", String.format("%d", contents.get(i).getCode()));
                    entry.put("title", contents.get(i).getTitle());
                    entry.put("level", contents.get(i).getLevel());
                    entry.put("genreCode", contents.get(i).getGenreCode());
                    entry.put("genre", contents.get(i).getGenre());
                    entry.put("starGrade", contents.get(i).getStarGrade());
                    entry.put("subject", contents.get(i).getSubject());
                    entry.put("thumbnail", contents.get(i).getThumbnail());
                    entry.put("mp3", contents.get(i).getMp3());
                    entry.put("mov", contents.get(i).getMov());
                    entry.put("lexile", contents.get(i).getLexile());
                    entry.put("regDate", contents.get(i).getRegDate());
                    String type = "";
                    // Library types 1, 2 and 3 map to the three names below; any other value,
                    // including the default 0, is stored as "".
                    switch (contents.get(i).getLibraryType()) {
                        case 1:
                            type = "KRBook";
                            break;
                        case 2:
                            type = "TRBook";
                            break;
                        case 3:
                            type = "MyBook";
                            break;
                    }
                    entry.put("libraryType", type);
                    entry.put("myRegDate", contents.get(i).getBookmarkDate());
                    entry.put("downloaded", contents.get(i).getDownloaded());
                    entry.put("downDate", contents.get(i).getDownDate());
                    entry.put("saveDate", contents.get(i).getSaveDate());
                    entry.put("soundfile", contents.get(i).getSound());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // commit writes synchronously, so the encrypted copy is on disk before contentJSON is
            // returned.
            editor = pref.edit();
            editor.putString("contents", Security.encrypt(contentJSON.toString(), "PLACEHOLDER_KEY_"));
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return contentJSON;
    }

    /**
     * Reads "filePath" from preferences and opens the viewer only when setSubtitles has already
     * filled sentList.
     */
    public void onReading() {
        String file = pref.getString("filePath", "");
        // filePath must contain a '/', or substring gets -1 and throws. The result keeps the
        // leading slash, for example "/data/x/book.mp3" gives "/book.mp3".
        String fileName = file.substring(file.lastIndexOf("/"), file.length());
        File outpathMp3 = new File(file);
        // With ApplicationKey "Highlights" and fileName "/book.mp3", this path becomes
        // "<cacheDir>/Highlights/book.mp3".
        File outpathJson = new File(getMainActivity().getCacheDir().getAbsolutePath() + "/" + getInstance().ApplicationKey + fileName);
        if (sentList.size() > 0) {
            mainActivity.goToViewer();
        }
    }

    /**
     * Rebuilds sentList from the subtitle JSON. Each sentence is split into words whose unscramble
     * flags come from a preference string stored under the title plus the sentence index. A
     * sentinel sentence is appended at the end.
     */
    public void setSubtitles(JSONObject jSubtitles) {
        SharedPreferences pref = this.getPref();
        SharedPreferences.Editor editor = pref.edit();
        // The title read here is the prefix of every flag key; for example, title "Frog" and
        // sentence 3 give the key "Frog3".
        String title = pref.getString("title", "");
        // The list is cleared before parsing, so an exception partway through leaves only the
        // sentences parsed so far.
        sentList.clear();
        try {
            JSONArray jarray = jSubtitles.getJSONArray("info");
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject o = jarray.getJSONObject(i);
                Sentence sent = new Sentence();
                sent.sent = o.getString("sentence");
                int wordIndex = 0;
                // per-word flags for this sentence, '1' marks an unscrambled word
                String flags = pref.getString(title + String.format("%d", i), "");
                // Splits on single spaces. Punctuation is then stripped, and tokens that become
                // empty (such as "..." or the gap from a double space) are skipped without using
                // up a flag position.
                String[] words = sent.sent.split(" ");
                for (String token : words) {
                    Word wrd = new Word();
                    wrd.word = token.replace(",", "").replace(".", "").replace("\"", "").replace("?", "")
                            .replace("!", "").replace(":", "").replace(" ", "");
                    if (wrd.word.isEmpty())
                        continue;
                    sent.words.add(wrd);
                    // Flag positions follow kept words only. For example, flags "10" with three
                    // words give true, false, false: the third word is past the end of the string
                    // and defaults to false.
                    if (flags.length() > wordIndex) {
                        if (flags.charAt(wordIndex) == '1') {
                            wrd.unscramble = true;
                        } else {
                            wrd.unscramble = false;
                        }
                    } else {
                        flags += "0";
                        wrd.unscramble = false;
                    }
                    wordIndex++;
                }
                // A translation holding the literal text "null" is treated as having no
                // translation.
                if (o.getString("translation").equals("null")) {
                    sent.sent_kr = "";
                } else {
                    sent.sent_kr = o.getString("translation");
                }
                // Times arrive as seconds in text and are stored as milliseconds, for example
                // "2.5" becomes 2500. The cast truncates any fraction of a millisecond.
                sent.sync = (long) (Float.parseFloat(o.getString("sync_start")) * 1000);
                sent.sync_start = sent.sync;
                sent.sync_end = (long) (Float.parseFloat(o.getString("sync_end")) * 1000);
                sent.page_num = Integer.parseInt(o.getString("page_num"));
                sentList.add(sent);
            }
            // The sentinel "." sentence starts and ends at the last real sentence's end time with
            // page 0, marking the end of playback. An empty "info" array makes get(-1) throw,
            // which the generic catch absorbs, leaving sentList empty.
            Sentence stopMark = new Sentence();
            stopMark.sent = ".";
            stopMark.sent_kr = "";
            stopMark.sync = sentList.get(jarray.length() - 1).sync_end;
            stopMark.sync_start = stopMark.sync;
            stopMark.sync_end = sentList.get(jarray.length() - 1).sync_end;
            stopMark.page_num = 0;
            sentList.add(stopMark);
            // Nothing is put on this editor above, so this commit adds no new values.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a '/' in "video_filePath" for the same substring reason as onReading, and opens the
     * viewer without checking sentList.
     */
    public void onVideoPlaying() {
        String file = pref.getString("video_filePath","");
        String fileName = file.substring(file.lastIndexOf("/"), file.length());
        mainActivity.goToViewer();
    }

    /**
     * Maps "CN" to Chinese and "EN" to English and returns a context built with that locale. Any
     * other code leaves locale null. With cond "update", it also restarts MainActivity so the
     * screens reload in the new language.
     */
    public static Context CheckState(final String language, final String cond, Context context) {
        Configuration config = null;
        Locale locale = null;
        if (language.equals("CN")) {
            config = new Configuration();
            config.locale = Locale.CHINA;
            locale = new Locale("zh");
        } else if (language.equals("EN")) {
            config = new Configuration();
            config.locale = Locale.US;
            locale = new Locale("en");
        }
        if (cond.equals("update")) {
            Configuration conf = context.getResources().getConfiguration();
            conf.setLocale(locale);

            // Finishing, starting a new MainActivity, then calling overridePendingTransition(0,0)
            // swaps the activity without a visible transition animation.
            MainActivity.activity.finish();
            MainActivity.context.startActivity(new Intent(MainActivity.context, MainActivity.class));
            MainActivity.activity.overridePendingTransition(0,0);
            return context.createConfigurationContext(conf);
        } else {
            Configuration conf = context.getResources().getConfiguration();
            conf.setLocale(locale);
            return context.createConfigurationContext(conf);
        }
    }

    /**
     * Returns true only when the saved "sUserLang" value is exactly "CN". If preferences are not
     * set yet, the exception is logged and the result is false.
     */
    public static boolean isUserLangChinese() {
        boolean translatedChina = false;
        String saveLang = "";
        try {
            saveLang = getInstance().getPref().getString("sUserLang", "");
        } catch (Exception e) {
            Log.w("---saveState", e);
        }
        if (saveLang.equals("CN")) {
            translatedChina = true;
        } else {
            translatedChina = false;
        }
        log.i("saveState", "translateChina : " + translatedChina + ", saveLang : " + saveLang);

        return translatedChina;
    }

    /**
     * Uses a Joda DateTime for the current moment in the default time zone, formatted with a
     * 24-hour clock to the second.
     */
    public String getTodayDate() {
        String todayDate = "";
        DateTime dateTime = new DateTime();
        todayDate = dateTime.toString("yyyy-MM-dd HH:mm:ss");
        log.i("modifyDate", todayDate);
        return todayDate;
    }

    /**
     * Stores the list as one JSON array string under key. An empty list puts null, which
     * SharedPreferences treats as removing the key. apply writes asynchronously, unlike the commit
     * calls elsewhere in this class.
     */
    public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        SharedPreferences prefs = AShared.getInstance().getPref();
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray a = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            a.put(values.get(i));
        }
        if (!values.isEmpty()) {
            editor.putString(key, a.toString());
        } else {
            editor.putString(key, null);
        }
        editor.apply();
    }

    /**
     * Inverse of setStringArrayPref. A missing key or text that fails to parse as a JSON array
     * gives an empty list, and optString turns any non-string element into its text form.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        SharedPreferences prefs = AShared.getInstance().getPref();
        String json = prefs.getString(key, null);
        ArrayList<String> values = new ArrayList<String>();
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    values.add(a.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
