/*
 * Represents a payment confirmation record with a status code, id, payment method name and code,
 * timestamps, order id, total payment, message, type and elapsed time, and may hold a list of
 * nested confirmations of the same type. fromJson fills the scalars through JsonUtils and then
 * recursively parses a Confirmations array with DonationConfirmation.fromJson, so one response can
 * be a record wrapping several. writeToParcel and the CREATOR's readFromParcel transfer the scalar
 * fields in one shared order.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonationConfirmation implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Read as an int from the status_pembayaran_code key.
     */
    int statusCode;
    public static String statusCodeKey = "status_pembayaran_code";

    /**
     * Set by fromJson only when a non-empty Confirmations array parses fully; otherwise null.
     */
    public ArrayList<DonationConfirmation> confirmations;

    int id;
    public static String idKey = "id";

    String paymentMethodName;
    public static String paymentMethodNameKey = "payment_method_name";

    String paymentMethodCode;
    public static String paymentMethodCodeKey = "payment_method_code";

    String created;
    public static String createdKey = "created";

    /**
     * orderId is a String here, taken from the capitalised Order_ID key, whereas DonationOrder
     * uses order_id.
     */
    String orderId;
    public static String orderIdKey = "Order_ID";

    String modified;
    public static String modifiedKey = "modified";

    int totalPayment;
    public static String totalPaymentKey = "total_payment";

    String message;
    public static String messageKey = "message";

    String type;
    public static String typeKey = "type";

    String elapsedTime;
    public static String elapsedTimeKey = "elapsed_time";

    public static DonationConfirmation fromJson(JSONObject jsonObject) {
        DonationConfirmation con = new DonationConfirmation();
        con.setPaymentMethodName(JsonUtils.getString(jsonObject, paymentMethodNameKey));
        con.setTotalPayment(JsonUtils.getInt(jsonObject, totalPaymentKey));
        con.setCreated(JsonUtils.getString(jsonObject, createdKey));
        con.setOrderId(JsonUtils.getString(jsonObject, orderIdKey));
        con.setModified(JsonUtils.getString(jsonObject, modifiedKey));
        con.setElapsedTime(JsonUtils.getString(jsonObject, elapsedTimeKey));
        con.setMessage(JsonUtils.getString(jsonObject, messageKey));
        con.setId(JsonUtils.getInt(jsonObject, idKey));
        con.setPaymentMethodCode(JsonUtils.getString(jsonObject, paymentMethodCodeKey));
        con.setStatusCode(JsonUtils.getInt(jsonObject, statusCodeKey));
        con.setType(JsonUtils.getString(jsonObject, typeKey));
        // With no Confirmations key, getJSONArray throws; the catch logs it and the record is
        // returned with its scalars set and confirmations null. Leaf records inside the array take
        // this path too, which ends the recursion.
        try {
            JSONArray array = jsonObject.getJSONArray("Confirmations");
            // An empty array leaves confirmations null, and a bad element midway throws before
            // setConfirmations, so for three entries where the second is not an object, none are
            // kept.
            if (array.length() > 0) {
                ArrayList<DonationConfirmation> arrayList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jObject = array.getJSONObject(i);
                    // Each element is parsed with this same method, so nested entries may
                    // themselves carry Confirmations arrays.
                    DonationConfirmation subCon = DonationConfirmation.fromJson(jObject);
                    arrayList.add(subCon);
                }
                con.setConfirmations(arrayList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return con;
    }

    public ArrayList<DonationConfirmation> getConfirmations() {
        return confirmations;
    }

    public void setTotalPayment(int totalPayment) {
        this.totalPayment = totalPayment;
    }

    public void setPaymentMethodCode(String paymentMethodCode) {
        this.paymentMethodCode = paymentMethodCode;
    }

    public void setConfirmations(ArrayList<DonationConfirmation> confirmations) {
        this.confirmations = confirmations;
    }

    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.paymentMethodName = paymentMethodName;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getCreated() {
        return created;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getTotalPayment() {
        return totalPayment;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Writes totalPayment, six strings, id, paymentMethodCode, statusCode and type in that order;
     * ints and strings are interleaved, so readFromParcel must match position by position or later
     * values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.totalPayment);
        ParcelUtils.writeString(parcel, this.paymentMethodName);
        ParcelUtils.writeString(parcel, this.created);
        ParcelUtils.writeString(parcel, this.orderId);
        ParcelUtils.writeString(parcel, this.modified);
        ParcelUtils.writeString(parcel, this.elapsedTime);
        ParcelUtils.writeString(parcel, this.message);
        parcel.writeInt(this.id);
        ParcelUtils.writeString(parcel, this.paymentMethodCode);
        parcel.writeInt(this.statusCode);
        ParcelUtils.writeString(parcel, this.type);
    }

    /**
     * Rebuilds a record by calling setters in write order; createFromParcel and newArray forward
     * to readFromParcel and newArrayOf.
     */
    public static Creator<DonationConfirmation> CREATOR = new Creator<DonationConfirmation>() {

        public DonationConfirmation[] newArrayOf(int size) {
            return new DonationConfirmation[size];
        }

        public DonationConfirmation readFromParcel(Parcel parcel) {
            DonationConfirmation con = new DonationConfirmation();
            con.setTotalPayment(parcel.readInt());
            con.setPaymentMethodName(ParcelUtils.readString(parcel));
            con.setCreated(ParcelUtils.readString(parcel));
            con.setOrderId(ParcelUtils.readString(parcel));
            con.setModified(ParcelUtils.readString(parcel));
            con.setElapsedTime(ParcelUtils.readString(parcel));
            con.setMessage(ParcelUtils.readString(parcel));
            // id sits between message and paymentMethodCode on both sides; moving it on only one
            // side would shift the remaining reads.
            con.setId(parcel.readInt());
            con.setPaymentMethodCode(ParcelUtils.readString(parcel));
            con.setStatusCode(parcel.readInt());
            con.setType(ParcelUtils.readString(parcel));

            return con;
        }

        @Override
        public DonationConfirmation createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public DonationConfirmation[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
