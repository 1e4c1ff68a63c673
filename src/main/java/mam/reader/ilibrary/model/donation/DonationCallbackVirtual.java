/*
 * Holds a virtual-account payment result: result code and message, transaction and reference
 * identifiers, the virtual account number, timing, amount and bank details, plus an optional
 * tutorial. fromJson copies each value from its short JSON key, such as tXid or bankVacctNo, and
 * parses the tutorial object via DonationTutorial.fromJson. writeToParcel and the CREATOR's
 * readFromParcel move the object between Android components. All twelve values are kept as
 * strings, so the parcel layout is a run of strings followed by a tutorial flag.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationCallbackVirtual implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * resultCode and resultMessage come from the resultCd and resultMsg keys and are kept as sent,
     * not interpreted here.
     */
    String resultCode;
    public static String resultCodeKey = "resultCd";

    /**
     * Optional nested tutorial; null when absent from JSON, malformed, or flagged 0 in the parcel.
     */
    DonationTutorial tutorial;
    public static String tutorialKey = "tutorial";

    String resultMessage;
    public static String resultMessageKey = "resultMsg";

    String transactionId;
    public static String transactionIdKey = "tXid";

    String bankVirtualAccountNumber;
    public static String bankVirtualAccountNumberKey = "bankVacctNo";

    String referenceNumber;
    public static String referenceNumberKey = "referenceNo";

    String transactionDate;
    public static String transactionDateKey = "transDt";

    String transactionTime;
    public static String transactionTimeKey = "transTm";

    /**
     * amount is a String, unlike the int totals in the other donation models, so it is stored and
     * parceled as text with no numeric parsing.
     */
    String amount;
    public static String amountKey = "amount";

    String description;
    public static String descriptionKey = "description";

    String callbackUrl;
    public static String callbackUrlKey = "callbackUrl";

    String bankCode;
    public static String bankCodeKey = "bankCd";

    String payMethod;
    public static String payMethodKey = "payMethod";

    /**
     * Copies all twelve strings through JsonUtils, then parses tutorial only if the key exists; a
     * non-object tutorial value throws inside the try, is logged, and leaves tutorial null while
     * the strings stay set.
     */
    public static DonationCallbackVirtual fromJson(JSONObject jsonObject) {
        DonationCallbackVirtual callback = new DonationCallbackVirtual();
        callback.setResultCode(JsonUtils.getString(jsonObject, resultCodeKey));
        callback.setResultMessage(JsonUtils.getString(jsonObject, resultMessageKey));
        callback.setTransactionId(JsonUtils.getString(jsonObject, transactionIdKey));
        callback.setBankVirtualAccountNumber(JsonUtils.getString(jsonObject, bankVirtualAccountNumberKey));
        callback.setReferenceNumber(JsonUtils.getString(jsonObject, referenceNumberKey));
        callback.setTransactionDate(JsonUtils.getString(jsonObject, transactionDateKey));
        callback.setTransactionTime(JsonUtils.getString(jsonObject, transactionTimeKey));
        callback.setAmount(JsonUtils.getString(jsonObject, amountKey));
        callback.setDescription(JsonUtils.getString(jsonObject, descriptionKey));
        callback.setCallbackUrl(JsonUtils.getString(jsonObject, callbackUrlKey));
        callback.setBankCode(JsonUtils.getString(jsonObject, bankCodeKey));
        callback.setPayMethod(JsonUtils.getString(jsonObject, payMethodKey));

        // has() guards against a missing key, so only a present but wrongly typed value reaches
        // the catch.
        if (jsonObject.has(tutorialKey)) {
            try {
                JSONObject jObject = jsonObject.getJSONObject(tutorialKey);
                DonationTutorial tutorial = DonationTutorial.fromJson(jObject);
                callback.setTutorial(tutorial);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return callback;
    }

    public DonationTutorial getTutorial() {
        return tutorial;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setTutorial(DonationTutorial tutorial) {
        this.tutorial = tutorial;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getBankVirtualAccountNumber() {
        return bankVirtualAccountNumber;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAmount() {
        return amount;
    }

    public void setBankVirtualAccountNumber(String bankVirtualAccountNumber) {
        this.bankVirtualAccountNumber = bankVirtualAccountNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Writes transactionId first, unlike fromJson, which starts with resultCode; only the parcel
     * order matters, and readFromParcel reads the same twelve strings in this sequence before the
     * flag.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtils.writeString(parcel, this.transactionId);
        ParcelUtils.writeString(parcel, this.resultCode);
        ParcelUtils.writeString(parcel, this.resultMessage);
        ParcelUtils.writeString(parcel, this.bankVirtualAccountNumber);
        ParcelUtils.writeString(parcel, this.referenceNumber);
        ParcelUtils.writeString(parcel, this.transactionDate);
        ParcelUtils.writeString(parcel, this.transactionTime);
        ParcelUtils.writeString(parcel, this.amount);
        ParcelUtils.writeString(parcel, this.description);
        ParcelUtils.writeString(parcel, this.callbackUrl);
        ParcelUtils.writeString(parcel, this.bankCode);
        ParcelUtils.writeString(parcel, this.payMethod);
        // flag telling the reader whether a tutorial follows
        if (this.tutorial != null) {
            parcel.writeInt(1);
            parcel.writeParcelable(this.tutorial, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * Rebuilds the callback from a parcel; createFromParcel and newArray forward to readFromParcel
     * and newArrayOf.
     */
    public static Creator<DonationCallbackVirtual> CREATOR = new Creator<DonationCallbackVirtual>() {

        public DonationCallbackVirtual[] newArrayOf(int size) {
            return new DonationCallbackVirtual[size];
        }

        public DonationCallbackVirtual readFromParcel(Parcel parcel) {
            DonationCallbackVirtual callback = new DonationCallbackVirtual();
            // The first string read is transactionId, matching writeToParcel; reading resultCode
            // here instead would swap those two values without shifting the others, since both are
            // strings, so such a mistake would not fail loudly.
            callback.setTransactionId(ParcelUtils.readString(parcel));
            callback.setResultCode(ParcelUtils.readString(parcel));
            callback.setResultMessage(ParcelUtils.readString(parcel));
            callback.setBankVirtualAccountNumber(ParcelUtils.readString(parcel));
            callback.setReferenceNumber(ParcelUtils.readString(parcel));
            callback.setTransactionDate(ParcelUtils.readString(parcel));
            callback.setTransactionTime(ParcelUtils.readString(parcel));
            callback.setAmount(ParcelUtils.readString(parcel));
            callback.setDescription(ParcelUtils.readString(parcel));
            callback.setCallbackUrl(ParcelUtils.readString(parcel));
            callback.setBankCode(ParcelUtils.readString(parcel));
            callback.setPayMethod(ParcelUtils.readString(parcel));

            // The flag is read after all twelve strings; any positive value means a
            // DonationTutorial follows, and the writer emits 1 or 0.
            int tutorialFlag = parcel.readInt();
            if (tutorialFlag > 0) {
                // The class loader lets readParcelable resolve the class name that writeParcelable
                // stored ahead of the tutorial's contents.
                DonationTutorial tutorial = parcel.readParcelable(DonationTutorial.class.getClassLoader());
                callback.setTutorial(tutorial);
            }
            return callback;
        }

        @Override
        public DonationCallbackVirtual createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public DonationCallbackVirtual[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
