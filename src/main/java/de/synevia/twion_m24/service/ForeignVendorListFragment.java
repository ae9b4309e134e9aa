/*
 * Lists foreign vendors and keeps a separate item showing the vendor nearest to the last known
 * device position. onStart loads and sorts the vendor list and binds it to the ListView. onResume
 * registers for GPS and network location updates and computes the nearest vendor, and each later
 * update recomputes it until onPause unregisters. Tapping a row passes that vendor to the host
 * activity, which must implement OnForeignVendorSelectedListener. With no enabled provider or no
 * known position, the item shows a not-available entry and ignores taps.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.LocationHelper;

import java.util.Collections;
import java.util.List;

public class ForeignVendorListFragment extends Fragment implements LocationListener {

	private ForeignVendorsArrayAdapter mAdapter;
	private TwionMainActivity mActivity;

	private Context mContext;
	private ListView mForeignVendorLayout;
	/**
	 * Static, so it is shared by all instances of this fragment and replaced on each onStart.
	 */
	private static List<Vendor> mVendorList;
	private View mRootview;
	private SingleForeignVendorItem mNextVendor;
	private ProgressBar mProgressBar;

	private OnForeignVendorSelectedListener mCallback;
	
	/* 
	 * In order to check our distance to the vendors, we have to load the vendor list. 
	 * It has to be set prior to onResume, which is done here. 
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Sorted by Vendor's natural ordering; the row positions used by the click listener index
		// into this sorted list.
		mVendorList = Vendor.loadForeignVendorsInArea(null, mActivity);
		Collections.sort(mVendorList);
		refreshList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootview = inflater.inflate(R.layout.fragment_foreign_vendor_list,
				container, false);

		mActivity = TwionMainActivity.getMainActivity();
		mForeignVendorLayout = (ListView) mRootview.findViewById(R.id.lvForeignVendors);

		mForeignVendorLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position maps straight into mVendorList because the adapter shows that list
				// in the same order.
				final Vendor vendor = mVendorList.get(position);
				mCallback.onVendorSelected(vendor);
			}
		});
		
		
		mProgressBar = (ProgressBar)mRootview.findViewById(R.id.progressBar);
		mNextVendor = (SingleForeignVendorItem)mRootview.findViewById(R.id.nextVendor);
		// Taps on the nearest-vendor item go to the activity; the listener is removed while no
		// location is available and set again when a vendor is shown.
		mNextVendor.setListener(mActivity);


		return mRootview;
	}

	/**
	 * Linear scan for the vendor closest to the last known location; an empty list does nothing.
	 */
	private void setNextForeignVendor(){
		int listSize = mVendorList.size();
		// Any exception in the lookup is caught and ignored, so the nearest-vendor item and
		// progress bar keep their previous state.
		try{
			if(listSize > 0){
				Vendor nextVendor = mVendorList.get(0);
				Location currentLocation = LocationHelper.getLastKnownLocation(mActivity);
				
				if(currentLocation != null){
					Location nextLocation = new Location("");
					nextLocation.setLatitude(nextVendor.getLocation().latitude);
					nextLocation.setLongitude(nextVendor.getLocation().longitude);

					// The first vendor's distance seeds the minimum; the loop then checks every
					// vendor, the first one included.
					float distanceToNext = nextLocation.distanceTo(currentLocation);

					for(Vendor tmpVendor : mVendorList){

						nextLocation.setLatitude(tmpVendor.getLocation().latitude);
						nextLocation.setLongitude(tmpVendor.getLocation().longitude);

						float tmpDistance = nextLocation.distanceTo(currentLocation);

						// The strict comparison keeps the earlier vendor on ties: with distances
						// 900 m, 300 m, 300 m the second vendor wins.
						if(distanceToNext > tmpDistance){
							distanceToNext = tmpDistance;
							nextVendor = tmpVendor;
						}
					}
					
					mNextVendor.setVendor(nextVendor);
					mNextVendor.setListener(mActivity);
					mProgressBar.setVisibility(View.GONE);
				} else {
					setNextVendorUnavailable();
				}
			}
		} catch (Exception e){
		}
	}
	
	/**
	 * Builds a Vendor whose name is the not_available string and whose state is the
	 * turn_on_location string, and clears the listener so taps do nothing.
	 */
	private void setNextVendorUnavailable(){
		Vendor notAvailableVendor = new Vendor();
		notAvailableVendor.setName(getString(R.string.not_available));
		notAvailableVendor.setState(getString(R.string.turn_on_location));
		
		mNextVendor.setVendor(notAvailableVendor);
		mProgressBar.setVisibility(View.GONE);
		mNextVendor.setListener(null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the updates registered in setupLocationManager; the manager is still null if
		// onResume never ran.
		if(mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActivity = TwionMainActivity.getMainActivity();
		// When no provider is enabled this shows the not-available item; setNextForeignVendor then
		// still tries the last known location and replaces it if one exists.
		setupLocationManager();
		refreshList();
		setNextForeignVendor();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// From here on, refreshList skips attaching the adapter.
		mForeignVendorLayout = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Kept as the context refreshList uses to build the adapter.
		mContext = activity;

		// This is to check if the activity implements
		// the selected listener interface
		try {
			// Fails at attach time if the host cannot receive vendor selections.
			mCallback = (OnForeignVendorSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnPageSelectedListener");
		}
	}

	private void refreshList() {

		// The adapter is built once and holds the list instance present at that first call.
		if (mAdapter == null) {
			mAdapter = new ForeignVendorsArrayAdapter(
					mContext, R.layout.single_foreign_vendor_item, mVendorList);
		}

		try {
			// A null list view, as after onDestroyView, throws here; the exception is caught so
			// the adapter is still notified.
			mForeignVendorLayout.setAdapter(mAdapter);
		} catch (NullPointerException e) {}

		mAdapter.notifyDataSetChanged();
	}
	
	

	private LocationManager mLocationManager;
	
	private void setupLocationManager() {

		// The system service is fetched once and reused across resumes.
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) mActivity
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// Activate Listening the usual way. onLocationChanged will called as soon as position reached
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Updates arrive at most every 100000 ms (100 s) and after at least 200 m of movement;
			// both providers are requested when either one is enabled.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100000L, 200, this);
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100000L, 200, this);
		} else {
			setNextVendorUnavailable();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Each update reruns the nearest-vendor search, which reads the last known location rather
		// than the one passed in.
		setNextForeignVendor();
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
}
