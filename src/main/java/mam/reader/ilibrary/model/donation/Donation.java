/*
 * Models a donation checkout: the books to donate, the offered payment methods, an optional order,
 * a total cost and a payment URL. fromJson builds it from a JSON object by handing each array
 * element to DonationBook.fromJson or DonationPaymentMethod.fromJson and the nested object to
 * DonationOrder.fromJson. writeToParcel and the CREATOR move the same state between Android
 * components. A books, payment-methods or order section that is absent, empty or malformed is left
 * null rather than failing the whole parse, so callers of getBooks and getOrder must expect null.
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

public class Donation implements Parcelable {

    /**
     * fromJson and readFromParcel leave this null rather than setting an empty list.
     */
    ArrayList<DonationBook> books;
    public static String booksKey = "Books";

    ArrayList<DonationPaymentMethod> paymentMethods;
    public static String paymentMethodsKey = "payment_methods";

    /**
     * Parsed from the nested Donations object, not from an order key.
     */
    DonationOrder order;
    public static String donationsKey = "Donations";

    int totalDonationCost;
    public static String totalDonationCostKey = "total_donation_cost";

    String paymentUrl;
    public static String paymentUrlKey = "Payment_url";

    public static Donation fromJson(JSONObject jsonObject) {
        Donation donation = new Donation();
        // totalDonationCost is read from the total_donation_cost key.
        donation.setTotalDonationCost(JsonUtils.getInt(jsonObject, totalDonationCostKey));
        // Books is parsed into a local list and assigned only after every element succeeds; if the
        // second of three elements is not an object, getJSONObject throws, the catch logs it, and
        // books stays null instead of holding one entry.
        if (jsonObject.has(booksKey)) {
            try {
                JSONArray array = jsonObject.getJSONArray(booksKey);
                if (array.length() > 0) {
                    ArrayList<DonationBook> books = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        DonationBook book = DonationBook.fromJson(object);
                        books.add(book);
                    }
                    donation.setBooks(books);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same all-or-nothing pattern as books: an empty or partly bad payment_methods array
        // leaves paymentMethods null.
        if (jsonObject.has(paymentMethodsKey)) {
            try {
                JSONArray array = jsonObject.getJSONArray(paymentMethodsKey);
                if (array.length() > 0) {
                    ArrayList<DonationPaymentMethod> methods = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        DonationPaymentMethod paymentMethod = DonationPaymentMethod.fromJson(object);
                        methods.add(paymentMethod);
                    }

                    donation.setPaymentMethods(methods);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // getJSONObject throws if Donations holds a non-object value, which is logged and leaves
        // order null.
        if (jsonObject.has(donationsKey)) {
            try {
                JSONObject object = jsonObject.getJSONObject(donationsKey);
                DonationOrder order = DonationOrder.fromJson(object);
                donation.setOrder(order);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // paymentUrl is only set when Payment_url is present; otherwise it stays null.
        if (jsonObject.has(Donation.paymentUrlKey)) {
            donation.setPaymentUrl(JsonUtils.getString(jsonObject, Donation.paymentUrlKey));
        }
        return donation;
    }

    public ArrayList<DonationBook> getBooks() {
        return books;
    }

    public void setTotalDonationCost(int totalDonationCost) {
        this.totalDonationCost = totalDonationCost;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setBooks(ArrayList<DonationBook> books) {
        this.books = books;
    }

    public void setOrder(DonationOrder order) {
        this.order = order;
    }

    public int getTotalDonationCost() {
        return totalDonationCost;
    }

    public void setPaymentMethods(ArrayList<DonationPaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public DonationOrder getOrder() {
        return order;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Layout: totalDonationCost, then a book count and that many books, then a method count and that many
     * methods. Next comes an order flag (1 or 0) with the order only if 1, then paymentUrl. Null
     * and empty lists both write count 0, so an empty list comes back null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.totalDonationCost);
        if (books == null || books.size() == 0) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(books.size());
            for (DonationBook book : books) {
                // writeParcelable records the class name before the contents, which is why
                // readFromParcel passes DonationBook's class loader to readParcelable.
                parcel.writeParcelable(book, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        }
        if (paymentMethods != null && paymentMethods.size() > 0) {
            parcel.writeInt(paymentMethods.size());
            for (DonationPaymentMethod pm : paymentMethods) {
                parcel.writeParcelable(pm, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        } else {
            parcel.writeInt(0);
        }

        // Order flag: readFromParcel tests for exactly 1, so any other value means no order
        // follows.
        if (order != null) {
            parcel.writeInt(1);
            parcel.writeParcelable(this.order, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
            parcel.writeInt(0);
        }

        ParcelUtils.writeString(parcel, this.paymentUrl);
    }

    /**
     * Rebuilds a Donation by reading exactly the layout writeToParcel produces; counts and the
     * order flag must be consumed even when zero, since skipping one would shift every later read.
     */
    public static Creator<Donation> CREATOR = new Creator<Donation>() {

        public Donation[] newArrayOf(int size) {
            return new Donation[size];
        }

        public Donation readFromParcel(Parcel parcel) {
            Donation donation = new Donation();
            donation.setTotalDonationCost(parcel.readInt());
            // A count of zero or below skips the loop; for 2, two DonationBook parcelables are
            // read before the payment count.
            int book_size = parcel.readInt();
            if (book_size > 0) {
                ArrayList<DonationBook> books = new ArrayList<>();
                for (int i = 0; i < book_size; i++) {
                    DonationBook book = parcel.readParcelable(DonationBook.class.getClassLoader());
                    books.add(book);
                }
                donation.setBooks(books);
            }

            int payment_size = parcel.readInt();
            if (payment_size > 0) {
                ArrayList<DonationPaymentMethod> paymentMethods = new ArrayList<>();
                for (int i = 0; i < payment_size; i++) {
                    DonationPaymentMethod pm = parcel.readParcelable(DonationPaymentMethod.class
                            .getClassLoader());
                    paymentMethods.add(pm);
                }
                donation.setPaymentMethods(paymentMethods);
            }

            if (parcel.readInt() == 1) {
                DonationOrder order = parcel.readParcelable(DonationOrder.class.getClassLoader());
                donation.setOrder(order);
            }

            // paymentUrl is last, so it only lines up if every preceding count and flag matched
            // what was written.
            donation.setPaymentUrl(ParcelUtils.readString(parcel));
            return donation;
        }

        @Override
        public Donation createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Donation[] newArray(int size) {
            return newArrayOf(size);
        }
    };
}
