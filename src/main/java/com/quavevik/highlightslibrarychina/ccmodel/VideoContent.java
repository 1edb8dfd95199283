package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * Plain holder for one downloaded video as listed in the download screen; the values are the raw
 * strings of the stored video record.
 */
public class VideoContent {

    /**
     * Same arguments, in the same order, as VideoDownloadData. Every argument is a String, so two
     * swapped arguments compile silently; callers must keep this exact order.
     */
    public VideoContent(String code, String title, String genre, String parent_thema, String bookContain
            , String regDate, String updateDate, String indexKey, String totalTime) {
        setCode(code);
        setTitle(title);
        setGenre(genre);
        setParent_thema(parent_thema);
        setRegDate(regDate);
        setUpdateDate(updateDate);
        setIndexKey(indexKey);
        setTotalTime(totalTime);
    }

    private String code;
    private String title = "none";
    private String genre = "none";
    private String parent_thema = "none";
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
