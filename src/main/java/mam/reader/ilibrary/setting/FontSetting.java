/*
 * Bottom-anchored dialog that lets a reader change font family, line spacing and font size,
 * pushing every change straight to the host activity through FontSettingCallback. onAttach casts
 * the activity to that interface. onCreateDialog reads the starting values from the fragment
 * arguments, inflates the layout, marks the current choices and only then wires most listeners.
 * Taps on font labels and spacing buttons call the callback and move the check marks, the spinner
 * only previews a family, and the seek bar sends sizes. selectedFontIndex is shared between the
 * fragment and its spinner adapter, which reads it to color the open list.
 */
package mam.reader.ilibrary.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.view.MocoTextView;

public class FontSetting extends DialogFragment implements DialogInterface.OnShowListener,
	View.OnClickListener, Spinner.OnItemSelectedListener,
	SeekBar.OnSeekBarChangeListener {

	/**
	 * The host activity must implement this. Each call happens as soon as the user acts, with no
	 * confirm step.
	 */
	public interface FontSettingCallback {
		public void previewFontFamily(String fontFamily);

		public void setFontFamily(String fontFamily);

		public void setLineHeight(float lineHeight);

		public void setFontSize(int fontSize);
	}

	class FontItemHolder {
		MocoTextView label;
	}

	/**
	 * Serves the fonts array itself rather than ArrayAdapter's own list. That list stays empty
	 * because the super constructor gets no objects, hence the getCount and getItem overrides.
	 */
	class FontChoiceAdapter extends ArrayAdapter {
		Context context;
		FontItemHolder viewHolder, dropDownHolder;
		String[] fonts;

		public FontChoiceAdapter(Context context, int resource,
			String[] fontList) {
			super(context, resource);
			this.context = context;
			fonts = fontList;
		}

		public String fontName(int position) {
			return fonts[position];
		}

		/**
		 * Writes the outer fragment's selectedFontIndex and redraws the rows so the drop-down
		 * highlight moves.
		 */
		public void selectFont(int position) {
			selectedFontIndex = position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fonts.length;
		}

		/**
		 * Reuses the recycled row's holder through its tag, then colors the row blue when it is
		 * the selected font and black otherwise. A selected index outside 0 to 3 leaves every row
		 * black.
		 */
		@Override
		public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.font_choice_item, null);
				dropDownHolder = new FontItemHolder();
				row.setTag(dropDownHolder);
			}
			dropDownHolder = (FontItemHolder) row.getTag();
			dropDownHolder.label = (MocoTextView) row
				.findViewById(R.id.font_choice_item_tvFont);
			dropDownHolder.label
				.setText(fonts[position]);
			if (position == selectedFontIndex) {
				dropDownHolder.label.setTextColor(FontSetting.this.getResources()
					.getColor(R.color.blue));
			} else {
				dropDownHolder.label.setTextColor(Color.BLACK);
			}
			return row;
		}

		@Override
		public Object getItem(int position) {
			return fontName(position);
		}

		/**
		 * The closed spinner always shows its current font in blue, whatever selectedFontIndex
		 * holds.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.font_choice_item, null);
				viewHolder = new FontItemHolder();
				row.setTag(viewHolder);
			}
			viewHolder = (FontItemHolder) row.getTag();
			viewHolder.label = (MocoTextView) row
				.findViewById(R.id.font_choice_item_tvFont);
			viewHolder.label.setText(fonts[position]);
			viewHolder.label
				.setTextColor(getResources().getColor(R.color.blue));
			return row;
		}
	}

	/**
	 * Starting values come from the arguments; selectedFontIndex is also changed by the spinner
	 * and the adapter.
	 */
	int fontSize, selectedFontIndex;
	String fontFamily;
	float lineHeight;
	FontSettingCallback callback;
	private ImageView defaultCheck, avenirCheck, georgiaCheck, verdanaCheck,
		spacing1Check, spacing1_5Check, spacing2Check;
	private View dialogView;
	/**
	 * Spinner positions index this array directly. The lowercase names match what fontCheckId and
	 * the selection loop compare against.
	 */
	String[] fontNames = new String[]{"default", "avenir", "georgia",
		"verdana"};
	int[] fontImageIds = new int[]{R.id.font_setting_ivDefault,
		R.id.font_setting_ivAvenir, R.id.font_setting_ivGeorgia,
		R.id.font_setting_ivVerdana};
	int[] fontLabelIds = new int[]{R.id.font_setting_tvDefault,
		R.id.font_setting_tvAvenir, R.id.font_setting_tvGeorgia,
		R.id.font_setting_tvVerdana};
	int[] spacingImageIds = new int[]{R.id.font_setting_ivThickSpacing1,
		R.id.font_setting_ivThickSpacing1_5, R.id.font_setting_ivThickSpacing2};

	/**
	 * Floats are compared exactly. 1.3f gives the first check, and 1.5f or anything below 1.3,
	 * such as 1.0, gives the second. Any other value, such as 1.4 or 1.7, gives the third.
	 */
	int spacingCheckId(float lineHeight) {
		if (lineHeight == 1.3f) {
			return spacingImageIds[0];
		} else if (lineHeight == 1.5f || lineHeight < 1.3) {
			return spacingImageIds[1];
		} else {
			return spacingImageIds[2];
		}
	}

	/**
	 * Names are compared case-insensitively against lowercase names. Null counts as "default", and
	 * any other unmatched name shows the Verdana check.
	 */
	int fontCheckId(String fontFamily) {
		if (fontFamily == null || fontFamily.equalsIgnoreCase("default")) {
			return R.id.font_setting_ivDefault;
		} else if (fontFamily.equalsIgnoreCase("avenir")) {
			return R.id.font_setting_ivAvenir;
		} else if (fontFamily.equalsIgnoreCase("georgia")) {
			return R.id.font_setting_ivGeorgia;
		} else {
			return R.id.font_setting_ivVerdana;
		}
	}

	/**
	 * Shows the check whose id equals checkId and hides the other three; an id outside
	 * fontImageIds hides them all.
	 */
	void showFontCheck(int checkId) {
		ImageView check;
		for (int fontImageId : fontImageIds) {
			check = ((ImageView) dialogView.findViewById(fontImageId));
			if (checkId == fontImageId) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same pattern for the labels: the chosen one turns light blue (0, 168, 255) and the rest turn
	 * black.
	 */
	void highlightFontLabel(int labelId) {
		for (int fontLabelId : fontLabelIds) {
			MocoTextView fontLabel = (MocoTextView) dialogView
				.findViewById(fontLabelId);
			if (labelId == fontLabelId) {
				fontLabel.setTextColor(Color.rgb(0, 168, 255));
			} else {
				fontLabel.setTextColor(Color.BLACK);
			}
		}
	}

	void showSpacingCheck(int checkId) {
		ImageView check;
		for (int spacingImageId : spacingImageIds) {
			check = ((ImageView) dialogView.findViewById(spacingImageId));
			if (checkId == spacingImageId) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement FontSettingCallback.
		callback = (FontSettingCallback) activity;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		int checkId;

		// The first switch applies the change and picks the check to show. Close and unknown ids
		// return early, so checkId is always set before the second switch reads it.
		switch (viewId) {

			case R.id.font_setting_tvAvenir:
				// Font names are sent capitalized, which fontCheckId still matches because it
				// ignores case.
				callback.setFontFamily("Avenir");
				highlightFontLabel(R.id.font_setting_tvAvenir);
				checkId = R.id.font_setting_ivAvenir;
				break;

			case R.id.font_setting_tvGeorgia:
				callback.setFontFamily("Georgia");
				highlightFontLabel(R.id.font_setting_tvGeorgia);
				checkId = R.id.font_setting_ivGeorgia;
				break;

			case R.id.font_setting_tvDefault:
				callback.setFontFamily("default");
				highlightFontLabel(R.id.font_setting_tvDefault);
				checkId = R.id.font_setting_ivDefault;
				break;

			case R.id.font_setting_tvVerdana:
				callback.setFontFamily("Verdana");
				highlightFontLabel(R.id.font_setting_tvVerdana);
				checkId = R.id.font_setting_ivVerdana;
				break;

			case R.id.font_setting_ibClose:
				this.dismiss();
				return;

			case R.id.font_setting_ibSpacing1:
				// 1.3, 1.5 and 1.7 are the exact values spacingCheckId recognizes when the dialog
				// is reopened.
				callback.setLineHeight(1.3f);
				checkId = R.id.font_setting_ivThickSpacing1;
				break;

			case R.id.font_setting_ibSpacing1_5:
				callback.setLineHeight(1.5f);
				checkId = R.id.font_setting_ivThickSpacing1_5;
				break;

			case R.id.font_setting_ibSpacing2:
				callback.setLineHeight(1.7f);
				checkId = R.id.font_setting_ivThickSpacing2;
				break;

			default:
				return;
		}

		// Routes the chosen check id to the font group or the spacing group, since each group
		// hides only its own checks.
		switch (viewId) {
			case R.id.font_setting_tvAvenir:
			case R.id.font_setting_tvDefault:
			case R.id.font_setting_tvGeorgia:
			case R.id.font_setting_tvVerdana:
				showFontCheck(checkId);
				break;

			case R.id.font_setting_ibSpacing1:
			case R.id.font_setting_ibSpacing1_5:
			case R.id.font_setting_ibSpacing2:
				showSpacingCheck(checkId);
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView;
		AlertDialog.Builder builder;
		Bundle bundleArgs;
		ImageButton closeButton;
		ImageButton spacing1View, spacing1_5View, spacing2View;
		MocoTextView fontDefault, fontAvenir, fontGeorgia, fontVerdana;
		SeekBar seekFontSize;
		Spinner spinnerFont;
		Dialog fontSettingDialog;

		bundleArgs = this.getArguments();
		// getArguments must not be null. A missing key yields 0, null or 0.0 here.
		fontSize = bundleArgs.getInt("fontSize");
		fontFamily = bundleArgs.getString("fontFamily");
		lineHeight = bundleArgs.getFloat("lineHeight");

		builder = new AlertDialog.Builder(getActivity());
		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		dialogView = dialogInflater.inflate(R.layout.font_setting, null);
		// Stored so showFontCheck, showSpacingCheck and highlightFontLabel can find views after
		// this method returns.
		this.dialogView = dialogView;

		closeButton = (ImageButton) dialogView
			.findViewById(R.id.font_setting_ibClose);
		closeButton.setOnClickListener(FontSetting.this);
		seekFontSize = (SeekBar) dialogView
			.findViewById(R.id.font_setting_seek_fontsize);
		spinnerFont = (Spinner) dialogView
			.findViewById(R.id.font_setting_spinnerFont);

		FontChoiceAdapter adapter = new FontChoiceAdapter(getActivity(),
			R.layout.font_choice_item, fontNames);

		spinnerFont.setAdapter(adapter);
		spinnerFont.setOnItemSelectedListener(this);

		fontDefault = (MocoTextView) dialogView
			.findViewById(R.id.font_setting_tvDefault);
		fontAvenir = (MocoTextView) dialogView
			.findViewById(R.id.font_setting_tvAvenir);
		fontGeorgia = (MocoTextView) dialogView
			.findViewById(R.id.font_setting_tvGeorgia);
		fontVerdana = (MocoTextView) dialogView
			.findViewById(R.id.font_setting_tvVerdana);
		defaultCheck = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivDefault);
		avenirCheck = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivAvenir);
		georgiaCheck = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivGeorgia);
		verdanaCheck = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivVerdana);

		spacing1View = (ImageButton) dialogView
			.findViewById(R.id.font_setting_ibSpacing1);
		spacing1_5View = (ImageButton) dialogView
			.findViewById(R.id.font_setting_ibSpacing1_5);
		spacing2View = (ImageButton) dialogView
			.findViewById(R.id.font_setting_ibSpacing2);
		spacing1Check = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivThickSpacing1);
		spacing1_5Check = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivThickSpacing1_5);
		spacing2Check = (ImageView) dialogView
			.findViewById(R.id.font_setting_ivThickSpacing2);

		// Maps size to a bar position through the remainder: 16 gives 16 % 12 = 4, then 4 / 2 = 2,
		// while 24 gives 0.
		seekFontSize.setProgress(((fontSize % 12) / 2));

		showFontCheck(fontCheckId(fontFamily));
		showSpacingCheck(spacingCheckId(lineHeight));

		// Finds the position of fontFamily ignoring case; for example, "Georgia" stops at 2. If
		// nothing matches, including a null family, the loop runs off the end and selectedIndex is
		// 4.
		int selectedIndex = 0;
		for (String fontName : fontNames) {
			if (fontName.equalsIgnoreCase(fontFamily)) {
				adapter.selectFont(selectedIndex);
				spinnerFont.setSelection(selectedIndex);
				break;
			}
			selectedIndex++;
		}
		// Repeats the selection when a match was found. With no match it sets index 4, which
		// leaves no drop-down row highlighted.
		adapter.selectFont(selectedIndex);

		// Attached after setProgress above, so the initial position is not echoed to
		// callback.setFontSize.
		seekFontSize.setOnSeekBarChangeListener(this);

		fontDefault.setOnClickListener(FontSetting.this);
		fontAvenir.setOnClickListener(FontSetting.this);
		fontGeorgia.setOnClickListener(FontSetting.this);
		fontVerdana.setOnClickListener(FontSetting.this);
		spacing1View.setOnClickListener(FontSetting.this);
		spacing1_5View.setOnClickListener(FontSetting.this);
		spacing2View.setOnClickListener(FontSetting.this);

		builder.setView(dialogView);

		fontSettingDialog = builder.create();
		// Lets onShow stretch the window once the dialog is on screen.
		fontSettingDialog.setOnShowListener(this);

		return fontSettingDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
		long id) {
		// Only previews: the family is not committed through setFontFamily here.
		selectedFontIndex = position;
		callback.previewFontFamily(fontNames[position]);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser) {
		// The raw bar position is passed on as the size, with no reverse of the mapping used to
		// set it.
		callback.setFontSize(progress);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		WindowManager.LayoutParams lParams;
		Window dwindow;

		// getDialog returns the dialog built in onCreateDialog.
		dwindow = this.getDialog().getWindow();
		lParams = dwindow.getAttributes();

		// Stretch the dialog across the bottom of the screen
		lParams.horizontalWeight = 1.0f;
		lParams.gravity = Gravity.BOTTOM;
		lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		lParams.horizontalMargin = 0;

		dwindow.setAttributes(lParams);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
