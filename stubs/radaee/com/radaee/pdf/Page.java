/*
 * Stand-in for com.radaee.pdf.Page of the Radaee PDF SDK (not served by any registry).
 * Only the annotation type that listeners receive is used by the app.
 */
package com.radaee.pdf;

public class Page
{
	public class Annotation
	{
	}
}
