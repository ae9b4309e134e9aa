// Stand-in for the Google Play services maps API (not served by any registry): the part of the map on screen.
package com.google.android.gms.maps.model;

public class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
