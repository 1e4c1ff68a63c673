/*
 * Lets the reader pick a request date of today, tomorrow or the day after. From it, a pickup date
 * one day later and a return date three days later are derived. onAttach creates the calendars,
 * and onCreateView fills the three labels and the option list for the default choice of today.
 * onListItemSelected recomputes all three dates when a choice comes back from the dialog opened by
 * showDatePicker. The next button passes the three dates to the host activity through
 * DateSelectionListener, each written as year-month-day without zero padding.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Calendar;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class WaktuPemesanan extends Fragment implements View.OnClickListener,
		ListDialogFragment.ItemSelectListener {

	MocoTextView requestDateView, pickupDateView, returnDateView;
	MocoButton nextButton;
	ImageButton requestDateButton;
	/**
	 * todayCalendar is only scratch space that each label method replaces; pickupCalendar and
	 * returnCalendar hold the dates that are shown and sent.
	 */
	Calendar todayCalendar, pickupCalendar, returnCalendar, requestCalendar;
	/**
	 * Unpadded year-month-day strings sent to the listener. requestDateIso is set by todayLabel
	 * and onListItemSelected, pickupDateIso only by pickupLabel.
	 */
	String requestDateIso, pickupDateIso;
	String[] dateOptions;
	/**
	 * Index into dateOptions of the current request date (0 today, 1 tomorrow, 2 the day after),
	 * handed to the dialog so that entry is preselected.
	 */
	int selectedOption = 0;

	AksaramayaApp app;

	DateSelectionListener listener;

	public interface DateSelectionListener {
		void onDatesChosen(String requestDate, String pickupDate,
						   String returnDate);
	}

	/**
	 * Builds the localized label for today and, as a side effect, resets requestDateIso to today.
	 * Calendar.MONTH is zero-based, hence the +1: month index 2 becomes 3 and is written unpadded.
	 * todayCalendar must be non-null here because clear() is called on it, which onAttach ensures.
	 */
	private String todayLabel() {
		String thisDateString;

		todayCalendar.clear();
		todayCalendar = Calendar.getInstance();
		int todayThisDate, todayThisMonth, todayThisYear;

		todayThisDate = todayCalendar.get(Calendar.DATE);
		todayThisMonth = todayCalendar.get(Calendar.MONTH) + 1;
		todayThisYear = todayCalendar.get(Calendar.YEAR);

		thisDateString = getResources().getString(R.string.today) + ", "
				+ todayThisDate + " " + monthName(todayThisMonth) + " "
				+ todayThisYear;

		requestDateIso = todayThisYear + "-" + todayThisMonth + "-"
				+ todayThisDate;

		return thisDateString;

	}

	/**
	 * Maps 1 to 12 to the localized month name; any other value returns null. Every call also
	 * writes a debug log line.
	 */
	private String monthName(int month) {

		String resMonth = null;

		app.logDebug(this, "month : " + month);

		if (month == 1)
			resMonth = getResources().getString(R.string.january);
		else if (month == 2)
			resMonth = getResources().getString(R.string.february);
		else if (month == 3)
			resMonth = getResources().getString(R.string.march);
		else if (month == 4)
			resMonth = getResources().getString(R.string.april);
		else if (month == 5)
			resMonth = getResources().getString(R.string.may);
		else if (month == 6)
			resMonth = getResources().getString(R.string.june);
		else if (month == 7)
			resMonth = getResources().getString(R.string.july);
		else if (month == 8)
			resMonth = getResources().getString(R.string.august);
		else if (month == 9)
			resMonth = getResources().getString(R.string.september);
		else if (month == 10)
			resMonth = getResources().getString(R.string.october);
		else if (month == 11)
			resMonth = getResources().getString(R.string.november);
		else if (month == 12)
			resMonth = getResources().getString(R.string.december);

		return resMonth;

	}

	/**
	 * Adds one day through DAY_OF_YEAR, which Calendar rolls into the next month or year as
	 * needed; unlike todayLabel, it leaves requestDateIso unchanged.
	 */
	private String tomorrowLabel() {
		String tomorrowDateString;

		todayCalendar.clear();
		todayCalendar = Calendar.getInstance();
		int tomorrowThisDate, tomorrowThisMonth, tomorrowThisYear;

		todayCalendar.add(Calendar.DAY_OF_YEAR, +1);

		tomorrowThisDate = todayCalendar.get(Calendar.DATE);
		tomorrowThisMonth = todayCalendar.get(Calendar.MONTH) + 1;
		tomorrowThisYear = todayCalendar.get(Calendar.YEAR);

		tomorrowDateString = getResources().getString(R.string.tomorrow) + ", "
				+ tomorrowThisDate + " " + monthName(tomorrowThisMonth) + " "
				+ tomorrowThisYear;

		return tomorrowDateString;

	}

	/**
	 * Same as tomorrowLabel with an offset of two days.
	 */
	private String dayAfterTomorrowLabel() {
		String dayAfterTomorrowDateString;

		todayCalendar.clear();
		todayCalendar = Calendar.getInstance();
		int dayAfterTomorrowThisDate, dayAfterTomorrowThisMonth, dayAfterTomorrowThisYear;

		todayCalendar.add(Calendar.DAY_OF_YEAR, +2);

		dayAfterTomorrowThisDate = todayCalendar.get(Calendar.DATE);
		dayAfterTomorrowThisMonth = todayCalendar.get(Calendar.MONTH) + 1;
		dayAfterTomorrowThisYear = todayCalendar.get(Calendar.YEAR);

		dayAfterTomorrowDateString = getResources().getString(
				R.string.day_after_tomorrow)
				+ ", "
				+ dayAfterTomorrowThisDate
				+ " "
				+ monthName(dayAfterTomorrowThisMonth)
				+ " "
				+ dayAfterTomorrowThisYear;

		return dayAfterTomorrowDateString;

	}

	/**
	 * Formats pickupCalendar for display and stores the same date in pickupDateIso, so this must
	 * have run before the next button is pressed or pickupDateIso is still null.
	 */
	private String pickupLabel() {
		int pickupThisDate, pickupThisMonth, pickupThisYear;

		pickupThisDate = pickupCalendar.get(Calendar.DATE);
		pickupThisMonth = pickupCalendar.get(Calendar.MONTH) + 1;
		pickupThisYear = pickupCalendar.get(Calendar.YEAR);

		pickupDateIso = pickupThisYear + "-" + pickupThisMonth + "-"
				+ pickupThisDate;

		return (pickupThisDate + " " + monthName(pickupThisMonth) + " " + pickupThisYear);

	}

	/**
	 * Display only; onClick formats returnCalendar itself for the listener.
	 */
	private String returnLabel() {
		int returnThisDate, returnThisMonth, returnThisYear;

		returnThisDate = returnCalendar.get(Calendar.DATE);
		returnThisMonth = returnCalendar.get(Calendar.MONTH) + 1;
		returnThisYear = returnCalendar.get(Calendar.YEAR);

		return returnThisDate + " " + monthName(returnThisMonth) + " "
				+ returnThisYear;

	}

	/**
	 * Opens a single-choice list of the three labels with the current choice preselected. The
	 * chosen index comes back through onListItemSelected because this fragment is set as the
	 * dialog's listener.
	 */
	private void showDatePicker() {

		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < dateOptions.length; i++)
			items.add(i, dateOptions[i]);

		ListDialogFragment dialog = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ListDialogFragment.KEY_ACTION, 1);
		args.putString(ListDialogFragment.KEY_TITLE,
				getResources().getString(R.string.request_date));
		args.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
		args.putInt(ListDialogFragment.KEY_SELECTED_POSITION, selectedOption);
		dialog.setArguments(args);
		dialog.setListener(this);

		dialog.show(getChildFragmentManager(), "waktu-permohonan");

	}

	/**
	 * Creates every calendar before onCreateView runs, since the label methods call clear() on
	 * todayCalendar. Throws ClassCastException if the host does not implement
	 * DateSelectionListener.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (DateSelectionListener) context;
		app = (AksaramayaApp) getActivity().getApplication();
		todayCalendar = Calendar.getInstance();
		pickupCalendar = Calendar.getInstance();
		returnCalendar = Calendar.getInstance();
		requestCalendar = Calendar.getInstance();
	}

	@Override
	public void onClick(View v) {
		// Any click other than the date button is treated as the next button.
		if (v == requestDateButton)
			showDatePicker();
		else
			listener.onDatesChosen(requestDateIso, pickupDateIso,
					returnCalendar.get(Calendar.YEAR) + "-"
							+ (returnCalendar.get(Calendar.MONTH) + 1) + "-"
							+ returnCalendar.get(Calendar.DATE));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.waktu_pemesanan, null);

		nextButton = (MocoButton) v.findViewById(R.id.waktu_pemesanan_btnSelanjutnya);
		nextButton.setOnClickListener(this);

		requestDateView = (MocoTextView) v
				.findViewById(R.id.waktu_pemesanan_tvTglPermohonan);
		pickupDateView = (MocoTextView) v
				.findViewById(R.id.waktu_pemesanan_tvTglPengambilan);
		returnDateView = (MocoTextView) v
				.findViewById(R.id.waktu_pemesanan_tvTglPengembalian);

		requestDateButton = (ImageButton) v.findViewById(R.id.waktu_pemesanan_ibTglPermohonan);

		requestDateButton.setOnClickListener(this);

		// Also resets requestDateIso to today, matching the default selectedOption of 0.
		requestDateView.setText(todayLabel());
		// pickupCalendar and returnCalendar are reset to the current time, so these offsets
		// count from view creation time.
		pickupCalendar = Calendar.getInstance();
		returnCalendar = Calendar.getInstance();
		pickupCalendar.add(Calendar.DAY_OF_YEAR, +1);
		returnCalendar.add(Calendar.DAY_OF_YEAR, +3);
		pickupDateView.setText(pickupLabel());
		returnDateView.setText(returnLabel());

		// Option order must match the which values handled in onListItemSelected: 0 today, 1
		// tomorrow, 2 the day after.
		dateOptions = new String[3];
		dateOptions[0] = todayLabel();
		dateOptions[1] = tomorrowLabel();
		dateOptions[2] = dayAfterTomorrowLabel();

		return v;

	}

	/**
	 * which indexes dateOptions, so a value outside 0 to 2 throws before any date changes; action
	 * is ignored. Each branch sets request to today plus which days, pickup one day after the
	 * request and return three days after it. For example, which 1 gives request +1, pickup +2 and
	 * return +4.
	 */
	@Override
	public void onListItemSelected(int action, int which) {

		selectedOption = which;

		requestDateView.setText(dateOptions[which]);

		// Hari ini
		if (which == 0) {
			requestCalendar.clear();
			requestCalendar = Calendar.getInstance();
			int year = requestCalendar.get(Calendar.YEAR);
			int month = requestCalendar.get(Calendar.MONTH) + 1;
			int date = requestCalendar.get(Calendar.DATE);

			requestDateIso = year + "-" + month + "-" + date;

			pickupCalendar.clear();
			returnCalendar.clear();
			pickupCalendar = Calendar.getInstance();
			returnCalendar = Calendar.getInstance();
			pickupCalendar.add(Calendar.DAY_OF_YEAR, +1);
			returnCalendar.add(Calendar.DAY_OF_YEAR, +3);
		}

		// Besok
		else if (which == 1) {
			requestCalendar.clear();
			requestCalendar = Calendar.getInstance();
			requestCalendar.add(Calendar.DAY_OF_YEAR, +1);
			int year = requestCalendar.get(Calendar.YEAR);
			int month = requestCalendar.get(Calendar.MONTH) + 1;
			int date = requestCalendar.get(Calendar.DATE);

			requestDateIso = year + "-" + month + "-" + date;

			pickupCalendar.clear();
			returnCalendar.clear();
			pickupCalendar = Calendar.getInstance();
			returnCalendar = Calendar.getInstance();
			pickupCalendar.add(Calendar.DAY_OF_YEAR, +2);
			returnCalendar.add(Calendar.DAY_OF_YEAR, +4);

		}

		// Lusa
		else if (which == 2) {
			requestCalendar.clear();
			requestCalendar = Calendar.getInstance();
			requestCalendar.add(Calendar.DAY_OF_YEAR, +2);
			int year = requestCalendar.get(Calendar.YEAR);
			int month = requestCalendar.get(Calendar.MONTH) + 1;
			int date = requestCalendar.get(Calendar.DATE);

			requestDateIso = year + "-" + month + "-" + date;

			pickupCalendar.clear();
			returnCalendar.clear();
			pickupCalendar = Calendar.getInstance();
			returnCalendar = Calendar.getInstance();

			pickupCalendar.add(Calendar.DAY_OF_YEAR, +3);
			returnCalendar.add(Calendar.DAY_OF_YEAR, +5);
		}

		// Refreshes both labels and pickupDateIso from the recomputed calendars.
		pickupDateView.setText(pickupLabel());
		returnDateView.setText(returnLabel());

	}

}
