/*
 * Lets the user create a new ePustaka or edit an existing one, chosen by the "edit" extra read in
 * onCreate. In edit mode the form is filled from the ELibrary parcelable and the logo area is
 * shown. A new logo comes from the camera or gallery, is downsampled, cropped square, encoded as
 * Base64 PNG and handed to SaveLogoService. That service's "mam.reader.ijakarta.save_logo"
 * broadcast reaches SaveLogoReceiver while the activity is resumed. Saving posts name,
 * description, type and language as JSON through the app's Volley queue, to the edit endpoint in
 * edit mode and the add endpoint otherwise.
 */
package mam.reader.ilibrary.epustaka;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.api.ApiEndpoints.ResponseKeys;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.SucceedCallbackDialogFragment;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.service.SaveLogoService;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateEpustaka extends FragmentActivity
	implements CompoundButton.OnCheckedChangeListener, SucceedCreateDialog.CreateSucceedListener,
	SucceedCallbackDialogFragment.OnSucceedCloseListener{
	
	AksaramayaApp app;
	FragmentActivity activity;
	FrameLayout container;
	
	/**
	 * Request codes that onActivityResult matches to accept camera and gallery results; once an
	 * image URI is found, both are handled the same way.
	 */
	static int REQUEST_IMAGE_CAPTURE = 0x1;
	static int REQUEST_GET_CONTENT = 0x2;
	
	ImageView logoView;
	BootstrapEditText nameInput;
	BootstrapEditText descriptionInput;
	Switch privateSwitch;
	MocoButton saveButton;
	Bitmap logoBitmap;
	/**
	 * Sent as "jenis": 1 while the private switch is off, 0 while it is on.
	 */
	int libraryType = 1;
	View logoContainerView;
	boolean editMode;
	ELibrary library;
	/**
	 * Set only in edit mode from the parcelable. In create mode it stays 0, so no "library_id"
	 * goes to the server and uploadLogo sends 0.
	 */
	int libraryId;
	ProgressBar logoProgress;
	/**
	 * Longest side in pixels that decodeSampledBitmap divides by when choosing a sample size.
	 */
	int maxLogoSize=250;
	
	MocoTextView titleView;
	
	/**
	 * Content URI created by takePhoto for the camera to write into; onActivityResult falls back
	 * to it when the result intent carries no URI.
	 */
	Uri photoUri;
	//	receiver
	SaveLogoReceiver saveLogoReceiver;
	
	/**
	 * Reacts to the "succeed" extra of the save-logo broadcast. Success shows the already-cropped
	 * logoBitmap and sets RESULT_OK; failure shows the upload placeholder and sets
	 * RESULT_CANCELED. The progress bar is hidden in both cases.
	 */
	class SaveLogoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			app.logDebug(this, "Action : " + action);
			if (action.equalsIgnoreCase("mam.reader.ijakarta.save_logo")) {
				boolean succeed = intent.getBooleanExtra("succeed", false);
				if (succeed) {
					logoView.setImageBitmap(logoBitmap);
					activity.setResult(Activity.RESULT_OK);
				}
				else {
					logoView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ava_upload_image));
					activity.setResult(Activity.RESULT_CANCELED);
				}
				logoProgress.setVisibility(View.GONE);
			}
			
		}
		
	}
	
	/**
	 * Floors the scale factor and keeps only its highest set bit, giving a power of two for
	 * inSampleSize. 4.0 gives 4 and 3.0 gives 2; anything below 1 gives 0, which becomes 1,
	 * meaning no downsampling.
	 */
	private static int calculateSampleSize(double scaleFactor) {
		double currentInSampleSize = Math.floor(scaleFactor);
		int inSampleSize =  Integer.highestOneBit((int)currentInSampleSize);
		return inSampleSize==0 ? 1 : inSampleSize;
	}
	
	private void showImageSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setItems(new String[] {getResources().getString(R.string.get_photo), getResources().getString(R.string.select_from_gallery)},
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==0) {
							// The camera path proceeds only when hasPermission returns true for the
							// write-storage permission.
							if ( !app.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) return;
							takePhoto();
						}
						else {
							pickFromGallery();
						}
					}
				});
		builder.create().show();
	}
	
	/**
	 * Reads the image twice through the content resolver: first with inJustDecodeBounds to learn
	 * its size without allocating pixels, then with the computed inSampleSize. It returns null
	 * when the bounds stay -1, meaning the stream could not be decoded as an image.
	 */
	public Bitmap decodeSampledBitmap(Uri photoUri) throws IOException {
		InputStream inputStream = getContentResolver().openInputStream(photoUri);
		//	first we decode image dimmension
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(inputStream, null, options);
		inputStream.close();
		
		if (options.outWidth == -1 || options.outHeight == -1) {
			return null;
		}
		//	find our biggest dimmension
		int originalSize = (options.outHeight > options.outWidth) ? options.outHeight :options.outWidth;
		// originalSize / maxLogoSize is integer division. A 1000-pixel side gives 4 and sample
		// size 4 (250 px), while a 900-pixel side gives 3 and sample size 2 (450 px), so the
		// result can stay above maxLogoSize.
		double ratio = (originalSize > maxLogoSize) ? originalSize / maxLogoSize : 1.0;
		//	decode again using inSampleSize option
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inSampleSize = calculateSampleSize(ratio);
		options2.inDither = true;
		options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream inputStream2 = getContentResolver().openInputStream(photoUri);
		Bitmap sampledBitmap = BitmapFactory.decodeStream(inputStream2, null, options2);
		inputStream2.close();
		return sampledBitmap;
		
	}
	
	/**
	 * PNG is lossless, so the quality value of 100 has no effect. Base64.DEFAULT inserts line
	 * breaks into the encoded text.
	 */
	public String encodeBitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream);
		byte[] byteData = outputStream.toByteArray();
		return Base64.encodeToString(byteData, Base64.DEFAULT);
	}
	
	// request params as they are logged, without the access token
	private String paramsForLog(JSONObject params) {
		// The copy is built by reparsing the string, so removing access_token leaves the request
		// params untouched; a parse error logs an empty string.
		try {
			JSONObject loggedParams = new JSONObject(params.toString());
			loggedParams.remove("access_token");
			return loggedParams.toString();
		} catch (JSONException e) {
			return "";
		}
	}
	
	/**
	 * Sends the edited fields to the edit endpoint. The save button shows the saving text until
	 * either listener resets it.
	 */
	void updateEpustaka() {
		saveButton.setText(getResources().getString(R.string.saving));
    	String name = nameInput.getText().toString();
    	String about = descriptionInput.getText().toString();
    	JSONObject params = new JSONObject();
    	try {
			params.put("access_token", app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
			if (libraryId != 0) params.put("library_id", libraryId);
			if (name != null) params.put("name", name);
			if (about != null) params.put("about", about);
			params.put("jenis", libraryType);
			// The language value comes from a string resource, so it follows the resource locale
			// in use.
			params.put("language", getResources().getString(R.string.language_param));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				saveButton.setText(getResources().getString(R.string.save));
				//	decode response
				try {
					JSONObject meta = response.getJSONObject(ResponseKeys.metaKey);
					int status = meta.getInt(ResponseKeys.codeKey);
					// Success is decided by the code inside the "meta" object rather than the HTTP
					// status. A missing meta or code lands in the JSONException branch and is only
					// logged.
					if (status == ResponseKeys.statusOk) {
						app.logDebug(this, "Success");
						app.showSucceedAlert(activity, getResources().getString(R.string.succes), getResources().getString(R.string.data_has_been_saved));
					}
					else {
						//	show error
						app.showLongToast(meta.getString(ResponseKeys.errorMessageKey));
					}
				} catch (JSONException e) {
					app.logDebug(this, "Error : " + e.getMessage());
				}
			}};

    	// A network or HTTP error only restores the button text; no message is shown.
    	Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				saveButton.setText(getResources().getString(R.string.save));			
			}
		};
		
		
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.editEpustakaUrl, params, successListener, errorListener);
		request.setTag("edit-epustaka");
		app.logDebug(this, request.getUrl());
		app.logDebug(this, paramsForLog(params));
		app.getRequestQueue().add(request);    	    	
	}
	
	/**
	 * Builds the same request as updateEpustaka but sends it to the add endpoint, with a different
	 * tag and never a library_id.
	 */
	void createEpustaka() {
		saveButton.setText(getResources().getString(R.string.saving));
    	String name = nameInput.getText().toString();
    	String about = descriptionInput.getText().toString();
    	JSONObject params = new JSONObject();
    	try {
			params.put("access_token", app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
			if (name != null) params.put("name", name);
			if (about != null) params.put("about", about);
			params.put("jenis", libraryType);
			params.put("language", getResources().getString(R.string.language_param));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				saveButton.setText(getResources().getString(R.string.save));
				//	decode response
				try {
					JSONObject meta = response.getJSONObject(ResponseKeys.metaKey);
					int status = meta.getInt(ResponseKeys.codeKey);
					if (status == ResponseKeys.statusOk) {
						app.logDebug(this, "Success");
						app.showSucceedAlert(activity, getResources().getString(R.string.succes), getResources().getString(R.string.data_has_been_saved));
					}
					else {
						//	show error
						app.showLongToast(meta.getString(ResponseKeys.errorMessageKey));
					}
				} catch (JSONException e) {
					app.logDebug(this, "Error : " + e.getMessage());
				}
			}};

    	Response.ErrorListener errorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				saveButton.setText(getResources().getString(R.string.save));			
			}
		};
		
		
		JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.addEpustakaUrl, params, successListener, errorListener);
		request.setTag("save-epustaka");
		app.logDebug(this, request.getUrl());
		app.logDebug(this, paramsForLog(params));
		app.getRequestQueue().add(request);    	    	
	}
	
	//	back button
	public void back(View v) {
		finish();
	}
	
	public void takePhoto() {
		//	create file first
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		photoUri =getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	}
	public void changeLogo(View v) {
		showImageSourceDialog();
	}
	
	void pickFromGallery() {
		Intent getContentIntent = new Intent();
		getContentIntent.setType("image/*");
		getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
		getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(getContentIntent, REQUEST_GET_CONTENT);
		
	}

	@Override
	public void onCloseClicked() {
		// Both branches report RESULT_OK. Edit mode closes at once, while create mode first shows
		// SucceedCreateDialog, and onSucceedConfirmed then finishes.
		if (editMode) {
			setResult(Activity.RESULT_OK);
			finish();
		}
		else {
			setResult(Activity.RESULT_OK);
			new SucceedCreateDialog().show(getFragmentManager(), "success-create");
		}
	}
	
	/**
	 * Runs after every successful pick with whatever libraryId onCreate loaded; the outcome
	 * arrives later through SaveLogoReceiver.
	 */
	void uploadLogo() {
		app.logDebug(this, "Lbry id : " + libraryId);
		logoProgress.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, SaveLogoService.class);
		intent.putExtra("base64String", encodeBitmapToBase64(logoBitmap));
		intent.putExtra("library_id", libraryId);
		startService(intent);
	}

	@Override
	public void onSucceedConfirmed() {
		finish();
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is passed on for any request, including cancelled picks, before the
		// image handling below.
		setResult(resultCode);
		if ((requestCode ==REQUEST_GET_CONTENT || requestCode == REQUEST_IMAGE_CAPTURE) && 
				resultCode == Activity.RESULT_OK) {
			try {
				// Gallery results carry the image URI in the intent. Camera results may not, so
				// the photoUri created in takePhoto is used instead.
				if (data != null && data.getData() != null) {
					logoBitmap = decodeSampledBitmap(data.getData());
				}
				else if (photoUri != null) {
					logoBitmap = decodeSampledBitmap(photoUri);
				} else {
					app.showLongToast(getResources().getString(R.string.failed_edite_photo));
					return;
				}
				if (logoBitmap == null) {
					app.showLongToast(getResources().getString(R.string.failed_edite_photo));
					return;
				}
				//	set to imageview
				int dim = logoBitmap.getWidth() < logoBitmap.getHeight() ? logoBitmap.getWidth() : logoBitmap.getHeight();
				logoBitmap = ThumbnailUtils.extractThumbnail(logoBitmap,dim,dim);
				logoView.setImageBitmap(logoBitmap);
				uploadLogo();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		libraryType = isChecked ? 0 : 1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		activity = this;
		super.onCreate(savedInstanceState);
		
		container = new FrameLayout(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.create_epustaka, null);
		container.addView(layout);
		setContentView(container);		
		// getExtras() is read without a null check, so the starting intent must carry an extras
		// bundle.
		editMode = getIntent().getExtras().getBoolean("edit");
		//	load layout
		logoView = (ImageView) layout.findViewById(R.id.create_epustaka_ivLogo);
		nameInput = (BootstrapEditText) layout.findViewById(R.id.create_epustaka_etPustakaName);
		descriptionInput = (BootstrapEditText) layout.findViewById(R.id.create_epustaka_etDescription);
		privateSwitch = (Switch) layout.findViewById(R.id.create_epustaka_scChangePrivate);
		// The listener is attached before edit mode calls setChecked, so a "Private" library sets
		// libraryType to 0 through onCheckedChanged. setChecked(false) on the already-off switch
		// fires nothing and leaves the default of 1.
		privateSwitch.setOnCheckedChangeListener(this);
		saveButton = (MocoButton) layout.findViewById(R.id.create_epustaka_btnSave);
		logoProgress = (ProgressBar) layout.findViewById(R.id.create_epustaka_progressLogo);
		logoContainerView = findViewById(R.id.create_epustaka_vLogo);
		titleView = (MocoTextView) findViewById(R.id.create_epustaka_tvTitle);
		
		
		if (editMode) {
			titleView.setText("Edit ePustaka");
			library = getIntent().getExtras().getParcelable("elibrary");
			libraryId = library.getLibrary().getId();
			app.logDebug(this, "Library id : " + libraryId);
			//	set variable
			nameInput.setText(library.getLibrary().getName());
			descriptionInput.setText(library.getLibrary().getAbout());
			// Jenis is compared case-insensitively; anything but "Private" leaves the switch
			// off, which means public.
			if (library.getLibrary().getJenis().equalsIgnoreCase("Private"))
				privateSwitch.setChecked(true);
			else
				privateSwitch.setChecked(false);
			app.logDebug(this, "Jenis : " + library.getLibrary().getJenis());
			if (library.getLibrary().getImage() != null && library.getLibrary().getImage().length() > 0) {
				// The remote logo is loaded only when the image string is non-empty; otherwise the
				// layout's default image stays.
				app.getImageLoader().displayImage(library.getLibrary().getImage(), logoView, app.getDefaultOptions(AksaramayaApp.epustakaType), app.getImageDownloader());
			}
			logoContainerView.setVisibility(View.VISIBLE);
		}
		else {
			logoContainerView.setVisibility(View.GONE);

		}
		
		
		// The receiver is created here but registered only in onResume and unregistered in
		// onPause, so save-logo results that arrive while the activity is paused are not received.
		saveLogoReceiver = new SaveLogoReceiver();
		app.logDebug(this, app.getBaseUrl() + ApiEndpoints.addEpustakaUrl);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(saveLogoReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("mam.reader.ijakarta.save_logo");
		registerReceiver(saveLogoReceiver, filter);
	}
	
	//	click save
    public void save(View v) {
    	if (editMode) {
    		updateEpustaka();
    	}
    	else {
    		createEpustaka();
    	}
    }
}
