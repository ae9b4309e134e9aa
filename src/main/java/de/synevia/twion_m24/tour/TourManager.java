/*
 * Tracks a ride by combining location fixes with wheel odometer, speed and battery data into
 * distance, ascent, speeds, track time and a calorie estimate, and saves it as a track in a
 * database. startTour resets the values, creates a TourUpdater thread and registers for
 * fine-accuracy location updates; pauseTour and stopTour stop those updates and book the time and
 * wheel meters spent paused. Each location fix goes from the inner listener through updateLocation
 * into the shared totals and is also written as a track point. updateWheelInfos recomputes time,
 * speeds and wheel distance from the odometers while the tour is running and not paused, and the
 * updater thread saves the totals about once a second.
 */
package de.synevia.twion_m24.tour;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import de.synevia.log.AL;
import de.synevia.twion_m24.bluetooth.WheelData;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;
import de.synevia.twion_m24.helpers.Settings;

import java.util.ArrayList;
import java.util.Iterator;

public class TourManager implements LocationUpdateInterface {


    /**
     * Lazily created single instance returned by getInstance.
     */
    private static TourManager mInstance= null;

    private static final int Q_MAX = 7200;
    private static final int U_NENN = 36;
    // fester Faktor für kCal Dauer
    private static final double MET = 0.001667;
    private static final double KCAL_FACTOR = 0.239;

    /**
     * Size of the altitude ring buffer used to smooth GPS heights before ascent is counted.
     */
    public static final int SIZE_HRB = 20;

    private static final int MIN_TIME= 2000;
    private static final int MIN_DIST = 5;

    /**
     * Only ever set to zero in resetValues.
     */
    private static int mTestTrackIdx = 0;
    private TwionMainActivity mActivity;
    private TourUpdater myUpdater;
    private boolean mTourStarted= false;
    private boolean mTourPaused= false;
    /**
     * True only while both wheel odometers report more than zero meters; startTour does nothing
     * otherwise.
     */
    private boolean mBothWheelsDistAvailable = false;

    private double mAsc = 0, mAlt = 0, mPrevAlt = 0;
    private double mDistance = 0, mCurrentSpeed = 0, mDistanceWheels = 0;
    private double mAvgSpeed = 0, mMaxSpeed = 0, mTrackTime = 0;

    // Akkukapazitäten in %
    private int mCapaLeftTourStart = 0, mCapaRightTourStart = 0;
    private int mCapaLeftTourEnd = 0, mCapaRightTourEnd = 0;

    private int mCalories = 0;

    /**
     * Times are wall-clock milliseconds; the pause total is subtracted from elapsed time so paused
     * periods never count as track time.
     */
    private long mTimeMSTourStart = 0, mTimeMSTourPauseBegin = 0, mTimeMSTourPauseTotal = 0;
    /**
     * Wheel meter values come from the larger of the two wheel odometers, so wheel distance is a
     * difference of odometer readings rather than a sum of steps.
     */
    private long mWheelMetersCurrent = 0, mWheelMetersTourStart = 0,
            mWheelMetersPauseBegin = 0, mWheelMetersPauseTotal = 0;

    private ArrayList<Location> myLocations= new ArrayList<Location>();

    private LocationManager mLocationManager;
    /**
     * Set by smoothAltitude once enough heights are buffered; until then updateLocation counts no
     * ascent.
     */
    private boolean mRingBufferFilled = false;

    private Settings mySettings;

    private GpsTracksDatabaseHelper mGpsTracksDatabaseHelper;

    public TourManager(TwionMainActivity c) {
        			mActivity= c;
                mySettings = Settings.getInstance(c);
            mGpsTracksDatabaseHelper = new GpsTracksDatabaseHelper(c);
            mLocationManager =  (LocationManager) mActivity
                    .getSystemService(Context.LOCATION_SERVICE);
    }



    public double getAsc() {
        return mAsc;
    }

    public double getAlt() {
        return mAlt;
    }

    public double getDistance() {
        return mDistance;
    }

    public double getDistanceWheels() {
        return mDistanceWheels;
    }

    public double getAvgSpeed() {
        return mAvgSpeed;
    }

    public double getMaxSpeed() {
        return mMaxSpeed;
    }

