/*
 * Holds one assigned book's server values in typed fields: the constructor takes the long
 * positional String list, parses code into an int and stores the other chosen values as given, and
 * plain getters and setters then read and replace them. Nothing is derived or checked after
 * construction, and each field is independent, so setters may run in any order and any number of
 * times. starGrade is the only field with a getter but no setter.
 */
package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * Plain holder for the assignment book being downloaded, as sent by the server. Takes the same
 * arguments as AssginContent; the code is kept as a number.
 */
public class AssignDownloadData {

    /**
     * Every argument is a String, so two swapped arguments compile silently; callers must keep
     * this exact order. code must be numeric, or parseInt throws here.
     */
    public AssignDownloadData(String code, String book_new, String level, String genre_Code, String thumbnail
            , String shareCode, String title, String grl, String lexile, String subject
            , String genre, String mp3, String mov, String regDate, String fav, String trecommendCd
            , String assignDate, String totalpage, String baroPercent, String letsRead
            , String stateReading, String UserPage, String MainTitle, String new_check
            , String update_date, String subsetCode, String folderName, String folderCode, String startDate, String endDate
            , String has_quiz, String has_activities, String quizcommentyn) {
        // parseInt accepts only an optional sign followed by decimal digits: "17" gives 17 and
        // "-3" gives -3, while "", " 17", "17.0", null or a value above 2147483647 throws
        // NumberFormatException, and the object is never created.
        setCode(Integer.parseInt(code));
        // Each call below writes its own field, so their order does not matter; a null argument is
        // stored as null.
        setTitle(title);
        setLevel(level);
        setGrl(grl);
        setGenre(genre);
        setSubject(subject);
        // The img_path the server sends is fetched as it is, so it is kept unchanged.
        setThumbnail(thumbnail);
        setMp3(mp3);
        setLexile(lexile);
        setRegDate(regDate);
        setTrecommendCd(trecommendCd);
        setUpdate_date(update_date);
        setSubsetCode(subsetCode);
        setFolderCode(folderCode);
        setFolderName(folderName);
        setStartDate(startDate);
        setEndDate(endDate);
        setHas_quiz(has_quiz);
        setHas_activities(has_activities);
        setSQuizCommentYn(quizcommentyn);
    }

    private int code;
    /**
     * These "none" and "" defaults never survive construction: field initializers run first and
     * the constructor then overwrites every field here except starGrade, so a null argument leaves
     * null, not "none".
     */
    private String title = "none";
    private String grl = "";
    private String level = "none";
    private String genre = "none";
    /**
     * Never set by the constructor, so it stays 0.
     */
    private int starGrade;
    private String subject = "none";
    private String thumbnail = "none";
    private String mp3 = "none";
    private String lexile = "none";
    private String regDate = "none";
    private String trecommendCd;
    private String update_date = "none";
    private String subsetCode = "none";
    private String folderName = "none";
    private String folderCode = "none";
    private String startDate = "none";
    private String endDate = "none";
    private String has_quiz = "none";
    private String has_activities = "none";
    private String sQuizCommentYn = "none";

    public int getCode() {
        return code;
    }

    /**
     * Stores the int as is; since the constructor goes through parseInt, leading zeros are lost,
     * so "0042" comes back from getCode as 42.
     */
    public void setCode(int data) {
        code = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String data) {
        title = data;
    }

    public String getGrl() {
        return grl;
    }

    public void setGrl(String data) {
        grl = data;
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

    /**
     * The class offers no way to change starGrade, so this returns 0 on every instance.
     */
    public int getStarGrade() {
        return starGrade;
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

    public String getLexile() {
        return lexile;
    }

    public void setLexile(String data) {
        lexile = data;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String data) {
        regDate = data;
    }

    public String getTrecommendCd() {
        return trecommendCd;
    }

    public void setTrecommendCd(String data) {
        trecommendCd = data;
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

    public void setSubsetCode(String data) {
        subsetCode = data;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String data) {
        folderName = data;
    }

    public String getFolderCode() {
        return folderCode;
    }

    public void setFolderCode(String data) {
        folderCode = data;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String data) {
        startDate = data;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String data) {
        endDate = data;
    }

    public String getHas_quiz() {
        return has_quiz;
    }

    public void setHas_quiz(String has_quiz) {
        // The parameter shadows the field, so this. is what makes the assignment reach the field;
        // without it the parameter would be assigned to itself.
        this.has_quiz = has_quiz;
    }

    public String getHas_activities() {
        return has_activities;
    }

    public void setHas_activities(String has_activities) {
        this.has_activities = has_activities;
    }

    /**
     * The accessor names start with a capital S while the field starts with a lower-case s; the
     * constructor's quizcommentyn argument ends up here.
     */
    public String getSQuizCommentYn() {
        return sQuizCommentYn;
    }

    public void setSQuizCommentYn(String sQuizCommentYn) {
        this.sQuizCommentYn = sQuizCommentYn;
    }
}
