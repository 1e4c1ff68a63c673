/*
 * Groups the data for confirming a subscription: a destination bank account, the
 * DetailSubscription being paid, and a DonationTutorial. fromJson fills each part on its own and
 * takes the tutorial from inside the bank object rather than from the top level. In the parcel the
 * three objects are written and read back in the order bank, subscription, tutorial, and any of
 * them may be null.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.model.donation.DonationBankAccount;
import mam.reader.ilibrary.model.donation.DonationTutorial;

import org.json.JSONException;
import org.json.JSONObject;

public class SubConfirmationDetail implements Parcelable {

    DonationBankAccount bank;
    DetailSubscription subscription;
    DonationTutorial tutorial;

    public static String bankKey = "bank";
    public static String subscriptionKey = "subscription";
    public static String tutorialKey = "tutorial";

    public SubConfirmationDetail() {
    }

    public DonationBankAccount getBank() {
        return bank;
    }

    public void setBank(DonationBankAccount bank) {
        this.bank = bank;
    }

    public void setTutorial(DonationTutorial tutorial) {
        this.tutorial = tutorial;
    }

    public void setSubscription(DetailSubscription subscription) {
        this.subscription = subscription;
    }

    public DetailSubscription getSubscription() {
        return subscription;
    }

    public DonationTutorial getTutorial() {
        return tutorial;
    }

    /**
     * A missing key, or a value that is not an object, leaves the matching field null. Each
     * exception is swallowed without logging, so a malformed part fails silently.
     */
    public static SubConfirmationDetail fromJson(JSONObject json){
        SubConfirmationDetail subConfirmationDetail = new SubConfirmationDetail();
        if(json.has(bankKey)){
            try {
                subConfirmationDetail.setBank(DonationBankAccount.fromJson(json.getJSONObject(bankKey)));
            } catch (JSONException e) {}
        }

        if(json.has(subscriptionKey)){
            try {
                subConfirmationDetail.setSubscription(DetailSubscription.fromJson(json.getJSONObject(subscriptionKey)));
            } catch (JSONException e) {}
        }

        // the tutorial sits inside the bank object
        try {
            // With no bank key, getJSONObject throws and the empty catch leaves tutorial null, so
            // a response without a bank never yields a tutorial.
            if(json.getJSONObject(bankKey).has(tutorialKey)){
                subConfirmationDetail.setTutorial(DonationTutorial.fromJson(json.getJSONObject(bankKey).getJSONObject(tutorialKey)));
            }
        } catch (JSONException e) {}

        return subConfirmationDetail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android's writeParcelable accepts null and writes a null marker, which readParcelable turns
     * back into null. That is why no presence flags are written here, unlike in the other classes
     * of this package.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bank, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(subscription, PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(tutorial, PARCELABLE_WRITE_RETURN_VALUE);
    }

    /**
     * Must read bank, subscription and tutorial in the same order as writeToParcel. Each read uses
     * its own type's class loader so the nested class can be found.
     */
    public static Creator<SubConfirmationDetail> CREATOR = new Creator<SubConfirmationDetail>() {
        @Override
        public SubConfirmationDetail createFromParcel(Parcel source) {
            SubConfirmationDetail subConfirmationDetail = new SubConfirmationDetail();

            subConfirmationDetail.setBank((DonationBankAccount) source.readParcelable(DonationBankAccount.class.getClassLoader()));
            subConfirmationDetail.setSubscription((DetailSubscription) source.readParcelable(DetailSubscription.class.getClassLoader()));
            subConfirmationDetail.setTutorial((DonationTutorial) source.readParcelable(DonationTutorial.class.getClassLoader()));

            return subConfirmationDetail;
        }

        @Override
        public SubConfirmationDetail[] newArray(int size) {
            return new SubConfirmationDetail[size];
        }
    };
}
