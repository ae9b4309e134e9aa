// Stand-in for the Google Play services maps API (not served by any registry): where the camera looks and how far it is zoomed in.
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	public static class Builder {
		private LatLng mTarget;
		private float mZoom;

		public Builder target(LatLng target) {
			mTarget = target;
			return this;
		}

		public Builder zoom(float zoom) {
			mZoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom);
		}
	}
}
