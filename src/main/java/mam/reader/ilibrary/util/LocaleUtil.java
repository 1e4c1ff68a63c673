/*
 * Copies the current resource configuration, sets Locale.getDefault() on the copy and writes it
 * back into the context's Resources, then returns the same context it was given.
 */
package mam.reader.ilibrary.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Puts the default locale into a context's resources, so strings follow the device language.
 */
public class LocaleUtil
{
	public static Context applyLocale(Context context)
	{
		Locale locale = Locale.getDefault();
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		// setLocale exists from API 17 and also sets the layout direction; older versions only
		// have the public locale field.
		if (Build.VERSION.SDK_INT >= 17)
		{
			configuration.setLocale(locale);
		} else
		{
			configuration.locale = locale;
		}
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return context;
	}
}
