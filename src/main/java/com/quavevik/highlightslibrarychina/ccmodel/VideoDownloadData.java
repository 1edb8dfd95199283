package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * Plain holder for the video being downloaded, as sent by the server; every value is kept as the
 * raw string received.
 */
public class VideoDownloadData {

    /**
     * Every argument is a String, so two swapped arguments compile silently; callers must keep
     * this exact order. parent_thema is the category, bookContain the isBook folder, indexKey the
     * path_id that names the video's files and totalTime its length.
     */
    public VideoDownloadData(String code, String title, String genre, String parent_thema, String bookContain
            , String regDate, String updateDate, String indexKey, String totalTime) {
        setCode(code);
        setTitle(title);
        setGenre(genre);
        setParent_thema(parent_thema);
        setBookContain(bookContain);
        setRegDate(regDate);
        setUpdateDate(updateDate);
        setIndexKey(indexKey);
        setTotalTime(totalTime);
    }

    private String code;
    private String title = "none";
    private String genre = "none";
    private String parent_thema = "none";
    private String bookContain = "none";
    private String regDate = "none";
    private String updateDate = "none";
    private String indexKey = "none";
    private String totalTime = "none";

    public String getCode() {
        return code;
    }

    public void setCode(String data) {
        code = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String data) {
        title = data;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String data) {
        genre = data;
    }

    public String getParent_thema() {
        return parent_thema;
    }

    public void setParent_thema(String data) {
        parent_thema = data;
    }

    public String getBookContain() {
        return bookContain;
    }

    public void setBookContain(String data) {
        bookContain = data;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String data) {
        regDate = data;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String data) {
        updateDate = data;
    }

    public String getIndexKey() {
        return indexKey;
    }

    public void setIndexKey(String data) {
        indexKey = data;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String data) {
        totalTime = data;
    }
}
