package mam.reader.ilibrary.util;

import android.os.Parcel;

/**
 * Writes and reads strings in the same form as Parcel.writeString and Parcel.readString, so a
 * value written by either can be read by the other. Null stays null.
 */
public class ParcelUtils
{
	public static void writeString(Parcel dest, String value)
	{
		dest.writeString(value);
	}

	public static String readString(Parcel source)
	{
		return source.readString();
	}
}
