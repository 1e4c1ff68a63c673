/*
 * Downloads one book per queued intent on the IntentService worker thread and reports each stage
 * by broadcast. onStartCommand broadcasts the start and adds the start id to the intent.
 * onHandleIntent copies the title, URL ("out"), book id and start id into fields, checks that
 * external storage is mounted, then calls downloadBook. That method checks the file name and free
 * space and streams the body to a file under AppConstants.dataDir with progress broadcasts. It
 * then renames the file and reports success, or deletes the partial file and reports failure
 * through showError.
 */
package mam.reader.ilibrary.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.util.AppConstants;

import org.apache.commons.io.FileUtils;

public class DownloadService extends IntentService {
	AksaramayaApp app;
	long bookId;
	String downloadUrl;
	String title;
	int currentStartId = -1;
	
	public DownloadService() {
		super("download-book");
	}
	/**
	 * Skips null or missing paths; FileUtils.deleteDirectory removes a directory together with its
	 * contents, and a failure there is only printed.
	 */
	private void deleteFile(File file) {
		if (!(file==null||(file!=null&&!file.exists()))) {
			if (file.isDirectory()) {
				try {
					FileUtils.deleteDirectory(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				file.delete();
			}
		}
	}
	
	/**
	 * True only when the canonical file lies directly in its parent's canonical directory.
	 * "dataDir/.." resolves to dataDir's parent, whose own parent is not dataDir, so it gives
	 * false. A file with no parent also gives false.
	 */
	private boolean isDirectChild(File file) throws IOException {
		File parent = file.getParentFile();
		if (parent == null) {
			return false;
		}
		File canonicalParent = file.getCanonicalFile().getParentFile();
		return canonicalParent != null && canonicalParent.equals(parent.getCanonicalFile());
	}
	
	private void downloadBook() {
		File partFile = null;
		HttpURLConnection urlConnection = null;
		try {
			// The name is everything after the last slash, so a URL ending in "/" gives an empty
			// name, which the check below rejects.
			String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1);
			File targetFile = new File(AppConstants.dataDir, fileName);
			if (fileName.length() == 0 || !isDirectChild(targetFile)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			URL url = new URL(downloadUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			// getContentLength is -1 when the server sends no length. Then the size comparisons
			// below pass unless a free-space value is below -1, and no progress is broadcast.
			int size = urlConnection.getContentLength();
			long availableInternalStorage = app.getFreeFilesSpace();
			long availableExernalStorage = app.getExternalFreeSpace();
			
			//	if the available storage is -1, then return no storage
			if (availableExernalStorage == -1) {
				// Each refusal broadcasts the cannot-start action, stops by the current start id
				// and returns before any stream opens; the finally block still disconnects.
				Intent intent = new Intent(AksaramayaApp.downloadCannotStartAction);
				intent.putExtra("message", getResources().getString(R.string.cannot_download_storage_not_available));
				sendBroadcast(intent);
				stopSelf(currentStartId);
				return;
			}
			//	if the available storage smaller than the file size, then return not enough storage memory
			if (size > availableExernalStorage) {
				Intent intent = new Intent(AksaramayaApp.downloadCannotStartAction);
				intent.putExtra("message", getResources().getString(R.string.cannot_download_book));
				sendBroadcast(intent);
				stopSelf(currentStartId);
				return;
			}
			if (size > availableInternalStorage) {
				Intent intent = new Intent(AksaramayaApp.downloadCannotStartAction);
				intent.putExtra("message", getResources().getString(R.string.cannot_download_book));
				sendBroadcast(intent);
				stopSelf(currentStartId);
				return;
			}
			InputStream inputStream = urlConnection.getInputStream();
			InputStream inputStreamBuffer = new BufferedInputStream(inputStream);
			byte[] data = new byte[1024];
			int total = 0;
			int count;
			String emailPrefix = "." + app.getPrefs().getString(AppConstants.EMAIL_KEY, "");
			// The kept name is "." plus the stored email, then "_" and the URL name, so it always
			// starts with a dot; it must pass the same direct-child check.
			File completeFile = new File(AppConstants.dataDir, emailPrefix + "_" + fileName);
			if (!isDirectChild(completeFile)) {
				throw new IOException("Invalid file name: " + completeFile.getName());
			}
			// Setting partFile only here means that only failures from this point on make the
			// catch block delete the written file; earlier failures leave it null and deleteFile
			// skips it.
			partFile = targetFile;
			if (partFile.exists()) {
				partFile.delete();
			}
			FileOutputStream outputStream = new FileOutputStream(partFile);
			try {
				//	to broadcast in only for every second
				long lastLogged = System.currentTimeMillis();
				while ((count=inputStreamBuffer.read(data, 0, data.length)) != -1) {
					outputStream.write(data, 0, count);
					total +=count;
					// Sends at most one progress broadcast per second, as total/size: 512000 of
					// 2048000 bytes sends 0.25.
					if (size > 0 && System.currentTimeMillis() - lastLogged >= 1000) {
						Intent intent = new Intent(AksaramayaApp.downloadProgressAction);
						intent.putExtra("bookId", bookId);
						intent.putExtra("progress", (float) total / size);
						sendBroadcast(intent);
						lastLogged = System.currentTimeMillis();
					}
				}
			} finally {
				outputStream.close();
				inputStreamBuffer.close();
			}
			partFile.renameTo(completeFile);
			notifyDownloadSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			deleteFile(partFile);
			showError(e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	/**
	 * Broadcasts the succeed action with the title and the success text, which DownloadReceiver
	 * shows as a toast, then the update-status action carrying bookId.
	 */
	public void notifyDownloadSuccess() {
		final Intent succeedIntent = new Intent(AksaramayaApp.downloadSucceedAction);
		succeedIntent.putExtra("message", title + " " + getResources().getString(R.string.successfully_download));
		sendBroadcast(succeedIntent);
		//	inform to update status
		Intent intent = new Intent(AksaramayaApp.downloadUpdateStatusAction);
		intent.putExtra("bookId", bookId);
		sendBroadcast(intent);
		
	}
	
	public void showError(Exception e) {
		e.printStackTrace();
		final Intent failedIntent = new Intent(AksaramayaApp.downloadFailedAction);
		// Both invalid-name cases throw IOException, so they get the fixed file_not_found text;
		// other exceptions send their own message.
		if (e instanceof IOException) {
			failedIntent.putExtra("message", getResources().getString(R.string.file_not_found));
		}
		else {
			failedIntent.putExtra("message", e.getMessage());
		}
		sendBroadcast(failedIntent);
		stopSelf(currentStartId);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		app = (AksaramayaApp) getApplication();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		title = intent.getStringExtra("title");
		downloadUrl = intent.getStringExtra("out");
		bookId = intent.getLongExtra("bookId", 0);
		currentStartId = intent.getIntExtra("startId", -1);
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Intent badIntent = new Intent(AksaramayaApp.downloadCannotStartAction);
			badIntent.putExtra("message", getResources().getString(R.string.external_storage_not_found));
			sendBroadcast(badIntent);
			stopSelf(currentStartId);
		}
		else {
			downloadBook();
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so the start broadcast comes first, and
	 * the "startId" extra lets onHandleIntent stop by the matching id.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//	kembalikan callback lagi
		sendBroadcast(new Intent(AksaramayaApp.downloadStartAction));
		intent.putExtra("startId", startId);
		return super.onStartCommand(intent, flags, startId);
	}

	
}
