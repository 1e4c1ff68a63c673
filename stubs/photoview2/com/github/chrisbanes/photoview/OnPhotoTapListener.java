/*
 * Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener of PhotoView 2.x (not served by
 * any registry).
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * @param x where the tap fell, as a fraction of the view's width
     * @param y where the tap fell, as a fraction of the view's height
     */
    void onPhotoTap(ImageView view, float x, float y);
}
