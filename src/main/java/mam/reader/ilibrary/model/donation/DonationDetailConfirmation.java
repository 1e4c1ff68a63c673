/*
 * Carries a single integer order id between Android components as a one-int parcel.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

public class DonationDetailConfirmation implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    int orderId;
    public static String orderIdKey = "order_id";

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    /**
     * The parcel holds only orderId, so readFromParcel reads exactly one int back.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.orderId);
    }

    /**
     * createFromParcel and newArray forward to readFromParcel and newArrayOf; any new field must
     * be written and read at the same position.
     */
    public static Creator<DonationDetailConfirmation> CREATOR = new Creator<DonationDetailConfirmation>() {

        public DonationDetailConfirmation[] newArrayOf(int size) {
            return new DonationDetailConfirmation[size];
        }

        public DonationDetailConfirmation readFromParcel(Parcel parcel) {
            DonationDetailConfirmation c = new DonationDetailConfirmation();
            c.setOrderId(parcel.readInt());
            return c;
        }

        @Override
        public DonationDetailConfirmation createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public DonationDetailConfirmation[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
