// Stand-in for the Google Play services maps API (not served by any registry): the visible region is the
// camera target plus and minus 360 / 2^zoom degrees (zoom 12: about 0.09 degrees each way).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
	private final CameraPosition mCamera;

	Projection(CameraPosition camera) {
		mCamera = camera;
	}

	static double halfSpan(float zoom) {
		return 360 / Math.pow(2, zoom);
	}

	public VisibleRegion getVisibleRegion() {
		double half = halfSpan(mCamera.zoom);
		LatLng target = mCamera.target;
		LatLng southwest = new LatLng(Math.max(-90, target.latitude - half), Math.max(-180, target.longitude - half));
		LatLng northeast = new LatLng(Math.min(90, target.latitude + half), Math.min(180, target.longitude + half));
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
