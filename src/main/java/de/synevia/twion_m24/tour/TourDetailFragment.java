/*
 * Shows the figures of one tour in three rows of tiles: elapsed time, distance, maximum and
 * average speed, a calorie value with up to five food icons, and climbing. It also holds
 * start/pause, stop, map, details and tour-list buttons and a GPS icon. It runs in live mode,
 * where updateTourData is fed repeatedly from a TourManager, or in history mode, where
 * setCompleteTrack loads a stored track once; that call must come before onCreateView so the
 * values are drawn there. Each set* method formats a stored field by the unit from Settings and
 * posts the view change through the activity's runOnUiThread, so callers need not be on the UI
 * thread. onAttach supplies the activity, and onCreateView must bind the views, units and calorie
 * table before any value setter writes to the tiles.
 */
package de.synevia.twion_m24.tour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.common.TwionMainActivity.TabIndex;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;
import de.synevia.twion_m24.helpers.ScreenFunctions;
import de.synevia.twion_m24.helpers.Settings;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class TourDetailFragment extends Fragment {
	
	/**
	 * Host activity, set in onAttach and re-read from getActivity in several methods; all view
	 * changes go through its runOnUiThread.
	 */
	private TwionMainActivity mActivity;
	private View mRootview;
	private LinearLayout tdLine1, tdLine2, tdLine3;
	private ImageView btnStartPause, btnStop, btnMap, btnTourDetails, btnTourHist, ivGPS;
	private ImageView ivTDBonus1, ivTDBonus2, ivTDBonus3, ivTDBonus4, ivTDBonus5;
	private TextView tv11LargeDigit, tv12LargeDigit, tv12SmallDigit, tv12Unit, tv21LargeDigit, tv21SmallDigit, tv21Unit;
	private TextView tv22LargeDigit, tv22SmallDigit, tv22Unit, tv31LargeDigit, tv31SmallDigit, tv31Unit;
	private TextView tv32LargeDigit, tv32SmallDigit, tv32Unit;
	
	/**
	 * Kept only in history mode so the map button can show this same stored track.
	 */
	private GpsTracksDatabaseHelper.CompleteTrack myCompleteTrack;
	
	/**
	 * DecimalFormat rounds half-even by default, so 12.5 shows as 12 and 13.5 as 14.
	 */
	private DecimalFormat integerFormat = new DecimalFormat("#0");
	private DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
	private DecimalFormat twoDigitFormat = new DecimalFormat("#00");
	private DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
	/**
	 * Tour values are read by the runnables when they run, not when they are posted. Live mode
	 * reloads them in updateTourData and history mode in setCompleteTrack.
	 */
	private double mTimeInMs=0.0;
	private double mTourAvgSpeed;
	private double mTourVmax;	
	/**
	 * Holds the raw distance when loaded, but setTourDist divides it by 1000 in place, so
	 * afterwards it holds kilometres.
	 */
	private double mTourDist;
	private double mTourCEG=0.0;
	private double mTourCalories=0.0;
	private TourManager mTourManager;
	/**
	 * Maps a whole calorie value from 0 to 1000 to an icon code. initCalArray fills it, and
	 * setTourCalories indexes it after clamping; until it is filled every slot is NONE.
	 */
	private int[] mCalImageSelector = new int[1000+1];
	/**
	 * Set by setCompleteTrack and never cleared here. While set, updateTourData ignores live data,
	 * the start button stays greyed, and the map and details buttons act on the stored track.
	 */
	private boolean shownFromHistory = false;

	/**
	 * Inclusive calorie bands used by initCalArray, each one icon step above the last. The final
	 * band covers only 1000, because its loop stops before HIGH13.
	 */
	private static final int LOW0 = 0, HIGH0 = 49, LOW1 = 50, HIGH1 = 99, LOW2 = 100, HIGH2 = 149, LOW3 = 150, HIGH3 = 199;
	private static final int LOW4 = 200, HIGH4 = 274, LOW5 = 275, HIGH5 = 349, LOW6 = 350, HIGH6 = 424, LOW7 = 425, HIGH7 = 499;
	private static final int LOW8 = 500, HIGH8 = 599, LOW9 = 600, HIGH9 = 699, LOW10 = 700, HIGH10 = 799, LOW11 = 800, HIGH11 = 899;
	private static final int LOW12 = 900, HIGH12 = 999, LOW13 = 1000, HIGH13 = 1001;
	
	/**
	 * These are icon codes. initCalArray writes them for the bands and setTourCalories selects the
	 * icons by them.
	 */
	private static final int NONE = 0, ONEPEAR = 1, TWOPEARS = 2, THREEPEARS = 3, FOURPEARS = 4, ONESAUSAGE = 5, TWOSAUSAGES = 6, THREESAUSAGES = 7;
	private static final int FOURSAUSAGES = 8, ONECAKE = 9, TWOCAKES = 10, THREECAKES = 11, FOURCAKES = 12, FIVECAKES = 13;
	
	private Settings mySettings;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// Relies on mActivity from onAttach, which runs before onCreateView.
		mySettings = Settings.getInstance(mActivity);
		
		mRootview = inflater.inflate(R.layout.fragment_tour_detail, container, false);
		
		tdLine1 = (LinearLayout) mRootview.findViewById(R.id.tdLine1);
		tdLine2 = (LinearLayout) mRootview.findViewById(R.id.tdLine2);
		tdLine3 = (LinearLayout) mRootview.findViewById(R.id.tdLine3);		
		btnStartPause = (ImageView) mRootview.findViewById(R.id.btnStartPause);
		btnStop = (ImageView) mRootview.findViewById(R.id.btnStop);
		btnMap = (ImageView) mRootview.findViewById(R.id.btnMap);
		btnTourDetails = (ImageView) mRootview.findViewById(R.id.btnTourDetails);
		btnTourHist = (ImageView) mRootview.findViewById(R.id.btnTourHist);
		ivGPS = (ImageView) mRootview.findViewById(R.id.ivGPS);		
		ivTDBonus1 =(ImageView) mRootview.findViewById(R.id.ivTDBonus1);
		ivTDBonus2 =(ImageView) mRootview.findViewById(R.id.ivTDBonus2);
		ivTDBonus3 =(ImageView) mRootview.findViewById(R.id.ivTDBonus3);
		ivTDBonus4 =(ImageView) mRootview.findViewById(R.id.ivTDBonus4);
		ivTDBonus5 =(ImageView) mRootview.findViewById(R.id.ivTDBonus5);
		// Order matters: setupViews binds the text views that setUnits and the value setters write
		// to, and initCalArray fills the table that setTourCalories reads.
		setOnClickListener();
		setupViews();
		setUnits();
		initCalArray();
		setStartPauseButton();
		// Stop is dimmed while no tour runs and the tour-list button while one does, so at most
		// one of the two looks active.
		setStopTransparent(!mActivity.getTourManager().isTourStarted());
		setTourListTransparent(mActivity.getTourManager().isTourStarted());
		
		// History values were stored before the view existed, so they are drawn once here; live
		// values arrive later through updateTourData.
		if(shownFromHistory){
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					btnTourHist.setImageResource(R.drawable.icon_tour_list_blue);					
				}
			});
			
			setTourTime();
			setTourAvgSpeed();
			setTourMaxSpeed();
			setTourDist();
			setTourCEG();
			setTourCalories();
		}
		
		return mRootview;
	}
	
	/**
	 * Picks the start/pause icon from the tour state. A started, paused tour gets the blue start
	 * icon and a running tour the blue pause icon. With no tour, the grey start icon is used,
	 * dimmed to 20% in history mode and fully opaque otherwise. If onAttach has not set mActivity
	 * it is taken from getActivity, and with no activity at all nothing happens.
	 */
	@SuppressLint("NewApi")
	public void setStartPauseButton(){
		
		if(mActivity == null){
			mActivity = (TwionMainActivity) getActivity();
		}
		if(mActivity != null){
			if(mActivity.getTourManager().isTourStarted()){
				if(mActivity.getTourManager().isTourPaused()){
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnStartPause.setImageResource(R.drawable.icon_tour_start_blue);
							
						}
					});
					
				}else{
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnStartPause.setImageResource(R.drawable.icon_tour_pause_blue);
							
						}
					});
				}					
			}else{						
				
				if(shownFromHistory){
					btnStartPause.setImageResource(R.drawable.icon_tour_start_grey);
					// Before Honeycomb, ImageView.setAlpha takes 0 to 255, so 50 is about 20% of
					// full. Later levels use View.setAlpha with a float from 0 to 1.
					if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
						mActivity.runOnUiThread(new Runnable() {							
							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								btnStartPause.setAlpha(50);					
								
							}
						});
						
					}else{
						mActivity.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								btnStartPause.setAlpha(((float) 0.2));
								
							}
						});
					}
				}else{
				
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnStartPause.setImageResource(R.drawable.icon_tour_start_grey);
							
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								mActivity.runOnUiThread(new Runnable() {
									
									@SuppressWarnings("deprecation")
									@Override
									public void run() {
										
									}
								});
								btnStartPause.setAlpha(255);
								
							}else{
								mActivity.runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										btnStartPause.setAlpha(((float) 1.0));
										
									}
								});
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Dims the tour-list button to 20% or restores it fully, choosing the int or float alpha call
	 * by SDK level as setStartPauseButton does. The null check turns a call before onCreateView
	 * into a no-op.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setTourListTransparent(boolean transparent){
		if(btnTourHist!=null){
			if(transparent){
				if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
					mActivity.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							btnTourHist.setAlpha(50);
							
						}
					});					
					
				}else{
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnTourHist.setAlpha(((float) 0.2));
							
						}
					});
				}
			}else{
				if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnTourHist.setAlpha(255);
							
						}
					});
					
				}else{
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnTourHist.setAlpha(((float) 1));
							
						}
					});
				}
			}
		}
	}
	
	/**
	 * Dims the stop button to 20% or restores it fully, with the same SDK split and the same no-op
	 * before the view exists. Dimming does not disable the click handler.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setStopTransparent(boolean transparent){
		if(btnStop!=null){
			if(transparent){
				if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
					mActivity.runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							btnStop.setAlpha(50);
							
						}
					});					
					
				}else{
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnStop.setAlpha(((float) 0.2));
							
						}
					});
				}
			}else{
				if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnStop.setAlpha(255);
							
						}
					});
					
				}else{
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							btnStop.setAlpha(((float) 1));
							
						}
					});
				}
			}
		}
	}

	/**
	 * Refreshes the start/pause and stop buttons, the GPS icon and the unit labels, but only while
	 * the fragment is added. It re-reads the activity on every call so the field follows the
	 * current host. The tour-list button is not touched here.
	 */
	public void updateFragment(){
		if(isAdded()){
			
			mActivity = (TwionMainActivity) getActivity();
			
			if(mActivity != null){
				mActivity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						setStartPauseButton();					
						setStopTransparent(!mActivity.getTourManager().isTourStarted());
						
					}
				});
				
				// With no tour running the GPS icon is hidden; while one runs, setSatStatus sets
				// it through updateTourData.
				if(!mActivity.getTourManager().isTourStarted()){
					mActivity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							ivGPS.setVisibility(View.INVISIBLE);
							
						}
					});
				}
				
				// Unit labels are applied again in case the Settings unit changed since the view
				// was built.
				setUnits();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires a TwionMainActivity host; any other activity throws ClassCastException
		// here.
		mActivity = (TwionMainActivity) activity;
	}

	/**
	 * Copies the latest live figures from the TourManager and redraws every tile. In history mode
	 * it returns without change, so a stored track is never overwritten by live data. GPS status
	 * is forced to 0, which hides the icon, when no tour is started.
	 */
	public void updateTourData(TourManager tourManager){
		if(!shownFromHistory){
			this.mTourManager = tourManager;
			// The cast to long drops fractional milliseconds before the value is stored back in
			// the double.
			this.mTimeInMs = (long) mTourManager.getTrackTime();
			this.mTourAvgSpeed = mTourManager.getAvgSpeed();
			this.mTourVmax = mTourManager.getMaxSpeed();
			// Stored raw before display; setTourDist then divides it by 1000.
			this.mTourDist = mTourManager.getDistanceWheels();
			this.mTourCEG = mTourManager.getAsc();
			this.mTourCalories = mTourManager.getCalories();
			
			setTourTime();
			setTourAvgSpeed();
			setTourMaxSpeed();
			setTourDist();
			setTourCEG();
			setTourCalories();
			
			if(!tourManager.isTourStarted()){
				setSatStatus(0);
			}else{
				setSatStatus(tourManager.getGpsStatus());
			}
		}
		
	}
	
	/**
	 * Formats mTimeInMs as HH:MM:SS from whole hours, then total minutes minus those hours, then
	 * total seconds minus whole minutes. Example: 3,725,000 ms gives 1 h, 62 - 60 = 2 min and 3725
	 * - 3720 = 5 s, shown as 01:02:05; hours above 99 print with more digits. If mActivity is
	 * null, the call only fetches the activity and draws nothing until the next call.
	 */
	public void setTourTime(){
		
		if(mActivity == null){
			mActivity = (TwionMainActivity) getActivity();
		}else{
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					String timeHH = String.format("%02d", TimeUnit.MILLISECONDS.toHours((long) mTimeInMs));
					String timeMM = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes((long) mTimeInMs) - 
							TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) mTimeInMs)));
					String timeSS = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) mTimeInMs) - 
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mTimeInMs)));
					tv11LargeDigit.setText(timeHH + ":" + timeMM + ":" + timeSS);					
				}
			});
		}
	}
	
	/**
	 * Shows the average speed as a large integer part with a trailing dot and a small tenths
	 * digit. It is skipped until both Settings and the activity are known.
	 */
	public void setTourAvgSpeed(){
		
		double tmp = mTourAvgSpeed;		
		if(mySettings != null && mActivity != null){			
			mTourAvgSpeed = tmp;
			
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					switch(mySettings.getUnit()){
					case Settings.KM: // = km/h & km
						// The format may produce a comma or a dot depending on locale, so dots
						// become commas and the string is split on commas. Example: 23.46 formats
						// to 23.5, becomes 23,5 and splits into 23 and 5, shown as 23. and 5.
						// Infinity or NaN do not give two parts, so the tiles keep their old text.
						String metricParts [] = oneDecimalFormat.format(mTourAvgSpeed).replace('.', ',').split(",");
						if(metricParts.length==2)
						{
							tv22LargeDigit.setText(metricParts[0] + ".");			
							tv22SmallDigit.setText(metricParts[1]);
						}
						break;
					case Settings.MI: // = mph & mi
						// Miles per hour are km/h divided by 1.609344 km per mile; 24.0 km/h
						// becomes 14.9 mph, split into 14. and 9.
						String imperialParts [] = oneDecimalFormat.format(mTourAvgSpeed / 1.609344).replace('.', ',').split(",");
						if(imperialParts.length==2)
						{
							tv22LargeDigit.setText(imperialParts[0] + ".");			
							tv22SmallDigit.setText(imperialParts[1]);
						}
						break;
					}					
				}
			});			
			
		}
	}
	
	/**
	 * Uses the same format-and-split scheme as setTourAvgSpeed, applied to mTourVmax in the first
	 * tile of the second row.
	 */
	public void setTourMaxSpeed(){
		
		if(mySettings != null && mActivity != null){
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					switch(mySettings.getUnit()){
					case Settings.KM: // = km/h & km
						String metricParts [] = oneDecimalFormat.format(mTourVmax).replace('.', ',').split(",");
						if(metricParts.length==2)
						{
							tv21LargeDigit.setText(metricParts[0] + ".");			
							tv21SmallDigit.setText(metricParts[1]);
						}
						break;
					case Settings.MI: // = mph & mi
						String imperialParts [] = oneDecimalFormat.format(mTourVmax / 1.609344).replace('.', ',').split(",");
						if(imperialParts.length==2)
						{
							tv21LargeDigit.setText(imperialParts[0] + ".");			
							tv21SmallDigit.setText(imperialParts[1]);
						}
						break;
					}					
				}
			});
			
		}
	}
	
	public void setTourDist(){
		
		double tmp = mTourDist;
		if(mySettings != null && mActivity != null){			
			// Divides the field itself, not a copy, so the field must hold the raw distance again
			// before each call; updateTourData reloads it every time. Example: 12,345 becomes
			// 12.345 and shows as 12. and 3 in km, or as 7.7 mi, split into 7. and 7. Without
			// Settings or an activity the field is left undivided.
			mTourDist = (tmp / 1000);
			
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					switch(mySettings.getUnit()){
					case Settings.KM: // = km/h & km
						String metricParts [] = oneDecimalFormat.format(mTourDist).replace('.', ',').split(",");
						if(metricParts.length==2)
						{	
							tv12LargeDigit.setText(metricParts[0] + ".");			
							tv12SmallDigit.setText(metricParts[1]);	
						}
						break;
					case Settings.MI: // = mph & mi				
						String imperialParts [] = oneDecimalFormat.format(mTourDist / 1.609344).replace('.', ',').split(",");
						if(imperialParts.length==2)
						{	
							tv12LargeDigit.setText(imperialParts[0] + ".");			
							tv12SmallDigit.setText(imperialParts[1]);	
						}
						break;
					}			
										
				}
			});
			
		}
	}
	/**
	 * Shows climbing as a whole number: the stored value for metric, or that value divided by
	 * 0.3048 for feet, so 150 shows as 492 ft. It reads mySettings without a null check, so
	 * onCreateView must have run first.
	 */
	public void setTourCEG(){
		if(mActivity != null){
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					
					if(mySettings.getUnit() == Settings.MI){ // imperial
						tv32LargeDigit.setText(integerFormat.format(mTourCEG / 0.3048));
					}else{
						tv32LargeDigit.setText(integerFormat.format(mTourCEG));
					}
				}
			});
			
		}
	}
	
	/**
	 * Prints the calorie value as a whole number and shows the matching food icons in the five
	 * bonus slots.
	 */
	public void setTourCalories(){

		if(mActivity != null){
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					
					tv31LargeDigit.setText(integerFormat.format(mTourCalories));					
					// The cast truncates toward zero, and the index is clamped to 0..1000 so every
					// value maps into the table. Example: 1,250 uses slot 1000 (five cakes) and
					// 49.9 uses slot 49 (no icon).
					int tmpVal = (int) mTourCalories;
					if(tmpVal < 0){
						tmpVal = 0;
					}
					if(tmpVal > mCalImageSelector.length - 1){
						tmpVal = mCalImageSelector.length - 1;
					}
					
					// Every case sets all five slots: used slots are made visible with their icon
					// and the rest are hidden, so no icon from an earlier, higher value is left
					// over. Example: 430 falls in 425..499, THREESAUSAGES, so slots 1 to 3 show
					// sausages and slots 4 and 5 are hidden.
					switch(mCalImageSelector[tmpVal]){
					case NONE:
						ivTDBonus1.setVisibility(View.INVISIBLE);
						ivTDBonus2.setVisibility(View.INVISIBLE);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case ONEPEAR:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus2.setVisibility(View.INVISIBLE);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case TWOPEARS:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case THREEPEARS:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case FOURPEARS:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus4.setVisibility(View.VISIBLE);
						ivTDBonus4.setImageResource(R.drawable.icon_pear_blue);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case ONESAUSAGE:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus2.setVisibility(View.INVISIBLE);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case TWOSAUSAGES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case THREESAUSAGES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case FOURSAUSAGES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus4.setVisibility(View.VISIBLE);
						ivTDBonus4.setImageResource(R.drawable.icon_sausage_blue);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case ONECAKE:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus2.setVisibility(View.INVISIBLE);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case TWOCAKES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus3.setVisibility(View.INVISIBLE);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case THREECAKES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus4.setVisibility(View.INVISIBLE);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case FOURCAKES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus4.setVisibility(View.VISIBLE);
						ivTDBonus4.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus5.setVisibility(View.INVISIBLE);
						break;
					case FIVECAKES:
						ivTDBonus1.setVisibility(View.VISIBLE);
						ivTDBonus1.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus2.setVisibility(View.VISIBLE);
						ivTDBonus2.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus3.setVisibility(View.VISIBLE);
						ivTDBonus3.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus4.setVisibility(View.VISIBLE);
						ivTDBonus4.setImageResource(R.drawable.icon_cake_blue);
						ivTDBonus5.setVisibility(View.VISIBLE);
						ivTDBonus5.setImageResource(R.drawable.icon_cake_blue);
						break;
					}										
					
				}
			});
			
		}
	}
	
	/**
	 * Wires the five buttons to the activity. Start/pause pauses a running tour and otherwise
	 * starts or resumes one. In history mode only the pause action works, because the start call
	 * is skipped there.
	 */
	private void setOnClickListener(){
		btnStartPause.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mActivity.getTourManager().isTourStarted() && !mActivity.getTourManager().isTourPaused()){					
					mActivity.pauseTour();
				}else{
					if(!(shownFromHistory)){
						mActivity.startTourPressed();	
					}										
				}				
			}
		});
		
		btnStop.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The stop press is forwarded even while the button is dimmed.
				mActivity.stopTourPressed();				
			}
		});
		
		btnMap.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// History mode passes the stored track, so the map shows it instead of the live
				// tour.
				if(shownFromHistory){
					mActivity.showMap(myCompleteTrack);	
				}else{
					mActivity.showMap();	
				}				
			}
		});
		
		btnTourDetails.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For a stored track, details returns to the tour list. In live mode it opens the
				// cruise-mode screen when that tab is current, and drive info otherwise.
				if(shownFromHistory){
					mActivity.showTourList();	
				}else{					
					if(mActivity.getCurrentTabIndex() == TabIndex.CRUISEMODETAB){
						mActivity.showCruiseModeFragment();
					}else{
						mActivity.showDriveInfo(false);
					}					
				}
			}		
		});
		
		btnTourHist.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The tour list opens only while no tour is started, matching the dimming set in
				// onCreateView.
				if(!mActivity.getTourManager().isTourStarted()){
					mActivity.showTourList();
				}	
			}
		});	
			
	}
	
	/**
	 * Sizes the three tile rows for small and normal screens, then binds the text views. scale
	 * compares the density in dpi with 480 dpi: density 2.0 gives 320 / 480 = 0.67, so rows 1 and
	 * 2 get 16% of the screen height, while density 3.0 gives 1.0 and 21%. Row 3 gets 23% either
	 * way, and larger screen sizes keep the heights from the layout.
	 */
	private void setupViews(){
		
		float density = 0;
		float referenceDpi = 0;
		int screenSize;
		
		density = this.getResources().getDisplayMetrics().density;
		// reference density (xxhdpi)
		referenceDpi = 480.0f;	
		
		final float scale = (density*160.0f) / referenceDpi;
		
		
		screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			switch (screenSize) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL: {
						if(scale >= 1.0f) {
							tdLine1.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.21);
							tdLine2.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.21);
							tdLine3.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.23);
						} else {
							tdLine1.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.16);
							tdLine2.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.16);
							tdLine3.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.23);
					   	}	
					break;
				}
				case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
					if(scale >= 1.0f) {
						tdLine1.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.21);
						tdLine2.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.21);
						tdLine3.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.23);
					} else {
						tdLine1.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.16);
						tdLine2.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.16);
						tdLine3.getLayoutParams().height = (int) (ScreenFunctions.getScreenHeightPxl(mActivity) * 0.23);
					} 
					break;
				}
			}
		tv11LargeDigit = (TextView) mRootview.findViewById(R.id.td11LargeDigit);
		tv12LargeDigit = (TextView) mRootview.findViewById(R.id.td12LargeDigit);
		tv12SmallDigit = (TextView) mRootview.findViewById(R.id.td12SmallDigit);
		tv12Unit = (TextView) mRootview.findViewById(R.id.td12Unit);
		tv21LargeDigit = (TextView) mRootview.findViewById(R.id.td21LargeDigit);
		tv21SmallDigit = (TextView) mRootview.findViewById(R.id.td21SmallDigit);
		tv21Unit = (TextView) mRootview.findViewById(R.id.td21Unit);
		tv22LargeDigit = (TextView) mRootview.findViewById(R.id.td22LargeDigit);
		tv22SmallDigit = (TextView) mRootview.findViewById(R.id.td22SmallDigit);
		tv22Unit = (TextView) mRootview.findViewById(R.id.td22Unit);
		tv31LargeDigit = (TextView) mRootview.findViewById(R.id.td31LargeDigit);
		tv31SmallDigit = (TextView) mRootview.findViewById(R.id.td31SmallDigit);
		tv31Unit = (TextView) mRootview.findViewById(R.id.td31Unit);
		tv32LargeDigit = (TextView) mRootview.findViewById(R.id.td32LargeDigit);
		tv32SmallDigit = (TextView) mRootview.findViewById(R.id.td32SmallDigit);
		tv32Unit = (TextView) mRootview.findViewById(R.id.td32Unit);
	}
	
	/**
	 * Switches the fragment to history mode and loads the stored track's figures. Call it before
	 * the view is created so that onCreateView draws them.
	 */
	public void setCompleteTrack(GpsTracksDatabaseHelper.CompleteTrack ct){
		shownFromHistory = true;
		myCompleteTrack = ct;
		mTourDist = ct.getDist();
		mTourVmax = ct.getMaxSpeed();
		mTimeInMs = ct.getTime();
		mTourCalories = ct.getCalories();
		mTourCEG = ct.getCeg();
		
		// Average speed is distance over seconds times 3.6. Example: 12,000 over 3,600,000 ms
		// gives 12000 / 3600 * 3.6 = 12. It uses the undivided distance, since setTourDist scales
		// the field only later. A time of zero yields Infinity or NaN, which setTourAvgSpeed
		// leaves undrawn.
		mTourAvgSpeed = (mTourDist / (mTimeInMs / 1000) * 3.6);
	}
	
	/**
	 * Maps the GPS status to the icon: 0 hides it, 1 shows the grey satellite and 2 the blue one.
	 * Any other value leaves the icon unchanged.
	 */
	public void setSatStatus(int status){
		if(mActivity != null){
			switch(status){
			
			case 0: // no gps data
				mActivity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						ivGPS.setVisibility(View.INVISIBLE);						
					}
				});				
				break;
			
			case 1: // search for gps data				
				mActivity.runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						ivGPS.setVisibility(View.VISIBLE);						
						ivGPS.setImageResource(R.drawable.icon_sat_grey);						
						
					}
				});				
				break;
			
			case 2: // use gps data				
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
	
	/**
	 * Writes the unit labels for distance, both speeds and climbing according to the Settings
	 * unit; the time and calorie tiles have no label. It needs mySettings and the views from
	 * onCreateView, and a unit other than KM or MI changes nothing.
	 */
	private void setUnits(){
		switch(mySettings.getUnit()){
		case Settings.KM: //metric
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					tv12Unit.setText(getString(R.string.km));
					tv21Unit.setText(getString(R.string.kmh));
					tv22Unit.setText(getString(R.string.kmh));
					// The climbing label matches setTourCEG, which shows metres here and divides
					// by 0.3048 for feet.
					tv32Unit.setText("m");
				}
			});
			
			break;
		case Settings.MI: // imperial
			mActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					tv12Unit.setText(getString(R.string.mi));
					tv21Unit.setText(getString(R.string.mph));
					tv22Unit.setText(getString(R.string.mph));
					tv32Unit.setText("ft");					
				}
			});
			
			break;
		}
	}
	
	/**
	 * Fills mCalImageSelector band by band, each band one icon code higher than the last. The
	 * bands run in 50-calorie steps up to 199, 75-calorie steps up to 499, and 100-calorie steps
	 * up to 999. Every index from 0 to 1000 is written, so running it again yields the same table.
	 */
	public void initCalArray(){
		int i = 0;
		
		for(i=LOW0;i<=HIGH0;i++){
			mCalImageSelector[i]=NONE;
		}
		for(i=LOW1;i<=HIGH1;i++){
			mCalImageSelector[i]=ONEPEAR;
		}
		for(i=LOW2;i<=HIGH2;i++){
			mCalImageSelector[i]=TWOPEARS;
		}
		for(i=LOW3;i<=HIGH3;i++){
			mCalImageSelector[i]=THREEPEARS;
		}
		for(i=LOW4;i<=HIGH4;i++){
			mCalImageSelector[i]=FOURPEARS;
		}
		for(i=LOW5;i<=HIGH5;i++){
			mCalImageSelector[i]=ONESAUSAGE;
		}
		for(i=LOW6;i<=HIGH6;i++){
			mCalImageSelector[i]=TWOSAUSAGES;
		}
		for(i=LOW7;i<=HIGH7;i++){
			mCalImageSelector[i]=THREESAUSAGES;
		}
		for(i=LOW8;i<=HIGH8;i++){
			mCalImageSelector[i]=FOURSAUSAGES;
		}
		for(i=LOW9;i<=HIGH9;i++){
			mCalImageSelector[i]=ONECAKE;
		}
		for(i=LOW10;i<=HIGH10;i++){
			mCalImageSelector[i]=TWOCAKES;
		}
		for(i=LOW11;i<=HIGH11;i++){
			mCalImageSelector[i]=THREECAKES;
		}
		for(i=LOW12;i<=HIGH12;i++){
			mCalImageSelector[i]=FOURCAKES;
		}
		// The strict < stops at 1000, so only the last slot gets FIVECAKES and the index stays
		// inside the 1001-element array.
		for(i=LOW13;i<HIGH13;i++){
			mCalImageSelector[i]=FIVECAKES;
		}
	}
}
