package mam.reader.ilibrary.util;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Image loading listener shared by the app: an image fades in the first time its URI is shown,
 * and is shown at once on later displays.
 */
public class AppImageDownloader extends SimpleImageLoadingListener
{
	private static final int fadeDuration = 300;
	private final Set<String> displayedUris = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		if (loadedImage == null || !(view instanceof ImageView))
			return;
		if (displayedUris.add(imageUri))
		{
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(fadeDuration);
			view.startAnimation(fadeIn);
		}
	}
}
