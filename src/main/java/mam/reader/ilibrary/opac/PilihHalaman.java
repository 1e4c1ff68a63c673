/*
 * Lets the reader enter up to ten page numbers in a chain of text fields and shows a running price
 * of 500 Rupiah per page. A change in any field goes through afterTextChanged. If the field holds
 * a nonzero number, it enables the next field; otherwise it disables the next field. It also
 * pushes or pops the stack selectedPages, so the count and total labels follow how many fields are
 * filled. When the next button is pressed, onClick rereads every field into pagesToOrder and hands
 * the list, count and cost to the host activity, which onAttach casts to PageSelectionListener.
 */
package mam.reader.ilibrary.opac;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

public class PilihHalaman extends Fragment implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

	// inisialisasi
	EditText page1Edit, page2Edit, page3Edit, page4Edit, page5Edit,
			page6Edit, page7Edit, page8Edit, page9Edit, page10Edit;
	/**
	 * afterTextChanged rewrites these on every push or pop: pageCountView as the count followed by
	 * " x 500 Rupiah", totalCostView as count times 500 followed by " Rupiah".
	 */
	MocoTextView pageCountView, totalCostView;
	MocoButton nextButton;

	AksaramayaApp app;

	/**
	 * afterTextChanged sets this to selectedPages.size() each time the stack changes, and
	 * pageCount is copied from it right after.
	 */
	int selectedCount;
	/**
	 * Last number parsed from each field; each is written and read only inside that field's own
	 * branch of afterTextChanged.
	 */
	int page1Value = 0, page2Value = 0, page3Value = 0, page4Value = 0,
			page5Value = 0, page6Value = 0, page7Value = 0, page8Value = 0,
			page9Value = 0, page10Value = 0;

	/**
	 * Running stack used for the on-screen count. Field N pushes only while the stack holds fewer
	 * than N entries and pops only when it holds more than N-1, so with fields filled in order
	 * entry N comes from field N. An entry keeps the value typed when its field first became
	 * nonzero; later edits to a field already counted do not replace it.
	 */
	ArrayList<Integer> selectedPages = new ArrayList<Integer>();
	/**
	 * Rebuilt from the field texts by collectPages on each click and passed as the same list
	 * object to the listener, so whatever the listener keeps is cleared and refilled by the next
	 * click.
	 */
	ArrayList<Integer> pagesToOrder = new ArrayList<Integer>();
	/**
	 * Number of pages priced at 500 each. While typing it follows selectedPages; on click it is
	 * reset to pagesToOrder.size().
	 */
	int pageCount = 0;
	/**
	 * Always set as pageCount * 500, e.g. 3 pages give 1500.
	 */
	int totalCost = 0;

	/**
	 * Host activity, cast in onAttach; receives the final selection from onClick.
	 */
	PageSelectionListener listener;

	/**
	 * Implemented by the hosting activity to receive the page list, the page count and the cost
	 * when the next button is pressed.
	 */
	public interface PageSelectionListener {
		void onPagesSelected(ArrayList<Integer> pagesToOrder, int pageCount,
							 int totalCost);
	}

	/**
	 * Reads fields 1 through 10 in order and appends each one that is neither empty nor exactly
	 * "0", so list order follows field order rather than typing order. Integer.parseInt throws
	 * NumberFormatException if a field holds text that is not a decimal int.
	 */
	void collectPages() {
		// Cleared first so repeated clicks do not carry pages over from an earlier click.
		pagesToOrder.clear();
		if (page1Edit.length() != 0)
			if (!page1Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page1Edit.getText().toString()));
		if (page2Edit.length() != 0)
			if (!page2Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page2Edit.getText().toString()));
		if (page3Edit.length() != 0)
			if (!page3Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page3Edit.getText().toString()));
		if (page4Edit.length() != 0)
			if (!page4Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page4Edit.getText().toString()));
		if (page5Edit.length() != 0)
			if (!page5Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page5Edit.getText().toString()));
		if (page6Edit.length() != 0)
			if (!page6Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page6Edit.getText().toString()));
		if (page7Edit.length() != 0)
			if (!page7Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page7Edit.getText().toString()));
		if (page8Edit.length() != 0)
			if (!page8Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page8Edit.getText().toString()));
		if (page9Edit.length() != 0)
			if (!page9Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page9Edit.getText().toString()));
		if (page10Edit.length() != 0)
			if (!page10Edit.getText().toString().equals("0"))
				pagesToOrder.add(Integer.parseInt(page10Edit.getText().toString()));
	}

	/**
	 * Shared watcher for all ten fields. It first finds which field changed. For field N from 1 to
	 * 9 it then either enables field N+1 and may push the parsed value, or disables field N+1 and
	 * pops one entry, and after each push or pop it recomputes count and total. Example: typing 5,
	 * 12 and 40 into fields 1 to 3 pushes three values and shows "3 x 500 Rupiah" and "1500
	 * Rupiah"; clearing field 3 then pops back to 2 pages and 1000 Rupiah.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {

		// The changed Editable is matched to a field by comparing its hash code with the hash code
		// of each field's current text, testing field 1 first; only the first matching branch
		// runs.
		if (arg0.hashCode() == page1Edit.getText().hashCode()) {
			// Empty text and the exact text "0" both count as no page; any other text unlocks the
			// next field.
			if (!page1Edit.getText().toString().equals("0")
					&& page1Edit.length() != 0) {
				page2Edit.setEnabled(true);

				if (!page1Edit.getText().toString().isEmpty()) {
					// Integer.parseInt throws NumberFormatException on text that is not a decimal
					// int; the emptiness checks above keep it from seeing an empty string.
					page1Value = Integer.parseInt(page1Edit.getText().toString());
					// Pushes only while no page is counted, so further edits to field 1 after it
					// is counted add nothing. The else branch pops when the text is not exactly
					// "0" but still parses to 0, such as "00".
					if (page1Value != 0 && selectedPages.size() < 1) {
						selectedPages.add(selectedPages.size(), page1Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 0 && page1Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				// Clearing field 1 or setting it to "0" locks field 2 and, if any page is counted,
				// pops the newest entry so the count drops by one.
				page2Edit.setEnabled(false);
				if (selectedPages.size() > 0) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page2Edit.getText().hashCode()) {
			// Same rule as field 1 shifted by one: this branch unlocks or locks field 3, pushes
			// while fewer than 2 pages are counted and pops while more than 1 are.
			if (!page2Edit.getText().toString().equals("0")
					&& page2Edit.length() != 0) {
				page3Edit.setEnabled(true);

				if (!page2Edit.getText().toString().isEmpty()) {
					page2Value = Integer.parseInt(page2Edit.getText().toString());
					if (page2Value != 0 && selectedPages.size() < 2) {
						selectedPages.add(selectedPages.size(), page2Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 1 && page2Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page3Edit.setEnabled(false);
				if (selectedPages.size() > 1) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page3Edit.getText().hashCode()) {
			if (!page3Edit.getText().toString().equals("0")
					&& page3Edit.length() != 0) {
				page4Edit.setEnabled(true);

				if (!page3Edit.getText().toString().isEmpty()) {
					page3Value = Integer.parseInt(page3Edit.getText().toString());
					if (page3Value != 0 && selectedPages.size() < 3) {
						selectedPages.add(selectedPages.size(), page3Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 2 && page3Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page4Edit.setEnabled(false);
				if (selectedPages.size() > 2) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page4Edit.getText().hashCode()) {
			if (!page4Edit.getText().toString().equals("0")
					&& page4Edit.length() != 0) {
				page5Edit.setEnabled(true);

				if (!page4Edit.getText().toString().isEmpty()) {
					page4Value = Integer.parseInt(page4Edit.getText().toString());
					if (page4Value != 0 && selectedPages.size() < 4) {
						selectedPages.add(selectedPages.size(), page4Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 3 && page4Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page5Edit.setEnabled(false);
				if (selectedPages.size() > 3) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page5Edit.getText().hashCode()) {
			if (!page5Edit.getText().toString().equals("0")
					&& page5Edit.length() != 0) {
				page6Edit.setEnabled(true);

				// This branch parses without a separate isEmpty test; the length check above
				// already rules out empty text.
				page5Value = Integer.parseInt(page5Edit.getText().toString());
				if (page5Value != 0 && selectedPages.size() < 5) {
					selectedPages.add(selectedPages.size(), page5Value);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				} else if (selectedPages.size() > 4 && page5Value == 0) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			} else {
				page6Edit.setEnabled(false);
				if (selectedPages.size() > 4) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page6Edit.getText().hashCode()) {
			if (!page6Edit.getText().toString().equals("0")
					&& page6Edit.length() != 0) {
				page7Edit.setEnabled(true);

				if (!page6Edit.getText().toString().isEmpty()) {
					page6Value = Integer.parseInt(page6Edit.getText().toString());
					if (page6Value != 0 && selectedPages.size() < 6) {
						selectedPages.add(selectedPages.size(), page6Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 5 && page6Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page7Edit.setEnabled(false);
				if (selectedPages.size() > 5) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page7Edit.getText().hashCode()) {
			if (!page7Edit.getText().toString().equals("0")
					&& page7Edit.length() != 0) {
				page8Edit.setEnabled(true);

				if (!page7Edit.getText().toString().isEmpty()) {
					page7Value = Integer.parseInt(page7Edit.getText().toString());
					if (page7Value != 0 && selectedPages.size() < 7) {
						selectedPages.add(selectedPages.size(), page7Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 6 && page7Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page8Edit.setEnabled(false);
				if (selectedPages.size() > 6) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page8Edit.getText().hashCode()) {
			if (!page8Edit.getText().toString().equals("0")
					&& page8Edit.length() != 0) {
				page9Edit.setEnabled(true);

				if (!page8Edit.getText().toString().isEmpty()) {
					page8Value = Integer.parseInt(page8Edit.getText().toString());
					if (page8Value != 0 && selectedPages.size() < 8) {
						selectedPages.add(selectedPages.size(), page8Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 7 && page8Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page9Edit.setEnabled(false);
				if (selectedPages.size() > 7) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page9Edit.getText().hashCode()) {
			if (!page9Edit.getText().toString().equals("0")
					&& page9Edit.length() != 0) {
				page10Edit.setEnabled(true);

				if (!page9Edit.getText().toString().isEmpty()) {
					page9Value = Integer.parseInt(page9Edit.getText().toString());
					if (page9Value != 0 && selectedPages.size() < 9) {
						selectedPages.add(selectedPages.size(), page9Value);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					} else if (selectedPages.size() > 8 && page9Value == 0) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			} else {
				page10Edit.setEnabled(false);
				if (selectedPages.size() > 8) {
					selectedPages.remove(selectedPages.size() - 1);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				}
			}
		} else if (arg0.hashCode() == page10Edit.getText().hashCode()) {

			{
				// Field 10 has no next field to unlock, so it only pushes or pops; empty text is
				// taken as 0 instead of being parsed.
				page10Value = page10Edit.length() == 0 ? 0
						: Integer.parseInt(page10Edit.getText().toString());
				if (page10Value != 0 && selectedPages.size() < 10) {
					selectedPages.add(selectedPages.size(), page10Value);
					selectedCount = selectedPages.size();
					pageCount = selectedCount;
					pageCountView.setText(pageCount + " x 500 Rupiah");
					totalCost = pageCount * 500;
					totalCostView.setText(totalCost + " Rupiah");
				} else {
					// Pops only when all ten pages are counted and field 10 is empty or parses to
					// 0, which removes the entry field 10 pushed.
					if (selectedPages.size() == 10
							&& (page10Value == 0 || page10Edit.length() == 0)) {
						selectedPages.remove(selectedPages.size() - 1);
						selectedCount = selectedPages.size();
						pageCount = selectedCount;
						pageCountView.setText(pageCount + " x 500 Rupiah");
						totalCost = pageCount * 500;
						totalCostView.setText(totalCost + " Rupiah");
					}
				}
			}
		}
	}

	/**
	 * Required by TextWatcher; all the work is done in afterTextChanged once the edit has been
	 * applied.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// app is used here only for the debug log written in onClick.
		app = (AksaramayaApp) getActivity().getApplication();
		// Throws ClassCastException if the host activity does not implement PageSelectionListener.
		listener = (PageSelectionListener) context;

	}

	/**
	 * Recomputes the selection from the field texts at click time instead of reusing
	 * selectedPages, then reports it to the host activity.
	 */
	@Override
	public void onClick(View v) {
		collectPages();
		pageCount = pagesToOrder.size();
		totalCost = pageCount * 500;
		if (pagesToOrder != null) {
			app.logDebug(this, "totalPage : " + selectedPages.size()
					+ " / totalBiaya : " + totalCost);
			// pageCount and totalCost are recomputed above from pagesToOrder, so they match its
			// size.
			listener.onPagesSelected(pagesToOrder, pageCount, totalCost);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflated without a parent, so the view is not attached here; the fragment manager adds
		// the returned view to the container.
		View v = inflater.inflate(R.layout.pilih_halaman, null);

		page1Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal1);
		page2Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal2);
		page3Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal3);
		page4Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal4);
		page5Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal5);
		page6Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal6);
		page7Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal7);
		page8Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal8);
		page9Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal9);
		page10Edit = (EditText) v.findViewById(R.id.pilih_halaman_etHal10);
		pageCountView = (MocoTextView) v
				.findViewById(R.id.pilih_halaman_tvJumlahHalaman);
		totalCostView = (MocoTextView) v
				.findViewById(R.id.pilih_halaman_tvTotalBiaya);
		nextButton = (MocoButton) v.findViewById(R.id.pilih_halaman_btnSelanjutnya);

		// The next button is the only view given this click listener, so onClick does not check
		// which view was clicked.
		nextButton.setOnClickListener(this);

		// Focus changes are routed to onFocusChange, which does nothing.
		page1Edit.setOnFocusChangeListener(this);
		page2Edit.setOnFocusChangeListener(this);
		page3Edit.setOnFocusChangeListener(this);
		page4Edit.setOnFocusChangeListener(this);
		page5Edit.setOnFocusChangeListener(this);
		page6Edit.setOnFocusChangeListener(this);
		page7Edit.setOnFocusChangeListener(this);
		page8Edit.setOnFocusChangeListener(this);
		page9Edit.setOnFocusChangeListener(this);
		page10Edit.setOnFocusChangeListener(this);

		// One watcher instance serves all ten fields, which is why afterTextChanged has to work
		// out which field changed.
		page1Edit.addTextChangedListener(this);
		page2Edit.addTextChangedListener(this);
		page3Edit.addTextChangedListener(this);
		page4Edit.addTextChangedListener(this);
		page5Edit.addTextChangedListener(this);
		page6Edit.addTextChangedListener(this);
		page7Edit.addTextChangedListener(this);
		page8Edit.addTextChangedListener(this);
		page9Edit.addTextChangedListener(this);
		page10Edit.addTextChangedListener(this);

		return v;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Unused TextWatcher callback; see afterTextChanged.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
