package com.quavevik.highlightslibrarychina.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw its text a second time, stroked in another colour, behind the text
 * (the subtitles' outline).
 */
public class TextViewOutline extends TextView {
    private boolean mStroke = false;
    private int mStrokeWidth;
    private int mStrokeColor;
    private boolean mDrawing = false;

    public TextViewOutline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStroke(boolean on, int width, int color) {
        mStroke = on;
        mStrokeWidth = width;
        mStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStroke) {
            // The colour is swapped for one pass; mDrawing keeps setTextColor from asking for
            // another frame.
            mDrawing = true;
            ColorStateList textColors = getTextColors();
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStrokeWidth);
            setTextColor(mStrokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            mDrawing = false;
        }
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!mDrawing) {
            super.invalidate();
        }
    }
}
