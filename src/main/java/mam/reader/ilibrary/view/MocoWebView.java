/*
 * Adds no behaviour to WebView; each constructor forwards its arguments directly to the matching
 * WebView constructor.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView used for payment pages.
 */
public class MocoWebView extends WebView
{
	public MocoWebView(Context context)
	{
		super(context);
	}

	/**
	 * This is the constructor used when the view is inflated from an XML layout.
	 */
	public MocoWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MocoWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
