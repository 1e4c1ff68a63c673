/*
 * Drives the donation box screen. On a normal launch it posts to the donation box endpoint and, on
 * success, shows the box step in a container. Pressing pay moves to the summary step, and once the
 * donation is saved it moves to a bank or virtual-account confirmation step. An empty or failed
 * box load falls back to a request for unverified confirmations, which are shown in a second
 * container. A launch from the payment gateway callback link skips the box load and either
 * forwards to a card detail screen or shows a dialog. Responses update shared fields (donation,
 * bankAccount, virtualCallback, confirmation, page), and the show methods read these fields when
 * they build fragment arguments.
 */
package mam.reader.ilibrary.donation;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.api.ApiEndpoints;
import mam.reader.ilibrary.app.AksaramayaApp;
import mam.reader.ilibrary.epustaka.CreateEpustaka;
import mam.reader.ilibrary.fragment.ProgressDialogFragment;
import mam.reader.ilibrary.model.donation.Donation;
import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.model.donation.DonationBook;
import mam.reader.ilibrary.model.donation.DonationCallbackVirtual;
import mam.reader.ilibrary.model.donation.DonationConfirmation;
import mam.reader.ilibrary.model.donation.DonationPaymentMethod;
import mam.reader.ilibrary.model.subscription.Subscription;
import mam.reader.ilibrary.util.ApiResponse;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationBoxAct extends android.support.v7.app.AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, DonationBoxFragment.OnPayClickListener, DonationBookAdapter.DonationBookActionListener
        , DonationSummaryFragment.DonationPaymentListener, DonationSummaryFragment.SubscriptionPaymentListener, UnverifiedDonationFragment.ConfirmationSelectListener {

  /**
   * Request code used by editDonationBook. onActivityResult reloads the box only when this code
   * comes back with RESULT_OK. It is a mutable static, so changing it anywhere changes both sides.
   */
  public static int editRequestCode = 1;
  /**
   * Value put under UnverifiedDonationFragment.loadWhat by showUnverifiedConfirmation.
   */
  public static String donationBoxKey = "donation_box";

  /**
   * Current donation box, as last parsed from a server response. The show methods and
   * editDonationBook pass it on, so it must be set before they run.
   */
  Donation donation;
  Uri dataUri;

  View emptyView;
  View contentView;

  View boxTab;
  MocoTextView boxLabel;
  View summaryTab;
  MocoTextView summaryLabel;
  ImageView arrowStep2;
  View confirmationTab;
  MocoTextView confirmationLabel;

  View topMenu;
  View bookDonationMenu;
  View createEpustakaMenu;
  View paymentHistoryMenu;
  String status;

  View container;

  AksaramayaApp app;
  /**
   * Page number of the last box request. It starts at 0, and loadDonations increments it before
   * sending, so the first request asks for page 1.
   */
  int page;
  ProgressBar progressBar;
  ProgressBar mainProgress;
  ProgressDialogFragment progressDialog;

  DonationBoxFragment boxFragment;
  DonationSummaryFragment summaryFragment;
  DonationConfirmationFragment confirmationFragment;
  DonationConfirmationVirtualFragment virtualConfirmationFragment;
  UnverifiedDonationFragment unverifiedFragment;

  DonationBankAccount bankAccount;
  DonationCallbackVirtual virtualCallback;
  DonationConfirmation confirmation;

  /**
   * Label ids in step order: box, summary, confirmation. highlightTab indexes this array directly.
   */
  int[] tabLabelIds = {R.id.donation_box_tvBox,
      R.id.donation_box_tvSummary,
      R.id.donation_box_tvConfirmation};


  /**
   * Hex colors that the show methods parse with Color.parseColor: active marks steps already
   * reached, inactive marks steps not yet reached.
   */
  String activeColor = "#F47F22";
  String inactiveColor = "#888888";

  /**
   * Filled from the payment gateway callback link in onCreate. total stays 0 when amount is absent
   * or not an integer.
   */
  String orderId;
  String totalText;
  int total ;

  /**
   * Subscription callbacks from the summary fragment are accepted but do nothing on this screen.
   */
  @Override
  public void onSubscriptionMethodSelected(Subscription subscription, DonationPaymentMethod method) {

  }

  @Override
  public void onSubscriptionBankSelected(Subscription subscription, DonationPaymentMethod method, DonationBankAccount account) {

  }

  @Override
  public void onPageScrollStateChanged(int index) {
  }

  @Override
  public void onPageScrolled(int index, float arg1, int arg2) {
  }

  @Override
  public void onPageSelected(int index) {
    highlightTab(index);
  }

  /**
   * Greys every step label, then colors the label at index with base_color. index must be 0 to 2,
   * or the array lookup throws.
   */
  void highlightTab(int index) {
    for (int i = 0; i < tabLabelIds.length; i++) {
      MocoTextView label = (MocoTextView) findViewById(tabLabelIds[i]);
      label.setTextColor(getResources().getColor(R.color.grey));
    }
    MocoTextView label = (MocoTextView) findViewById(tabLabelIds[index]);
    label.setTextColor(getResources().getColor(R.color.base_color));

  }

  /**
   * The passed donation is not used here. showSummaryFragment builds its arguments from the
   * activity's own donation field.
   */
  @Override
  public void onPayClick(Donation donation) {
    showSummaryFragment();
  }

  @Override
  public void onDonationMethodSelected(Donation donation, DonationPaymentMethod method) {
    submitDonation(donation, method);
  }

  @Override
  public void onDonationBankSelected(Donation donation, DonationPaymentMethod method, DonationBankAccount account) {
    submitDonationWithBank(donation, method, account);
  }

  /**
   * Posts the chosen payment method and the account's bank code to the save-donation endpoint
   * behind a progress dialog. On a 200 response it replaces donation with the saved one, stores
   * the account, and picks the next step by method code. A code equal to app.mp4TypeCode shows the
   * bank confirmation, and app.epubTypeCode parses Payment_result into virtualCallback. Any other
   * code leaves the current step on screen, and a non-200 code only shows the server's error
   * message.
   */
  private void submitDonationWithBank(final Donation donation, final DonationPaymentMethod method, final DonationBankAccount account) {
    progressDialog = ProgressDialogFragment.newInstance("Proses donasi");
    progressDialog.show(getSupportFragmentManager(), "save-donation");

    // A JSONException from put is only logged, so the request still goes out with whatever fields
    // were set before the failure.
    JSONObject jo = new JSONObject();
    try {
      jo.put("access_token", app.getAccessToken());
      jo.put("payment_method_id", method.getId());
      jo.put("bankCd", account.getBankCode());
      jo.put("language", getResources().getString(R.string.language_param));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject jo) {
        progressDialog.dismiss();
        app.logDebug(this, jo.toString());
        ApiResponse response = new ApiResponse(DonationBoxAct.this, jo);
        if (response.getCode() == 200) {
          DonationBoxAct.this.donation = Donation.fromJson(response.getDataObject());
          bankAccount = account;
          if (method.getCode().equals(app.mp4TypeCode)) {
            progressDialog.dismiss();
            showBankConfirmation();
          } else if (method.getCode().equals(app.epubTypeCode)) {
            try {
              // If Payment_result is missing, the exception is logged and no confirmation step
              // appears, with the dialog already dismissed.
              DonationBoxAct.this.virtualCallback = DonationCallbackVirtual.fromJson(response.getDataObject().getJSONObject("Payment_result"));
              showVirtualConfirmation();
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        } else {
          app.showLongToast(response.getErrorMessage());
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

        // Network or HTTP failures only close the dialog. Nothing is shown to the user and the
        // current step stays.
        progressDialog.dismiss();
      }
    };

    // Method 1 is Volley's POST. The same save endpoint serves both the plain and the bank
    // submission.
    JsonObjectRequest mcMamJsonObjectRequest = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.saveDonationApiV4Url, jo,
        okListener, errorListener);
    app.logDebug(this, mcMamJsonObjectRequest.getUrl());
    app.logDebug(this, jo.toString());
    app.getRequestQueue().add(mcMamJsonObjectRequest);
  }

  /**
   * Sends the same save request as submitDonationWithBank, but without a bank code. On success,
   * only a method whose code equals app.pdfTypeCode leads anywhere: the saved donation goes to
   * Donation_pay_webview with loadwhat set to donation, and this activity finishes so Back skips
   * it. Other codes leave the screen as it is.
   */
  private void submitDonation(final Donation donation, final DonationPaymentMethod method) {
    progressDialog = ProgressDialogFragment.newInstance("proses donasi");
    progressDialog.show(getSupportFragmentManager(), "save-donation");

    JSONObject jo = new JSONObject();
    try {
      jo.put("access_token", app.getAccessToken());
      jo.put("payment_method_id", method.getId());
      jo.put("language", getResources().getString(R.string.language_param));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject jo) {
        progressDialog.dismiss();
        app.logDebug(this, jo.toString());
        ApiResponse response = new ApiResponse(DonationBoxAct.this, jo);
        if (response.getCode() == 200) {
          DonationBoxAct.this.donation = Donation.fromJson(response.getDataObject());
          if(method.getCode().equals(app.pdfTypeCode)) {
            Intent intent = new Intent(getBaseContext(), Donation_pay_webview.class);
            intent.putExtra("loadwhat", "donation");
            intent.putExtra("donation", DonationBoxAct.this.donation);
            startActivity(intent);
            finish();
          }

        } else {
          app.showLongToast(response.getErrorMessage());
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

        progressDialog.dismiss();
      }
    };

    JsonObjectRequest mcMamJsonObjectRequest = new JsonObjectRequest(1, app.getBaseUrl() + ApiEndpoints.saveDonationApiV4Url, jo,
        okListener, errorListener);
    app.logDebug(this, mcMamJsonObjectRequest.getUrl());
    app.logDebug(this, jo.toString());
    app.getRequestQueue().add(mcMamJsonObjectRequest);

  }


  @Override
  public void onEdit(DonationBook book) {
    editDonationBook(book);
  }

  @Override
  public void onDelete(DonationBook book) {
    deleteDonationBook(book);
  }

  public void back(View v) {
    finish();
  }


  /**
   * Hides the content and empty views behind the main spinner and posts the next page of the box.
   * A status-ok response parses the box into donation, hides the top menu and shows the box step.
   * Any other code shows the top menu and empty view, then asks for unverified confirmations.
   */
  void loadDonations() {
    mainProgress.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);
    contentView.setVisibility(View.GONE);

    JSONObject jo = new JSONObject();
    try {
      jo.put("access_token", app.getAccessToken());
      // Example: from page 0 this sends page 1. A failed request steps page back to 0, so the next
      // call asks for page 1 again.
      page++;
      jo.put("page", page);
      jo.put("per_page", app.perPage);
      jo.put("language", getResources().getString(R.string.language_param));
    } catch (Exception e) {
      e.printStackTrace();
    }
    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject jo) {
        mainProgress.setVisibility(View.GONE);
        app.logDebug(this, jo.toString());
        ApiResponse apiPesan = new ApiResponse(DonationBoxAct.this, jo);
        if (apiPesan.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
          emptyView.setVisibility(View.GONE);
          topMenu.setVisibility(View.GONE);
          contentView.setVisibility(View.VISIBLE);
          DonationBoxAct.this.donation = Donation.fromJson(apiPesan.getDataObject());
          showBoxFragment();
        } else {
          topMenu.setVisibility(View.VISIBLE);
          emptyView.setVisibility(View.VISIBLE);
          contentView.setVisibility(View.GONE);
          loadConfirmation();
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError arg0) {
        // A failed load also falls through to loadConfirmation. If that request fails too, neither
        // the empty view nor the content is shown.
        mainProgress.setVisibility(View.GONE);
        arg0.printStackTrace();
        page--;
        loadConfirmation();
      }
    };
    JsonObjectRequest mcMamJsonObjectRequest = new JsonObjectRequest(
        Request.Method.POST, app.getBaseUrl() + ApiEndpoints.donationBox2Url, jo,
        okListener, errorListener);
    app.logDebug(this, mcMamJsonObjectRequest.getUrl());
    app.logDebug(this, jo.toString());
    app.getRequestQueue().add(mcMamJsonObjectRequest);
  }

  /**
   * Posts the book's id as donation_box_id to the delete endpoint, with no spinner. A
   * JSONException is swallowed, and failures or non-ok codes are ignored, so the list only changes
   * after the server confirms.
   */
  void deleteDonationBook(final DonationBook book) {
    JSONObject jo = new JSONObject();
    try {
      jo.put("access_token", app.getAccessToken());
      jo.put("donation_box_id", book.getId());
    } catch (JSONException e) {
    }

    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject jo) {
        ApiResponse response = new ApiResponse(DonationBoxAct.this, jo);
        if (response.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
          // reload the box from the first page
          page = 0;
          loadDonations();
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError arg0) {
      }
    };

    JsonObjectRequest mcMamJsonObjectRequest = new JsonObjectRequest(
        Request.Method.POST, app.getBaseUrl() + ApiEndpoints.deleteDonationBoxUrl, jo,
        okListener, errorListener);
    app.getRequestQueue().add(mcMamJsonObjectRequest);
  }

  /**
   * Asks the server for the user's epustaka status and sets the create-epustaka menu from the
   * answer. The menu is disabled while the request runs, so it takes no clicks until the answer
   * arrives. Status 1 or 0 hides it, and any other value, for example 2, shows and enables it. A
   * non-ok code or network error re-enables it without changing its visibility, while a missing
   * status key leaves it disabled.
   */
  void loadDonationStatus() {
    createEpustakaMenu.setEnabled(false);
    JSONObject jo = new JSONObject();
    try {
      jo.put("access_token", app.getAccessToken());
      jo.put("language", getResources().getString(R.string.language_param));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        ApiResponse apiResponse = new ApiResponse(DonationBoxAct.this, response);
        if (apiResponse.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
          try {
            status = apiResponse.getDataObject().getString("status");
            if (status.equals("1") || status.equals("0")) {
              createEpustakaMenu.setVisibility(View.GONE);
            } else {
              createEpustakaMenu.setVisibility(View.VISIBLE);
              createEpustakaMenu.setEnabled(true);
            }
            app.logDebug(this, "Status : " + status);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          createEpustakaMenu.setEnabled(true);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        createEpustakaMenu.setEnabled(true);
        error.printStackTrace();
      }
    };

    JsonObjectRequest mcMamJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.checkUsersEpustakaUrl, jo,
        okListener, errorListener);
    app.logDebug(this, mcMamJsonObjectRequest.getUrl());
    app.logDebug(this, jo.toString());
    app.getRequestQueue().add(mcMamJsonObjectRequest);
  }


  /**
   * Always asks for page 1 of the unverified donation confirmations, with the small progress bar
   * visible and the top menu disabled. A status-ok response stores the result in confirmation and
   * shows it; otherwise the empty view appears. On a network error only the spinner and menu are
   * restored, leaving both views hidden.
   */
  void loadConfirmation() {
    progressBar.setVisibility(View.VISIBLE);
    topMenu.setEnabled(false);
    emptyView.setVisibility(View.GONE);
    contentView.setVisibility(View.GONE);

    JSONObject jo = new JSONObject();
    try {
      jo.put("access_token", app.getAccessToken());
      jo.put("page", 1);
      jo.put("per_page", app.perPage);
      jo.put("language", getResources().getString(R.string.language_param));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jo) {
        ApiResponse response = new ApiResponse(DonationBoxAct.this, jo);
        if (response.getCode() == ApiEndpoints.ResponseKeys.statusOk) {
          topMenu.setEnabled(true);
          progressBar.setVisibility(View.GONE);
          emptyView.setVisibility(View.GONE);
          confirmation = DonationConfirmation.fromJson(response.getDataObject());
          showUnverifiedConfirmation();
        } else {
          topMenu.setEnabled(true);
          progressBar.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError arg0) {
        topMenu.setEnabled(true);
        progressBar.setVisibility(View.GONE);
      }
    };

    JsonObjectRequest mcMamJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, app.getBaseUrl() + ApiEndpoints.donationsVerifyingNotifUrl, jo,
        okListener, errorListener);
    app.logDebug(this, mcMamJsonObjectRequest.getUrl());
    app.logDebug(this, jo.toString());
    app.getRequestQueue().add(mcMamJsonObjectRequest);
  }

  /**
   * Opens DonationAct in edit mode with the book and the whole box. The result comes back to
   * onActivityResult under editRequestCode.
   */
  void editDonationBook(DonationBook book) {
    Intent intent = new Intent(this, DonationAct.class);
    intent.putExtra("editMode", true);
    intent.putExtra("donationBook", book);
    intent.putExtra("donation", donation);
    startActivityForResult(intent, editRequestCode);
  }


  /**
   * Replaces only what is in donation_box_containerConf, so the step fragment in
   * donation_box_container is left in place.
   */
  void showUnverifiedConfirmation() {
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    this.unverifiedFragment = new UnverifiedDonationFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("unverified", confirmation);
    bundle.putString(UnverifiedDonationFragment.loadWhat, donationBoxKey);
    unverifiedFragment.setArguments(bundle);
    ft.replace(R.id.donation_box_containerConf, unverifiedFragment);
    ft.commit();
  }

  /**
   * Step 1, where only the box label is active. A new fragment is built on every call, and its
   * arguments carry the current donation.
   */
  void showBoxFragment() {
    boxLabel.setTextColor(Color.parseColor(activeColor));
    summaryLabel.setTextColor(Color.parseColor(inactiveColor));
    confirmationLabel.setTextColor(Color.parseColor(inactiveColor));
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    this.boxFragment = new DonationBoxFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("donation", donation);
    boxFragment.setArguments(bundle);
    ft.replace(R.id.donation_box_container, boxFragment);
    ft.commit();
  }

  /**
   * Step 2, where the box and summary labels are active. It passes TYPE_DONATION under load. The
   * log line reads donation.getTotalDonationCost(), so a null donation throws here.
   */
  void showSummaryFragment() {
    boxLabel.setTextColor(Color.parseColor(activeColor));
    summaryLabel.setTextColor(Color.parseColor(activeColor));
    confirmationLabel.setTextColor(Color.parseColor(inactiveColor));

    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    this.summaryFragment = new DonationSummaryFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("donation", donation);
    bundle.putInt("load", DonationSummaryFragment.TYPE_DONATION);
    app.logDebug(this, "Total : " + donation.getTotalDonationCost());
    summaryFragment.setArguments(bundle);
    ft.replace(R.id.donation_box_container, summaryFragment);
    ft.commit();
  }

  /**
   * Step 3 for bank transfer, with all labels active. It passes the saved donation and the
   * bankAccount stored by submitDonationWithBank.
   */
  void showBankConfirmation() {
    boxLabel.setTextColor(Color.parseColor(activeColor));
    summaryLabel.setTextColor(Color.parseColor(activeColor));
    confirmationLabel.setTextColor(Color.parseColor(activeColor));

    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    this.confirmationFragment = new DonationConfirmationFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("donation", donation);
    bundle.putParcelable("account", bankAccount);
    confirmationFragment.setArguments(bundle);
    ft.replace(R.id.donation_box_container, confirmationFragment);
    ft.commit();
  }

  /**
   * Step 3 for a virtual account. It passes virtualCallback, bankAccount and donation to the
   * virtual confirmation fragment.
   */
  void showVirtualConfirmation() {
    boxLabel.setTextColor(Color.parseColor(activeColor));
    summaryLabel.setTextColor(Color.parseColor(activeColor));
    confirmationLabel.setTextColor(Color.parseColor(activeColor));

    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    this.virtualConfirmationFragment = new DonationConfirmationVirtualFragment();
    this.summaryFragment = new DonationSummaryFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable("callback", virtualCallback);
    bundle.putParcelable("account", bankAccount);
    bundle.putParcelable("donation", donation);
    virtualConfirmationFragment.setArguments(bundle);
    ft.replace(R.id.donation_box_container, virtualConfirmationFragment);
    ft.commit();
  }

  /**
   * After a successful edit the box reloads from page 1: page resets to 0, and loadDonations
   * increments it before sending. Cancelled edits and other request codes change nothing.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == editRequestCode && resultCode == RESULT_OK) {
      page = 0;
      loadDonations();
    }
  }

  /**
   * Step tabs have listeners but are ignored here, so steps only change through the flow
   * callbacks. Each menu opens its screen without finishing this one, and create epustaka opens
   * with edit set to false.
   */
  @Override
  public void onClick(View v) {
    Intent intent = null;

    if (v == boxTab || v == summaryTab || v == confirmationTab) {
      // DO NOTHING

    } else if (v == bookDonationMenu) {
      intent = new Intent(this, SearchBookActivity.class);

    } else if (v == createEpustakaMenu) {
      intent = new Intent(this, CreateEpustaka.class);
      intent.putExtra("edit", false);

    } else if (v == paymentHistoryMenu) {
      intent = new Intent(this, RiwayatBayar.class);
    }
    if (intent != null) {
      startActivity(intent);
    }
  }

  /**
   * Selecting a confirmation does nothing on this screen.
   */
  @Override
  public void onConfirmationSelected(DonationConfirmation confirmation) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // bindViews must run before loadDonationStatus and loadDonations, because both touch the bound
    // views. The status check runs on every launch, including the callback case.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.donation_box);

    app = (AksaramayaApp) getApplication();
    bindViews();
    loadDonationStatus();

    // opened from the payment gateway callback link
    if (getIntent().getData() != null && getIntent().getDataString().contains("v3/donations/ionpay/callback")) {
      dataUri = getIntent().getData();
      // Example: a link with referenceNo=A1 and amount=50000 gives orderId A1 and total 50000.
      // amount=50.5, or no amount at all, gives 0.
      orderId = dataUri.getQueryParameter("referenceNo");
      totalText = dataUri.getQueryParameter("amount");
      try {
        total = Integer.parseInt(totalText);
      } catch (NumberFormatException e) {
        total = 0;
      }
      // Both views are hidden, and the box is never loaded in this branch.
      topMenu.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);

      // A link without bankVacctNo forwards to DonationDetailKartuKredit with the order id and
      // total, then closes. With bankVacctNo, the activity stays open and shows the payment data
      // that Donation_pay_webview passed along.
      if (!dataUri.toString().contains("bankVacctNo")) {
        Intent intent = new Intent(getBaseContext(), DonationDetailKartuKredit.class);
        intent.putExtra("Order_ID", orderId);
        intent.putExtra("total", total);
        startActivity(intent);
        finish();
      } else {
        IonPayDataDialog dialog = new IonPayDataDialog();
        // The dialog receives this activity's intent extras as they are.
        dialog.setArguments(getIntent().getExtras());
        dialog.show(getSupportFragmentManager(), "ionpay-data");
      }
    } else {
      loadDonations();
    }


  }

  /**
   * Looks up the views by id and sets this activity as the click listener for the three step tabs
   * and three menus. Each id must exist in the donation_box layout, or calls on these fields fail
   * with a null pointer.
   */
  void bindViews() {


    emptyView = findViewById(R.id.donation_box_vEmpty);
    contentView = findViewById(R.id.donation_box_vContent);

    boxTab = findViewById(R.id.donation_box_tabBox);
    boxLabel = (MocoTextView) findViewById(R.id.donation_box_tvBox);
    summaryTab = findViewById(R.id.donation_box_tabSummary);
    summaryLabel = (MocoTextView) findViewById(R.id.donation_box_tvSummary);
    arrowStep2 = (ImageView) findViewById(R.id.donation_box_ivArrowStep2);
    confirmationTab = findViewById(R.id.donation_box_tabConfirmation);
    confirmationLabel = (MocoTextView) findViewById(R.id.donation_box_tvConfirmation);

    boxTab.setOnClickListener(this);
    summaryTab.setOnClickListener(this);
    confirmationTab.setOnClickListener(this);

    container = findViewById(R.id.donation_box_container);
    topMenu = findViewById(R.id.donation_box_vTopMenu);
    bookDonationMenu = findViewById(R.id.donation_box_vDonasiBuku);
    createEpustakaMenu = findViewById(R.id.donation_box_vBuatEpustaka);
    paymentHistoryMenu = findViewById(R.id.donation_box_vRiwayatBayar);
    progressBar = (ProgressBar) findViewById(R.id.donation_box_progress);
    mainProgress = (ProgressBar) findViewById(R.id.donation_box_mainProgress);

    bookDonationMenu.setOnClickListener(this);
    createEpustakaMenu.setOnClickListener(this);
    paymentHistoryMenu.setOnClickListener(this);
  }

}
