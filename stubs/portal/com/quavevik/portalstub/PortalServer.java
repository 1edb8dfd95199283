/*
 * Answers the app's HTTP calls from an in-memory copy of the catalogue. serve() routes each
 * request by path prefix. API bodies are decrypted, logged and answered by api() under the
 * object's lock. CDN files are built afresh on every request by mp3, mp4, svgZip and png rather
 * than read from disk. Test code changes shared state (version, withdrawn codes, update dates,
 * book fields, half zips, stalls) through the public setters while daemon pool threads serve
 * requests. A withdrawn code makes book, assignment and video return null, so the API answers as
 * if the item were gone.
 */
package com.quavevik.portalstub;

import com.quavevik.highlightslibrarychina.ccmodel.AShared;
import com.quavevik.highlightslibrarychina.util.Security;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the portal API and the CDN the app talks to, serving the catalogue in
 * stubs/portal/catalogue.json on 127.0.0.1.
 *
 * API: POST <base>/api/app/<path> with the form field "highlights", the request JSON encrypted
 * with one of the app's key literals; the reply body is the reply JSON encrypted with
 * "YOUR_16_BYTE_KEY". State is real: passwords are checked, the first login of an account
 * differs from later ones, every request is kept by path (logs), update checks compare
 * update_date, and an assignment's quiz result marks its quiz done (sQuizCommentYn). CDN:
 * plain GETs under <base>/cdn/ for the files the catalogue names, generated from it: MP3s of
 * silent MPEG-1 Layer III frames and MP4s whose moov/mvhd carry the item's length, the page SVGs
 * zipped, small PNGs. GETs and POSTs of the portal pages (/app/...,
 * /member/...) get a small HTML page.
 */
public class PortalServer {
    /** The key literals of the app's call sites; a request is read with the one that decrypts it. */
    private static final String[] KEYS = {"REPLACE_WITH_KEY", "YOUR_16_BYTE_KEY", "YOUR_AES_KEY_16B",
            "AES_KEY_16_CHARS", "KEY_PLACEHOLDER_", "PLACEHOLDER_KEY_"};
    private static final String REPLY_KEY = "YOUR_16_BYTE_KEY";

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject catalogue;
    private String version;
    private final Set<String> withdrawn = new HashSet<String>();
    private final Set<String> loggedIn = new HashSet<String>();
    private final Map<String, List<JSONObject>> logs = new HashMap<String, List<JSONObject>>();
    private volatile boolean halfZips;
    private volatile String stalled;
    private volatile int stallSeconds;

