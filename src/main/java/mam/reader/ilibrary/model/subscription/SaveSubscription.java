/*
 * Bundles the reply to saving a subscription: a total payment, a payment URL, optional nested
 * PaymentResult, PaymentMethod and SubscriptionSummary objects, and a list of destination bank
 * accounts. fromJson reads each nested part only if its capitalised key exists. A part whose value
 * has the wrong type is left null without any message. The parcel layout follows the same
 * sequence: the two plain values, one 1/0 flag per nested object with the object after a 1, then
 * an account count followed by that many accounts.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.model.PaymentMethod;
import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveSubscription implements Parcelable {

    int totalPayment;
    String paymentUrl;
    PaymentResult paymentResult;
    PaymentMethod paymentMethod;
    SubscriptionSummary subscription;
    /**
     * Null rather than empty when there are no accounts. Both fromJson and createFromParcel leave
     * it unset for an empty array or a count of 0, so callers of getAccounts must handle null.
     */
    ArrayList<DonationBankAccount> accounts;

    /**
     * These keys start with a capital letter, unlike the snake_case keys of the nested types they
     * lead to.
     */
    public static String totalPaymentKey = "Total_payment";
    public static String paymentResultKey = "Payment_result";
    public static String paymentMethodKey = "Payment_method";
    public static String subscriptionKey = "Subscription";
    public static String accountDestinationKey = "Account_destination";
    public static String paymentUrlKey = "Payment_url";

    public SaveSubscription() {
    }

    public PaymentResult getPaymentResult() {
        return paymentResult;
    }

    public void setTotalPayment(int totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setAccounts(ArrayList<DonationBankAccount> accounts) {
        this.accounts = accounts;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentResult(PaymentResult paymentResult) {
        this.paymentResult = paymentResult;
    }

    public void setSubscription(SubscriptionSummary subscription) {
        this.subscription = subscription;
    }

    public SubscriptionSummary getSubscription() {
        return subscription;
    }

    public ArrayList<DonationBankAccount> getAccounts() {
        return accounts;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    /**
     * Each nested block catches its own JSONException. A bad value under one key therefore leaves
     * only that field null, and parsing carries on with the next key.
     */
    public static SaveSubscription fromJson(JSONObject json) {
        SaveSubscription saveSubscription = new SaveSubscription();

        saveSubscription.setTotalPayment(JsonUtils.getInt(json, totalPaymentKey));
        saveSubscription.setPaymentUrl(JsonUtils.getString(json, paymentUrlKey));

        if (json.has(paymentResultKey)) {
            try {
                saveSubscription.setPaymentResult(PaymentResult.fromJson(json.getJSONObject(paymentResultKey)));
            } catch (JSONException e) {

            }
        }

        if(json.has(paymentMethodKey)){
            try {
                saveSubscription.setPaymentMethod(PaymentMethod.fromJson(json.getJSONObject(paymentMethodKey)));
            } catch (JSONException e) {

            }
        }

        if(json.has(subscriptionKey)){
            try {
                saveSubscription.setSubscription(SubscriptionSummary.fromJson(json.getJSONObject(subscriptionKey)));
            } catch (JSONException e) {

            }
        }

        if(json.has(accountDestinationKey)){
            try {
                JSONArray accountDestinations = json.getJSONArray(accountDestinationKey);
                // An empty array never creates a list. If any element is not an object, the
                // exception ends the loop before setAccounts runs, so the whole list is dropped
                // rather than just the bad entry. For example, [object, 5, object] leaves accounts
                // null.
                if (accountDestinations.length() > 0) {
                    ArrayList<DonationBankAccount> destinations = new ArrayList<>();
                    for (int i = 0; i < accountDestinations.length(); ++i) {
                        destinations.add(DonationBankAccount.fromJson(accountDestinations.getJSONObject(i)));
                    }
                    saveSubscription.setAccounts(destinations);
                }
            } catch (JSONException e) {

            }
        }

        return saveSubscription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Example layout for a reply with a result, no method, a subscription and two accounts:
     * totalPayment int, paymentUrl string, 1, result, 0, 1, summary, 2, account, account.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalPayment);
        ParcelUtils.writeString(dest, paymentUrl);

        if(paymentResult != null) {
            dest.writeInt(1);
            dest.writeParcelable(paymentResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            dest.writeInt(0);
        }

        if(paymentMethod != null) {
            dest.writeInt(1);
            dest.writeParcelable(paymentMethod, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            dest.writeInt(0);
        }

        if(subscription != null) {
            dest.writeInt(1);
            dest.writeParcelable(subscription, PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            dest.writeInt(0);
        }

        // An empty list is written exactly like null, as a count of 0.
        if(accounts != null && accounts.size() > 0){
            dest.writeInt(accounts.size());
            for(DonationBankAccount account : accounts){
                dest.writeParcelable(account, PARCELABLE_WRITE_RETURN_VALUE);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static Creator<SaveSubscription> CREATOR = new Creator<SaveSubscription>() {
        @Override
        public SaveSubscription createFromParcel(Parcel source) {
            SaveSubscription saveSubscription = new SaveSubscription();

            saveSubscription.setTotalPayment(source.readInt());
            saveSubscription.setPaymentUrl(ParcelUtils.readString(source));

            if(source.readInt() > 0){
                saveSubscription.setPaymentResult((PaymentResult) source.readParcelable(PaymentResult.class.getClassLoader()));
            }

            if(source.readInt() > 0){
                saveSubscription.setPaymentMethod((PaymentMethod) source.readParcelable(PaymentMethod.class.getClassLoader()));
            }

            if(source.readInt() > 0) {
                saveSubscription.setSubscription((SubscriptionSummary) source.readParcelable(SubscriptionSummary.class.getClassLoader()));
            }

            // The count written by writeToParcel drives the loop that follows. For example, 2
            // reads two accounts, and 0 reads none and leaves accounts null.
            int size = source.readInt();
            if(size > 0) {
                ArrayList<DonationBankAccount> accounts = new ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    accounts.add((DonationBankAccount) source.readParcelable(DonationBankAccount.class.getClassLoader()));
                }
                saveSubscription.setAccounts(accounts);
            }

            return saveSubscription;
        }

        @Override
        public SaveSubscription[] newArray(int size) {
            return new SaveSubscription[size];
        }
    };
}
