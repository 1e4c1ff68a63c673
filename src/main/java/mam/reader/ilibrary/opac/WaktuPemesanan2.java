/*
 * Lets the user pick a request date of today, tomorrow or the day after, and shows a pickup date
 * one day after the chosen request date. onAttach creates the calendars and reads the app,
 * onCreateView fills in today and tomorrow as defaults, and onListItemSelected recomputes both
 * dates whenever the option dialog reports a choice. The dates are kept as year-month-day strings
 * without zero padding in requestDate and pickupDate. The next button hands both strings to the
 * host activity, which must implement DatesSelectedListener.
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

public class WaktuPemesanan2 extends Fragment implements ListDialogFragment.ItemSelectListener, View.OnClickListener {

    AksaramayaApp app;
    /**
     * Scratch calendar that the label builders replace with the current time on every call.
     */
    Calendar requestCalendar;
    Calendar pickupCalendar;
    /**
     * Kept two days after pickupCalendar in every branch that sets it.
     */
    Calendar maxPickupCalendar;
    String requestDate;
    String pickupDate;
    String[] timeOptions;

    Calendar selectedCalendar;
    /**
     * Index into timeOptions of the current request date; it starts at 0 (today) and is passed to
     * the option dialog as the pre-selected row.
     */
    int selectedIndex = 0;

    MocoButton nextButton;
    MocoTextView requestDateText;
    MocoTextView pickupDateText;
    ImageButton requestDateButton;

    WaktuPemesanan2.DatesSelectedListener listener;


    /**
     * Builds the "today" label for display and, as a side effect, sets requestDate to today's
     * year-month-day string. Calendar.MONTH is 0-based, so a month index of 0 becomes 1 in both
     * the label and requestDate.
     */
    private String getTodayLabel() {
        // clear() acts on the old object; the field then points to a new instance at the current
        // time, so the field must already exist from onAttach.
        requestCalendar.clear();
        requestCalendar = Calendar.getInstance();
        int day = requestCalendar.get(Calendar.DAY_OF_MONTH);
        int month = requestCalendar.get(Calendar.MONTH);
        month = month + 1;
        int year = requestCalendar.get(Calendar.YEAR);

        String strMonth = getMonthName(month);

        String today = getResources().getString(R.string.today);

        String str = today + ", " + day + " " + strMonth + " " + year;
        requestDate = year + "-" + month + "-" + day;
        return str;
    }

    /**
     * Maps a 1-based month number to its localised name; any value outside 1 to 12 returns null.
     * It logs through app, so it only works after onAttach has set app.
     */
    private String getMonthName(int month) {
        app.logDebug(this, "month : " + month);
        String strMonth = null;
        if (month == 1) {
            strMonth = getResources().getString(R.string.january);
        } else if (month == 2) {
            strMonth = getResources().getString(R.string.february);
        } else if (month == 3) {
            strMonth = getResources().getString(R.string.march);
        } else if (month == 4) {
            strMonth = getResources().getString(R.string.april);
        } else if (month == 5) {
            strMonth = getResources().getString(R.string.may);
        } else if (month == 6) {
            strMonth = getResources().getString(R.string.june);
        } else if (month == 7) {
            strMonth = getResources().getString(R.string.july);
        } else if (month == 8) {
            strMonth = getResources().getString(R.string.august);
        } else if (month == 9) {
            strMonth = getResources().getString(R.string.september);
        } else if (month == 10) {
            strMonth = getResources().getString(R.string.october);
        } else if (month == 11) {
            strMonth = getResources().getString(R.string.november);
        } else if (month == 12) {
            strMonth = getResources().getString(R.string.december);
        }
        return strMonth;
    }

    /**
     * Only builds a label. Unlike getTodayLabel it does not touch requestDate, which is set in
     * onListItemSelected instead.
     */
    private String getTomorrowLabel() {
        requestCalendar.clear();
        requestCalendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year, so the last day of a month plus one
        // gives day 1 of the next month.
        requestCalendar.add(Calendar.DAY_OF_YEAR, 1);
        int day = requestCalendar.get(Calendar.DAY_OF_MONTH);
        int month = requestCalendar.get(Calendar.MONTH);
        month = month + 1;
        int year = requestCalendar.get(Calendar.YEAR);

        String strMonth = getMonthName(month);

        String tomorrow = getResources().getString(R.string.tomorrow);

        String str = tomorrow + ", " + day + " " + strMonth + " " + year;
        return str;
    }

    /**
     * Same as getTomorrowLabel with an offset of two days; it also leaves requestDate unchanged.
     */
    private String getDayAfterTomorrowLabel() {
        requestCalendar.clear();
        requestCalendar = Calendar.getInstance();
        requestCalendar.add(Calendar.DAY_OF_YEAR, 2);
        int day = requestCalendar.get(Calendar.DAY_OF_MONTH);
        int month = requestCalendar.get(Calendar.MONTH);
        month = month + 1;
        int year = requestCalendar.get(Calendar.YEAR);

        String strMonth = getMonthName(month);

        String tomorrow = getResources().getString(R.string.day_after_tomorrow);

        String str = tomorrow + ", " + day + " " + strMonth + " " + year;
        return str;
    }

    /**
     * Reads pickupCalendar, so that calendar must be set first. It returns "day month-name year"
     * for display and also sets pickupDate, which keeps the shown pickup text and the value sent
     * by the next button in step.
     */
    private String formatPickupDate() {
        int day = pickupCalendar.get(Calendar.DAY_OF_MONTH);
        int month = pickupCalendar.get(Calendar.MONTH);
        month = month + 1;
        int year = pickupCalendar.get(Calendar.YEAR);

        String strMonth = getMonthName(month);

        String str = day + " " + strMonth + " " + year;
        pickupDate = year + "-" + month + "-" + day;
        return str;
    }

    /**
     * The list shows timeOptions in order, so the selected index lines up with the branches in
     * onListItemSelected.
     */
    private void showOptionDialog() {
        ArrayList<String> items = new ArrayList<String>();

        for (int i = 0; i < timeOptions.length; i++)
            items.add(i, timeOptions[i]);

        ListDialogFragment dialog = new ListDialogFragment();
        Bundle args = new Bundle();

        args.putInt(ListDialogFragment.KEY_ACTION, 1);
        args.putString(ListDialogFragment.KEY_TITLE, getResources().getString(R.string.request_date));
        args.putStringArrayList(ListDialogFragment.KEY_ITEMS, items);
        // Pre-selects the last chosen row, so the dialog reopens on the current request date.
        args.putInt(ListDialogFragment.KEY_SELECTED_POSITION, selectedIndex);
        dialog.setArguments(args);
        // The selection comes back through onListItemSelected; using the child fragment manager
        // ties the dialog to this fragment.
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), "waktu-permohonan");
    }

    @Override
    public void onListItemSelected(int id, int index) {

        selectedIndex = index;
        requestDateText.setText(timeOptions[index]);

        if (selectedIndex == 0) {
            selectedCalendar.clear();
            selectedCalendar = Calendar.getInstance();
            int day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
            int month = selectedCalendar.get(Calendar.MONTH);
            month = month + 1;
            int year = selectedCalendar.get(Calendar.YEAR);
            requestDate = year + "-" + month + "-" + day;

            pickupCalendar.clear();
            maxPickupCalendar.clear();

            pickupCalendar = Calendar.getInstance();
            maxPickupCalendar = Calendar.getInstance();

            pickupCalendar.add(Calendar.DAY_OF_YEAR, 1);
            maxPickupCalendar.add(Calendar.DAY_OF_YEAR, 3);

        } else if (selectedIndex == 1) {

            selectedCalendar.clear();
            selectedCalendar = Calendar.getInstance();
            selectedCalendar.add(Calendar.DAY_OF_YEAR, 1);
            int day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
            int month = selectedCalendar.get(Calendar.MONTH);
            month = month + 1;
            int year = selectedCalendar.get(Calendar.YEAR);
            requestDate = year + "-" + month + "-" + day;

            pickupCalendar.clear();
            maxPickupCalendar.clear();

            pickupCalendar = Calendar.getInstance();
            maxPickupCalendar = Calendar.getInstance();

            pickupCalendar.add(Calendar.DAY_OF_YEAR, 2);
            maxPickupCalendar.add(Calendar.DAY_OF_YEAR, 4);

        } else if (selectedIndex == 2) {

            selectedCalendar.clear();
            selectedCalendar = Calendar.getInstance();
            selectedCalendar.add(Calendar.DAY_OF_YEAR, 2);
            int day = selectedCalendar.get(Calendar.DAY_OF_MONTH);
            int month = selectedCalendar.get(Calendar.MONTH);
            month = month + 1;
            int year = selectedCalendar.get(Calendar.YEAR);
            requestDate = year + "-" + month + "-" + day;

            pickupCalendar.clear();
            maxPickupCalendar.clear();

            pickupCalendar = Calendar.getInstance();
            maxPickupCalendar = Calendar.getInstance();

            pickupCalendar.add(Calendar.DAY_OF_YEAR, 3);
            maxPickupCalendar.add(Calendar.DAY_OF_YEAR, 5);

        } else {
            // An unmatched index returns before the pickup text is updated.
            return;
        }

        // Refreshes both the pickup label and pickupDate from the pickupCalendar set in the branch
        // above.
        pickupDateText.setText(formatPickupDate());
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // DatesSelectedListener.
        listener = (WaktuPemesanan2.DatesSelectedListener) activity;
        app = (AksaramayaApp) getActivity().getApplication();
        // The calendars are created here so that they exist before onCreateView and
        // onListItemSelected use them.
        requestCalendar = Calendar.getInstance();
        pickupCalendar = Calendar.getInstance();
        maxPickupCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();
    }

    @Override
    public void onClick(View view) {
        if (view == requestDateButton) {
            showOptionDialog();
        } else if (view == nextButton) {
            // Sends the strings last computed, which are today and tomorrow if the dialog was
            // never used.
            listener.onDatesSelected(requestDate, pickupDate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.waktu_pemesanan2, null);
        nextButton = (MocoButton) view.findViewById(R.id.waktu_pemesanan2_btnSelanjutnya);
        nextButton.setOnClickListener(this);
        requestDateText = (MocoTextView) view.findViewById(R.id.waktu_pemesanan2_tvTglPermohonan);
        requestDateButton = (ImageButton) view.findViewById(R.id.waktu_pemesanan2_ibTglPermohonan);
        requestDateButton.setOnClickListener(this);

        pickupDateText = (MocoTextView) view.findViewById(R.id.waktu_pemesanan2_tvTglPengambilan);

        // getTodayLabel also sets requestDate to today.
        requestDateText.setText(this.getTodayLabel());
        // The default pickup date is tomorrow, which matches option 0 (today) in the dialog.
        pickupCalendar = Calendar.getInstance();
        maxPickupCalendar = Calendar.getInstance();
        pickupCalendar.add(Calendar.DAY_OF_YEAR, 1);
        maxPickupCalendar.add(Calendar.DAY_OF_YEAR, 3);
        // Sets pickupDate as well as the label.
        pickupDateText.setText(formatPickupDate());

        // The labels are fixed when the view is built. Calling getTodayLabel again resets
        // requestDate to today.
        timeOptions = new String[3];
        timeOptions[0] = getTodayLabel();
        timeOptions[1] = getTomorrowLabel();
        timeOptions[2] = getDayAfterTomorrowLabel();

        return view;
    }

    /**
     * Implemented by the host activity. It receives both dates as unpadded year-month-day strings.
     */
    public interface DatesSelectedListener {
        void onDatesSelected(String reqDate, String pickupDate);
    }
}
