/*
 * Both setSelection overloads check, before the change, whether the position is already selected.
 * If it is, they call the selection listener directly, because Spinner itself sends no callback
 * when the selection does not change.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports a selection to its listener even when the item chosen is the one
 * already selected.
 */
public class SpinnerTrigger extends Spinner
{
	public SpinnerTrigger(Context context)
	{
		super(context);
	}

	public SpinnerTrigger(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SpinnerTrigger(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelection(int position)
	{
		// This must be read before super.setSelection, which updates the selected position and
		// would make every call look like a repeat.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected)
			reselect(position);
	}

	@Override
	public void setSelection(int position, boolean animate)
	{
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position, animate);
		if (sameSelected)
			reselect(position);
	}

	private void reselect(int position)
	{
		// Nothing is reported when no listener is set. Otherwise the listener gets the current
		// selected view, the position and its row id.
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null)
			listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
	}
}
