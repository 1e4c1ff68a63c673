/*
 * Adds no behaviour to EditText; every constructor forwards its arguments directly to the matching
 * EditText constructor.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText used for the app's input fields.
 */
public class MocoEditText extends EditText
{
	public MocoEditText(Context context)
	{
		super(context);
	}

	/**
	 * This is the constructor used when the field is inflated from an XML layout.
	 */
	public MocoEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MocoEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
