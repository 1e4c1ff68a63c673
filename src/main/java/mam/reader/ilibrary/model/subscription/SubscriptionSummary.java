/*
 * Holds the cost figures and order details of one subscription, built either from a JSON object by
 * fromJson or from a Parcel by CREATOR. fromJson reads each value by its key constant through the
 * JsonUtils helpers. writeToParcel and createFromParcel handle the same six values in one fixed
 * order: totalPayment, orderId, paymentMethod, reward, totalSubscriptionCost, paymentMethodId. A
 * change to one sequence must be matched in the other, or later values are read into the wrong
 * fields.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

/**
 * Summary of subscription cost
 */
public class SubscriptionSummary implements Parcelable {
    /**
     * JSON key names read by fromJson; they are public and not final, so reassigning one changes
     * the key that every later parse looks up.
     */
    public static String totalPaymentKey = "total_payment";
    public static String orderIdKey = "order_id";
    public static String paymentMethodKey = "payment_maethod";
    public static String rewardKey = "reward";
    public static String totalSubscriptionCostKey = "total_subscription_cost";
    public static String paymentMethodIdKey = "payment_method_id";

    /**
     * Amounts are plain ints, so any fractional part has to be dropped or scaled by
     * JsonUtils.getInt before it gets here.
     */
    int totalPayment;
    int reward;
    int totalSubscriptionCost;
    int paymentMethodId;
    String orderId;
    String paymentMethod;

    /**
     * Builds a fresh instance on each call and fills every field by its key; the JSONObject itself
     * is not kept.
     */
    public static SubscriptionSummary fromJson(JSONObject jsonObject) {
        SubscriptionSummary subscriptionSummary = new SubscriptionSummary();
        subscriptionSummary.setTotalPayment(JsonUtils.getInt(jsonObject, totalPaymentKey));
        subscriptionSummary.setOrderId(JsonUtils.getString(jsonObject, orderIdKey));
        subscriptionSummary.setPaymentMethod(JsonUtils.getString(jsonObject, paymentMethodKey));
        subscriptionSummary.setReward(JsonUtils.getInt(jsonObject, rewardKey));
        subscriptionSummary.setTotalSubscriptionCost(JsonUtils.getInt(jsonObject, totalSubscriptionCostKey));
        subscriptionSummary.setPaymentMethodId(JsonUtils.getInt(jsonObject, paymentMethodIdKey));
        return subscriptionSummary;
    }

    public int getTotalPayment() {
        return totalPayment;
    }

    public void setTotalPayment(int totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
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

    public void setTotalSubscriptionCost(int totalSubscriptionCost) {
        this.totalSubscriptionCost = totalSubscriptionCost;
    }

    public int getTotalSubscriptionCost() {
        return totalSubscriptionCost;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel holds no file descriptors, which is true since only
        // ints and strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format: int, string, string, int, int, int, and createFromParcel
        // reads back in exactly this order.
        dest.writeInt(this.totalPayment);
        ParcelUtils.writeString(dest, this.orderId);
        ParcelUtils.writeString(dest, this.paymentMethod);
        dest.writeInt(this.reward);
        dest.writeInt(this.totalSubscriptionCost);
        dest.writeInt(this.paymentMethodId);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances, for example from an
     * Intent extra.
     */
    public static Parcelable.Creator<SubscriptionSummary> CREATOR = new Parcelable.Creator<SubscriptionSummary>() {
        @Override
        public SubscriptionSummary createFromParcel(Parcel in) {
            SubscriptionSummary subscriptionSummary = new SubscriptionSummary();

            // Reads mirror writeToParcel step by step; a reordering here without the same change
            // there swaps, for example, reward and totalSubscriptionCost.
            subscriptionSummary.setTotalPayment(in.readInt());
            subscriptionSummary.setOrderId(ParcelUtils.readString(in));
            subscriptionSummary.setPaymentMethod(ParcelUtils.readString(in));
            subscriptionSummary.setReward(in.readInt());
            subscriptionSummary.setTotalSubscriptionCost(in.readInt());
            subscriptionSummary.setPaymentMethodId(in.readInt());

            return subscriptionSummary;
        }

        @Override
        public SubscriptionSummary[] newArray(int size) {
            // Returns an array of nulls that the Parcel machinery fills as it reads each element.
            return new SubscriptionSummary[size];
        }
    };
}
