/*
 * Describes one donation line: the book, how many copies, the price per copy and the library that
 * receives them. Only getters are public, because fromJson and CREATOR set the private fields
 * directly, so the object does not change after it is built. writeToParcel and createFromParcel
 * move the nine fields in one fixed order. Ints go through writeInt and readInt, and strings
 * through ParcelUtils.
 */
package mam.reader.ilibrary.model.donation;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.util.JsonUtils;
import mam.reader.ilibrary.util.ParcelUtils;

import org.json.JSONObject;

/**
 * One entry of the donation box: a number of copies of a book to be given to one library, at the
 * book's price per copy.
 */
public class DonationBook implements Parcelable {

	public static String idKey = "id";
	public static String bookIdKey = "book_id";
	public static String titleKey = "title";
	public static String coverKey = "cover";
	public static String authorsKey = "authors";
	public static String quantityKey = "qty";
	public static String priceKey = "price";
	public static String libraryIdKey = "library_id";
	public static String libraryNameKey = "library_name";

	private int id;
	private int bookId;
	private String title;
	private String coverUrl;
	private String authors;
	private int quantity;
	private int price;
	private int libraryId;
	private String libraryName;

	/**
	 * Each key maps to one field, but the names differ in two places: coverUrl takes the JSON
	 * "cover" value and quantity takes the "qty" value.
	 */
	public static DonationBook fromJson(JSONObject jsonObject) {
		DonationBook book = new DonationBook();
		book.id = JsonUtils.getInt(jsonObject, idKey);
		book.bookId = JsonUtils.getInt(jsonObject, bookIdKey);
		book.title = JsonUtils.getString(jsonObject, titleKey);
		book.coverUrl = JsonUtils.getString(jsonObject, coverKey);
		book.authors = JsonUtils.getString(jsonObject, authorsKey);
		book.quantity = JsonUtils.getInt(jsonObject, quantityKey);
		book.price = JsonUtils.getInt(jsonObject, priceKey);
		book.libraryId = JsonUtils.getInt(jsonObject, libraryIdKey);
		book.libraryName = JsonUtils.getString(jsonObject, libraryNameKey);
		return book;
	}

	public int getId() {
		return id;
	}

	public int getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getAuthors() {
		return authors;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getPrice() {
		return price;
	}

	public int getLibraryId() {
		return libraryId;
	}

	public String getLibraryName() {
		return libraryName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(bookId);
		ParcelUtils.writeString(dest, title);
		ParcelUtils.writeString(dest, coverUrl);
		ParcelUtils.writeString(dest, authors);
		dest.writeInt(quantity);
		dest.writeInt(price);
		dest.writeInt(libraryId);
		ParcelUtils.writeString(dest, libraryName);
	}

	public static Parcelable.Creator<DonationBook> CREATOR = new Parcelable.Creator<DonationBook>() {
		@Override
		public DonationBook createFromParcel(Parcel source) {
			// Reads back in writeToParcel's order: id, bookId, title, coverUrl, authors, quantity,
			// price, libraryId, libraryName. A new field must go into both methods at the same
			// position, or every later value is read from the wrong slot.
			DonationBook book = new DonationBook();
			book.id = source.readInt();
			book.bookId = source.readInt();
			book.title = ParcelUtils.readString(source);
			book.coverUrl = ParcelUtils.readString(source);
			book.authors = ParcelUtils.readString(source);
			book.quantity = source.readInt();
			book.price = source.readInt();
			book.libraryId = source.readInt();
			book.libraryName = ParcelUtils.readString(source);
			return book;
		}

		@Override
		public DonationBook[] newArray(int size) {
			return new DonationBook[size];
		}
	};
}
