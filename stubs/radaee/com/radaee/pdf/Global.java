/*
 * Stand-in for com.radaee.pdf.Global of the Radaee PDF SDK (not served by any registry).
 * The SDK loads its native library, fonts and cmaps and activates its licence here; the stand-in
 * has nothing native to load and no licence to activate.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global
{
	/**
	 * Prepares the library for the given activity.
	 * @return whether a licence was activated: always false here, as no key is held.
	 */
	public static boolean Init(Activity act)
	{
		return false;
	}
}
