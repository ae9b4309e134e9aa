// Stand-in for the Google Play services maps API (not served by any registry): a map without rendering.
// It keeps the markers, polylines and camera the app sets, calls the camera change listener on
// the main looper after each camera move, and lets a host click a marker with clickMarker.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private int mNextMarkerId = 0;
	private boolean mMyLocationEnabled;
	private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * Nothing is drawn, so the padding changes nothing.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mOnMyLocationButtonClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update.getPosition();
		cameraMoved();
	}

	void cameraMoved() {
		final CameraPosition position = mCamera;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null)
					mOnCameraChangeListener.onCameraChange(position);
			}
		});
	}

	public Projection getProjection() {
		return new Projection(mCamera);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	/**
	 * A tap on the marker. Unless the listener consumes it, the map shows the marker's info window
	 * and moves the camera to it.
	 */
	public void clickMarker(Marker marker) {
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
			animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(), mCamera.zoom)));
		}
	}
}
