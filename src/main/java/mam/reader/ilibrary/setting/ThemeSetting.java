/*
 * Bottom-anchored dialog for choosing a reading theme and screen brightness, reporting choices to
 * the host activity through ThemeSettingCallback. onAttach casts the activity and seeds the
 * brightness field from the system setting. onCreateDialog reads the starting theme and brightness
 * from the fragment arguments and marks the current theme. A theme tap calls setTheme at once and
 * moves the check. The seek bar only records its position and hands it to setBrightness when the
 * user lets go.
 */
package mam.reader.ilibrary.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import mam.reader.ijakarta.R;

public class ThemeSetting extends DialogFragment implements
	DialogInterface.OnShowListener, View.OnClickListener,
	SeekBar.OnSeekBarChangeListener {
	public interface ThemeSettingCallback {
		public void setBrightness(int newBrightness);

		public void setTheme(String newTheme);
	}

	/**
	 * The inflated layout, set in onCreateDialog and used by showThemeCheck.
	 */
	View dialogView;
	public ThemeSettingCallback callback;
	/**
	 * Last known brightness: first the system value, then whatever the seek bar reports. It is
	 * only sent on release.
	 */
	int brightness;
	int[] themeImageIds = new int[]{R.id.theme_setting_ivThickDay,
		R.id.theme_setting_ivThickSephia, R.id.theme_setting_ivThickNight};

	/**
	 * Returns the system screen brightness, which the platform stores as 0 to 255, or 0 when the
	 * setting cannot be found.
	 */
	int readSystemBrightness() {
		try {
			// Only reads the level; the system's brightness mode is left as the user set it.
			return android.provider.Settings.System.getInt(
				getActivity().getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			Log.d("erro", "Error, Cannot access system brightness");
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * themeName must be non-null, since equalsIgnoreCase is called on it. Any name other than day
	 * or sephia shows the night check.
	 */
	int themeImageId(String themeName) {
		if (themeName.equalsIgnoreCase("day")) {
			return R.id.theme_setting_ivThickDay;
		} else if (themeName.equalsIgnoreCase("sephia")) {
			return R.id.theme_setting_ivThickSephia;
		} else {
			return R.id.theme_setting_ivThickNight;
		}
	}

	/**
	 * Shows only the check matching checkId and hides the other two.
	 */
	void showThemeCheck(int checkId) {
		ImageView check;
		for (int themeImageId : themeImageIds) {
			check = ((ImageView) dialogView.findViewById(themeImageId));
			if (checkId == themeImageId) {
				check.setVisibility(View.VISIBLE);
			} else {
				check.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement ThemeSettingCallback.
		callback = (ThemeSettingCallback) activity;
		brightness = readSystemBrightness();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		int checkId;

		// Theme taps apply at once through the callback. Close and unknown ids return before
		// checkId is used.
		switch (viewId) {
			case R.id.theme_setting_ivDay:
				checkId = R.id.theme_setting_ivThickDay;
				callback.setTheme("day");
				break;

			case R.id.theme_setting_ivNight:
				checkId = R.id.theme_setting_ivThickNight;
				callback.setTheme("night");
				break;

			case R.id.theme_setting_ivSephia:
				checkId = R.id.theme_setting_ivThickSephia;
				callback.setTheme("sephia");
				break;

			case R.id.theme_setting_ibClose:
				this.dismiss();
				return;

			default:
				return;
		}

		switch (viewId) {
			case R.id.theme_setting_ivDay:
			case R.id.theme_setting_ivSephia:
			case R.id.theme_setting_ivNight:
				showThemeCheck(checkId);
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView;
		AlertDialog.Builder builder;
		Bundle bundleArgs;
		Dialog themeSettingDialog;
		ImageButton closeButton;
		ImageView dayTheme, sephiaTheme, nightTheme;
		SeekBar seekBrightness;

		String theme;
		// This local shadows the field, so the argument value only reaches the field through the
		// seek bar listener.
		int brightness;

		bundleArgs = this.getArguments();
		theme = bundleArgs.getString("theme");
		// getArguments must not be null. A missing theme is null and makes themeImageId throw
		// NullPointerException; a missing brightness gives 0.
		brightness = bundleArgs.getInt("brightness");

		builder = new AlertDialog.Builder(getActivity());
		LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
		dialogView = dialogInflater.inflate(R.layout.theme_setting, null);
		this.dialogView = dialogView;

		closeButton = (ImageButton) dialogView
			.findViewById(R.id.theme_setting_ibClose);
		dayTheme = (ImageView) dialogView.findViewById(R.id.theme_setting_ivDay);
		sephiaTheme = (ImageView) dialogView
			.findViewById(R.id.theme_setting_ivSephia);
		nightTheme = (ImageView) dialogView
			.findViewById(R.id.theme_setting_ivNight);
		seekBrightness = (SeekBar) dialogView
			.findViewById(R.id.theme_setting_seek_brightness);

		closeButton.setOnClickListener(ThemeSetting.this);
		dayTheme.setOnClickListener(ThemeSetting.this);
		sephiaTheme.setOnClickListener(ThemeSetting.this);
		nightTheme.setOnClickListener(ThemeSetting.this);

		seekBrightness.setOnSeekBarChangeListener(ThemeSetting.this);

		showThemeCheck(themeImageId(theme));

		// The listener is already attached, so if this moves the bar, onProgressChanged copies the
		// argument value into the field. Nothing reaches the callback until a drag ends.
		seekBrightness.setProgress(brightness);

		builder.setView(dialogView);

		themeSettingDialog = builder.create();
		themeSettingDialog.setOnShowListener(this);

		return themeSettingDialog;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser) {
		this.brightness = progress;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		WindowManager.LayoutParams lParams;
		Window dwindow;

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
		// Sends the last recorded position once per drag, when the finger lifts.
		callback.setBrightness(brightness);
	}

}
