// Stand-in for the Google Play services maps API (not served by any registry): a camera move, either to a
// position or to the smallest view (the highest zoom) that holds given bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final CameraPosition mPosition;
	private final LatLngBounds mBounds;

	CameraUpdate(CameraPosition position, LatLngBounds bounds) {
		mPosition = position;
		mBounds = bounds;
	}

	CameraPosition getPosition() {
		if (mPosition != null)
			return mPosition;
		LatLng center = new LatLng((mBounds.southwest.latitude + mBounds.northeast.latitude) / 2,
				(mBounds.southwest.longitude + mBounds.northeast.longitude) / 2);
		double span = Math.max(mBounds.northeast.latitude - mBounds.southwest.latitude,
				mBounds.northeast.longitude - mBounds.southwest.longitude);
		// Inverse of Projection.halfSpan: the zoom at which half the span just fits.
		float zoom = span > 0 ? (float) (Math.log(720 / span) / Math.log(2)) : MAX_ZOOM;
		return new CameraPosition(center, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
	}
}
