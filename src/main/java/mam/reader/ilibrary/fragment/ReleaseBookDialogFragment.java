/*
 * Shows a popup for a released book, with its cover, title, authors and HTML synopsis taken from
 * the arguments, and a read button that opens the book's detail screen. onCreate retains the
 * instance and caches the application object that onCreateDialog then uses to load the cover
 * image.
 */
package mam.reader.ilibrary.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class ReleaseBookDialogFragment extends DialogFragment {
	
	Book book;
	AksaramayaApp app;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, the book and app fields survive a configuration change
		// instead of the fragment being rebuilt.
		this.setRetainInstance(true);
		app = (AksaramayaApp)getActivity().getApplication();
	}
	
    /**
     * The "book" parcelable supplies the cover URL and, on click, the id and extension, while
     * title, authors and synopsis come from separate string arguments. The authors line is the
     * localized "by" string, a space, then the authors argument.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.release_book_popup, null);        
        builder.setView(v);
        
        ImageView cover = (ImageView)v.findViewById(R.id.release_book_ivCover);
        MocoTextView bookTitle = (MocoTextView)v.findViewById(R.id.release_book_popup_tvBookTitle);
        MocoTextView bookAuthor = (MocoTextView)v.findViewById(R.id.release_book_popup_tvBookAuthors);
        MocoTextView bookSynopsis = (MocoTextView)v.findViewById(R.id.release_book_popup_tvSynopsis);
        MocoButton read = (MocoButton)v.findViewById(R.id.release_book_popup_btnRead);
        
        Bundle args = this.getArguments();
        this.book = args.getParcelable("book");
        String retrievedTitle = args.getString("title");
        String retrievedAuthors = args.getString("authors");
        String retrievedSynopsis = args.getString("synopsis");
        bookTitle.setText(retrievedTitle);
		bookAuthor.setText(this.getResources().getString(R.string.by) + " " + retrievedAuthors);
		// Html.fromHtml renders markup in the synopsis as styled text instead of showing the raw
		// tags.
		bookSynopsis.setText(Html.fromHtml(retrievedSynopsis));
		app.getImageLoader().displayImage(book.getCover(), cover, 
    			app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());
        
        read.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, then the application object is read again from
				// the fragment's current activity to open the detail screen.
				ReleaseBookDialogFragment.this.dismiss();
				AksaramayaApp app2 = (AksaramayaApp)ReleaseBookDialogFragment.this.getActivity().getApplication();
				BookItem bookItem = new BookItem();
				bookItem.setBook(book);
				// Opens the detail with the book's id and extension, false, and source
				// FROM_STORE.
				app2.openBookDetail(ReleaseBookDialogFragment.this.getActivity(), bookItem.getBook().getId()
						, bookItem.getBook().getExtension(), false, BookDetail.FROM_STORE);
			}
		});
        
        return builder.create();
    	
    }

}
