package mam.reader.ilibrary.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a count in thousands with at most one decimal, e.g. 1500 gives "1.5" and 12000 gives
 * "12". Callers append the "k".
 */
public class CountFormatter
{
	public static String formatCount(long count)
	{
		DecimalFormat formatter = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		return formatter.format(count / 1000.0);
	}
}
