/*
 * Holds shared storage paths, broadcast action names and key names used across the app. The File
 * objects only describe paths under a hidden folder in external storage; nothing is created on
 * disk here. All fields are static and not final, so assigning one changes it for every user of
 * the class.
 */
package mam.reader.ilibrary.util;

import android.os.Environment;

import java.io.File;

public class AppConstants
{
	/**
	 * Computed once when the class loads; the trailing slash lets callers append file names
	 * directly.
	 */
	public static String DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ijakarta/datas/";
	public static File dataDir = new File(DATA_DIR);
	public static File imagesDir = new File(dataDir, "images");
	/**
	 * A .nomedia file tells the Android media scanner to skip the images folder.
	 */
	public static File noMediaFile = new File(imagesDir, ".nomedia");
	public static File tempDir = new File(dataDir, "temp");
	
	public static String FACEBOOK_CHECK_DONE_ACTION = "mam.reader.moco.DONE_CHECK_FACEBOOK_ACCOUNT";
	public static String TWITTER_CHECK_DONE_ACTION = "mam.reader.moco.DONE_CHECK_TWITTER_ACCOUNT";
	
	public static String ACCESS_TOKEN_KEY = "access_token";
	public static String CREATED_KEY = "created";
	public static String EXPIRED_KEY = "expired";
	public static String EMAIL_KEY = "email";
	public static String FACEBOOK_USERNAME_KEY = "facebook_username";
	public static String TWITTER_ACCESS_TOKEN_KEY = "twitter_access_token";
	public static String TWITTER_ACCESS_TOKEN_SECRET_KEY = "twitter_access_token_secret";
	public static String TWITTER_USERNAME_KEY = "twitter_username";
	
	public static String clientKey = "YOUR_TWITTER_CONSUMER_KEY";
	public static String clientSecret  = "YOUR_TWITTER_CONSUMER_SECRET";
}
