/*
 * Holds one assignment entry as a mutable data object. The constructor copies 33 string arguments
 * into fields through the matching setters and prefixes the thumbnail name with a fixed image base
 * path. Fields the constructor does not set keep their defaults ("none", "", false or 0) until
 * their own setters run. Several getter names differ from the constructor parameter they return,
 * so a maintainer should follow the setter calls to match arguments to fields.
 */
package com.quavevik.highlightslibrarychina.ccmodel;

public class AssginContent {

    /**
     * Arguments are stored through setters, not assigned directly. The thumbnail argument is
     * rewritten into a full path before it is stored.
     */
    public AssginContent(String code, String book_new, String level, String genre_Code, String thumbnail
            , String shareCode, String title, String grl, String lexile, String subject
            , String genre, String mp3, String mov, String regDate, String fav, String trecommendCd
            , String assignDate, String totalpage, String baroPercent, String letsRead
            , String stateReading, String UserPage, String MainTitle, String new_check
            , String update_date, String subsetCode, String folderName, String folderCode, String startDate, String endDate
            , String has_quiz, String has_activities, String quizcommentyn) {
        setCode(code);
        setNew(book_new);
        setShareCode(shareCode);
        setTitle(title);
        setLevel(level);
        setFav(fav);
        setGrl(grl);
        setGenre(genre);
        setSubject(subject);

        // The base path is joined without checking the argument. A null thumbnail becomes the base
        // path followed by the text "null", and an empty one becomes the bare base path.
        thumbnail = "http://cdn.app.example/goods_global/" + thumbnail;
        setThumbnail(thumbnail);
        setMp3(mp3);
        setMov(mov);
        setLexile(lexile);
        setRegDate(regDate);
        setTrecommendCd(trecommendCd);
        setAssignRegDate(assignDate);
        setTotalPage(totalpage);
        setCheckUpScore(baroPercent);
        setLetsReadDate(letsRead);
        setStudyState(stateReading);
        setUserPage(UserPage);
        setMainTitle(MainTitle);
        setNewCheck(new_check);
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

    /**
     * Joins seven fields with "/". For example, a fresh entry with code "B12" and title "Frog"
     * gives "B12/Frog/none/<full thumbnail path>/none/0/false" when genre and regDate were passed
     * as "none".
     */
    public String toString() {
        return getCode() + "/" + getTitle() + "/" + getGenre() + "/" + getThumbnail() + "/" + getRegDate() + "/" + getLibraryType()
                + "/" + getDownloaded();
    }

    /**
     * These fields start null because the constructor overwrites them from its arguments.
     */
    private String code;
    private String bookNew;
    /**
     * "none" is the default text for fields with no value; the constructor replaces it with
     * whatever argument is passed, including null.
     */
    private String title = "none";
    private String mainTitle = "none";
    private String newCheck = "none";
    private String shareCode;
    private String fav;
    private String grl = "";
    private String level = "none";
    /**
     * The constructor never sets genreCode, starGrade, contentSize, learning_process or
     * libraryType, so they stay 0 until their setters are called.
     */
    private int genreCode;
    private String genre = "none";
    private int starGrade;
    private String subject = "none";
    private String thumbnail = "none";
    private String mp3 = "none";
    private String mov = "none";
    private String assignDate = "none";
    private String lexile = "none";
    private int contentSize;
    /**
     * The download, sound and bookmark flags start false and change only through their setters.
     */
    private boolean downloaded = false;
    private boolean soundfile = false;
    /**
     * Download state is also kept as text, starting at "downNo", separately from the downloaded
     * boolean.
     */
    private String down = "downNo";
    private String downdate = "none";
    private String savedate = "none";
    private boolean bookmark = false;
    private String bookmarkdate = "none";
    private int libraryType = 0;
    private String regDate = "none";
    private String totalPage;
    private String trecommendCd;
    private String checkUpScore;
    private String letsReadDate;
    private int learning_process;
    /**
     * Starts empty rather than "none", but the constructor overwrites it with the stateReading
     * argument.
     */
    private String studyState="";
    private String userPage = "none";
    private String update_date = "none";
    private String subsetCode = "none";
    private String folderName = "none";
    private String folderCode = "none";
    private String startDate = "none";
    private String endDate = "none";
    private String has_quiz = "none";
    private String has_activities = "none";
    private String sQuizCommentYn = "none";

    /**
     * Returns the book_new constructor argument.
     */
    public String getNew() {
        return bookNew;
    }

    public void setNew(String data) {
        bookNew = data;
    }

    public String getShareCode() {
        return shareCode;
    }

    public void setShareCode(String data) {
        shareCode = data;
    }

    /**
     * Reads learning_process, which only setProcess changes.
     */
    public int getProcess() {
        return learning_process;
    }

    public void setProcess(int data) {
        learning_process = data;
    }


    public String getFav() {
        return fav;
    }

    public void setFav(String data) {
        fav = data;
    }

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

    public String getNewCheck() {
        return newCheck;
    }

    public void setNewCheck(String data) {
        newCheck = data;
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

    public int getGenreCode() {
        return genreCode;
    }

    public void setGenreCode(int data) {
        genreCode = data;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String data) {
        genre = data;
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

    public int getStarGrade() {
        return starGrade;
    }

    public void setStarGrade(int data) {
        starGrade = data;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String data) {
        subject = data;
    }

    /**
     * Returns the assignDate constructor argument.
     */
    public String getAssignRegDate() {
        return assignDate;
    }

    public void setAssignRegDate(String data) {
        assignDate = data;
    }

    public String getLexile() {
        return lexile;
    }

    public void setLexile(String data) {
        lexile = data;
    }

    public int getContentSize() {
        return contentSize;
    }

    public void setContentSize(int data) {
        contentSize = data;
    }

    public boolean getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean data) {
        downloaded = data;
    }

    public boolean getSound() {
        return soundfile;
    }

    public void setSound(boolean data) {
        soundfile = data;
    }

    public String getDown() {
        return down;
    }

    public void setDown(String data) {
        down = data;
    }

    public String getDownDate() {
        return downdate;
    }

    public void setDownDate(String data) {
        downdate = data;
    }

    public String getSaveDate() {
        return savedate;
    }

    public void setSaveDate(String data) {
        savedate = data;
    }

    public boolean getBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean data) {
        bookmark = data;
    }

    public String getBookmarkDate() {
        return bookmarkdate;
    }

    public void setBookmarkDate(String data) {
        bookmarkdate = data;
    }

    public int getLibraryType() {
        return libraryType;
    }

    public void setLibraryType(int data) {
        libraryType = data;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String data) {
        regDate = data;
    }

    public String getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(String data) {
        totalPage = data;
    }

    public String getTrecommendCd() {
        return trecommendCd;
    }

    public void setTrecommendCd(String data) {
        trecommendCd = data;
    }

    /**
     * Returns the baroPercent constructor argument.
     */
    public String getCheckUpScore() {
        return checkUpScore;
    }

    public void setCheckUpScore(String data) {
        checkUpScore = data;
    }

    /**
     * Returns the letsRead constructor argument.
     */
    public String getLetsReadDate() {
        return letsReadDate;
    }

    public void setLetsReadDate(String data) {
        letsReadDate = data;
    }

    /**
     * Returns the stateReading constructor argument.
     */
    public String getStudyState() {
        return studyState;
    }

    public void setStudyState(String data) {
        studyState = data;
    }

    public String getUserPage() {
        return userPage;
    }

    public void setUserPage(String data) {
        userPage = data;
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

    /**
     * Holds the has_quiz argument as text; this class does not interpret its value.
     */
    public String getHas_quiz() {
        return has_quiz;
    }
    public void setHas_quiz(String has_quiz) {
        this.has_quiz = has_quiz;
    }

    public String getHas_activities() {
        return has_activities;
    }

    public void setHas_activities(String has_activities) {
        this.has_activities = has_activities;
    }

    /**
     * Returns the quizcommentyn constructor argument, stored unchanged as text.
     */
    public String getSQuizCommentYn() {
        return sQuizCommentYn;
    }
    public void setSQuizCommentYn(String sQuizCommentYn) {
        this.sQuizCommentYn = sQuizCommentYn;
    }
}
