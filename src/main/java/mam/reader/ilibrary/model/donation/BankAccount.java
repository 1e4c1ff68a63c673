/*
 * Holds a bank name, branch, numeric account id and account number, and carries them across
 * Android parcels; writeToParcel and the CREATOR's readFromParcel must handle the four values in
 * the same order, because the parcel holds no field names.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;

public class BankAccount implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    String bankName;
    public static String bankNameKey = "bank_name";

    String bankBranch;
    public static String bankBranchKey = "bank_branch";

    int accountId;
    public static String idKey = "id";

    String accountNumber;
    public static String accountNumberKey = "account_number";

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Writes bankName, bankBranch, accountId and accountNumber in that order, and readFromParcel
     * reads them back in the same sequence, so a new field must be added at the same position on
     * both sides.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtils.writeString(parcel, this.bankName);
        ParcelUtils.writeString(parcel, this.bankBranch);
        parcel.writeInt(this.accountId);
        ParcelUtils.writeString(parcel, accountNumber);
    }

    /**
     * Rebuilds a BankAccount by calling the setters in write order; createFromParcel and newArray
     * just forward to readFromParcel and newArrayOf.
     */
    public static Creator<BankAccount> CREATOR = new Creator<BankAccount>() {

        public BankAccount[] newArrayOf(int size) {
            return new BankAccount[size];
        }

        public BankAccount readFromParcel(Parcel parcel) {
            BankAccount account = new BankAccount();
            account.setBankName(ParcelUtils.readString(parcel));
            account.setBankBranch(ParcelUtils.readString(parcel));
            account.setAccountId(parcel.readInt());
            account.setAccountNumber(ParcelUtils.readString(parcel));
            return account;
        }

        @Override
        public BankAccount createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public BankAccount[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