    public double getTrackTime() {
        return mTrackTime;
    }

    /**
     * Returns every tour total and timestamp to zero and empties the location list; the updater
     * thread, its track ID and the running or paused flags are left as they are.
     */
    public void resetValues() {
        mBothWheelsDistAvailable= false;
        mRingBufferFilled = false;
        mTestTrackIdx = 0;
        mAsc = 0;
        mAlt = 0;
        mPrevAlt = 0;
        myLocations.clear();
        mDistance = 0 ;
        mCurrentSpeed = 0 ;
        mDistanceWheels = 0 ;
        mAvgSpeed = 0 ;
        mMaxSpeed = 0 ;
        mTrackTime = 0 ;
        mCapaLeftTourStart = 0 ;
        mCapaRightTourStart = 0 ;
        mCapaLeftTourEnd = 0 ;
        mCapaRightTourEnd = 0 ;
        mCalories = 0 ;
        mTimeMSTourStart = 0 ;
        mTimeMSTourPauseBegin = 0 ;
        mTimeMSTourPauseTotal = 0 ;
        mWheelMetersCurrent = 0 ;
        mWheelMetersTourStart = 0 ;
        mWheelMetersPauseBegin = 0 ;
        mWheelMetersPauseTotal = 0 ;



    }
	
	 /**
	  * Uses the location service of the given activity rather than the manager held by this
	  * object.
	  */
	 public Location getLastKnownLocation(Activity activity) {
     LocationManager mlocationManager =  (LocationManager) activity
             .getSystemService(Context.LOCATION_SERVICE);
		  return getLastKnownLocation(mlocationManager);
	  }
	
	 /**
	  * Returns whichever of the GPS and network last known fixes has the later timestamp, the only
	  * non-null one if just one exists, or null when neither provider has a fix.
	  */
	 private Location getLastKnownLocation(LocationManager mgr) {
		
		  Location tmpLocNetwork = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		  Location tmpLocGPS = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
 
		  if(tmpLocGPS == null && tmpLocNetwork == null) {
		    tmpLocGPS = null;
		  } else {
		    if(tmpLocGPS != null && tmpLocNetwork != null) {
		      // On equal timestamps the network fix is chosen.
		      if(tmpLocGPS.getTime() > tmpLocNetwork.getTime())
		    	  tmpLocGPS = tmpLocGPS;
		      else
		    	  tmpLocGPS = tmpLocNetwork;
		    } else {
		      if(tmpLocGPS != null) {
		    	  tmpLocGPS = tmpLocGPS;
		      } else {
		    	  	if(tmpLocNetwork != null)
		    	  		tmpLocGPS = tmpLocNetwork;
		    	  	else
		    	  		tmpLocGPS = null;
		    }
		    }
		  }
		  return tmpLocGPS;		   
	 }
	
	/**
	 * Not synchronized; the activity passed after the first call is ignored because the existing
	 * instance is returned.
	 */
	public static TourManager getInstance(TwionMainActivity c) {
        if (mInstance == null) {
            mInstance= new TourManager(c);
        }
		return mInstance;
	}

	/**
	 * Returns 0 when location services are off, 2 when the updater reports a GPS fix, and 1
	 * otherwise; a TourUpdater must already exist, which startTour creates.
	 */
	public int getGpsStatus() {
        if (!TwionMainActivity.ServiceFeatures.locationServicesEnabled()) {
			return 0;
		} else {
            if (myUpdater.isIsGpsFix())
				return 2;
			else
				return 1;
		}

	}

    /**
     * Called by the updater with each accepted fix; altitude is the smoothed height, and the speed
     * argument is not used here.
     */
    @Override
    public void updateLocation(Location loc, float distance, float speed, double altitude) {
        if (myUpdater != null) {
            mAlt = altitude;
            if (myUpdater.isRecording()) {
                // Distance and track points accumulate only while recording, so fixes that arrive
                // while paused only update the current altitude.
                mDistance += distance;
                // only count plausible climbs once the height buffer is filled
                if (mRingBufferFilled && mAlt - mPrevAlt > 0 && mAlt - mPrevAlt < 10)
                    mAsc += mAlt - mPrevAlt;
                // The previous height advances even when a rise is rejected, e.g. 100 to 115 m
                // adds nothing, and a following 115 to 118 m adds 3 m.
                mPrevAlt = mAlt;
                myLocations.add(loc);
            }
        }
    }

