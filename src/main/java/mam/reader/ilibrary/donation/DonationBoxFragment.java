/*
 * Shows the first donation step: the box's books listed under a header, the total cost, and a pay
 * button that hands the donation back to the hosting activity. It reads the donation from its
 * arguments under the key donation. The host must implement OnPayClickListener.
 */
package mam.reader.ilibrary.donation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class DonationBoxFragment extends Fragment implements View.OnClickListener {

  AksaramayaApp app;
  ListView booksList;
  MocoButton payNowButton;
  MocoTextView totalText;

  DonationBookAdapter bookAdapter;
  Donation donation;
  OnPayClickListener listener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    app = (AksaramayaApp) ((Activity)context).getApplication();
    // This cast throws ClassCastException if the host doesn't implement OnPayClickListener.
    listener = (OnPayClickListener) context;
  }

  @Override
  public void onClick(View view) {
    if (view == payNowButton) {
      listener.onPayClick(donation);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


    // The arguments must carry a donation; without one, the total line below throws.
    donation = getArguments().getParcelable("donation");

    View view = LayoutInflater.from(getActivity()).inflate(R.layout.donation_box_fragment, null);

    booksList = (ListView) view.findViewById(R.id.donation_box_fragment_lvBooks);
    View header = LayoutInflater.from(getActivity()).inflate(R.layout.donation_box_fragment_header, null);
    booksList.addHeaderView(header);
    totalText = (MocoTextView) view.findViewById(R.id.donation_box_fragment_tvTotal);
    payNowButton = (MocoButton) view.findViewById(R.id.donation_book_fragment_btnPayNow);
    // The total label shows donation.getTotalDonationCost() formatted as currency.
    totalText.setText(CurrencyFormatter.format(donation.getTotalDonationCost()));
    // The adapter is only set when the box has books, so an empty box shows just the header and
    // the total.
    if (this.donation.getBooks() != null  && this.donation.getBooks().size() > 0) {
      bookAdapter = new DonationBookAdapter(getActivity(), R.layout.donation_book_adapter);
      for (DonationBook book : donation.getBooks()) {
        bookAdapter.add(book);
      }
      booksList.setAdapter(bookAdapter);
    }

    payNowButton.setOnClickListener(this);

    if (this.donation.getBooks() != null  &&this.donation.getBooks().size() > 0) {
      bookAdapter = new DonationBookAdapter(getActivity(), R.layout.donation_book_adapter);
      for (DonationBook book : donation.getBooks()) {
        bookAdapter.add(book);
      }
      booksList.setAdapter(bookAdapter);
    }
    return view;
  }

  /**
   * Implemented by the host. onPayClick receives the donation this fragment was created with.
   */
  public interface OnPayClickListener {
    public void onPayClick(Donation donation);
  }
}
