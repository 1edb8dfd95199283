package com.quavevik.highlightslibrarychina.ccmodel;

/**
 * One word of a Sentence with its punctuation stripped, and whether it is marked unscrambled.
 */
public class Word {
    public String word;
    public boolean unscramble;
}
