/*
 * Tests a video the reader holds. The reader borrows it, storage is marked as mounted, and the
 * detail screen is opened from the main screen. The test downloads the video through the shared
 * download helper, waits for the video view to get its URI, then presses play. openFromMainScreen
 * is shared with other tests and returns only once the access state and the statistics are loaded.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import stubserver.BookRoutes;

/** A video the reader holds, picked on the main screen: downloaded from its detail screen, then played. */
@RunWith(AppTestRunner.class)
public class VideoDetailTest {

	@Test
	public void aHeldVideoIsDownloadedThenPlays() throws Exception {
		int reader = BookRoutes.addReader("Penonton");
		int bookId = BookRoutes.addBook("Video Museum", "mp4", 1, 1);
		BookRoutes.lend(reader, bookId, 1);
		// The storage state is set before the screen opens, so the screen sees mounted external
		// storage when it decides what it can offer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		VideoDetail detail = openFromMainScreen("token-reader-" + reader, bookId);
		// Waits until the reader's access is known as owned and the button reads the download
		// label, so the click below starts a download.
		waitFor(() -> detail.accessState == BookDetail.STATE_OWNED && app().getString(R.string.download).contentEquals(detail.getVideoText.getText()));

		detail.findViewById(R.id.video_detail_vGetVideo).performClick();
		// Runs the download that the click requested, using the helper that the book detail tests
		// also use.
		BookDetailTest.runDownload();
		VideoView video = detail.findViewById(R.id.video_detail_videoView);
		// The URI is set on the video view only after the download, so its presence marks the
		// download as done.
		waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.video_detail_vMediaControllerCenter).getVisibility());

		detail.findViewById(R.id.video_detail_ibPlay).performClick();
		// After the play button, the shadow records that the video view was started.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	/** The detail screen that the main screen opens for a picked video, once it shows the video and the reader's access. */
	public static VideoDetail openFromMainScreen(String token, int bookId) throws Exception {
		// A non-zero access state and loaded statistics show that the screen has finished loading
		// both the reader's access and the book.
		VideoDetail detail = launch(VideoDetail.class, BookDetailTest.pickOnMainScreen(token, bookId, "mp4"));
		waitFor(() -> detail.accessState != 0 && detail.bookItem.getStatistic() != null);
		return detail;
	}
}
