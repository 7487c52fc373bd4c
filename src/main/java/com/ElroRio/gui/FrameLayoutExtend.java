/*
 * FrameLayout that lets a caller watch every touch event passing through it and take over the
 * decision whether to intercept touches from its children.
 */
package com.ElroRio.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ElroRio.util.Logger;

public class FrameLayoutExtend extends FrameLayout {

    private TouchListener dispatchListener = null;
    private TouchListener interceptListener = null;

    public FrameLayoutExtend(Context context) {
        super(context);
    }

    public FrameLayoutExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.verbose("dispatchTouchEvent", "dispatchTouchEvent");
        if (dispatchListener != null) {
            // The listener's return value is ignored; dispatch to children continues afterwards.
            dispatchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Logger.verbose("onInterceptTouchEvent", "onInterceptTouchEvent");
        // When set, this listener fully replaces the default intercept check: returning true takes
        // the gesture away from the children.
        if (interceptListener != null)
            return interceptListener.onTouch(ev);
        else
            return super.onInterceptTouchEvent(ev);
    }

    public void setOnDispatchTouchEventListener(TouchListener listener) {
        dispatchListener = listener;
    }

    /**
     * Passing null restores the default interception.
     */
    public void setOnInterceptTouchEventListener(TouchListener listener) {
        interceptListener = listener;
    }

    public interface TouchListener {
        boolean onTouch(MotionEvent ev);
    }

}
