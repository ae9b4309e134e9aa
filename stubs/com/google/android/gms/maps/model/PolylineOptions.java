// Stand-in for the Google Play services maps API (not served by any registry): what a new polyline is made of.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	final List<LatLng> mPoints = new ArrayList<LatLng>();
	float mWidth = 10;
	int mColor = 0xff000000;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}
}
