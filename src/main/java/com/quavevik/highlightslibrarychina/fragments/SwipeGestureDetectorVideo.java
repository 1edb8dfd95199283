/*
 * Receives gesture callbacks on the video screen. Only onSingleTapConfirmed acts on the UI. The
 * other callbacks just return values.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture listener for the video screen. Only single taps act, and each one toggles the media
 * controller of newVideoFragment.getInstance().
 */
class SwipeGestureDetectorVideo extends GestureDetector.SimpleOnGestureListener  {
    Context context;
    public SwipeGestureDetectorVideo(Context context){
        this.context = context;
    }
    /**
     * Set by onDown and never cleared, so it stays true after the first touch.
     */
    private boolean mDown = false;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        // Every branch returns false, so flings are never consumed.
        if(e1 == null || e2 == null)
            return false;
        if(e1.getPointerCount() > 1 || e2.getPointerCount() > 1)// 多點觸屏
            return false;
        else{
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolls are reported as handled once any touch-down has happened.
        return mDown;
    }



    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        newVideoFragment.getInstance().setMediaControlListener();
        if(newVideoFragment.getInstance().media_Controller.getVisibility() != View.VISIBLE){
            newVideoFragment.getInstance().media_Controller.setVisibility(View.VISIBLE);
        }else {
            newVideoFragment.getInstance().media_Controller.setVisibility(View.INVISIBLE);
        }

        return true;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        mDown = true;
        // Returning true lets the detector go on to deliver scroll and tap events for this
        // gesture.
        return true;
    }
}
