/*
 * Adds nothing to TextView: each constructor hands its arguments unchanged to the TextView
 * constructor of the same shape.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView used for the app's text.
 */
public class MocoTextView extends TextView
{
	public MocoTextView(Context context)
	{
		super(context);
	}

	/**
	 * Layout inflation calls this constructor for views declared in XML.
	 */
	public MocoTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MocoTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
