/*
 * Tests the full-screen gallery's pager adapter on its own, hosted by a plain Activity and a bare
 * ViewPager. picture writes a blank PNG of the requested size into the cache directory and returns
 * its path. The decoded bitmap's size then shows which file a page loaded: 40 by 30 for the first,
 * 20 by 50 for the second. The second page is instantiated before the first, so each page must
 * load the picture at its own position, not in creation order.
 */
package mam.reader.ilibrary.info;

import static mam.reader.ilibrary.AppTesting.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import info.androidhive.imageslider.adapter.FullscreenImageAdapter;
import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

/** The full-screen gallery pages: each shows its picture file with zoom handling, and Close leaves the screen. */
@RunWith(AppTestRunner.class)
public class FullscreenImageAdapterTest {

	private static String picture(String name, int width, int height) throws Exception {
		File file = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect; only the pixel dimensions
			// matter to the assertions.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsolutePath();
	}

	@Test
	public void pagesShowTheirPicturesAndCloseLeaves() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<String> paths = new ArrayList<>();
		paths.add(picture("first.png", 40, 30));
		paths.add(picture("second.png", 20, 50));
		ViewPager pager = new ViewPager(screen);
		FullscreenImageAdapter adapter = new FullscreenImageAdapter(screen, paths);
		assertEquals(2, adapter.getCount());

		View second = (View) adapter.instantiateItem(pager, 1);
		assertSame(pager, second.getParent());
		assertTrue(adapter.isViewFromObject(second, second));
		ImageView image = (ImageView) second.findViewById(R.id.imgDisplay);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(50, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		View first = (View) adapter.instantiateItem(pager, 0);
		assertEquals(40, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imgDisplay)).getDrawable()).getBitmap().getWidth());

		// destroyItem must detach the page from the pager, leaving its parent null. The Close
		// button of the remaining page then finishes the hosting activity.
		adapter.destroyItem(pager, 1, second);
		assertNull(second.getParent());
		first.findViewById(R.id.btnClose).performClick();
		assertTrue(screen.isFinishing());
	}
}
