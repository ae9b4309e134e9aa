/*
 * Shows a map of vendor pins for the visible area, lets the user search a place or postcode or
 * jump to their own position, and offers call, website and set-favourite actions for a tapped
 * vendor in a sliding info panel. Camera moves are debounced through mLoadHandler into
 * loadMarkers, which rebuilds every marker and the marker-id-to-vendor map that selectMarker and
 * showInfoLayer read. showInfoLayer and hideInfoLayer slide the panel and animate the map's bottom
 * padding, keeping mCurrentlySelectedMarker, mCurrentlySelectedVendor and mInfoLayerVisible in
 * step. Location fixes are reverse-geocoded on a background task, and a non-German country hands
 * over to the activity's foreign vendor list. Typed searches are forward-geocoded in the
 * background and the camera animates to the first German match.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.LocationHelper;
import de.synevia.twion_m24.helpers.MyMarker;
import de.synevia.twion_m24.helpers.MyTimer;
import de.synevia.twion_m24.helpers.MyTimerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fragment registers itself as the listener for map, location and button callbacks, so onClick
 * tells its buttons apart by view id.
 */
public class VendorSearchFragment extends Fragment implements
        OnMyLocationButtonClickListener, LocationListener,
        OnCameraChangeListener, OnMarkerClickListener,
        OnMapClickListener, OnClickListener {
    /**
     * Five minutes in milliseconds (300000), used as the minimum time between network-provider
     * updates.
     */
    private static final long LOCATION_INTERVAL = 1000 * 60 * 5;
    /**
     * One minute in milliseconds; the GPS request divides it by 6, giving 10000 ms.
     */
    private static final long LOCATION_FAST_INTERVAL = 1000 * 60;
    /**
     * Zoom level for every camera animation made by zoomToLocation.
     */
    private static final int MY_LOCATION_ZOOM = 12;
    /**
     * Debounce delay: a burst of camera changes less than 400 ms apart causes only one vendor
     * load.
     */
    private static final int LOAD_DELAY_MSEC = 400;

    /**
     * Keys are marker ids returned by addMarker. loadMarkers clears and refills it, so ids of
     * removed markers no longer resolve to a vendor.
     */
    private HashMap<String, Vendor> mVendorsOnMap = new HashMap<String, Vendor>();
    private ArrayList<MyMarker> myMarkers = new ArrayList<MyMarker>();
    View mRootview;
    private MapView mMapView;
    private GoogleMap mMap;
    private ImageButton mMyLocationButton;
    private EditText mSearchField;
    private LocationManager mLocationManager;
    private Vendor mCurrentlySelectedVendor;
    private Marker mCurrentlySelectedMarker;
    private Vendor mFavoriteVendor;
    /**
     * Set by showInfoLayer and cleared by hideInfoLayer; hideInfoLayer animates the panel away
     * only while this is true.
     */
    private boolean mInfoLayerVisible;
    private boolean mFingerOnMap = false;
    private RelativeLayout mInfoLayer;
    private Button mCallButton;
    private Button mWebsiteButton;
    private Button mSetFavoriteButton;
    private TextView mVendorAddress;
    private TextView mVendorDistance;
    private ImageButton mClearFieldButton;

    private TwionMainActivity mActivity;
    /**
     * Handler bound to the looper of the thread that builds the fragment; it only schedules
     * mLoadVendorsRunnable.
     */
    private Handler mLoadHandler = new Handler();
    private long mLastClickTime = 0;
    /**
     * One-shot flag: while true, the next loadMarkers that finds the favourite vendor's marker
     * selects it and resets the flag.
     */
    private boolean mAutoShowInfoLayer;

    /**
     * Reads the visible bounds when it runs, not when it was posted, so after several camera moves
     * it loads vendors for the final view.
     */
    private Runnable mLoadVendorsRunnable = new Runnable() {
        @Override
        public void run() {
            // mMap is null after onDestroyView, so a load still pending after the view is torn
            // down does nothing.
            if (mMap != null) {
                final LatLngBounds bounds = mMap.getProjection()
                        .getVisibleRegion().latLngBounds;
                loadMarkers(bounds);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = TwionMainActivity.getMainActivity();
        mRootview = inflater.inflate(R.layout.fragment_vendor_search,
                container, false);

        mMapView = (MapView) mRootview.findViewById(R.id.mapView);
        // MapView needs the fragment lifecycle forwarded to it; onCreate gets the saved state
        // before getMap is called below.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        // MapsInitializer prepares the factories used later for marker icons and camera updates; a
        // failure is only printed.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getMap can return null, for example when the map cannot be created; setupMap then hides
        // the search view.
        mMap = mMapView.getMap();
        setupMap();

        mInfoLayer = (RelativeLayout) mRootview.findViewById(R.id.infoLayer);
        mVendorAddress = (TextView) mRootview.findViewById(R.id.address);
        mVendorDistance = (TextView) mRootview.findViewById(R.id.distance);
        mCallButton = (Button) mRootview.findViewById(R.id.callButton);
        mCallButton.setOnClickListener(this);
        mWebsiteButton = (Button) mRootview.findViewById(R.id.websiteButton);
        mWebsiteButton.setOnClickListener(this);
        mSetFavoriteButton = (Button) mRootview.findViewById(R.id.favButton);
        mSetFavoriteButton.setOnClickListener(this);

        mMyLocationButton = (ImageButton) mRootview
                .findViewById(R.id.locateMeButton);
        mMyLocationButton.setOnClickListener(this);

        mSearchField = (EditText) mRootview.findViewById(R.id.searchField);
        mSearchField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Purely numeric input such as a postcode is prefixed, so "80331" is geocoded
                    // as "de 80331"; any other text is geocoded unchanged.
                    if (isNumeric(v.getText().toString())) {
                        zoomToAddress("de " + v.getText().toString());
                    } else {
                        zoomToAddress(v.getText().toString());
                    }
                    hideKeyboard();
                }
                // Returning false leaves the default editor-action handling in place as well.
                return false;
            }
        });
        // Tapping or focusing the search field closes the vendor panel so it does not stay open
        // while the user types.
        mSearchField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoLayer();
            }
        });
        mSearchField
                .setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            hideInfoLayer();
                        }
                    }
                });

        mClearFieldButton = (ImageButton) mRootview
                .findViewById(R.id.clearButton);
        mClearFieldButton.setOnClickListener(this);
        // Starts true so the first marker load after the view is created can auto-select the
        // favourite vendor.
        mAutoShowInfoLayer = true;
        return mRootview;
    }
    
    /**
     * True when Double.parseDouble accepts the text, e.g. "80331" or "1.5"; false for "" or
     * "Berlin". parseDouble ignores surrounding whitespace, so " 80331 " also counts.
     */
    public static boolean isNumeric(String text)
    {
        boolean result = false;
        try
        {
            Double.parseDouble(text);
            result = true;
        }
        catch (NumberFormatException e)
        {
            // not a number
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFavoriteVendor = TwionMainActivity.ServiceFeatures
                .getFavoriteVendor();
        setupLocationManager();
        if (mLocationManager == null) {
            // Acquire a reference to the system Location Manager
            mLocationManager = (LocationManager) mActivity
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        if (mRootview != null) {
            // The no-connection banner shows when either the network or location services are
            // unavailable, and is hidden only when both are present.
            if (!TwionMainActivity.ServiceFeatures.isNetworkAvailable()
                    || !TwionMainActivity.ServiceFeatures
                            .locationServicesEnabled()) {
                mRootview.findViewById(R.id.noConnAvail).setVisibility(
                        View.VISIBLE);
            } else {
                mRootview.findViewById(R.id.noConnAvail).setVisibility(View.GONE);
            }
        }

        // Only warns with a toast when external storage is not mounted; the screen still loads.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getActivity(), R.string.put_sd_in, Toast.LENGTH_LONG).show();
        }

        // Resumes the MapView and runs setupMap again so the listeners and top padding are applied
        // to the current map instance.
        mMapView.onResume();
        setupMap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards destruction to MapView, which requires every lifecycle call.
        mMapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates are removed, and the MapView paused, only when a location manager
        // exists; setupLocationManager creates one on every resume.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mMapView.onPause();
        }
        hideKeyboard();
        // Clears any selection on pause, so a resumed screen starts with the panel closed.
        hideInfoLayer();
    }

    /**
     * Registers for location updates, reverse-geocodes the last known position, then after 100 ms
     * centres the map on the favourite vendor or, with no favourite, on the user.
     */
    private void setupLocationManager() {
        if (mLocationManager == null) {
            // Acquire a reference to the system Location Manager
            mLocationManager = (LocationManager) mActivity
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        // GPS updates at most every 10000 ms and network updates at most every 300000 ms, each
        // only after at least 20 m of movement; both arrive in onLocationChanged.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                LOCATION_FAST_INTERVAL / 6, 20, this);
        mLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, 20, this);

        // getLastKnownLocation is called twice; if it returns null, the NullPointerException is
        // caught and the reverse geocode is skipped.
        try {
            // get last known location and translate into a google maps
            // LatLng-type object
            new GeocoderAddrFromLocTask(mActivity.getApplicationContext())
                    .execute(new LatLng(LocationHelper.getLastKnownLocation(
                            mActivity).getLatitude(), LocationHelper
                            .getLastKnownLocation(mActivity).getLongitude()));
        } catch (NullPointerException e) {

        }
        // Both branches reach the camera through runOnUiThread, directly here or inside
        // zoomToMyLocation.
        MyTimer waitUntilZoom = new MyTimer(100, false, new MyTimerListener() {
            // zoom after a short delay
            @Override
            public void timerExceeded() {
                if (mFavoriteVendor != null) {
                    // After the camera reaches the favourite, onCameraChange schedules
                    // loadMarkers, which finds the favourite's marker and selects it because this
                    // flag is set.
                    mAutoShowInfoLayer = true;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                zoomToLocation(mFavoriteVendor.getLocation());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else {
                    zoomToMyLocation();
                }
            }
        });
        waitUntilZoom.start();

    }

    /**
     * Fetches the map again on each call because onDestroyView nulls mMap and onResume calls this
     * again.
     */
    private void setupMap() {
        mMap = mMapView.getMap();
        if (mMap != null) {
            // The map's own location button and zoom controls are hidden; locateMeButton in the
            // layout calls zoomToMyLocation instead.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.setOnMyLocationButtonClickListener(this);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnCameraChangeListener(this);
            mMap.setOnMapClickListener(this);
            // Top padding is 6% of screen height on SCREENLAYOUT_SIZE_LARGE screens and 8%
            // elsewhere, e.g. 1280 px gives 76 or 102 px. The same split is repeated in both
            // animator listeners.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                mMap.setPadding(
                        0,
                        (int) (getResources().getDisplayMetrics().heightPixels * .06),
                        0, 0);
            } else {
                mMap.setPadding(
                        0,
                        (int) (getResources().getDisplayMetrics().heightPixels * .08),
                        0, 0);
            }
        } else {
            // With no map available, the search view is hidden because searching could not move
            // any map.
            try {
                mRootview.findViewById(R.id.searchView).setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the map makes the pending load runnable and loadMarkers do nothing once the view
        // is gone.
        mMap = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Rebuilds the map from scratch for the given bounds: all markers and the marker-to-vendor map
     * are replaced on each call.
     */
    private void loadMarkers(final LatLngBounds bounds) {
        if (mMap != null) {
            // The panel closes first because its selected marker is about to be removed and its id
            // will no longer be in mVendorsOnMap.
            hideInfoLayer();
            mMap.clear();
            mVendorsOnMap.clear();
            Marker myVendorMarker = null;
            ArrayList<Vendor> vendors = Vendor.loadGermanVendorsInArea(bounds,
                    mActivity);
            for (Vendor v : vendors) {
                MarkerOptions opts = new MarkerOptions()
                        .position(v.getLocation())
                        .title(v.getName())
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.drawable.ic_pin));
                Marker marker = mMap.addMarker(opts);
                mVendorsOnMap.put(marker.getId(), v);
                // The favourite is recognised by vendor id, so a vendor object loaded again still
                // matches.
                if (mFavoriteVendor != null
                        && v.getId() == mFavoriteVendor.getId()) {
                    myVendorMarker = marker;
                }
            }

            // The Vendor objects stay reachable through mVendorsOnMap after the list is emptied.
            vendors.clear();
            // Auto-selection happens once; later loads leave the selection alone until
            // mAutoShowInfoLayer is set again.
            if (mAutoShowInfoLayer && myVendorMarker != null) {
                mAutoShowInfoLayer = false;
                selectMarker(myVendorMarker);
            }
        }
    }

    /**
     * Returns null when no vendors are loaded or the marker's id is not in the current map.
     */
    private Vendor findVendorFromMarker(Marker marker) {
        if (mVendorsOnMap != null && mVendorsOnMap.size() > 0) {
            return mVendorsOnMap.get(marker.getId());
        } else {
            return null;
        }
    }

    private void clearSearchField() {
        mSearchField.setText("");
    }

    /**
     * The camera moves only if a last known location exists; zoomToLocation(Location) ignores
     * null.
     */
    private void zoomToMyLocation() {
        hideInfoLayer();
        // get last know location
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zoomToLocation(LocationHelper.getLastKnownLocation(mActivity));
            }
        });

    }

    private void zoomToLocation(Location location) {
        if (location != null) {
            LatLng pos = new LatLng(location.getLatitude(),
                    location.getLongitude());
            zoomToLocation(pos);
        }
    }

    /**
     * Animates to the point at MY_LOCATION_ZOOM; any exception, such as mMap being null after the
     * view is gone, is printed and the camera stays put.
     */
    private void zoomToLocation(LatLng latLng) {
        if (latLng != null) {
            try {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng).zoom(MY_LOCATION_ZOOM).build();
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Geocoding runs on a background task; onPostExecute then moves the camera, or does nothing
     * when no German match is found.
     */
    private void zoomToAddress(String addressString) {
        new GeocoderLocFromAddrTask(mActivity.getApplicationContext())
                .execute(addressString);
    }

    /**
     * Tapping the marker that is already selected closes the panel. A different marker opens its
     * info window, and opens the panel only if a vendor is mapped to it.
     */
    private void selectMarker(Marker marker) {
        hideKeyboard();
        if (mCurrentlySelectedMarker != null
                && mCurrentlySelectedMarker.equals(marker)) {
            hideInfoLayer();
        } else {
            mCurrentlySelectedMarker = marker;
            if (!marker.isInfoWindowShown()) {
                marker.showInfoWindow();
            }
            Vendor vendor = findVendorFromMarker(marker);
            if (vendor != null) {
                mCurrentlySelectedVendor = vendor;
                showInfoLayer(vendor);
            }
        }
    }

    /**
     * Fills the panel for the vendor, then slides it up and grows the map's bottom padding to
     * match.
     */
    private void showInfoLayer(Vendor vendor) {
        String text = "<b>" + vendor.getCompanyName() + "</b><br />"
                + vendor.getAddress();
        mVendorAddress.setText(Html.fromHtml(text));

        // distanceBetween puts metres in results[0], which are divided by 1000 and truncated:
        // 12750 m shows "12 km" and 800 m shows "0 km". With no last known location the
        // NullPointerException hides the distance.
        try {
            LatLng vendorPos = mCurrentlySelectedMarker.getPosition();
            Location me = LocationHelper.getLastKnownLocation(mActivity);
            float[] results = new float[3];
            Location.distanceBetween(me.getLatitude(), me.getLongitude(),
                    vendorPos.latitude, vendorPos.longitude, results);
            mVendorDistance.setText(String.valueOf((int) (results[0] / 1000))
                    + " km");
            mVendorDistance.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            mVendorDistance.setVisibility(View.INVISIBLE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Call and website buttons are hidden when the phone number or URL is null or empty; the
        // favourite button is hidden for the vendor that is already the favourite.
        mWebsiteButton.setVisibility((vendor.getUrl() == null || vendor.getUrl().equals("")) ? View.INVISIBLE
                : View.VISIBLE);
        mCallButton.setVisibility((vendor.getPhone() == null || vendor
                .getPhone().equals("")) ? View.INVISIBLE : View.VISIBLE);
        mSetFavoriteButton
                .setVisibility((isMyVendor(vendor)) ? View.INVISIBLE
                        : View.VISIBLE);

        // Before Honeycomb the panel appears by resetting its bottom margin to 0, undoing the
        // negative margin set by hideInfoLayer. Later versions move it up by its full height and
        // animate the map padding from 0 to that height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInfoLayer
                    .getLayoutParams();
            lp.bottomMargin = 0;
            mInfoLayer.setLayoutParams(lp);
        } else {
            float offsetY = mInfoLayer.getHeight();
            ObjectAnimator.ofFloat(mInfoLayer, "translationY", -offsetY).start();
            ValueAnimator animator = ValueAnimator.ofInt(0, (int) offsetY);
            animator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer bottomPadding = (Integer) animation
                            .getAnimatedValue();
                    // getResources throws IllegalStateException once the fragment is not attached,
                    // so the guard and the catch stop late animation frames from crashing.
                    if (!isDetached()) {
                        try {
                            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                                mMap.setPadding(
                                        0,
                                        (int) (getResources()
                                                .getDisplayMetrics().heightPixels
                                                * .06), 0, bottomPadding);
                            } else {
                                mMap.setPadding(
                                        0,
                                        (int) (getResources()
                                                .getDisplayMetrics().heightPixels
                                                * .08), 0, bottomPadding);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            animator.start();
        }
        mInfoLayerVisible = true;
    }

    /**
     * Clears the selection first, then animates the panel away only if it is shown; any exception
     * in the body is swallowed.
     */
    public void hideInfoLayer() {
        try {
            mCurrentlySelectedVendor = null;
            if (mCurrentlySelectedMarker != null) {
                mCurrentlySelectedMarker.hideInfoWindow();
                mCurrentlySelectedMarker = null;
            }

            if (mInfoLayerVisible) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mInfoLayer
                            .getLayoutParams();
                    // Before Honeycomb a negative bottom margin equal to the panel height pushes
                    // it out of view. Later versions reset the translation and shrink the map
                    // padding from the height back to 0.
                    int offsetY = mInfoLayer.getHeight();
                    lp.bottomMargin = -offsetY;
                    mInfoLayer.setLayoutParams(lp);
                } else {
                    ObjectAnimator.ofFloat(mInfoLayer, "translationY", 0f)
                            .start();
                    ValueAnimator animator = ValueAnimator.ofInt(
                            mInfoLayer.getHeight(), 0);

                    animator.addUpdateListener(new AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer bottomPadding = (Integer) animation
                                    .getAnimatedValue();
                            if (!isDetached()) {
                                try {
                                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {

                                        mMap.setPadding(
                                                0,
                                                (int) (getResources()
                                                        .getDisplayMetrics().heightPixels
                                                        * .06), 0, bottomPadding);
                                    } else {
                                        mMap.setPadding(
                                                0,
                                                (int) (getResources()
                                                        .getDisplayMetrics().heightPixels
                                                        * .08), 0, bottomPadding);
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                    animator.start();
                }
            }
            mInfoLayerVisible = false;
        } catch (Exception e) {

        }

    }

    /**
     * True only when a favourite exists and shares the vendor's id.
     */
    private boolean isMyVendor(Vendor vendor) {
        return mFavoriteVendor != null
                && vendor.getId() == mFavoriteVendor.getId();
    }

    /**
     * The vendor is null when no vendor is selected, for example after hideInfoLayer, so the
     * button then does nothing.
     */
    private void callVendor(Vendor vendor) {
        if (vendor != null) {
            TwionMainActivity.ServiceFeatures.dialNumber(vendor.getPhone());
        }
    }

    private void visitWebsite(Vendor vendor) {
        if (vendor != null) {
            TwionMainActivity.ServiceFeatures.openUrl(vendor.getUrl());
        }
    }

    /**
     * Stores the favourite through ServiceFeatures, then reads it back, then redraws the panel so
     * the favourite button disappears for this vendor.
     */
    private void setAsFavoriteVendor(Vendor vendor) {
        if (vendor != null) {
            try {
                TwionMainActivity.ServiceFeatures.setFavoriteVendor(vendor);
                mFavoriteVendor = TwionMainActivity.ServiceFeatures
                        .getFavoriteVendor();
                Toast.makeText(getActivity().getBaseContext(),
                        R.string.vendor_has_been_set, Toast.LENGTH_LONG).show();
                showInfoLayer(vendor);
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Asks for confirmation only when an existing favourite would be replaced; the first favourite
     * is set directly, and Cancel changes nothing.
     */
    private void confirmNewVendor(final Vendor newVendor) {
        if (mFavoriteVendor != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.title_confirm_new_vendor)
                    .setMessage(R.string.descr_confirm_new_vendor)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    setAsFavoriteVendor(newVendor);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });
            builder.show();
        } else {
            setAsFavoriteVendor(newVendor);
        }
    }

    /**
     * Reverse-geocodes one point in the background and passes the first address, if any, to
     * setForeignMapReplacer on the UI thread.
     */
    private class GeocoderAddrFromLocTask extends
            AsyncTask<LatLng, Void, Address> {
        private Context mContext;

        public GeocoderAddrFromLocTask(Context context) {
            mContext = context;
        }

        @Override
        protected Address doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = null;
            
            try {
                LatLng latLng = params[0];
                // reverse-geocode the location into an address
                addresses = geocoder.getFromLocation(latLng.latitude,
                        latLng.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An IOException or an empty result yields null, and onPostExecute then does nothing.
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address != null) {
                setForeignMapReplacer(address);
            }
        }

    }

    /**
     * Forward-geocodes the search text in the background, retrying empty answers, and returns a
     * German position or null.
     */
    private class GeocoderLocFromAddrTask extends
            AsyncTask<String, Void, LatLng> {
        private Context mContext;

        public GeocoderLocFromAddrTask(Context context) {
            mContext = context;
        }

        @Override
        protected LatLng doInBackground(String... params) {
            // Each attempt asks for at most one result. Setting attempts to 10 ends the loop on
            // the first non-empty answer: two empty answers and then a match make three requests.
            // An IOException ends all attempts.
            int attempts = 0;
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = null;
            try {
                String addressString = params[0];
                // geocode the address, retrying up to 10 times
                while (attempts < 10) {
                    addresses = geocoder.getFromLocationName(addressString, 1);
                    attempts++;
                    if (addresses != null && addresses.size() > 0) {
                        attempts = 10;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only an address with country code "DE" and a non-null admin area counts; a foreign
            // match returns null, so the camera does not move.
            if (addresses != null && addresses.size() > 0) {
                for (Address address : addresses) {
                    if ((address.getCountryCode() != null)
                            && (address.getAdminArea() != null)
                            && address.getCountryCode().equals("DE")) {
                        return new LatLng(address.getLatitude(),
                                address.getLongitude());
                    }
                }
                
            }
            return null;
        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            // Runs on the UI thread; zoomToLocation ignores a null result.
            zoomToLocation(latLng);
        }

    }

    /**
     * Each fix is only reverse-geocoded, which can switch to the foreign vendor list; the camera
     * does not follow the user.
     */
    @Override
    public void onLocationChanged(Location location) {
        // reverse-geocode the new location
        new GeocoderAddrFromLocTask(mActivity.getApplicationContext())
                .execute(new LatLng(location.getLatitude(), location
                        .getLongitude()));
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

    /**
     * Returning false keeps the map's default handling of its location button.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    /**
     * While the selected marker stays in view, no reload is made, so the panel stays open.
     * Otherwise the panel closes and the load is re-posted: three changes 100 ms apart give one
     * load 400 ms after the last.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // reload vendors unless the selected marker is still visible
        boolean doLoad = true;
        if (mCurrentlySelectedMarker != null) {

            boolean isVisible = mMap.getProjection().getVisibleRegion().latLngBounds
                    .contains(mCurrentlySelectedMarker.getPosition());
            if (!isVisible) {

                hideInfoLayer();
                doLoad = true;

            } else {
                doLoad = false;
            }
        }

        if (doLoad) {
            mLoadHandler.removeCallbacks(mLoadVendorsRunnable);
            mLoadHandler.postDelayed(mLoadVendorsRunnable, LOAD_DELAY_MSEC);
        }
    }

    /**
     * The call, website and favourite buttons act on the vendor currently selected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clearButton:
            clearSearchField();
            break;
        case R.id.locateMeButton:
            zoomToMyLocation();
            break;
        case R.id.callButton:
            callVendor(mCurrentlySelectedVendor);
            break;
        case R.id.websiteButton:
            visitWebsite(mCurrentlySelectedVendor);
            break;
        case R.id.favButton:
            confirmNewVendor(mCurrentlySelectedVendor);
            break;
        }
    }

    /**
     * Receives a non-null address from GeocoderAddrFromLocTask, so any fix outside Germany hands
     * over to the activity's foreign vendor list.
     */
    private void setForeignMapReplacer(Address address) {
        // The country code is upper-cased, so "de" and "DE" both count as Germany. An address
        // without a country code, e.g. at sea, keeps the map.
        if (address.getCountryCode() != null && !address.getCountryCode().toUpperCase().equals("DE")) {
            mActivity.showForeignVendorListFragment();
        }
    }

    /**
     * Reports the flag that showInfoLayer sets and hideInfoLayer clears.
     */
    public boolean isInfoLayerVisible() {
        return mInfoLayerVisible;
    }

    /**
     * Returning false also lets the map run its default marker handling. When the camera moves as
     * a result, onCameraChange sees the selected marker still visible and skips the reload.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        selectMarker(marker);
        hideKeyboard();
        return false;
    }

    /**
     * Reloads right away, without the debounce. loadMarkers already closes the panel; with no map,
     * the NullPointerException is swallowed and nothing happens.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        try {
            // reload markers for the currently visible region
            loadMarkers(mMap.getProjection().getVisibleRegion().latLngBounds);
            hideInfoLayer();
            hideKeyboard();
        } catch (NullPointerException e) {

        }
    }

    /**
     * Hides the soft keyboard from the focused view's window; with no activity or no focused view,
     * the NullPointerException is swallowed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (NullPointerException e) {

        }
    }
}
