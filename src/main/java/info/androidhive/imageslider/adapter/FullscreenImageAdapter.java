/*
 * Shows a list of image files as swipeable full-screen pages, one page per path, each with
 * pinch-zoom from PhotoViewAttacher and a close button that ends the hosting activity. For each
 * page, instantiateItem inflates a layout, decodes the file at a reduced sample size matched to
 * the screen, adds the layout to the ViewPager and returns that layout as the page key.
 * isViewFromObject and destroyItem then use the same returned root to match and remove pages.
 */
package info.androidhive.imageslider.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;

import mam.reader.ijakarta.R;

public class FullscreenImageAdapter extends PagerAdapter {

  private Activity activity;
  /**
   * Each path is decoded for the page at the same index, and getCount reports the list's size.
   */
  private ArrayList<String> imagePaths;
  private LayoutInflater inflater;

  // constructor
  public FullscreenImageAdapter(Activity activity, ArrayList<String> imagePaths) {
    this.activity = activity;
    this.imagePaths = imagePaths;
  }

  @Override
  public int getCount() {
    return this.imagePaths.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The page key is the inflated root, so the layout's root must be a RelativeLayout or this
    // cast throws ClassCastException.
    return view == ((RelativeLayout) object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    ImageView imgDisplay;
    Button btnClose;

    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot false the layout comes back unattached, so the addView call below is what
    // puts it into the pager.
    View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

    imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
    btnClose = (Button) viewLayout.findViewById(R.id.btnClose);

    // attaches zoom handling to the image view
    PhotoViewAttacher attacher = new PhotoViewAttacher(imgDisplay);

    BitmapFactory.Options options = new BitmapFactory.Options();
    // This first pass reads only the image's size into outWidth and outHeight, without allocating
    // pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(imagePaths.get(position), options);
    int screenLongSide = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
        activity.getResources().getDisplayMetrics().heightPixels);
    int imageLongSide = Math.max(options.outWidth, options.outHeight);
    options.inSampleSize = 1;
    // For a 4000-pixel long side on a 1920-pixel screen: 4000/2=2000 is at least 1920, so the size
    // becomes 2; 4000/4=1000 is below it, so the loop stops. The decoded long side of 2000 never
    // drops below the screen's.
    while (imageLongSide / (options.inSampleSize * 2) >= screenLongSide) {
      options.inSampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // The file is sampled down by powers of two until its long side is close to the screen's,
    // at 4 bytes per pixel in ARGB_8888, so a 2000x1500 result takes about 12 MB. If the path
    // cannot be decoded the result is null and the page stays empty.
    Bitmap bitmap = BitmapFactory.decodeFile(imagePaths.get(position),options);
    imgDisplay.setImageBitmap(bitmap);


    btnClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing any page finishes the whole hosting activity.
        activity.finish();
      }
    });

    ((ViewPager) container).addView(viewLayout);

    return viewLayout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    ((ViewPager) container).removeView((RelativeLayout) object);
  }
}
