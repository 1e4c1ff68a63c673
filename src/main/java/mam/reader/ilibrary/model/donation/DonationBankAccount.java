/*
 * Describes one bank account offered for donation payments, with its bank details, display text,
 * id, reward, total payment and an optional tutorial. fromJson reads each scalar through JsonUtils
 * and hands the nested tutorial object to DonationTutorial.fromJson. writeToParcel and the
 * CREATOR's readFromParcel carry the same values between Android components in one fixed order.
 * The tutorial is the only nested value and may be null, so it is preceded by a flag in the
 * parcel.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DonationBankAccount implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Optional; set only when the JSON has a tutorial object or the parcel flag is positive.
     */
    DonationTutorial tutorial;
    public static String tutorialKey = "tutorial";

    String bankName;
    public static String bankNameKey = "bank_name";

    String bankBranch;
    public static String bankBranchKey = "bank_branch";

    String bankCode;
    public static String codeKey = "code";

    String accountNumber;
    public static String accountNumberKey = "account_number";

    String logo;
    public static String logoKey = "logo";

    String type;
    public static String typeKey = "type";

    String descriptions;
    public static String descriptionsKey = "descriptions";

    /**
     * accountId is filled from the plain id key in JSON.
     */
    int accountId;
    public static String idKey = "id";

    int reward;
    public static String rewardKey = "reward";

    int totalPayment;
    public static String totalPaymentKey = "total_payment";

    /**
     * Scalar fields are copied via JsonUtils whether or not their keys exist; only the tutorial is
     * guarded by has(), and a tutorial value that is not an object throws, is logged, and leaves
     * tutorial null while the other fields remain set.
     */
    public static DonationBankAccount fromJson(JSONObject jsonObject) {
        DonationBankAccount acc = new DonationBankAccount();
        acc.setBankName(JsonUtils.getString(jsonObject, bankNameKey));
        acc.setBankBranch(JsonUtils.getString(jsonObject, bankBranchKey));
        acc.setBankCode(JsonUtils.getString(jsonObject, codeKey));
        acc.setAccountNumber(JsonUtils.getString(jsonObject, accountNumberKey));
        acc.setLogo(JsonUtils.getString(jsonObject, logoKey));
        acc.setType(JsonUtils.getString(jsonObject, typeKey));
        acc.setDescriptions(JsonUtils.getString(jsonObject, descriptionsKey));
        acc.setAccountId(JsonUtils.getInt(jsonObject, idKey));
        acc.setReward(JsonUtils.getInt(jsonObject, rewardKey));
        acc.setTotalPayment(JsonUtils.getInt(jsonObject, totalPaymentKey));

        if (jsonObject.has(tutorialKey)) {
            try {
                JSONObject jObject = jsonObject.getJSONObject(tutorialKey);
                DonationTutorial tutorial = DonationTutorial.fromJson(jObject);
                acc.setTutorial(tutorial);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return acc;
    }

    public DonationTutorial getTutorial() {
        return tutorial;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setTutorial(DonationTutorial tutorial) {
        this.tutorial = tutorial;
    }

    public String getBankName() {
        return bankName;
    }

    public void setTotalPayment(int totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public int getReward() {
        return reward;
    }

    public int getTotalPayment() {
        return totalPayment;
    }

    /**
     * Writes the seven strings, then the three ints, then the tutorial flag; readFromParcel
     * mirrors this exact order, so moving one write, such as putting accountId before the strings,
     * would make every later read return the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtils.writeString(parcel, this.bankName);
        ParcelUtils.writeString(parcel, this.bankBranch);
        ParcelUtils.writeString(parcel, this.bankCode);
        ParcelUtils.writeString(parcel, this.accountNumber);
        ParcelUtils.writeString(parcel, logo);
        ParcelUtils.writeString(parcel, type);
        ParcelUtils.writeString(parcel, descriptions);
        parcel.writeInt(this.accountId);
        parcel.writeInt(reward);
        // The tutorial comes after every scalar, so the scalar layout stays fixed whether or not a
        // tutorial is present.
        parcel.writeInt(totalPayment);
        // flag telling the reader whether a tutorial follows
        if (this.tutorial != null) {
            parcel.writeInt(1);
            parcel.writeParcelable(this.tutorial, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            parcel.writeInt(0);
        }
    }

    /**
     * Rebuilds an account by calling setters in write order; createFromParcel and newArray forward
     * to readFromParcel and newArrayOf.
     */
    public static Creator<DonationBankAccount> CREATOR = new Creator<DonationBankAccount>() {

        public DonationBankAccount[] newArrayOf(int size) {
            return new DonationBankAccount[size];
        }

        public DonationBankAccount readFromParcel(Parcel parcel) {
            DonationBankAccount account = new DonationBankAccount();
            account.setBankName(ParcelUtils.readString(parcel));
            account.setBankBranch(ParcelUtils.readString(parcel));
            account.setBankCode(ParcelUtils.readString(parcel));
            account.setAccountNumber(ParcelUtils.readString(parcel));
            account.setLogo(ParcelUtils.readString(parcel));
            account.setType(ParcelUtils.readString(parcel));
            account.setDescriptions(ParcelUtils.readString(parcel));
            account.setAccountId(parcel.readInt());
            account.setReward(parcel.readInt());
            account.setTotalPayment(parcel.readInt());

            // Any positive flag means a tutorial follows; the writer only produces 1 or 0, so a 0
            // skips the read and leaves tutorial null.
            int tutorialFlag = parcel.readInt();
            if (tutorialFlag > 0) {
                // readParcelable needs DonationTutorial's class loader to find its CREATOR from
                // the class name writeParcelable stored.
                DonationTutorial tutorial = parcel.readParcelable(DonationTutorial.class.getClassLoader());
                account.setTutorial(tutorial);
            }
            return account;
        }

        @Override
        public DonationBankAccount createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public DonationBankAccount[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
