/*
 * A RecyclerView that gives up its adapter as soon as it is detached from its window; the three
 * constructors only pass their arguments on to RecyclerView.
 */
package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true as the second argument also removes and recycles the item views currently
        // on screen.
        swapAdapter(null, true); // drop the adapter once the view leaves the window
    }
}
