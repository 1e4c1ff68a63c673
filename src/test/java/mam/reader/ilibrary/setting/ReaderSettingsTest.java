/*
 * Shows FontSetting and ThemeSetting in Host, a bare activity that implements both dialogs'
 * callbacks and logs each call as text. The arguments bundle carries the stored choice; each test
 * first checks which tick mark is visible for it, then clicks new choices and compares the tick
 * marks and the logged calls. show attaches the dialog through the host's fragment manager, idles
 * the main looper so the dialog exists, and returns its window's decor view for lookups.
 */
package mam.reader.ilibrary.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

/**
 * The reader's font and theme dialogs show the stored choice and tell their host each new one. No screen of
 * the app hosts them, so a plain host records what they send.
 */
@RunWith(AppTestRunner.class)
public class ReaderSettingsTest {

	public static class Host extends FragmentActivity implements FontSetting.FontSettingCallback, ThemeSetting.ThemeSettingCallback {
		/**
		 * Each callback adds "<kind> <value>" in call order, so a test can compare the whole log
		 * as one string such as "[theme night]".
		 */
		final List<String> calls = new ArrayList<>();

		@Override public void previewFontFamily(String fontFamily) { calls.add("preview " + fontFamily); }
		@Override public void setFontFamily(String fontFamily) { calls.add("font " + fontFamily); }
		@Override public void setLineHeight(float lineHeight) { calls.add("line " + lineHeight); }
		@Override public void setFontSize(int fontSize) { calls.add("size " + fontSize); }
		@Override public void setBrightness(int newBrightness) { calls.add("brightness " + newBrightness); }
		@Override public void setTheme(String newTheme) { calls.add("theme " + newTheme); }
	}

	static View show(Host host, DialogFragment dialog, Bundle args) {
		dialog.setArguments(args);
		dialog.show(host.getSupportFragmentManager(), "setting");
		// show on a DialogFragment commits a transaction; running the main looper creates the
		// dialog so getDialog is no longer null.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog.getDialog().getWindow().getDecorView();
	}

	@Test
	public void theFontDialogShowsTheStoredChoiceAndSendsNewOnes() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Bundle args = new Bundle();
		args.putInt("fontSize", 16);
		args.putString("fontFamily", "georgia");
		args.putFloat("lineHeight", 1.5f);
		View view = show(host, new FontSetting(), args);
		assertEquals(View.VISIBLE, view.findViewById(R.id.font_setting_ivGeorgia).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.font_setting_ivDefault).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.font_setting_ivThickSpacing1_5).getVisibility());
		// A stored size of 16 shows as progress 2, so the bar's progress is a step derived from
		// the size, not the size itself.
		assertEquals(2, ((SeekBar) view.findViewById(R.id.font_setting_seek_fontsize)).getProgress());

		// Drops any calls made while the dialog set itself up, so only the two clicks below are
		// compared.
		host.calls.clear();
		view.findViewById(R.id.font_setting_tvAvenir).performClick();
		view.findViewById(R.id.font_setting_ibSpacing2).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.font_setting_ivAvenir).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.font_setting_ivGeorgia).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.font_setting_ivThickSpacing2).getVisibility());
		// Two clicks give exactly two calls in order; spacing option 2 is sent as line height 1.7,
		// and only Avenir's tick stays visible among the fonts checked.
		assertEquals("[font Avenir, line 1.7]", host.calls.toString());
	}

	@Test
	public void theThemeDialogShowsTheStoredThemeAndSendsTheNewOne() {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		Bundle args = new Bundle();
		args.putString("theme", "sephia");
		args.putInt("brightness", 120);
		// Brightness mode is set to automatic first, and the assertion after showing checks that
		// the dialog leaves it so.
		Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		View view = show(host, new ThemeSetting(), args);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertEquals(View.VISIBLE, view.findViewById(R.id.theme_setting_ivThickSephia).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.theme_setting_ivThickNight).getVisibility());

		view.findViewById(R.id.theme_setting_ivNight).performClick();
		assertEquals(View.VISIBLE, view.findViewById(R.id.theme_setting_ivThickNight).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.theme_setting_ivThickSephia).getVisibility());
		// The log is not cleared here, so this also proves that showing the theme dialog sends no
		// call; only the night click is logged.
		assertEquals("[theme night]", host.calls.toString());
	}
}
