/*
 * Walks the QR path: the scan menu item shows an intro dialog fragment tagged "scan-intro", and
 * the dialog's OK button starts the scanner screen. The camera in the test produces no frames, so
 * `decode` reaches the scanner's private decode callback by reflection and feeds it results
 * directly. The scanner's result is handed back to the main screen with `receiveResult`. The main
 * screen then opens the text as a link when some app resolves it, and otherwise shows it in a
 * toast.
 */
package mam.reader.ilibrary.landingpage;

import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;

/** The main menu's QR scan: the intro, then the scanner, which answers the decoded text as "qrcode". */
@RunWith(AppTestRunner.class)
public class ScanQRActivityTest {

	/** What the camera library would call with a decoded frame (the stand-in camera sees none). */
	private static void decode(ScanQRActivity scan, Result result) throws Exception {
		// The field names must match the private field in `ScanQRActivity` and the one in the
		// library's `CodeScanner`; if either is renamed, `getDeclaredField` throws
		// `NoSuchFieldException`.
		Field scanner = ScanQRActivity.class.getDeclaredField("scanner");
		scanner.setAccessible(true);
		Field callback = CodeScanner.class.getDeclaredField("decodeCallback");
		callback.setAccessible(true);
		((DecodeCallback) callback.get(scanner.get(scan))).onDecoded(result);
		// Runs the work the callback left on the main thread, so finishing and the result are
		// visible before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void introLeadsToTheScannerWhichAnswersTheDecodedText() throws Exception {
		// An empty intent and no sign-in are enough, since the scan menu path needs neither.
		LandingPageActivity landing = launch(LandingPageActivity.class, new Intent());
		shadowOf(landing).clickMenuItem(R.id.landing_page_menu_scan);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment intro = (DialogFragment) landing.getFragmentManager().findFragmentByTag("scan-intro");
		// The intro text has to mention "MDLS".
		assertTrue(((TextView) intro.getDialog().findViewById(R.id.scanqr_intro_tvText)).getText().toString().contains("MDLS"));
		intro.getDialog().findViewById(R.id.scanqr_intro_btnOk).performClick();
		Intent started = nextStarted(landing);
		assertEquals(ScanQRActivity.class.getName(), started.getComponent().getClassName());

		ScanQRActivity scan = launch(ScanQRActivity.class, started);
		// no code read yet: the screen stays
		decode(scan, null);
		assertFalse(scan.isFinishing());
		decode(scan, new Result("http://mdls.example/books/1", null, null, BarcodeFormat.QR_CODE));
		assertTrue(scan.isFinishing());
		// the main screen opens the scanned text as a link, with the app that opens it
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.browser.example";
		browser.activityInfo.name = "Browser";
		shadowOf(landing.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mdls.example/books/1")), browser);
		// Replays the scanner's result code and intent to the main screen as the answer to the
		// request it started.
		shadowOf(landing).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		Intent link = nextStarted(landing);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://mdls.example/books/1", link.getDataString());

		// text that no app opens (an ISBN) is shown
		scan = launch(ScanQRActivity.class, started);
		decode(scan, new Result("9786020332956", null, null, BarcodeFormat.EAN_13));
		shadowOf(landing).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		// No app is registered for these digits, so nothing starts and the text appears as the
		// latest toast.
		assertNull(shadowOf(landing).getNextStartedActivity());
		assertEquals("9786020332956", ShadowToast.getTextOfLatestToast());
	}
}
