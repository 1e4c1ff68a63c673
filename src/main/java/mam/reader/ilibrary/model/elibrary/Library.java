/*
 * Holds one library's profile as parsed from a JSON object, and moves it between Android
 * components as a Parcel. fromJson fills a fresh instance through its setters, one key per field,
 * while writeToParcel and the CREATOR write and read the same nineteen values in one fixed
 * sequence, so those two must always be changed together. Strings go through ParcelUtils, and
 * numbers and the two flags go as raw ints. Getters and setters are plain field accessors with no
 * checks.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Library implements Parcelable {

	/**
	 * Key names looked up by fromJson. Both logoKey and avatarKey fill the one image field, so the
	 * class has one key more than it has fields.
	 */
	public static String addressKey = "address";
	public static String faxKey = "fax";
	public static String aboutKey = "about";
	public static String headKey = "head";
	public static String idKey = "id";
	public static String logoKey = "logo";
	public static String avatarKey = "avatar";
	public static String nameKey = "name";
	public static String phoneKey = "phone";
	public static String urlProfileKey = "url_profile";
	public static String universityIdKey = "university_id";
	public static String isMemberKey = "is_member";
	public static String availableCopyKey = "available_copy";
	public static String availableBookKey = "available_book";
	public static String statusFollowKey = "status_follow";
	public static String categoryNameKey = "category_name";
	public static String ownerKey = "owner";
	public static String jenisKey = "jenis";
	public static String typeKey = "type";
	public static String descriptionKey = "description";
	
	private String address;
	private String fax;
	private String about;
	private String head;
	private int id;
	/**
	 * Set from the logo or avatar key in fromJson, and stays null when the JSON has neither.
	 */
	private String image;
	private String name;
	private String phone;
	private String urlProfile;
	private int universityId;
	/**
	 * Defaults to false, and stays false when the JSON lacks is_member or its value cannot be read
	 * as a boolean.
	 */
	private boolean member;
	/**
	 * Kept as the raw string from the JSON, unlike availableCopy, which is read as an int.
	 */
	private String availableBook;
	private int availableCopy;
	private boolean statusFollow;
	private String categoryName;
	private String owner;
	private String jenis;
	private String type;
	private String description;
	
	public Library() {
		super();
	}
	
	/**
	 * Builds a Library from one JSON object, with each setter call reading one key. The logo and
	 * avatar keys and the two boolean flags are read only when present, so absent ones keep the
	 * Java defaults: a null image and false flags. has() is called on the argument directly, so it
	 * must not be null.
	 */
	public static Library fromJson(JSONObject jsonObject) {
		Library library = new Library();
		library.setAddress(JsonUtils.getString(jsonObject, addressKey));
		library.setAbout(JsonUtils.getString(jsonObject, aboutKey));
		library.setFax(JsonUtils.getString(jsonObject, faxKey));
		library.setHead(JsonUtils.getString(jsonObject, headKey));
		library.setId(JsonUtils.getInt(jsonObject, idKey));
		// an avatar, when present, replaces the logo as the image
		if (jsonObject.has(logoKey)) {
			library.setImage(JsonUtils.getString(jsonObject, logoKey));
		}
		if (jsonObject.has(avatarKey)) {
			library.setImage(JsonUtils.getString(jsonObject, avatarKey));
		}
		library.setName(JsonUtils.getString(jsonObject, nameKey));
		library.setPhone(JsonUtils.getString(jsonObject, phoneKey));
		library.setUrlProfile(JsonUtils.getString(jsonObject, urlProfileKey));
		library.setUniversityId(JsonUtils.getInt(jsonObject, universityIdKey));
		library.setOwner(JsonUtils.getString(jsonObject, ownerKey));
		library.setJenis(JsonUtils.getString(jsonObject, jenisKey));
		library.setType(JsonUtils.getString(jsonObject, typeKey));
		library.setDescription(JsonUtils.getString(jsonObject, descriptionKey));
		// getBoolean accepts a JSON boolean or the strings true/false in any case. Any other value
		// throws, and the exception is caught here, so a malformed flag leaves member false
		// instead of aborting the rest of the parse.
		if (jsonObject.has(isMemberKey)) {
			try {
				library.setIsMember(jsonObject.getBoolean(isMemberKey));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		library.setAvailableBook(JsonUtils.getString(jsonObject, availableBookKey));
		library.setAvailableCopy(JsonUtils.getInt(jsonObject, availableCopyKey));
		// Same guarded read as is_member: a missing or non-boolean status_follow leaves the flag
		// false.
		if (jsonObject.has(statusFollowKey)) {
			try {
				library.setStatusFollow(jsonObject.getBoolean(statusFollowKey));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		library.setCategoryName(JsonUtils.getString(jsonObject, categoryNameKey));
		
		return library;
	}

	public String getDescription() {
		return description;
	}

	public void setAvailableCopy(int availableCopy) {
		this.availableCopy = availableCopy;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatusFollow(boolean statusFollow) {
		this.statusFollow = statusFollow;
	}

	public String getJenis() {
		return jenis;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setJenis(String jenis) {
		this.jenis = jenis;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIsMember(boolean isMember) {
		this.member = isMember;
	}

	public String getOwner() {
		return owner;
	}

	public void setUniversityId(int universityId) {
		this.universityId = universityId;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setAvailableBook(String availableBook) {
		this.availableBook = availableBook;
	}

	public boolean getStatusFollow() {
		return statusFollow;
	}

	public int getAvailableCopy() {
		return availableCopy;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getAbout() {
		return about;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public int getId() {
		return id;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrlProfile() {
		return urlProfile;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setUrlProfile(String urlProfile) {
		this.urlProfile = urlProfile;
	}

	public boolean isMember() {
		return member;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeString(dest, address);
		ParcelUtils.writeString(dest, about);
		ParcelUtils.writeString(dest, fax);
		ParcelUtils.writeString(dest, head);
		dest.writeInt(id);
		ParcelUtils.writeString(dest, image);
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, phone);
		ParcelUtils.writeString(dest, urlProfile);
		dest.writeInt(universityId);
		// Booleans are stored as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(member ? 1 : 0);
		ParcelUtils.writeString(dest, availableBook);
		dest.writeInt(availableCopy);
		dest.writeInt(statusFollow ? 1 : 0);
		ParcelUtils.writeString(dest, categoryName);
		ParcelUtils.writeString(dest, owner);
		ParcelUtils.writeString(dest, jenis);
		ParcelUtils.writeString(dest, type);
		ParcelUtils.writeString(dest, description);
	}
	
	/**
	 * Android calls this to recreate instances from a Parcel and to allocate typed arrays for
	 * parcelled lists.
	 */
	public static Parcelable.Creator<Library> CREATOR = new Parcelable.Creator<Library>() {

		@Override
		public Library createFromParcel(Parcel source) {
			Library library = new Library();
			library.setAddress(ParcelUtils.readString(source));
			library.setAbout(ParcelUtils.readString(source));
			library.setFax(ParcelUtils.readString(source));
			library.setHead(ParcelUtils.readString(source));
			library.setId(source.readInt());
			library.setImage(ParcelUtils.readString(source));
			library.setName(ParcelUtils.readString(source));
			library.setPhone(ParcelUtils.readString(source));
			library.setUrlProfile(ParcelUtils.readString(source));
			library.setUniversityId(source.readInt());
			library.setIsMember(source.readInt() == 1 ? true : false);
			library.setAvailableBook(ParcelUtils.readString(source));
			library.setAvailableCopy(source.readInt());
			library.setStatusFollow(source.readInt() == 1 ? true : false);
			library.setCategoryName(ParcelUtils.readString(source));
			library.setOwner(ParcelUtils.readString(source));
			library.setJenis(ParcelUtils.readString(source));
			library.setType(ParcelUtils.readString(source));
			library.setDescription(ParcelUtils.readString(source));
			return library;
		}

		@Override
		public Library[] newArray(int size) {
			return new Library[size];
		}
	};
}
