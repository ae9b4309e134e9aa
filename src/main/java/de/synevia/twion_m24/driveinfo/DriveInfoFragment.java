/*
 * Shows live data from a pair of wheels, labelled LW and RW in the code: a left speed panel, a
 * right panel for distance, tour time or climb, battery charge or charge time for each wheel,
 * drive-mode labels, tour buttons and a GPS icon. Public setters store incoming values in fields
 * and post view updates through the activity's runOnUiThread. Settings supplies the unit and which
 * mode each panel shows. updateFragment rebuilds both panels, and the mLastDispMode fields stop a
 * panel being reset while its mode is unchanged. onResume clears them so a resumed fragment always
 * redraws fully.
 */
package de.synevia.twion_m24.driveinfo;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.helpers.ScreenFunctions;
import de.synevia.twion_m24.helpers.Settings;
import de.synevia.twion_m24.tour.TourManager;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

public class DriveInfoFragment extends Fragment {

	/**
	 * Set in onAttach. Many methods fill it from getActivity() when it is null but then skip their
	 * work for that call, because of the if/else shape, so that first call only fetches the
	 * activity.
	 */
	private TwionMainActivity mActivity;
	/**
	 * Settings singleton that supplies the unit (KM or MI), the left and right display modes, the
	 * drive mode and the stored wheel speeds.
	 */
	private Settings mySettings;
	
	/**
	 * Drive mode values. setMode switches on them and stores them as the drive mode.
	 */
	private static final int SPORT = 1;
	private static final int AUTO = 2;
	private static final int ECO = 0;
	
	/**
	 * Last mode passed to setMode. setMode's UI runnable reads it when it runs, so it always
	 * colours the mode set most recently.
	 */
	int mMode;
	
	private TextView mLblDispRight, mLargeDigitRight, mSmallDigitRight,
			mLargeDigitSpeed, mSmallDigitSpeed, mLblSpeedUnit, mLblRightUnit;
	private TextView mDigitBatStatLW, mDigitBatStatRW,
			mLblBatStatLWUnit, mLblBatStatRWUnit;
	private TextView mLblSpeed;
	private TextView mLblECO, mLblSport, mLblAuto;
	private TextView mHeading;
	private ImageView mPosBar;
	private ImageView mBarLW, mBarRW;
	private ImageView vChargePlugLW, vChargePlugRW;
	/**
	 * Charge levels above 95 are stored as 100 by both initSOC and setCurrentBatSOC.
	 */
	int mBatSOCLW = 0;
	int mBatSOCRW = 0;
	/**
	 * A remaining-time value of 0 or 0xff, or a full battery, means the percentage is shown
	 * instead of a charge time.
	 */
	int mBatRemTimeLW = 0;
	int mBatRemTimeRW = 0;
	
	/**
	 * Kept in km/h and never negative. The MI conversion happens only when it is drawn.
	 */
	double mCurrentSpeed = 0;
	/**
	 * Unlike mCurrentSpeed, these two are already converted to miles when they are stored and the
	 * unit is MI.
	 */
	private double mTotalAvgSpeed;
	private double mTotalMaxSpeed;
	/**
	 * Odometer value in km, or in miles when the unit is MI. The conversion happens in
	 * setTotalDist(int, int).
	 */
	double mTotalDist = 0;
	/**
	 * Tour values copied from TourManager. Speeds are divided by MI_FACTOR for miles, distance is
	 * divided by 1000 or 1609.344 (so it is metres), climb is divided by 0.3048 for feet, and time
	 * is read as milliseconds.
	 */
	private double mTourAvgSpeed;
	private double mTourCEG;
	private double mTourVmax;
	private double mTourTime;
	private double mTourDist;
	/**
	 * Kilometres per mile: dividing a km or km/h value by it gives miles or mph.
	 */
	public static final double MI_FACTOR = 1.609344;

	/**
	 * -1 differs from every mode value the display switches handle, so the next updateFragment
	 * resets and relabels that panel.
	 */
	private int mLastDispModeLeft;
	private int mLastDispModeRight;

	/**
	 * mF prints whole numbers, mF1 prints one decimal, and mF2 pads the minutes of an h:mm charge
	 * time to two digits.
	 */
	private DecimalFormat mF = new DecimalFormat("#0");
	private DecimalFormat mF1 = new DecimalFormat("#0.0");
	private DecimalFormat mF2 = new DecimalFormat("#00");
	
	/**
	 * Fade-in, hold and fade-out chain for mPosBar, wired together in onCreateView.
	 */
	private AlphaAnimation mAnimationStart = new AlphaAnimation(0.0f, 1.0f);
	private AlphaAnimation mAnimationStay = new AlphaAnimation(1.0f, 1.0f);
	private AlphaAnimation mAnimationEnd = new AlphaAnimation(1.0f, 0.0f);
	
	private Bitmap mLeftAkkuBMP, mRightAkkuBMP;
	
	View mRootview;
	
	private ImageView btnStartPause;
	private ImageView btnTourStop;
	private ImageView btnMap;
	private ImageView btnTourDetails;
	private ImageView btnTourHist;
	private ImageView ivGPS;
	private ImageView ivCruiseMode;

