package com.quavevik.highlightslibrarychina.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listens to the touches on the view it is given and reports taps, double taps, long presses and
 * vertical slides. A slide goes to the left, centre or right third of the view where it started,
 * as the travel since the last report over the view's height, positive upwards: a slide up the
 * whole height adds up to 1.
 */
public class CommonGestures {
    private View mView;
    private GestureDetector mGestureDetector;
    private TouchListener mListener;
    private boolean mEnabled;
    private boolean mGestureBegun = false;

    public CommonGestures(View view) {
        mView = view;
        mGestureDetector = new GestureDetector(view.getContext(), new GestureListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener == null || !mEnabled)
                    return false;
                boolean handled = mGestureDetector.onTouchEvent(event);
                int action = event.getActionMasked();
                if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mGestureBegun) {
                    mGestureBegun = false;
                    mListener.onGestureEnd();
                }
                return handled;
            }
        });
    }

    public void setTouchListener(TouchListener listener, boolean enabled) {
        mListener = listener;
        mEnabled = enabled;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // true, or the view gets none of the rest of the gesture
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null)
                return false;
            // A slide is vertical when its Y travel is more than half its X travel.
            if (Math.abs(e2.getY() - e1.getY()) * 2 <= Math.abs(e2.getX() - e1.getX()))
                return false;
            if (!mGestureBegun) {
                mGestureBegun = true;
                mListener.onGestureBegin(e1);
            }
            // distanceY is the travel since the previous call, positive upwards.
            float percent = distanceY / mView.getHeight();
            float x = e1.getX();
            int width = mView.getWidth();
            if (x < width / 3f) {
                mListener.onLeftSlide(percent);
            } else if (x > width * 2 / 3f) {
                mListener.onRightSlide(percent);
            } else {
                mListener.onCenterSlide(percent);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mListener.onSingleTap();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mListener.onDoubleTap();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mListener.onLongPress();
        }
    }

    public interface TouchListener {
        void onGestureBegin(MotionEvent e);

        void onGestureEnd();

        void onLeftSlide(float percent);

        void onRightSlide(float percent);

        void onCenterSlide(float percent);

        void onSingleTap();

        void onDoubleTap();

        void onLongPress();
    }
}
