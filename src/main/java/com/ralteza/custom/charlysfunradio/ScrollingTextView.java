package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView marquee runs only while the view is focused or selected, so this view always reports
 * itself focused.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Method used to indicate that the text view is always in a focused state.
	 * @return	{@code True}.
	 */
	@Override
	public boolean isFocused() {
		/*
		 * Simply return true.
		 */
		return(true);
	}
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is not passed on, so the marquee keeps running.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is not passed on either.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
