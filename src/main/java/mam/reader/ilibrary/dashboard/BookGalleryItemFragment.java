/*
 * Shows one book cover in a gallery page and reports taps on it to the hosting activity through
 * BookSelectListener. The host must implement that interface and set book before the view is
 * created. The book is saved under "book" and restored when the fragment is recreated.
 */
package mam.reader.ilibrary.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.book.BookItem;

public class BookGalleryItemFragment extends Fragment implements View.OnClickListener {
    public interface BookSelectListener {
        void onBookSelected(BookItem b);
    }

    View rootView;
    ImageView coverImage;

    AksaramayaApp app;

    /**
     * Must be set before onCreateView, which reads its cover URL. It is never read from the
     * fragment arguments; a recreated fragment gets it back from its saved state.
     */
    BookItem book;

    BookSelectListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (AksaramayaApp) activity.getApplication();
        // The activity must implement BookSelectListener, or this cast throws ClassCastException.
        listener = (BookSelectListener) activity;
    }

    @Override
    public void onClick(View v) {
        // Passes whatever book the fragment holds at the time of the tap.
        listener.onBookSelected(book);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the book only for a recreated fragment; a new one keeps the value set by its
        // creator.
        if (savedInstanceState != null) {
            book = savedInstanceState.getParcelable("book");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("book", book);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.book_gallery_item, null);
        coverImage = (ImageView) rootView.findViewById(R.id.book_gallery_item_ivCover);
        coverImage.setOnClickListener(this);
        // Reads book.getBook(), so book must be set by now, or this throws NullPointerException.
        app.getImageLoader().displayImage(book.getBook().getCover(),
                coverImage, app.getPlainOptions(AksaramayaApp.coverType),
                app.getImageDownloader());
        return rootView;
    }
}
