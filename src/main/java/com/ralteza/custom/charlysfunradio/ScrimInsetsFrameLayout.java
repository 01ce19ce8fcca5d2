package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Paints scrimDrawable over the four inset bands on top of the children, once system window insets
 * have been fitted.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	/**
	 * The {@link android.graphics.drawable.Drawable} we will use to draw the insets.
	 */
	private Drawable scrimDrawable;
	/**
	 * Variable containing the current insets.
	 */
	private Rect insets;
	/**
	 * A temporary rectangle to hold the individual rectangles for the scrim insets as we draw them.
	 */
	private Rect tempRect = new Rect();
	/**
	 * An interface which can be used to callback whenever the insets change.
	 */
	public interface OnInsetsCallback {

	}
	/**
	 * The insets changed callback.
	 */
	private OnInsetsCallback insetsCallback;
	/**
	 * This is the constructor used for XML inflation. Without a Context-only constructor the view
	 * always needs an AttributeSet.
	 */
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		/*
		 * Call the base class constructor.
		 */
		super(context, attrs);
		/*
		 * Apply the set style for the view.
		 */
		applyAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		/*
		 * Call the base class constructor.
		 */
		super(context, attrs, defStyle);
		/*
		 * Apply the set style for the view.
		 */
		applyAttributes(context, attrs, defStyle);
	}
	/**
	 * A utility method used to apply the style attributes for this view.
	 * @param 	p_context	The {@link android.content.Context} for this view.
	 * @param	p_attrs		The {@link android.util.AttributeSet} for this view.
	 * @param	p_defStyle	The default style for this view.
	 */
	private void applyAttributes(Context p_context, AttributeSet p_attrs, int p_defStyle) {
		/*
		 * Fetch the attributes for the style for this view.
		 */
		TypedArray l_ScrimStyle = p_context.obtainStyledAttributes(p_attrs, R.styleable.ScrimInsetsFrameLayout, p_defStyle, 0);
		/*
		 * Validate it.
		 */
		if (l_ScrimStyle == null) {
			/*
			 * Bail out.
			 */
			return;
		}
		/*
		 * Grab the default drawable.
		 */
		scrimDrawable = l_ScrimStyle.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		/*
		 * Recycle the style structure.
		 */
		l_ScrimStyle.recycle();
		/*
		 * This view will NOT call the onDraw method by itself until insets are fitted.
		 */
		setWillNotDraw(true);
	}
	/**
	 * draw is overridden instead of onDraw, so the scrim is painted after super.draw has drawn the
	 * background and children. While setWillNotDraw is true, drawing is skipped.
	 */
	@Override
	public void draw(Canvas canvas) {
		/*
		 * Call the base class method first.
		 */
		super.draw(canvas);
		/*
		 * Keep the width/height for faster reference.
		 */
		final int lWidth = getWidth();
		// For example, in a 1080 x 1920 view with top 63 and bottom 126, the bands are 0..63 and
		// 1794..1920 high, and the side bands span 63..1794. The translation keeps the bands fixed
		// to the visible area while the content scrolls.
		final int lHeight = getHeight();
		/*
		 * Check whether we have valid insets and drawable to draw.
		 */
		if ((insets == null) || (scrimDrawable == null)) {
			/*
			 * Bail out.
			 */
			return;
		}
		/*
		 * Save the current transform matrix.
		 */
		final int l_SaveCount = canvas.save();
		/*
		 * Translate the current canvas to make up for the current scrolling.
		 */
		canvas.translate(getScrollX(), getScrollY());
		/*
		 * Draw each inset one at a time.
		 */
		tempRect.set(0, 0, lWidth, insets.top);
		// The top and bottom bands span the full width, and the side bands only fill between them,
		// so no corner is painted twice.
		scrimDrawable.setBounds(tempRect);
		scrimDrawable.draw(canvas);
		tempRect.set(0, lHeight - insets.bottom, lWidth, lHeight);
		scrimDrawable.setBounds(tempRect);
		scrimDrawable.draw(canvas);
		tempRect.set(0, insets.top, insets.left, lHeight - insets.bottom);
		scrimDrawable.setBounds(tempRect);
		scrimDrawable.draw(canvas);
		tempRect.set(lWidth - insets.right, insets.top, lWidth, lHeight - insets.bottom);
		scrimDrawable.setBounds(tempRect);
		scrimDrawable.draw(canvas);
		/*
		 * Restore the canvas initial state.
		 */
		canvas.restoreToCount(l_SaveCount);
	}
	/**
	 * The rect is copied rather than kept. Returning true consumes the insets, so the children do
	 * not receive them.
	 */
	@Override
	protected boolean fitSystemWindows(Rect p_insets) {
		/*
		 * Save a copy of the passed rectangle.
		 */
		insets = new Rect(p_insets);
		/*
		 * Only draw when there is a scrim drawable.
		 */
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		/*
		 * Return true to indicate that the window was successfully fitted.
		 */
		return true;
	}
	/**
	 * With the callback set, invalidations from the drawable, such as animation frames, redraw
	 * this view.
	 */
	@Override
	protected void onAttachedToWindow() {
		/*
		 * Call the base class method first.
		 */
		super.onAttachedToWindow();
		/*
		 * Validate the passed scrim drawable.
		 */
		if (scrimDrawable != null) {
			/*
			 * Set its callback to ourselves.
			 */
			scrimDrawable.setCallback(this);
		}
	}
	/**
	 * The callback is cleared so a detached view no longer receives the drawable's invalidations.
	 */
	@Override
	protected void onDetachedFromWindow() {
		/*
		 * Call the base class method first.
		 */
		super.onDetachedFromWindow();
		/*
		 * Validate the passed scrim drawable.
		 */
		if (scrimDrawable != null) {
			/*
			 * Clear its callback.
			 */
			scrimDrawable.setCallback(null);
		}
	}
	/**
	 * Method used to set the OnInsetsChanged callback.
	 * @param p_callback	The new callback method to use (or {@code null} to
	 * 								disable the callback mechanism).
	 */
	public void setOnInsetsCallback(OnInsetsCallback p_callback) {
		/*
		 * Change the callback.
		 */
		insetsCallback = p_callback;
	}
}
