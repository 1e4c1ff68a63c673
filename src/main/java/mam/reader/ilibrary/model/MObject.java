package mam.reader.ilibrary.model;

import mam.reader.ilibrary.model.elibrary.ELibrary;

/**
 * One row of a mixed people list: a user, an author or an e-library, with the id (key), name,
 * description line and image that the row shows, and whether the user follows it.
 */
public class MObject {

	public static String TYPE_USER = "User";
	public static String TYPE_AUTHOR = "Author";
	public static String TYPE_EPUSTAKA = "Library";

	private long key;
	private String name;
	private String description;
	private String imageUrl;
	private String type;
	private boolean followed;
	private ELibrary epustaka;

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public ELibrary getEpustaka() {
		return epustaka;
	}

	public void setEpustaka(ELibrary epustaka) {
		this.epustaka = epustaka;
	}
}
