/*
 * Serves as the application object that screens use for shared services: one Volley request queue,
 * one SharedPreferences store, image-loader display options, Twitter configuration, dialogs,
 * navigation intents and date text. Opening a downloaded title starts in openBookReader or
 * openBookReaderWithPassword, which check free space and hand the file to a background task. That
 * task's doInBackground calls extractBook, which unzips into the temp folder, rebuilds an EPUB or
 * picks out the PDF or media file, and then uses copyToFilesDir to move the result into private
 * storage; onPostExecute then launches a reader or notifies the activity. The access token, base
 * URL, offline flag and user fields all live in the same preferences, so setBaseUrl, saveConfig,
 * saveUser and signOut read and rewrite the same keys. onCreate must call initConstants before it
 * registers the download receiver, because the intent filter is built from the action strings that
 * initConstants sets.
 */
package mam.reader.ilibrary.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;

import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.data.store.ImageStore;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.fragment.SucceedCallbackDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.link.AppLink;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.LibraryRef;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.pdfreader.PDFReaderAct;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.util.AppImageDownloader;
import mam.reader.ilibrary.util.HashUtil;
import mam.reader.ilibrary.util.LocaleUtil;
import mam.reader.ilibrary.view.MocoTextView;

import org.acra.ReportingInteractionMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reports are collected by ACRA in toast mode, which shows the crash_toast string to the
 * user when a report is sent.
 */
@org.acra.annotation.ReportsCrashes(mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = mam.reader.ijakarta.R.string.crash_toast)
public class AksaramayaApp extends android.support.multidex.MultiDexApplication {
    public static String linkedinName = "linkedin";
    public static String emailName = "email";
    public static String pdfTypeCode = "01";
    public static String epubTypeCode = "02";
    public static String mp4TypeCode = "03";
    public static int tabCount = 3;
    public static int defaultTab = 1;
    public static String languageCode;
    public static int pendingRequestCode = 0;
    public static int tabOne = 1;
    public static int tabTwo = 2;
    public static int tabThree = 3;
    public static int tabFour = 4;
    public static int tabFive = 5;
    public static int tabSix = 6;
    public static int tabSeven = 7;
    public static int tabEight = 8;
    /**
     * Request code that openBookDetail uses when it sends a user without an access token to
     * LoginActivity, so the caller's onActivityResult can tell a login return from a detail-screen
     * return.
     */
    public static int loginRequestCode = 888;
    /**
     * Keys for getDrawableForType; any other value falls back to the avatar drawable.
     */
    public static int coverType = 1;
    public static int avatarType = 2;
    public static int badgesType = 3;
    public static int epustakaType = 4;
    public static String facebookName = "facebook";
    public static String twitterName = "twitter";
    /**
     * Broadcast action names that stay null until initConstants fills them, so no IntentFilter may
     * be built from them before onCreate has called it.
     */
    public static String downloadStartAction;
    public static String downloadProgressAction;
    public static String downloadSucceedAction;
    public static String downloadFailedAction;
    public static String downloadCannotStartAction;
    public static String downloadUpdateStatusAction;
    static String[] dayNames = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    static String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * Cached user: saveUser replaces it, and getSavedUser rebuilds it from preferences only while
     * it is null.
     */
    public User user;
    ImageStore imageStore;
    com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageDownloader;
    /**
     * In-memory flag that lasts only for the running session, kept apart from the persisted
     * status_offline preference that isOfflineStatus reads.
     */
    boolean offlineSession;
    public AppLink dlsLink;
    public boolean hasUpdate;
    /**
     * Sized 9 so that tabOne to tabEight (1 to 8) index it directly with no shift; none of those
     * constants sets slot 0.
     */
    public boolean[] visitedTabs = new boolean[9];
    HashMap<Object, Object>settingsMap = new HashMap<>();
    ImageLoader imageLoader;
    /**
     * Each of these is built on the first call to its getter and then shared by every later
     * caller.
     */
    com.nostra13.universalimageloader.core.DisplayImageOptions defaultOptions, roundedOptions, plainOptions;
    String trackingId = "UA-00000000-0";
    /**
     * Created on first use by getRequestQueue; every request in this class goes through this one
     * queue, which is what lets signOut cancel requests by tag.
     */
    private RequestQueue requestQueue;
    /**
     * Cached by getPrefs; the login, token, URL and offline keys all live in this one store.
     */
    private SharedPreferences preferences;
    public String appName, versionName;
    /**
     * perPage comes from an integer resource in initConstants; toolbarHideInterval is read from a
     * resource at the end of onCreate.
     */
    public int appVersionCode, perPage, toolbarHideInterval;
    public boolean loggedIn, useCompactLayout, showSplash, useDeviceLanguage, hasNetwork;

