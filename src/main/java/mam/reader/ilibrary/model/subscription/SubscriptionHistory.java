/*
 * Records one past subscription for a history list: name, duration, raw and formatted start and
 * end, days spent, elapsed time, order id, rewards, total payment and payment method details.
 * fromJson reads sixteen keys. writeToParcel and CREATOR carry the same sixteen values in one
 * fixed order. The keys are package-private statics, so unlike in the other subscription classes,
 * code outside this package cannot read them.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class SubscriptionHistory implements Parcelable {

    /**
     * Most keys are snake_case, but Order_ID is looked up with exactly that capitalisation.
     */
    static String formattedEndDateKey= "formatted_end_date";
    static String durationKey = "duration";
    static String messageKey = "message";
    static String formattedStartDateKey = "formatted_start_date";
    static String idKey = "id";
    static String endKey = "end";
    static String nameKey = "name";
    static String daysSpentKey = "days_spent";
    static String orderIdKey = "Order_ID";
    static String elapsedTimeKey = "elapsed_time";
    static String startKey = "start";
    static String rewardsKey = "rewards";
    static String totalPaymentKey = "total_payment";
    static String paymentMethodCodeKey = "payment_method_code";
    static String paymentMethodIdKey = "payment_method_id";
    static String paymentMethodNameKey = "payment_method_name";

    /**
     * start and end hold the raw values, and the formatted fields hold display strings taken from
     * the same JSON. Nothing in this class derives one from the other.
     */
    String formattedEndDate, message, formattedStartDate, end, name, orderId,
            elapsedTime, start, paymentMethodCode, paymentMethodName;
    /**
     * These ints stay 0 until their setter runs.
     */
    int duration, id, daysSpent, rewards, totalPayment, paymentMethodId;

    public String getFormattedEndDate() {
        return formattedEndDate;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFormattedEndDate(String formattedEndDate) {
        this.formattedEndDate = formattedEndDate;
    }

    public int getDuration() {
        return duration;
    }

    public void setId(int id) {

    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setDaysSpent(int daysSpent) {
        this.daysSpent = daysSpent;
    }

    public void setFormattedStartDate(String formattedStartDate) {
        this.formattedStartDate = formattedStartDate;
    }

    public String getFormattedStartDate() {
        return formattedStartDate;
    }

    public void setRewards(int rewards) {
        this.rewards = rewards;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public int getDaysSpent() {
        return daysSpent;
    }

    public void setTotalPayment(int totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getStart() {
        return start;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public int getTotalPayment() {
        return totalPayment;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public void setPaymentMethodCode(String paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.paymentMethodName = paymentMethodName;
    }

    /**
     * Reads all sixteen keys with no presence checks. Each value goes straight to its own setter,
     * so the order of these calls does not change the result.
     */
    public static SubscriptionHistory fromJson(JSONObject json){
        SubscriptionHistory subscriptionHistory = new SubscriptionHistory();

        subscriptionHistory.setFormattedEndDate(JsonUtils.getString(json, formattedEndDateKey));
        subscriptionHistory.setDuration(JsonUtils.getInt(json, durationKey));
        subscriptionHistory.setMessage(JsonUtils.getString(json, messageKey));
        subscriptionHistory.setFormattedStartDate(JsonUtils.getString(json, formattedStartDateKey));
        subscriptionHistory.setId(JsonUtils.getInt(json, idKey));
        subscriptionHistory.setEnd(JsonUtils.getString(json, endKey));
        subscriptionHistory.setName(JsonUtils.getString(json, nameKey));
        subscriptionHistory.setDaysSpent(JsonUtils.getInt(json, daysSpentKey));
        subscriptionHistory.setOrderId(JsonUtils.getString(json, orderIdKey));
        subscriptionHistory.setElapsedTime(JsonUtils.getString(json, elapsedTimeKey));
        subscriptionHistory.setStart(JsonUtils.getString(json, startKey));
        subscriptionHistory.setRewards(JsonUtils.getInt(json, rewardsKey));
        subscriptionHistory.setTotalPayment(JsonUtils.getInt(json, totalPaymentKey));
        subscriptionHistory.setPaymentMethodCode(JsonUtils.getString(json, paymentMethodCodeKey));
        subscriptionHistory.setPaymentMethodId(JsonUtils.getInt(json, paymentMethodIdKey));
        subscriptionHistory.setPaymentMethodName(JsonUtils.getString(json, paymentMethodNameKey));

        return subscriptionHistory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel order matches fromJson's key order, from formattedEndDate first to
     * paymentMethodName last. createFromParcel must read an int where an int was written and a
     * string where a string was written, or every later value is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(formattedEndDate);
        dest.writeInt(duration);
        dest.writeString(message);
        dest.writeString(formattedStartDate);
        dest.writeInt(id);
        dest.writeString(end);
        dest.writeString(name);
        dest.writeInt(daysSpent);
        dest.writeString(orderId);
        dest.writeString(elapsedTime);
        dest.writeString(start);
        dest.writeInt(rewards);
        dest.writeInt(totalPayment);
        dest.writeString(paymentMethodCode);
        dest.writeInt(paymentMethodId);
        dest.writeString(paymentMethodName);
    }

    /**
     * Reads the sixteen values back in writeToParcel's order and passes each to its setter. What
     * each setter does therefore decides what the rebuilt object holds.
     */
    public static Creator<SubscriptionHistory> CREATOR = new Creator<SubscriptionHistory>() {
        @Override
        public SubscriptionHistory createFromParcel(Parcel source) {
            SubscriptionHistory subscriptionHistory = new SubscriptionHistory();

            subscriptionHistory.setFormattedEndDate(ParcelUtils.readString(source));
            subscriptionHistory.setDuration(source.readInt());
            subscriptionHistory.setMessage(ParcelUtils.readString(source));
            subscriptionHistory.setFormattedStartDate(ParcelUtils.readString(source));
            subscriptionHistory.setId(source.readInt());
            subscriptionHistory.setEnd(ParcelUtils.readString(source));
            subscriptionHistory.setName(ParcelUtils.readString(source));
            subscriptionHistory.setDaysSpent(source.readInt());
            subscriptionHistory.setOrderId(ParcelUtils.readString(source));
            subscriptionHistory.setElapsedTime(ParcelUtils.readString(source));
            subscriptionHistory.setStart(ParcelUtils.readString(source));
            subscriptionHistory.setRewards(source.readInt());
            subscriptionHistory.setTotalPayment(source.readInt());
            subscriptionHistory.setPaymentMethodCode(ParcelUtils.readString(source));
            subscriptionHistory.setPaymentMethodId(source.readInt());
            subscriptionHistory.setPaymentMethodName(ParcelUtils.readString(source));

            return subscriptionHistory;
        }

        @Override
        public SubscriptionHistory[] newArray(int size) {
            return new SubscriptionHistory[size];
        }
    };
}
