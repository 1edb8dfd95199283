package org.videolan.libvlc;

import android.content.Context;

/**
 * A plain stand-in for LibVLC (org.videolan.libvlc), not the real library: the served AAR's native
 * libraries load only on Android devices. It only holds the context the players are made with.
 */
public class LibVLC {
    final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }

    /** Holds nothing native, so there is nothing to free. */
    public void release() {
    }
}