    private PortalServer(int port) throws Exception {
        File file = new File(System.getProperty("user.dir"), "stubs/portal/catalogue.json");
        catalogue = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        version = catalogue.getString("version");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "portal-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts the server on the port (0 = any free port). */
    public static PortalServer start(int port) throws Exception {
        PortalServer portal = new PortalServer(port);
        portal.server.start();
        return portal;
    }

    /** e.g. "http://127.0.0.1:8090" */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points the app's URL settings at this server. */
    public void pointApp() {
        AShared shared = AShared.getInstance();
        shared.baseUrl = base() + "/api/app/";
        shared.baseUrl_App = base() + "/app/";
        shared.baseUrl_App_member = base() + "/member/";
        shared.test_baseUrl = base() + "/";
        shared.no_slash_baseUrl = base();
        shared.downloadUrl = base() + "/cdn/Content_Global/";
        shared.videoDownUrl = base() + "/cdn/Global_Files/Movie/";
    }

    /** The decrypted requests received at /api/app/<path>, oldest first. */
    public synchronized List<JSONObject> logs(String path) {
        List<JSONObject> kept = logs.get(path);
        return kept == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(kept);
    }

    /** The latest app version the version check reports. */
    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** A book (project_sn), assignment (TrecommendCd) or video (code) leaves the portal. */
    public synchronized void withdraw(String code) {
        withdrawn.add(code);
    }

    /** A book (project_sn) or video (code) is updated on the portal. */
    public synchronized void setUpdateDate(String code, String date) throws Exception {
        JSONObject item = find("books", "project_sn", code);
        if (item == null) item = find("videos", "code", code);
        item.put("update_date", date);
    }

    /** A field of a book (project_sn) changes on the portal, e.g. orig_subject, the name of its files. */
    public synchronized void setBookField(String code, String key, String value) throws Exception {
        find("books", "project_sn", code).put(key, value);
    }

    /** From now on svgForMobile.zip is sent cut to its first half, as an upload broken off leaves it (false: whole again). */
    public void halfZips(boolean on) {
        halfZips = on;
    }

    /**
     * From now on the CDN answers a file of this name (e.g. "TheLostKite.mp3") only after the given seconds,
     * and then with Not Found, as a stalled network does (null: none).
     */
    public void stall(String file, int seconds) {
        stallSeconds = seconds;
        stalled = file;
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Portal stand-in at " + portal.base());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/app/")) {
                JSONObject request = readRequest(exchange);
                JSONObject reply = request == null ? null : api(path.substring("/api/app/".length()), request);
                if (reply == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "text/plain; charset=utf-8",
                            Security.encrypt(reply.toString(), REPLY_KEY).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/cdn/")) {
                cdn(exchange, path.substring("/cdn/".length()));
            } else if (path.startsWith("/app/") || path.startsWith("/member/")) {
                send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>Highlights</title>"
                        + "</head><body><p>" + path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    /** The form field "highlights", decrypted with whichever key literal gives JSON; null if none does. */
    private JSONObject readRequest(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0 || !URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("highlights")) continue;
            String cipher = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            for (String key : KEYS) {
                try {
                    // The JSONObject constructor throws on text that is not JSON, so a key that
                    // does not fit moves the loop on to the next one; the first key that yields
                    // JSON wins.
                    return new JSONObject(Security.decrypt(cipher, key));
                } catch (Exception e) {
                    // not this key
                }
            }
        }
        return null;
    }

