/*
 * Builds a book record out of a server JSON object and carries it between Android components as a
 * Parcelable. fromJson looks up each known member by its key, converts nested objects and arrays
 * through their own fromJson methods, and stores them through setters; members it does not find
 * stay null. writeToParcel writes a presence-marker array followed by the present parts, and
 * CREATOR reads them back in that same order, so the two must change together. compareItems orders
 * records by the field named in itemType, and compareTo and titleComparator use it or the book
 * title for sorting.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import mam.reader.ilibrary.model.RentPricing;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookItem implements Parcelable, Comparable {

	/**
	 * Member names fromJson looks for in the incoming JSON; nested promotion data reuses
	 * promotionKey one level further down.
	 */
	public static String itemKey = "Item";
	public static String itemHistoryKey = "ItemHistory";
	public static String bookKey = "Book";
	public static String storeKey = "Store";
	public static String librariesKey = "Libraries";
	public static String libraryKey = "Library";
	public static String publisherKey = "Publisher";
	public static String categoryKey = "Category";
	public static String statisticKey = "Statistic";
	public static String wishlistKey = "Wishlist";
	public static String rentPricingKey = "RentPricing";
	public static String authorsKey = "Authors";
	public static String userBookKey = "UserBook";
	public static String promotionKey = "Promotion";
	public static String discountKey = "Discount";
	public static String releaseKey = "Release";
	public static String donatorsKey = "Donators";
	public static String queueKey = "Queue";
	public static String catalogKey = "Catalog";
	
	/**
	 * Names one array holding every sponsor; fromJson splits it by placement into inReaderSponsors
	 * and popupSponsors.
	 */
	public static String sponsorsKey = "Sponsors";
	
	private Item item;
	private Item itemHistory;
	private Book book;
	private Store store;
	private Publisher publisher;
	private Category category;
	private Statistic statistic;
	private Wishlist wishlist;
	private UserBook userBook;
	private Catalog catalog;
	/**
	 * Set only through setters; neither fromJson nor the parcel code fills them, so a record
	 * rebuilt from a parcel has both false.
	 */
	private boolean enabled;
	private boolean available;
	// sort key used by compareItems; defaults to the title key
	private String itemType;
	private ArrayList<Author> authors;
	/**
	 * Filled only by fromJson, which puts sponsors with the in-reader placement here and
	 * popup-purchase ones in popupSponsors.
	 */
	private ArrayList<Sponsor> inReaderSponsors;
	private ArrayList<Sponsor> popupSponsors;
	private RentPricing rentPricing;
	private BookTypes discount;
	private BookTypes promotion;
	private Queue queue;
	private ArrayList<ELibrary> libraries;
	private ArrayList<User> users;

	/**
	 * Both hooks have empty bodies, so the trace and log calls in the parcel code produce no
	 * output.
	 */
	static void trace(String msg) {
	}

	static void log(String msg) {
	}

	/**
	 * Missing members leave their fields null, and an empty array for Library, Authors, Sponsors
	 * or Donators also leaves the field null rather than an empty list.
	 */
	public static BookItem fromJson(JSONObject json) {
		BookItem item = new BookItem();
		try {
			JSONArray ja;
			if (json.has(itemKey)) {
				item.setItem(Item.fromJson(json.getJSONObject(itemKey)));
			}
			if (json.has(itemHistoryKey)) {
				item.setItemHistory(Item.fromJson(json.getJSONObject(itemHistoryKey)));
			}
			if (json.has(bookKey)) {
				item.setBook(Book.fromJson(json.getJSONObject(bookKey)));
			}
			if (json.has(storeKey)) {
				item.setStore(Store.fromJson(json.getJSONObject(storeKey)));
			}
			// getJSONArray throws if the Library value is not an array, which ends parsing through
			// the catch below.
			if (json.has(libraryKey)) {
				ja = json.getJSONArray(libraryKey);
				if (ja.length() > 0) {
					ArrayList<ELibrary> libs = new ArrayList<ELibrary>();
					for (int i = 0; i < ja.length(); i++) {
						libs.add(ELibrary.fromJson(ja.getJSONObject(i)));
					}
					item.setLibraries(libs);
				}
			}
			if (json.has(publisherKey)) {
				item.setPublisher(Publisher.fromJson(json.getJSONObject(publisherKey)));
			}
			if (json.has(categoryKey)) {
				item.setCategory(Category.fromJson(json.getJSONObject(categoryKey)));
			}
			if (json.has(statisticKey)) {
				item.setStatistic(Statistic.fromJson(json.getJSONObject(statisticKey)));
			}
			if (json.has(wishlistKey)) {
				item.setWishlist(Wishlist.fromJson(json.getJSONObject(wishlistKey)));
			}
			if (json.has(rentPricingKey)) {
				item.setRentPricing(RentPricing.fromJson(json.getJSONObject(rentPricingKey)));
			}
			if (json.has(userBookKey)) {
				item.setUserBook(UserBook.fromJson(json.getJSONObject(userBookKey)));
			}
			if (json.has(authorsKey)) {
				// optJSONArray returns null for a non-array value, so a malformed Authors member
				// is skipped instead of aborting the rest of the parse.
				ja = json.optJSONArray(authorsKey);
				if (ja != null && ja.length() > 0) {
					ArrayList<Author> arr = new ArrayList<Author>();
					for (int i = 0; i < ja.length(); i++) {
						arr.add(Author.fromJson(ja.getJSONObject(i)));
					}
					item.setAuthors(arr);
				}
			}
			if (json.has(sponsorsKey)) {
				ja = json.getJSONArray(sponsorsKey);
				if (ja.length() > 0) {
					ArrayList<Sponsor> inReaderList = new ArrayList<Sponsor>();
					ArrayList<Sponsor> popupList = new ArrayList<Sponsor>();
					// Each sponsor goes to one list by its placement string, and a sponsor with
					// any other placement is dropped; both lists are set even if one of them ends
					// up empty.
					for (int i = 0; i < ja.length(); i++) {
						Sponsor s = Sponsor.fromJson(ja.getJSONObject(i));
						if (s.getPlacement().equals(Sponsor.inReaderPlacement))
							inReaderList.add(s);
						else if (s.getPlacement().equals(Sponsor.popupPurchasePlacement))
							popupList.add(s);
					}
					item.setInReaderSponsors(inReaderList);
					item.setPopupSponsors(popupList);
				}
			}
			// Discount and Release entries each wrap their data in a further object stored under
			// the Promotion key, so the lookup goes two levels deep.
			if (json.has(promotionKey)) {
				JSONObject joProm = json.getJSONObject(promotionKey);
				if (joProm.has(discountKey)) {
					JSONObject joDisc = joProm.getJSONObject(discountKey);
					JSONObject discount = joDisc.getJSONObject(promotionKey);
					BookTypes promDiscount = BookTypes.fromJson(discount);
					item.setPromotion(promDiscount);
				}
				if (joProm.has(releaseKey)) {
					JSONObject joRel = joProm.getJSONObject(releaseKey);
					JSONObject discount = joRel.getJSONObject(promotionKey);
					BookTypes promRelease = BookTypes.fromJson(discount);
					item.setDiscount(promRelease);
				}
			}
			if (json.has(queueKey)) {
				item.setQueue(Queue.fromJson(json.getJSONObject(queueKey)));
			}
			// Donators are stored as User records in the users field.
			if (json.has(donatorsKey)) {
				ja = json.getJSONArray(donatorsKey);
				if (ja != null && ja.length() > 0) {
					ArrayList<User> users = new ArrayList<User>();
					for (int i = 0; i < ja.length(); i++) {
						users.add(User.fromJson(ja.getJSONObject(i)));
					}
					item.setUsers(users);
				}
			}
			if (json.has(catalogKey)) {
				item.setCatalog(Catalog.fromJson(json.getJSONObject(catalogKey)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Private, so only fromJson fills the sponsor lists.
	 */
	private void setPopupSponsors(ArrayList<Sponsor> popupSponsors) {
		this.popupSponsors = popupSponsors;
	}

	private void setInReaderSponsors(ArrayList<Sponsor> inReaderSponsors) {
		this.inReaderSponsors = inReaderSponsors;
	}

	public ArrayList<Author> getAuthors() {
		return authors;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The parcel starts with an array of presence markers. Parts are read in writeToParcel's order
	 * and only where those markers say they were written.
	 */
	public static Parcelable.Creator<BookItem> CREATOR = new Parcelable.Creator<BookItem>() {
		@Override
		public BookItem createFromParcel(Parcel src) {
			BookItem b = new BookItem();
			// Marker array read from the parcel itself, in writeToParcel's index order; this local
			// array, not the static readFlags, decides what is read.
			boolean[] readFlags = src.createBooleanArray();
			if (readFlags[0]) {
				log("read item");
				// Each part is read with its own class's loader so the parcel can rebuild that
				// type.
				b.setItem((Item) src.readParcelable(Item.class.getClassLoader()));
			} else {
				log("no item to read");
			}
			if (readFlags[1]) {
				log("read item history");
				b.setItemHistory((Item) src.readParcelable(Item.class.getClassLoader()));
			} else {
				log("no item ihstory to read");
			}
			if (readFlags[2]) {
				log("read book");
				b.setBook((Book) src.readParcelable(Book.class.getClassLoader()));
			} else {
				log("no book to read");
			}
			if (readFlags[3]) {
				log("read store");
				b.setStore((Store) src.readParcelable(Store.class.getClassLoader()));
			} else {
				log("no store to read");
			}
			if (readFlags[4]) {
				log("read publichser");
				b.setPublisher(((Publisher) src.readParcelable(Publisher.class.getClassLoader())));
			} else {
				log("no publisher to read");
			}
			if (readFlags[5]) {
				log("read category");
				b.setCategory(((Category) src.readParcelable(Category.class.getClassLoader())));
			} else {
				log("no category to read");
			}
			if (readFlags[6]) {
				log("read statistic");
				b.setStatistic(((Statistic) src.readParcelable(Statistic.class.getClassLoader())));
			} else {
				log("no statistic to read");
			}
			if (readFlags[7]) {
				log("read wishlist");
				b.setWishlist(((Wishlist) src.readParcelable(Wishlist.class.getClassLoader())));
			} else {
				log("no wishlit to read");
			}
			if (readFlags[8]) {
				log("read userbook");
				b.setUserBook(((UserBook) src.readParcelable(UserBook.class.getClassLoader())));
			} else {
				log("no usrbook to read");
			}
			if (readFlags[9]) {
				log("read elibrary");
				ArrayList<ELibrary> libs = new ArrayList<ELibrary>();
				// Element count written ahead of the list by writeToParcel; a count of zero gives
				// an empty list, not null.
				int len = src.readInt();
				for (int i = 0; i < len; i++) {
					libs.add((ELibrary) src.readParcelable(ELibrary.class.getClassLoader()));
				}
				b.setLibraries(libs);
			} else {
				log("no elibrary to read");
			}
			if (readFlags[10]) {
				log("read athor");
				ArrayList<Author> author = new ArrayList<Author>();
				int len = src.readInt();
				for (int i = 0; i < len; i++) {
					author.add((Author) src.readParcelable(Author.class.getClassLoader()));
				}
				b.setAuthors(author);
			} else {
				log("no author to read");
			}
			if (readFlags[11]) {
				log("read catalog");
				b.setCatalog((Catalog) src.readParcelable(Catalog.class.getClassLoader()));
			} else {
				log("no catalog to read");
			}
			return b;
		}

		@Override
		public BookItem[] newArray(int size) {
			return new BookItem[size];
		}
	};

	// which optional parts were written by the last writeToParcel call
	static boolean[] readFlags = new boolean[12];

	public void setAuthors(ArrayList<Author> authors) {
		this.authors = authors;
	}

	public Store getStore() {
		return store;
	}

	public void setRentPricing(RentPricing pricing) {
		this.rentPricing = pricing;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * The presence markers are written first. The write order must match createFromParcel
	 * exactly: item, item history, book, store,
	 * publisher, category, statistic, wishlist, user book, libraries, authors, catalog. Sponsors,
	 * rent pricing, promotion, discount, queue, users, itemType, enabled and available are not
	 * written. They come back null or false.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A marker is true when the field is non-null, so an empty list still counts as present
		// and is sent as a count of zero.
		dest.writeBooleanArray(new boolean[] { item != null, itemHistory != null, book != null,
				store != null, publisher != null, category != null, statistic != null,
				wishlist != null, userBook != null, libraries != null, authors != null,
				catalog != null });

		if (this.item != null) {
			trace("item");
			// The static readFlags only mirror these markers and are shared by every instance;
			// reading does not consult them.
			readFlags[0] = true;
			dest.writeParcelable(item, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no item");
			readFlags[0] = false;
		}

		if (this.itemHistory != null) {
			trace("item history");
			readFlags[1] = true;
			dest.writeParcelable(itemHistory, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no item history");
			readFlags[1] = false;
		}
		if (this.book != null) {
			trace("book");
			readFlags[2] = true;
			dest.writeParcelable(book, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no book");
			readFlags[2] = false;
		}
		if (this.store != null) {
			trace("store");
			readFlags[3] = true;
			dest.writeParcelable(store, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no store");
			readFlags[3] = false;
		}
		if (this.publisher != null) {
			trace("publishser");
			readFlags[4] = true;
			dest.writeParcelable(publisher, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no publisher");
			readFlags[4] = false;
		}
		if (this.category != null) {
			trace("category");
			readFlags[5] = true;
			dest.writeParcelable(category, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no category");
			readFlags[5] = false;
		}
		if (this.statistic != null) {
			trace("statistic");
			readFlags[6] = true;
			dest.writeParcelable(statistic, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no statistic");
			readFlags[6] = false;
		}
		if (this.wishlist != null) {
			trace("wishlist");
			readFlags[7] = true;
			dest.writeParcelable(wishlist, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no wishlist");
			readFlags[7] = false;
		}
		if (this.userBook != null) {
			trace("userbook");
			readFlags[8] = true;
			dest.writeParcelable(userBook, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no userbook");
			readFlags[8] = false;
		}

		if (this.libraries != null) {
			trace("elibrary");
			readFlags[9] = true;
			// The size goes first so createFromParcel knows how many elements to read.
			dest.writeInt(libraries.size());
			for (int i = 0; i < libraries.size(); i++) {
				dest.writeParcelable(libraries.get(i), PARCELABLE_WRITE_RETURN_VALUE);
			}
		} else {
			trace("no elibrary");
			readFlags[9] = false;
		}

		if (this.authors != null) {
			trace("authors");
			readFlags[10] = true;
			int len = authors.size();
			dest.writeInt(len);
			for (int i = 0; i < len; i++) {
				dest.writeParcelable(authors.get(i), PARCELABLE_WRITE_RETURN_VALUE);
			}
		} else {
			trace("no authors");
			readFlags[10] = false;
		}
		if (this.catalog != null) {
			trace("catalog");
			readFlags[11] = true;
			dest.writeParcelable(catalog, PARCELABLE_WRITE_RETURN_VALUE);
		} else {
			trace("no catalog");
			readFlags[11] = false;
		}
	}

	/**
	 * Orders by the field named in this item's itemType; the other item's itemType is not
	 * consulted. When itemType is null it is set to the title key here, so the call changes this
	 * object.
	 */
	public int compareItems(BookItem o1) {
		
		if(this.getItemType() == null)
		{
			this.itemType = Book.TITLE_KEY;
		}
		
	   if( this.getItemType().equals(Item.DATE_KEY) )
	   {
		  if( this.getItem() != null )
		  {
 		   // Dates use the pattern year-month-day hour:minute:second; a string that does not parse
 		   // prints the stack trace and falls through to 0, as does a null item.
 		   DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");		   
		   try {
			Date dbfirst,dbSecond;
			dbfirst = df.parse(getItem().getDate());
			dbSecond = df.parse(o1.getItem().getDate());
			
			return dbfirst.compareTo(dbSecond);
						
		} catch (ParseException e) {
			e.printStackTrace();
		}
					
  	      }
		 return 0;
	   }
	   else if( this.getItemType().equals(Book.AUTHORS_KEY) )
		{
			if( this.getBook() != null )
			{
			  // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
			  // before "alpha".
			  String author1 = this.getBook().getAuthors();
			  String author2 = o1.getBook().getAuthors();
			  
			  return author1.compareTo(author2);
			}  
		   return 0;	
		}
	   else if( this.getItemType().equals(Book.TITLE_KEY) )
		{
			// Title order is also what a null itemType falls back to.
			if( this.getBook() != null )
			{
			  String title1 = this.getBook().getTitle();
			  String title2 = o1.getBook().getTitle();			  
			  return title1.compareTo(title2);
			}  
		   return 0;	
		}
	   else if( this.getItemType().equals(Book.SIZE_KEY) )
		{
			if( this.getBook() != null )
			{
			  // sizes look like "<number> <unit>"; megabytes count as 1000 of the smaller unit
			  int index1,index2,n1,n2;
			   String size1, suff1,size2,suff2;
			   
			   size1 = this.getBook().getSize();
			   
			   // The text before the first space must be a whole number: "12 KB" gives 12, while
			   // "1.5 MB" makes Integer.parseInt throw NumberFormatException out of this method.
			   index1 = size1.indexOf(" ");
			   n1 = Integer.parseInt(size1.substring(0,index1));
			   
			   // Only the unit mb, in any letter case, is scaled; every other unit keeps its
			   // number as it is.
			   if(size1.substring(index1+1,size1.length()).equalsIgnoreCase("mb")){
				   n1 = n1 * 1000;
			   }
			   
			   size2 = o1.getBook().getSize();
			   
			   index2 = size2.indexOf(" ");
			   n2 = Integer.parseInt(size2.substring(0,index2));
			   
			   if(size2.substring(index2+1,size2.length()).equalsIgnoreCase("mb")){
				   n2 = n2 * 1000;
			   }
			   
			  // Example: "3 MB" becomes 3000 and "800 KB" stays 800, so the result is positive and
			  // the 3 MB item sorts later.
			  return  new Integer(n1).compareTo(new Integer(n2));
			}  
		   return 0;	
		}
	   else if( this.getItemType().equals(Category.PATH_KEY))
		{
			if( this.getCategory() != null )
			{
			  // Category paths compare as plain strings, character by character.
			  String categoryPath1 = this.getCategory().getPath();
			  String categoryPath2 = o1.getCategory().getPath();			  
			  return categoryPath1.compareTo(categoryPath2);
			}  
		   return 0;	
		}
	   else {
			  return 0;
		}
	   
		 
	} 

	public void setAvailable(boolean b) {
		this.available = b;
	}

	public boolean isAvailable() {
		return this.available;
	}

	public Statistic getStatistic() {
		return this.statistic;
	}

	public ArrayList<ELibrary> getLibraries() {
		return libraries;
	}

	public void setLibraries(ArrayList<ELibrary> libraries) {
		this.libraries = libraries;
	}

	/**
	 * Orders by book title alone, whatever itemType holds; both items need a book with a non-null
	 * title.
	 */
	public static Comparator<BookItem> titleComparator = new Comparator<BookItem>() {
		@Override
		public int compare(BookItem b1, BookItem b2) {

			return b1.getBook().getTitle().compareTo(b2.getBook().getTitle());
		}
	};

	/**
	 * Comparable is used without a type argument, so the argument arrives as Object and is cast;
	 * anything that is not a BookItem throws ClassCastException.
	 */
	@Override
	public int compareTo(Object arg0) {

		return this.compareItems((BookItem) arg0);
	}

	public void setItemHistory(Item itemHistory2) {
		this.itemHistory = itemHistory2;
	}

	public Publisher getPublisher() {
		return this.publisher;
	}

	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public void setDiscount(BookTypes discount2) {
		this.discount = discount2;
	}

	public void setUserBook(UserBook userBook) {
		this.userBook = userBook;
	}

	public void setStatistic(Statistic statistic) {
		this.statistic = statistic;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public void setWishlist(Wishlist wishlist) {
		this.wishlist = wishlist;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	public Item getItem() {
		return this.item;
	}

	public void setUsers(ArrayList<User> users) {
		this.users = users;
	}

	public ArrayList<Sponsor> getInReaderSponsors() {
		return inReaderSponsors;
	}

	public ArrayList<User> getUsers() {
		return users;
	}

	public Book getBook() {
		return book;
	}

	public RentPricing getRentPricing() {
		return rentPricing;
	}

	public String getItemType() {
		return itemType;
	}

	public Category getCategory() {
		return this.category;
	}

	public BookTypes getPromotion() {
		return promotion;
	}

	public void setPromotion(BookTypes promotion2) {
		this.promotion = promotion2;

	}

	public Queue getQueue() {
		return queue;
	}

	public void setQueue(Queue queue) {
		this.queue = queue;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
