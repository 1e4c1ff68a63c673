/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoViewAttacher of PhotoView 2.x (not served by
 * any registry): reports single taps and flings on the image view to the listeners set here
 * (no zooming).
 */
package com.github.chrisbanes.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    private OnSingleFlingListener singleFlingListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener == null) return false;
                float width = Math.max(1, PhotoViewAttacher.this.imageView.getWidth());
                float height = Math.max(1, PhotoViewAttacher.this.imageView.getHeight());
                // Fractions here are of the view's size, and taps anywhere in the view reach the
                // listener; PhotoView's own attacher gives fractions of the displayed drawable and
                // sends taps outside it to a separate listener.
                photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, e.getX() / width, e.getY() / height);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return singleFlingListener != null && e1 != null
                        && singleFlingListener.onFling(e1, e2, velocityX, velocityY);
            }
        });
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        singleFlingListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
