/*
 * Lists saved GPS tours, one row per track showing start date and distance, beside the tour
 * control buttons. generateListStartTimes reads start times, distances and ids from the database
 * helper as parallel arrays and builds "date-distance" captions. It then forces every row view to
 * be built, so myRowViews holds all rows. A click on a row label or bin icon is mapped back to a
 * track id by finding that view in myRowViews and taking the id at the same index. Button icons
 * and dimming follow the tour manager's started and paused state; updateFragment and setSatStatus
 * refresh them on the UI thread.
 */
package de.synevia.twion_m24.tour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.dialogs.YesNoDialog;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;
import de.synevia.twion_m24.helpers.Settings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TourListFragment extends Fragment {
	private ImageView					btnStartPause, btnStop, btnMap, btnTourDetails, btnTourHist, ivGPS;
	private TwionMainActivity					mActivity;
	View								mRootview;
	private ListView					lvTours;
	/**
	 * mF1 gives one decimal for km and mi; mF0 gives whole feet.
	 */
	private DecimalFormat				mF1						= new DecimalFormat("#0.0");
	private DecimalFormat				mF0						= new DecimalFormat("#0");
	private TextView					mHeading;
	private SimpleDateFormat			dateFormat				= new java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm");
	private GpsTracksDatabaseHelper		mGpsTracksDatabaseHelper;
	/**
	 * Holds one inflated row per track, at the same index as getTrackIds. getView fills it; both
	 * track-id lookups and the item click read it.
	 */
	private View[]						myRowViews;
	private MySimpleArrayAdapter		mAdapter;
	private Settings					mySettings;
	private SimpleDateFormat			timeFormat				= new java.text.SimpleDateFormat("HH:mm");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootview = inflater.inflate(R.layout.fragment_tour_list, container, false);
		mHeading = (TextView) mRootview.findViewById(R.id.heading);
		lvTours = (ListView) mRootview.findViewById(R.id.listView);
		mGpsTracksDatabaseHelper = new GpsTracksDatabaseHelper(mActivity);
		btnStartPause = (ImageView) mRootview.findViewById(R.id.btnStartPause);
		btnStop = (ImageView) mRootview.findViewById(R.id.btnStop);
		btnMap = (ImageView) mRootview.findViewById(R.id.btnMap);
		btnTourDetails = (ImageView) mRootview.findViewById(R.id.btnTourDetails);
		btnTourHist = (ImageView) mRootview.findViewById(R.id.btnTourHist);
		ivGPS = (ImageView) mRootview.findViewById(R.id.ivGPS);

		mySettings = Settings.getInstance(mActivity);
		setOnClickListener();
		updateFragment();
		generateListStartTimes();
		setStartPauseButton();
		// Tour details and stop look dimmed while no tour is started.
		setTourDetailTransparent(!mActivity.getTourManager().isTourStarted());
		setStopTransparent(!(mActivity.getTourManager().isTourStarted() ? true : false));

		return mRootview;
	}

	/**
	 * Started and paused shows a blue start icon to resume, started and running shows blue pause,
	 * and not started shows grey start.
	 */
	public void setStartPauseButton() {
		if (btnStartPause != null) {
			if (mActivity.getTourManager().isTourStarted()) {
				if (mActivity.getTourManager().isTourPaused()) {
					btnStartPause.setImageResource(R.drawable.icon_tour_start_blue);
				} else {
					btnStartPause.setImageResource(R.drawable.icon_tour_pause_blue);
				}
			} else {
				btnStartPause.setImageResource(R.drawable.icon_tour_start_grey);
			}
		}
	}

	public void setTourDetailTransparent(boolean transparent) {
		if (btnTourDetails != null) {
			if (transparent) {
				// Older SDKs use the int alpha overload, 0 to 255, while newer ones use the float,
				// 0 to 1. 50 of 255 is about 0.2, so both branches dim the icon about equally.
				if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnTourDetails.setAlpha(50);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run() {
							btnTourDetails.setAlpha(0.2f);
						}
					});
				}
			} else {
				if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnTourDetails.setAlpha(255);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run() {
							btnTourDetails.setAlpha(1f);
						}
					});
				}
			}
		}
	}

	/**
	 * Dims or restores the stop button the same way setTourDetailTransparent does for tour
	 * details.
	 */
	@SuppressLint("NewApi")
	public void setStopTransparent(boolean transparent) {
		if (btnStop != null) {
			if (transparent) {
				if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStop.setAlpha(50);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStop.setAlpha(0.2f);
						}
					});
				}
			} else {
				if (TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStop.setAlpha(255);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							btnStop.setAlpha(1f);
						}
					});
				}
			}
		}
	}

	/**
	 * Calls getView for every position with no convertView, so each row is inflated and stored,
	 * not only the visible ones. Without this, a lookup for a row never drawn finds no match and
	 * returns -1.
	 */
	private void forceGetViews() {
		for (int i = 0; i < myRowViews.length; i++) {
			mAdapter.getView(i, null, lvTours);
		}
	}

	/**
	 * For example, 2500 m becomes "<date>-2.5 km" with KM, and "<date>-1.6 mi" with MI (2500 /
	 * 1609.344 = 1.55). The meter case joins with " - ", so after the split the date keeps a
	 * trailing space and the distance reads " 500 m".
	 */
	public void generateListStartTimes() {
		long[] values = mGpsTracksDatabaseHelper.getTrackStartTimes();
		long[] distances = mGpsTracksDatabaseHelper.getTrackDistances();
		int[] ids = mGpsTracksDatabaseHelper.getTrackIds();
		String delim = "-";
		// Row views are sized by the id count and captions by the start-time count. The loop reads
		// distances at the same index i as the start times.
		myRowViews = new View[ids.length];
		String[] captions = new String[values.length];
		Calendar calendar = Calendar.getInstance();
		int i = 0;
		for (long tmp : values) {
			calendar.setTimeInMillis(tmp);
			// Under 1000 m the distance stays in small units. For example, 500 m becomes "1640 ft"
			// with unit 1 and "500 m" otherwise. Unit 0 is km and unit 1 is miles, Settings.KM and
			// Settings.MI.
			if (distances[i] < 1000) {
				if (mySettings.getUnit() == Settings.MI) {
					captions[i] = dateFormat.format(calendar.getTime()) + delim + mF0.format((double) (distances[i]) / 0.3048) + " ft";
				} else {
					captions[i] = dateFormat.format(calendar.getTime()) + " - " + distances[i] + " m";
				}
			} else
				switch (mySettings.getUnit()) {
					case Settings.KM:
						captions[i] = dateFormat.format(calendar.getTime()) + delim + mF1.format((double) (distances[i]) / 1000.0) + " km";
						break;
					case Settings.MI:
						captions[i] = dateFormat.format(calendar.getTime()) + delim + mF1.format((double) (distances[i]) / 1609.344) + " mi";
						break;
				}
			i++;
		}
		// The adapter receives delim so getView can split each caption back into its date and
		// distance labels.
		mAdapter = new MySimpleArrayAdapter(mActivity, captions, delim);
		lvTours.setAdapter(mAdapter);
		// fire calls to getViews()
		forceGetViews();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (TwionMainActivity) activity;
	}

	public void updateFragment() {
		if (isAdded()) {
			// getActivity is re-read here, so posts go to the current host even if mActivity was
			// set by an earlier attach.
			mActivity = (TwionMainActivity) getActivity();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHeading.setText(getString(R.string.saved_tours));
					setStartPauseButton();
					setTourDetailTransparent(!mActivity.getTourManager().isTourStarted());
					setStopTransparent(!mActivity.getTourManager().isTourStarted());
				}
			});
			// The GPS icon is hidden whenever no tour is started; setSatStatus shows it again.
			if (!mActivity.getTourManager().isTourStarted()) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ivGPS.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	}

	/**
	 * Compares each row's bin icon with the clicked view as the same object. The id comes from
	 * getTrackIds at that row's index, the last match wins, and the result is -1 when nothing
	 * matches.
	 */
	public int findTrackIDByImageView(View v) {
		int id = -1;
		int[] ids = mGpsTracksDatabaseHelper.getTrackIds();
		for (int i = 0; i < myRowViews.length; i++) {
			if (myRowViews[i] != null) {
				ImageView iv = (ImageView) myRowViews[i].findViewById(R.id.ivBin);
				if (iv.equals(v))
					id = ids[i];
			}
		}
		return id;
	}

	/**
	 * Does the same lookup as findTrackIDByImageView, but matches the row's date label.
	 */
	public int findTrackIDByTextView(View v) {
		int id = -1;
		int[] ids = mGpsTracksDatabaseHelper.getTrackIds();
		for (int i = 0; i < myRowViews.length; i++) {
			if (myRowViews[i] != null) {
				TextView label = (TextView) myRowViews[i].findViewById(R.id.label);
				if (label.equals(v))
					id = ids[i];
			}
		}
		return id;
	}

	/**
	 * Reacting to buttons pressed by the user
	 */
	private void setOnClickListener() {
		btnStartPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running tour is paused. A paused or unstarted tour is started, and then the
				// screen switches to cruise mode if that tab is current, or to drive info
				// otherwise.
				if (mActivity.getTourManager().isTourStarted() && !mActivity.getTourManager().isTourPaused())
					mActivity.pauseTour();
				else {
					mActivity.startTourPressed();
					if (mActivity.getCurrentTabIndex() == TwionMainActivity.TabIndex.CRUISEMODETAB)
						mActivity.showCruiseModeFragment();
					else
						mActivity.showDriveInfo(false);
				}
			}
		});
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop and tour details act only while a tour is started, matching their dimmed
				// look.
				if (mActivity.getTourManager().isTourStarted()) {
					mActivity.stopTourPressed();
				}
			}
		});
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.showMap();
			}
		});

		btnTourDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.getTourManager().isTourStarted()) {
					mActivity.showTourDetails();
				}
			}
		});
		btnTourHist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.getCurrentTabIndex() == TwionMainActivity.TabIndex.CRUISEMODETAB)
					mActivity.showCruiseModeFragment();
				else
					mActivity.showDriveInfo(false);
			}
		});
		lvTours.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row click passes that row's label to the label listener, so clicking the row
				// or the label opens the same track.
				mAdapter.myOnLabelClickListener.onClick(myRowViews[position].findViewById(R.id.label));
			}
		});

	}

	/**
	 * Status 0 hides the GPS icon, 1 shows it grey and 2 shows it blue; other values change
	 * nothing.
	 */
	public void setSatStatus(final int status) {
		if (mActivity != null) {
			switch (status) {
				case 0:
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivGPS.setVisibility(View.INVISIBLE);
						}
					});
					break;
				case 1:
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivGPS.setVisibility(View.VISIBLE);
							ivGPS.setImageResource(R.drawable.icon_sat_grey);

						}
					});
					break;
				case 2:
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivGPS.setVisibility(View.VISIBLE);
							ivGPS.setImageResource(R.drawable.icon_sat_blue);

						}
					});
					break;
			}
		}
	}

	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context		context;
		private final String[]		values;
		private final String		delim;
		private View.OnClickListener		myOnLabelClickListener;

		public MySimpleArrayAdapter(Context context, String[] values, String delim) {
			super(context, R.layout.rowbuttonlayout, values);
			this.context = context;
			this.values = values;
			this.delim = delim;
			// Resolves the track id from the clicked label, loads that complete track from the
			// database and opens its details.
			myOnLabelClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.showTourDetails(mGpsTracksDatabaseHelper.getCompleteTrack(findTrackIDByTextView(v)));
					Toast.makeText(mActivity, Integer.toString(findTrackIDByTextView(v)), Toast.LENGTH_SHORT);
				}
			};
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each position
			// keeps its own View in myRowViews for the lookups.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.tourlistitemlayout, parent, false);
			TextView dateLabel = (TextView) rowView.findViewById(R.id.label);
			TextView distLabel = (TextView) rowView.findViewById(R.id.distLabel);

			final ImageView ivBin = (ImageView) rowView.findViewById(R.id.ivBin);
			ivBin.setImageResource(R.drawable.icon_bin_blue);
			ivBin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					YesNoDialog.show(mActivity, getString(R.string.delete_this), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The track id is taken from the bin icon before deleting. The
								// list is then rebuilt, so the arrays and myRowViews match the
								// remaining tracks.
								mGpsTracksDatabaseHelper.delAllEntriesByTrackID(findTrackIDByImageView(ivBin));
								generateListStartTimes();
								break;
							}
						}
					});
				}
			});
			// The date pattern contains no "-", so splitting on delim gives exactly a date part
			// and a distance part.
			String[] texts = values[position].split(delim);
			dateLabel.setOnClickListener(myOnLabelClickListener);
			dateLabel.setText(texts[0]);
			distLabel.setText(texts[1]);
			myRowViews[position] = rowView;
			return rowView;
		}
	}
}
