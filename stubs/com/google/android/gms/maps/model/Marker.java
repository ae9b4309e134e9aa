// Stand-in for the Google Play services maps API (not served by any registry): a marker placed on the map.
package com.google.android.gms.maps.model;

public class Marker {
	private final String mId;
	private final LatLng mPosition;
	private final String mTitle;
	private boolean mInfoWindowShown;

	public Marker(String id, MarkerOptions options) {
		mId = id;
		mPosition = options.mPosition;
		mTitle = options.mTitle;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
	}
}
