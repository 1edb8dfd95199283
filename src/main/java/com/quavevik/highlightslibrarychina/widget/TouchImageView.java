package com.quavevik.highlightslibrarychina.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image of one page in the reader's pager (built in code only).
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }
}
