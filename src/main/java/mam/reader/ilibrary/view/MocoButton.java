/*
 * Adds nothing to Button: each constructor passes its arguments unchanged to the Button
 * constructor of the same shape.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button used for the app's buttons.
 */
public class MocoButton extends Button
{
	public MocoButton(Context context)
	{
		super(context);
	}

	/**
	 * Layout inflation uses this constructor for views declared in XML.
	 */
	public MocoButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MocoButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
