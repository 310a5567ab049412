package com.valrorex.valrorex_customer.Activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment whose view sits in a MapWrapperLayout, so that drags on the map reach
 * MainActivity's listener.
 */
public class CustomMapFragment extends SupportMapFragment {

	private View mOriginalView;
	private MapWrapperLayout mMapWrapperLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The map's own view becomes a child of the wrapper, so the wrapper sees every touch
		// before the map does.
		mOriginalView = super.onCreateView(inflater, container, savedInstanceState);

		mMapWrapperLayout = new MapWrapperLayout(getActivity());
		mMapWrapperLayout.addView(mOriginalView);

		// The wrapper must be returned in place of the map's view, or the drag listener never gets
		// any events.
		return mMapWrapperLayout;
	}

	/**
	 * Works only after onCreateView; before that mMapWrapperLayout is null and this throws
	 * NullPointerException.
	 */
	public void setOnDragListener(MapWrapperLayout.OnDragListener onDragListener) {
		mMapWrapperLayout.setOnDragListener(onDragListener);
	}
}
