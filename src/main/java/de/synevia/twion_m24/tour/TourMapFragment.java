/*
 * Shows a tour on a Google map with start/pause, stop, details, list and map buttons below it, in
 * one of two modes. In live mode setTourManager draws the running tour at once and then redraws it
 * whenever its timer fires. Each redraw clears the map, draws the whole track in blue, zooms to
 * fit it and marks the start. Once setCompleteTrack has switched to history mode, onViewCreated
 * draws a stored track instead, one segment per point pair, coloured by speed, with start and end
 * markers. setCompleteTrack has to come before the view is created, because setupMap and
 * onViewCreated both read shownFromHistory. The button alphas and icons follow the tour manager's
 * started and paused state, and updateFragment refreshes them.
 */
package de.synevia.twion_m24.tour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;
import de.synevia.twion_m24.helpers.MyMarker;
import de.synevia.twion_m24.helpers.MyTimer;
import de.synevia.twion_m24.helpers.MyTimerListener;

import java.util.ArrayList;

public class TourMapFragment extends Fragment implements GoogleMap.OnMyLocationButtonClickListener,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, View.OnClickListener {

	private GoogleMap mMap;
	private MapView mMapView;
	private ImageView btnStartPause, btnTourHist;
	private ImageView btnTourStop, btnTourDetails, btnMap;
	private ImageView ivGPS;

	/**
	 * Neither this flag nor mLastKnowLocation or items is read anywhere in the shown code.
	 */
	private boolean mRedrawPermission = true;

	/**
	 * Set only by setCompleteTrack, and never reset here. When true, a saved track is shown: the
	 * start button stays inert, the my-location layer is left off, and the map button returns to
	 * the tour list.
	 */
	private boolean shownFromHistory = false;

	private Location mLastKnowLocation;

	private TwionMainActivity mActivity;

	private GpsTracksDatabaseHelper.CompleteTrack myCompleteTrack;

	/**
	 * Points currently drawn. In live mode the list comes from the tour manager; in history mode
	 * it is a clone of the stored track's points.
	 */
	private ArrayList<Location> locationArrayList = new ArrayList<Location>();
	/**
	 * Scratch list reused for each two-point segment of a history track. Reuse works because
	 * drawTrack copies the points into its PolylineOptions before the list is cleared again.
	 */
	private ArrayList<Location> colouredSegment = new ArrayList<Location>();
	private ArrayList<MyMarker> items = new ArrayList<MyMarker>();
	private View mRootview;

	/**
	 * Its layout height becomes the map's bottom padding in setupMap.
	 */
	private View mTourControllArea;

	private MyTimer mTourDrawingTimer;

	private TourManager mTourManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mActivity must already be set by onAttach, because the tour manager is read through it
		// further down.
		mRootview = inflater.inflate(R.layout.fragment_tourmap, container,
				false);
		mTourControllArea = mRootview.findViewById(R.id.tourControlArea);
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mMapView = (MapView) mRootview.findViewById(R.id.mapView);
		// MapView needs the host to forward lifecycle calls. onCreate is forwarded here, and
		// onResume, onPause and onDestroy are forwarded below.
		mMapView.onCreate(savedInstanceState);

		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mMap = mMapView.getMap();
		setupMap();

		btnStartPause = (ImageView) mRootview.findViewById(R.id.btnStartPause);
		btnTourStop = (ImageView) mRootview.findViewById(R.id.btnStop);
		btnMap = (ImageView) mRootview.findViewById(R.id.btnMap);
		btnTourDetails = (ImageView) mRootview
				.findViewById(R.id.btnTourDetails);

		btnTourHist = (ImageView) mRootview.findViewById(R.id.btnTourHist);
		ivGPS = (ImageView) mRootview.findViewById(R.id.ivGPS);

		setOnClickListener();
		setStartPauseButton();

		// Details are dimmed only when there is neither a running tour nor a saved track to show.
		// That matches the click handler, which does nothing in that case.
		setTourDetailTransparent(!mActivity.getTourManager().isTourStarted()
				&& !shownFromHistory);

		setTourListTransparent(mActivity.getTourManager().isTourStarted());
		setStopTransparent(!mActivity.getTourManager().isTourStarted() ? true
				: false);

