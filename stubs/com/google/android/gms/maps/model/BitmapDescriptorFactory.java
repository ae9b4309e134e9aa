// Stand-in for the Google Play services maps API (not served by any registry): makes marker images.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue, 0);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(0, resourceId);
	}
}