	private static DriveInfoFragment mInstance;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// onAttach normally sets mActivity before this runs, so Settings gets the attached
		// activity here.
		mySettings = Settings.getInstance(mActivity);
		mRootview = inflater.inflate(R.layout.fragment_driveinfo, container, false);			
		// The fragment registers as the drive-info tab only when onAttach has already supplied the
		// activity.
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} else
			mActivity.registerFragment(this, TwionMainActivity.TabIndex.DRIVEINFOTAB);						

		ivCruiseMode = (ImageView) mRootview.findViewById(R.id.ivCruiseMode);
		// The cruise icon starts visible; updateFragment later shows or hides it based on
		// CruiseMode's operation mode.
		ivCruiseMode.setImageResource(R.drawable.twion_cruisemode_125x125);
		ivCruiseMode.setVisibility(View.VISIBLE);
		
		mLblSpeed = (TextView) mRootview.findViewById(R.id.lblSpeed);
		mLblDispRight = (TextView) mRootview.findViewById(R.id.lblDist);
		mLargeDigitSpeed = (TextView) mRootview.findViewById(R.id.largeDigitSpeed);
		mSmallDigitSpeed = (TextView) mRootview.findViewById(R.id.smallDigitSpeed);
		mLblSpeedUnit = (TextView) mRootview.findViewById(R.id.lblSpeedUnit);
		mLargeDigitRight = (TextView) mRootview.findViewById(R.id.largeDigitDist);
		mSmallDigitRight = (TextView) mRootview.findViewById(R.id.smallDigitDist);
		mLblRightUnit = (TextView) mRootview.findViewById(R.id.lblDistUnit);

		mBarLW = (ImageView) mRootview.findViewById(R.id.ivAkkuLW);
		mBarRW = (ImageView) mRootview.findViewById(R.id.ivAkkuRW);
		vChargePlugLW = (ImageView) mRootview.findViewById(R.id.ivChargePlugLW);
		vChargePlugRW = (ImageView) mRootview.findViewById(R.id.ivChargePlugRW);
		mDigitBatStatLW = (TextView) mRootview.findViewById(R.id.digitBatStatLW);
		mDigitBatStatRW = (TextView) mRootview.findViewById(R.id.digitBatStatRW);
		mLblBatStatLWUnit = (TextView) mRootview.findViewById(R.id.lblBatStatLWUnit);
		mLblBatStatRWUnit = (TextView) mRootview.findViewById(R.id.lblBatStatRWUnit);

		// The units start as percent. setRemainingChargeTime switches them to minutes or hours
		// while a charge time is shown.
		mLblBatStatLWUnit.setText("%");
		mLblBatStatRWUnit.setText("%");
			
		mLblECO = (TextView) mRootview.findViewById(R.id.lblECO);
		mLblSport = (TextView) mRootview.findViewById(R.id.lblSport);
		mLblAuto = (TextView) mRootview.findViewById(R.id.lblAuto);
		mHeading = (TextView) mRootview.findViewById(R.id.heading);
		mPosBar = (ImageView) mRootview.findViewById(R.id.posBar);

		// The chain runs for 300 ms fading in, then 2000 ms at full alpha, then 1000 ms fading
		// out. Each step's onAnimationEnd starts the next, and the last step sets the bar to GONE
		// so it stops taking layout space.
		mAnimationStart.setDuration(300L);
		mAnimationStart.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation animation) {
				mPosBar.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationEnd(Animation animation) {
				mPosBar.startAnimation(mAnimationStay);		
			}
		});

		mAnimationStay.setDuration(2000L);
		mAnimationStay.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}
			public void onAnimationRepeat(Animation animation) {

			}
			public void onAnimationEnd(Animation animation) {
					mPosBar.startAnimation(mAnimationEnd);
			}
		});

		mAnimationEnd.setDuration(1000L);
		mAnimationEnd.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}
			public void onAnimationEnd(Animation animation) {
				mPosBar.setVisibility(View.GONE);
			}
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Each mode label works only when both wheels are connected: it sets the mode, vibrates
		// for 50 ms and fades the tapped label in over 500 ms. Otherwise it asks the user to
		// connect.
		mLblECO.setOnClickListener(new View.OnClickListener() { 
			private AlphaAnimation animation;
			public void onClick(View v) {
				// If both wheels are connected
				if (mActivity.isBothWheelsConnected()) {
					setMode(ECO);
					animation = new AlphaAnimation(0.0f, 1.0f);
					Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);	
					animation.setDuration(500);
					mLblECO.startAnimation(animation);
				} else {
					mActivity.showDoYouWantToConnectDialog();
				}				
			}
		});
		
		mLblSport.setOnClickListener(new View.OnClickListener() { 
			private AlphaAnimation animation;
			public void onClick(View v) {
				// If both wheels are connected
				if (mActivity.isBothWheelsConnected()) {
					setMode(SPORT);
					animation = new AlphaAnimation(0.0f, 1.0f);
					Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);	
					animation.setDuration(500);
					mLblSport.startAnimation(animation);
				} else {
					mActivity.showDoYouWantToConnectDialog();
				}				
			}
		});
		
		mLblAuto.setOnClickListener(new View.OnClickListener() { 
			private AlphaAnimation animation;
			public void onClick(View v) {
				// If both wheels are connected
				if (mActivity.isBothWheelsConnected()) {
					setMode(AUTO);
					animation = new AlphaAnimation(0.0f, 1.0f);
					Vibrator vibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);	
					animation.setDuration(500);
					mLblAuto.startAnimation(animation);
				} else {
					mActivity.showDoYouWantToConnectDialog();
				}				
			}
		});

		// The buttons must be looked up before setOnClickListener attaches handlers to them, and
		// initSOC needs the battery views found above.
		btnStartPause = (ImageView) mRootview.findViewById(R.id.btnStartPause);
		btnTourStop = (ImageView) mRootview.findViewById(R.id.btnStop);
		btnMap = (ImageView) mRootview.findViewById(R.id.btnMap);
		btnTourDetails = (ImageView) mRootview.findViewById(R.id.btnTourDetails);
		btnTourHist = (ImageView) mRootview.findViewById(R.id.btnTourHist);
		ivGPS = (ImageView) mRootview.findViewById(R.id.ivGPS);
		setOnClickListener();
		
		setUpViews();
		initSOC();

		return mRootview;
	}
	
	/**
	 * Resizes the battery bars and charge plugs on normal-size screens only. dpi is density × 160.
	 * For example, density 3.0 gives 480 dpi and a factor of 1.0, so they take 22 % of the screen
	 * height; density 2.0 gives 320 dpi and a factor of about 0.67, so they take 15 %. Other
	 * screen sizes keep the layout's heights.
	 */
	private void setUpViews() {
		
		float density = getResources().getDisplayMetrics().density;
		float dpi = density * 160.0f;
		// Screen density relative to 480 dpi
		float factor = dpi / 480.0f;
		switch (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK){
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				if (factor >= 1.0f) {
					mBarLW.getLayoutParams().height = (int)(0.22*ScreenFunctions.getScreenHeightPxl(mActivity));
					mBarRW.getLayoutParams().height = (int)(0.22*ScreenFunctions.getScreenHeightPxl(mActivity));
					vChargePlugLW.getLayoutParams().height = (int)(0.22*ScreenFunctions.getScreenHeightPxl(mActivity));
					vChargePlugRW.getLayoutParams().height = (int)(0.22*ScreenFunctions.getScreenHeightPxl(mActivity));
				} else {
					mBarLW.getLayoutParams().height = (int)(0.15*ScreenFunctions.getScreenHeightPxl(mActivity));
					mBarRW.getLayoutParams().height = (int)(0.15*ScreenFunctions.getScreenHeightPxl(mActivity));
					vChargePlugLW.getLayoutParams().height = (int)(0.15*ScreenFunctions.getScreenHeightPxl(mActivity));
					vChargePlugRW.getLayoutParams().height = (int)(0.15*ScreenFunctions.getScreenHeightPxl(mActivity));
				}
				break;
			default:
				break;
		}		
	}
	
	@Override
	public void onResume(){
		 super.onResume();
		 // Clearing the remembered modes makes updateFragment reset and relabel both panels
		 // instead of only refreshing values.
		 forgetLastModes();
		 updateFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops the battery drawables from the bar views when the fragment is destroyed.
		mBarLW.setImageDrawable(null);
		mBarRW.setImageDrawable(null);
		mBarLW.destroyDrawingCache();
		mBarRW.destroyDrawingCache();
	}
	
	// Set the onClickListener for the icons
	private void setOnClickListener() {
		// Set the onClickListener for the StartPauseButton
		
		btnStartPause.setOnClickListener(new View.OnClickListener() {
			
			// A running tour is paused. A paused tour, or no tour at all, goes through
			// startTourPressed.
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					if (mActivity.getTourManager().isTourStarted()) {
						if (!mActivity.getTourManager().isTourPaused()) {
							mActivity.pauseTour();
						} else {
							mActivity.startTourPressed();
						}
					} else {
						mActivity.startTourPressed();
					}
				}
			}
		});

		// Stop acts only while a tour is started. updateFragment dims this button when none is.
		btnTourStop.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {	
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					if (mActivity.getTourManager().isTourStarted()) {
						mActivity.stopTourPressed();
					}
				}
			}
		});
		
		btnMap.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					mActivity.showMap();
				}
			}
		});

		// Details open only during a tour and history only outside one, matching how
		// updateFragment dims these two buttons.
		btnTourDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					if (mActivity.getTourManager().isTourStarted()) {
						mActivity.showTourDetails();
					}
				}
			}
		});

		btnTourHist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					if (!mActivity.getTourManager().isTourStarted()) {
						mActivity.showTourList();
					}
				}
			}
		});
	}