		// Only a warning is shown; the map still opens when external storage is not mounted.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getActivity(), R.string.put_sd_in, Toast.LENGTH_LONG)
					.show();
		}

		return mRootview;

	}

	@SuppressLint("NewApi")
    public void setStartPauseButton() {
        if (mActivity == null){
            mActivity = (TwionMainActivity) getActivity();
        }
        
		if (mActivity != null) {
			if (mActivity.getTourManager().isTourStarted()) {
				// start button sollte bei akiver tour blau erscheinen
				if (mActivity.getTourManager().isTourPaused()) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStartPause
									.setImageResource(R.drawable.icon_tour_start_blue);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStartPause
									.setImageResource(R.drawable.icon_tour_pause_blue);
						}
					});
				}
			} else {
				if (shownFromHistory) {
					btnStartPause.setImageResource(R.drawable.icon_tour_start_grey);
					// Before Honeycomb, ImageView.setAlpha takes an int from 0 to 255, so 50 is
					// about the same as the float 0.2 used on newer versions (50 / 255 ≈ 0.2).
					if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnStartPause.setAlpha(50);
							}
						});
					} else {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnStartPause.setAlpha((float) 0.2);
							}
						});
					}
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStartPause
									.setImageResource(R.drawable.icon_tour_start_grey);

							if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
									}
								});
								btnStartPause.setAlpha(255);
							} else {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										btnStartPause.setAlpha((float) 1.0);
									}
								});
							}
						}
					});
				}
			}
		}
	}

    @SuppressLint("NewApi")
    public void setTourDetailTransparent(boolean grey) {
        if (mActivity == null){
            mActivity = (TwionMainActivity) getActivity();
        }
			if (mActivity != null && btnTourDetails!= null) {
				if (grey) {
					if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnTourDetails.setAlpha(50);
							}
						});
					} else {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnTourDetails.setAlpha((float) 0.2);
							}
						});
					}
				} else {
					if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

							}
						});
						btnTourDetails.setAlpha(255);
					} else {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnTourDetails.setAlpha((float) 1.0);
							}
						});
					}
				}
			}
	}

    @SuppressLint("NewApi")
    public void setTourListTransparent(boolean transparent) {

        if (mActivity == null){
            mActivity = (TwionMainActivity) getActivity();
        }
        
		if (mActivity != null && btnTourHist!= null) {

			if (transparent) {
				if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnTourHist.setAlpha(50);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnTourHist.setAlpha((float) 0.2);
						}
					});

				}
			} else {
				if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							btnTourHist.setAlpha(255);
						}
					});

				} else {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							btnTourHist.setAlpha((float) 1.0);
						}
					});
				}
			}
		}
	}

    @SuppressLint("NewApi")
    public void setStopTransparent(boolean transparent) {

        if (mActivity == null){
            mActivity = (TwionMainActivity) getActivity();
        }
			if (mActivity != null && btnTourStop!= null) {
				if (transparent) {
					if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								btnTourStop.setAlpha(50);
							}
						});
					} else {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnTourStop.setAlpha((float) 0.2);
							}
						});

					}
				} else {
					if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
						mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									btnTourStop.setAlpha(255);
								}
							});

					} else {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btnTourStop.setAlpha((float) 1.0);
							}
						});
					}
				}
			}
		}

	@Override
	public void onResume() {
		super.onResume();
        if (mMapView != null){
            mMapView.onResume();
        }
		// Bei Debugging ausschalten!!!!!!
		if (mRootview != null) {
			// The no-connection hint shows while network or location is off, and hides again.
			if (!TwionMainActivity.ServiceFeatures.isNetworkAvailable()
					|| !TwionMainActivity.ServiceFeatures.locationServicesEnabled()) {
				mRootview.findViewById(R.id.noConnAvail).setVisibility(
						View.VISIBLE);
			} else {
				mRootview.findViewById(R.id.noConnAvail).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * isAdded guards against being called while the fragment is detached, when getActivity() would
	 * give null. The button refreshes are posted to the UI thread, so this may be called from
	 * other threads.
	 */
	public void updateFragment() {
		if (isAdded()) {
			if (mActivity==null){
				mActivity = (TwionMainActivity) getActivity();
				}
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setStartPauseButton();
						setTourDetailTransparent(!mActivity.getTourManager()
								.isTourStarted() && !shownFromHistory);
						setStopTransparent(!mActivity.getTourManager()
								.isTourStarted());
						setTourListTransparent(mActivity.getTourManager()
								.isTourStarted());
					}
				});
				// Without a running tour, the satellite icon is hidden, just as setSatStatus(0)
				// does.
				if (!mActivity.getTourManager().isTourStarted()) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivGPS.setVisibility(View.INVISIBLE);
						}
					});
				}
				setMyLocationButton();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a TwionMainActivity. Every button handler
		// and tour-state check depends on this reference.
		mActivity = (TwionMainActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A tour already running when the view appears is drawn right away instead of waiting for
		// the next timer tick.
		if (TwionMainActivity.getMainActivity().getTourManager()
				.isTourStarted()) {
			updateTourData(TwionMainActivity.getMainActivity()
					.getTourManager());
		}		

		if (mMap != null) {
			mMap.clear();
		}
		if (shownFromHistory) {
			btnTourHist.setImageResource(R.drawable.icon_tour_list_blue);
			// Each consecutive pair becomes its own two-point polyline, coloured by the speed at
			// its first point. getSpeed is metres per second, so multiplying by 3.6 gives km/h.
			// Example: 4 points give 3 segments (i = 0, 1, 2).
			for (int i = 0; i <= locationArrayList.size() - 2; i++) {
				colouredSegment.clear();
				colouredSegment.add(locationArrayList.get(i));
				colouredSegment.add(locationArrayList.get(i + 1));

				drawTrack(colouredSegment, calcColor(
						(float) (locationArrayList.get(i).getSpeed() * 3.6),
						(float) myCompleteTrack.getMaxSpeed()));
			}
			zoomWithBounds(locationArrayList);
			setStartEndMarkers();
		}
	}

	/**
	 * Fits the camera to all points with 50 px padding, but only when there are more than two.
	 * animateCamera with bounds throws IllegalStateException if the map has not been laid out yet.
	 * In that case the zoom is retried once after the next global layout, with 100 px padding. A
	 * NullPointerException, for example when the map is null, is swallowed and the camera does not
	 * move.
	 */
	private void zoomWithBounds(ArrayList<Location> locations) {
		if (locations.size() > 2) {

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (final Location loc : locations) {
				builder.include(new LatLng(loc.getLatitude(), loc
						.getLongitude()));
			}
			final LatLngBounds bounds = builder.build();
			try {
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
						50));
			} catch (IllegalStateException e) {
				// Tiefer hacker dreck! Wartet bis map fertig ist um zu zoomen!
				if (mMapView.getViewTreeObserver().isAlive()) {
					mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@SuppressWarnings("deprecation")
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {
									// The listener removes itself first so the zoom runs only
									// once. The older removal method is used below Jelly Bean.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										mMapView.getViewTreeObserver()
												.removeGlobalOnLayoutListener(
														this);
									} else {
										mMapView.getViewTreeObserver()
												.removeOnGlobalLayoutListener(
														this);
									}
									mMap.animateCamera(CameraUpdateFactory
											.newLatLngBounds(bounds, 100));
								}
							});
				}
			} catch (NullPointerException e) {
				// map sinnlos :(
			}
		}
	}

	private void setupMap() {

		mMap = mMapView.getMap();

		if (mMap != null) {
			// The bottom padding equal to the control area's height keeps map controls and fitted
			// bounds above the button bar.
			mMap.setPadding(0, 0, 0,
					mTourControllArea.getLayoutParams().height);

			mMap.getUiSettings().setZoomControlsEnabled(false);

			mMap.setOnMyLocationButtonClickListener(this);
			mMap.setOnCameraChangeListener(this);

			mMap.setOnMapClickListener(this);

			// The blue my-location layer and the initial zoom to the last known position (zoom 14)
			// apply only in live mode.
			if (!shownFromHistory) {
				mMap.setMyLocationEnabled(true); // Hopefully adds
													// yourPostition button
				zoomToMyLocation();
			}
		}
		setMyLocationButton();
	}

	/*
	 * Aktiviert den MyLocationButton nur, wenn keine Tour laeuft und keine
	 * gespeicherte Tour angezeigt wird.
	 */

	private void setMyLocationButton() {

		if (mActivity.getTourManager().isTourStarted() || shownFromHistory) {
			if (mMap != null) {
				mMap.getUiSettings().setMyLocationButtonEnabled(false);
			}
		} else {
			if (mMap != null) {
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
			}
		}
	}

	public void onClick(View arg0) {

	}


	/**
	 * Example for start/pause: a running, unpaused tour is paused. Anything else, whether not
	 * started or paused, goes to startTourPressed, except in history mode, where the button does
	 * nothing.
	 */
	private void setOnClickListener() {
		btnStartPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity.getTourManager().isTourStarted()
						&& !mActivity.getTourManager().isTourPaused()) {
					mActivity.pauseTour();
				} else {
					if (!shownFromHistory) {
						mActivity.startTourPressed();
					}
				}
			}
		});

		btnTourStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.getTourManager().isTourStarted()) {
					mActivity.stopTourPressed();
				}
			}
		});

		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (shownFromHistory) {
					mActivity.showTourList();

				} else {
					// In live mode the map button returns to whichever screen owns the current
					// tab: cruise mode or drive info.
					if (mActivity.getCurrentTabIndex() == TwionMainActivity.TabIndex.CRUISEMODETAB) {
						mActivity.showCruiseModeFragment();
					} else {
						mActivity.showDriveInfo(false);
					}
				}
			}
		});

		btnTourDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A running tour shows its live details; otherwise only a saved track has details
				// to show.
				if (mActivity.getTourManager().isTourStarted()) {
					mActivity.showTourDetails();
				} else {
					if (shownFromHistory) {
						mActivity.showTourDetails(myCompleteTrack);
					}
				}
			}
		});

		btnTourHist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mActivity.getTourManager().isTourStarted()) {
					mActivity.showTourList();
				}
			}
		});

	}

	/**
	 * Does nothing in history mode, so the timer cannot overwrite a saved track. With no tour, the
	 * GPS icon is hidden (status 0). With a running tour, the whole track is redrawn in blue on
	 * the UI thread, the camera is fitted to it, and a start marker is placed on the first point.
	 */
	public void updateTourData(final TourManager tourManager) {
		if (!shownFromHistory) {
			if (!tourManager.isTourStarted()) {
				setSatStatus(0);
			} else {
				setSatStatus(tourManager.getGpsStatus());

				locationArrayList = tourManager.getMyLocations();

				if (mMap != null) {

					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mMap.clear();
							drawTrack(locationArrayList, Color.BLUE);
							zoomWithBounds(locationArrayList);

							if (locationArrayList.size() > 0) {
								setMarker(locationArrayList.get(0), " Start",
										BitmapDescriptorFactory
												.defaultMarker(120F));
							}

						}
					});
				}
			}
		}
	}

	/**
	 * Joins all points into one 10 px polyline of the given colour. With no map the options are
	 * built but nothing is drawn.
	 */
	private void drawTrack(ArrayList<Location> myLocations, int color) {
		PolylineOptions options = new PolylineOptions();

		for (Location l : myLocations) {
			options.add(new LatLng(l.getLatitude(), l.getLongitude()));
		}
		options.width(10);
		options.color(color);

		if (mMap != null) {
			mMap.addPolyline(options);
		}
	}

	/**
	 * Runs only for more than four points. The loop reaches i = size - 2, so i + 1 reaches the
	 * last point. Example with 6 points: i = 0 matches the first point and gets "Start" (hue 120,
	 * green), and i = 4 has the last point next and gets "Ende" (hue 240, blue).
	 */
	public void setStartEndMarkers() {
		if (locationArrayList.size() > 4) {
			for (int i = 0; i <= locationArrayList.size() - 2; i++) {
				if (locationArrayList.get(i).equals(locationArrayList.get(0))) {
					setMarker(locationArrayList.get(i), " Start",
							BitmapDescriptorFactory.defaultMarker(120F));
				} else {
					if (locationArrayList.get(i + 1).equals(
							locationArrayList.get(locationArrayList.size() - 1))) {
						setMarker(locationArrayList.get(i + 1), " Ende",
								BitmapDescriptorFactory.defaultMarker(240F));
					}
				}
			}
		}
	}

	private void setMarker(Location loc, String title, BitmapDescriptor icon) {
		if (mMap != null) {
			// Only positions whose latitude and longitude are both at least 0.1 away from 0 get a
			// marker. Any other position is skipped silently.
			if (Math.abs(loc.getLatitude()) >= 0.1 && Math.abs(loc.getLongitude()) >= 0.1) {

				LatLng latLng = new LatLng(loc.getLatitude(),
						loc.getLongitude());

				mMap.addMarker(new MarkerOptions().position(latLng).title(title).icon(icon));
			}
		}
	}

	@Override
	public boolean onMyLocationButtonClick() {

		return false;
	}

	/**
	 * If no last known location is available, the dereference throws, the exception is printed,
	 * and the camera stays where it is.
	 */
	private void zoomToMyLocation() {
		try {
			Location loc = TwionMainActivity.getMainActivity()
					.getTourManager()
					.getLastKnownLocation(TwionMainActivity.getMainActivity());
			LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
			zoomToLocation(latLng, 14);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	private void zoomToLocation(LatLng latLng, int zoom) {

		if (latLng != null) {
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(latLng).zoom(zoom).build();

			mMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

		}
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
	}

	/**
	 * Switches to history mode and works on a clone, so the removals below do not change the
	 * track's own list. With more than four points, the first two are dropped, for example 7
	 * points leave 5.
	 */
	public void setCompleteTrack(GpsTracksDatabaseHelper.CompleteTrack completeTrack) {
		shownFromHistory = true;
		myCompleteTrack = completeTrack;
		locationArrayList = (ArrayList<Location>) completeTrack.getLocations()
				.clone();

		if (locationArrayList.size() > 4) {
			locationArrayList.remove(0);
			locationArrayList.remove(0);
		}
	}

	public void setTourManager(TourManager tourManager) {
		if (tourManager != null) {
			mTourManager = tourManager;
			if ( mTourManager.isTourStarted()){
				updateTourData(mTourManager);	
			}
			// Each time the MyTimer fires (created with 2000 and true) it redraws only while the
			// tour is running and not paused, so a paused tour keeps its last drawing.
			mTourDrawingTimer = new MyTimer(2000, true, new MyTimerListener() {

				@Override
				public void timerExceeded() {
					if (mTourManager.isTourStarted()
							&& !mTourManager.isTourPaused()) {
						updateTourData(mTourManager);
					}
				}
			});
			mTourDrawingTimer.start();
		}
	}

	@Override
	public void onDestroy() {
		// Stops the redraw timer, so it cannot draw into a destroyed map.
		if (mTourDrawingTimer != null) {
			mTourDrawingTimer.stopTimer();
		}
        
        if (mMapView != null)
        mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
        if (mMapView !=null)
		mMapView.onPause();
	}

	@Override
	public void onMapClick(LatLng arg0) {
	}

	/**
	 * Status 0 hides the satellite icon, 1 shows it grey and 2 shows it blue; other values change
	 * nothing. The ivGPS null check covers calls made before onCreateView, for example via
	 * setTourManager.
	 */
	public void setSatStatus(int gpsStatus) {
		if (mActivity != null) {
			switch (gpsStatus) {
			case 0:
				// no positioning
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ivGPS != null) {
							ivGPS.setVisibility(View.INVISIBLE);
						}
					}
				});
				break;
			case 1:
				// grey
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ivGPS != null) {
							ivGPS.setVisibility(View.VISIBLE);
							ivGPS.setImageResource(R.drawable.icon_sat_grey);
						}
					}
				});
				break;
			case 2:
				// blue
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ivGPS != null) {
							ivGPS.setVisibility(View.VISIBLE);
							ivGPS.setImageResource(R.drawable.icon_sat_blue);
						}
					}
				});
				break;
			}
		}

	}

	/**
	 * Maps speed linearly to hue, from blue at rest to red at the maximum. Example: 50 of a
	 * maximum of 100 gives hue 240 * (1 - 0.5) = 120, which is green; 0 gives 240 (blue) and 100
	 * gives 0 (red).
	 */
	public int calcColor(float mCurrentSpeed, float mMaxSpeed) {

		float hue, sat, val;

		hue = 240 * (1 - (mCurrentSpeed / mMaxSpeed));
		sat = 1f;
		val = 2f;
		float[] hsv = { hue, sat, val };
		return Color.HSVToColor(hsv);
	}
}
