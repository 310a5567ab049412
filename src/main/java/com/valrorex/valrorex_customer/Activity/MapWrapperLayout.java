package com.valrorex.valrorex_customer.Activity;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the map's view and hands every touch event to the drag listener before the map gets it.
 */
public class MapWrapperLayout extends FrameLayout {

	public interface OnDragListener {
		void onDrag(MotionEvent motionEvent);
	}

	private OnDragListener mOnDragListener;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	/**
	 * The listener gets every event (down, move, up), not only drags, and the map still receives
	 * all of them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Without a listener, events go straight to the map.
		if (mOnDragListener != null) {
			mOnDragListener.onDrag(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setOnDragListener(OnDragListener onDragListener) {
		mOnDragListener = onDragListener;
	}
}
