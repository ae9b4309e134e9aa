// Stand-in for the Google Play services maps API (not served by any registry): what a new marker is made of.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng mPosition;
	String mTitle;
	BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}
}
