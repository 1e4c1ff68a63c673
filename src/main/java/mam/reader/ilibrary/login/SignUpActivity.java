/*
 * Collects name, email, phone and password for a new account, registers it with the server, then
 * loads the user's profile and opens the landing page. The mode in the intent extras decides which
 * fields are prefilled, which endpoint is called and what extra data is sent. Control runs from
 * goSignUp, which checks the required fields and opens LicenseActivity, to onActivityResult, which
 * submits only on RESULT_OK. From there it goes to submitSignUp and then fetchProfile. Both
 * network steps go through the app's shared request queue and report back through their listeners.
 */
package mam.reader.ilibrary.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapEditText;

import java.util.HashMap;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.user.UserResponse;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends android.support.v7.app.AppCompatActivity
		implements OnClickListener, AlertDialogFragment.ActionListener {

	/**
	 * Request codes that tell results apart in onActivityResult; goSignUp starts LicenseActivity
	 * with licenseRequestCode.
	 */
	static int licenseRequestCode = 1, signUpRequestCode = 2;
	AksaramayaApp app;
	FragmentActivity activity;

	/**
	 * Read once in onCreate and compared against LoginActivity's MODE_ constants throughout, so it
	 * must be set before initViews runs.
	 */
	int mode;
	BootstrapEditText nameInput, emailInput, passwordInput, phoneInput,
			confirmPasswordInput;
	MocoButton signUpButton;
	MocoTextView passwordNoMatchView;
	String facebookId;
	ImageButton showPasswordButton;
	/**
	 * passwordVisible is flipped by the show-password button before togglePasswordVisibility reads
	 * it; goSignUp sets licenseAccepted to whether the required fields were all filled.
	 */
	boolean passwordVisible, licenseAccepted = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (AksaramayaApp) getApplication();
		activity = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity_new);

		// The starting intent must carry extras; if the "mode" key is absent, getInt yields 0.
		Bundle extras = getIntent().getExtras();
		mode = extras.getInt("mode");

		initViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		app.onLogEvent("Login.SignUp");
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	void initViews() {
		nameInput = (BootstrapEditText) findViewById(R.id.signup_activity_etUsername);
		emailInput = (BootstrapEditText) findViewById(R.id.signup_activity_etEmail);
		phoneInput = (BootstrapEditText) findViewById(R.id.signup_activity_etPhoneNumber);
		passwordInput = (BootstrapEditText) findViewById(R.id.signup_activity_etPassword);
		confirmPasswordInput = (BootstrapEditText) findViewById(R.id.signup_activity_etConfirmPassword);
		passwordNoMatchView = (MocoTextView) findViewById(R.id.signup_activity_tvPasswordNoMatch);
		signUpButton = (MocoButton) findViewById(R.id.signup_activity_btnSignUp);

		showPasswordButton = (ImageButton) findViewById(R.id.signup_activity_ibShowPassword);
		showPasswordButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		// Facebook sign-up prefills the name and keeps the Facebook id so that submitSignUp can
		// send it as facebook_id.
		if (mode == LoginActivity.MODE_FACEBOOK_NEW_ACCOUNT) {
			String name = extras.getString("name");
			nameInput.setText(name);
			facebookId = extras.getString("facebookId");
		}
		// An email handed over (every mode except MODE_OTHER; not the login screen's sign-up button)
		// is filled in and locked.
		if (mode != LoginActivity.MODE_OTHER && extras.containsKey("email")) {
			String email = extras.getString("email");
			emailInput.setText(email);
			emailInput.setEnabled(false);
		}

		confirmPasswordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// The confirmation is compared with the current password on each edit of the
				// confirmation field only, because edits to the password field do not rerun this
				// check. A mismatch shows a red close icon and the no-match text.
				if (!editable.toString().equals(
						passwordInput.getText().toString())) {
					confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(
							null,
							null,
							getResources().getDrawable(R.drawable.close_red),
							null);
					passwordNoMatchView.setVisibility(View.VISIBLE);
				} else {
					confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
					passwordNoMatchView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Hidden at start so that the warning appears only after the user types a confirmation.
		passwordNoMatchView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCommentCountChanged(int action) {
	}

	/**
	 * Locks the inputs while a request is in flight and swaps the button label between save and
	 * please-wait; the phone field is left as it is.
	 */
	void setFormEnabled(boolean enabled) {
		nameInput.setEnabled(enabled);
		emailInput.setEnabled(enabled);
		passwordInput.setEnabled(enabled);
		confirmPasswordInput.setEnabled(enabled);

		signUpButton.setText((enabled ? getResources().getString(R.string.save)
				: getResources().getString(com.folioreader.R.string.please_wait)));
	}

	public void submitSignUp() {
		JSONObject request = new JSONObject();

		try {
			request.put("client_id", ApiEndpoints.clientId);
			request.put("client_secret", ApiEndpoints.clientSecret);
			// The name is sent for every mode except MODE_OTHER.
			if (mode != LoginActivity.MODE_OTHER)
				request.put("name", nameInput.getText().toString());
			request.put("username", emailInput.getText().toString());
			request.put("password", passwordInput.getText().toString());
			request.put("confirm_password", confirmPasswordInput.getText()
					.toString());

			request.put("phone", phoneInput.getText().toString());

			request.put("device_id", "Android");
			request.put("language",
					getResources().getString(R.string.language_param));

			if (mode == LoginActivity.MODE_FACEBOOK_NEW_ACCOUNT) {
				request.put("facebook_id", facebookId);
			} else if (mode == LoginActivity.MODE_OTHER) {

			}
		} catch (JSONException e) {
			// A JSONException is only logged, so the request is still sent with the fields put
			// before it.
			e.printStackTrace();
		}

		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject serverResponse) {
				app.logDebug(this, serverResponse.toString());
				setFormEnabled(true);

				ApiResponse apiResponse = new ApiResponse(activity,
						serverResponse);
				// fetchProfile runs after saveConfig has stored the response data, and it builds
				// its URL from app.getAccessToken().
				if (apiResponse.isSuccess()) {
					app.saveConfig(apiResponse.getDataObject());
					fetchProfile();
				} else {
					// A bad-request status shows getErrorMessage; any other failure code shows
					// getFirstErrorMessage.
					if (apiResponse.getCode() == ApiEndpoints.ResponseKeys.statusBadRequest) {
						app.showAlertDialog(activity, SignUpActivity.this, 2,
								getResources().getString(R.string.failed),
								apiResponse.getErrorMessage(),
								getResources().getString(R.string.try_again));
					} else {
						app.showAlertDialog(activity, SignUpActivity.this, 2,
								getResources().getString(R.string.failed),
								apiResponse.getFirstErrorMessage(),
								getResources().getString(R.string.try_again));
					}

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				app.logDebug(this, error.toString());
				setFormEnabled(true);
				app.showLongToast(getResources().getString(R.string.failed)
						+ ", " + app.getErrorMessage(error));
			}
		};

		// The endpoint depends on mode: MODE_SIGN_UP goes to registerUrl,
		// MODE_FACEBOOK_NEW_ACCOUNT to signupFacebookUrl, and every other mode, MODE_OTHER
		// included, to registerTwitterUrl.
		String url = (mode == LoginActivity.MODE_SIGN_UP) ? (app.getBaseUrl() + ApiEndpoints.registerUrl)
				: (mode == LoginActivity.MODE_FACEBOOK_NEW_ACCOUNT) ? (app
						.getBaseUrl() + ApiEndpoints.signupFacebookUrl) : (app
						.getBaseUrl() + ApiEndpoints.registerTwitterUrl);

		JsonObjectRequest req = new JsonObjectRequest(url, request,
				successListener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json");

				// In MODE_OTHER, the intent extra sessiontwmoco is sent as a cookie named
				// sessionstwmoco; a missing extra makes the value the text null.
				if (mode == LoginActivity.MODE_OTHER) {
					String sessiontwmoco = "sessionstwmoco="
							+ getIntent().getStringExtra("sessiontwmoco");
					params.put("cookie", sessiontwmoco);
				}

				return params;
			}
		};
		req.setTag("sign-up");
		// The form is disabled only once the request is built, and both listeners re-enable it
		// when a response or an error arrives.
		setFormEnabled(false);
		app.logDebug(this, req.getUrl());
		app.getRequestQueue().add(req);
	}

	void openLandingPage() {
		Intent intent = new Intent(activity, LandingPageActivity.class);
		// CLEAR_TASK together with NEW_TASK drops the whole login back stack, so Back from the
		// landing page does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isAfterSignUp", true);
		startActivity(intent);

		finish();
	}

	public void cancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Requests the profile with the access token in the query string. Only a meta code equal to
	 * statusOk saves the user and opens the landing page; other codes and parse errors leave this
	 * screen as it is.
	 */
	void fetchProfile() {
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getJSONObject(
							ApiEndpoints.ResponseKeys.metaKey).getInt(
							ApiEndpoints.ResponseKeys.codeKey) == (ApiEndpoints.ResponseKeys.statusOk)) {
						UserResponse userResponse = UserResponse
								.fromJson(response
										.getJSONObject(ApiEndpoints.ResponseKeys.dataKey));
						app.saveUser(userResponse);
						openLandingPage();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The submit listener has already re-enabled the form, so the user stays here with
				// only this toast.
				app.showToast("Problem getting profile, "
						+ app.getErrorMessage(error));
			}
		};

		String url = app.getBaseUrl() + ApiEndpoints.profileUrl
				+ "?access_token=" + app.getAccessToken();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				successListener, errorListener);
		jsObjRequest.setTag("get-profile");
		app.getRequestQueue().add(jsObjRequest);
	}

	/**
	 * Applies the current passwordVisible value: true shows plain text with the active icon, and
	 * false masks it with the inactive icon. The cursor is then placed after the last character.
	 */
	void togglePasswordVisibility() {
		if (passwordVisible) {
			passwordInput
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			showPasswordButton.setImageResource(R.drawable.ic_show_active);
		} else {
			passwordInput
					.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			showPasswordButton.setImageResource(R.drawable.ic_show_inactive);
		}
		passwordInput.setSelection(passwordInput.getText().length());
	}

	/**
	 * Name, email, password and confirmation must all be non-empty before LicenseActivity opens
	 * for a result with hideButtons false. Only an empty name or email gets a Required hint.
	 */
	public void goSignUp(View view) {
		String name = nameInput.getText().toString();
		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		String confirmPassword = confirmPasswordInput.getText().toString();

		if (name.length() > 0 && email.length() > 0 && password.length() > 0
				&& confirmPassword.length() > 0) {
			licenseAccepted = true;
			Intent intent = new Intent(this, LicenseActivity.class);
			intent.putExtra("hideButtons", false);
			startActivityForResult(intent, licenseRequestCode);
		} else {
			licenseAccepted = false;
			if (name.length() == 0) {
				nameInput.setHint("Required !");
				nameInput.setHintTextColor(getResources().getColor(
						R.color.base_color));
			}
			if (email.length() == 0) {
				emailInput.setHint("Required !");
				emailInput.setHintTextColor(getResources().getColor(
						R.color.base_color));
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A license result submits only on RESULT_OK; a signUpRequestCode result is passed
		// straight to this activity's caller before it finishes.
		if (requestCode == licenseRequestCode) {
			if (resultCode == RESULT_OK) {
				submitSignUp();
			}
		} else if (requestCode == signUpRequestCode) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// The flag is flipped first so that togglePasswordVisibility applies the new state.
		if (viewId == R.id.signup_activity_ibShowPassword) {
			passwordVisible = !passwordVisible;
			togglePasswordVisibility();
		}
	}
}
