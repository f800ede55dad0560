/*
 * A RecyclerView that drops its adapter whenever it leaves the window; the three constructors only
 * pass their arguments to the base class.
 */
package com.mivorio.dev704511.app851866;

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
		// Passing true removes and recycles the existing child views while the adapter is set to
		// null.
		swapAdapter(null, true);
	}
}
