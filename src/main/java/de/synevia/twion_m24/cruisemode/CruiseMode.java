package de.synevia.twion_m24.cruisemode;

import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.MyTimer;
import de.synevia.twion_m24.helpers.MyTimerListener;
import de.synevia.twion_m24.helpers.Settings;

/**
 * Most driving state is static, so it is shared by every instance, not only the one from
 * getInstance.
 */
public class CruiseMode {
	
	public enum OperationMode {
		STANDARD,		// Normal operation for the wheels
		CRUISE,
		BLUEDRIVE
	}
	
	public static interface CruiseModeInterface {
		
	    /**
	     * Called when the modulation value of the speed has been changed
	     *
	     * @param remoteOn			True if the cruise speed is currently being held
	     * @param newSollSpeedLW	New modulation value of the left wheel speed
	     * @param newSollSpeedRW	New modulation value of the right wheel speed
	     */
	    public abstract void didUpdateCruiseModeSpeedValues(boolean remoteOn, byte newSollSpeedLW, byte newSollSpeedRW);	 
	}
	
	public static final int CRUISEMODE_HW_VERSION_LIMIT = 92;
	public static final int CRUISEMODE_MIN_SW_VERSION_NEW_HW = 64;
	public static final int CRUISEMODE_MIN_SW_VERSION_OLD_HW = 34;

	private static CruiseMode mInstance;
	
	private OperationMode mOperationMode;
	private CruiseModeInterface mCruiseModeInterface;
	private TwionMainActivity mActivity;
	private Settings mySettings;
	
	private boolean remoteOn;
	private boolean minSpeedSwitchOffTimerRunning;
	private boolean mUseSensorInitValue;
	
	private static short maxSpeedLW = 0;
	private static short maxSpeedRW = 0;
	private static short speedAfterLastPushRimAcc;
	
	private static long catchPeakSpeedTimerStarted;
	
	private static int sensorLW = 0;
	private static int sensorRW = 0;
	
	private static byte directionLW = 0;
	private static byte directionRW = 0;
	
	private static short istSpeedRW = 0;
	private static short istSpeedLW = 0;
	
	private static boolean rimPushed = false;
	private static boolean turnLeft = false;
	private static boolean turnRight = false;
	
	private static MyTimer pushrimAccTimer = null;
	
	private int allowedMaxSpeed;
	private byte sollSpeedLW;
	private byte sollSpeedRW;
	
	/**
	 * Neutral command byte. Left commands go below it and right commands above it. Values above
	 * 127 wrap to negative Java bytes, so 254 becomes -2.
	 */
	private static final byte ZERO_RPM = (byte) 127;
	private static final short TWION_MIN_SPEED = (short) 10;
	private static final short MAX_POS_SPEED = (short) 100;
	private static final int ACC_SENSOR_VAL_LO_SPEED = 75;			// Sensor offset for acceleration below speed 30
	private static final int ACC_SENSOR_VAL_MID_SPEED = 50;			// Sensor offset for acceleration below speed 60
	private static final int ACC_SENSOR_VAL_HI_SPEED = 25;			// Sensor offset for acceleration at higher speeds
	
	private static final int DEFAULT_ACC_SENSOR_THRES = 75;
	private static final int DEFAULT_BRAKE_SENSOR_THRES = 85;
	private static final int DEFAULT_RIM_ZERO_VALUE = 512;
	private static final int DEFAULT_RIM_TOLERANCE_VALUE = 15;
	private static final int DEFAULT_TURN_ASSIST_INTENSITY = 5;
	
	private static final int DEFAULT_ROLL_OUT_TIME = 500;			// Roll out time in ms	
	private static final int DEFAULT_OFF_DELAY_TIME = 1115;			// Off-Delay in ms
	
	private static final long MAX_PUSH_RIM_ACC_TS_DIFF = 1000L;		// Max time difference in ms between two push rim accelerations
	private static final long MAX_PUSH_RIM_ACC_TS_AGE = 1000L;		// Max allowed age in ms of the last push rim acceleration
	
