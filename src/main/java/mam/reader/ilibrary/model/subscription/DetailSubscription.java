/*
 * Holds the details of one subscription order: its type, payment method and status, subscription
 * code, start and end as strings, message, descriptions, price and several ids. fromJson fills it
 * from a JSON object by reading each field under its matching public static key. writeToParcel and
 * CREATOR move the same fourteen fields through an Android Parcel in one fixed order, and the two
 * must stay in step. Instances start empty from the no-argument constructor and are filled through
 * setters; only payment status, duration and total price have getters here.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class DetailSubscription implements Parcelable {

    /**
     * Text values are kept exactly as read. start and end stay strings, so this class parses no
     * dates.
     */
    String subscribeType, paymentMethod, paymentStatus, subscriptionCode, end, message, subscriptionDescriptions, start;
    /**
     * Integer fields stay 0 until a setter runs, for example on an instance built with the bare
     * constructor.
     */
    int id, paymentMethodId, totalPrice, userId, subscribeTypeId, duration;

    /**
     * These are the JSON keys fromJson looks up. They are public and non-final, so other code can
     * read them, and reassigning one changes what every later parse looks up.
     */
    public static String subscribeTypeKey = "subscribe_type";
    public static String paymentMethodKey = "payment_method";
    public static String paymentStatusKey = "payment_status";
    public static String subscriptionCodeKey = "subscription_code";
    public static String durationKey = "duration";
    public static String endKey = "end";
    public static String messageKey = "message";
    public static String idKey = "id";
    public static String paymentMethodIdKey = "payment_method_id";
    public static String totalPriceKey = "total_price";
    public static String userIdKey = "user_id";
    public static String subscriptionDescriptionsKey = "subscription_descriptions";
    public static String startKey = "start";
    public static String subscribeTypeIdKey = "subscribe_type_id";

    public DetailSubscription() {
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSubscribeType(String subscribeType) {
        this.subscribeType = subscribeType;
    }

    public int getDuration() {
        return duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setTotalPrice(int totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setSubscriptionCode(String subscriptionCode) {
        this.subscriptionCode = subscriptionCode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setSubscribeTypeId(int subscribeTypeId) {
        this.subscribeTypeId = subscribeTypeId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubscriptionDescriptions(String subscriptionDescriptions) {
        this.subscriptionDescriptions = subscriptionDescriptions;
    }

    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Builds a new instance by calling one setter per key. It never checks that json holds a key,
     * so whatever JsonUtils returns for an absent key is stored as the field value.
     */
    public static DetailSubscription fromJson(JSONObject json){
        DetailSubscription detailSubscription = new DetailSubscription();

        detailSubscription.setSubscribeType(JsonUtils.getString(json, subscribeTypeKey));
        detailSubscription.setPaymentMethod(JsonUtils.getString(json, paymentMethodKey));
        detailSubscription.setPaymentStatus(JsonUtils.getString(json, paymentStatusKey));
        detailSubscription.setSubscriptionCode(JsonUtils.getString(json, subscriptionCodeKey));
        detailSubscription.setDuration(JsonUtils.getInt(json, durationKey));
        detailSubscription.setEnd(JsonUtils.getString(json, endKey));
        detailSubscription.setMessage(JsonUtils.getString(json, messageKey));
        detailSubscription.setId(JsonUtils.getInt(json, idKey));
        detailSubscription.setPaymentMethodId(JsonUtils.getInt(json, paymentMethodIdKey));
        detailSubscription.setTotalPrice(JsonUtils.getInt(json, totalPriceKey));
        detailSubscription.setUserId(JsonUtils.getInt(json, userIdKey));
        detailSubscription.setSubscriptionDescriptions(JsonUtils.getString(json, subscriptionDescriptionsKey));
        detailSubscription.setStart(JsonUtils.getString(json, startKey));
        detailSubscription.setSubscribeTypeId(JsonUtils.getInt(json, subscribeTypeIdKey));

        return detailSubscription;
    }

    /**
     * No file descriptors are carried, so the contents mask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is: four strings, duration, end, message, four ints, descriptions, start and
     * subscribeTypeId. createFromParcel reads in exactly this order. Adding or moving one write
     * without the matching read shifts every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subscribeType);
        dest.writeString(paymentMethod);
        dest.writeString(paymentStatus);
        dest.writeString(subscriptionCode);
        dest.writeInt(duration);
        dest.writeString(end);
        dest.writeString(message);
        dest.writeInt(id);
        dest.writeInt(paymentMethodId);
        dest.writeInt(totalPrice);
        dest.writeInt(userId);
        dest.writeString(subscriptionDescriptions);
        dest.writeString(start);
        dest.writeInt(subscribeTypeId);
    }

    /**
     * Rebuilds an instance from a Parcel produced by writeToParcel. It calls each setter in the
     * same sequence in which the values were written, reading ints where ints were written and
     * strings where strings were written.
     */
    public static Creator<DetailSubscription> CREATOR = new Creator<DetailSubscription>() {
        @Override
        public DetailSubscription createFromParcel(Parcel source) {
            DetailSubscription detailSubscription = new DetailSubscription();

            detailSubscription.setSubscribeType(ParcelUtils.readString(source));
            detailSubscription.setPaymentMethod(ParcelUtils.readString(source));
            detailSubscription.setPaymentStatus(ParcelUtils.readString(source));
            detailSubscription.setSubscriptionCode(ParcelUtils.readString(source));
            detailSubscription.setDuration(source.readInt());
            detailSubscription.setEnd(ParcelUtils.readString(source));
            detailSubscription.setMessage(ParcelUtils.readString(source));
            detailSubscription.setId(source.readInt());
            detailSubscription.setPaymentMethodId(source.readInt());
            detailSubscription.setTotalPrice(source.readInt());
            detailSubscription.setUserId(source.readInt());
            detailSubscription.setSubscriptionDescriptions(ParcelUtils.readString(source));
            detailSubscription.setStart(ParcelUtils.readString(source));
            detailSubscription.setSubscribeTypeId(source.readInt());


            return detailSubscription;
        }

        @Override
        public DetailSubscription[] newArray(int size) {
            return new DetailSubscription[size];
        }
    };
}