    /**
     * Background loop that refreshes the tour display and saves totals, and which owns the GPS
     * status listener, the location listener and the altitude smoothing state.
     */
    public class TourUpdater extends Thread {

        LocationUpdateInterface mInterface;
        private Location mLocation;
        private Location mPrevLocation;
        private long mLastLocationMillis;
        private boolean mIsGpsFix;
        private boolean mRecording;
        /**
         * Slots holding -1 are treated as empty, so a real height of exactly -1 is ignored when
         * averaging.
         */
        private double[] heightringbuffer = new double[SIZE_HRB];
        private int hrbCnt = 0;
        private int safeCnt = 0;
        private double mSmoothHeight;
        /**
         * Database ID of the track receiving the points; stays the same across pause and resume.
         */
        private long mTracksID = 0;
        private GpsStatus.Listener mGpsStatusListener;

        public static final int GPS_MODULE_NOT_ON = -1;
        public static final int GPS_TRACKING_STARTED = 1;

        /**
         * Stores the given manager in the outer field, seeds the current fix from the last known
         * location of the best fine-accuracy provider and passes it on with zero distance and
         * altitude.
         */
        public TourUpdater(LocationManager lm,
                                  LocationUpdateInterface locationUpdateInterface) {
            mInterface = locationUpdateInterface;
            mLocationManager = lm;

            Criteria criteria_fine = new Criteria();
            criteria_fine.setAccuracy(Criteria.ACCURACY_FINE);
            String provider = mLocationManager.getBestProvider(
                    criteria_fine, false);

            mLocationManager.getProviders(false);

            mLocation = mLocationManager.getLastKnownLocation(provider);
            mPrevLocation = mLocation;

            if (mLocation != null && mPrevLocation != null) {
                mInterface.updateLocation(mLocation, 0, 0, 0);
            }

            // Marks every buffer slot empty so smoothAltitude averages only real heights.
            for (int u = 0; u < SIZE_HRB; u++)
                heightringbuffer[u] = -1;

            // The listener is kept in a field so stopTour can unregister it.
            lm.addGpsStatusListener(mGpsStatusListener = new GpsStatus.Listener() {

                @Override
                public void onGpsStatusChanged(int event) {

                    switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            mIsGpsFix = true;
                            break;

                        case GpsStatus.GPS_EVENT_STARTED:
                            break;

                        case GpsStatus.GPS_EVENT_STOPPED:
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            if (mLocation != null) {

                                GpsStatus myGPS = mLocationManager
                                        .getGpsStatus(null);
                                Iterable<GpsSatellite> mySatellites = myGPS
                                        .getSatellites();

                                Iterator<GpsSatellite> myIterator = mySatellites
                                        .iterator();
                                int numSatellites = 0;
                                while (myIterator.hasNext()) {
                                    GpsSatellite tmp = myIterator
                                            .next();
                                    if (tmp.usedInFix())
                                        numSatellites++;
                                }
                                // A fix is reported only when at least three satellites were used
                                // in it.
                                mIsGpsFix = numSatellites > 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        public boolean isRecording() {
            return mRecording;
        }

        public void setRecording(boolean mRecording) {
            this.mRecording = mRecording;
        }

        public boolean isIsGpsFix() {
            return mIsGpsFix;
        }

        public void setmIsGpsFix(boolean mIsGpsFix) {
            this.mIsGpsFix = mIsGpsFix;
        }

        public long getTracksID() {
            return mTracksID;
        }

        /**
         * Removes any earlier listener registration first so resuming never registers the same
         * listener twice.
         */
        public int startRecording() {

            stopUpdating();
            setLocationUpdater(MIN_TIME, MIN_DIST); // Minimum time in ms,
            // distance in meters

            String providers = android.provider.Settings.Secure.getString(mActivity
                            .getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            providers.contains("gps");

            mRecording = true;

            // A new track row is inserted only on a fresh start; resuming from a pause keeps
            // writing to the existing track ID and clears the paused flag.
            if (!mTourPaused)
                mTracksID = mGpsTracksDatabaseHelper.insertNewTrack(
                        "notNamed", System.currentTimeMillis());
            else
                mTourPaused = false;

            return GPS_TRACKING_STARTED;
        }

        /**
         * Location callbacks are delivered on the looper of the calling thread; if the request
         * throws, the error is logged and no updates are registered.
         */
        public void setLocationUpdater(int minTime, int minDist) {

            Criteria criteria_fine = new Criteria();
            criteria_fine.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                mLocationManager.requestLocationUpdates(minTime, minDist,
                        criteria_fine, myLocationListener, Looper.myLooper());
            } catch (Exception e) {
                AL.e("Twion Tour Manager",
                        "No Location Provider found...");
                return;
            }

        }

        public void stopRecording() {
            stopUpdating();
            mRecording = false;
        }

        public void stopUpdating() {
            mLocationManager.removeUpdates(myLocationListener);
        }

        /**
         * The index wraps to 0 after slot 18 is written, so slot 19 keeps its -1 marker and at
         * most 19 heights are averaged.
         */
        public void addAltitude(double altitude) {

            heightringbuffer[hrbCnt++] = altitude;

            if (hrbCnt == SIZE_HRB - 1)
                hrbCnt = 0;
        }

        /**
         * Averages all non-empty slots; addAltitude always runs first, so the count is at least
         * one. With 19 slots filled the count equals length minus one, which marks the buffer as
         * full.
         */
        public double smoothAltitude() {
            double tmpAvg = 0;
            int cnt = 0;
            for (double i : heightringbuffer) {
                if (i != -1) {
                    tmpAvg += i;
                    cnt++;
                }
            }
            if (cnt == heightringbuffer.length - 1)
                mRingBufferFilled = true;

            return (tmpAvg / cnt);

        }

        /**
         * Runs at least once, then repeats every 200 ms until the tour is stopped; every fifth
         * pass, about once a second, the totals are stored.
         */
        @Override
        public void run() {
            do {
                try {
                    TwionMainActivity.getMainActivity().getDriveInfoFragment();
                    TwionMainActivity.getMainActivity().getTourMapFragment();
                    TwionMainActivity.getMainActivity().getTourDetailFragmentFragment();
                    TwionMainActivity.getMainActivity().getTourListFragment();
                    safeCnt++;

                    if (safeCnt >= 5) {
                        storeTour();
                        safeCnt = 0;
                    }
                } catch (Exception e) {
                    AL.e("twion",e.toString());
                }

                TwionMainActivity.getMainActivity().updateTourData();

                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (isTourStarted());

        }

        private LocationListener myLocationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {


                // The previous fix advances on every callback, including fixes dropped below.
                mPrevLocation = mLocation;
                mLocation = location;

                // Heights of exactly 0 are taken as missing and left out of the smoothing buffer;
                // the last smoothed height is passed on instead.
                if (mLocation.getAltitude() != 0) {
                    addAltitude(mLocation.getAltitude());
                    mSmoothHeight = smoothAltitude();

                }

                // Jumps of 100 m or more between consecutive fixes are neither counted nor stored,
                // though the next fix is still measured from the dropped one.
                if (mLocation != null && mPrevLocation != null
                        && mLocation.distanceTo(mPrevLocation) < 100) {
                    // The speed passed is the wheel-based current speed, not a GPS speed.
                    mInterface.updateLocation(mLocation,
                            mLocation.distanceTo(mPrevLocation),
                            (float) mCurrentSpeed, mSmoothHeight);

                    mLastLocationMillis = location.getTime();
                    mGpsTracksDatabaseHelper
                            .insertNewLocation(mTracksID, location);
                }            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };

    }

    /**
     * @return the myLocations
     */
    public ArrayList<Location> getMyLocations() {
        // Returns the internal list itself, so callers see points added later and resetValues
        // clearing it.
        return myLocations;
    }



    /**
     * Adds a time-based term, a climbing term from ascent, a wheel-distance term, and subtracts
     * the electric work derived from the battery drop. Example: t = 3600 s, weight factor 80,
     * ascent 50 m, 10000 wheel meters, capacities 80 to 70 and 80 to 72 percent give 160.03 + 9.38
     * + 1000 - 11.15 = about 1158.3.
     */
    private double calcCalories(double t) {
        double work_el = 0;

        // All four capacities must lie in 1 to 100, otherwise the electric term stays 0; end
        // capacities are only set by stopTour, so values stored during a running tour contain no
        // electric term.
        if (mCapaLeftTourStart > 0 && mCapaLeftTourStart <= 100
                && mCapaRightTourStart > 0 && mCapaRightTourStart <= 100
                && mCapaLeftTourEnd > 0 && mCapaLeftTourEnd <= 100
                && mCapaRightTourEnd > 0 && mCapaRightTourEnd <= 100)
            work_el = ((mCapaLeftTourStart - mCapaLeftTourEnd + mCapaRightTourStart - mCapaRightTourEnd)
                    / 100.0
                    * Q_MAX * U_NENN / 1000);

        // The stored user weight divided by ten and truncated to an integer.
        int weight = (int) (mySettings.getUserWeight()/ 10);

        return (MET * t * weight / 3.0
                + weight * 9.81 * mAsc
                / 1000 * KCAL_FACTOR + mDistanceWheels
                / 10.0 - KCAL_FACTOR * work_el);
    }

    public double getCalories(){
        // Track time is kept in milliseconds and converted to seconds here.
        return calcCalories(getTrackTime()/1000.0);
    }

    /**
     * Here the TourManager is set into tracking state.
     * Input mainly necessary to read start capacities and meters on tour start.
     */
    public synchronized void startTour(int capaLWStart, int capaRWStart,
                                       int oAMetersLW, int oAMetersRW) {
        // The meters are read first because they decide whether both wheels report distance; if
        // not, nothing else happens.
        this.saveStartMeters(oAMetersLW, oAMetersRW);

        if (mBothWheelsDistAvailable) {
            if (!isTourStarted()) {
                // reset all Tour values
                resetValues();
                this.saveStartCapas(capaLWStart, capaRWStart);

                // create and start new TourUpdater thread
                myUpdater = new TourUpdater(mLocationManager, this);
                if (!myUpdater.isAlive())
                    myUpdater.start();

                // set to state "TourStarted"
                mTourStarted = true;
                mTourPaused = false;
                myUpdater.startRecording();
                // Sets the height baseline so the first fix of the tour cannot count a climb from
                // zero.
                mPrevAlt = mAlt;
                mTimeMSTourPauseTotal = 0;
                mTimeMSTourStart = System.currentTimeMillis();
                mTourStarted = true;
            } else {
                if (isTourPaused()) {
                    myUpdater.startRecording();

                    mTimeMSTourPauseTotal += System.currentTimeMillis()
                            - mTimeMSTourPauseBegin;
                    // Wheel meters covered while paused are excluded only if plausible, below half
                    // the current odometer. Example: odometer 20000 and 19900 at pause adds 100;
                    // if no reading was taken before the pause the difference equals the odometer
                    // and is skipped.
                    if (mWheelMetersCurrent > 0
                            && mWheelMetersCurrent - mWheelMetersPauseBegin < mWheelMetersCurrent * 0.5)
                        mWheelMetersPauseTotal += mWheelMetersCurrent
                                - mWheelMetersPauseBegin;

                    mWheelMetersPauseBegin = 0;
                    mTimeMSTourPauseBegin = 0;
                    mTourPaused = false;
                }
            }
        }
    }

    /**
     * Here the TourManager is set out of the tracking state.
     * Necessary at least to read the current capacities.
     */
    public synchronized void stopTour(int capaLW, int capaRW) {

        // Books a pause still open at stop into the totals, here without the plausibility check
        // used on resume.
        if (isTourPaused()) {
            mTimeMSTourPauseTotal += System.currentTimeMillis()
                    - mTimeMSTourPauseBegin;
            mWheelMetersPauseTotal += mWheelMetersCurrent
                    - mWheelMetersPauseBegin;
            mTimeMSTourPauseBegin = 0;
            mTourPaused = false;
        }
        mTourStarted = false;
        mTourPaused = false;
        mCapaLeftTourEnd = capaLW;
        mCapaRightTourEnd = capaRW;
        // Requires that startTour created an updater, otherwise this throws.
        myUpdater.stopRecording();
        mLocationManager.removeGpsStatusListener(myUpdater.mGpsStatusListener);

        // Final track time is the elapsed time since start minus all paused time, after which the
        // pause total is cleared.
        mTrackTime = System.currentTimeMillis()
                - (mTimeMSTourStart + mTimeMSTourPauseTotal);
				mTimeMSTourPauseTotal= 0;

    }

    public synchronized void pauseTour() {
        // If no updater exists yet, the resulting NullPointerException is swallowed and no state
        // changes.
        try {
            // Pausing twice keeps the first pause start time and odometer reading.
            if (!this.isTourPaused()) {
                myUpdater.stopRecording();
                mTimeMSTourPauseBegin = System.currentTimeMillis();
                mWheelMetersPauseBegin = mWheelMetersCurrent;
                mTourPaused = true;
            }
        } catch (NullPointerException e) {
        }
    }

    public synchronized boolean isTourStarted() {
        return mTourStarted;
    }

    public synchronized boolean isTourPaused() {
        return mTourPaused;
    }

    public void saveStartCapas(int capaL, int capaR) {

        mCapaLeftTourStart = capaL;
        mCapaRightTourStart = capaR;
    }

    public void saveStartMeters(int mLW, int mRW) {
        // The larger of the two odometers is used; a tour can only start when both are above zero.
        mWheelMetersCurrent = Math.max(mLW, mRW);
        mBothWheelsDistAvailable= (mLW > 0 && mRW > 0);
    }

    /**
     * Called with each wheel data update; the availability flag and odometer are always refreshed,
     * while the totals change only while the tour is running and not paused.
     */
    public synchronized void updateWheelInfos(WheelData wheelData) {

        mBothWheelsDistAvailable= (wheelData.getOverallMeterLW() > 0 && wheelData.getOverallMeterRW() > 0);
        mWheelMetersCurrent = Math.max(wheelData.getOverallMeterLW(),
                wheelData.getOverallMeterRW());
        if (mWheelMetersCurrent < 0) {
            mWheelMetersCurrent = 0;
        }
        if (!isTourPaused() && isTourStarted()) {

            mTrackTime = System.currentTimeMillis()
                    - (mTimeMSTourStart + mTimeMSTourPauseTotal);
            double tmp = (wheelData.getCurrentSpeedLWWithFactor10() + wheelData.getCurrentSpeedRWWithFactor10());
            // Example: wheel values 153 and 167 sum to 320, 0.01 * 320 = 3.2 floors to 3, giving
            // 1.5.
            mCurrentSpeed = Math.floor(0.01*tmp)/2.0;
            if (mMaxSpeed < mCurrentSpeed)
                mMaxSpeed = mCurrentSpeed;

            // The start odometer is taken from the first positive reading after the tour starts,
            // since resetValues set it to zero.
            if (mWheelMetersTourStart == 0 && mWheelMetersCurrent > 0)
                mWheelMetersTourStart = mWheelMetersCurrent;

            mDistanceWheels = mWheelMetersCurrent
                    - (mWheelMetersTourStart + mWheelMetersPauseTotal);

            // Meters per second times 3.6; e.g. 1000 m in 300000 ms gives 12. With a track time of
            // 0 the double division yields infinity or NaN.
            mAvgSpeed = mDistanceWheels/(mTrackTime/1000.0)*3.6;
        }

    }

    /**
     * Names the track after its own ID and writes absolute values of the totals; it always returns
     * 1 and needs an existing updater.
     */
    public int storeTour() {
        mGpsTracksDatabaseHelper.updateTrackName(
                myUpdater.getTracksID(),
                Long.toString(myUpdater.getTracksID()));

        mGpsTracksDatabaseHelper.updateTrackParameters(
                myUpdater.getTracksID()
                , Math.abs(mDistanceWheels)
                , Math.abs(mTrackTime)
                , Math.abs(mAsc)
                , Math.abs(mMaxSpeed)
                , Math.abs(calcCalories(mTrackTime/1000.0))
        );

        return 1;

    }

    /**
     * Clears the totals in memory and then deletes every database entry of the current track ID.
     */
    public void delCurrentTrack(){
        resetValues();
        mGpsTracksDatabaseHelper.delAllEntriesByTrackID(myUpdater.mTracksID);
    }
}
