package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that, while expanded (the default), measures to its full content height so it can sit
 * inside a scrolling parent without scrolling itself.
 */
public class GabrielblGridView extends GridView
{
	public GabrielblGridView(Context context)
	{
		super(context);
	}

	public GabrielblGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public GabrielblGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	boolean expanded = true;

	public boolean isExpanded()
	{
		return expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (isExpanded())
		{
			// Calculate entire height by providing a very large height hint.
			// But do not use the highest 2 bits of this integer; those are
			// reserved for the MeasureSpec mode.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			// Stores the full height in the layout params so later layout passes keep it.
			params.height = getMeasuredHeight();
		} else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * The change takes effect on the next measure pass; this does not request a layout.
	 */
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
}