	public CruiseMode() {
		mOperationMode = OperationMode.STANDARD;
		remoteOn = false;
		minSpeedSwitchOffTimerRunning = false;
		// The speed limit is this value times 10 in wheel speed units, so 3 allows 30.
		allowedMaxSpeed = 3;
		mUseSensorInitValue = false;
	}
	
	public static CruiseMode getInstance() {
		if (mInstance == null)
			mInstance = new CruiseMode();
		return mInstance;
	}
	
	public void setCruiseModeInterface (CruiseModeInterface theInterface) {
		mCruiseModeInterface = theInterface;
		mActivity = TwionMainActivity.getMainActivity();
		mySettings = Settings.getInstance(mActivity);
	}
	
	public boolean isRemoteOn() {
		return remoteOn;
	}

	public void setRemoteOn(boolean remoteOn) {
		this.remoteOn = remoteOn;
	}
	
	private void handleWheelInformation() {
		
		// ---------------------------------------------------------------------------------------
		// 1.) Check if conditions for cruise mode are met:
		//	   -> Evaluate current charge status
		//	   -> Is the Twion in error state
				
		// Check charge status; Percentage at or below 20%
		if (mActivity.getCurrentMinSOC() <= 20) {
			mActivity.batteryTooLowForCruiseMode();
		}
		// Check charge status; Percentage at or below the configured minimum capacity
		else if (mActivity.getCurrentMinSOC() <= mySettings.getMinCapacity()) {
			mActivity.batteryTooLowForCruiseMode();
		}
		// Check if any error flag is set for the left or right wheel
		else if (M24.getInstance(mActivity).getWheelData().getNewErrorFlagLW() == true || M24.getInstance(mActivity).getWheelData().getNewErrorFlagRW() == true) {	
			setOperationMode(OperationMode.STANDARD);
		}
		else {
			
			// ---------------------------------------------------------------------------------------
			// 2.) Check if the sensors give accelerating values
			//		The required sensor deflection from DEFAULT_RIM_ZERO_VALUE depends on current speed
			//		-> LOW:	  Deflection more than 75
			//		-> MID:	  Deflection more than 50
			//		-> HIGH:  Deflection more than 25			
			
			boolean acceleratingLeftWheel = false;
			boolean acceleratingRightWheel = false;
			
			if (istSpeedLW < 30) {
				// Forward push shows as a left sensor below and a right sensor above 512. At speed
				// 20 the left sensor must be below 437, at 45 below 462, and from 60 below 487. A
				// zero on either sensor, as left by setOperationMode, blocks detection.
				if (sensorLW != 0 && sensorRW != 0 && sensorLW < (DEFAULT_RIM_ZERO_VALUE - ACC_SENSOR_VAL_LO_SPEED))
					acceleratingLeftWheel = true;
			}
			else if (istSpeedLW < 60) {
				if (sensorLW != 0 && sensorRW != 0 && sensorLW < (DEFAULT_RIM_ZERO_VALUE - ACC_SENSOR_VAL_MID_SPEED))
					acceleratingLeftWheel = true;
			}
			else {
				if (sensorLW != 0 && sensorRW != 0 && sensorLW < (DEFAULT_RIM_ZERO_VALUE - ACC_SENSOR_VAL_HI_SPEED))
					acceleratingLeftWheel = true;
			}
			if (istSpeedRW < 30) {
				if (sensorLW != 0 && sensorRW != 0 && sensorRW > (DEFAULT_RIM_ZERO_VALUE + ACC_SENSOR_VAL_LO_SPEED))
					acceleratingRightWheel = true;
			}
			else if (istSpeedRW < 60) {
				if (sensorLW != 0 && sensorRW != 0 && sensorRW > (DEFAULT_RIM_ZERO_VALUE + ACC_SENSOR_VAL_MID_SPEED))
					acceleratingRightWheel = true;
			}
			else {
				if (sensorLW != 0 && sensorRW != 0 && sensorRW > (DEFAULT_RIM_ZERO_VALUE + ACC_SENSOR_VAL_HI_SPEED))
					acceleratingRightWheel = true;
			}	
			boolean accelerating = (acceleratingLeftWheel || acceleratingRightWheel);
			
			// User is accelerating the Twion
			if (accelerating) {
				// Handle push rim acceleration; Updates maxSpeedLW and RW
				handlePushRimAcceleration();
			}
			else {
				// ---------------------------------------------------------------------------------------
				// 3.) Check for stopping/slow down/turning criteria
				
				// Check if brakes have been activated
				if (checkIfBraking()) {
					// Function for handling brake has been called
				}
				// Check if speed is below/at the support limit
				else if (isBelowSupLimit()) {
					// Function for handling speed below/at support limit has been called
				}
				else {
					checkIfBrakingOnlyLeftWheel();
					checkIfBrakingOnlyRightWheel();
				}
			}
		}
	}
	
