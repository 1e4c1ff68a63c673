/*
 * Shows the bookmarks passed in the "bookmarks" argument as a list and reports a tapped bookmark
 * to the hosting activity. onAttach takes the activity as the OnBookmarkClickListener, and
 * onCreateView reads the list and binds it through BookmarkAdapter. onItemClick looks up the
 * tapped row by position in that same list and hands it to the listener. The fragment and its
 * adapter hold one list object, so row positions match list indices.
 */
package mam.reader.ilibrary.pdfreader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.Bookmark;
import mam.reader.ilibrary.view.MocoTextView;

public class BookmarkFragment extends Fragment implements AdapterView.OnItemClickListener {

    View rootView;
    ListView listView;
    ArrayList<Bookmark> bookmarks;
    OnBookmarkClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnBookmarkClickListener, or this cast throws
        // ClassCastException when the fragment attaches.
        this.listener = (OnBookmarkClickListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bookmark_fragment, null);
        listView = (ListView) rootView.findViewById(R.id.bookmark_fragment_lv);
        // Callers must supply the list under "bookmarks", because its size is read right away.
        bookmarks = getArguments().getParcelableArrayList("bookmarks");

        String[] strings = new String[bookmarks.size()];

        int i = 0;
        for (Bookmark bk : bookmarks) {
            strings[i] = bk.getTitle() + bk.getPage();
            i++;
        }

        // The adapter gets the same list instance the fragment keeps, so onItemClick can index
        // this.bookmarks by row position.
        BookmarkAdapter adapter = new BookmarkAdapter(getActivity(), R.layout.bookmark_adapter, bookmarks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the tapped row's index, which equals the bookmark's index in the shared
        // list.
        listener.onBookmarkClick(bookmarks.get(position));
    }

    public interface OnBookmarkClickListener {
        void onBookmarkClick(Bookmark selectedBookmark);
    }

    /**
     * Draws each bookmark as a row with its title and page, keeping the looked-up text views in a
     * holder stored as the row's tag.
     */
    class BookmarkAdapter extends ArrayAdapter<Bookmark> {

        Context context;
        BookmarkViewHolder holder;
        ArrayList<Bookmark> bookmarks;

        public BookmarkAdapter(Context context, int resource, ArrayList<Bookmark> bookmarks) {
            super(context, resource, bookmarks);
            this.context = context;
            this.bookmarks = bookmarks;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a newly inflated row looks up its text views; a recycled row reuses the holder
            // saved in its tag.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.bookmark_adapter, null);
                holder = new BookmarkViewHolder();
                holder.title = (MocoTextView) convertView.findViewById(R.id.bookmark_adapter_title);
                holder.page = (MocoTextView) convertView.findViewById(R.id.bookmark_adapter_page);
                convertView.setTag(holder);
            }

            holder = (BookmarkViewHolder) convertView.getTag();
            Bookmark bookmark = bookmarks.get(position);
            holder.title.setText(bookmark.getTitle());
            // The page is shown as stored, with no offset added.
            holder.page.setText(String.valueOf(bookmark.getPage()));
            // Padding is in pixels and is set on every bind, so recycled rows keep the same
            // spacing.
            convertView.setPadding(8, 4, 8, 4);
            return convertView;
        }

        class BookmarkViewHolder {
            MocoTextView title;
            MocoTextView page;
        }
    }
}
