/*
 * Describes one subscription plan: language, price, id, description text, name and duration.
 * fromJson builds it from JSON, and CREATOR builds it from a Parcel. The id is a long, read with
 * getLong and written with writeLong, while price and duration are ints. writeToParcel and
 * createFromParcel move the six fields in the same order: lang, price, id, descriptions, name,
 * duration.
 */
package mam.reader.ilibrary.model.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.ParcelUtils;
import mam.reader.ilibrary.util.JsonUtils;

import org.json.JSONObject;

public class Subscription implements Parcelable {

    String lang, descriptions, name;
    int price, duration;
    /**
     * The id is a long, unlike the int ids of the other types here, so the parcel needs writeLong
     * and readLong for it. Using an int call on either side would misalign every field after it.
     */
    long id;

    public static String langKey = "lang";
    public static String priceKey = "price";
    public static String idKey = "id";
    public static String descriptionsKey = "descriptions";
    public static String nameKey = "name";
    public static String durationKey = "duration";
    public Subscription() {
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public long getId() {
        return id;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Reads each field under its key without a presence check, so an absent key gets whatever
     * JsonUtils returns for it.
     */
    public static Subscription fromJson(JSONObject json){
        Subscription subscription = new Subscription();

        subscription.setLang(JsonUtils.getString(json, langKey));
        subscription.setPrice(JsonUtils.getInt(json, priceKey));
        subscription.setId(JsonUtils.getLong(json, idKey));
        subscription.setDescriptions(JsonUtils.getString(json, descriptionsKey));
        subscription.setName(JsonUtils.getString(json, nameKey));
        subscription.setDuration(JsonUtils.getInt(json, durationKey));

        return subscription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract with createFromParcel. A new field must be added at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lang);
        dest.writeInt(price);
        dest.writeLong(id);
        dest.writeString(descriptions);
        dest.writeString(name);
        dest.writeInt(duration);
    }

    public static Creator<Subscription> CREATOR = new Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel source) {
            Subscription subscription = new Subscription();

            subscription.setLang(ParcelUtils.readString(source));
            subscription.setPrice(source.readInt());
            subscription.setId(source.readLong());
            subscription.setDescriptions(ParcelUtils.readString(source));
            subscription.setName(ParcelUtils.readString(source));
            subscription.setDuration(source.readInt());

            return subscription;
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