	/**
	 * Each push restarts the 500 ms roll-out window. The polling timer is created once and lives
	 * until setOperationMode leaves CRUISE.
	 */
	private void handlePushRimAcceleration() {
		catchPeakSpeedTimerStarted = System.currentTimeMillis();
		rimPushed = true;
		remoteOn = false;
		
		if (pushrimAccTimer == null) {
			// Track the peak wheel speed after a push in regular intervals and take it over as cruise speed after the roll out time
			pushrimAccTimer = new MyTimer(50, true, new MyTimerListener() {
				
				@Override
				public void timerExceeded() {
					// Forward travel is left direction bit 0 with right direction bit 1. Inside
					// the window the peak speed is recorded, capped at allowedMaxSpeed * 10.
					if (rimPushed && directionLW != 1 && directionRW == 1 && (System.currentTimeMillis() - catchPeakSpeedTimerStarted) < DEFAULT_ROLL_OUT_TIME) {
						speedAfterLastPushRimAcc = (short) Math.max(speedAfterLastPushRimAcc, (short) Math.max(istSpeedLW, istSpeedRW));
						speedAfterLastPushRimAcc = (short) Math.min(speedAfterLastPushRimAcc, allowedMaxSpeed * 10);
					}
					// After the window, the peak becomes the target for both wheels and remoteOn
					// is set. The checkIfBraking and isBelowSupLimit calls here can reset state or
					// start the off-delay timer.
					if (!checkIfBraking() && !isBelowSupLimit() && !remoteOn && rimPushed && directionLW != 1 && directionRW == 1 && (System.currentTimeMillis() - catchPeakSpeedTimerStarted) > DEFAULT_ROLL_OUT_TIME) {
						speedAfterLastPushRimAcc = (short) Math.min(speedAfterLastPushRimAcc, allowedMaxSpeed * 10);
						maxSpeedRW = speedAfterLastPushRimAcc;
						maxSpeedLW = speedAfterLastPushRimAcc;
						remoteOn = true;
						rimPushed = false;
					}
				}
			});
			pushrimAccTimer.start();
		}
	}
	
	private boolean checkIfBraking() {
		
		// Both rims braked means left sensor above 597 and right sensor below 427 while moving
		// forward. Returning true also clears all cruise values.
		if (directionLW != 1 && sensorLW > (DEFAULT_RIM_ZERO_VALUE + DEFAULT_BRAKE_SENSOR_THRES) && directionRW == 1 && sensorRW < (DEFAULT_RIM_ZERO_VALUE - DEFAULT_BRAKE_SENSOR_THRES)) {
			// Handle stopping
			resetAllValues();
			return true;			
		}
		else
			return false;
	}
	
	/**
	 * Only the left rim past the brake threshold: the turn-assist flag is set. It is recomputed on
	 * every pass.
	 */
	private void checkIfBrakingOnlyLeftWheel() {
		if (directionLW != 1 && sensorLW > (DEFAULT_RIM_ZERO_VALUE + DEFAULT_BRAKE_SENSOR_THRES) && directionRW == 1 && sensorRW >= (DEFAULT_RIM_ZERO_VALUE - DEFAULT_BRAKE_SENSOR_THRES))
			turnLeft = true;
		else
			turnLeft = false;
	}
	
