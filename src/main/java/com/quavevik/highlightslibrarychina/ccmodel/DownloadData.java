/*
 * Carries one downloadable book's values as Strings: the constructor copies the chosen positional
 * arguments into fields without parsing or checking them, and each field then has a plain getter
 * and setter. Nothing is computed, so a getter returns exactly the last value passed in, null
 * included.
 */
package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * Plain holder for the book being downloaded, as sent by the server; every value is kept as the
 * raw string received.
 */
public class DownloadData {

    /**
     * Every argument is a String, so two swapped arguments compile silently; callers must keep
     * this exact order. subject is the parent theme name (the one the download list shows);
     * subjectName is the portal's SUBJECT field.
     */
    public DownloadData(String kind, String code, String title, String level, String priority
            , String genre, String lexile, String subjectName, String blank1, String subject
            , String thumbnail, String mp3, String mp4, String starGrade, String grl
            , String regDate, String fav, String blank2, String blank3, String update_date
            , String mainTitle, String newCheck, String subsetCode) {
        // Fourteen setter calls fill all fourteen fields, each from the argument of the same name;
        // for example, with "Animals" as the eighth argument and "Nature" as the tenth, getSubject
        // returns "Nature".
        setCode(code);
        setTitle(title);
        setLevel(level);
        setGenre(genre);
        setLexile(lexile);
        setSubject(subject);
        // The img_path the server sends is already an absolute URL.
        setThumbnail(thumbnail);
        setMp3(mp3);
        setMp4(mp4);
        setStarGrade(starGrade);
        setGrl(grl);
        setRegDate(regDate);
        setUpdate_date(update_date);
        setSubsetCode(subsetCode);
    }

    /**
     * The constructor overwrites each field, so the "none" and "" defaults below never remain
     * after construction; code is null only until then.
     */
    private String code;
    private String title = "none";
    private String level = "none";
    private String genre = "none";
    private String lexile = "none";
    private String subject = "none";
    private String thumbnail = "none";
    private String mp3 = "none";
    private String mp4 = "none";
    /**
     * Kept as text, unlike the int code in AssignDownloadData, so no parsing happens here and any
     * string, empty or not numeric, is accepted.
     */
    private String starGrade;
    private String grl = "";
    private String regDate = "none";
    private String update_date = "none";
    private String subsetCode = "none";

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

    public String getLevel() {
        return level;
    }

    public void setLevel(String data) {
        level = data;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String data) {
        genre = data;
    }

    public String getLexile() {
        return lexile;
    }

    public void setLexile(String data) {
        lexile = data;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String data) {
        subject = data;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String data) {
        thumbnail = data;
    }

    public String getMp3() {
        return mp3;
    }

    public void setMp3(String data) {
        mp3 = data;
    }

    public String getMp4() {
        return mp4;
    }

    public void setMp4(String data) {
        mp4 = data;
    }

    public String getStarGrade() {
        return starGrade;
    }

    /**
     * Replaces the stored text as given; nothing checks that it is a number.
     */
    public void setStarGrade(String data) {
        starGrade = data;
    }

    public String getGrl() {
        return grl;
    }

    public void setGrl(String data) {
        grl = data;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String data) {
        regDate = data;
    }

    public String getUpdate_date() {
        return update_date;
    }

    public void setUpdate_date(String data) {
        update_date = data;
    }

    public String getSubsetCode() {
        return subsetCode;
    }

    /**
     * The value is stored as received; an empty or null value is kept, not replaced by the "none"
     * default.
     */
    public void setSubsetCode(String data) {
        subsetCode = data;
    }
}
