/*
 * Dialog that lets the user pick a star rating and shows a text description for the whole-star
 * value as it changes. The OK button hands the bar's progress to the host activity, which must
 * implement RatingListener, and then closes the dialog.
 */
package mam.reader.ilibrary.bookdetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class RateDialog extends DialogFragment {

    public interface RatingListener {
        public void onRated(int rating);
    }

    RatingListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the hosting activity implements RatingListener.
        listener = (RatingListener)activity;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.rate, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rate_ratingBar);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // Tints the third layer of the bar's progress drawable with a fixed yellow; the cast above
        // needs the drawable to be a LayerDrawable with at least three layers.
        stars.getDrawable(2).setColorFilter(Color.parseColor("#ffcd44"), PorterDuff.Mode.SRC_ATOP);
        final MocoTextView descView = (MocoTextView)view.findViewById(R.id.rate_tvDesc);
        MocoButton btnOk = (MocoButton)view.findViewById(R.id.rate_btnOk);
        final String[] ratingDesc = getResources().getStringArray(R.array.ratingBarDesc);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                // a rating below one star has no description
                if ((int)rating >= 1) {
                    // The star count maps to a zero-based description index: 3.5 stars truncates
                    // to 3 and shows ratingDesc[2].
                    descView.setText(ratingDesc[(int)rating-1]);
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends getProgress(), the bar's raw progress value, rather than the float rating.
                listener.onRated(ratingBar.getProgress());
                dismiss();
            }
        });

        return builder.create();
    }
}