    private synchronized JSONObject api(String path, JSONObject request) throws Exception {
        List<JSONObject> kept = logs.get(path);
        if (kept == null) logs.put(path, kept = new ArrayList<JSONObject>());
        kept.add(request);

        switch (path) {
            case "versioncheckapp": {
                JSONObject info = new JSONObject()
                        .put("result", new JSONObject().put("VersionInfo", version).toString())
                        .put("sUrl", catalogue.getString("update_url"));
                return reply("0000", "OK").put("info", info.toString());
            }
            case "loginhybrid": {
                JSONObject account = find("accounts", "id", request.optString("id"));
                if (account == null) return reply("0005", "This ID is not registered.");
                if (!account.getString("pw").equals(request.optString("pw")))
                    return reply("0006", "The password is incorrect.");
                JSONObject info = new JSONObject(account.getJSONObject("info").toString());
                // Set.add returns true only the first time an id is added since this server
                // started. An account therefore gets "Y" on its first login and "N" on every later
                // one, even after a logout.
                info.put("login_first_app_yn", loggedIn.add(account.getString("id")) ? "Y" : "N");
                return reply("0004", "Login succeeded.").put("info", info.toString());
            }
            case "bookquizlog":
                quizzesDone(request);
                return reply("0000", "OK");
            case "logout":
            case "offlinelogin":
            case "animationwatchinglog":
            case "bookdownloadlog":
                return reply("0000", "OK");
            case "getcontentsinfo": {
                JSONObject book = book(request.optString("project_sn"));
                if (book == null) return reply("0009", "No such content.");
                return reply("0001", "OK").put("info", bookInfo(book).toString());
            }
            case "getquizcontent": {
                JSONObject book = book(request.optString("project_sn"));
                if (book == null) return reply("0009", "No such content.");
                return reply("0003", "OK").put("info", quiz(book).toString());
            }
            case "assignmentdetailinfo": {
                JSONObject assignment = assignment(request.optString("sTRecommendedCd"));
                JSONObject book = book(request.optString("project_sn"));
                if (assignment == null || book == null || !assignment.getString("project_sn").equals(book.getString("project_sn")))
                    return reply("0009", "No such content.");
                JSONObject info = bookInfo(book);
                for (String key : names(assignment)) info.put(key, assignment.get(key));
                info.put("genre", book.getString("genre_nm"));
                info.put("TotalPage", String.valueOf(pages(book)));
                return reply("0004", "OK").put("info", info.toString());
            }
            case "animationcontentinfo": {
                JSONObject video = video(request.optString("animation_sn"));
                if (video == null) return reply("0009", "No such content.");
                JSONObject info = new JSONObject(video.toString());
                info.put("length", String.valueOf(video.getInt("length")));
                return reply("0001", "OK").put("info", info.toString());
            }
            case "syncInfo": {
                JSONObject book = book(request.optString("code"));
                if (book == null) return reply("0009", "No such content.");
                JSONArray info = new JSONArray();
                JSONArray sentences = book.getJSONArray("sentences");
                for (int i = 0; i < sentences.length(); i++) {
                    JSONArray s = sentences.getJSONArray(i);
                    info.put(new JSONObject().put("sentence", s.getString(0)).put("translation", s.getString(1))
                            .put("sync_start", String.valueOf(s.getDouble(2))).put("sync_end", String.valueOf(s.getDouble(3)))
                            .put("page_num", String.valueOf(s.getInt(4))));
                }
                return reply("0000", "OK").put("info", info);
            }
            case "bookupdatecheck": {
                JSONObject book = book(request.optString("project_sn"));
                String trecommendCd = request.optString("TrecommendCd", "");
                JSONObject assignment = trecommendCd.equals("") ? null : assignment(trecommendCd);
                JSONObject reply = reply("0000", "OK");
                // "D" is sent when the book is unknown or withdrawn, and also when an assignment
                // code is given but its assignment is unknown or withdrawn. Otherwise "Y" means
                // the app's update_date matches the catalogue's and "N" means it differs.
                if (book == null || (!trecommendCd.equals("") && assignment == null)) return reply.put("info", "D");
                if (assignment != null) reply.put("sQuizCommentYn", assignment.getString("sQuizCommentYn"));
                return reply.put("info", book.getString("update_date").equals(request.optString("update_date")) ? "Y" : "N");
            }
            case "animationupdatecheck": {
                JSONObject video = video(request.optString("animation_sn"));
                if (video == null) return reply("0000", "OK").put("info", "D");
                return reply("0000", "OK").put("info",
                        video.getString("update_date").equals(request.optString("update_date")) ? "Y" : "N");
            }
            default:
                return null;
        }
    }

