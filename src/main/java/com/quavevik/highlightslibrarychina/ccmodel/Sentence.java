package com.quavevik.highlightslibrarychina.ccmodel;

import java.util.ArrayList;

/**
 * One subtitle line of a book: its text, translation, timing in milliseconds and page. AShared
 * fills the fields directly; nothing sets isEnd, so it stays false.
 */
public class Sentence {
    public String sent;
    public String sent_kr;
    public long sync;
    public long sync_start;
    public long sync_end;
    public int page_num;
    public boolean isEnd;
    /**
     * Created empty so words can be added straight away.
     */
    public ArrayList<Word> words = new ArrayList<Word>();
}
