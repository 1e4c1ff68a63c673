/*
 * Lets the signed-in user view and edit their profile and replace their avatar. On creation it
 * fetches the profile over Volley, fills the form and stores the parsed user through the app
 * object. Saving posts the form fields back and records email and name in shared preferences. A
 * new avatar comes from the camera or a gallery pick, is decoded at reduced size, cropped square,
 * shown at once and handed as a Base64 PNG to UpdateAvatarService. An inner receiver, registered
 * only between onResume and onPause, shows the upload's outcome; the selected bitmap and the
 * camera output URI are fields shared across these steps, and the URI survives instance-state
 * saves.
 */
package mam.reader.ilibrary.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.SucceedCallbackDialogFragment;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.service.UpdateAvatarService;
import mam.reader.ilibrary.util.AppConstants;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several callback interfaces so dialogs and fragments can call back into it: a
 * password change signs the user out, and a close callback finishes the screen.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnFocusChangeListener, EditPasswordDialog.PasswordChangeListener, AlertDialogFragment.ActionListener,SucceedCallbackDialogFragment.OnSucceedCloseListener {
    AksaramayaApp app;

    FragmentActivity activity;
    ImageView avatarView;
    ProgressBar avatarProgress;
    BootstrapEditText nameInput;
    BootstrapEditText emailInput;
    BootstrapEditText phoneInput;
    BootstrapEditText addressInput;
    BootstrapEditText bioInput;
    MocoButton saveButton;
    /**
     * Holds the decoded, square-cropped avatar; set in onActivityResult, encoded by uploadAvatar
     * and shown again by the receiver on success.
     */
    Bitmap selectedBitmap;

    FrameLayout rootLayout;
    AvatarUpdateReceiver avatarReceiver;
    Uri cameraImageUri;
    /**
     * Content URI the camera writes its photo to; onActivityResult falls back to it when the
     * returned intent has no data URI, and it is saved under "cameraImageUri" across process
     * death.
     */
    Uri cameraOutputUri;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * camera result from a gallery pick.
     */
    static int REQUEST_CAPTURE_PHOTO = 1;
    static int REQUEST_PICK_PHOTO = 2;
    private UserResponse userProfile;

    /**
     * Target in pixels for the longer edge when choosing a decode sample size; the decoded bitmap
     * can still be larger, since sampling only divides by powers of two.
     */
    int maxImageSize = 250;



    // Largest power of two not above the ratio, at least 1
    private static int calculateSampleSize(double ratio) {
        // Example: a ratio of 5.7 floors to 5 and highestOneBit gives 4; a ratio below 1 floors to
        // 0, where highestOneBit returns 0 and the method falls back to 1.
        int wholeRatio = (int) Math.floor(ratio);
        int hasil = Integer.highestOneBit(wholeRatio);

        if (hasil == 0) {
            return 1;
        } else {
            return hasil;
        }
    }




    /**
     * The chosen item index picks the image source: 0 opens the camera, 1 the gallery, and both
     * paths end in onActivityResult.
     */
    private void showPhotoChoiceDialog() {
        AlertDialog.Builder chooserDialog = new AlertDialog.Builder(activity);

        CharSequence[] choices = {
                getResources().getString(R.string.get_photo),
                getResources().getString(R.string.select_from_gallery)
        };

        chooserDialog.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The camera is only opened when app.hasPermission returns true for the
                        // write-storage permission, because the photo is written into shared media
                        // storage.
                        if (app.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            openCamera();
                        }
                        break;
                    case 1:
                        openGallery();
                        break;
                }
            }
        });
        AlertDialog theDialog = chooserDialog.create();
        theDialog.show();
    }


    /**
     * Decodes the image twice, first only its bounds to pick a sample size, then the pixels. The
     * stream is reopened for the second pass because the first decode has consumed it. Returns
     * null when the bounds come back as -1, meaning the data could not be read as an image.
     * IOException from the content resolver propagates to the caller.
     */
    public Bitmap decodeSampledBitmap(Uri pictureUri) throws IOException {
        InputStream imageStream = getContentResolver().openInputStream(pictureUri);

        // Decode image size only
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        if (options.outWidth != -1 && options.outHeight != -1) {
            // Longer edge of the source. For a 1000x750 photo, 1000 exceeds 250, so ratio is the
            // int quotient 1000 / 250 = 4, giving inSampleSize 4 and a bitmap of about 250x187; a
            // 600-pixel edge gives 600 / 250 = 2 and about 300 pixels.
            int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;
            double ratio = 1;
            if (originalSize > maxImageSize) ratio = originalSize / maxImageSize;

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = calculateSampleSize(ratio);
            o2.inDither = true;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            imageStream = getContentResolver().openInputStream(pictureUri);
            Bitmap rawBitmap = BitmapFactory.decodeStream(imageStream, null, o2);
            imageStream.close();

            return rawBitmap;
        } else {
            return null;
        }
    }
    /**
     * PNG is lossless, so the quality argument has no effect; Base64.DEFAULT also inserts line
     * breaks into the resulting string.
     */
    public String encodeBitmapToBase64(Bitmap currentBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    @Override
    public void onCommentCountChanged(int action) {
    }

    /**
     * After a password change the user is signed out through the same network check as the
     * sign-out button; signout ignores its view argument, so null is passed.
     */
    @Override
    public void onPasswordChanged() {
        signout(null);
    }

    /**
     * Must run after setContentView, since it looks views up in the inflated edit_profile layout.
     * The email field is read-only: it shows the username and is sent back unchanged as the
     * username when saving.
     */
    void bindViews() {
        avatarView = (ImageView) findViewById(R.id.edit_profile_ivPhoto);
        avatarProgress = (ProgressBar) findViewById(R.id.edit_profile_progressPhoto);
        nameInput = (BootstrapEditText) findViewById(R.id.edit_profile_etUsername);
        emailInput = (BootstrapEditText) findViewById(R.id.edit_profile_etEmail);
        addressInput = (BootstrapEditText) findViewById(R.id.edit_profile_etAddress);
        bioInput = (BootstrapEditText) findViewById(R.id.edit_profile_etBio);
        phoneInput = (BootstrapEditText) findViewById(R.id.edit_profile_etPhoneNumber);

        emailInput.setEnabled(false);
        saveButton = (MocoButton) findViewById(R.id.edit_profile_btnSave);
    }

    public void back(View v){
        finish();
    }
    /**
     * Precondition: selectedBitmap is non-null, which onActivityResult checks before calling. The
     * progress bar stays visible until AvatarUpdateReceiver hears back from the service.
     */
    void uploadAvatar() {
        avatarProgress.setVisibility(View.VISIBLE);
        Intent updateAvatarIntent = new Intent(this, UpdateAvatarService.class);
        updateAvatarIntent.putExtra("base64String", encodeBitmapToBase64(selectedBitmap));
        startService(updateAvatarIntent);
    }


    public void changePhoto(View button) {
        showPhotoChoiceDialog();
    }


     /**
      * CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, which
      * decodeSampledBitmap needs; the chosen URI comes back as the result intent's data.
      */
     void openGallery() {
        Intent pickPhotoIntent = new Intent();
        pickPhotoIntent.setType("image/*");
        pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
        pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(pickPhotoIntent, REQUEST_PICK_PHOTO);
    }

    /**
     * Finishes the screen when a close callback from a dialog reaches this activity.
     */
    @Override
    public void onCloseClicked() {
        finish();
    }

    /**
     * Requests the profile with the stored access token and client id as query parameters. On an
     * OK meta code it fills every field, loads a non-empty avatar URL through the app's image
     * loader and stores the parsed user through app.saveUser; any other code is ignored and parse
     * errors are only logged. userProfile stays null until this succeeds, which save and
     * showStatus depend on.
     */
    public void loadProfile() {
        Response.Listener<JSONObject> profileSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    int status = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);
                    if (status == ApiEndpoints.ResponseKeys.statusOk) {
                        JSONObject data = response.getJSONObject(ApiEndpoints.ResponseKeys.dataKey);

                        userProfile = UserResponse.fromJson(data);

                        // The username goes into the read-only email field.
                        emailInput.setText(userProfile.getUser().getUsername());
                        nameInput.setText(userProfile.getUser().getName());
                        addressInput.setText(userProfile.getUser().getAddress());
                        String about;
                        // A null or empty bio shows the no_description text as a hint of the
                        // editable field.
                        if (userProfile.getUser().getAbout()!=null&&userProfile.getUser().getAbout().length() != 0) {
                            about=userProfile.getUser().getAbout();
                        } else {
                            about = "";
                            bioInput.setHint(getResources().getString(R.string.no_description));
                        }
                        bioInput.setText(about);
                        phoneInput.setText(userProfile.getUser().getPhone());
                        if (userProfile.getUser().getAvatar()!=null && userProfile.getUser().getAvatar().length() > 0) {
                            app.getImageLoader().displayImage(
                                    userProfile.getUser().getAvatar(),
                                    avatarView,
                                    app.getDefaultOptions(AksaramayaApp.avatarType), app.getImageDownloader());
                        }
                        app.saveUser(userProfile);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener profileErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.showToast(app.getErrorMessage(error));
            }
        };

        JsonObjectRequest profileRequest = new JsonObjectRequest(
                app.getBaseUrl() + ApiEndpoints.profileUrl +
                "?access_token=" + app.getPrefs().getString("access_token", "") +
                "&client_id=" + ApiEndpoints.clientId,
                null, profileSuccessListener, profileErrorListener);

        app.logDebug(this, profileRequest.getUrl());
        app.getRequestQueue().add(profileRequest);
    }

    /**
     * Posts the form as a JSON body. The token and username are always sent, while name, address,
     * about and phone are added only when non-empty, so a field the user cleared is left out of
     * the request rather than sent empty. The button shows the saving text until either listener
     * restores it.
     */
    public void saveProfile() {
        saveButton.setText(getResources().getString(R.string.saving));
        final String email = emailInput.getText().toString();
        final String name = nameInput.getText().toString();
        String address = addressInput.getText().toString();
        String about = bioInput.getText().toString();
        String phone = phoneInput.getText().toString();

        JSONObject paramsObject = new JSONObject();
        try {
            paramsObject.put("access_token", app.getPrefs().getString(AppConstants.ACCESS_TOKEN_KEY, ""));
            paramsObject.put("username", email);
            if (name != null && name.length() > 0)
                paramsObject.put("name", name);
            if (address != null && address.length() > 0)
                paramsObject.put("address", address);
            if (about != null && about.length() > 0)
                paramsObject.put("about", about);
            if (phone != null && phone.length() > 0)
                paramsObject.put("phone", phone);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> saveProfileSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                saveButton.setText(getResources().getString(R.string.save));
                try {
                    JSONObject meta = response.getJSONObject(ApiEndpoints.ResponseKeys.metaKey);
                    int status = meta.getInt(ApiEndpoints.ResponseKeys.codeKey);

                    if (status == ApiEndpoints.ResponseKeys.statusOk) {
                        // Only email and name are mirrored into preferences; the other edited
                        // fields are not written here.
                        SharedPreferences.Editor editor = app.getPrefs().edit();
                        editor.putString(AppConstants.EMAIL_KEY, email);
                        editor.putString("name", name);
                        editor.commit();
                        // RESULT_OK lets the calling activity see that the profile was saved.
                        setResult(RESULT_OK);

                        app.showSucceedAlert(EditProfileActivity.this,getResources().getString(R.string.succes) , getResources().getString(R.string.data_has_been_saved));

                    } else {
                        // A non-OK code carries the server's error message in meta, shown as a
                        // long toast.
                        String errorMessage = meta.getString(ApiEndpoints.ResponseKeys.errorMessageKey);
                        app.showLongToast(errorMessage);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener saveProfileErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveButton.setText(getResources().getString(R.string.save));
                app.showToast(app.getErrorMessage(error));
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(app.getBaseUrl() + ApiEndpoints.editProfileUrl, paramsObject,
                saveProfileSuccessListener,
                saveProfileErrorListener);
        request.setTag("update-profile");
        app.logDebug(this, request.getUrl());
        app.logDebug(this, paramsObject.toString());
        app.getRequestQueue().add(request);
    }

    /**
     * Creates the target row in shared media storage first, so the camera app writes the full-size
     * photo to that URI; the URI is kept in a field because onActivityResult falls back to it when
     * the result intent has no data.
     */
    public void openCamera() {
        // create Intent to take a picture and return control to the calling application
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg"); //title of the picture

        Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //URI of the picture, remember it as member data
        cameraOutputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

        // start the image capture Intent
        startActivityForResult(captureImageIntent, REQUEST_CAPTURE_PHOTO);
    }

    /**
     * The picker's result code becomes this activity's result first; a later upload broadcast can
     * replace it. A data URI in the result wins, which covers gallery picks; otherwise the camera
     * output URI is used. With neither, or with an image that cannot be decoded, a failure toast
     * is shown and nothing is uploaded. Read errors are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        if ((requestCode == REQUEST_PICK_PHOTO || requestCode == REQUEST_CAPTURE_PHOTO)
                && resultCode == Activity.RESULT_OK) {
            Uri pictureUri = null;
            try {
                if (data != null && data.getData() != null) {
                    pictureUri = data.getData();

                    selectedBitmap = decodeSampledBitmap(pictureUri);
                } else {
                    if (cameraOutputUri != null) {
                        pictureUri = cameraOutputUri;

                        selectedBitmap = decodeSampledBitmap(pictureUri);
                    } else {
                        app.showLongToast(getResources().getString(R.string.failed_edite_photo));
                        return;
                    }
                }
                if (selectedBitmap == null) {
                    app.showLongToast(getResources().getString(R.string.failed_edite_photo));
                    return;
                }

                //SET Image To ivAvatar And Upload to Server
                int thumbnailSize = selectedBitmap.getWidth() < selectedBitmap.getHeight() ? selectedBitmap.getWidth() : selectedBitmap.getHeight();
                selectedBitmap = ThumbnailUtils.extractThumbnail(selectedBitmap, thumbnailSize, thumbnailSize);
                avatarView.setImageBitmap(selectedBitmap);
                uploadAvatar();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (AksaramayaApp) getApplication();
        activity = this;

        super.onCreate(savedInstanceState);
        // The edit_profile layout is wrapped in a FrameLayout that becomes the content view, which
        // bindViews then searches.
        rootLayout = new FrameLayout(this);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View bodyLayout = inflater.inflate(R.layout.edit_profile, null);
        rootLayout.addView(bodyLayout);
        setContentView(rootLayout);

        // The receiver must exist before onResume registers it.
        avatarReceiver = new AvatarUpdateReceiver();
        bindViews();
        loadProfile();
    }

    /**
     * Gaining focus on any view that reports to this listener opens the password screen; losing
     * focus does nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            startActivity(new Intent(activity, EditPasswordActivity.class));
        }
    }

    /**
     * Unregisters the receiver that onResume registered; the two calls must stay paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(avatarReceiver);
    }

    /**
     * Recovers the camera output URI so a photo taken while the process was killed can still be
     * decoded when the result arrives.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedInstanceState.containsKey("cameraImageUri")) {
            cameraOutputUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
        }
    }

    /**
     * Registers for the package-scoped update_avatar action, so upload results are received only
     * while the screen is in the foreground; also logs the screen-view event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".update_avatar");
        registerReceiver(avatarReceiver, filter);
        app.onLogEvent("User.ProfileSetting");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (cameraOutputUri != null) {
            outState.putString("cameraImageUri", cameraOutputUri.toString());
        }
    }


    /**
     * With no profile loaded yet, for instance after a failed first request, pressing save retries
     * the load instead of posting the form.
     */
    public void save(View v) {
        if (userProfile == null) {
            loadProfile();
            return;
        }
        saveProfile();
    }

    /**
     * This activity implements the dialog's PasswordChangeListener, whose callback is
     * onPasswordChanged.
     */
    public void showEditPassword(View v) {
        final EditPasswordDialog dialog = new EditPasswordDialog();
        dialog.show(getSupportFragmentManager(), "edit-password");
    }

    public void showPasswordPage(View view) {
        startActivity(new Intent(activity, EditPasswordActivity.class));
    }

    /**
     * Does nothing until the profile has loaded; then passes the avatar URL and badge data to the
     * badge detail screen.
     */
    public void showStatus(View view) {
        if(userProfile!=null){
            Intent i = new Intent(this, BadgeDetailAct.class);

            i.putExtra("avatar",userProfile.getUser().getAvatar());
            i.putExtra("badge", userProfile.getBadge());
            i.putExtra("badges",userProfile.getBadges());
            startActivity(i);
        }
    }

    /**
     * Signs out only when an active network exists; otherwise shows an alert with this activity as
     * its listener and leaves the session as it is.
     */
    public void signout(View view) {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            app.signOut();
        } else {
            app.showAlertDialog(activity, this,0, "Keluar", "Tidak ada koneksi", "Tutup");
        }
    }

    // Shows the uploaded avatar or falls back to the default one when the upload service reports back
    class AvatarUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            // The action is compared case-insensitively with the one registered in onResume. On
            // success the cropped bitmap stays and the result becomes RESULT_OK; on failure the
            // default avatar drawable replaces the preview and the result becomes RESULT_CANCELED.
            // The progress bar is hidden in both cases.
            if (mIntent.getAction().equalsIgnoreCase(getPackageName() + ".update_avatar")) {

                boolean updateSucceed = mIntent.getBooleanExtra("succeed", false);
                if (updateSucceed) {
                    avatarView.setImageBitmap(selectedBitmap);
                    activity.setResult(RESULT_OK);
                } else {
                    avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.avatar));
                    activity.setResult(RESULT_CANCELED);
                }
                avatarProgress.setVisibility(View.GONE);
            }
        }
    }
}
