/*
 * Lets a vertical scroll container claim a gesture only once it has moved further up or down than
 * sideways, which leaves horizontal drags to its children. ACTION_DOWN records the start point in
 * startX and startY, and each later ACTION_MOVE is measured against that point. All three
 * constructors call init, which reads touchSlop.
 */
package mam.reader.ilibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView that takes over a touch only when it moves more vertically than horizontally, so
 * horizontal lists inside it keep their own swipes.
 */
public class VerticalScrollview extends ScrollView
{
	private float startX;
	private float startY;
	private int touchSlop;

	public VerticalScrollview(Context context)
	{
		super(context);
		init(context);
	}

	public VerticalScrollview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public VerticalScrollview(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		// The slop is scaled to screen density; a move must exceed it vertically before the view
		// intercepts.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				// The base class still sees the down event so its own drag state starts, but its
				// answer is dropped so children always receive the down.
				super.onInterceptTouchEvent(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - startX);
				float dy = Math.abs(ev.getY() - startY);
				// Example with a slop of 8: a move of dx 3, dy 12 is claimed, while dx 20, dy 12
				// goes to the child.
				if (dy > touchSlop && dy > dx)
					return super.onInterceptTouchEvent(ev);
				return false;
			default:
				return super.onInterceptTouchEvent(ev);
		}
	}
}
