/*
 * Lists either table-of-contents entries or bookmarks, chosen by the "show_what" argument, and
 * reports the page of a tapped entry to the host through TocBmListener. onCreateView copies the
 * chosen list into a TocBmAdapter, and onItemClick reads the tapped item back from that adapter.
 * Pages are displayed one higher than stored, while the listener receives the stored value.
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
import android.widget.TextView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.TocOrBm;

public class TocBmFragment extends Fragment implements AdapterView.OnItemClickListener {

    TocBmListener listener;
    int showWhat = 1;
    /**
     * Values for the show_what argument; any value other than SHOW_TOC selects the "bms" list.
     */
    public static int SHOW_TOC = 1;
    public static int SHOW_BM = 2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TocBmListener, or this cast throws ClassCastException.
        this.listener = (TocBmListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pdf_toc_bm_fragment, null);
        ListView listView = (ListView)view.findViewById(R.id.pdf_toc_bm_fragment_lv);
        TocBmAdapter adapter = new TocBmAdapter(getActivity(), R.layout.pdf_toc_bm_adapter);
        listView.setAdapter(adapter);

        ArrayList<TocOrBm> items = new ArrayList<>();
        Bundle args  = getArguments();
        // SHOW_TOC reads "tocs", anything else reads "bms". The matching key must be present,
        // because addAll on a null list throws.
        items = args.getInt("show_what") == SHOW_TOC?args.<TocOrBm>getParcelableArrayList("tocs"): args.<TocOrBm>getParcelableArrayList("bms") ;

        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter rather than from a separate list, so it is the one the
        // tapped row shows.
        TocOrBm item = ((TocBmAdapter)parent.getAdapter()).getItem(position);
        listener.onTocItemSelected(item.getPage());
    }

    class TocBmAdapter extends ArrayAdapter<TocOrBm> {
        TocBmViewHolder holder;
        public TocBmAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.pdf_toc_bm_adapter, null);
                holder = new TocBmViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.pdf_toc_bm_adapter_tvTitle);
                holder.page = (TextView) convertView.findViewById(R.id.pdf_toc_bm_adapter_tvPage);
                convertView.setTag(holder);
            }
            holder = (TocBmViewHolder) convertView.getTag();
            TocOrBm tocOrBm = getItem(position);
            holder.title.setText(tocOrBm.getTitle());
            // The displayed page is the stored value plus one, e.g. stored 0 shows as 1, while
            // onItemClick passes the stored value unchanged.
            holder.page.setText(String.valueOf(tocOrBm.getPage() + 1));
            return convertView;
        }
    }

    class TocBmViewHolder {
        TextView title;
        TextView page;
    }

    public interface TocBmListener {
        void onTocItemSelected(int pageNo);
    }

}
