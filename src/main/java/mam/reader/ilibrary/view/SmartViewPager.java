/*
 * Both touch entry points run ViewPager's own handling and swallow any IllegalArgumentException it
 * throws.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores the pointer-index errors some touch sequences raise while paging.
 */
public class SmartViewPager extends ViewPager
{
	public SmartViewPager(Context context)
	{
		super(context);
	}

	public SmartViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e)
		{
			// Returning false means the event is neither taken from the children nor consumed, as
			// if the pager had ignored it.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e)
		{
			return false;
		}
	}
}
