/*
 * Stand-in for com.github.chrisbanes.photoview.OnSingleFlingListener of PhotoView 2.x (not served
 * by any registry).
 */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
