// Stand-in for the Google Play services maps API (not served by any registry): a marker image, either a tinted default pin (hue) or a drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final float hue;
	public final int resourceId;

	BitmapDescriptor(float hue, int resourceId) {
		this.hue = hue;
		this.resourceId = resourceId;
	}
}
