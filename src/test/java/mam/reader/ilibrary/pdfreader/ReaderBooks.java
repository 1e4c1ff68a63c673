package mam.reader.ilibrary.pdfreader;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.nextStarted;
import static mam.reader.ilibrary.AppTesting.signIn;
import static mam.reader.ilibrary.AppTesting.waitFor;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.util.AppConstants;
import stubserver.BookRoutes;
import stubserver.StubServer;

/** Opens a book on a reader's shelf as the user does: its archive downloaded, its detail screen's Read button pressed. */
public class ReaderBooks {

	/**
	 * Signs the reader ("token-reader-<id>") in as the splash leaves a user, takes the book if it is free and not held yet,
	 * puts its archive (a plain zip; a PDF inside stays locked) where the app keeps downloads, opens the book's detail
	 * screen as the catalogue does and presses Read; answers the screen that the app then starts.
	 */
	public static Intent openFromDetail(int reader, int bookId, String extension) throws Exception {
		String token = "token-reader-" + reader;
		signIn(token);
		app().setLoggedIn(true);
		download(token, bookId);
		Intent intent = new Intent(app(), BookDetail.class).putExtra("bookId", (long) bookId).putExtra("extension", extension)
				.putExtra(BookDetail.FROM_WHERE, BookDetail.FROM_STORE);
		final BookDetail detail = launch(BookDetail.class, intent);
		final TextView getBook = detail.findViewById(R.id.book_detail_tvGetBook);
		waitFor(() -> app().getString(R.string.read).contentEquals(getBook.getText()));
		detail.findViewById(R.id.book_detail_vGetBook).performClick();
		return nextStarted(detail);
	}

	static void download(String token, int bookId) throws Exception {
		String query = "?access_token=" + token + "&book_id=" + bookId;
		JSONObject data = call("api/books/is_my_book" + query).getJSONObject("data");
		if (!data.getBoolean("has_book")) {
			call("api/books/download_free" + query);
			data = call("api/books/is_my_book" + query).getJSONObject("data");
		}
		String out = data.getString("out");
		AppConstants.dataDir.mkdirs();
		File file = new File(AppConstants.dataDir, "." + app().getPrefs().getString(AppConstants.EMAIL_KEY, "") + "_"
				+ out.substring(out.lastIndexOf("/") + 1));
		try (FileOutputStream to = new FileOutputStream(file)) {
			to.write(read(new URL(out)));
		}
	}

	static JSONObject call(String path) throws Exception {
		return new JSONObject(new String(read(new URL(StubServer.shared().url() + path)), "UTF-8"));
	}

	static byte[] read(URL url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
