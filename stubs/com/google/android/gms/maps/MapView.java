// Stand-in for the Google Play services maps API (not served by any registry): the map view. It shows a
// solid placeholder instead of map tiles; its map exists from onCreate until onDestroy and gets
// its first camera change after the first layout, as a real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private static final int PLACEHOLDER_COLOR = 0xffcfe3c8;

	private GoogleMap mMap;
	private boolean mLaidOut = false;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(PLACEHOLDER_COLOR);
	}

	public void onCreate(Bundle savedInstanceState) {
		mMap = new GoogleMap();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
		mMap = null;
	}

	public GoogleMap getMap() {
		return mMap;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!mLaidOut && mMap != null) {
			mLaidOut = true;
			mMap.cameraMoved();
		}
	}
}
