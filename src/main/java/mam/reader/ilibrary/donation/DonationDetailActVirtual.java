/*
 * Shows the details of one virtual-account donation and lets the donor upload a photo as proof of
 * transfer. onCreate reads the order ID, total and donation ID from the launching Intent and fills
 * the header. It then posts the order ID to the detail endpoint, whose response sets the bank,
 * account number, tutorials, payment status and the list of donated books. Tapping the upload
 * control sends a broadcast that the activity receives only between onResume and onPause, and that
 * broadcast opens a camera-or-gallery picker. The chosen image returns in onActivityResult, where
 * it is downsampled, cropped to a square and encoded as Base64 PNG, then UploadProofTask posts it
 * and closes the screen when the server reports success.
 */
package mam.reader.ilibrary.donation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationPaymentResult;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationDetailActVirtual extends FragmentActivity implements View.OnClickListener, DonationBookAdapter.DonationBookActionListener {

	/**
	 * Application object, assigned in onCreate; it supplies the access token, base URL, request
	 * queue, image loader, logging and toasts used throughout.
	 */
	AksaramayaApp app;

	/**
	 * Same object as this, assigned in onCreate before initViews, which passes it to the book
	 * adapter; it is also the Context given to ApiResponse.
	 */
	Activity activity;

	/**
	 * Request code for the camera Intent; onActivityResult handles it exactly like
	 * REQUEST_GALLERY.
	 */
	static int REQUEST_CAPTURE = 1;

	static int REQUEST_GALLERY = 2;

	MocoTextView totalPaymentText;
	MocoTextView vaNumberText;
	MocoTextView transactionIdText;
	MocoTextView bankNameText;
	MocoTextView descriptionText;
	MocoTextView atmTutorialText;
	MocoTextView ibankingTutorialText;
	MocoTextView mbankingTutorialText;

	ImageView bankIconView;

	View atmLayout;
	View ibankingLayout;
	View mbankingLayout;

	View contactAdminButton;

	View inProcessLayout, verifiedLayout;

	ImageView atmExpandIcon, ibankingExpandIcon, mbankingExpandIcon;

	/**
	 * Expanded state of each tutorial section; all start false, so the first tap on a section
	 * expands it.
	 */
	boolean atmExpanded, ibankingExpanded, mbankingExpanded;

	MocoTextView instructionText;
	MocoTextView statusText;
	MocoTextView totalPaymentText2;
	MocoTextView transactionIdText2;

	ListView booksListView;
	DonationBookAdapter booksAdapter;

	/**
	 * Image chosen as proof, first downsampled by loadScaledBitmap and then replaced by its centre
	 * square before upload.
	 */
	Bitmap proofBitmap;
	/**
	 * Bound in pixels used to choose the sample size. The ratio is truncated and then rounded down
	 * to a power of two, so the decoded longer side can stay above it: a 999-pixel side gives
	 * 999/250 = 3, then sample 2, which decodes to about 500 pixels.
	 */
	int maxImageSize = 250;

	/**
	 * Base64 text of the proof image; uploadProof sets it before starting UploadProofTask, whose
	 * doInBackground reads this field rather than its argument.
	 */
	public String proofImageBase64;

	View contactAdminList;

	/**
	 * MediaStore Uri created by openCamera for the camera to write into; onActivityResult falls
	 * back to it when the result Intent carries no data Uri.
	 */
	Uri photoUri;

	final Context context = this;

	/**
	 * Donation ID from the launching Intent, sent as the id_donation query parameter of the
	 * upload.
	 */
	int donationId;

	// Largest power of two not above the given ratio, at least 1
	private static int calculateSampleSize(double maxSize) {

		// Example: a ratio of 3.0 floors to 3, whose highest one bit is 2; a ratio under 1 floors
		// to 0, which the check below turns into 1.
		int initialSize = (int) Math.floor(maxSize);
		int sizeInPowerOfTwo = Integer.highestOneBit(initialSize);

		if (sizeInPowerOfTwo == 0) {
			sizeInPowerOfTwo = 1;
		}

		return sizeInPowerOfTwo;
	}

	final void showImagePicker() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Item order matters: onClick treats index 0 as the camera and any other index as the
		// gallery.
		builder.setItems(new String[] { "Ambil Foto", "Pilih dari Galeri" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// The camera opens only when app.hasPermission returns true for the storage
					// permission. Otherwise the choice does nothing.
					if (app.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						openCamera();
					}
				} else
					openGallery();
			}
		});
		builder.create().show();
	}

	/**
	 * Decodes in two passes: the first reads only the image size, and the second decodes with a
	 * sample size chosen from that size. Returns null when the size cannot be read; stream errors
	 * propagate as IOException.
	 */
	public Bitmap loadScaledBitmap(Uri sourceFileUri) throws IOException {

		InputStream in;

		in = getContentResolver().openInputStream(sourceFileUri);

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		o.inDither = true;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
		// allocated; the stream is consumed, so a new one is opened for the second pass.
		BitmapFactory.decodeStream(in, null, o);

		in.close();

		// A dimension of -1 means the data could not be decoded as an image, which leads to the
		// null return.
		if (o.outWidth != -1 && o.outHeight != -1) {

			int largestDimension = o.outHeight > o.outWidth ? o.outHeight : o.outWidth;

			// Integer division feeds calculateSampleSize: a 1000 x 750 photo gives 1000/250 = 4,
			// sample 4, about 250 x 188; a 600 x 400 one gives 2, about 300 x 200; sides up to 250
			// keep ratio 1.0.
			double sampleRatio = largestDimension > maxImageSize ? largestDimension / maxImageSize : 1.0;

			// Decode bitmap with inSampleSize set
			o = new BitmapFactory.Options();
			o.inSampleSize = calculateSampleSize(sampleRatio);
			o.inDither = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;

			in = getContentResolver().openInputStream(sourceFileUri);
			Bitmap resizedBitmap = BitmapFactory.decodeStream(in, null, o);
			in.close();

			return resizedBitmap;
		}

		return null;
	}

	public String encodeBitmapToBase64(Bitmap bitmap) {

		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect; the bytes are then
		// Base64-encoded with the DEFAULT flags.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);

		byte[] b = byteArrayBitmapStream.toByteArray();

		return Base64.encodeToString(b, Base64.DEFAULT);

	}

	/**
	 * Inflates the list header, looks up the header and screen views, and registers this activity
	 * as click listener for the three tutorial sections and the contact button. It must run after
	 * setContentView and after activity is assigned.
	 */
	void initViews() {

		View headerView = LayoutInflater.from(this).inflate(R.layout.donation_detail_header_virtual, null);

		booksListView = (ListView) findViewById(R.id.donation_detail_virtual_lvBooks);
		// The header is added before setAdapter, as older ListView versions require.
		booksListView.addHeaderView(headerView);
		booksAdapter = new DonationBookAdapter(activity, R.layout.donation_book_adapter_4);
		booksListView.setAdapter(booksAdapter);

		transactionIdText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvTransactionId);
		totalPaymentText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvTotalBayar);

		bankNameText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvBankName);

		bankIconView = (ImageView) findViewById(R.id.donation_detail_header_virtual_ivBankIcon);

		vaNumberText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvNoVA);

		descriptionText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvDescription);

		atmLayout = findViewById(R.id.donation_detail_header_virtual_vAtm);
		ibankingLayout = findViewById(R.id.donation_detail_header_virtual_vIbanking);
		mbankingLayout = findViewById(R.id.donation_detail_header_virtual_vMbanking);

		atmExpandIcon = (ImageView) findViewById(R.id.donation_detail_header_virtual_ivAtmExpand);
		ibankingExpandIcon = (ImageView) findViewById(R.id.donation_detail_header_virtual_ivIbankingExpand);
		mbankingExpandIcon = (ImageView) findViewById(R.id.donation_detail_header_virtual_ivMbankingExpand);

		atmTutorialText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvAtmTutorial);
		ibankingTutorialText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvIbankingTutorial);
		mbankingTutorialText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvMbankingTutorial);

		atmLayout.setOnClickListener(this);
		ibankingLayout.setOnClickListener(this);
		mbankingLayout.setOnClickListener(this);

		inProcessLayout = findViewById(R.id.donation_detail_header_virtual_vDalamProses);
		verifiedLayout = findViewById(R.id.donation_detail_header_virtual_vTerverifikasi);
		instructionText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvInstruksi);
		statusText = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvStatusPembayaran);
		transactionIdText2 = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvTransactionId2);
		totalPaymentText2 = (MocoTextView) findViewById(R.id.donation_detail_header_virtual_tvTotalBayar2);

		contactAdminList = findViewById(R.id.donation_detail_virtual_lvKontakAdmin);
		contactAdminButton = findViewById(R.id.donation_detail_virtual_btnKontakAdmin);
		contactAdminButton.setOnClickListener(this);
	}

	/**
	 * Posts the access token, order ID and language to the donation detail endpoint through the
	 * Volley queue; the listener runs on the main thread and fills the header and book list.
	 * orderId must already be set, as onCreate does.
	 */
	void checkPaymentStatus() {

		JSONObject data = new JSONObject();
		try {
			data.put("access_token", app.getAccessToken());
			data.put("order_id", this.orderId);
			app.logDebug(this, "Order ID : " + this.orderId);
			data.put("language", getResources().getString(R.string.language_param));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {
				app.logDebug(this, response.toString());

				ApiResponse apiReponse = new ApiResponse(activity, response);

				// Other codes and request errors leave the screen as inflated; the error listener
				// only shows a message.
				if (apiReponse.getCode() == 200) {

					try {
						// Payment fields and the book list are parsed in separate try blocks, so a
						// failure in one still lets the other fill its part.
						JSONObject paymentObject = apiReponse.getDataObject().getJSONObject("Payment_result");
						paymentResult = DonationPaymentResult.fromJson(paymentObject);

						app.logDebug(this, "Kode Status : " + paymentResult.getPaymentStatusCode());
						app.logDebug(this, "Amount : " + paymentResult.getAmount());
						// The status code is compared with AksaramayaApp.defaultTab and
						// AksaramayaApp.tabCount: the first match shows the in-process layout and
						// contact list, and the second shows the verified layout. Any other code
						// leaves both layouts as inflated.
						if (paymentResult.getPaymentStatusCode() == AksaramayaApp.defaultTab) {
							statusText.setText(getResources().getString(R.string.in_the_process));
							verifiedLayout.setVisibility(View.GONE);
							inProcessLayout.setVisibility(View.VISIBLE);
							contactAdminList.setVisibility(View.VISIBLE);
							statusText.setTextColor(getResources().getColor(R.color.base_color));
						}
						if (paymentResult.getPaymentStatusCode() == AksaramayaApp.tabCount) {
							statusText.setText(getResources().getString(R.string.verified));
							verifiedLayout.setVisibility(View.VISIBLE);
							inProcessLayout.setVisibility(View.GONE);
							contactAdminList.setVisibility(View.GONE);
							statusText.setTextColor(getResources().getColor(R.color.dark_light_blue));
							instructionText.setText(getResources().getString(R.string.your_payment_has_been_received));
						}

						bankNameText.setText(paymentResult.getBankName());

						app.getImageLoader().displayImage(paymentResult.getLogo(), bankIconView, app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

						vaNumberText.setText(paymentResult.getBankVacctNo());
						descriptionText.setText(paymentResult.getDescription());
						// Html.fromHtml renders the tutorial markup returned by the server.
						atmTutorialText.setText(Html.fromHtml(paymentResult.getTutorial().getAtm()));
						ibankingTutorialText.setText(Html.fromHtml(paymentResult.getTutorial().getIbanking()));
						mbankingTutorialText.setText(Html.fromHtml(paymentResult.getTutorial().getMbanking()));

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					try {

						JSONArray donationsList = apiReponse.getDataObject().getJSONArray("Donations_list");

						if (donationsList.length() > 0) {

							for (int i = 0; i < donationsList.length(); i++) {
								booksAdapter.add(DonationBook.fromJson(donationsList.getJSONObject(i)));
							}

						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(final VolleyError response) {
				app.showToast("Gagal memuat data donasi");
			}
		};

		// Method 1 is Volley's POST, and the JSON object becomes the request body.
		JsonObjectRequest postRequest = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.detailDonationConfirmationUrl, data, responseListener, errorListener);

		app.logDebug(this, postRequest.getUrl());
		// The access token is masked before logging
		String loggedData = data.toString();
		if (data.has("access_token")) {
			loggedData = loggedData.replace(JSONObject.quote(data.optString("access_token")), "\"***\"");
		}
		app.logDebug(this, loggedData);

		app.getRequestQueue().add(postRequest);
	}

	@Override
	public void onDelete(DonationBook book) {

	}

	@Override
	public void onEdit(DonationBook book) {

	}

	public void back(View view) {
		finish();
	}

	int total;

	/**
	 * Inserts an empty MediaStore image entry titled IMG_ plus a yyyyMMdd_HHmmss timestamp, then
	 * asks the camera to write the photo to that Uri, so the result is read back from photoUri.
	 */
	public void openCamera() {

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, imageFileName);
		photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(cameraIntent, REQUEST_CAPTURE);
	}

	/**
	 * Lets the user pick any openable image; the chosen Uri returns as the result's data.
	 */
	void openGallery() {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(intent, REQUEST_GALLERY);
	}

	/**
	 * Encodes proofBitmap into proofImageBase64 first, because UploadProofTask reads that field,
	 * and then starts the upload on a background thread.
	 */
	void uploadProof() {
		proofImageBase64 = encodeBitmapToBase64(proofBitmap);
		new UploadProofTask().execute(proofImageBase64);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and other request codes are ignored.
		if ((requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAPTURE) && resultCode == Activity.RESULT_OK) {

			try {
				// A gallery result carries its Uri in data; a camera result may not, and then the
				// Uri made by openCamera is read.
				if (data != null && data.getData() != null) {
					proofBitmap = loadScaledBitmap(data.getData());
				} else {
					if (photoUri != null)
						proofBitmap = loadScaledBitmap(photoUri);
					else {
						app.showLongToast("Gagal, coba ubah foto dengan cara lain");
						return;
					}
				}

				if (proofBitmap == null) {
					app.showLongToast("Gagal, coba ubah foto dengan cara lain");
					return;
				}

				// Keeps the centre square of the smaller side; for example, 300 x 200 becomes 200
				// x 200.
				int dim = proofBitmap.getWidth() < proofBitmap.getHeight() ? proofBitmap.getWidth() : proofBitmap.getHeight();
				proofBitmap = ThumbnailUtils.extractThumbnail(proofBitmap, dim, dim);

				uploadProof();
			} catch (FileNotFoundException e) {
				// Read errors are printed and reported with a message, so nothing is uploaded.
				e.printStackTrace();
				app.showLongToast("Gagal, coba ubah foto dengan cara lain");
			} catch (IOException e) {
				e.printStackTrace();
				app.showLongToast("Gagal, coba ubah foto dengan cara lain");
			}

		}

	}

	@Override
	public void onClick(View view) {

		if (view == contactAdminButton) {
			// Opens a mail chooser for a fixed address; if starting it throws, a toast is shown
			// instead.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			Uri mailURI = Uri.parse("mailto:" + Uri.encode("admin@library.example"));
			sendIntent.setData(mailURI);

			try {
				startActivity(Intent.createChooser(sendIntent, "Send mail..."));
			} catch (Exception ex) {
				ex.printStackTrace();
				app.showToast("tidak bisa menuju ke email");
			}

		}

		// Each section toggles its own flag and switches the expand/collapse icon together with
		// the tutorial text's visibility.
		if (view == atmLayout) {
			atmExpanded = !atmExpanded;

			if (atmExpanded) {
				atmExpandIcon.setImageResource(R.drawable.collapse);
				atmTutorialText.setVisibility(View.VISIBLE);
			} else {
				atmExpandIcon.setImageResource(R.drawable.expand);
				atmTutorialText.setVisibility(View.GONE);
			}
		}

		if (view == ibankingLayout) {
			ibankingExpanded = !ibankingExpanded;

			if (ibankingExpanded) {
				ibankingExpandIcon.setImageResource(R.drawable.collapse);
				ibankingTutorialText.setVisibility(View.VISIBLE);
			} else {
				ibankingExpandIcon.setImageResource(R.drawable.expand);
				ibankingTutorialText.setVisibility(View.GONE);
			}
		}

		if (view == mbankingLayout) {
			mbankingExpanded = !mbankingExpanded;

			if (mbankingExpanded) {
				mbankingExpandIcon.setImageResource(R.drawable.collapse);
				mbankingTutorialText.setVisibility(View.VISIBLE);
			} else {
				mbankingExpandIcon.setImageResource(R.drawable.expand);
				mbankingTutorialText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Order matters here: setContentView and the activity assignment come before initViews, and
	 * the Intent extras come before checkPaymentStatus. The launching Intent must carry extras; a
	 * missing int key reads as 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.donation_detail_virtual);

		app = (AksaramayaApp) getApplication();

		activity = this;

		initViews();

		orderId = getIntent().getExtras().getString("Order_ID");
		total = getIntent().getExtras().getInt("total");
		donationId = getIntent().getExtras().getInt("donationId");

		transactionIdText.setText(getResources().getString(R.string.order_id) + " : " + orderId);
		transactionIdText2.setText(getResources().getString(R.string.order_id) + " : " + orderId);
		totalPaymentText.setText(String.valueOf(CurrencyFormatter.format(total)));
		totalPaymentText2.setText(String.valueOf(CurrencyFormatter.format(total)));

		checkPaymentStatus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume, so the receiver is active only while the activity
		// is in the foreground.
		unregisterReceiver(uploadReceiver);
	}

	String orderId;
	DonationPaymentResult paymentResult;

	@Override
	protected void onResume() {
		super.onResume();
		// The action is the package name plus .upload_bukti_transfer, the same string
		// uploadBuktiTransfer sends.
		registerReceiver(uploadReceiver, new IntentFilter(getPackageName() + ".upload_bukti_transfer"));
	}

	// the upload control sends the broadcast that opens the picker
	public void uploadBuktiTransfer(View view) {
		sendBroadcast(new Intent(getPackageName() + ".upload_bukti_transfer"));
	}

	/**
	 * Runs on the main thread when the upload broadcast arrives and opens the picker dialog.
	 */
	final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			showImagePicker();
		}
	};

	/**
	 * Sends the Base64 image to the upload endpoint off the main thread, then acts on the server's
	 * meta code on the main thread.
	 */
	class UploadProofTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			HttpURLConnection connection = null;
			BufferedReader bufferedReader = null;
			try {

				// The token and donation ID go in the query string, and the body is the image
				// written as a data URI.
				URL uploadUrl = new URL(app.getBaseUrl() + ApiEndpoints.uploadConfirmationUrl + "?access_token=" + app.getAccessToken() + "&id_donation=" + donationId);

				// The access token is left out of the log
				app.logDebug(this, app.getBaseUrl() + ApiEndpoints.uploadConfirmationUrl + "?id_donation=" + donationId);
				connection = (HttpURLConnection) uploadUrl.openConnection();
				connection.addRequestProperty("Content-type", "canvas/upload");
				connection.setDoOutput(true);
				OutputStream outputStream = connection.getOutputStream();
				try {
					outputStream.write(("data:image/png;base64," + proofImageBase64).getBytes());
				} finally {
					outputStream.close();
				}
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

				StringBuffer responseText = new StringBuffer();
				String line = "";

				// Reads the whole response into one string before parsing it as JSON.
				while ((line = bufferedReader.readLine()) != null) {
					responseText.append(line);
				}
				String responseString = responseText.toString();
				JSONObject reponseJSON = new JSONObject(responseString);
				// Any exception in this block, from the network through JSON parsing, is caught
				// and leaves resultCode at its default 0.
				resultCode = reponseJSON.getJSONObject(ApiEndpoints.ResponseKeys.metaKey).getInt(ApiEndpoints.ResponseKeys.codeKey);

			} catch (Exception ex) {

			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			// The return value is unused; the outcome travels in resultCode.
			return null;
		}

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs those steps in that
		 * order.
		 */
		int resultCode;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On the OK code the activity finishes; any other code leaves it open.
			if (resultCode == ApiEndpoints.ResponseKeys.statusOk) {
				app.showLongToast("Upload Berhasil");
				finish();
			} else {
				app.showToast("Upload Gagal");
			}

		}
	}

	/**
	 * dialog must be assigned before a click arrives.
	 */
	static class DialogDismissListener implements View.OnClickListener {
		Dialog dialog;

		@Override
		public void onClick(View v) {

			dialog.dismiss();
		}
	}

	/**
	 * Both fields must be assigned before a click; the picker is shown first, then the dialog is
	 * dismissed.
	 */
	static class ImagePickerClickListener implements View.OnClickListener {
		DonationDetailActVirtual activity;

		Dialog dialog;

		@Override
		public void onClick(View v) {

			activity.showImagePicker();

			dialog.dismiss();
		}
	}

}
