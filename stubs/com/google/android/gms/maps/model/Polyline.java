// Stand-in for the Google Play services maps API (not served by any registry): a line drawn on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private final List<LatLng> mPoints;
	private final float mWidth;
	private final int mColor;

	public Polyline(PolylineOptions options) {
		mPoints = new ArrayList<LatLng>(options.mPoints);
		mWidth = options.mWidth;
		mColor = options.mColor;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}
}
