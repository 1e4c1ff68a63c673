/*
 * Models a donation order with its numeric id, string order id, payment totals, reward and payment
 * method details. fromJson fills it from a JSON object through JsonUtils, and writeToParcel with
 * the CREATOR's readFromParcel passes it between Android components in a fixed field order.
 * Donation.fromJson builds one from its Donations object, and Donation parcels it behind a
 * presence flag.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class DonationOrder implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * There is no setter for id, so fromJson and readFromParcel assign the field directly; getId
     * exposes it.
     */
    int id;
    public static String idKey = "id";

    int totalPayment;
    public static String totalPaymentKey = "total_payment";

    /**
     * orderId is a String, separate from the int id; one comes from order_id, the other from id.
     */
    String orderId;
    public static String orderIdKey = "order_id";

    String paymentMethod;
    public static String paymentMethodKey = "payment_method";

    int totalDonationCost;
    public static String totalDonationCostKey = "total_donation_cost";

    /**
     * reward is carried alongside totalPayment and totalDonationCost as a separate int; nothing
     * here derives one from another.
     */
    int reward;
    public static String rewardKey = "reward";

    int paymentMethodId;
    public static String paymentMethodIdKey = "payment_method_id";

    String paymentMethodCode;
    public static String paymentMethodCodeKey = "payment_method_code";

    /**
     * Reads every field via JsonUtils without has() checks, so what a missing key yields depends
     * on JsonUtils.getInt and getString; no exception is caught here.
     */
    public static DonationOrder fromJson(JSONObject jsonObject) {
        DonationOrder order = new DonationOrder();
        order.id = JsonUtils.getInt(jsonObject, idKey);
        order.setTotalPayment(JsonUtils.getInt(jsonObject, totalPaymentKey));
        order.setOrderId(JsonUtils.getString(jsonObject, orderIdKey));
        order.setPaymentMethod(JsonUtils.getString(jsonObject, paymentMethodKey));
        order.setTotalDonationCost(JsonUtils.getInt(jsonObject, totalDonationCostKey));
        order.setReward(JsonUtils.getInt(jsonObject, rewardKey));
        // paymentMethodId and paymentMethodCode are stored independently of the paymentMethod
        // string; nothing here checks that they agree.
        order.setPaymentMethodId(JsonUtils.getInt(jsonObject, paymentMethodIdKey));
        order.setPaymentMethodCode(JsonUtils.getString(jsonObject, paymentMethodCodeKey));
        return order;
    }

    public int getTotalPayment() {
        return totalPayment;
    }

    public void setTotalPayment(int totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setPaymentMethodCode(String paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public int getId() {
        return id;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTotalDonationCost(int totalDonationCost) {
        this.totalDonationCost = totalDonationCost;
    }

    public int getTotalDonationCost() {
        return totalDonationCost;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public int getReward() {
        return reward;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    /**
     * Layout: id, totalPayment, orderId, paymentMethod, totalDonationCost, reward, paymentMethodId,
     * paymentMethodCode. Ints and strings alternate, so reading out of order misreads every later
     * field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeInt(this.totalPayment);
        ParcelUtils.writeString(parcel, this.orderId);
        ParcelUtils.writeString(parcel, this.paymentMethod);
        parcel.writeInt(this.totalDonationCost);
        parcel.writeInt(this.reward);
        parcel.writeInt(this.paymentMethodId);
        ParcelUtils.writeString(parcel, this.paymentMethodCode);
    }

    /**
     * createFromParcel and newArray forward to readFromParcel and newArrayOf.
     */
    public static Creator<DonationOrder> CREATOR = new Creator<DonationOrder>() {
        public DonationOrder[] newArrayOf(int size) {
            return new DonationOrder[size];
        }

        // Reads in the layout order given above writeToParcel; for example, the fifth value read
        // is totalDonationCost, an int, after the two strings orderId and paymentMethod.
        public DonationOrder readFromParcel(Parcel parcel) {
            DonationOrder order = new DonationOrder();
            order.id = parcel.readInt();
            order.setTotalPayment(parcel.readInt());
            order.setOrderId(ParcelUtils.readString(parcel));
            order.setPaymentMethod(ParcelUtils.readString(parcel));
            order.setTotalDonationCost(parcel.readInt());
            order.setReward(parcel.readInt());
            order.setPaymentMethodId(parcel.readInt());
            order.setPaymentMethodCode(ParcelUtils.readString(parcel));
            return order;
        }

        @Override
        public DonationOrder createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public DonationOrder[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
