package org.videolan.libvlc;

/**
 * A plain stand-in for LibVLC's media list (org.videolan.libvlc), not the real library. The app
 * makes one and never fills it.
 */
public class MediaList {
    public MediaList(LibVLC libVLC) {
    }
}
