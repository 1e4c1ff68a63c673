/*
 * LinearLayout that infers soft keyboard visibility from layout changes. It marks the keyboard
 * shown when asked to measure smaller than its current height, and hidden when back is pressed
 * before the input method handles it. The keyboardShown flag stops repeated callbacks for the same
 * state. The listener must be set before the first measure or back press, since both call it
 * without a null check.
 */
package mam.reader.ilibrary.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class SoftKeyboardHandledLinearLayout extends LinearLayout
{
	private SoftKeyboardListener keyboardListener;
	private boolean keyboardShown;
	
	public SoftKeyboardHandledLinearLayout(Context context)
	{
		super(context);
	}

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Interface used to signal when the soft keyboard is shown or hidden.
	 */
	public interface SoftKeyboardListener
	{
		/**
		 * Called when the keyboard is shown.
		 */
		public void onKeyboardShown();

		/**
		 * Called when the keyboard is hidden.
		 */
		public void onKeyboardHidden();
	}
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		// Check for back key
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && keyboardShown)
		{
			keyboardShown = false;
			keyboardListener.onKeyboardHidden();
		}

		// The event is still passed on, so the input method can close the keyboard.
		return super.dispatchKeyEventPreIme(event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// E.g. a view currently 1800 px tall given a 1000 px spec counts as keyboard shown; only
		// shrinking is detected.
		if (getHeight() > height && !keyboardShown)
		{
			keyboardShown = true;
			keyboardListener.onKeyboardShown();
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardListener keyboardListener)
	{
		this.keyboardListener = keyboardListener;
	}
}
