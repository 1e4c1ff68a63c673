/*
 * Stand-in for com.github.chrisbanes.photoview.PhotoView of PhotoView 2.x (not served by any
 * registry): a plain ImageView; gestures come from a PhotoViewAttacher set on it.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
