/*
 * Models one catalog book with about thirty fields, parsed from a flat JSON object and carried
 * between components as a Parcelable. fromJsonArray turns a JSON array into a list by calling
 * fromJson on each element, and fromJson reads every key through JsonUtils except has_donators,
 * which is read directly as a JSON boolean. The is_free and is_private_library flags arrive as
 * ints and become booleans by comparison with 1. writeToParcel and CREATOR.createFromParcel must
 * stay in lockstep, field for field and type for type.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Parcelable {

	/**
	 * These constants are the JSON key names fromJson reads; they are public and not final, so
	 * assigning one changes parsing everywhere.
	 */
	public static String PRIVATE_LIBRARY_KEY = "is_private_library";
	public static String COVER_ORIGIN_KEY = "cover_origin";
	public static String AVAILABLE_COPY_KEY = "available_copy";
	public static String URL_PROFILE_KEY = "url_profile";
	public static String HAS_DONATORS_KEY = "has_donators";
	public static String DONATABLE_KEY = "donatable";
	
	public static String ID_KEY = "id";
	public static String ISBN_KEY = "isbn";
	public static String TITLE_KEY = "title";
	public static String PERMALINK_KEY = "permalink";
	public static String DESCRIPTION_KEY = "description";
	public static String AUTHORS_KEY = "authors";
	public static String YEAR_KEY = "year";
	public static String PUBLISHED_DATE_KEY = "published_date";
	public static String FORMATTED_DATE_KEY = "formatted_date";
	public static String NUM_PAGES_KEY = "num_pages";
	public static String COVER_KEY = "cover";
	public static String SAMPLE_KEY = "sample";
	public static String PRICE_KEY = "price";
	public static String DISCOUNT_PRICE_KEY = "discount_price";
	public static String VERSION_KEY = "version";
	public static String PUBLISHER_ID_KEY = "publisher_id";
	public static String LIBRARY_ID_KEY = "library_id";
	public static String CATEGORY_ID_KEY = "category_id";
	public static String SIZE_KEY = "size";
	public static String STATUS_KEY = "status";
	public static String EXTENSION_KEY = "extension";
	public static String PUBLISHER_NAME_KEY = "publisher_name";
	public static String CATEGORY_NAME_KEY = "category_name";
	public static String CREATED_KEY = "created";
	public static String PAGES_KEY = "pages";
	public static String IS_FREE_KEY = "is_free";
	
	/**
	 * The id is the only long field: it is read with JsonUtils.getLong and written with writeLong,
	 * so values past the int range survive.
	 */
	private long id;
	private String isbn;
	private String title;
	private String permalink;
	private String description;
	private String authors;
	private int year;
	private String publishedDate;
	private String formattedDate;
	private int numPages;
	private String cover;
	private String sample;
	private int price;
	private int discountPrice;
	private String version;
	private int publisherId;
	private int libraryId;
	private int categoryId;
	private String size;
	private int status;
	private String extension;
	private String publisherName;
	private String categoryName;
	private String created;
	private int pages;
	/**
	 * True only when the JSON "is_free" int is exactly 1; 0 or 2 both give false.
	 */
	private boolean free;
	private boolean privateLibrary;
	private String coverOrigin;
	private int availableCopy;
	private String urlProfile;
	/**
	 * Filled from a JSON boolean in fromJson but from an int in parcels.
	 */
	private boolean hasDonators;
	/**
	 * Kept as the raw int from JSON; no mapping to a boolean is done here.
	 */
	private int donatable;

	/**
	 * Elements are parsed in index order. If the element at some index is not a JSON object,
	 * getJSONObject throws, the loop stops, and the books already parsed are returned: [book,
	 * book, "x"] yields two books.
	 */
	public static ArrayList<Book> fromJsonArray(JSONArray objs) {
		ArrayList<Book> books = new ArrayList<Book>();
		try {
			for(int i = 0 ; i < objs.length() ; i++) {
				books.add(Book.fromJson(objs.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return books;
	}

	/**
	 * Every field goes through a JsonUtils getter, so what a missing key produces depends on those
	 * helpers rather than on this method.
	 */
	public static Book fromJson(JSONObject obj) {
		Book book = new Book();
		book.setId(JsonUtils.getLong(obj, ID_KEY));
		book.setIsbn(JsonUtils.getString(obj, ISBN_KEY));
		book.setTitle(JsonUtils.getString(obj, TITLE_KEY));
		book.setPermalink(JsonUtils.getString(obj, PERMALINK_KEY));
		book.setDescription(JsonUtils.getString(obj, DESCRIPTION_KEY));
		book.setAuthors(JsonUtils.getString(obj, AUTHORS_KEY));
		book.setYear(JsonUtils.getInt(obj, YEAR_KEY));
		book.setPublishedDate(JsonUtils.getString(obj, PUBLISHED_DATE_KEY));
		book.setFormattedDate(JsonUtils.getString(obj, FORMATTED_DATE_KEY));
		book.setNumPages(JsonUtils.getInt(obj, NUM_PAGES_KEY));
		book.setCover(JsonUtils.getString(obj, COVER_KEY));
		book.setSample(JsonUtils.getString(obj, SAMPLE_KEY));
		book.setPrice(JsonUtils.getInt(obj, PRICE_KEY));
		book.setDiscountPrice(JsonUtils.getInt(obj, DISCOUNT_PRICE_KEY));
		book.setVersion(JsonUtils.getString(obj, VERSION_KEY));
		book.setPublisherId(JsonUtils.getInt(obj, PUBLISHER_ID_KEY));
		book.setLibraryId(JsonUtils.getInt(obj, LIBRARY_ID_KEY));
		book.setCategoryId(JsonUtils.getInt(obj, CATEGORY_ID_KEY));
		book.setSize(JsonUtils.getString(obj, SIZE_KEY));
		book.setStatus(JsonUtils.getInt(obj, STATUS_KEY));
		book.setExtension(JsonUtils.getString(obj, EXTENSION_KEY));
		book.setPublisherName(JsonUtils.getString(obj, PUBLISHER_NAME_KEY));
		book.setCategoryName(JsonUtils.getString(obj, CATEGORY_NAME_KEY));
		book.setCreated(JsonUtils.getString(obj, CREATED_KEY));
		book.setPages(JsonUtils.getInt(obj, PAGES_KEY));
		// Flags arrive as ints: "is_free": 1 gives true, while 0 or any other value gives false;
		// private library follows the same rule.
		book.setFree(JsonUtils.getInt(obj, IS_FREE_KEY) == 1);
		book.setPrivateLibrary(JsonUtils.getInt(obj, PRIVATE_LIBRARY_KEY) == 1);
		book.setCoverOrigin(JsonUtils.getString(obj, COVER_ORIGIN_KEY));
		book.setAvailableCopy(JsonUtils.getInt(obj, AVAILABLE_COPY_KEY));
		book.setUrlProfile(JsonUtils.getString(obj, URL_PROFILE_KEY));
		book.setDonatable(JsonUtils.getInt(obj, DONATABLE_KEY));
		
		// getBoolean throws when the key is missing or its value is not a boolean or
		// "true"/"false"; the exception is swallowed and hasDonators keeps the new object's
		// default, false.
		try {
			book.setHasDonators(obj.getBoolean(HAS_DONATORS_KEY));
		} catch (Exception e) {
		}
		return book;
	}

	public String getUrlProfile() {
		return urlProfile;
	}
	public void setAvailableCopy(int availableCopy) {
		this.availableCopy = availableCopy;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setUrlProfile(String urlProfile) {
		this.urlProfile = urlProfile;
	}
	public void setFree(boolean free) {
		this.free = free;
	}
	public int getAvailableCopy() {
		return availableCopy;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setPrivateLibrary(boolean privateLibrary) {
		this.privateLibrary = privateLibrary;
	}
	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}
	public long getId() {
		return id;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public void setHasDonators(boolean hasDonators) {
		this.hasDonators = hasDonators;
	}
	public void setPublisherId(int publisherId) {
		this.publisherId = publisherId;
	}
	public String getTitle() {
		return title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	/**
	 * Zero means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	public String getIsbn() {
		return isbn;
	}
	public void setAuthors(String authors) {
		this.authors = authors;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public String getDescription() {
		return description;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public void setPages(int pages) {
		this.pages = pages;
	}
	public String getAuthors() {
		return authors;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	public String getCover() {
		return cover;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setDiscountPrice(int discountPrice) {
		this.discountPrice = discountPrice;
	}
	public String getSize() {
		return size;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public void setLibraryId(int libraryId) {
		this.libraryId = libraryId;
	}
	public String getExtension() {
		return extension;
	}
	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getPublisherName() {
		return publisherName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}
	public int getPages() {
		return pages;
	}
	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}
	public int getPrice() {
		return price;
	}
	public void setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
	}
	public String getCreated() {
		return created;
	}
	public void setSample(String sample) {
		this.sample = sample;
	}
	public String getCoverOrigin() {
		return coverOrigin;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public void setCoverOrigin(String coverOrigin) {
		this.coverOrigin = coverOrigin;
	}
	
	/**
	 * Read-only view of the donors flag; the name drops the usual "get" prefix.
	 */
	public boolean hasDonators() {
		return hasDonators;
	}

	public int getDonatable() {
		return donatable;
	}
	public void setDonatable(int donatable) {
		this.donatable = donatable;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format: 32 values, each read back by createFromParcel at the
		// same position with the same type. A new field must go in at the same place in both
		// methods.
		dest.writeLong(id);
		ParcelUtils.writeString(dest, isbn);
		ParcelUtils.writeString(dest, title);
		ParcelUtils.writeString(dest, permalink);
		ParcelUtils.writeString(dest, description);
		ParcelUtils.writeString(dest, authors);
		dest.writeInt(year);
		ParcelUtils.writeString(dest,publishedDate);
		ParcelUtils.writeString(dest,formattedDate);
		dest.writeInt(numPages);
		ParcelUtils.writeString(dest,cover);
		ParcelUtils.writeString(dest,sample);
		dest.writeInt(price);
		dest.writeInt(discountPrice);
		ParcelUtils.writeString(dest,version);
		dest.writeInt(publisherId);
		dest.writeInt(libraryId);
		dest.writeInt(categoryId);
		ParcelUtils.writeString(dest,size);
		dest.writeInt(status);
		ParcelUtils.writeString(dest,extension);
		ParcelUtils.writeString(dest,publisherName);
		ParcelUtils.writeString(dest,categoryName);
		ParcelUtils.writeString(dest,created);
		dest.writeInt(pages);
		// The two boolean flags are written as 1 or 0 so that createFromParcel can rebuild them by
		// comparing with 1.
		dest.writeInt(free ? 1 : 0);
		dest.writeInt(privateLibrary ? 1 : 0);
		ParcelUtils.writeString(dest,coverOrigin);
		// availableCopy is an int between the two strings coverOrigin and urlProfile; swapping its
		// read type would misalign the fields that follow.
		dest.writeInt(availableCopy);
		ParcelUtils.writeString(dest,urlProfile);
		// hasDonators, then donatable, are written last; fields added after them must also be read
		// after them in createFromParcel.
		dest.writeInt(hasDonators ? 1 : 0);
		dest.writeInt(donatable);
	}

	/**
	 * The creator rebuilds a Book through its setters, reading in exactly the order writeToParcel
	 * wrote.
	 */
	public static Parcelable.Creator<Book> CREATOR = new Creator<Book>(){

		@Override
		public Book createFromParcel(Parcel source) {
			Book book = new Book();
			// readLong matches writeLong; reading id as an int would shift the position of every
			// later value and misread all 31 remaining fields.
			book.setId(source.readLong());
			book.setIsbn(ParcelUtils.readString(source));
			book.setTitle(ParcelUtils.readString(source));
			book.setPermalink(ParcelUtils.readString(source));
			book.setDescription(ParcelUtils.readString(source));
			book.setAuthors(ParcelUtils.readString(source));
			// Ints and strings interleave here just as in writeToParcel; each read must use the
			// same helper as its write, ParcelUtils for strings and readInt for ints.
			book.setYear(source.readInt());
			book.setPublishedDate(ParcelUtils.readString(source));
			book.setFormattedDate(ParcelUtils.readString(source));
			book.setNumPages(source.readInt());
			book.setCover(ParcelUtils.readString(source));
			book.setSample(ParcelUtils.readString(source));
			book.setPrice(source.readInt());
			book.setDiscountPrice(source.readInt());
			book.setVersion(ParcelUtils.readString(source));
			book.setPublisherId(source.readInt());
			book.setLibraryId(source.readInt());
			book.setCategoryId(source.readInt());
			book.setSize(ParcelUtils.readString(source));
			book.setStatus(source.readInt());
			book.setExtension(ParcelUtils.readString(source));
			book.setPublisherName(ParcelUtils.readString(source));
			book.setCategoryName(ParcelUtils.readString(source));
			book.setCreated(ParcelUtils.readString(source));
			book.setPages(source.readInt());
			// Only 1 maps back to true, matching the 1 or 0 written for free and privateLibrary.
			book.setFree(source.readInt() == 1);
			book.setPrivateLibrary(source.readInt() == 1);
			book.setCoverOrigin(ParcelUtils.readString(source));
			book.setAvailableCopy(source.readInt());
			book.setUrlProfile(ParcelUtils.readString(source));
			// These last two reads consume the final two ints written, hasDonators and then
			// donatable.
			book.setHasDonators(source.readInt() == 1);
			book.setDonatable(source.readInt());
			
			return book;
		}

		@Override
		public Book[] newArray(int size) {
			// Gives the Parcelable framework a typed array of the requested size for unparceling
			// lists of books.
			return new Book[size];
		}
	};
}