	private void checkIfBrakingOnlyRightWheel() {
		if (directionLW != 1 && sensorLW <= (DEFAULT_RIM_ZERO_VALUE + DEFAULT_BRAKE_SENSOR_THRES) && directionRW == 1 && sensorRW < (DEFAULT_RIM_ZERO_VALUE - DEFAULT_BRAKE_SENSOR_THRES))
			turnRight = true;
		else
			turnRight = false;
	}
	
	/**
	 * Uses the average of both wheel speeds, so 15 and 4 average to 9 and count as below 10.
	 */
	private boolean isBelowSupLimit() {
		boolean belowSupLimit = false;
		
		if (((istSpeedLW + istSpeedRW) / 2) < TWION_MIN_SPEED)
			belowSupLimit = true;
		else
			belowSupLimit = false;
		
		if (belowSupLimit) {
			if (remoteOn) {
				// Handle speed below min threshold while Twion is in cruise mode
				if (minSpeedSwitchOffTimerRunning == false) {
					minSpeedSwitchOffTimerRunning = true;
					MyTimer cruiseModeOffTimerBelowMinSpeed = new MyTimer(DEFAULT_OFF_DELAY_TIME, false, new MyTimerListener() {
						
						@Override
						public void timerExceeded() {
							minSpeedSwitchOffTimerRunning = false;
							handleSpeedBelowMinThres();
						}
					});
					cruiseModeOffTimerBelowMinSpeed.start();
				}
			}
			else {
				// Handle speed below min threshold while Twion is NOT in cruise mode
				handleSpeedBelowMinThres();
			}
		}
		
		return belowSupLimit;
	}
	
	private void handleSpeedBelowMinThres() {
		// If the minimum cruise speed is not met or both wheels should be stopped - user has paused -> disable cruise mode
		remoteOn = false;
		rimPushed = false;
		catchPeakSpeedTimerStarted = System.currentTimeMillis();
		
		// The right wheel check runs last, so its speed wins when both wheels are below 10.
		if (istSpeedLW < TWION_MIN_SPEED) {
			maxSpeedRW = istSpeedLW;
			maxSpeedLW = istSpeedLW;
			speedAfterLastPushRimAcc = istSpeedLW;
		}
		if (istSpeedRW < TWION_MIN_SPEED) {
			maxSpeedRW = istSpeedRW;
			maxSpeedLW = istSpeedRW;
			speedAfterLastPushRimAcc = istSpeedRW;
		}
	}
	
	private void resetAllValues() {
		remoteOn = false;
		maxSpeedRW = 0;
		maxSpeedLW = 0;
		speedAfterLastPushRimAcc = 0;
		catchPeakSpeedTimerStarted = System.currentTimeMillis();
		rimPushed = false;
	}
	
	public void updateLeftWheelValues(short newIstSpeedLW, int newSensorLW) {
		sensorLW = newSensorLW;
		// Bit 15 is the direction and the low 15 bits the speed, so 0x8032 gives direction 1 and
		// speed 50.
		directionLW = (byte) ((newIstSpeedLW & 0x8000) >> 15);
		istSpeedLW = (short) (newIstSpeedLW & 0x7FFF);
	}
	
	public void updateRightWheelValues(short newIstSpeedRW, int newSensorRW) {
		sensorRW = newSensorRW;
		directionRW = (byte) ((newIstSpeedRW & 0x8000) >> 15);
		istSpeedRW = (short) (newIstSpeedRW & 0x7FFF);
	}
	
