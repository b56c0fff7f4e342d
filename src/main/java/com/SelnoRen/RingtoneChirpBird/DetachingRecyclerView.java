/*
 * Drops its adapter whenever it is removed from the window, so a detached list no longer holds the
 * adapter or its bound item views.
 */
package com.SelnoRen.RingtoneChirpBird;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context)
	{
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Swapping to a null adapter with true also removes and recycles the views that are still
		// attached.
		swapAdapter(null, true);
	}
}
