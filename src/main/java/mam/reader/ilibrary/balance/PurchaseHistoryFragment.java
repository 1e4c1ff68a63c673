/*
 * Shows the user's point top-up and usage totals with a list of past orders, plus previous and
 * next buttons whose visibility the host sets. The host activity must implement HistoryCallback:
 * onAttach stores it, and onViewCreated calls refresh once the views are bound. The host can then
 * fill the screen with showSummary or empty it with clearHistory. The adapter draws book orders
 * with a cover, author and rental days, and library orders with a logo and address.
 */
package mam.reader.ilibrary.balance;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.order.OrderBundle;
import mam.reader.ilibrary.view.MocoTextView;

public class PurchaseHistoryFragment extends Fragment {
	AksaramayaApp app;
	View rootView;
	MocoTextView titleView;
	MocoTextView topupView;
	MocoTextView usageView;

	ListView historyList;
	ImageButton prevButton;
	ImageButton nextButton;

	Context context;

	HistoryCallback callback;
	ArrayList<OrderBundle> items;

	/**
	 * Resets both totals and empties the adapter's list in place. That list is the one passed to
	 * showSummary and kept in items, so items is emptied too. Before the first showSummary there
	 * is no adapter, so only the totals are reset.
	 */
	public void clearHistory() {
		topupView.setText("0");
		usageView.setText("0");

		if (historyList.getAdapter() != null) {
			((PurchaseHistoryAdapter) historyList.getAdapter()).items.clear();
			((PurchaseHistoryAdapter) historyList.getAdapter())
					.notifyDataSetChanged();
		}
	}

	/**
	 * Totals are divided by 1000 with integer division, so 25000 reads 25 and 999 reads 0. Each
	 * call builds a new adapter around the given list instead of updating the old one.
	 */
	public void showSummary(int topup, int usage, ArrayList<OrderBundle> items) {
		this.items = items;

		topupView.setText(String.valueOf(topup / 1000));
		usageView.setText(String.valueOf(usage / 1000));

		PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(context,
				R.layout.purchase_history_adapter, items);
		historyList.setAdapter(adapter);

	}

	public void setTitle(String title) {
		// titleView is only assigned in onCreateView, so a title set before then is dropped.
		if (titleView != null)
			titleView.setText(title);
	}

	void showNavButtons() {
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows both buttons, then hides prev, leaving only next visible.
	 */
	public void showPrevButtonOnly() {
		showNavButtons();
		prevButton.setVisibility(View.GONE);
	}

	/**
	 * Shows both buttons, then hides next, leaving only prev visible.
	 */
	public void showNextButtonOnly() {
		showNavButtons();
		nextButton.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		app = (AksaramayaApp) activity.getApplication();
		context = activity;

		// The cast throws ClassCastException if the host does not implement HistoryCallback.
		callback = (HistoryCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.purchase_history, null);

		titleView = (MocoTextView) rootView
				.findViewById(R.id.purchase_history_tvTitle);

		topupView = (MocoTextView) rootView
				.findViewById(R.id.topup_usage_tvTopup);
		usageView = (MocoTextView) rootView
				.findViewById(R.id.topup_usage_tvUsage);

		historyList = (ListView) rootView
				.findViewById(R.id.purchase_history_lvHistory);
		prevButton = (ImageButton) rootView
				.findViewById(R.id.purchase_history_ibPrev);
		nextButton = (ImageButton) rootView
				.findViewById(R.id.purchase_history_ibNext);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// refresh runs here, not in onAttach, because the views it updates are only bound in
		// onCreateView.
		callback.refresh();
	}

	public interface HistoryCallback {
		public void refresh();
	}

	class PurchaseHistoryAdapter extends ArrayAdapter<OrderBundle> {
		ArrayList<OrderBundle> items;
		ViewHolder holder;

		public PurchaseHistoryAdapter(Context context, int resource,
				ArrayList<OrderBundle> items) {
			super(context, resource, items);

			this.items = items;
		}

		@Override
		public int getCount() {
			// Counts the list kept here, which is the same list handed to ArrayAdapter.
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its views looked up once; recycled rows bring their holder
			// in the view tag.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(
						R.layout.purchase_history_adapter, null);

				holder = new ViewHolder();
				holder.cover = (ImageView) convertView
						.findViewById(R.id.purchase_history_adapter_ivCover);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.purchase_history_adapter_ivLogo);
				holder.date = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_tvDate);
				holder.orderType = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_tvOrderType);
				holder.quantity = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_tvQty);
				holder.point = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_tvPoint);
				holder.bookTitle = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_tvBookTitle);
				holder.author = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_tvAuthor);
				holder.byLabel = (MocoTextView) convertView
						.findViewById(R.id.purchase_history_adapter_by);

				convertView.setTag(holder);
			}

			// The holder field is reassigned from the tag on every call, so it always refers to
			// the row being bound.
			holder = (ViewHolder) convertView.getTag();

			OrderBundle order = items.get(position);
			String orderType = order.getOrderDetail().getType();

			// Type matching ignores case. Rows of any other type set only the date and point below
			// and keep whatever the recycled row showed before.
			if (orderType.equalsIgnoreCase("Book")) {
				app.getImageLoader().displayImage(
						order.getBook().getCover(), holder.cover,
						app.getPlainOptions(AksaramayaApp.coverType),
						app.getImageDownloader());

				holder.cover.setVisibility(View.VISIBLE);
				holder.logo.setVisibility(View.GONE);

				holder.orderType
						.setText(order.getOrderDetail().getPurchaseType()
								.equals("rent") ? "Rent:" : "Buy:");
				holder.bookTitle.setText(order.getBook().getTitle());
				holder.author.setText(order.getBook().getAuthors());
				holder.author
						.setTextColor(getResources().getColor(R.color.blue));
				holder.byLabel.setVisibility(View.VISIBLE);
				// A rental shows its days, so 7 gives "7 days"; a purchase shows "-".
				holder.quantity.setText(order
						.getOrderDetail()
						.getPurchaseType()
						.equalsIgnoreCase("rent") ? order
						.getOrderDetail().getQtyDays() + " days" : "-");
				holder.quantity.setVisibility(View.VISIBLE);
			} else if (orderType.equalsIgnoreCase("Library")) {
				app.getImageLoader().displayImage(
						order.getLibrary().getImage(), holder.logo,
						app.getPlainOptions(AksaramayaApp.epustakaType),
						app.getImageDownloader());

				// Library rows swap the cover for the logo and hide the quantity and "by" label;
				// book rows make these visible again when the row is recycled.
				holder.cover.setVisibility(View.GONE);
				holder.logo.setVisibility(View.VISIBLE);

				holder.orderType.setText("Join ePustaka");
				holder.bookTitle.setText(order.getLibrary().getName());
				holder.author.setText(order.getLibrary().getAddress());
				holder.author
						.setTextColor(getResources().getColor(R.color.black));
				holder.quantity.setVisibility(View.GONE);
				holder.byLabel.setVisibility(View.GONE);
			}
			holder.date.setText(app.formatDate(order.getOrder().getOrderDate()));
			// The price is shown in thousands with integer division, like the totals, so 15000
			// reads 15.
			holder.point.setText(String.valueOf(order.getOrderDetail()
					.getPrice() / 1000));

			return convertView;
		}

		class ViewHolder {
			ImageView cover;
			ImageView logo;
			MocoTextView date;
			MocoTextView orderType;
			MocoTextView quantity;
			MocoTextView point;
			MocoTextView bookTitle;
			MocoTextView author;
			MocoTextView byLabel;
		}
	}
}
