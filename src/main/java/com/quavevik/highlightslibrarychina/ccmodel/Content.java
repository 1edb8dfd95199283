package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * Plain holder for one downloaded book as listed in the download screen; the values are the raw
 * strings of the stored book record.
 */
public class Content {

    /**
     * Takes the first 26 parameters of AssginContent in the same order. Every argument is a
     * String, so two swapped arguments compile silently; callers must keep this exact order.
     */
    public Content(String code, String book_new, String level, String genre_Code, String thumbnail
            , String shareCode, String title, String grl, String lexile, String subject
            , String genre, String mp3, String mov, String regDate, String fav, String trecommendCd
            , String assignDate, String totalpage, String baroPercent, String letsRead
            , String stateReading, String UserPage, String MainTitle, String new_check
            , String update_date, String subsetCode) {
        setCode(code);
        setTitle(title);
        setLevel(level);
        setGenre(genre);
        setSubject(subject);
        // Kept as given: the stored record holds the img_path URL the portal sent.
        setThumbnail(thumbnail);
        setMp3(mp3);
        setMov(mov);
        setLexile(lexile);
        setRegDate(regDate);
        setMainTitle(MainTitle);
        setUpdate_date(update_date);
    }

    /**
     * Defaults apply only to fields the constructor does not set.
     */
    private String code;
    private String title = "none";
    private String mainTitle = "none";
    private String level = "none";
    private int genreCode;
    private String genre = "none";
    private int starGrade;
    private String subject = "none";
    private String thumbnail = "none";
    private String mp3 = "none";
    private String mov = "none";
    private String lexile = "none";
    private boolean downloaded = false;
    private boolean soundfile = false;
    private String downdate = "none";
    private String savedate = "none";
    private String bookmarkdate = "none";
    /**
     * Never set by the constructor, so it stays 0.
     */
    private int libraryType = 0;
    private String regDate = "none";
    private String update_date = "none";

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

    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String data) {
        mainTitle = data;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String data) {
        level = data;
    }

    public int getGenreCode() {
        return genreCode;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String data) {
        genre = data;
    }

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

    public String getMov() {
        return mov;
    }

    public void setMov(String data) {
        mov = data;
    }

    public String getLexile() {
        return lexile;
    }

    public void setLexile(String data) {
        lexile = data;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public boolean getSound() {
        return soundfile;
    }

    public String getDownDate() {
        return downdate;
    }

    public String getSaveDate() {
        return savedate;
    }

    public String getBookmarkDate() {
        return bookmarkdate;
    }

    public int getLibraryType() {
        return libraryType;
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
}
