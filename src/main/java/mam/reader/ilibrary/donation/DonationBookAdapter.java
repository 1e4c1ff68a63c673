/*
 * Binds DonationBook items to list rows built from a layout the caller picks, filling the cover,
 * title, author, a quantity-times-price line, a formatted total and the library name, and wiring
 * the edit and delete buttons to a listener. Each row view except the title is null-checked, so
 * layouts that leave out some of these views can share this adapter. The listener is taken from
 * the context only when the layout is R.layout.donation_book_adapter, and in that case the context
 * must implement DonationBookActionListener.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Adapter for donation book list;
 */
public class DonationBookAdapter extends ArrayAdapter<DonationBook>
{
    DonationBookActionListener listener;
    int layoutResId;
    
    AksaramayaApp app;
    DonationBookViewHolder holder;

    public DonationBookAdapter(Context context, int resource)
    {
        super(context, resource);
        // The context must be an Activity whose Application is AksaramayaApp, or these casts throw
        // ClassCastException; the app supplies the image loader used for covers.
        app = (AksaramayaApp) ((Activity) context).getApplication();
        layoutResId = resource;
        
        if(layoutResId == R.layout.donation_book_adapter)
            listener = (DonationBookActionListener) context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated and its views looked up once, then cached in the tag so that
        // recycled rows skip findViewById.
        if(convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(layoutResId, null);

            holder = new DonationBookViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.donation_book_adapterivCover);
            holder.title = (MocoTextView) convertView.findViewById(R.id.donation_book_adapter_tvBookTitle);
            holder.author = (MocoTextView) convertView.findViewById(R.id.donation_book_adapter_tvAuthor);
            holder.copyQty = (MocoTextView) convertView.findViewById(R.id.donation_book_adapter_tvCopyQty);
            holder.total = (MocoTextView) convertView.findViewById(R.id.donation_book_adapter_tvTotal);
            holder.toEpustaka = (MocoTextView) convertView.findViewById(R.id.donation_book_adapter_tvToEpustaka);
            holder.editButton = (MocoButton) convertView.findViewById(R.id.donation_book_adapter_btnEdit);
            holder.deleteButton = (MocoButton) convertView.findViewById(R.id.donation_book_adapter_btnDelete);

            convertView.setTag(holder);
        }

        // The holder is read back from the tag for both new and recycled rows; the holder field
        // only holds the last row bound.
        holder = (DonationBookViewHolder) convertView.getTag();
        final DonationBook book = getItem(position);

        if(holder.cover != null)
            app.getImageLoader().displayImage(book.getCoverUrl(), holder.cover, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

        holder.title.setText(book.getTitle());

        if(holder.author != null)
            holder.author.setText(book.getAuthors());

        // For the donation_book_adapter layout the text ends in " = " so that it leads into the
        // total, e.g. quantity 2 and price 15000 give "2 Copy x 15000 = ".
        if(holder.copyQty != null)
            if(layoutResId == R.layout.donation_book_adapter)
                holder.copyQty.setText(book.getQuantity() + " Copy x " + book.getPrice() + " = ");
            else
                holder.copyQty.setText(book.getQuantity() + " Copy x " + book.getPrice());

        // The total is computed here as quantity times price, e.g. 2 × 15000 = 30000, and then
        // formatted.
        if(holder.total != null)
            holder.total.setText(CurrencyFormatter.format(book.getQuantity() * book.getPrice()));

        if(holder.toEpustaka != null)
            holder.toEpustaka.setText("To " + book.getLibraryName());

        // A new click listener is set on every bind, so a recycled row's button acts on the book
        // now at this position, captured through the final book.
        if(holder.editButton != null)
            holder.editButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onEdit(book);
                }
            });

        if(holder.deleteButton != null)
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    listener.onDelete(book);
                }
            });

        return convertView;
    }

    class DonationBookViewHolder
    {
        ImageView cover;
        MocoTextView title, author, copyQty, total, toEpustaka;
        MocoButton editButton, deleteButton;
    }

    public interface DonationBookActionListener
    {
        void onEdit(DonationBook book);
        void onDelete(DonationBook book);
    }
}
