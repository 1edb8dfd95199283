/*
 * Tests DeleteLogAsyncTask against a local HttpServer whose reply each test chooses, and
 * DownloadLogAsyncTask against the shared portal. The backlog lives in the book_deleteRecode
 * preference. backlogAfterReply seeds it with BACKLOG, runs the delete task, and returns what the
 * preference holds after onPostExecute. Codes 0000 and 0002 must clear it, 0001 must replace its
 * items with the reply's info, and a 500 with no body must leave it as it was. storedUser sets
 * user pupil1 in both the preferences and AShared before each test, since both tasks depend on
 * that state.
 */
package com.quavevik.highlightslibrarychina.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.quavevik.highlightslibrarychina.MainActivity;
import com.quavevik.highlightslibrarychina.Portal;
import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.Security;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The delete log and the download log (BookDownloadLog) as the portal answers them. */
@RunWith(RobolectricTestRunner.class)
public class LogTasksTest {
    /**
     * One portal for the whole class, so its logs build up across tests.
     */
    @ClassRule
    public static final Portal portal = new Portal();
    /** Answers the delete log with Security.encrypt(reply), or with an empty 500 when reply is null. */
    static HttpServer logServer;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile.
     */
    static volatile String reply;
    /**
     * The seeded backlog: one BookDownloadLog item for user pupil1.
     */
    static final String BACKLOG = "{\"recode_type\":\"BookDownloadLog\",\"id\":\"pupil1\",\"item\":[{\"project_sn\":\"5101\"}]}";
    SharedPreferences pref;

    @BeforeClass
    public static void startLogServer() throws Exception {
        // Port 0 lets the OS pick a free port; backlogAfterReply reads it back to build the base
        // URL.
        logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logServer.createContext("/api/app/bookdownloadlog", exchange -> {
            // Drains the request body before answering.
            while (exchange.getRequestBody().read() >= 0) { }
            byte[] body = reply == null ? new byte[0]
                    : Security.encrypt(reply, "YOUR_16_BYTE_KEY").getBytes(StandardCharsets.UTF_8);
            // In HttpServer a length of -1 means no body, which the null case uses; 0 would mean a
            // chunked body instead.
            exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        logServer.start();
    }

    @AfterClass
    public static void stopLogServer() {
        // Stops at once, with no delay for open exchanges.
        logServer.stop(0);
    }

    @Before
    public void storedUser() {
        // Mode 0 is MODE_PRIVATE. The ID and memberCode are stored for the tasks to read, and
        // AShared is pointed at the same preferences.
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("pupil1", 0);
        pref.edit().putString("ID", "pupil1").putString("memberCode", "M1001").commit();
        AShared.getInstance().userId = "pupil1";
        AShared.getInstance().setPref(pref);
    }

    @Test
    public void deleteLogClearsTheBacklogOnCodes0000And0002() throws Exception {
        // Both codes must leave an empty string, not remove the key, since the read back uses a
        // null default.
        assertEquals("", backlogAfterReply("{\"code\":\"0000\"}"));
        assertEquals("", backlogAfterReply("{\"code\":\"0002\"}"));
    }

    @Test
    public void deleteLogReplacesTheBacklogWithTheReturnedItemsOnCode0001() throws Exception {
        // With code 0001, the new backlog is rebuilt as recode_type BookDownloadLog, id pupil1,
        // and the reply's info array as its item list.
        JSONObject kept = new JSONObject(backlogAfterReply("{\"code\":\"0001\",\"info\":[{\"project_sn\":\"5102\"}]}"));
        assertEquals("BookDownloadLog", kept.getString("recode_type"));
        assertEquals("pupil1", kept.getString("id"));
        assertEquals("[{\"project_sn\":\"5102\"}]", kept.getJSONArray("item").toString());
    }

    @Test
    public void deleteLogKeepsTheBacklogWithoutAReply() throws Exception {
        // A null reply makes the server answer 500, and the stored backlog must stay exactly as
        // seeded.
        assertEquals(BACKLOG, backlogAfterReply(null));
    }

    @Test
    public void downloadLogNamesABookByProjectSnAndAVideoByAnimationSn() throws Exception {
        portal.pointApp();
        MainActivity.context = RuntimeEnvironment.getApplication();
        // The class-wide portal may already hold download logs, so only the entries after this
        // count are checked.
        int before = portal.logs("bookdownloadlog").size();
        // The two calls differ in the code and in the second argument (1 or 2). The first must be
        // logged under project_sn only, the second under animation_sn only.
        finish(new DownloadLogAsyncTask().execute("5101", "1", "online", "1", "download"));
        finish(new DownloadLogAsyncTask().execute("6101", "2", "online", "1", "download"));

        List<JSONObject> logs = portal.logs("bookdownloadlog");
        assertEquals(before + 2, logs.size());
        JSONObject book = item(logs.get(before)), video = item(logs.get(before + 1));
        assertEquals("pupil1", logs.get(before).getString("id"));
        assertEquals("5101", book.getString("project_sn"));
        assertFalse(book.has("animation_sn"));
        assertEquals("6101", video.getString("animation_sn"));
        assertFalse(video.has("project_sn"));
    }

    private String backlogAfterReply(String answer) throws Exception {
        reply = answer;
        // Set on each call, so the delete task posts to logServer whatever an earlier test set
        // baseUrl to.
        AShared.getInstance().baseUrl = "http://127.0.0.1:" + logServer.getAddress().getPort() + "/api/app/";
        pref.edit().putString("book_deleteRecode", BACKLOG).commit();
        finish(new DeleteLogAsyncTask().execute(BACKLOG));
        return pref.getString("book_deleteRecode", null);
    }

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private static void finish(AsyncTask<String, ?, ?> task) throws Exception {
        // Blocks for the background work, up to 10 s; a timeout throws and fails the test.
        task.get(10, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so it runs only when the looper is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires exactly one item in the log and returns it.
     */
    private static JSONObject item(JSONObject log) throws Exception {
        JSONArray items = log.getJSONArray("item");
        assertEquals(1, items.length());
        return items.getJSONObject(0);
    }
}
