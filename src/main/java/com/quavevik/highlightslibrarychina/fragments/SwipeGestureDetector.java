/*
 * Turns touch gestures on the reading screen into calls on ReadingFragment.getInstance(). A
 * vertical drag that starts near the right or left edge is reported as a right or left slide with
 * a fraction of screen height. A single tap shows or hides the media controller. onDown and
 * onScroll share the mDown flag so that onGestureBegin fires once per gesture.
 */
package com.quavevik.highlightslibrarychina.fragments;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quavevik.highlightslibrarychina.util.DeviceUtils;

class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener  {
    Context context;
    public SwipeGestureDetector(Context context){
        this.context = context;
    }
    /**
     * Set on each touch-down and cleared by the first scroll of that gesture.
     */
    private boolean mDown = false;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        // Flings are never handled: every branch returns false.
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
        // Only the first scroll event after a touch-down reports the start of the gesture.
        if(mDown){
            ReadingFragment.getInstance().mTouchListener.onGestureBegin(null);
            mDown = false;
        }
        float startX = e1.getX();
        float startY = e1.getY();
        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);
        // Vertical movement must be more than half the horizontal movement. For example, dy 100
        // and dx 150 gives 200 > 150, so it counts as vertical.
        if(Math.abs(e2.getY(0) - startY) *2 > Math.abs(e2.getX(0) - startX)){
            // A start point right of 2/5 of the width is a right slide, and one left of 1/5 is a
            // left slide. Starts in between are ignored. The value is upward travel over screen
            // height, e.g. (800 − 600) / 2000 = 0.1.
            if(startX >  2.0*screenWidth/5.0){
                ReadingFragment.getInstance().mTouchListener.onRightSlide((startY - e2.getY(0))/screenHeight);
            }else if(startX < screenWidth/5.0){
                ReadingFragment.getInstance().mTouchListener.onLeftSlide((startY -e2.getY(0))/screenHeight);
            }

        }
        return mDown;
    }



    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The listener is set before each toggle, then the controller switches between VISIBLE and
        // INVISIBLE.
        ReadingFragment.getInstance().setMediaControlListener();
        if(ReadingFragment.getInstance().media_Controller.getVisibility() != View.VISIBLE){
            ReadingFragment.getInstance().media_Controller.setVisibility(View.VISIBLE);
        }else {
            ReadingFragment.getInstance().media_Controller.setVisibility(View.INVISIBLE);
        }

        return true;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true lets the detector go on to deliver scroll and tap events for this
        // gesture.
        mDown = true;
        return true;
    }
}
