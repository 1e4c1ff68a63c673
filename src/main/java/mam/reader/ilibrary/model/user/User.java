/*
 * Profile and account data for one user, built from a JSON object by fromJson or from a Parcel by
 * CREATOR. fromJson first takes the plain id, then replaces it with the suggested-friend id when
 * that key exists, and sets city only when its key is present. writeToParcel and createFromParcel
 * move twenty values in the same fixed order, ending with statusFollow as an int, totalCopy, and
 * city. badgeName and following are not written to the parcel, so after a parcel round trip they
 * are back to null and false.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    /**
     * Key names read by fromJson; public and not final, so reassigning one changes every later
     * parse.
     */
    public static String idKey = "id";
    public static String usernameKey = "username";
    public static String nameKey = "name";
    public static String avatarKey = "avatar";
    public static String balanceKey = "balance";
    public static String badgeCodeKey = "badge_code";
    public static String badgesCodeKey = "badges_code";
    public static String badgesNameKey = "badges_name";
    public static String badgesIconKey = "badges_icon";
    public static String badgeNameKey = "badge_name";
    public static String createdKey = "created";
    public static String statusKey = "status";
    public static String addressKey = "address";
    public static String phoneKey = "phone";
    public static String twitterIdKey = "twitter_id";
    public static String facebookIdKey = "facebook_id";
    public static String aboutKey = "about";
    public static String birthDateKey = "birth_date";
    public static String suggestedFriendIdKey = "sugested_friend_id";
    public static String statusFollowKey = "status_follow";
    public static String totalCopyKey = "total_copy";
    public static String cityKey = "city";

    /**
     * statusFollow comes from the server's status_follow value, while following below is only set
     * through setFollowing.
     */
    private int id, status, balance, totalCopy;
    private boolean statusFollow;
    private String username, name, avatar, badgeCode, badgesCode, badgesName,
            badgesIcon, created, address, phone, twitterId, facebookId, about,
            birthDate;
    /**
     * Not touched by fromJson or the parcel code, so it is false until a caller sets it.
     */
    boolean following;
    String badgeName;
    String city;

    public static User fromJson(JSONObject jsonObject) {
        User user = new User();
        user.setId(JsonUtils.getInt(jsonObject, idKey));

        // For search customer results, the suggested friend id is the suggested user's id.
        if (jsonObject.has(suggestedFriendIdKey)) {
            // Overrides the id set above; with {"id": 5, "sugested_friend_id": 9} the resulting id
            // is 9.
            user.setId(JsonUtils.getInt(jsonObject, suggestedFriendIdKey));
        }

        user.setUsername(JsonUtils.getString(jsonObject, usernameKey));
        user.setName(JsonUtils.getString(jsonObject, nameKey));
        user.setAvatar(JsonUtils.getString(jsonObject, avatarKey));
        user.setBalance(JsonUtils.getInt(jsonObject, User.balanceKey));
        user.setBadgeCode(JsonUtils.getString(jsonObject, badgeCodeKey));
        user.setBadgesCode(JsonUtils.getString(jsonObject, badgesCodeKey));
        user.setBadgesName(JsonUtils.getString(jsonObject, badgesNameKey));
        user.setBadgeName(JsonUtils.getString(jsonObject, badgeNameKey));
        user.setBadgesIcon(JsonUtils.getString(jsonObject, badgesIconKey));
        user.setCreated(JsonUtils.getString(jsonObject, createdKey));
        user.setStatus(JsonUtils.getInt(jsonObject, statusKey));
        user.setAddress(JsonUtils.getString(jsonObject, addressKey));
        user.setPhone(JsonUtils.getString(jsonObject, phoneKey));
        user.setTwitterId(JsonUtils.getString(jsonObject, twitterIdKey));
        user.setFacebookId(JsonUtils.getString(jsonObject, facebookIdKey));
        user.setAbout(JsonUtils.getString(jsonObject, aboutKey));
        user.setBirthDate(JsonUtils.getString(jsonObject, birthDateKey));
        
        // The has check avoids an exception on an absent key; org.json getBoolean accepts a
        // boolean or the string true or false, and anything else throws, which is caught and
        // leaves statusFollow false.
        if (jsonObject.has(statusFollowKey)) {
            try {
                user.setStatusFollow(jsonObject.getBoolean(statusFollowKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        user.setTotalCopy(JsonUtils.getInt(jsonObject, totalCopyKey));
        // city stays null when absent, so callers can fall back to another line
        if (jsonObject.has(cityKey)) {
            // Set straight on the field, as there is no setter for city.
            user.city = JsonUtils.getString(jsonObject, cityKey);
        }
        
        return user;
    }
    
    public String getBadgeName() {
    	return badgeName;
    }

	public void setId(int id) {
		this.id = id;
	}
	
	public void setBadgeName(String badgeName) {
		this.badgeName = badgeName;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setStatusFollow(boolean statusFollow) {
		this.statusFollow = statusFollow;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public String getAbout() {
		return about;
	}

	public void setTwitterId(String twitterId) {
		this.twitterId = twitterId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getId() {
		return id;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public void setTotalCopy(int totalCopy) {
		this.totalCopy = totalCopy;
	}

	public String getUsername() {
		return username;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getName() {
		return name;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getBalance() {
		return balance;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isFollowing() {
		return following;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getBadgesName() {
		return badgesName;
	}

	public void setBadgeCode(String badgeCode) {
		this.badgeCode = badgeCode;
	}

	public String getBadgesIcon() {
		return badgesIcon;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isStatusFollow() {
		return statusFollow;
	}

	public void setBadgesCode(String badgesCode) {
		this.badgesCode = badgesCode;
	}

	public int getTotalCopy() {
		return totalCopy;
	}

	public void setBadgesName(String badgesName) {
		this.badgesName = badgesName;
	}

	public void setBadgesIcon(String badgesIcon) {
		this.badgesIcon = badgesIcon;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		ParcelUtils.writeString(dest, this.username);
		ParcelUtils.writeString(dest, this.name);
		ParcelUtils.writeString(dest, this.avatar);
		dest.writeInt(this.balance);
		ParcelUtils.writeString(dest, this.badgeCode);
		ParcelUtils.writeString(dest, this.badgesCode);
		ParcelUtils.writeString(dest, this.badgesName);
		ParcelUtils.writeString(dest, this.badgesIcon);
		ParcelUtils.writeString(dest, this.created);
		dest.writeInt(this.status);
		ParcelUtils.writeString(dest, this.address);
		ParcelUtils.writeString(dest, this.phone);
		ParcelUtils.writeString(dest, this.twitterId);
		ParcelUtils.writeString(dest, this.facebookId);
		ParcelUtils.writeString(dest, this.about);
		ParcelUtils.writeString(dest, this.birthDate);
		// The boolean is sent as 1 or 0; createFromParcel treats only 1 as true.
		dest.writeInt(this.isStatusFollow() ? 1 : 0);
		dest.writeInt(this.totalCopy);
		// city uses Parcel.writeString directly, unlike the other strings, and createFromParcel
		// reads it with Parcel.readString, so the two calls must stay paired.
		dest.writeString(this.city);
	}

    public static Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // Reads run in the exact order of writeToParcel: id, username, name, avatar, balance,
            // four badge strings, created, status, address, phone, twitterId, facebookId, about,
            // birthDate, statusFollow, totalCopy, city.
            User user = new User();
            user.setId(in.readInt());
            user.setUsername(ParcelUtils.readString(in));
            user.setName(ParcelUtils.readString(in));
            user.setAvatar(ParcelUtils.readString(in));
            user.setBalance(in.readInt());
            user.setBadgeCode(ParcelUtils.readString(in));
            user.setBadgesCode(ParcelUtils.readString(in));
            user.setBadgesName(ParcelUtils.readString(in));
            user.setBadgesIcon(ParcelUtils.readString(in));
            user.setCreated(ParcelUtils.readString(in));
            user.setStatus(in.readInt());
            user.setAddress(ParcelUtils.readString(in));
            user.setPhone(ParcelUtils.readString(in));
            user.setTwitterId(ParcelUtils.readString(in));
            user.setFacebookId(ParcelUtils.readString(in));
            user.setAbout(ParcelUtils.readString(in));
            user.setBirthDate(ParcelUtils.readString(in));
            // Any value other than 1, including 0, restores statusFollow as false.
            user.setStatusFollow(in.readInt() == 1 ? true : false);
            user.setTotalCopy(in.readInt());
            user.city = in.readString();
            return user;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