/**
 * Picks the icon from the tour state: grey start with no tour, blue pause while running, and blue
 * start while paused. Any exception, such as the buttons not yet existing, is only logged.
 */
public void setStartPauseButton() {
	
	try{
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();			
		} else {
			mActivity.runOnUiThread(new Runnable() {					
				public void run() {					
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
			});			
		}
	} catch (Exception e1) {
		AL.e("NullPointerException", e1.toString());
	}	
}
	
/**
 * Below Honeycomb the integer image alpha is used, where 50 out of 255 is about 20 %. On newer
 * systems the view alpha is set to 0.2, so both paths dim to roughly the same level.
 */
public void setTourDetailTransparent(final boolean transparentTourDetails) {
			
		try{
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();			
			} else {
				mActivity.runOnUiThread(new Runnable() {					
					public void run() {
						if(transparentTourDetails){
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourDetails.setAlpha(50);							
							}else{
								btnTourDetails.setAlpha((float) 0.2);							
							}
						} else {
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourDetails.setAlpha(255);							
							}else{
								btnTourDetails.setAlpha((float) 1.0);							
							}
						}			
					}
				});			
			}
		} catch (Exception e1) {
			AL.e("NullPointerException", e1.toString());
		}	
	}

	/**
	 * Same dimming scheme as setTourDetailTransparent, applied to the history button.
	 */
	public void setTourListTransparent(final boolean transparentHistList) {
				
		try{
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();			
			} else {
				mActivity.runOnUiThread(new Runnable() {					
					public void run() {
						if(transparentHistList){
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourHist.setAlpha(50);							
							}else{
								btnTourHist.setAlpha((float) 0.2);							
							}
						} else {
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourHist.setAlpha(255);							
							}else{
								btnTourHist.setAlpha((float) 1.0);							
							}
						}				
					}
				});			
			}
		} catch (Exception e1) {
			AL.e("NullPointerException", e1.toString());
		}	
		
	}
	
	/**
	 * Same dimming scheme, applied to the stop button.
	 */
	public void setStopTransparent(final boolean transparentStop) {
					
		try{
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();			
			} else {
				mActivity.runOnUiThread(new Runnable() {					
					public void run() {
						if(transparentStop){
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourStop.setAlpha(50);							
							}else{
								btnTourStop.setAlpha((float) 0.2);							
							}
						} else{
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourStop.setAlpha(255);							
							}else{
								btnTourStop.setAlpha((float) 1.0);							
							}
						}				
					}
				});			
			}
		} catch (Exception e1) {
			AL.e("NullPointerException", e1.toString());
		}	
		
	}
	
	/**
	 * Reads each wheel's charge from the activity, rounds values above 95 up to 100, hides both
	 * charge plugs and draws the percentage and the matching bar image. A null activity ends in an
	 * exception that is logged.
	 */
	public void initSOC(){
	
		try{
			mBatSOCLW = mActivity.getSocLW(); 
			mBatSOCRW = mActivity.getSocRW(); 
			if (mBatSOCLW > 95) {
				mBatSOCLW = 100;
			}
			if (mBatSOCRW > 95) {
				mBatSOCRW = 100;
			}
			
			mActivity.runOnUiThread(new Runnable() {					
				public void run() {
					vChargePlugRW.setVisibility(View.INVISIBLE);
					vChargePlugLW.setVisibility(View.INVISIBLE);
					if (mActivity == null) {
						mActivity = (TwionMainActivity) getActivity();
					} else {
						mDigitBatStatLW.setText(Integer.toString(mBatSOCLW));
						mLblBatStatLWUnit.setText("%");
						
						mBarLW.setImageDrawable(getResources().getDrawable(getAkkuImgResID(mBatSOCLW)));
						mBarLW.destroyDrawingCache();
						mDigitBatStatRW.setText(Integer.toString(mBatSOCRW));
						mLblBatStatRWUnit.setText("%");
						
						mBarRW.setImageDrawable(getResources().getDrawable(getAkkuImgResID(mBatSOCRW)));
						mBarRW.destroyDrawingCache();
					}
				}
			});			
						
		} catch(Exception e){
			AL.e("M24", "Exception in DriveInfoFragment", e);
		}
	}

	/**
	 * Values of zero or below become 0. The speed is drawn at once only when the left panel is in
	 * mode 0 and the fragment is attached. Otherwise it is only stored, and updateFragment shows
	 * it later.
	 */
	public void setCurrentSpeed(double currentSpeed) {

		try{
			if (mySettings == null) {
				mySettings = Settings.getInstance(mActivity);
			} 

			mCurrentSpeed = currentSpeed;
			
			if (mCurrentSpeed <= 0.0) {
				mCurrentSpeed = 0.0;
			}		
			
			if (mySettings.getDispModeLeft() == 0 && isAdded()) {
				setCurrentSpeed();			
			}
		} catch(Exception e){
			AL.e("M24", "Exception in DriveInfoFragment", e);
		}
	}
	
	/**
	 * For example, 23.46 km/h formats as "23.5" and splits into "23." and "5". In MI it becomes
	 * 14.58 and so "14.6". Replacing '.' with ',' before splitting makes either locale decimal
	 * separator split the same way. If the split does not give two parts, the digits stay
	 * unchanged. Units other than KM and MI draw nothing.
	 */
	public void setCurrentSpeed() {

		try{
			if (mLargeDigitSpeed != null && mSmallDigitSpeed != null) {
				mActivity.runOnUiThread(new Runnable() {					
					public void run() {
						String[] strings = new String[2];
						switch (mySettings.getUnit()) {
							case Settings.KM:
								strings = mF1.format(mCurrentSpeed).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLargeDigitSpeed.setText(strings[0] + ".");									
									mSmallDigitSpeed.setText(strings[1]);
								}
								break;
							// Unit MI is miles. mCurrentSpeed stays in km/h and is converted only
							// for display. Units other than KM and MI draw nothing.
							case Settings.MI:
								strings = mF1.format(mCurrentSpeed / MI_FACTOR).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLargeDigitSpeed.setText(strings[0] + ".");
									mSmallDigitSpeed.setText(strings[1]);
								}
								break;
						}				
					}
				});
			}
		} catch(Exception e){
			AL.e("M24", "Exception in DriveInfoFragment", e);
		}
			
	}

    /**
     * Averages the two wheel values after scaling them by 0.01. For example, 1250 and 1270 give
     * 2520 × 0.01 / 2 = 12.6, or 7.8 when the unit is MI. It draws into the left speed digits
     * without checking the display mode; updateFragment calls it only for left mode 3.
     */
    public void setAverageSpeed(float avgSpeedLW, float avgSpeedRW) {

		try{
			if (mySettings != null) {		
				if (isAdded()) {
					double tmpAvgSpeed = avgSpeedLW + avgSpeedRW;
					// The cast to float happens before the division by 2, so the result carries
					// float precision.
					tmpAvgSpeed = (float) (0.01 * tmpAvgSpeed) / 2;
					
					if (mySettings.getUnit() == Settings.MI) {
						tmpAvgSpeed = tmpAvgSpeed / MI_FACTOR;
					}
					mTotalAvgSpeed = tmpAvgSpeed;
				
					if (mActivity == null) {
						mActivity = (TwionMainActivity) getActivity();
					} else {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								String[] strings = mF1.format(mTotalAvgSpeed).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLargeDigitSpeed.setText(strings[0] + ".");									
									mSmallDigitSpeed.setText(strings[1]);
								}
							}
						});
					}
				}
			}		
		} catch(Exception e){
			AL.e("M24", "Exception in DriveInfoFragment", e);
		}
	}

	/**
	 * Same scaling as setAverageSpeed: (maxLW + maxRW) * 0.01 / 2, converted to miles when unit is
	 * MI.
	 */
	public void setMaximumSpeed(float maxSpeedLW, float maxSpeedRW) {
		// The sum is computed before the try block. Scaling, conversion and drawing happen only
		// while the fragment is attached.
		double tmpTotalMaxSpeed = maxSpeedLW + maxSpeedRW;
		
		try{
			if (isAdded()) {
				if (mySettings == null) {
					mySettings = Settings.getInstance(mActivity);
				}
				tmpTotalMaxSpeed = (float) (0.01 * tmpTotalMaxSpeed) / 2;
				
				if (mySettings.getUnit() == Settings.MI) {
					tmpTotalMaxSpeed = tmpTotalMaxSpeed / MI_FACTOR;
				}
				mTotalMaxSpeed = tmpTotalMaxSpeed;		
							
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							String[] strings = mF1.format(mTotalMaxSpeed).replace('.', ',').split(",");
							if (strings.length == 2) {									 
								mLargeDigitSpeed.setText(strings[0] + ".");									
								mSmallDigitSpeed.setText(strings[1]);
							}
						}
					});
				}
			}
		} catch(Exception e){
			AL.e("M24", "Exception in DriveInfoFragment", e);
		}
	}

	/**
	 * Uses the activity from TwionMainActivity.getMainActivity() rather than getActivity(). It
	 * also overwrites the right label and clears the unit, so the panel shows a time whatever it
	 * held before.
	 */
	public void setTourTime() {
		
		mActivity = TwionMainActivity.getMainActivity();
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						
						// For example, 3,725,000 ms is 1 hour, then 62 − 60 = 2 minutes, then 3725
						// − 3720 = 5 seconds, giving "01:02:05". Hours are not wrapped at 24, so
						// 25 hours prints as "25".
						String timeHH = String.format("%02d", TimeUnit.MILLISECONDS.toHours((long) mTourTime));
						String timeMM = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes((long) mTourTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) mTourTime)));
						String timeSS = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds((long) mTourTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mTourTime)));
						mLblDispRight.setText(R.string.tour_time);
						mLblRightUnit.setText("");
						mLargeDigitRight.setText(timeHH + ":" + timeMM + ":" + timeSS);
						mSmallDigitRight.setText("");
						setRightTextSizes();
					} catch (Exception e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});				
		}	
	}

	/**
	 * Draws mTourAvgSpeed, stored in km/h, into the left digits and converts it only when the unit
	 * is MI. A null mySettings inside the runnable is caught and logged.
	 */
	public void setTourAvgSpeed() {
		try {
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();
			}

			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							String[] strings = null;
							switch (mySettings.getUnit()) {
								case Settings.KM:
									strings = mF1.format(mTourAvgSpeed).replace('.', ',').split(",");
									if (strings != null && strings.length == 2) {
										mLargeDigitSpeed.setText(strings[0] + ".");									
										mSmallDigitSpeed.setText(strings[1]);
									}
									break;
								case Settings.MI:
									strings = mF1.format(mTourAvgSpeed / MI_FACTOR).replace('.', ',').split(",");
									if (strings != null && strings.length == 2) {
										mLargeDigitSpeed.setText(strings[0] + ".");									
										mSmallDigitSpeed.setText(strings[1]);
									}
									break;
							}
						} catch (NullPointerException e) {
							AL.e("M24", "Exception in DriveInfoFragment", e);
						}
					}
				});
			}
		} catch (Exception e) {
			AL.e("M24", "Exception in DriveInfoFragment", e);
		}
	}
	
	/**
	 * Same display path as setTourAvgSpeed, for the tour's top speed.
	 */
	public void setTourMaxSpeed() {
		
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} else {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						String[] strings = null;
						switch (mySettings.getUnit()) {
							case Settings.KM:
								strings = mF1.format(mTourVmax).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLargeDigitSpeed.setText(strings[0] + ".");									
									mSmallDigitSpeed.setText(strings[1]);
								}
								break;
							case Settings.MI:
								strings = mF1.format(mTourVmax / MI_FACTOR).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLargeDigitSpeed.setText(strings[0] + ".");									
									mSmallDigitSpeed.setText(strings[1]);
								}
								break;							
						}
					} catch (NullPointerException e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}
	}

	/**
	 * For example, 12,345 m gives 12.345 km, which prints as "12." and "3". In miles it is 12345 /
	 * 1609.344 = 7.67, which prints as "7." and "7". The label changes only when the split
	 * succeeds, and the text sizes are then refreshed for mode 2.
	 */
	public void setTourDist() {

		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} else {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						String[] strings = null;
						switch (mySettings.getUnit()) {
							case Settings.KM:
								strings = mF1.format(mTourDist / 1000.0).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLblDispRight.setText(R.string.tour_dist);									
									mLargeDigitRight.setText(strings[0] + ".");
									mSmallDigitRight.setText(strings[1]);
								}
								break;
							case Settings.MI:
								strings = mF1.format(mTourDist / 1609.344).replace('.', ',').split(",");
								if (strings.length == 2) {
									mLblDispRight.setText(R.string.tour_dist);									
									mLargeDigitRight.setText(strings[0] + ".");
									mSmallDigitRight.setText(strings[1]);
								}
								break;
						}
						setRightTextSizes();
					} catch (Exception e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}	
	}
	
	/**
	 * Climb is shown in whole metres, or in feet when the unit is MI. For example, 120 m prints
	 * "120" in metres and 120 / 0.3048 = 393.7, which rounds to "394" in feet. The small digit is
	 * cleared because no decimals are shown.
	 */
	public void setTourCEG() {
		
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} else {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mLblDispRight.setText(R.string.tour_ceg);
						if (mySettings.getUnit() == Settings.MI) {
							mLblRightUnit.setText("ft");
							mLargeDigitRight.setText(mF.format(mTourCEG / 0.3048));
						} else {
							mLblRightUnit.setText("m");
							mLargeDigitRight.setText(mF.format(mTourCEG));
						}
						mSmallDigitRight.setText("");
						setRightTextSizes();
					} catch (Exception e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}		
	}

    /**
     * Stores both levels and rounds values above 95 up to 100. It draws only while the wheel-pair
     * creation state is INIT. The percentage text replaces the charge time only when no time is to
     * be shown, but the bar image is always refreshed.
     */
    public void setCurrentBatSOC(int batSOCLW, int batSOCRW) {
	    
		mBatSOCLW = batSOCLW;
		mBatSOCRW = batSOCRW;
		if (mBatSOCLW > 95) {
			mBatSOCLW = 100;
		}
		if (mBatSOCRW > 95) {
			mBatSOCRW = 100;
		}
		
		if (mActivity != null) {
			if (isAdded()) {
				if (M24StateHandler.getCreateWheelPairState() == M24StateHandler.CreateWheelPairState.INIT) {
					mActivity.runOnUiThread(new Runnable() {					
						public void run() {	
							try {
								if (mBatRemTimeLW == 0xff || mBatRemTimeLW == 0 || mBatSOCLW == 100) {
									mDigitBatStatLW.setText(Integer.toString(mBatSOCLW));
									mLblBatStatLWUnit.setText("%");
									vChargePlugLW.setVisibility(View.INVISIBLE);
								}
								if (mLeftAkkuBMP != null) {
									mLeftAkkuBMP.recycle();
								}
								mBarLW.setImageDrawable(getResources().getDrawable(getAkkuImgResID(mBatSOCLW)));
								mBarLW.destroyDrawingCache();
								
								if (mBatRemTimeRW == 0xff || mBatRemTimeRW == 0 || mBatSOCRW == 100) {
									mDigitBatStatRW.setText(Integer.toString(mBatSOCRW));
									mLblBatStatRWUnit.setText("%");
									vChargePlugRW.setVisibility(View.INVISIBLE);
								}
																		
								if (mRightAkkuBMP != null) {
									mRightAkkuBMP.recycle();
								}
								
								mBarRW.setImageDrawable(getResources().getDrawable(getAkkuImgResID(mBatSOCRW)));
								mBarRW.destroyDrawingCache();
							} catch (Exception e) {
								AL.e("M24", "Exception in DriveInfoFragment", e);
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Stores the raw times and, for each wheel that is charging and not full, shows the computed
	 * time and makes the charge plug visible. Wheels that don't meet that test keep whatever
	 * setCurrentBatSOC last drew.
	 */
	public void setRemainingChargeTime(int remTimeLW, int remTimeRW) {		
		
		mBatRemTimeLW = remTimeLW; 
		mBatRemTimeRW = remTimeRW;
		
		if (mActivity != null) {
			if (isAdded()) {
	
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						int tmpMinutesLW = 0;
						int tmpMinutesRW = 0;

						try {
							if (!(mBatRemTimeLW == 0xff) && !(mBatRemTimeLW == 0) && !(mBatSOCLW == 100)) {
								// rem × 3 / 5 is integer division, so Math.round has no fraction
								// left to round. The result is rem × 3 rounded down to a multiple
								// of 5. For example, 14 gives 42 / 5 = 8, so 40 min. 25 gives 75,
								// shown as "1:15" with the hours unit, using mF2 to pad the
								// minutes.
								tmpMinutesLW = ((int) Math.round(mBatRemTimeLW * 3 / 5)) * 5;
								if (tmpMinutesLW < 60) {
									mDigitBatStatLW.setText(Integer.toString(tmpMinutesLW));
									mLblBatStatLWUnit.setText(R.string.min);
								} else {
									mDigitBatStatLW.setText(Integer.toString(tmpMinutesLW / 60) + ":" + mF2.format(tmpMinutesLW % 60));
									mLblBatStatLWUnit.setText(" " + getString(R.string.hours));
								}
								vChargePlugLW.setVisibility(View.VISIBLE);
							}
							if (!(mBatRemTimeRW == 0xff) && !(mBatRemTimeRW == 0) && !(mBatSOCRW == 100)) {
								tmpMinutesRW = ((int) Math.round(mBatRemTimeRW * 3 / 5)) * 5;
								if (tmpMinutesRW < 60) {
									mDigitBatStatRW.setText(Integer.toString(tmpMinutesRW));
									mLblBatStatRWUnit.setText(R.string.min);
								} else {
									mDigitBatStatRW.setText(Integer.toString(tmpMinutesRW / 60) + ":" + mF2.format(tmpMinutesRW % 60));
									mLblBatStatRWUnit.setText(" " + getString(R.string.hours));
								}
								vChargePlugRW.setVisibility(View.VISIBLE);
							}

						} catch (NullPointerException e) {
							AL.e("M24", "Exception in DriveInfoFragment", e);
						}
					}
				});		
			}
		}
	}
	
	public void setTotalDist(int distLW, int distRW) {
		// Uses the larger of the two wheel odometers. For example, 15,320 and 15,410 give 15.41
		// km, or 9.58 in MI.
		mTotalDist = Math.max(distLW, distRW) * 0.001; // meters to kilometers
		
		if (mySettings == null) {
			mySettings = Settings.getInstance(mActivity);
		}
		if (mySettings.getUnit() == Settings.MI) {
			mTotalDist = mTotalDist / MI_FACTOR;
		}
		// The value is drawn only while the right panel shows total distance (mode 0) and the
		// fragment is attached.
		if (mySettings.getDispModeRight() == 0) {
			if (isAdded()) {
				setTotalDist();
			}
		}
	}

	/**
	 * Splits mTotalDist into whole units and one tenth digit. For example, 15.41 gives "15." and
	 * floor(154.1) % 10 = 4.
	 */
	public void setTotalDist() {
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} else {
			mActivity.runOnUiThread(new Runnable() {
				
				public void run() {
					try {
						// Values of 100,000 or more wrap back by 100,000 and the stored field is
						// overwritten. This keeps the integer part within five digits, which the
						// size steps in setRightTextSizes cover.
						if (mTotalDist >= 100000) {
							mTotalDist = Math.abs(mTotalDist - 100000);
						}
						setRightTextSizes();
						mLargeDigitRight.setText(mF.format(Math.floor(mTotalDist)) + ".");		
						mSmallDigitRight.setText(mF.format(Math.floor(mTotalDist * 10) % 10));
					} catch (NullPointerException e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}		
	}

	/**
	 * Stores the mode and saves it in Settings when that exists. The chosen label turns cyan and
	 * the other two grey; any other mode value leaves the colours unchanged.
	 */
	public void setMode(int mode) {
		mMode = mode; 
		if (mySettings != null) {
			mySettings.setDriveMode(mode);
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {					
					try {
						switch (mMode) {
							case ECO:
								mLblAuto.setTextColor(Color.rgb(157, 157, 157));
								mLblSport.setTextColor(Color.rgb(157, 157, 157));
								mLblECO.setTextColor(Color.rgb(0, 200, 255));
								break;
							case SPORT:
								mLblAuto.setTextColor(Color.rgb(157, 157, 157));
								mLblSport.setTextColor(Color.rgb(0, 200, 255));
								mLblECO.setTextColor(Color.rgb(157, 157, 157));
								break;
							case AUTO:
								mLblAuto.setTextColor(Color.rgb(0, 200, 255));
								mLblSport.setTextColor(Color.rgb(157, 157, 157));
								mLblECO.setTextColor(Color.rgb(157, 157, 157));
								break;
							default:
								break;
						}						
					} catch (NullPointerException e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Runs before onCreateView, so mActivity is set there and the fragment registers with its
		// activity.
		this.mActivity = (TwionMainActivity) activity;
	}

	/**
	 * Rounds the level up to the next multiple of 5 and looks up the drawable named "batterylevel"
	 * plus that number. For example, 0 gives 0, 1 gives 5, 42 gives 45 and 45 stays 45. It returns
	 * 0 when getIdentifier finds no such drawable or when mActivity was null.
	 */
	public int getAkkuImgResID(int mSOC) {
		int resID = 0;
		final String mDrawableName = "batterylevel";
		int SOCraster = 5;
		resID = 0;
		// Round the SOC up to the next multiple of 5
		int val = ((mSOC + (SOCraster - 1)) / SOCraster) * SOCraster;
		
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} else {
			resID = mActivity.getResources().getIdentifier(mDrawableName + val, "drawable", mActivity.getPackageName());
		}					
		return resID;
	}

	/**
	 * Makes the next updateFragment treat both panels as changed.
	 */
	public void forgetLastModes() {
		forgetLastModeLeft();
		forgetLastModeRight();
	}

	public void forgetLastModeLeft() {
		mLastDispModeLeft = -1;
	}
	
	public void forgetLastModeRight() {
		mLastDispModeRight = -1;
	}

	/**
	 * Runs its whole body on the UI thread. The helper methods it calls use runOnUiThread
	 * themselves, and because the caller is already on the UI thread those updates run immediately
	 * and in the written order.
	 */
	public void updateFragment() {

		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} 

		if (mActivity != null) {	
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (isAdded()) {
							if (CruiseMode.getInstance().getOperationMode() == CruiseMode.OperationMode.CRUISE) {
								ivCruiseMode.setVisibility(View.VISIBLE);
							} else {
								ivCruiseMode.setVisibility(View.INVISIBLE);
							}
							mHeading.setText(getString(R.string.drive_info));
							
							// Set content left
							if (mLastDispModeLeft != mySettings.getDispModeLeft()) {
								mLastDispModeLeft = mySettings.getDispModeLeft();								
							
								if (mActivity == null) {
									mActivity = (TwionMainActivity) getActivity();
								} else {
									if (mySettings.getUnit() == Settings.MI)	{
										mLblSpeedUnit.setText(R.string.mph);
									} else {
										mLblSpeedUnit.setText(R.string.kmh);
									}
								}
								
								resetContentLeft();
								
								if (mActivity == null) {
									mActivity = (TwionMainActivity) getActivity();
								} else {	
									switch (mySettings.getDispModeLeft()) {
                                        case 0:
                                            mLblSpeed.setText(R.string.current_speed);
                                            if (mCurrentSpeed != 0) {
                                                setCurrentSpeed();
                                            }
                                            break;
                                        case 1:
                                            mLblSpeed.setText(R.string.tour_avg_speed);
                                            break;
                                        case 2:
                                            mLblSpeed.setText(R.string.tour_maximum_speed);
                                            break;
                                        case 3:
                                            mLblSpeed.setText(R.string.avg_speed);
                                            setAverageSpeed(mySettings.getAvgSpeedLW(), mySettings.getAvgSpeedRW());
                                            break;
                                        case 4:
                                            mLblSpeed.setText(R.string.maximum_speed);
                                            setMaximumSpeed(mySettings.getMaxSpeedLW(), mySettings.getMaxSpeedRW());
                                            break;
                                    }
                                }
							}

							// Total distance is redrawn on every update while the right panel
							// shows it, even when its mode has not changed.
							if (mySettings.getDispModeRight() == 0) {
								setTotalDist();
							}

							if (mActivity == null) {
								mActivity = (TwionMainActivity) getActivity();
							} else {
								// Set content right
								if (mLastDispModeRight != mySettings.getDispModeRight()) {
									mLastDispModeRight = mySettings.getDispModeRight();								
									if (mySettings.getUnit() == Settings.MI) {
										mLblRightUnit.setText(R.string.mi);
									} else {
										mLblRightUnit.setText(R.string.km);
									}
									resetContentRight();
									switch (mySettings.getDispModeRight()) {
                                        case 0:
                                            mLblDispRight.setText(R.string.dist);
                                            setTotalDist();
                                            break;
                                        case 1:
                                            mLblDispRight.setText(R.string.tour_time);
                                            mLblRightUnit.setText("");
                                            mLargeDigitRight.setText("00:00:00");
                                            mSmallDigitRight.setText("");
                                            break;
                                        case 2:
                                            mLblDispRight.setText(R.string.tour_dist);
                                            break;
                                        case 3:
                                            mLblDispRight.setText(R.string.tour_ceg);
                                            if (mySettings.getUnit() == Settings.MI) {
                                                mLblRightUnit.setText("ft");
                                            } else {
                                                mLblRightUnit.setText("m");
                                            }
                                            mLargeDigitRight.setText("0");
                                            mSmallDigitRight.setText("");
                                            break;
                                    }
                                    setRightTextSizes();
                                }
							}

							//set Drive Mode
							setMode(mySettings.getDriveMode());
							setStartPauseButton();
							setTourDetailTransparent(!(mActivity.getTourManager().isTourStarted()));
							setStopTransparent(!(mActivity.getTourManager().isTourStarted()));
							setTourListTransparent(mActivity.getTourManager().isTourStarted());
							// The GPS icon is hidden here only when no tour is started. During a
							// tour its state comes from setSatStatus.
							if (!mActivity.getTourManager().isTourStarted()) {
								ivGPS.setVisibility(View.INVISIBLE);
							}
							// Passes zeros to both battery setters whenever the connection state
							// is not BOTH_CONNECTED.
							if (M24StateHandler.getConnectionState() != M24StateHandler.ConnectionState.BOTH_CONNECTED) {
								setCurrentBatSOC(0, 0);
								setRemainingChargeTime(0, 0);
							}
						}
					} catch (NullPointerException e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}
	}

    /**
     * Chooses text sizes, in sp, from the right panel mode and the screen size bucket; extra-large
     * and undefined screens keep their sizes. In mode 0 the digits shrink as the distance grows.
     * For example, on a normal screen 15.4 uses 55 and 30, 2,500 uses 45 and 25, and 50,000 uses
     * 35 and 20. Mode 3 sets only the large digit, because its small digit is empty.
     */
    public void setRightTextSizes() {
        if (isAdded()) {
            if (mActivity == null) {
                mActivity = (TwionMainActivity) getActivity();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            int screenSize = getResources().getConfiguration().screenLayout
                                    & Configuration.SCREENLAYOUT_SIZE_MASK;

                            switch (mySettings.getDispModeRight()) {
                                case 0:
                                    switch (screenSize) {
                                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                                            if (mTotalDist < 1000) {
                                                mLargeDigitRight.setTextSize(45);
                                                mSmallDigitRight.setTextSize(20);
                                            } else if (mTotalDist < 10000) {
                                                mLargeDigitRight.setTextSize(38);
                                                mSmallDigitRight.setTextSize(20);
                                            } else if (mTotalDist < 100000) {
                                                mLargeDigitRight.setTextSize(34);
                                                mSmallDigitRight.setTextSize(20);
                                            }
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                            if (mTotalDist < 1000) {
                                                mLargeDigitRight.setTextSize(55);
                                                mSmallDigitRight.setTextSize(30);
                                            } else if (mTotalDist < 10000) {
                                                mLargeDigitRight.setTextSize(45);
                                                mSmallDigitRight.setTextSize(25);
                                            } else if (mTotalDist < 100000) {
                                                mLargeDigitRight.setTextSize(35);
                                                mSmallDigitRight.setTextSize(20);
                                            }
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                            if (mTotalDist < 1000) {
                                                mLargeDigitRight.setTextSize(65);
                                                mSmallDigitRight.setTextSize(40);
                                            } else if (mTotalDist < 10000) {
                                                mLargeDigitRight.setTextSize(55);
                                                mSmallDigitRight.setTextSize(35);
                                            } else if (mTotalDist < 100000) {
                                                mLargeDigitRight.setTextSize(50);
                                                mSmallDigitRight.setTextSize(30);
                                            }
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (screenSize) {
                                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                                            mLargeDigitRight.setTextSize(35);
                                            mSmallDigitRight.setTextSize(25);
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                            mLargeDigitRight.setTextSize(40);
                                            mSmallDigitRight.setTextSize(25);
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                            mLargeDigitRight.setTextSize(55);
                                            mSmallDigitRight.setTextSize(30);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (screenSize) {
                                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                                            mLargeDigitRight.setTextSize(45);
                                            mSmallDigitRight.setTextSize(20);
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                            mLargeDigitRight.setTextSize(55);
                                            mSmallDigitRight.setTextSize(30);
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                            mLargeDigitRight.setTextSize(65);
                                            mSmallDigitRight.setTextSize(40);
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (screenSize) {
                                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                                            mLargeDigitRight.setTextSize(45);
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                                            mLargeDigitRight.setTextSize(55);
                                            break;
                                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                                            mLargeDigitRight.setTextSize(65);
                                            break;
                                    }
                                    break;
                            }
                        } catch (NullPointerException e) {
                            AL.e("M24", "Exception in DriveInfoFragment", e);
                        }
                    }
                });
            }
        }
    }

	/**
	 * Zeroes the stored tour values without redrawing them. The panels change only on the next
	 * tour setter or reset.
	 */
	public void resetTourValues() {	
		mTourAvgSpeed = 0;
		mTourCEG = 0;
		mTourVmax = 0;
		mTourTime = 0;
		mTourDist = 0;
	}

	/**
	 * Puts the left panel back to "0." "0" before a new mode fills it.
	 */
	public void resetContentLeft() {
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		} 

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mLargeDigitSpeed.setText("0.");
						mSmallDigitSpeed.setText("0");														
					} catch (NullPointerException e) {
						AL.e("M24", "Exception in DriveInfoFragment", e);
					}
				}
			});
		}
	}

	/**
	 * Mode 1 gets a zero time with fixed sizes, mode 3 gets a zero climb in metres at size 55, and
	 * any other mode gets "0." "0".
	 */
	public void resetContentRight() {
		if (mySettings.getDispModeRight() == 1) {
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();
			}

			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mLblDispRight.setText(R.string.tour_time);
							mLblRightUnit.setText("");
							mLargeDigitRight.setTextSize(40);
							mLargeDigitRight.setText("00:00:00");
							mSmallDigitRight.setTextSize(30);
							mSmallDigitRight.setText("");								
						} catch (Exception e) {
							AL.e("M24", "Exception in DriveInfoFragment", e);
						}
					}
				});	
			}
		} else if (mySettings.getDispModeRight() == 3) {
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();
			} else {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							mLblDispRight.setText(R.string.tour_ceg);
							mLblRightUnit.setText("m");
							mLargeDigitRight.setTextSize(55);
							mLargeDigitRight.setText("0");
							mSmallDigitRight.setText("");
						} catch (Exception e) {
							AL.e("M24", "Exception in DriveInfoFragment", e);
						}
					}
				});	
			}
		} else {
			// This branch changes views without runOnUiThread, so the caller must already be on
			// the UI thread, as updateFragment's runnable is.
			mLargeDigitRight.setText("0.");
			mSmallDigitRight.setText("0");
		}
	}
	
	/**
	 * While a tour is started, copies its values and redraws only the panels currently showing
	 * tour data: left modes 1 and 2, and right modes 1, 2 and 3. Panels showing wheel data are
	 * left alone.
	 */
	public void updateTourData(TourManager tourManager) {
		if(tourManager.isTourStarted()){
			mTourAvgSpeed = tourManager.getAvgSpeed();
			mTourCEG = tourManager.getAsc();
			mTourVmax = tourManager.getMaxSpeed();
			mTourTime = tourManager.getTrackTime();
			mTourDist = tourManager.getDistanceWheels();

			if (mySettings == null) {
				mySettings = Settings.getInstance(mActivity);
			}

			switch (mySettings.getDispModeLeft()) {
                case 1:
                    setTourAvgSpeed();
                    break;
                case 2:
                    setTourMaxSpeed();
                    break;
            }
            switch (mySettings.getDispModeRight()) {
                case 1:
                    setTourTime();
                    break;
                case 2:
                    setTourDist();
                    break;
                case 3:
                    setTourCEG();
                    break;
            }
        }
        // With no tour the GPS icon is hidden; otherwise the tour manager's GPS status chooses the
        // icon.
        if (!tourManager.isTourStarted()) {
            setSatStatus(0);
        } else {
            setSatStatus(tourManager.getGpsStatus());
        }
    }

    /**
     * Status 0 hides the icon, 1 shows the grey satellite and 2 shows the blue one. Any other
     * value leaves the icon as it is, and nothing happens while mActivity is null.
     */
    public void setSatStatus(int satStatus) {
		if (mActivity != null) {
			switch(satStatus){
				case 0:
					if (mActivity == null) {
							mActivity = (TwionMainActivity) getActivity();
					} else {
						mActivity.runOnUiThread(new Runnable() {
							
							public void run() {	
								try {
									ivGPS.setVisibility(View.INVISIBLE);
								} catch (NullPointerException e) {
									AL.e("M24", "Exception in DriveInfoFragment", e);
								}
							}
						});
					}
					break;
				case 1:
					if (mActivity == null) {
						mActivity = (TwionMainActivity) getActivity();
					} else {
						mActivity.runOnUiThread(new Runnable() {										
							public void run() {						
								try {
									ivGPS.setVisibility(View.VISIBLE);									
									ivGPS.setImageResource(R.drawable.icon_sat_grey);
								} catch (NullPointerException e) {
									AL.e("M24", "Exception in DriveInfoFragment", e);
								}
							}
						});
					}
					break;
				case 2: 
					if (mActivity == null) {
						mActivity = (TwionMainActivity) getActivity();
					} else {
						mActivity.runOnUiThread(new Runnable() {										
							public void run() {						
								try {
									ivGPS.setVisibility(View.VISIBLE);									
									ivGPS.setImageResource(R.drawable.icon_sat_blue);
								} catch (NullPointerException e) {
									AL.e("M24", "Exception in DriveInfoFragment", e);
								}
							}
						});
					}
					break;
			}
		}		
	}
}
