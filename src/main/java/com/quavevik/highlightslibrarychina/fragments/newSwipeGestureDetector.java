package com.quavevik.highlightslibrarychina.fragments;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quavevik.highlightslibrarychina.util.DeviceUtils;

/**
 * Gesture listener for the reading screen, as SwipeGestureDetector, aimed at the fragment returned
 * by newReadingFragment.getInstance(): vertical drags go to its mTouchListener and single taps
 * toggle its media controller.
 */
class newSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener  {
    Context context;
    public newSwipeGestureDetector(Context context){
        this.context = context;
    }
    private boolean mDown = false;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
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
        // onGestureBegin fires once, at the first scroll of each gesture.
        if(mDown){
            newReadingFragment.getInstance().mTouchListener.onGestureBegin(null);
            mDown = false;
        }
        float startX = e1.getX();
        float startY = e1.getY();
        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);
        // Same split as SwipeGestureDetector: vertical drags starting right of 2/5 of the width
        // change the speed (onRightSlide), those left of 1/5 go to onLeftSlide. The value is the
        // upward travel as a share of screen height.
        if(Math.abs(e2.getY(0) - startY) *2 > Math.abs(e2.getX(0) - startX)){
            if(startX >  2.0*screenWidth/5.0){
                newReadingFragment.getInstance().mTouchListener.onRightSlide((startY - e2.getY(0))/screenHeight);
            }else if(startX < screenWidth/5.0){
                newReadingFragment.getInstance().mTouchListener.onLeftSlide((startY -e2.getY(0))/screenHeight);
            }

        }
        return mDown;
    }



    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        newReadingFragment.getInstance().setMediaControlListener();
        if(newReadingFragment.getInstance().media_Controller.getVisibility() != View.VISIBLE){
            newReadingFragment.getInstance().media_Controller.setVisibility(View.VISIBLE);
        }else {
            newReadingFragment.getInstance().media_Controller.setVisibility(View.INVISIBLE);
        }

        return true;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        mDown = true;
        return true;
    }
}
