/*
 * A RecyclerView that lets go of its adapter when it is removed from the window, so the adapter is
 * not left attached to a view that is no longer shown.
 */
package quavonix.country.radio.ws;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link android.support.v7.widget.RecyclerView} which detaches its adapter from the RecyclerView onDetachedFromWindow().
 */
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
		// Runs after the superclass detach; passing true also removes and recycles the item views
		// that are currently laid out.
		swapAdapter(null, true);
	}
}