	public void doCruiseAlgorithm() {
		
		if (getOperationMode() == OperationMode.CRUISE) {
			// Cruise mode is activated
			
			// Handle wheel information
			handleWheelInformation();
			// remoteOn is now set/reset
			
			// Create left and right wheel modulation intermediate values
			int tmpSollSpeedLW = maxSpeedLW + (maxSpeedLW - istSpeedLW);
			int tmpSollSpeedRW = maxSpeedRW + (maxSpeedRW - istSpeedRW);
			
			// These variables contain the modulation change for only the faster rotating wheel while turning
			
			int vChangeForTurn = 0;
			
			if (turnLeft) {
				// Integer division. A braked left sensor of 612 gives -20, lowering the left
				// target and raising the right. A right sensor of 412 gives +20.
				vChangeForTurn = (DEFAULT_RIM_ZERO_VALUE - sensorLW) / DEFAULT_TURN_ASSIST_INTENSITY;
			}
			else if (turnRight) {
				vChangeForTurn = (DEFAULT_RIM_ZERO_VALUE - sensorRW) / DEFAULT_TURN_ASSIST_INTENSITY;
			}
			
			// Check if one of both wheels is currently braked, so the Twion has to turn
			if (turnLeft || turnRight) {
				
				// -> Scale the turn intensity change by current driving speed to generate correct modulation value
				if (maxSpeedLW < 30)
					vChangeForTurn /= 3;
				else if (maxSpeedLW < 60)
					vChangeForTurn /= 2;

				tmpSollSpeedLW += vChangeForTurn;
				tmpSollSpeedRW -= vChangeForTurn;
			}
			
			// ---------------------------------------------------------------------------------
			// Gather values to send for individual wheels as "intermediate" double values
			// Create scaling factors for converting to 0 to 127 value
			double newModulationValLW = (tmpSollSpeedLW / (double) MAX_POS_SPEED);
			double newModulationValRW = (tmpSollSpeedRW / (double) MAX_POS_SPEED);
			newModulationValLW *= ZERO_RPM;
			if (newModulationValLW > ZERO_RPM) {
				newModulationValLW = ZERO_RPM;
			}
			if (newModulationValLW < 0) {
				newModulationValLW = 0;
			}
			newModulationValRW *= ZERO_RPM;
			if (newModulationValRW > ZERO_RPM) {
				newModulationValRW = ZERO_RPM;
			}
			if (newModulationValRW < 0) {
				newModulationValRW = 0;
			}
			// Reset values when backpedaling
			if (directionLW == 1) {
				newModulationValLW = 0;
				resetAllValues();
			}
			if (directionRW != 1) {
				newModulationValRW = 0;
				resetAllValues();
			}
			
			// Assign values to send
			sollSpeedLW = (byte) (ZERO_RPM - newModulationValLW);
			sollSpeedRW = (byte) (ZERO_RPM + newModulationValRW);
			if (minSpeedSwitchOffTimerRunning) {
				sollSpeedLW = ZERO_RPM;
				sollSpeedRW = ZERO_RPM;
			}
			
			// Check for maximum allowed speed
			if (istSpeedLW > (allowedMaxSpeed * 10) || istSpeedRW > (allowedMaxSpeed * 10))
				resetAllValues();

		}
		else {
			// Cruise mode is deactivated
			remoteOn = false;
			sollSpeedLW = ZERO_RPM;
			sollSpeedRW = ZERO_RPM;
		}
		// Forward modulated values to the registered interface
		mCruiseModeInterface.didUpdateCruiseModeSpeedValues(remoteOn, sollSpeedLW, sollSpeedRW);
	}

	public OperationMode getOperationMode() {
		return mOperationMode;
	}

	public void setOperationMode(OperationMode mOperationMode) {
		this.mOperationMode = mOperationMode;
		
		// Only leaving CRUISE clears state. Setting CRUISE again keeps existing values.
		if (this.mOperationMode != OperationMode.CRUISE) {
			// Reset all important values
			maxSpeedLW = 0;
			maxSpeedRW = 0;
			speedAfterLastPushRimAcc = 0;
			sensorLW = 0;
			sensorRW = 0;
			directionLW = 0;
			directionRW = 0;
			istSpeedRW = 0;
			istSpeedLW = 0;
			remoteOn = false;
			minSpeedSwitchOffTimerRunning = false;
			rimPushed = false;
			turnLeft = false;
			turnRight = false;
			if (pushrimAccTimer != null) {
				pushrimAccTimer.stopTimer();
				pushrimAccTimer = null;
			}
		}
	}

	public int getAllowedMaxSpeed() {
		return allowedMaxSpeed;
	}

	public void setAllowedMaxSpeed(int allowedMaxSpeed) {
		this.allowedMaxSpeed = allowedMaxSpeed;
	}
	
	public boolean useSensorInitValue() {
		return mUseSensorInitValue;
	}
}
