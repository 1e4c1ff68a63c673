/*
 * Starts DownloadService directly, once for a file that exists and once for one that does not, and
 * counts the toasts the app's download receiver shows. Each download yields two: a start notice,
 * then success or file-not-found. A progress broadcast must add none.
 */
package mam.reader.ilibrary.download;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;

/** Downloads report their start, success and failure in toasts, from the receiver the app registers. */
@RunWith(AppTestRunner.class)
public class DownloadReceiverTest {

	private static void download(String title, String url) {
		// The service reads the title, the out URL and bookId from the intent; startCommand runs
		// it as a real start would.
		Intent intent = new Intent(app(), DownloadService.class).putExtra("title", title).putExtra("out", url).putExtra("bookId", 4L);
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void startSuccessAndFailureShowTheirToasts() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download("Panduan", ApiEndpoints.serverUrl + "static/howto.json");
		// The count of 2 is the started toast plus the success toast, which comes last.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowToast.showedToast("service started"));
		assertEquals("Panduan " + app().getString(R.string.successfully_download), ShadowToast.getTextOfLatestToast());

		download("Hilang", ApiEndpoints.serverUrl + "files/no-such-book.zip");
		// The failed download adds its own two, so the count reaches 4 and the latest toast is the
		// file_not_found text.
		waitFor(() -> ShadowToast.shownToastCount() == 4);
		assertEquals(app().getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());

		// progress is for the book screens: no toast
		app().sendBroadcast(new Intent(AksaramayaApp.downloadProgressAction).putExtra("message", "x"));
		// Idling the main looper delivers the broadcast before the count is read, so an unchanged
		// 4 shows it made no toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ShadowToast.shownToastCount());
	}
}