    /** An assignment whose quiz result arrives in a reading log has its quiz done: sQuizCommentYn becomes "Y". */
    private void quizzesDone(JSONObject log) throws Exception {
        JSONArray items = log.optJSONArray("item");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject result = items.getJSONObject(i).optJSONObject("quiz_result");
            JSONObject assignment = result == null ? null : assignment(result.optString("sTRecommendedCd"));
            if (assignment != null) assignment.put("sQuizCommentYn", "Y");
        }
    }

    private static JSONObject reply(String code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** The book's own fields plus its file names and thumbnail URL, as getcontentsinfo sends them. */
    private JSONObject bookInfo(JSONObject book) throws Exception {
        JSONObject info = new JSONObject();
        for (String key : names(book)) {
            if (!key.equals("length") && !key.equals("sentences") && !key.equals("quiz")) info.put(key, book.get(key));
        }
        info.put("parent_thema", book.getString("parent_thema_nm"));
        info.put("img_path", base() + "/cdn/thumbnail/" + book.getString("project_sn") + ".png");
        info.put("mp3_new", book.getString("orig_subject") + ".mp3");
        info.put("mp4_new", "");
        return info;
    }

    /** The catalogue's short quiz items spelled out: "null" and "N" where an image is absent. */
    private static JSONArray quiz(JSONObject book) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray quiz = book.getJSONArray("quiz");
        for (int i = 0; i < quiz.length(); i++) {
            JSONObject q = quiz.getJSONObject(i);
            JSONObject item = new JSONObject()
                    .put("project_sn", book.getString("project_sn"))
                    .put("Quiz_code", book.getString("project_sn") + "-" + (i + 1))
                    .put("level", book.getString("level"))
                    .put("rr_level", book.getString("grl"))
                    .put("subject_org", book.getString("orig_subject"))
                    .put("quiz", q.getString("q"))
                    .put("quiz_img_yn", q.has("qimg") ? "Y" : "N")
                    .put("qimg", q.optString("qimg", "null"))
                    .put("answer", q.getString("a"));
            JSONArray choices = q.getJSONArray("c");
            JSONArray images = q.optJSONArray("cimg");
            for (int c = 1; c <= 4; c++) {
                boolean image = images != null && c <= images.length();
                item.put("choice" + c, c <= choices.length() ? choices.getString(c - 1) : "");
                item.put("choice_" + c + "_img_yn", image ? "Y" : "N");
                item.put("cimg" + c, image ? images.getString(c - 1) : "null");
            }
            items.put(item);
        }
        return items;
    }

    /** N: the last sentence's page number. */
    private static int pages(JSONObject book) throws Exception {
        JSONArray sentences = book.getJSONArray("sentences");
        return sentences.getJSONArray(sentences.length() - 1).getInt(4);
    }

    private synchronized JSONObject find(String list, String key, String value) throws Exception {
        JSONArray items = catalogue.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    private JSONObject book(String projectSn) throws Exception {
        return withdrawn.contains(projectSn) ? null : find("books", "project_sn", projectSn);
    }

    private JSONObject assignment(String trecommendCd) throws Exception {
        return withdrawn.contains(trecommendCd) ? null : find("assignments", "TrecommendCd", trecommendCd);
    }

    private JSONObject video(String code) throws Exception {
        return withdrawn.contains(code) ? null : find("videos", "code", code);
    }

    private static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<String>();
        JSONArray keys = o.names();
        for (int i = 0; keys != null && i < keys.length(); i++) names.add(keys.optString(i));
        return names;
    }

    /**
     * Content_Global/<title>/<title>.mp3, Content_Global/<title>/svgForMobile.zip,
     * Content_Global/<title>/checkup<image>, Global_Files/Movie/<isBook>/<path_id>/<path_id>.mp4 and
     * <path_id>_s.png, thumbnail/<project_sn>.png.
     */
    private void cdn(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        // Only the last path segment is compared. The sleep holds just this request's thread; the
        // cached pool starts other threads, so other requests keep being served meanwhile.
        if (parts[parts.length - 1].equals(stalled)) {
            Thread.sleep(stallSeconds * 1000L);
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (path.startsWith("Content_Global/") && parts.length >= 3) {
            JSONObject book = find("books", "orig_subject", parts[1]);
            String file = path.substring(("Content_Global/" + parts[1] + "/").length());
            if (book != null && file.equals(book.getString("orig_subject") + ".mp3")) {
                send(exchange, 200, "audio/mpeg", mp3(book.getInt("length")));
                return;
            } else if (book != null && file.equals("svgForMobile.zip")) {
                byte[] zip = svgZip(book);
                // The zip's central directory sits at its end, so the first half lacks it and a
                // zip reader cannot open the file.
                send(exchange, 200, "application/zip", halfZips ? Arrays.copyOf(zip, zip.length / 2) : zip);
                return;
            } else if (book != null && file.startsWith("checkup")) {
                send(exchange, 200, "image/png", png(file));
                return;
            }
        } else if (path.startsWith("Global_Files/Movie/") && parts.length == 5) {
            JSONObject video = find("videos", "path_id", parts[3]);
            if (video != null && parts[2].equals(video.getString("isBook"))) {
                if (parts[4].equals(parts[3] + ".mp4")) {
                    send(exchange, 200, "video/mp4", mp4(video.getInt("length")));
                    return;
                } else if (parts[4].equals(parts[3] + "_s.png")) {
                    send(exchange, 200, "image/png", png(path));
                    return;
                }
            }
        } else if (path.startsWith("thumbnail/")) {
            send(exchange, 200, "image/png", png(path));
            return;
        }
        send(exchange, 404, "text/plain", new byte[0]);
    }

    /**
     * Silent MPEG-1 Layer III frames, 48 kHz mono at 32 kbit/s: 96 bytes and 24 ms each, so a
     * length in whole multiples of 24 ms (e.g. 6, 9 or 12 s) is exact.
     */
    private static byte[] mp3(int seconds) {
        // 1000 ms at 24 ms per frame: for 6 s, 6000 / 24 = 250 frames of 96 bytes, which is 24000
        // bytes. Lengths that are not a multiple of 24 ms are rounded to the nearest frame.
        int frames = Math.round(seconds * 1000 / 24f);
        byte[] data = new byte[frames * 96];
        for (int f = 0; f < frames; f++) {
            data[f * 96] = (byte) 0xFF;
            data[f * 96 + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            data[f * 96 + 2] = (byte) 0x14; // 32 kbit/s, 48 kHz, no padding
            data[f * 96 + 3] = (byte) 0xC0; // mono
        }
        return data;
    }

    /** ftyp and a moov holding only mvhd, timescale 1000, duration = the length in ms. */
    private static byte[] mp4(int seconds) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), int32(0x200),
                "isommp41".getBytes(StandardCharsets.US_ASCII))));
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        mvhd.write(int32(0));           // version 0, flags
        mvhd.write(int32(0));           // creation time
        mvhd.write(int32(0));           // modification time
        mvhd.write(int32(1000));        // timescale
        mvhd.write(int32(seconds * 1000)); // duration
        mvhd.write(int32(0x00010000));  // rate 1.0
        mvhd.write(new byte[]{1, 0});   // volume 1.0
        mvhd.write(new byte[10]);       // reserved
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) mvhd.write(int32(m));
        mvhd.write(new byte[24]);       // pre-defined
        mvhd.write(int32(2));           // next track id
        out.write(box("moov", box("mvhd", mvhd.toByteArray())));
        return out.toByteArray();
    }

    /** Pages 1.svg … N.svg at the zip's top level. */
    private static byte[] svgZip(JSONObject book) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        int pages = pages(book);
        for (int page = 1; page <= pages; page++) {
            zip.putNextEntry(new ZipEntry(page + ".svg"));
            zip.write(("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1024\" height=\"768\" viewBox=\"0 0 1024 768\">\n"
                    + "<rect width=\"1024\" height=\"768\" fill=\"#fdf6e3\"/>\n"
                    + "<text x=\"512\" y=\"384\" font-size=\"48\" text-anchor=\"middle\">" + book.getString("Title")
                    + " - " + page + "</text>\n</svg>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    /** A 48x48 PNG of one colour, taken from the name. */
    private static byte[] png(String name) throws IOException {
        int size = 48;
        int colour = name.hashCode();
        // Each row is one filter byte (0, none) followed by 48 RGB triples, 145 bytes, so 48 rows
        // make 6960 bytes. The colour comes from the low 24 bits of the name's hash: red from bits
        // 16 to 23, green from 8 to 15, blue from 0 to 7.
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + size * 3);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (colour >> 16);
                raw[row + 2 + x * 3] = (byte) (colour >> 8);
                raw[row + 3 + x * 3] = (byte) colour;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // After width and height come bit depth 8, colour type 2 (RGB truecolour) and 0 for
        // compression, filter and interlace.
        out.write(chunk("IHDR", concat(int32(size), int32(size), new byte[]{8, 2, 0, 0, 0})));
        out.write(chunk("IDAT", idat.toByteArray()));
        out.write(chunk("IEND", new byte[0]));
        return out.toByteArray();
    }

    private static byte[] chunk(String type, byte[] data) throws IOException {
        byte[] typed = concat(type.getBytes(StandardCharsets.US_ASCII), data);
        CRC32 crc = new CRC32();
        crc.update(typed);
        // As PNG requires, the CRC covers the chunk type and data but not the length field.
        return concat(int32(data.length), typed, int32((int) crc.getValue()));
    }

    private static byte[] box(String type, byte[] content) throws IOException {
        // An MP4 box's size counts its own 8-byte header (size plus type) as well as the content.
        return concat(int32(8 + content.length), type.getBytes(StandardCharsets.US_ASCII), content);
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // In HttpExchange, a length of -1 means no body. The write of an empty array that follows
        // sends nothing, and close() ends the exchange.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
