package com.quavevik.highlightslibrarychina.util;

/**
 * The item the user is on: set by the download lists and tasks, read by the reader, the quiz and
 * the log tasks.
 */
public class HighlightsUtils {
    public static String project_sn = "";
    /**
     * "" for a book, otherwise the assignment's code.
     */
    public static String TrecommendCd = "";
    public static String assignHasQuiz = "";
    public static String sQuizCommentYn = "";
    public static String downBookTitle = "";
    public static String downVideoTitle = "";
    public static String video_sn = "";
    public static String totalVideoTime = "";
    public static String studyType = "";
    public static String project_page = "0";
}
