/*
 * Shows the chapters from the "chapters" argument as a list and reports the tapped chapter to the
 * host through OnChapterClickListener. onAttach takes the listener and the application from the
 * activity. onCreateView binds the list to TocAdapter, and onItemClick maps the row position back
 * to the same list. Chapters with a level above 1 are drawn indented.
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
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.Chapter;
import mam.reader.ilibrary.view.MocoTextView;

public class TocFragment extends Fragment implements AdapterView.OnItemClickListener {

    View rootView;
    ListView listView;
    ArrayList<Chapter> chapters;
    OnChapterClickListener listener;
    AksaramayaApp app;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnChapterClickListener, or this cast throws
        // ClassCastException when the fragment attaches.
        this.listener = (OnChapterClickListener) activity;
        this.app = (AksaramayaApp) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.toc_fragment, null);
        listView = (ListView) rootView.findViewById(R.id.toc_fragment_lv);
        // The "chapters" argument is required, because its size is read right away.
        chapters = getArguments().getParcelableArrayList("chapters");

        String[] strings = new String[chapters.size()];

        int i = 0;
        for (Chapter chapter : chapters) {
            strings[i] = chapter.getTitle() + " ... " + chapter.getPage();
            i++;
        }

        // The adapter shares this list instance, so a row position indexes the same chapter in
        // onItemClick.
        TocAdapter adapter = new TocAdapter(getActivity(), R.layout.toc_adapter, chapters);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the tapped row's index, which equals the chapter's index in the shared list.
        listener.onChapterClick(chapters.get(position));
    }

    public interface OnChapterClickListener {
        void onChapterClick(Chapter selectedChapter);
    }

    /**
     * Draws each chapter as a row with title and page, indented by level, keeping the text views
     * in a holder stored as the row's tag.
     */
    class TocAdapter extends ArrayAdapter<Chapter> {

        Context context;
        TocViewHolder holder;
        ArrayList<Chapter> chapters;

        public TocAdapter(Context context, int resource, ArrayList<Chapter> chapters) {
            super(context, resource, chapters);
            this.context = context;
            this.chapters = chapters;
        }

        @Override
        public int getCount() {
            // The count comes from the list passed to the constructor, the same one the rows read.
            return chapters.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Only a newly inflated row looks up its text views; a recycled row reuses the holder
            // from its tag.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.toc_adapter, null);
                holder = new TocViewHolder();
                holder.title = (MocoTextView) convertView.findViewById(R.id.toc_adapter_title);
                holder.page = (MocoTextView) convertView.findViewById(R.id.toc_adapter_page);
                convertView.setTag(holder);
            }

            holder = (TocViewHolder) convertView.getTag();
            Chapter chapter = chapters.get(position);
            holder.title.setText(chapter.getTitle());
            // The page is shown as stored, with no offset added.
            holder.page.setText(String.valueOf(chapter.getPage()));

            // nested chapters are indented
            if (chapter.getLevel()>1){
                // Padding is set in both branches because rows are recycled: a level 2 chapter
                // gets a 24 px left inset, and a row later reused for a level 1 chapter must go
                // back to 8.
                convertView.setPadding(24, 4,8, 4);
            }else {
                convertView.setPadding(8, 4,8, 4);
            }
            return convertView;
        }

        class TocViewHolder {
            MocoTextView title;
            MocoTextView page;
        }
    }
}
