package com.quavevik.highlightslibrarychina.ccmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The download lists' Chinese labels for the genre and subject names the portal sends. */
public class TranslateDataTest {

    @Test
    public void knownNamesGetTheirChineseLabel() {
        assertEquals("非小说", translateData.transGenre("Non-fiction"));
        assertEquals("友谊", translateData.tranSubject("Friendship"));
    }

    @Test
    public void unknownNamesComeBackUnchanged() {
        assertEquals("Pirates", translateData.transGenre("Pirates"));
        assertEquals("Pirates", translateData.tranSubject("Pirates"));
    }
}
