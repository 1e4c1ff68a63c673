/*
 * Shows one chosen subscription plan's duration, price and note, and hands that plan back to the
 * host activity when the pay button is pressed. The plan arrives as a parcelable argument set
 * before the fragment is added. onCreateView reads it, fills the three text views and makes the
 * fragment the button's click handler. onClick then forwards the same plan through the listener
 * cast in onAttach.
 */
package mam.reader.ilibrary.subscribe;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.model.subscription.Subscription;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

public class DetailSubscribeTime extends Fragment implements View.OnClickListener {

    MocoTextView timeText;
    MocoTextView totalPayText;

    Button payButton;

    Subscription subscription;

    SubscribeTimeListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SubscribeTimeListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (SubscribeTimeListener) activity;
    }

    @Override
    public void onClick(View view) {
        listener.onPayNow(subscription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail_subscribe_time, null);

        // The arguments must carry the plan under this exact key, which
        // SubscribeActivity.showDetailStep uses. A missing bundle or plan leads to a
        // NullPointerException further down.
        subscription = (Subscription) getArguments().getParcelable("mam/reader/ilibrary/subscribe");

        noteText = (MocoTextView) v.findViewById(R.id.detail_subscribe_time_tvNoteSubscribe);
        timeText = (MocoTextView) v.findViewById(R.id.detail_subscribe_time_tvTime);
        totalPayText = (MocoTextView) v.findViewById(R.id.detail_subscribe_time_tvTotalPay);
        payButton = (Button) v.findViewById(R.id.detail_subscribe_time_btnPayNow);
        payButton.setOnClickListener(this);

        // The duration is joined to the localized day string with a space, so a duration of 30
        // shows as "30 " followed by that string.
        timeText.setText(subscription.getDuration() + " " + getResources().getString(R.string.day));
        totalPayText.setText( CurrencyFormatter.format(subscription.getPrice()) );
        // A null description is replaced by an empty string before it reaches the view.
        noteText.setText(subscription.getDescriptions() != null ? subscription.getDescriptions() : "");

        return v;
    }


    MocoTextView noteText;

    public interface SubscribeTimeListener {
        void onPayNow(Subscription data);
    }
}
