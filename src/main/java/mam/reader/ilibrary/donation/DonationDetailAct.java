/*
 * Shows one donation order: the launching intent's extras fill the header first, then a POST to
 * the donation detail endpoint overwrites the amounts, sets the payment status views and bank
 * details, and appends the donated books to the list. Uploading a payment proof runs as a chain:
 * the upload control sends a broadcast, and the receiver opens a camera-or-gallery dialog.
 * onActivityResult then decodes a downscaled bitmap and crops it square, and UploadTask posts it
 * as a base64 PNG data URL, finishing the activity when the server's meta code equals statusOk.
 * The receiver exists only between onResume and onPause, so the picker can open only while the
 * activity is in the foreground.
 */
package mam.reader.ilibrary.donation;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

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
import mam.reader.ilibrary.model.donation.DonationOrder;
import mam.reader.ilibrary.model.donation.DonationPaymentResult;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.util.CurrencyFormatter;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationDetailAct extends FragmentActivity implements View.OnClickListener, DonationBookAdapter.DonationBookActionListener{

    /**
     * Longest side, in pixels, that decodeScaled aims for; only a power-of-two sample size is
     * applied, so decoded images can come out larger than this.
     */
    int maxImageSize = 250;
    String orderId;
    /**
     * donationId is read from the extras in both launch modes and becomes the id_donation query
     * parameter of the upload request.
     */
    int donationCost, reward, total, donationId;
    AksaramayaApp app;
    Activity activity;
    MocoTextView tvTransactionId, tvTotalDonation, tvReward, tvTotalPayment, tvBankName, tvBankBranch, tvAccountNumber, 
    tvTransactionId2, tvTotalPayment2, tvPaymentStatus, tvInstruction;
    String accountNumber;

    /**
     * Request codes passed to startActivityForResult so that onActivityResult accepts only results
     * from the camera or gallery launches.
     */
    static int requestCamera = 1, requestGallery = 2;
    View btnContactAdmin, contactAdminLayout, verifiedLayout, inProcessLayout; 
    ImageView bankIconView;

    ListView booksList;
    DonationBookAdapter bookAdapter;
    final Context context = this;
    Bitmap photo;
    /**
     * Content URI inserted by openCamera for the camera to write into; onActivityResult falls back
     * to it when the result intent carries no data URI.
     */
    Uri photoUri;
    ProgressBar progressBar;
    DonationPaymentResult paymentResult;
    DonationOrder donationOrder;

    /**
     * Set by uploadPhoto right before the task starts; UploadTask reads this field for the request
     * body rather than its execute arguments.
     */
    public String encodedImage;
    
    /**
     * Rounds the ratio down to the largest power of two not above it, the steps BitmapFactory
     * honours for inSampleSize: ratio 3 gives 2, ratio 4 gives 4, and anything below 1 floors to 0
     * and becomes 1.
     */
    private static int toSampleSize(double maxImageSize) {
        int sampleSize = Integer.highestOneBit((int) Math.floor(maxImageSize));
        if (sampleSize == 0) {
            sampleSize = 1;
        }
        return sampleSize;
    }

    final void showImagePicker() {
        AlertDialog.Builder option = new AlertDialog.Builder(this);
        String items[] = {"Ambil Foto", "Pilih dari Galeri"};
        option.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the camera only when app.hasPermission reports the storage
                // permission; if it does not, choosing it does nothing here. Any other item opens
                // the gallery.
                if (which == 0){
                    if (app.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        openCamera();
                    }
                } else {
                    openGallery();
                }
            }
        });

        AlertDialog dialog = option.create();

        dialog.show();
    }

    /**
     * Decodes in two passes over the same URI: the first reads only the bounds and the second
     * decodes with a sample size, so the stream is reopened because the first pass consumed it.
     * Returns null when the bounds come back as -1, meaning the content could not be read as an
     * image.
     */
    public Bitmap decodeScaled(Uri uri) throws IOException {
        // Decode image size
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        Bitmap bitmap = null;
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        // The new size we want to scale to
        int imageSize;
        if (options.outHeight > options.outWidth) {
            imageSize = options.outHeight;
        } else {
            imageSize = options.outWidth;
        }

        double ratio;
        // imageSize and maxImageSize are both ints, so the division truncates before widening to
        // double: a 900 px side gives 900/250 = 3, sample size 2 and a 450 px decode, while 1000
        // px gives 4 and a 250 px decode.
        if ( imageSize > maxImageSize) {
            ratio = imageSize / maxImageSize;
        } else {
            ratio = 1;
        }

        // Decode the scaled-down file
        options = new BitmapFactory.Options();
        options.inSampleSize = toSampleSize(ratio);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        in = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality argument 100 has no effect; Base64.DEFAULT also wraps the
     * encoded output with line breaks.
     */
    public String toBase64(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);


    }

    void initViews(){
        View headerView = LayoutInflater.from(this).inflate(R.layout.donation_detail_header, null);
        booksList = (ListView)findViewById(R.id.donation_detail_lvBooks);
        // The header is added before setAdapter, because ListView on older platforms rejects
        // addHeaderView once an adapter is set.
        booksList.addHeaderView(headerView);

        // Uses the activity field, so onCreate must assign it before calling initViews.
        bookAdapter = new DonationBookAdapter(activity, R.layout.donation_book_adapter_4);
        booksList.setAdapter(bookAdapter);

        // Header
        tvTransactionId = (MocoTextView) findViewById(R.id.donation_detail_header_tvTransactionId);
        tvReward = (MocoTextView) findViewById(R.id.donation_detail_header_tvReward);
        tvTotalDonation = (MocoTextView) findViewById(R.id.donation_detail_header_tvTotalBiayaDonasi);
        tvTotalPayment = (MocoTextView) findViewById(R.id.donation_detail_header_tvTotalBayar);
        tvBankName = (MocoTextView) findViewById(R.id.donation_detail_header_tvBankName);
        tvBankBranch = (MocoTextView) findViewById(R.id.donation_detail_header_tvBankBranch);
        bankIconView = (ImageView) findViewById(R.id.donation_detail_header_ivBankIcon);
        tvAccountNumber = (MocoTextView) findViewById(R.id.donation_detail_header_tvNoRek);
        tvInstruction = (MocoTextView)findViewById(R.id.donation_detail_header_tvInstruksi);

        verifiedLayout = findViewById(R.id.donation_detail_header_vTerverifikasi);
        inProcessLayout = findViewById(R.id.donation_detail_header_vDalamProses);

        tvPaymentStatus = (MocoTextView)findViewById(R.id.donation_detail_header_tvStatusPembayaran);
        tvTransactionId2 = (MocoTextView)findViewById(R.id.donation_detail_header_tvTransactionId2);
        tvTotalPayment2 = (MocoTextView)findViewById(R.id.donation_detail_header_tvTotalBayar2);

        btnContactAdmin = findViewById(R.id.donation_detail_btnKontakAdmin);
        btnContactAdmin.setOnClickListener(this);

        contactAdminLayout = findViewById(R.id.donation_detail_lvKontakAdmin);

        progressBar = (ProgressBar) findViewById(R.id.donation_detail_header_progress);
    }

    @Override
    public void onDelete(DonationBook book) {

    }

    /**
     * Server values overwrite the figures onCreate filled in from the intent extras. On a request
     * error only a message is shown.
     */
    void loadOrderDetail(){
        // Request body with the token, order id and language code; a JSONException is only
        // printed, and the request is still sent with whatever fields were put.
        JSONObject hashMap = new JSONObject();
        try {
            app.logDebug(this, "Order ID : "+orderId);
            hashMap.put("access_token", app.getAccessToken());
            hashMap.put("order_id",orderId);
            hashMap.put("language", getResources().getString(R.string.language_param));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.logDebug(this, response.toString());
                ApiResponse apiResponse = new ApiResponse(activity,response);


                // Each of the three sections below parses in its own try block, so a missing
                // "Donations", "Payment_result" or "Donations_list" key skips only that section.
                // For any code other than 200 this listener does nothing further.
                if (apiResponse.getCode() == 200) {
                    try {
                        JSONObject dataObject = apiResponse.getDataObject();
                        JSONObject donationObject = dataObject.getJSONObject("Donations"); 
                        donationOrder = DonationOrder.fromJson(donationObject);
                        app.logDebug(this, "Biaya Donasi : "+donationOrder.getTotalDonationCost());
                        app.logDebug(this, "Reward : "+donationOrder.getReward());
                        app.logDebug(this, "Total Bayar : "+donationOrder.getTotalPayment());
                        tvTotalDonation.setText(CurrencyFormatter.format(donationOrder.getTotalDonationCost()));
                        tvReward.setText(String.valueOf(donationOrder.getReward()));
                        tvTotalPayment.setText(CurrencyFormatter.format(donationOrder.getTotalPayment()));
                        tvTotalPayment2.setText(CurrencyFormatter.format(donationOrder.getTotalPayment()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject dataObject = apiResponse.getDataObject();
                        JSONObject result = dataObject.getJSONObject("Payment_result");
                        paymentResult = DonationPaymentResult.fromJson(result);

                        app.logDebug(this, "Kode Status : "+paymentResult.getPaymentStatusCode());

                        // A payment status code equal to AksaramayaApp.defaultTab shows the
                        // in-process layout and the contact admin area; one equal to tabCount
                        // shows the verified layout and the received-payment instruction; any
                        // other code leaves these views as they were.
                        if (paymentResult.getPaymentStatusCode() == AksaramayaApp.defaultTab){
                            tvPaymentStatus.setText(getResources().getString(R.string.in_the_process));
                            inProcessLayout.setVisibility(View.VISIBLE);
                            verifiedLayout.setVisibility(View.GONE);
                            contactAdminLayout.setVisibility(View.VISIBLE);
                            tvPaymentStatus.setTextColor(getResources().getColor(R.color.base_color));
                        }

                        if (paymentResult.getPaymentStatusCode() == AksaramayaApp.tabCount){
                            tvPaymentStatus.setText(getResources().getString(R.string.verified));
                            inProcessLayout.setVisibility(View.GONE);
                            verifiedLayout.setVisibility(View.VISIBLE);
                            contactAdminLayout.setVisibility(View.GONE);
                            tvPaymentStatus.setTextColor(getResources().getColor(R.color.dark_light_blue));

                            tvInstruction.setText(getResources().getString(R.string.your_payment_has_been_received));
                        }

                        tvAccountNumber.setText(paymentResult.getAccountNumber());
                        tvBankName.setText(paymentResult.getBankName());
                        tvBankBranch.setText(paymentResult.getBankBranch());

                        app.getImageLoader().displayImage(paymentResult.getLogo(), bankIconView, 
                                app.getPlainOptions(AksaramayaApp.coverType), app.getImageDownloader());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    try {
                        JSONObject dataObject = apiResponse.getDataObject();
                        // Books are appended to whatever the adapter already holds; nothing clears
                        // it first.
                        JSONArray booksJson = dataObject.getJSONArray("Donations_list");
                        if (booksJson.length() > 0) {
                            for (int i = 0; i < booksJson.length(); i++) {
                                DonationBook book = DonationBook.fromJson(booksJson.getJSONObject(i));
                                bookAdapter.add(book);
                            }
                        } 
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } 
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showToast("Gagal memuat data donasi");
            }
        };

        // The request only runs once added to the app's queue below; Volley then calls one of the
        // two listeners on the main thread, where touching the views is allowed.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.detailDonationConfirmationUrl,
                hashMap, responseListener, errorListener);

        app.logDebug(this, request.getUrl());
        // the access token is kept out of the log
        app.logDebug(this, "order_id : " + hashMap.optString("order_id") + ", language : " + hashMap.optString("language"));

        app.getRequestQueue().add(request);

    }

    @Override
    public void onEdit(DonationBook book) {

    }

    /**
     * Posts encodedImage to the upload endpoint on a background thread and reports on the main
     * thread; status and errorMessage carry the outcome from doInBackground to onPostExecute.
     */
    class UploadTask extends AsyncTask<String, Void, String> {

        int status;
        String errorMessage;


        /**
         * Sends the token and donationId as query parameters and the image as a PNG data URL body;
         * the input arguments are not read. Any exception ends the attempt with status and
         * errorMessage still at their defaults, 0 and null, and the return value is always null.
         */
        protected String uploadImage(String... input) {
            HttpURLConnection con = null;
            BufferedReader br = null;
            try {
                URL newurl = new URL(app.getBaseUrl() + ApiEndpoints.uploadConfirmationUrl + "?access_token="+ app.getAccessToken() +
                        "&id_donation=" + donationId);
                // the access token is kept out of the log
                app.logDebug(this, app.getBaseUrl() + ApiEndpoints.uploadConfirmationUrl + "?id_donation=" + donationId);
                con = (HttpURLConnection) newurl.openConnection();
                con.addRequestProperty("Content-type", "canvas/upload");
                con.setDoOutput (true);
                // The body is fully written and closed before connect and getInputStream, which
                // sends the request if needed and then reads the reply.
                OutputStream os = con.getOutputStream();
                try {
                    os.write(("data:image/png;base64,"+encodedImage).getBytes());
                } finally {
                    os.close();
                }

                con.connect();
                InputStream is = con.getInputStream();

                br = new BufferedReader(new InputStreamReader(is));
                StringBuffer sb = new StringBuffer("");
                String line = "";

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String response = sb.toString();
                // Only meta's code and error_message are taken from the reply; status is assigned
                // before error_message is read, so a reply without error_message still records its
                // code.
                JSONObject resObject = new JSONObject(response);
                JSONObject metaKey = resObject.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                status = metaKey.getInt(ApiEndpoints.ResponseKeys.codeKey);
                errorMessage = metaKey.getString("error_message");
            } catch (Exception e) {
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }

            return null;
        }

        // onPostExecute displays the results of the AsyncTask.
        protected void onUploadFinished(String result) {
            super.onPostExecute(result);
            // On statusOk a toast is shown and the activity finishes; any other status shows
            // errorMessage instead.
            if (status == ApiEndpoints.ResponseKeys.statusOk) {
                app.showLongToast("Upload Berhasil");
                finish();
            } else {
                app.showToast(errorMessage);
            }
        }


        @Override
        protected String doInBackground(String... strings) {
            return uploadImage(strings);
        }

        @Override
        protected void onPostExecute(String o) {
            onUploadFinished(o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }

    public void back(View view){
        finish();
    }

    public void openCamera() {
        // Builds a timestamp title of the form IMG_yyyyMMdd_HHmmss.jpg for the new media row.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = dateFormat.format(new Date() );

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_"+date+".jpg");

        Intent pickImageIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
        // The row is inserted before launching so the camera writes full-size output to a known
        // URI; photoUri is kept because the camera result may carry no data.
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        pickImageIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri);

        startActivityForResult(pickImageIntent, requestCamera);
    }

    void openGallery(){
        Intent intent = new  Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the choices to content that openInputStream can read, which
        // decodeScaled relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestGallery);
    }

    void uploadPhoto(){
        app.logDebug(this, "Start Service Upload");

        // encodedImage must be set before execute, because the background thread reads the field,
        // not the argument.
        encodedImage = toBase64(photo);
        new UploadTask().execute(new String[]{encodedImage});

    }

    @Override
    public void onActivityResult( int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Results with other request codes, or a picker closed without RESULT_OK, are ignored.
        if ((reqCode == requestGallery || reqCode == requestCamera) && resCode == RESULT_OK) {
            try {
                // Gallery results carry the picked URI in data; camera results written through
                // EXTRA_OUTPUT may not, so photoUri is used then.
                if (data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    photo = decodeScaled(imageUri);
                } else {
                    if(photoUri != null) {
                        photo = decodeScaled(photoUri);
                    } else {
                        app.showLongToast("Gagal, coba ubah foto dengan cara lain");
                        return;
                    }
                }

                // the picked file could not be decoded as an image
                if (photo == null) {
                    app.showLongToast("Gagal, coba ubah foto dengan cara lain");
                    return;
                }

                // extractThumbnail centre-crops to a square of the shorter side, so a 200x150
                // bitmap becomes 150x150 before upload.
                if (photo.getWidth() < photo.getHeight())
                    photo = ThumbnailUtils.extractThumbnail(photo, photo.getWidth(),
                            photo.getWidth());
                else
                    photo = ThumbnailUtils.extractThumbnail(photo, photo.getHeight(),
                            photo.getHeight());
                uploadPhoto();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                app.showLongToast("Gagal, coba ubah foto dengan cara lain");
            } catch (IOException e) {
                e.printStackTrace();
                app.showLongToast("Gagal, coba ubah foto dengan cara lain");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the contact admin button is wired to this listener, in initViews.
        if (v == btnContactAdmin){
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + Uri.encode("admin@library.example")));

            try {
                // A failure to start the mail chooser is caught and reported with a toast instead
                // of ending the activity.
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (Exception e) {
                e.printStackTrace();
                app.showToast("tidak bisa menuju ke email");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.donation_detail);

        app = (AksaramayaApp) getApplication();
        activity = this;

        initViews();

        // The launching intent must carry extras with a "confirm" string; if either is missing
        // this line throws. The key and the compared value are both "confirm".
        String type = getIntent().getExtras().getString("confirm"); 

        // In confirm mode all the header amounts and the account number come from the extras;
        // otherwise only the order id and total do. Both sets are replaced once loadOrderDetail's
        // response arrives.
        if (type.equalsIgnoreCase("confirm")){
            orderId = getIntent().getExtras().getString("Order_ID");
            donationCost = getIntent().getExtras().getInt("donation_cost");
            reward = getIntent().getExtras().getInt("reward");
            accountNumber = getIntent().getExtras().getString("no_rec");
            total = getIntent().getExtras().getInt("total");

            tvTransactionId.setText(getResources().getString(R.string.order_id) + " : " + orderId );
            tvTransactionId2.setText(getResources().getString(R.string.order_id) + " : " + orderId );
            tvTotalDonation.setText(String.valueOf(CurrencyFormatter.format(donationCost)));
            tvReward.setText(String.valueOf(reward));
            tvTotalPayment.setText(String.valueOf(CurrencyFormatter.format(total)));
            tvTotalPayment2.setText(String.valueOf(CurrencyFormatter.format(total)));
            tvAccountNumber.setText(accountNumber);
            
        } else {
            orderId = getIntent().getExtras().getString("Order_ID");
            total = getIntent().getExtras().getInt("total");
            tvTransactionId.setText(getResources().getString(R.string.order_id) + " : " + orderId );
            tvTransactionId2.setText(getResources().getString(R.string.order_id) + " : " + orderId );
            tvTotalPayment.setText(String.valueOf(CurrencyFormatter.format(total)));
            tvTotalPayment2.setText(String.valueOf(CurrencyFormatter.format(total)));

        }

        // Read after both branches so the upload URL has it in either mode; loadOrderDetail then
        // starts the request, with all views already bound by initViews.
        donationId = getIntent().getExtras().getInt("donationId");
        loadOrderDetail();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume: unregistering a receiver that is not
        // registered throws, so these two calls must stay matched.
        unregisterReceiver(uploadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter action is the package name plus ".upload_bukti_transfer", which must match
        // what uploadBuktiTransfer sends.
        registerReceiver(uploadReceiver, new IntentFilter(getPackageName() + ".upload_bukti_transfer"));
    }

    // the upload control sends the broadcast that opens the picker
    public void uploadBuktiTransfer(View view) {
        // Delivery is asynchronous, so the picker opens after this method returns and only while
        // the receiver is registered.
        sendBroadcast(new Intent(getPackageName() + ".upload_bukti_transfer"));
    }

    /**
     * Opens the image picker on each matching broadcast; a receiver registered with
     * registerReceiver runs on the main thread by default, so showing a dialog here is allowed.
     */
    final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showImagePicker();
        }
    };
}
