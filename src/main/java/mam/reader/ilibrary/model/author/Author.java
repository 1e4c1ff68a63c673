/*
 * An author with an id, name, avatar, description and whether the user follows them, built from
 * JSON by fromJson and written to a Parcel as a Parcelable. Both fromJson and createFromParcel
 * start from an empty Author and fill it field by field; the description has no setter and is
 * assigned directly.
 */
package mam.reader.ilibrary.model.author;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

public class Author implements Parcelable {

	public static String idKey = "id";
	public static String nameKey = "name";
	public static String avatarKey = "avatar";
	public static String descriptionKey = "description";
	public static String statusFollowKey = "status_follow";

	private long id;
	private String name;
	private String avatar;
	private String description;
	private boolean statusFollow;

	public static Author fromJson(JSONObject jsonObject) {
		Author author = new Author();
		author.setId(JsonUtils.getLong(jsonObject, idKey));
		author.setName(JsonUtils.getString(jsonObject, nameKey));
		author.setAvatar(JsonUtils.getString(jsonObject, avatarKey));
		author.description = JsonUtils.getString(jsonObject, descriptionKey);
		// optBoolean yields false when "status_follow" is missing or cannot be read as a boolean,
		// so such an author counts as not followed.
		author.setStatusFollow(jsonObject.optBoolean(statusFollowKey));
		return author;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getDescription() {
		return description;
	}

	public boolean isStatusFollow() {
		return statusFollow;
	}

	public void setStatusFollow(boolean statusFollow) {
		this.statusFollow = statusFollow;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		ParcelUtils.writeString(dest, name);
		ParcelUtils.writeString(dest, avatar);
		ParcelUtils.writeString(dest, description);
		// The flag is written as the int 1 or 0, last after the id and the three strings;
		// createFromParcel reads it back as true only for 1.
		dest.writeInt(statusFollow ? 1 : 0);
	}

	public static Parcelable.Creator<Author> CREATOR = new Parcelable.Creator<Author>() {
		@Override
		public Author createFromParcel(Parcel source) {
			Author author = new Author();
			// Reads run in write order: id, name, avatar, description, follow flag.
			author.setId(source.readLong());
			author.setName(ParcelUtils.readString(source));
			author.setAvatar(ParcelUtils.readString(source));
			author.description = ParcelUtils.readString(source);
			author.setStatusFollow(source.readInt() == 1);
			return author;
		}

		@Override
		public Author[] newArray(int size) {
			return new Author[size];
		}
	};
}
