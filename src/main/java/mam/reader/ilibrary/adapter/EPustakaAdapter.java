/*
 * Binds ELibrary entries with logo, name, book, copy and member counts, plus a share button, and
 * keeps at most one library selected. Selection is changed through toggleSelection and read back
 * with getSelectedLibrary. getView paints the selected row blue and the others white. When the
 * last row of a full page is bound, the context is told through EndOfListListener.
 */
package mam.reader.ilibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.CountFormatter;
import mam.reader.ilibrary.view.MocoTextView;

public class EPustakaAdapter extends ArrayAdapter<ELibrary> implements OnClickListener {

    private AksaramayaApp app;
    private Context context;
    private EPustakaViewHolder holder;
    private int layoutResId;
    EndOfListListener listener;

    /**
     * The context must be an Activity with an AksaramayaApp application that implements
     * EndOfListListener, or the casts throw ClassCastException.
     */
    public EPustakaAdapter(Context context, int layout) {
        super(context, layout);
        this.context = context;
        this.app = (AksaramayaApp) ((Activity) context).getApplication();
        this.layoutResId = layout;
        this.listener = (EndOfListListener) context;
    }

    /**
     * Linear scan returning the first selected library, or null when none is selected or the list
     * is empty.
     */
    public ELibrary getSelectedLibrary() {
        for (int i = 0; i < this.getCount(); i++) {
            if (getItem(i).isSelected())
                return getItem(i);
        }
        return null;

    }


    /**
     * Flips the tapped item, then clears every other item, so at most one stays selected. Tapping
     * the selected row again leaves none selected. For example, with item 2 selected, toggling 4
     * selects 4 and clears 2. It then redraws.
     */
    public void toggleSelection(int position) {
        getItem(position).setSelected(!getItem(position).isSelected());
        for (int i = 0; i < getCount(); i++) {
            if (i != position)
                getItem(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, null);
            holder = new EPustakaViewHolder();
            holder.cover = (ImageView) view.findViewById(R.id.epustaka_adapter_ivCover);
            holder.totalBooksText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_total_books);
            holder.nameText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_tvName);
            holder.totalMembersText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_total_members);
            holder.moreButton = (MocoTextView) view.findViewById(R.id.epustaka_adapter_btnMore);
            holder.joinText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_tvJoin);
            holder.booksText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_tvBooks);
            holder.copiesText = (MocoTextView) view.findViewById(R.id.epustaka_adapter_tvCopies);

            view.setTag(holder);
        }

        holder = (EPustakaViewHolder) view.getTag();
        ELibrary library = getItem(position);

        app.getImageLoader().displayImage(library.getLibrary().getImage(),
                holder.cover,
                app.getPlainOptions(app.epustakaType),
                app.getImageDownloader());


        holder.nameText.setText(library.getLibrary().getName().replaceFirst("^\\s*", ""));

        if (holder.booksText != null) {
            holder.booksText.setText(library.getStatistic() != null ? library.getStatistic().getBookCount() + " " + context.getResources().getString(R.string.books) : "");
        }

        // With no statistics the text is emptied. Counts above 1000 go through
        // CountFormatter.formatCount with a "k" suffix; 1000 itself stays plain.
        if (holder.copiesText != null && library.getStatistic() == null) {
            holder.copiesText.setText("");
        } else if (holder.copiesText != null) {
            String copy = (library.getStatistic().getCopyCount() > 1000) ? CountFormatter.formatCount(library.getStatistic().getCopyCount()) + "k": library.getStatistic().getCopyCount() + "";
            String members = (library.getStatistic().getMemberCount() > 1000) ? CountFormatter.formatCount(library.getStatistic().getMemberCount()) + "k" : library.getStatistic().getMemberCount() + "";
            holder.copiesText.setText(copy + " " + context.getResources().getString(com.folioreader.R.string.copy) + ", " + members + " " + context.getResources().getString(R.string.member));

        }
        if (holder.totalBooksText != null) {
            holder.totalBooksText.setText(library.getStatistic() != null ? library.getStatistic().getBookCount() + " " + context.getResources().getString(R.string.collection) + "." : "");
        }
        if (holder.totalMembersText != null) {
            holder.totalMembersText.setText(library.getStatistic() != null ? library.getStatistic().getMemberCount() + " " + context.getResources().getString(R.string.member) + "." : "");
        }

        // The share text is built from the library's profile URL and name, and is tracked as a
        // Book/Share event with the library name.
        if (holder.moreButton != null) {
            holder.moreButton.setFocusable(false);
            holder.moreButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    app.trackEvent("Book", "Share", getItem(position).getLibrary().getName(), 0L);
                    app.shareText((Activity) EPustakaAdapter.this.getContext(), getItem(position).getLibrary().getUrlProfile(), getItem(position).getLibrary().getName());

                }

            });

        }

        // The background is set on every bind so recycled rows match the current selection.
        Resources resources = getContext().getResources();
        if (library.isSelected()) {
            view.setBackgroundColor(resources.getColor(R.color.blue));
        } else {
            view.setBackgroundColor(resources.getColor(R.color.white));
        }

        // Same paging rule as elsewhere: binding the last row of a list holding at least perPage
        // items calls onEndReached.
        if (position + 1 == getCount() && getCount() >= app.perPage) {
            this.listener.onEndReached();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
    }

    class EPustakaViewHolder {
        ImageView cover;
        MocoTextView totalBooksText;
        MocoTextView totalMembersText;
        MocoTextView nameText;
        MocoTextView moreButton;
        MocoTextView booksText;
        MocoTextView copiesText;
        MocoTextView joinText;
    }

    /**
     * Implemented by the hosting activity to load the next page of libraries.
     */
    public interface EndOfListListener {
        void onEndReached();
    }
}
