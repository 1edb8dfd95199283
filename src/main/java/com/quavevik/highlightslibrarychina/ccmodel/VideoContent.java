package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * One downloaded video as listed in the download screen: the same stored video record as
 * VideoDownloadData, with the same arguments in the same order.
 */
public class VideoContent extends VideoDownloadData {

    public VideoContent(String code, String title, String genre, String parent_thema, String bookContain
            , String regDate, String updateDate, String indexKey, String totalTime) {
        super(code, title, genre, parent_thema, bookContain, regDate, updateDate, indexKey, totalTime);
    }
}
