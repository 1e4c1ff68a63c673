/*
 * Holds a payment gateway's reply for one transaction: result code and message, transaction id,
 * virtual account number, reference, date, time, amount and bank details, plus an optional nested
 * DonationTutorial. fromJson maps each string from its JSON key and builds the tutorial only when
 * a tutorial key exists. writeToParcel and CREATOR carry the fifteen strings in one shared order
 * that starts with tXid rather than the result code. A 1/0 flag follows the strings, then the
 * tutorial itself when the flag is 1.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.model.donation.DonationTutorial;
import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResult implements Parcelable {

    /**
     * Every gateway value, amount included, is kept as the string that was read, so this class
     * does no number conversion or formatting.
     */
    String resultCode, resultMsg, tXid, bankVacctNo, referenceNo, transDt, transTm,
            amount, description, callbackUrl, bankCd, payMethod, bankName, logo, bankDescription;
    /**
     * Stays null unless the JSON held a tutorial object or the parcel carried one.
     */
    DonationTutorial tutorial;

    /**
     * The keys mix camelCase gateway names such as resultCd and tXid with snake_case ones such as
     * bank_name. fromJson looks up each key literally, so its case must match the response
     * exactly.
     */
    public static String resultCodeKey = "resultCd";
    public static String resultMsgKey = "resultMsg";
    public static String tXidKey = "tXid";
    public static String bankVacctNoKey = "bankVacctNo";
    public static String referenceNoKey = "referenceNo";
    public static String transDtKey = "transDt";
    public static String transTmKey = "transTm";
    public static String amountKey = "amount";
    public static String descriptionKey = "description";
    public static String callbackUrlKey = "callbackUrl";
    public static String bankCdKey = "bankCd";
    public static String payMethodKey = "payMethod";
    public static String bankNameKey = "bank_name";
    public static String logoKey = "logo";
    public static String tutorialKey = "tutorial";
    public static String bankDescriptionKey = "bank_description";

    public PaymentResult() {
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

    public String getBankVacctNo() {
        return bankVacctNo;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public String getAmount() {
        return amount;
    }

    public void setTXid(String tXid) {
        this.tXid = tXid;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankVacctNo(String bankVacctNo) {
        this.bankVacctNo = bankVacctNo;
    }

    public String getLogo() {
        return logo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getBankDescription() {
        return bankDescription;
    }

    public void setTransDt(String transDt) {
        this.transDt = transDt;
    }

    public void setTransTm(String transTm) {
        this.transTm = transTm;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setBankCd(String bankCd) {
        this.bankCd = bankCd;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setBankDescription(String bankDescription) {
        this.bankDescription = bankDescription;
    }

    /**
     * Reads the fifteen strings first and the optional tutorial last. If the tutorial key holds
     * something other than an object, such as a string or JSON null, getJSONObject throws. The
     * stack trace is printed, tutorial stays null, and the rest of the result is still returned.
     */
    public static PaymentResult fromJson(JSONObject json){
        PaymentResult paymentResult = new PaymentResult();

        paymentResult.setResultCode(JsonUtils.getString(json, resultCodeKey));
        paymentResult.setResultMsg(JsonUtils.getString(json, resultMsgKey));
        paymentResult.setTXid(JsonUtils.getString(json, tXidKey));
        paymentResult.setBankVacctNo(JsonUtils.getString(json, bankVacctNoKey));
        paymentResult.setReferenceNo(JsonUtils.getString(json, referenceNoKey));
        paymentResult.setTransDt(JsonUtils.getString(json, transDtKey));
        paymentResult.setTransTm(JsonUtils.getString(json, transTmKey));
        paymentResult.setAmount(JsonUtils.getString(json, amountKey));
        paymentResult.setDescription(JsonUtils.getString(json, descriptionKey));
        paymentResult.setCallbackUrl(JsonUtils.getString(json, callbackUrlKey));
        paymentResult.setBankCd(JsonUtils.getString(json, bankCdKey));
        paymentResult.setPayMethod(JsonUtils.getString(json, payMethodKey));
        paymentResult.setBankName(JsonUtils.getString(json, bankNameKey));
        paymentResult.setLogo(JsonUtils.getString(json, logoKey));
        paymentResult.setBankDescription(JsonUtils.getString(json, bankDescriptionKey));

        // The has() check keeps an absent key away from getJSONObject, which throws on a missing
        // key.
        if(json.has(tutorialKey)){
            try {
                paymentResult.setTutorial(DonationTutorial.fromJson(json.getJSONObject(tutorialKey)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return paymentResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings go through ParcelUtils.writeString, which CREATOR pairs with ParcelUtils.readString.
     * tXid is written first, so the read order must start with tXid too, even though fromJson
     * reads the result code first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, tXid);
        ParcelUtils.writeString(dest, resultCode);
        ParcelUtils.writeString(dest, resultMsg);
        ParcelUtils.writeString(dest, bankVacctNo);
        ParcelUtils.writeString(dest, referenceNo);
        ParcelUtils.writeString(dest, transDt);
        ParcelUtils.writeString(dest, transTm);
        ParcelUtils.writeString(dest, amount);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeString(dest,callbackUrl);
        ParcelUtils.writeString(dest, bankCd);
        ParcelUtils.writeString(dest, payMethod);
        ParcelUtils.writeString(dest, bankName);
        ParcelUtils.writeString(dest, logo);
        ParcelUtils.writeString(dest, bankDescription);

        // presence flag read back by CREATOR before the tutorial
        if(tutorial != null) {
            dest.writeInt(1);
            // writeParcelable records the concrete class name, so the reader has to pass a class
            // loader that can find DonationTutorial.
            dest.writeParcelable(tutorial, PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Reads the values in writeToParcel's order. The flag must be read even when no tutorial
     * follows; a flag of 0 skips the tutorial read and leaves that field null.
     */
    public static Creator<PaymentResult> CREATOR = new Creator<PaymentResult>() {
        @Override
        public PaymentResult createFromParcel(Parcel source) {
            PaymentResult paymentResult =new PaymentResult();

            paymentResult.setTXid(ParcelUtils.readString(source));
            paymentResult.setResultCode(ParcelUtils.readString(source));
            paymentResult.setResultMsg(ParcelUtils.readString(source));
            paymentResult.setBankVacctNo(ParcelUtils.readString(source));
            paymentResult.setReferenceNo(ParcelUtils.readString(source));
            paymentResult.setTransDt(ParcelUtils.readString(source));
            paymentResult.setTransTm(ParcelUtils.readString(source));
            paymentResult.setAmount(ParcelUtils.readString(source));
            paymentResult.setDescription(ParcelUtils.readString(source));
            paymentResult.setCallbackUrl(ParcelUtils.readString(source));
            paymentResult.setBankCd(ParcelUtils.readString(source));
            paymentResult.setPayMethod(ParcelUtils.readString(source));
            paymentResult.setBankName(ParcelUtils.readString(source));
            paymentResult.setLogo(ParcelUtils.readString(source));
            paymentResult.setBankDescription(ParcelUtils.readString(source));

            // Any positive flag counts as present, and writeToParcel writes only 1 or 0.
            if(source.readInt() > 0) {
                paymentResult.setTutorial((DonationTutorial) source.readParcelable(DonationTutorial.class.getClassLoader()));
            }

            return paymentResult;
        }

        @Override
        public PaymentResult[] newArray(int size) {
            return new PaymentResult[size];
        }
    };
}
