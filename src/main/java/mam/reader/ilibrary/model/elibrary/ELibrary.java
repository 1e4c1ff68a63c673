/*
 * Bundles up to four parts of a library listing, plus a selected flag that no JSON sets. fromJson
 * parses each part from its own nested object, and only when its key is present. A second
 * constructor builds one from a lone Library, a fee and a config. The whole object travels through
 * a parcel as four nested parcelables followed by an int for selected, and createFromParcel must
 * mirror that order.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import mam.reader.ilibrary.model.book.Statistic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One e-library (ePustaka) as the server lists it: the Library record with its statistic, the
 * user's membership and the library's membership config. Each part is optional and stays null
 * when its key is absent.
 */
public class ELibrary implements Parcelable {

	public static String libraryKey = "Library";
	public static String statisticKey = "Statistic";
	public static String membershipKey = "Membership";
	public static String configKey = "Config";

	private Library library;
	private Statistic statistic;
	private Membership membership;
	private LibraryConfig config;
	private boolean selected;

	public ELibrary() {
	}

	/**
	 * Wraps a library read on its own; the fee becomes the membership fee, with the library's own
	 * member flag.
	 */
	public ELibrary(Library library, int fee, LibraryConfig config) {
		this.library = library;
		// A fresh Membership is always made here, so getMembership is non-null even when library
		// is null. In that case member is false.
		this.membership = new Membership();
		this.membership.setFee(fee);
		this.membership.setMember(library != null && library.isMember());
		this.config = config;
	}

	public static ELibrary fromJson(JSONObject jsonObject) {
		ELibrary eLibrary = new ELibrary();
		try {
			if (jsonObject.has(libraryKey)) {
				eLibrary.setLibrary(Library.fromJson(jsonObject.getJSONObject(libraryKey)));
			}
			if (jsonObject.has(statisticKey)) {
				// statistic and membership are assigned directly because this class has no setters
				// for them.
				eLibrary.statistic = Statistic.fromJson(jsonObject.getJSONObject(statisticKey));
			}
			if (jsonObject.has(membershipKey)) {
				eLibrary.membership = Membership.fromJson(jsonObject.getJSONObject(membershipKey));
			}
			if (jsonObject.has(configKey)) {
				eLibrary.setConfig(LibraryConfig.fromJson(jsonObject.getJSONObject(configKey)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eLibrary;
	}

	public Library getLibrary() {
		return library;
	}

	public void setLibrary(Library library) {
		this.library = library;
	}

	public Statistic getStatistic() {
		return statistic;
	}

	public Membership getMembership() {
		return membership;
	}

	public LibraryConfig getConfig() {
		return config;
	}

	public void setConfig(LibraryConfig config) {
		this.config = config;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeParcelable writes a null marker for an absent part and readParcelable gives null
		// back, so missing parts round-trip as null.
		dest.writeParcelable(library, flags);
		dest.writeParcelable(statistic, flags);
		dest.writeParcelable(membership, flags);
		dest.writeParcelable(config, flags);
		dest.writeInt(selected ? 1 : 0);
	}

	public static Parcelable.Creator<ELibrary> CREATOR = new Parcelable.Creator<ELibrary>() {
		@Override
		public ELibrary createFromParcel(Parcel source) {
			ELibrary eLibrary = new ELibrary();
			eLibrary.setLibrary(source.readParcelable(Library.class.getClassLoader()));
			eLibrary.statistic = source.readParcelable(Statistic.class.getClassLoader());
			eLibrary.membership = source.readParcelable(Membership.class.getClassLoader());
			eLibrary.setConfig(source.readParcelable(LibraryConfig.class.getClassLoader()));
			// selected travels as 1 or 0; any other int reads back as false.
			eLibrary.setSelected(source.readInt() == 1);
			return eLibrary;
		}

		@Override
		public ELibrary[] newArray(int size) {
			return new ELibrary[size];
		}
	};
}
