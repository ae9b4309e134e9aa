// Stand-in for the Google Play services maps API (not served by any registry): which map controls show.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean mZoomControlsEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return mMyLocationButtonEnabled;
	}
}
