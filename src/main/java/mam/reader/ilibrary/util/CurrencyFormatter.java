package mam.reader.ilibrary.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Formats amounts in Rupiah with "." between thousands, e.g. 75000 gives "Rp 75.000".
 */
public class CurrencyFormatter
{
	public static String format(long amount)
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		symbols.setDecimalSeparator(',');
		DecimalFormat formatter = new DecimalFormat("#,##0", symbols);
		return "Rp " + formatter.format(amount);
	}
}