    // Extracts the downloaded (possibly password-protected) archive and copies the readable file to private storage.
    private String extractBook(final Context context, File file, int version, String password, String extension) {
        // Last path segment of the download, for example .u_book.zip; it names both the extraction
        // folder and the rebuilt EPUB.
        String fileName = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
        File fileDir = null;
        net.lingala.zip4j.core.ZipFile epubZip = null;
        File outputFile = null;
        try {
            // Only encrypted archives get a password; plain ones extract as they are.
            net.lingala.zip4j.core.ZipFile pswdZip = new net.lingala.zip4j.core.ZipFile(file);
            if (pswdZip.isEncrypted()) {
                String passwdZip;
                // EPUB, mp4 and mp3 archives hash the password with SHA-1 when version is 1 and
                // with SHA-256 otherwise; every other extension, pdf included, always uses SHA-1.
                // The hash, not the raw password, becomes the zip password.
                if (extension.equals("epub") || extension.equals("mp4") || extension.equals("mp3")) {
                    passwdZip = version == 1 ? "SHA-1" : "SHA-256";
                } else {
                    passwdZip = "SHA-1";
                }
                passwdZip = HashUtil.hash(passwdZip, password);
                logDebug(this, passwdZip);
                pswdZip.setPassword(passwdZip);
            }
            // Extraction goes to a temp subfolder named after the archive without its last
            // extension, so .u_book.zip unpacks into .u_book.
            fileDir = new File(AppConstants.tempDir, fileName.substring(0, fileName.lastIndexOf(".")));
            fileDir.mkdirs();
            // Runs before extractAll, so an entry whose name resolves outside fileDir, such as one
            // starting with ../, aborts the whole extraction before any file is written.
            checkEntriesInside(file, fileDir);
            pswdZip.extractAll(fileDir.getAbsolutePath());
            // EPUB content is zipped again instead of being used as extracted.
            if (extension.equalsIgnoreCase("epub")) {
                File tempDir = fileDir;
                // Some archives nest the book under files/uploads/<entry>/<entry>. The code
                // descends by taking the first listed name at each level, so those folders are
                // expected to hold one entry each. Without a files folder, the extraction root is
                // the book root.
                File filesDir = new File(fileDir, "files");
                if (filesDir.exists()) {
                    File uploadsDir = new File(filesDir, "uploads");
                    File userDir = new File(uploadsDir, uploadsDir.list()[0]);
                    tempDir = new File(userDir, userDir.list()[0]);
                }
                // The new zip is created in the temp folder under the archive's own name, beside
                // the extraction folder; the source in the data folder is left alone.
                epubZip = new net.lingala.zip4j.core.ZipFile(new File(AppConstants.tempDir, fileName));
                net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
                // Leaving out the root folder puts the book files at the top level of the zip
                // instead of inside a wrapping directory.
                parameters.setIncludeRootFolder(false);
                parameters.setCompressionLevel(5);
                epubZip.addFolder(tempDir, parameters);
                // .zip is replaced by .epub; a name without .zip keeps the zip's own path as the
                // rename target.
                outputFile = new File(AppConstants.tempDir, fileName.replace(".zip", ".epub"));
                epubZip.getFile().renameTo(outputFile);
                // The unpacked tree is not needed once the zip holds its content.
                deleteRecursively(fileDir);
            } else {
                // The first listed name that ends in .pdf, mp4 or mp3 wins. If nothing matches,
                // outputFile stays null, copyToFilesDir throws on it, and control lands in the
                // catch block below.
                for (String f : fileDir.list()) {
                    logDebug(this, "FILE ISI PDF " + f);
                    if (f.endsWith(".pdf")) {
                        outputFile = new File(fileDir, f);
                        logDebug(this, "PDF FILE " + (outputFile.exists() ? outputFile.getAbsolutePath() : " NOT ADA"));
                        break;
                    } else if (f.endsWith("mp4") || f.endsWith("mp3")) {
                        outputFile = new File(fileDir, f);
                        break;
                    }
                }
            }
            // On success the temp file is moved into private storage, and its absolute path
            // becomes the task result.
            String copied = copyToFilesDir(outputFile);
            if (copied == null) {
                throw new IOException("Could not copy the book to storage");
            }
            return copied;
        } catch (final Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
                    alert.show();
                }
            });
            if (fileDir != null) {
                logDebug(this, "FILE EXTRACT " + (fileDir.exists() ? "ADA" : "TIDAK ADA"));
            }
            // Every artefact from this attempt is removed, including the downloaded archive
            // itself, so a failed open needs a fresh download before hasDownloadedFile reports the
            // file again.
            if (fileDir != null && fileDir.exists()) {
                deleteRecursively(fileDir);
            }
            if (epubZip != null && epubZip.getFile() != null && epubZip.getFile().exists()) {
                deleteRecursively(epubZip.getFile());
            }
            if (outputFile != null && outputFile.exists()) {
                deleteRecursively(outputFile);
            }
            if (file != null && file.exists()) {
                deleteRecursively(file);
            }
            e.printStackTrace();
            // null tells the calling task to stop without opening anything.
            return null;
        }
    }

    private void checkEntriesInside(File archive, File destDir) throws IOException {
        // The separator is appended on both sides so that a sibling such as /tmp/book2/x fails the
        // prefix test against /tmp/book/; canonical paths resolve any .. segments first.
        String basePath = destDir.getCanonicalPath() + File.separator;
        // java.util.zip is used here only to read entry names; zip4j does the extraction itself.
        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(archive);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                String entryPath = new File(destDir, name).getCanonicalPath();
                if (!(entryPath + File.separator).startsWith(basePath)) {
                    throw new IOException("Invalid archive entry: " + name);
                }
            }
        } finally {
            // Closed in finally, so a rejected entry does not leave the archive open.
            zip.close();
        }
    }

    /**
     * Configures the global ImageLoader singleton, which getImageLoader only fetches, so this must
     * run first, as onCreate ensures. LIFO means the most recently requested image loads first,
     * and worker threads run two steps below normal priority.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private String copyToFilesDir(File from) {
        String name = from.getAbsolutePath().substring(from.getAbsolutePath().lastIndexOf("/") + 1);
        // Private copies always start with a dot; names coming from the data folder already start
        // with one and keep their name.
        String dotName = name.startsWith(".") ? name : "." + name;
        File dotFile = new File(getFilesDir(), dotName);
        // An existing copy is reused as is: the source is discarded and nothing is overwritten.
        if (dotFile.exists()) {
            deleteRecursively(from);
            return dotFile.getAbsolutePath();
        }
        FileInputStream inStream = null;
        FileOutputStream output = null;
        try {
            inStream = new FileInputStream(from);
            FileChannel inChannel = inStream.getChannel();
            output = openFileOutput(dotName, MODE_PRIVATE);
            FileChannel outChannel = output.getChannel();
            // transferFrom writes inChannel.size() bytes starting at position 0 of the new private
            // file.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inStream.close();
            // The source is deleted on every exit from this method (success, reuse or
            // IOException), so callers must not use it afterwards.
            deleteRecursively(from);
            return getFilesDir().getAbsolutePath() + "/" + dotName;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inStream);
            closeQuietly(output);
        }
        // Reached only after an IOException; the null return makes extractBook throw and clean up.
        deleteRecursively(from);
        return null;
    }

    /**
     * A null argument does nothing and close errors are only printed, so finally blocks can pass
     * streams that never opened or are already closed.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveLoginState() {
        SharedPreferences.Editor editor = getPrefs().edit();
        // dlsLink must be set before calling, or this throws before anything is saved.
        logDebug(this, "save dls " + isOfflineStatus() + " " + dlsLink.getDlsId());
        // Persists the current offline flag together with the DLS id of dlsLink, under
        // last_login_offline and dls_id.
        editor.putBoolean("last_login_offline", isOfflineStatus());
        editor.putInt("dls_id", dlsLink.getDlsId());
        editor.commit();
    }

    public String getErrorMessage(VolleyError error) {
        // Subclasses are checked before NetworkError because Volley's NoConnectionError extends
        // NetworkError; in the other order, no-connection failures would read as network error.
        // Server, parse and any other errors give unknown error.
        if (error instanceof TimeoutError) {
            return "network timeout";
        } else if (error instanceof NoConnectionError) {
            return "no connection, please check your connection and then try again";
        } else if (error instanceof NetworkError) {
            return "network error";
        } else if (error instanceof com.android.volley.AuthFailureError) {
            return "authorization error";
        }
        return "unknown error";
    }

    public void markTabVisited(int tab) {
        // tab must be between 0 and 8; any other value throws ArrayIndexOutOfBoundsException.
        visitedTabs[tab] = true;
    }

    void fetchSubscriptions(int method, String subscriberKey) {
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                logDebug(this, response.toString());
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logDebug(this, error.toString());
            }
        };
        // The URL is built now from subscriberKey and the saved user_id (0 when none), so later
        // preference changes do not affect the queued request; both outcomes are only logged.
        StringRequest request = new StringRequest(method, ApiEndpoints.subscriberUrl + subscriberKey + "/subscriptions/" + getPrefs().getInt("user_id", 0),
                listener, errorListener);
        logDebug(this, request.getUrl());
        getRequestQueue().add(request);
    }

    public void openLandingPage(Activity from) {
        Intent intent = new Intent(from, LandingPageActivity.class);
        // Together these flags start the landing page as the only activity in its task;
        // from.finish() then ends the calling screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        from.finish();
    }

    public void selectTab(Activity activity, int viewPos, int[] btnTabsId, int[] tabsLabelId, ViewPager pager) {
        // Every button and label is first reset to the inactive colour, so only the chosen tab
        // ends up highlighted. viewPos must be a valid index into both arrays and a page of the
        // pager.
        for (int i = 0; i < btnTabsId.length; i++) {
            activity.findViewById(btnTabsId[i]).setBackgroundColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));
        }
        for (int i = 0; i < tabsLabelId.length; i++) {
            ((MocoTextView) activity.findViewById(tabsLabelId[i])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));
        }
        activity.findViewById(btnTabsId[viewPos]).setBackgroundColor(getResources().getColor(mam.reader.ijakarta.R.color.base_color));
        ((MocoTextView) activity.findViewById(tabsLabelId[viewPos])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.base_color));
        pager.setCurrentItem(viewPos);
    }

    public void selectTabWithVisibility(Activity activity, int viewPos, int[] btnTabsId, int[] tabsLabelId, int[] tabsSubLabelId, int[] panels) {
        // Same reset as selectTab, but the chosen tab gets a blue background with black label and
        // sub-label, and every label view must be a MocoTextView.
        for (int i = 0; i < btnTabsId.length; i++) {
            activity.findViewById(btnTabsId[i]).setBackgroundColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));
        }
        for (int i = 0; i < tabsLabelId.length; i++) {
            try {
                ((MocoTextView) activity.findViewById(tabsLabelId[i])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));

            } catch (ClassCastException cce) {
                ((MocoTextView) activity.findViewById(tabsLabelId[i])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));
            }

        }
        for (int i = 0; i < tabsSubLabelId.length; i++) {
            try {
                ((MocoTextView) activity.findViewById(tabsSubLabelId[i])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));
            } catch (ClassCastException cce) {
                ((MocoTextView) activity.findViewById(tabsSubLabelId[i])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.deactive));
            }
        }
        // Panels work the other way round: all are shown, and then only the chosen tab's panel is
        // hidden.
        for (int i = 0; i < panels.length; i++) {
            activity.findViewById(panels[i]).setVisibility(View.VISIBLE);
        }
        activity.findViewById(btnTabsId[viewPos]).setBackgroundColor(getResources().getColor(mam.reader.ijakarta.R.color.blue));
        try {
            ((MocoTextView) activity.findViewById(tabsLabelId[viewPos])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.black));

        } catch (ClassCastException cce) {
            ((MocoTextView) activity.findViewById(tabsLabelId[viewPos])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.black));
        }
        try {
            ((MocoTextView) activity.findViewById(tabsSubLabelId[viewPos])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.black));
        } catch (ClassCastException cce) {
            ((MocoTextView) activity.findViewById(tabsSubLabelId[viewPos])).setTextColor(getResources().getColor(mam.reader.ijakarta.R.color.black));
        }
        activity.findViewById(panels[viewPos]).setVisibility(View.GONE);
    }

    public void openBookDetail(Activity activity, long bookId, String extension, boolean reload, int pos) {
        // Without a stored access token, the user goes to LoginActivity under loginRequestCode
        // instead of the detail screen.
        if (hasAccessToken()) {
            Intent intent = null;
            // A null extension opens BookDetail. Only extensions ending in mp4 open VideoDetail;
            // everything else, mp3 included, goes to BookDetail.
            if (extension == null) {
                intent = new Intent(activity, BookDetail.class);
            } else if (extension.endsWith("mp4")) {
                intent = new Intent(activity, VideoDetail.class);
            } else {
                intent = new Intent(activity, BookDetail.class);
            }
            intent.putExtra("bookId", bookId);
            intent.putExtra("extension", extension);
            intent.putExtra(BookDetail.EXTRA_RELOAD, reload);
            intent.putExtra(BookDetail.FROM_WHERE, pos);
            // The result comes back under LandingPageActivity.requestSearch, whichever detail
            // screen was opened.
            activity.startActivityForResult(intent, LandingPageActivity.requestSearch);
        } else {
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), loginRequestCode);
        }
    }

    public void showMessageDialog(final Activity activity, final String title, final String message) {
        // Posts to the UI thread so background code can call it; title and message are joined as
        // "title, message" in one text, and the Close button only dismisses.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(title + ", " + message).setPositiveButton("Close", null);
                // Skipped while the activity is finishing, because showing a dialog on a closing
                // window can throw.
                if (!activity.isFinishing()) {
                    builder.show();
                }
            }
        });
    }

    public void openAuthorDetail(Activity activity, Author a) {
        // Both detail openers use UserDetail; the loadwhat extra tells it whether to read the
        // author or the user extra.
        Intent i = new Intent(activity, UserDetail.class);
        i.putExtra("loadwhat", UserDetail.TYPE_AUTHOR);
        i.putExtra("author", a);
        activity.startActivity(i);
    }

    public void openEpustaka(Activity activity, ELibrary ele) {
        Intent i = new Intent(activity, EpustakaActivity.class);
        i.putExtra("elibrary", ele);
        activity.startActivity(i);
    }

    public void openUserDetail(Activity activity, User user) {
        Intent i = new Intent(activity, UserDetail.class);
        i.putExtra("loadwhat", UserDetail.TYPE_USER);
        i.putExtra("user", user);
        activity.startActivity(i);
    }

    public void openWifiSettings(FragmentActivity activity) {
        activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    public void openBookReader(FragmentActivity activity, long bookId, String title, String path, String thumbnailUrl, String extension, int version, String password, ArrayList<Author> authors, String contentUrl) {
        String userNamePrefix = getPrefs().getString(AppConstants.EMAIL_KEY, "");
        // Same naming scheme as hasDownloadedFile: a dot, the saved email prefix, an underscore,
        // then the last path segment. A prefix u and a path ending in /book.zip give .u_book.zip.
        String fileName = "." + userNamePrefix + "_" + path.substring(path.lastIndexOf("/") + 1);
        File file = new File(AppConstants.dataDir, fileName);
        // length() is 0 for a missing file, so the space check passes and the failure shows up
        // later, during extraction.
        long fileSize = file.length();
        // Requires three times the file size free on external storage and twice the size on
        // internal storage, so a 40 MB archive needs 120 MB and 80 MB. A -1 from
        // getExternalFreeSpace (removable storage not mounted) fails the check for any size.
        if (fileSize * 3 <= getExternalFreeSpace() && fileSize * 2 <= getFreeFilesSpace()) {
            new BookOpenSimpleTask(activity, bookId, title, thumbnailUrl, extension, version, password, authors, contentUrl).execute(file);
        } else {
            showMessageDialog(activity, getResources().getString(mam.reader.ijakarta.R.string.problem_reading_book), getResources().getString(mam.reader.ijakarta.R.string.please_remove_file));
        }
    }

    public void openBookReaderWithPassword(FragmentActivity activity, long bookId, String title, String path, String thumbnailUrl, String extension, int version, String password, ArrayList<Author> authors, String contentUrl, String pswd) {
        // Same as openBookReader, except that pswd is handed to BookOpenTask as its sourceId.
        String userNamePrefix = getPrefs().getString(AppConstants.EMAIL_KEY, "");
        String fileName = "." + userNamePrefix + "_" + path.substring(path.lastIndexOf("/") + 1);
        File file = new File(AppConstants.dataDir, fileName);
        long fileSize = file.length();
        if (fileSize * 3 <= getExternalFreeSpace() && fileSize * 2 <= getFreeFilesSpace()) {
            new BookOpenTask(activity, bookId, title, thumbnailUrl, extension, version, password, authors, contentUrl, pswd).execute(file);
        } else {
            showMessageDialog(activity, getResources().getString(mam.reader.ijakarta.R.string.problem_reading_book), getResources().getString(mam.reader.ijakarta.R.string.please_remove_file));
        }
    }

    public void showSucceedDialog(FragmentActivity activity, String title, String content) {
        // The fragment reads title and message from its arguments bundle; showSucceedAlert uses
        // the same succeed-dialog tag.
        SucceedDialogFragment fragment = new SucceedDialogFragment();
        Bundle args = new Bundle();
        args.putString(SucceedDialogFragment.ARG_TITLE, title);
        args.putString(SucceedDialogFragment.ARG_MESSAGE, content);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    public void showAlertDialog(FragmentActivity activity, AlertDialogFragment.ActionListener listener, int action, String title, String content, String buttonTitle) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // The listener is set directly on the instance, while action, title, message and button
        // text travel in the arguments bundle.
        fragment.setListener(listener);
        Bundle args = new Bundle();
        args.putInt(AlertDialogFragment.KEY_ACTION, action);
        args.putString(AlertDialogFragment.KEY_TITLE, title);
        args.putString(AlertDialogFragment.KEY_MESSAGE, content);
        args.putString(AlertDialogFragment.KEY_BTN_TEXT, buttonTitle);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "alert-dialog");
    }

    public void ensureDir(File dataDir) {
        // A plain file sitting at the directory's path is deleted first, since mkdirs cannot
        // create a directory over it; the name match ignores case.
        File parent = dataDir.getParentFile();
        String[] files = parent != null ? parent.list() : null;
        if (files != null && files.length > 0) {
            for (String name : files) {
                File file = new File(parent, name);
                if (file.getAbsolutePath().equalsIgnoreCase(dataDir.getAbsolutePath())) {
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                }
            }
        }
        // mkdirs also creates any missing parent folders.
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
    }

    public void logDebug(Object o, String message) {
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void saveConfig(JSONObject response) {
        SharedPreferences.Editor editor = getPrefs().edit();
        try {
            // Created and expired values are optional. The access token is required: if it is
            // missing, getString throws, the catch prints the error, and the commit below still
            // stores whichever optional keys were already put.
            if (response.has(AppConstants.CREATED_KEY)) {
                editor.putString(AppConstants.CREATED_KEY, response.getString(AppConstants.CREATED_KEY));
            }
            if (response.has(AppConstants.EXPIRED_KEY)) {
                editor.putString(AppConstants.EXPIRED_KEY, response.getString(AppConstants.EXPIRED_KEY));
            }
            editor.putString(AppConstants.ACCESS_TOKEN_KEY, response.getString(AppConstants.ACCESS_TOKEN_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public void saveToPrivateFile(String filename, String content) {
        String dotName = filename;
        // Uses the same leading-dot rule as readPrivateFile, so report and .report both resolve to
        // the same file.
        if (!dotName.startsWith(".")) {
            dotName = "." + filename;
        }
        try {
            File f = new File(getFilesDir(), dotName);
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fos = new FileOutputStream(f);
            try {
                // getBytes uses the platform default charset, which is also what readPrivateFile's
                // InputStreamReader reads with.
                fos.write(content.getBytes());
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveUser(UserResponse r) {
        // Updates the in-memory user first, then the preference keys that getSavedUser reads back.
        user = r.getUser();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("user_id", r.getUser().getId());
        // The username is stored under the plain email key.
        editor.putString("email", r.getUser().getUsername());
        editor.putString("name", r.getUser().getName());
        editor.putString("avatar", r.getUser().getAvatar());
        // Library ids are stored as a bracketed list without spaces, so ids 3, 7 and 12 become
        // [3,7,12]. With no students, the previous value is left unchanged.
        if (r.getStudents() != null) {
            int[] ids = new int[r.getStudents().size()];
            int counter = 0;
            for (LibraryRef lr : r.getStudents()) {
                ids[counter] = lr.getId();
                counter++;
            }
            editor.putString("library_ids", Arrays.toString(ids).replace(" ", ""));
        }
        editor.commit();
    }

    public void setWifiListener(WifiBroadcastReceiver.WifiStateListener listener) {
        // The listener is a static field on the receiver, so only the last caller's listener is
        // notified.
        WifiBroadcastReceiver.stateListener = listener;
    }

    public void trackEvent(String category, String action, String label, long value) {
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean canShowAds() {
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before super makes every resource lookup, from the first one
        // on, use the locale that LocaleUtil applies.
        super.attachBaseContext(LocaleUtil.applyLocale(base));
    }

    public Drawable getDrawableForType(int type) {
        // Unknown types fall through to the avatar drawable, the same one avatarType gets.
        if (type == coverType) {
            return getResources().getDrawable(mam.reader.ijakarta.R.drawable.cover);
        } else if (type == avatarType) {
            return getResources().getDrawable(mam.reader.ijakarta.R.drawable.avatar);
        } else if (type == badgesType) {
            return getResources().getDrawable(mam.reader.ijakarta.R.drawable.badges);
        } else if (type == epustakaType) {
            return getResources().getDrawable(mam.reader.ijakarta.R.drawable.epustaka);
        } else {
            return getResources().getDrawable(mam.reader.ijakarta.R.drawable.avatar);
        }
    }

    public void shareText(Activity activity, String content, String title) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // This flag keeps the chosen share target out of this app's task when the app is
        // relaunched; the chooser title is the literal Bagikan.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(share, "Bagikan"));
    }

    public void shareImage(Activity activity, String uri, String title) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // uri is parsed as given and sent as a JPEG stream, so the receiving app must be able to
        // open that URI.
        share.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(uri));
        share.setType("image/jpeg");
        activity.startActivity(Intent.createChooser(share, "Bagikan"));
    }

    public void restartLanding(Context context) {
        Intent i = new Intent(context, LandingPageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NEW_TASK is needed because context may be the application itself, which cannot start an
        // activity without it; unlike openLandingPage, no calling activity is finished.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public void showSucceedAlert(FragmentActivity activity, String title, String content) {
        SucceedCallbackDialogFragment fragment = new SucceedCallbackDialogFragment();
        Bundle args = new Bundle();
        args.putString(SucceedDialogFragment.ARG_TITLE, title);
        args.putString(SucceedDialogFragment.ARG_MESSAGE, content);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    public void deleteRecursively(File file) {
        // Null or missing files are ignored. Directories are removed with Commons IO's
        // deleteDirectory, and failures are only printed, so callers cannot tell whether the
        // delete worked.
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
        }
    }

    public void showLongToast(String toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    public void setOfflineSession(boolean b) {
        this.offlineSession = b;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public com.nostra13.universalimageloader.core.DisplayImageOptions getPlainOptions(int type) {
        getDrawableForType(type);
        // Options are built on the first call and returned for every later call, whatever type is
        // passed; the simple displayer draws bitmaps unshaped.
        if (plainOptions == null) {
            plainOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();
        }
        return plainOptions;
    }

    public String formatDate(String time) {
        // Expects yyyy-MM-dd HH:mm:ss; a string that fails to parse returns "-".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try {
            d = f.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return "-";
        }
        // The weekday is taken from one hour before the parsed time, so a value in the first hour
        // after midnight is named by the previous day, while the date text is cut from the raw
        // string.
        long milliseconds = d.getTime() - 1000 * 60 * 60;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        // The date part is the text before the first space with dashes turned into slashes, so
        // yyyy-MM-dd becomes yyyy/MM/dd. For the weekday, Sunday (1) gives (1+5)%7 = 6, the last
        // slot, and Monday (2) gives 0.
        final String dateString = time.substring(0, time.indexOf(" ")).replace("-", "/");
        // dayNames starts on Monday while DAY_OF_WEEK starts on Sunday (1)
        return dayNames[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] + ", " + dateString;
    }

    void initConstants() {
        // The app name comes from the reader library's string resource, the same one getPrefs uses
        // to name the preference file.
        appName = getResources().getString(com.folioreader.R.string.app_name);
        appVersionCode = 34;
        versionName = getResources().getString(mam.reader.ijakarta.R.string.version_name);
        perPage = getResources().getInteger(mam.reader.ijakarta.R.integer.per_page);
        // These action strings must be set before onCreate builds its IntentFilter from them.
        downloadStartAction = "mam.reader.ijakarta.download.start_service";
        downloadProgressAction = "mam.reader.ijakarta.download.progress";
        downloadSucceedAction = "mam.reader.ijakarta.download.succeed";
        downloadFailedAction = "mam.reader.ijakarta.download.failed";
        downloadCannotStartAction = "mam.reader.ijakarta.download.cannot_start";
        downloadUpdateStatusAction = "mam.reader.ijakarta.download.update_book_status";
        // Fixed flags; useDeviceLanguage set to true makes onCreate take languageCode from
        // resources instead of forcing a locale.
        useCompactLayout = false;
        showSplash = true;
        useDeviceLanguage = true;
    }

    public void setCloseDialogShown(boolean closeDialogShown) {
        // commit writes synchronously, so isCloseDialogShown sees the new value as soon as this
        // returns.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("status_close_dialog", closeDialogShown);
        editor.commit();
    }

    public com.nostra13.universalimageloader.core.DisplayImageOptions getDefaultOptions(int type) {
        getDrawableForType(type);
        if (defaultOptions == null) {
            // Same lazy sharing as getPlainOptions, but images are drawn as circles.
            defaultOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer())
                    .build();
        }
        return defaultOptions;
    }

    public com.nostra13.universalimageloader.core.listener.ImageLoadingListener getImageDownloader() {
        // One AppImageDownloader is created on first use and shared as the loading listener.
        if (imageDownloader == null) {
            imageDownloader = new AppImageDownloader();
        }
        return imageDownloader;
    }

    public void setCloseTopbar(boolean closed) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("status_close_topbar", closed);
        editor.commit();
    }

    public boolean hasDownloadedFile(String path) {
        // Only archive paths can have a local copy; any path without .zip is reported as not
        // downloaded.
        if (!path.contains(".zip")) {
            return false;
        }
        String userNamePrefix = getPrefs().getString(AppConstants.EMAIL_KEY, "");
        String[] fileList = AppConstants.dataDir.list();
        // A data folder that exists but is empty means nothing is downloaded; a null listing means
        // the folder is missing or unreadable and is handled below.
        if (fileList != null) {
            if (fileList.length == 0) {
                return false;
            }
        }
        // Expected name: a dot, the saved email prefix, an underscore and the last path segment,
        // matching openBookReader.
        String fileName = "." + userNamePrefix + "_" + path.substring(path.lastIndexOf("/") + 1);
        File file = new File(AppConstants.dataDir, fileName);
        logDebug(this, (file.exists() ? "IYA EXIST" : "GA ADAAAA") + file.getAbsolutePath());
        logDebug(this, "DICARI " + fileName);
        logDebug(this, "Content dari " + AppConstants.dataDir.getAbsolutePath());
        if (fileList != null && fileList.length > 0) {
            for (String name : fileList) {
                logDebug(this, "contnet " + name);
                // contains rather than equals, so a stored name that merely includes the expected
                // name, for example with an extra suffix, also counts.
                if (name.contains(fileName)) {
                    return true;
                }
            }
        } else {
            logDebug(this, "filelist null ");
            logDebug(this, "Create Diretory");
            // Recreates the folders and lists again; a freshly created folder is empty, so this
            // branch then returns false.
            ensureFolders();
            fileList = AppConstants.dataDir.list();
            logDebug(this, "show file from fileNull");
            if (fileList != null) {
                for (String name : fileList) {
                    logDebug(this, "contnet " + name);
                    if (name.contains(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public com.nostra13.universalimageloader.core.DisplayImageOptions getRoundedOptions(int type) {
        getDrawableForType(type);
        if (roundedOptions == null) {
            // Same lazy sharing, with corners rounded to a radius of 20 pixels.
            roundedOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(20))
                    .build();
        }
        return roundedOptions;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Returns the global singleton, which works only after initImageLoader has configured
            // it.
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    public String readPrivateFile(String filename) {
        String dotName = filename;
        if (!dotName.startsWith(".")) {
            dotName = "." + filename;
        }
        File privateFile = new File(getFilesDir(), dotName);
        if (privateFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(privateFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(fis));
                try {
                    String line = null;
                    StringBuffer buffer = new StringBuffer();
                    // readLine strips line breaks and the lines are joined with nothing between
                    // them, so a file holding the lines a and b comes back as ab.
                    while ((line = bReader.readLine()) != null) {
                        buffer.append(line);
                    }
                    return buffer.toString();
                } finally {
                    bReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // null both when the file is missing and when reading fails.
        return null;
    }

    public void setOfflineStatus(boolean offline) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // Persisted offline flag read by isOfflineStatus; setBaseUrl also rewrites it.
        editor.putBoolean("status_offline", offline);
        editor.commit();
    }

    public long getFreeFilesSpace() {
        // Free bytes on the partition that holds the app's private files folder.
        return getFilesDir().getFreeSpace();
    }

    public void onLogEvent(String msg) {
    }

    public long getExternalFreeSpace() {
        // 0 when there is no external storage directory at all.
        if (android.os.Environment.getExternalStorageDirectory() == null) {
            return 0;
        }
        // -1 when removable storage is not mounted; that is below any file size in
        // openBookReader's space check.
        if (android.os.Environment.isExternalStorageRemovable() &&
                !android.os.Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED
                )
                ) {
            return -1;
        }
        return android.os.Environment.getExternalStorageDirectory().getFreeSpace();
    }

    public boolean isDateBefore(String dateString){
        String string = dateString;
        // Anything from the first dot on is dropped, so ...:ss.SSS becomes ...:ss.
        if (string.contains(".")) {
            string = string.substring(0, string.indexOf("."));
        }
        logDebug(this, string);
        try {
            // Date and time may be separated by a space or by T; a string with neither counts as
            // not before now.
            String splitter = " ";
            if(string.contains(" ")){
                splitter = " ";
            } else if(string.contains("T")){
                splitter = "T";
            } else {
                return false;
            }
            if (string.contains(splitter)) {
                // Fields are cut by position: the year before the first dash, the month between
                // the first and last dash minus one for Calendar's zero-based months, the day up
                // to the separator, then hour, minute and second around the colons. The result is
                // taken in the device time zone.
                int year = Integer.parseInt(string.substring(0, string.indexOf("-")));
                int month = Integer.parseInt(string.substring(string.indexOf("-") + 1, string.lastIndexOf("-"))) - 1;
                int day = Integer.parseInt(string.substring(string.lastIndexOf("-") + 1, string.indexOf(splitter)));
                int hour = Integer.parseInt(string.substring(string.indexOf(splitter) + 1, string.indexOf(":")));
                int minute = Integer.parseInt(string.substring(string.indexOf(":") + 1, string.lastIndexOf(":")));
                int second = Integer.parseInt(string.substring(string.lastIndexOf(":") + 1, string.length()));
                Calendar due = Calendar.getInstance();
                due.set(Calendar.YEAR, year);
                due.set(Calendar.MONTH, month);
                due.set(Calendar.DATE, day);
                due.set(Calendar.HOUR_OF_DAY, hour);
                due.set(Calendar.MINUTE, minute);
                due.set(Calendar.SECOND, second);
                Calendar now = Calendar.getInstance();
                int yearNow = now.get(Calendar.YEAR);
                int yearDue = due.get(Calendar.YEAR);
                int weekNow = now.get(Calendar.WEEK_OF_YEAR);
                int weekDue = due.get(Calendar.WEEK_OF_YEAR);
                int dayNow = now.get(Calendar.DAY_OF_YEAR);
                int dayDue = due.get(Calendar.DAY_OF_YEAR);
                int hourNow = now.get(Calendar.HOUR);
                int hourDue = due.get(Calendar.HOUR);
                int minuteNow = now.get(Calendar.MINUTE);
                int minuteDue = due.get(Calendar.MINUTE);
                int secondNow = now.get(Calendar.SECOND);
                int secondDue = due.get(Calendar.SECOND);
                // True when the parsed moment lies before the current time.
                return (due.before(now));
            }
        } catch (NumberFormatException nfe) {
            // Malformed numbers give false instead of an exception.
            nfe.printStackTrace();
            return false;
        }
        return false;
    }

    public String getAccessToken() {
        return getPrefs().getString("access_token", "");
    }

    public String timeAgo(String dateString) {
        // Empty or null input returns the just-now text: a moment ago when the system language is
        // en, and baru saja for any other language.
        if (dateString == null || dateString.length() == 0) {
            String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
            return (lang.equalsIgnoreCase("en") ? "a moment ago" : "baru saja");
        }
        String string = dateString;
        if (string.contains(".")) {
            string = string.substring(0, string.indexOf("."));
        }
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        String timeAgo = lang.equalsIgnoreCase("en") ? "a moment ago" : "baru saja";
        String splitter = " ";
        try {
            if(string.contains(" ")){
                splitter = " ";
            } else if(string.contains("T")){
                splitter = "T";
            } else {
                return timeAgo;
            }
            if (string.contains(splitter)) {
                int year = Integer.parseInt(string.substring(0, string.indexOf("-")));
                int month = Integer.parseInt(string.substring(string.indexOf("-") + 1, string.lastIndexOf("-"))) - 1;
                int day = Integer.parseInt(string.substring(string.lastIndexOf("-") + 1, string.indexOf(splitter)));
                int hour = Integer.parseInt(string.substring(string.indexOf(splitter) + 1, string.indexOf(":")));
                int minute = Integer.parseInt(string.substring(string.indexOf(":") + 1, string.lastIndexOf(":")));
                int second = Integer.parseInt(string.substring(string.lastIndexOf(":") + 1, string.length()));
                Calendar due = Calendar.getInstance();
                due.set(Calendar.YEAR, year);
                due.set(Calendar.MONTH, month);
                due.set(Calendar.DATE, day);
                due.set(Calendar.HOUR_OF_DAY, hour);
                due.set(Calendar.MINUTE, minute);
                due.set(Calendar.SECOND, second);
                Calendar now = Calendar.getInstance();
                int yearNow = now.get(Calendar.YEAR);
                int yearDue = due.get(Calendar.YEAR);
                int weekNow = now.get(Calendar.WEEK_OF_YEAR);
                int weekDue = due.get(Calendar.WEEK_OF_YEAR);
                int dayNow = now.get(Calendar.DAY_OF_YEAR);
                int dayDue = due.get(Calendar.DAY_OF_YEAR);
                int hourNow = now.get(Calendar.HOUR_OF_DAY);
                int hourDue = due.get(Calendar.HOUR_OF_DAY);
                int minuteNow = now.get(Calendar.MINUTE);
                int minuteDue = due.get(Calendar.MINUTE);
                int secondNow = now.get(Calendar.SECOND);
                int secondDue = due.get(Calendar.SECOND);
                // Differences are taken field by field rather than from elapsed time, and each
                // later check overwrites the earlier ones, so the coarsest unit with a positive
                // difference wins. With 09:20:45 now and 09:15:40 due on the same day, the text
                // becomes 5s, then 5m, and the hour difference of 0 leaves 5m.
                int selisihYear = yearNow - yearDue;
                int selisihWeek = weekNow - weekDue;
                int selisihDay = dayNow - dayDue;
                int selisihHour = hourNow - hourDue;
                int selisihMinute = minuteNow - minuteDue;
                int selisihSecond = secondNow - secondDue;
                if (selisihSecond >= 1) {
                    timeAgo = selisihSecond + "s";
                }
                if (selisihMinute >= 1) {
                    timeAgo = selisihMinute + "m";
                }
                if (selisihHour >= 1) {
                    timeAgo = selisihHour + "h";
                }
                if (selisihDay >= 1) {
                    timeAgo = selisihDay + "d";
                }
                if (selisihWeek >= 1) {
                    timeAgo = selisihWeek + "w";
                }
                // Years are written with a space before the unit, unlike the other units.
                if (selisihYear >= 1) {
                    timeAgo = selisihYear + " y";
                }
            }
        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
        }
        // Any parse failure leaves the just-now text unchanged.
        return timeAgo;
    }

    public RequestQueue getRequestQueue() {
        // One queue for the whole process; requests from every screen share it.
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public SharedPreferences getPrefs() {
        if (preferences == null) {
            // A single store named after the app_name resource; every preference read and write in
            // this class goes through it.
            preferences = getSharedPreferences(getResources().getString(com.folioreader.R.string.app_name), Context.MODE_APPEND);
        }
        return preferences;
    }

    public void setBaseUrl(String baseUrl) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("base_url", baseUrl);
        editor.commit();
        // Any base URL other than ApiEndpoints.baseUrl, compared ignoring case, marks the app
        // offline, so the URL and the offline flag always change together.
        setOfflineStatus(!(baseUrl.equalsIgnoreCase(ApiEndpoints.baseUrl)));
    }

    public User getSavedUser() {
        // Missing keys give id 0 and empty strings, so a user object comes back even when nobody
        // is logged in.
        if (user == null) {
            user = new User();
            user.setId(getPrefs().getInt("user_id", 0));
            user.setUsername(getPrefs().getString("email", ""));
            user.setName(getPrefs().getString("name", ""));
            user.setAvatar(getPrefs().getString("avatar", ""));
        }
        return user;
    }

    public void clearBookDir() {
        // Empties the temp folder but keeps the folder itself; a null listing, such as for a
        // missing folder, does nothing.
        String[] tmps = AppConstants.tempDir.list();
        if (tmps != null) {
            for (String name : tmps) {
                File f = new File(AppConstants.tempDir, name);
                if (f.isDirectory()) {
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    f.delete();
                }
            }
        }
    }

    public void clearCacheDir() {
        // Same emptying rule applied to the app's cache folder.
        String[] tmps = getCacheDir().list();
        if (tmps != null) {
            for (String name : tmps) {
                File f = new File(getCacheDir(), name);
                if (f.isDirectory()) {
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(f);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    f.delete();
                }
            }
        }
    }

    public void clearOldFiles() {
        File filesDir = getFilesDir();
        if (filesDir != null && filesDir.exists() && filesDir.isDirectory()) {
            String[] children = filesDir.list();
            String userNamePrefix = getPrefs().getString(AppConstants.EMAIL_KEY, "");
            if (children != null && children.length > 0) {
                for (final String file : children) {
                    // Keeps only entries that start with a dot plus the saved email prefix, which
                    // are the current user's private copies; with no saved email the prefix is
                    // just a dot and every dot-file stays. signOut calls this before clearing
                    // preferences, so the prefix is still the departing user's.
                    if (!file.startsWith("." + userNamePrefix)) {
                        File f = new File(filesDir, file);
                        Log.d(getClass().getCanonicalName(), "FileName : " + file);
                        deleteRecursively(f);
                    }
                }
            }
        }
    }

    public void deleteEpubFiles() {
        File filesDir = getFilesDir();
        if (filesDir != null && filesDir.exists() && filesDir.isDirectory()) {
            String[] children = filesDir.list();
            if (children != null) {
                String userNamePrefix = getPrefs().getString(AppConstants.EMAIL_KEY, "");
                for (final String file : children) {
                    // Every .epub in private storage is removed, whatever user prefix it carries.
                    if (file.endsWith(".epub")) {
                        new File(filesDir, file).delete();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the chosen locale again after each configuration change.
        LocaleUtil.applyLocale(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the filter below and later steps read the action strings and
        // flags it sets.
        initConstants();
        // The receiver hears only the start, succeed and failed actions; the progress,
        // cannot-start and status-update broadcasts are not in this filter.
        android.content.IntentFilter downloadFilter = new android.content.IntentFilter(downloadStartAction);
        downloadFilter.addAction(downloadSucceedAction);
        downloadFilter.addAction(downloadFailedAction);
        registerReceiver(new mam.reader.ilibrary.download.DownloadReceiver(), downloadFilter);
        imageStore = new ImageStore();
        String files[] = this.fileList();
        if (files != null && files.length > 0) {
            for (final String name : files) {
                logDebug(this, name);
            }
        } else {
            logDebug(this, "NO FILE FOUND LO BRO");
        }
        // The image loader singleton is configured here, before any screen calls getImageLoader.
        initImageLoader(getApplicationContext());
        ensureFolders();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // initConstants sets useDeviceLanguage to true, so languageCode comes from resources and
        // the else branch, which forces the in locale for the whole process, is not taken.
        if (useDeviceLanguage) {
            languageCode = getString(mam.reader.ijakarta.R.string.language_param);
        } else {
            languageCode = "in";
            Locale locale = new Locale(languageCode);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // Resets to the default URL at every launch, which also sets the persisted offline status
        // back to false.
        setBaseUrl(ApiEndpoints.baseUrl);
        toolbarHideInterval = getResources().getInteger(mam.reader.ijakarta.R.integer.show_hide_toolbar_interval);
    }

    public void ensureFolders() {
        // Each folder is checked and created in turn; the noMediaFile is then created if absent,
        // and creation errors are only printed.
        ensureDir(AppConstants.dataDir);
        logDebug(this, AppConstants.dataDir.exists() ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        ensureDir(AppConstants.imagesDir);
        logDebug(this, AppConstants.imagesDir.exists() ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        ensureDir(AppConstants.tempDir);
        logDebug(this, AppConstants.tempDir.exists() ? "IMAGE FOLDER EXISTS" : "IMAGE FOLDER NOT EXISTS");
        if (!AppConstants.noMediaFile.exists()) {
            try {
                AppConstants.noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearAllCaches() {
        // Keeps the current user's private files (see clearOldFiles), then empties the app cache
        // and the temp folder.
        clearOldFiles();
        clearCacheDir();
        clearBookDir();
    }

    public boolean hasAccessToken() {
        // Any non-empty stored token counts as logged in; no expiry check is made here.
        return getPrefs().getString("access_token", "").length() > 0;
    }

    public void signOut() {
        trackEvent("User", "Sign Out", String.valueOf(getPrefs().getInt("user_id", 0)), 0);
        // Cancels queued requests tagged get-books so their responses do not arrive after logout.
        getRequestQueue().cancelAll("get-books");
        // Sends a DELETE for the saved subscribe_id; the URL is fixed at this point, before the
        // preferences it reads are cleared.
        fetchSubscriptions(Request.Method.DELETE, getPrefs().getString("subscribe_id", ""));
        LoginManager.getInstance().logOut();
        // Runs while the email prefix is still stored, so clearOldFiles keeps this user's private
        // copies.
        clearAllCaches();
        // The offline status is read before clear wipes it, then used to pick the DLS or the
        // default base URL, which setBaseUrl turns back into a matching offline flag.
        boolean offline = isOfflineStatus();
        getPrefs().edit().clear().commit();
        setBaseUrl(offline ? ApiEndpoints.dlsBaseUrl : ApiEndpoints.baseUrl);
        // The landing page replaces the whole task, as in openLandingPage.
        Intent i = new Intent(this, LandingPageActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public void share(String type, String objectKey, String socmed, String url) {
        // The JSON body carries the access token, object type and key, and the network name, plus
        // url only when it is not null.
        JSONObject data = new JSONObject();
        try {
            data.put("access_token", getAccessToken());
            data.put("object_type", type);
            data.put("object_key", objectKey);
            data.put("socmed", socmed);
            if (url != null) {
                data.put("url", url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // With a body and no method given, Volley's JsonObjectRequest sends a POST; both listeners
        // ignore the outcome.
        com.android.volley.toolbox.JsonObjectRequest req = new com.android.volley.toolbox.JsonObjectRequest(getBaseUrl() + (ApiEndpoints.shareActivityUrl), data, listener, errorListener);
        getRequestQueue().add(req);
    }

    public Twitter getTwitter() {
        // Each call builds a new client from the tokens stored at that moment.
        return new TwitterFactory(buildTwitterConfig()).getInstance();
    }

    public twitter4j.media.ImageUpload getTwitterImageUpload() {
        return new twitter4j.media.ImageUploadFactory(buildTwitterConfig()).getInstance();

    }

    public twitter4j.conf.Configuration buildTwitterConfig() {
        twitter4j.conf.ConfigurationBuilder builder = new twitter4j.conf.ConfigurationBuilder();
        builder.setOAuthConsumerKey(AppConstants.clientKey);
        builder.setOAuthConsumerSecret(AppConstants.clientSecret);
        // Access token and secret are set only when stored non-empty, so before a Twitter login
        // the configuration carries just the consumer key and secret.
        if (getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, "").length() > 0) {
            builder.setOAuthAccessToken(getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_KEY, ""));
        }
        if (getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, "").length() > 0) {
            builder.setOAuthAccessTokenSecret(getPrefs().getString(AppConstants.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));
        }
        return builder.build();
    }

    public boolean isOfflineSession() {
        return offlineSession;
    }

    public String getBaseUrl() {
        // null when no URL was ever stored, though onCreate always stores one.
        return getPrefs().getString("base_url", null);
    }

    public boolean isCloseDialogShown() {
        return getPrefs().getBoolean("status_close_dialog", false);
    }

    public boolean isOfflineStatus() {
        return getPrefs().getBoolean("status_offline", false);
    }

    /**
     * Background task created by openBookReaderWithPassword. It takes the downloaded archive as
     * its single parameter, extracts it through extractBook while a progress dialog is up, then
     * opens the matching reader or hands media to the activity. The activity must implement
     * PlayableReadyListener, or the constructor's cast throws ClassCastException.
     */
    private class BookOpenTask extends AsyncTask {
        FragmentActivity activity;
        long bookId;
        String title;
        String thumbnailUrl;
        String extension;
        int readerMode;
        String password;
        ArrayList<Author> authors;
        String contentUrl;
        String sourceId;
        ProgressDialogFragment progressDialog;
        File bookFile;
        private PlayableReadyListener listener;

        BookOpenTask(FragmentActivity activity,
                     long bookId,
                     String title,
                     String thumbnailUrl,
                     String extension,
                     int readerMode,
                     String password,
                     ArrayList<Author> authors,
                     String contentUrl,
                     String sourceId) {
            this.activity = activity;
            this.bookId = bookId;
            this.title = title;
            this.thumbnailUrl = thumbnailUrl;
            this.contentUrl = contentUrl;
            this.extension = extension;
            this.readerMode = readerMode;
            this.password = password;
            this.authors = authors;
            this.sourceId = sourceId;
            this.listener = (PlayableReadyListener) activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the File passed to execute.
            bookFile = (File) params[0];
            // Runs off the main thread; extractBook reports failures itself and returns null for
            // them.
            return extractBook(activity, bookFile, readerMode, password, extension);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The message switches to the video or audio text by extension suffix; anything else,
            // epub and pdf included, shows the book text.
            int messageId = mam.reader.ijakarta.R.string.prepare_book;
            if (extension.endsWith("mp4")) {
                messageId = mam.reader.ijakarta.R.string.prepare_video;
            } else if (extension.endsWith("mp3")) {
                messageId = mam.reader.ijakarta.R.string.prepare_audio;
            }
            progressDialog = ProgressDialogFragment.newInstance(getResources().getString(messageId));
            progressDialog.show(activity.getSupportFragmentManager(), "prepare-book");
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String path = (String) o;
            // Dismissed only while the activity is alive, since dismissing a dialog fragment over
            // a finishing activity can throw.
            if (progressDialog != null) {
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }
            Intent intent = null;
            if (extension.endsWith("epub")) {
                // A null path means extraction failed and the error was already shown, so nothing
                // opens.
                if (path == null) {
                    return;
                }
                intent = new Intent(activity, EPubReaderAct.class);
                intent.putExtra("content_title", title);
                intent.putExtra("content_url", contentUrl);
                intent.putExtra("result", path);
                // The reader receives a BookItem that holds only the book id.
                BookItem bookItem = new BookItem();
                Book book = new Book();
                book.setId(bookId);
                bookItem.setBook(book);
                intent.putExtra("book", bookItem);
            } else if (extension.endsWith("mp4")) {
                if (path == null) {
                    return;
                }
                // Video and audio are not opened here; the activity receives the path of the
                // extracted file instead.
                listener.onReady(path);
                return;
            } else if (extension.endsWith("mp3")) {
                if (path == null) {
                    return;
                }
                listener.onReady(path);
                return;
            } else {
                // Any extension other than epub, mp4 or mp3 is treated as a PDF.
                intent = new Intent(activity, PDFReaderAct.class);
                if (path == null) {
                    return;
                }
                File pdfFile = new File(path);
                // If the file at the returned path has disappeared, the task also stops without a
                // message.
                if (!pdfFile.exists()) {
                    return;
                }
                intent.putExtra("bookId", bookId);
                intent.putExtra("PDFPath", path);
                // The PDF's own password is hashed with SHA-1 for reader mode 1 and SHA-256
                // otherwise, while extractBook opened a pdf archive with SHA-1 in every mode.
                intent.putExtra("PDFPswd", HashUtil.hash(readerMode == 1 ? "SHA-1" : "SHA-256", password));
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Follows BookOpenTask step for step, without the sourceId; openBookReader creates it.
     */
    private class BookOpenSimpleTask extends AsyncTask {
        FragmentActivity activity;
        long bookId;
        String title;
        String thumbnailUrl;
        String extension;
        int readerMode;
        String password;
        ArrayList<Author> authors;
        String contentUrl;
        ProgressDialogFragment progressDialog;
        File bookFile;
        private PlayableReadyListener listener;

        BookOpenSimpleTask(FragmentActivity activity,
                           long bookId,
                           String title,
                           String thumbnailUrl,
                           String extension,
                           int readerMode,
                           String password,
                           ArrayList<Author> authors,
                           String contentUrl) {
            this.activity = activity;
            this.bookId = bookId;
            this.title = title;
            this.thumbnailUrl = thumbnailUrl;
            this.contentUrl = contentUrl;
            this.extension = extension;
            this.readerMode = readerMode;
            this.password = password;
            this.authors = authors;
            this.listener = (PlayableReadyListener) activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] is the File that openBookReader passes to execute.
            bookFile = (File) params[0];
            return extractBook(activity, bookFile, readerMode, password, extension);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int messageId = mam.reader.ijakarta.R.string.prepare_book;
            if (extension.endsWith("mp4")) {
                messageId = mam.reader.ijakarta.R.string.prepare_video;
            } else if (extension.endsWith("mp3")) {
                messageId = mam.reader.ijakarta.R.string.prepare_audio;
            }
            progressDialog = ProgressDialogFragment.newInstance(getResources().getString(messageId));
            progressDialog.show(activity.getSupportFragmentManager(), "prepare-book");
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String path = (String) o;
            if (progressDialog != null) {
                if (!activity.isFinishing()) {
                    progressDialog.dismiss();
                }
            }
            Intent intent = null;
            if (extension.endsWith("epub")) {
                if (path == null) {
                    return;
                }
                intent = new Intent(activity, EPubReaderAct.class);
                intent.putExtra("content_title", title);
                intent.putExtra("content_url", contentUrl);
                intent.putExtra("result", path);
                BookItem bookItem = new BookItem();
                Book book = new Book();
                book.setId(bookId);
                bookItem.setBook(book);
                intent.putExtra("book", bookItem);
            } else if (extension.endsWith("mp4")) {
                if (path == null) {
                    return;
                }
                listener.onReady(path);
                return;
            } else if (extension.endsWith("mp3")) {
                if (path == null) {
                    return;
                }
                listener.onReady(path);
                return;
            } else {
                intent = new Intent(activity, PDFReaderAct.class);
                if (path == null) {
                    return;
                }
                File pdfFile = new File(path);
                if (!pdfFile.exists()) {
                    return;
                }
                intent.putExtra("bookId", bookId);
                intent.putExtra("PDFPath", path);
                // Same hashing rule as BookOpenTask: SHA-1 for reader mode 1, SHA-256 for every
                // other mode.
                intent.putExtra("PDFPswd", HashUtil.hash(readerMode == 1 ? "SHA-1" : "SHA-256", password));
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Implemented by activities that start the book tasks; onReady is called on the main thread
     * from onPostExecute with the absolute path of the extracted mp4 or mp3 in private storage.
     */
    public interface PlayableReadyListener {
        void onReady(String path);
    }
}
