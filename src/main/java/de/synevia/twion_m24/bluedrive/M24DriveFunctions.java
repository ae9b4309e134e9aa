package de.synevia.twion_m24.bluedrive;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import de.synevia.log.AL;
import de.synevia.twion_m24.bluetooth.BTMessageCentralService;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.joystick.Joystick;

/**
 * Turns joystick and accelerometer input into signed left and right wheel speeds around zero and
 * sends them to the service. mControlType decides which input sets speed and which sets steering.
 */
public class M24DriveFunctions {

	public static final int FREQUENCY_IN_MS = 100; // 10 per Second
	public static final int MAX_ORIENTATION_RADIUS = 50; // maximum orientation

	private boolean mDCStarted = false;
	private boolean speed2zero = false;

	protected int mControlType = 1;
	private BlueDriveActivity mBlueDriveActivity;
	private BTMessageCentralService mService;

	private Joystick mJoystick;
	private SensorManager mSensorManager;
	private MySensorEventListener mSensorEventListener;

	// control types
	public static final int CONTROL_MOTION = 0;
	public static final int CONTROL_FULL_JOYSTICK = 1;
	public static final int CONTROL_TURN_ORIENTATION = 2;
	public static final int CONTROL_TURN_JOYSTICK = 3;

	public static final double HALFPI = Math.PI / 2;

	// variables to handle the positive value range of the joystick / Motion
	// sensor
	// range
	protected int mMaxJoystickRadius;
	private double mFactor; // multiplicator for wheel speed

	private float mXJoystick, mYJoystick; // cartesian coordinates of joystick
	private float mYOrientation, mXOrientation; // cartesian coordinates of
												// orientation
	private double mSpeedFactor = 0;

	private float mForwardBackward = 0;
	private float mRightWheelPreSpeed = 0;
	private float mLeftWheelPreSpeed = 0;
	private float mRightWheelSpeed = 0;
	private float mLeftWheelSpeed = 0;
	private double mPowerAdjust = 0.2f;

	private boolean mSync = false;
	private int mSpeedOfWheelToSync = 0;
	private short mLastModulation = 0;

	/**
	 * No switch and no listener registration in this class handles these two types. They fall to
	 * the default branches and register no listener.
	 */
	public static final int CONTROL_TANK = 4;
	public final static int CONTROL_SPEECH = 5;
	public final static int JOYSTICK_STEER_FACTOR = 5;
	public final static int ORIENTATION_STEER_FACTOR = 5;
	private float mPlusMinusAccelerateAdjust = new Float(0.5);

	private boolean mTeachInPlaying = false;

	private boolean mAuto = false;
	private boolean mOneWheelAutoPlayRight = false, mOneWheelAutoPlayLeft = false;

	private int mSpeed = 127;

	private boolean mRunEndless = false;
	private boolean mDanceMode = false;

	private M24 mEM24;

	public M24DriveFunctions(BTMessageCentralService service, BlueDriveActivity blueDriveActivity, M24 EM24, Joystick joystick, SensorManager sensorManager) {
		mBlueDriveActivity = blueDriveActivity;
		mJoystick = joystick;
		mSensorManager = sensorManager;
		mEM24 = EM24;
		mSensorEventListener = new MySensorEventListener(this);
		mMaxJoystickRadius = mJoystick.getMaxRadius();
		// maps a quarter turn (HALFPI) to the full pre speed range of 255
		mFactor = 162.33804195373324;

		mService = service;	
	}

	/******************************************************************************************************************
	 * start and pause inputs
	 ******************************************************************************************************************/

	/** enable controlling via external device (phone movement, joystick etc). */
	public void startDeviceControl() {
		// A stop is forced and sent first, so both bytes are 127. Speeds stay zero until
		// setSpeedToZero(false) is called. mDCStarted makes listeners get hooked only once until
		// pauseDeviceControl clears it.
		setSpeedToZero(true);
		saveSpeed();
		if (!mDCStarted) {
			mDCStarted = true;
			registerListener();
			startToSend();
		}
	}

	/** switches the service to remote mode. */
	private void startToSend() {
		stopRemoteControl();
		// Re-read so that speed factors use the current joystick size.
		mMaxJoystickRadius = mJoystick.getMaxRadius();
		mService.setRemote(true);
	}

	/** pause controlling via external device (phone movement, joystick etc), but does not stop device. */
	public void pauseDeviceControl() {
		// No stop is sent here; the zero override only applies from the next saveSpeed call.
		// Remote mode stays on.
		mDCStarted = false;
		unregisterListener();
		setSpeedToZero(true);
	}

	// this sets the remote flag in BTMessageCentralService to false
	public void stopRemoteControl() {
		mService.setRemote(false);
	}

	/**
	 * we got new message from receiver (Joystick)
	 * @param x value for x position
	 * @param y value for y position
	 */
	protected void handleJoystickData(float x, float y) {
		mBlueDriveActivity.setTouchTimeNow();
		mXJoystick = x;
		mYJoystick = y;

		// Each mode takes only some axes from the joystick. CONTROL_TURN_ORIENTATION sets
		// forward/backward here, before steering is computed, because calcSpeed reads
		// mForwardBackward. CONTROL_TURN_JOYSTICK steers with the mForwardBackward last set by the
		// sensor.
		switch (mControlType) {
		case CONTROL_MOTION:
			break;
		case CONTROL_FULL_JOYSTICK:
			// Turn must run before acceleration, because calcTurn writes the wheel speeds that
			// calcAcceleration scales.
			calcJoystickTurn();
			calcJoystickAcceleration();
			break;
		case CONTROL_TURN_ORIENTATION:
			calcJoystickForwardBackward();
			calcOrientationLeftRight();
			break;
		case CONTROL_TURN_JOYSTICK:
			calcJoystickLeftRight();
			break;
		default:
			break;
		}
		// This also sends in modes that ignore the joystick, which repeats the last speeds.
		saveSpeed();
	}

	private void handleSimulatedJoystickData(float x, float y) {
		calcJoystickTurn();
		calcJoystickAcceleration();
		saveSpeed();
	}

	
	/**
	 * we got new message from receiver (Orientation sensor)
	 * @param event the sensor event with the orientation values
	 */
	public void handleOrientationData(SensorEvent event) {
		mBlueDriveActivity.setTouchTimeNow();
		float[] v = event.values; // 0: left right, 1: up down

		// orientation
		mXOrientation = -v[1];
		mYOrientation = v[2];

		switch (mControlType) {
		case CONTROL_FULL_JOYSTICK:
			break;
		case CONTROL_MOTION:
			calcOrientationTurn();
			calcOrientationAcceleration();
			break;
		// Only steering is recomputed here; forward/backward keeps the value the joystick last
		// set.
		case CONTROL_TURN_ORIENTATION:
			calcOrientationLeftRight();
			break;
		case CONTROL_TURN_JOYSTICK:
			calcOrientationForwardBackward();
			calcJoystickLeftRight();
			break;
		default:
			break;
		}

		saveSpeed();
	}

	protected void handleAccelerationData(SensorEvent event) {
		mBlueDriveActivity.setTouchTimeNow();
		// Android accelerometer values are in m/s². The factor 10 maps gravity (about 9.81) to
		// about 98, so readings from 5 m/s² upward reach MAX_ORIENTATION_RADIUS and saturate.
		float[] v = event.values; // 0: left right, 1: up down, 2: forward backward

		// acceleration
		mYOrientation = v[0] * 10.0f;
		mXOrientation = v[1] * 10.0f;

		switch (mControlType) {
		case CONTROL_FULL_JOYSTICK:
			break;
		case CONTROL_MOTION:
			calcOrientationTurn();
			calcOrientationAcceleration();
			break;
		case CONTROL_TURN_ORIENTATION:
			calcOrientationLeftRight();
			break;
		case CONTROL_TURN_JOYSTICK:
			calcOrientationForwardBackward();
			calcJoystickLeftRight();
			break;
		default:
			break;
		}

		saveSpeed();
	}

	/******************************************************************************************************************
	 * calculate speed values from input (joystick movement only)
	 ******************************************************************************************************************/

	/**
	 * calculate acceleration of the wheel speeds from mXJoystick and mYJoystick. 
	 * Joystick radius has to be positive
	 */
	private void calcJoystickAcceleration() {
		double radius;
		// Distance from centre relative to mMaxJoystickRadius. Beyond the radius the factor
		// exceeds 1, and calcAcceleration's clamp limits the result.
		radius = Math.hypot(mXJoystick, mYJoystick);

		// calculate speed factor
		mSpeedFactor = radius / mMaxJoystickRadius;
		calcAcceleration();
	}

	private void calcOrientationAcceleration() {
		double r = Math.hypot(mXOrientation, mYOrientation);
		// Capped so the factor stays within 0..1; for example, r = 25 gives 0.5.
		if (r > MAX_ORIENTATION_RADIUS) {
			mSpeedFactor = 1;
		} else {
			mSpeedFactor = r / MAX_ORIENTATION_RADIUS;
		}
		calcAcceleration();
	}

	/**
	 * calculate acceleration difference between wheels. Side effects: 
	 * wheel speeds need to be calculated yet
	 */
	private void calcAcceleration() {
		// Truncation to int happens before mPowerAdjust is applied, so results are not whole. For
		// example, factor 1, speed 127 and power 0.2 give 25.4. The clamp also lifts -128 from
		// calcTurn to -127.
		mLeftWheelSpeed = (float) ((int)(mSpeedFactor * mLeftWheelSpeed) * mPowerAdjust);
		mRightWheelSpeed = (float) ((int)(mSpeedFactor * mRightWheelSpeed) * mPowerAdjust);
		if (mLeftWheelSpeed > 127) {
			mLeftWheelSpeed = 127;
		} else if (mLeftWheelSpeed < -127) {
			mLeftWheelSpeed = -127;
		}
		
		if (mRightWheelSpeed > 127) {
			mRightWheelSpeed = 127;
		} else if (mRightWheelSpeed < -127) {
			mRightWheelSpeed = -127;
		}
	}

	/******************************************************************************************************************
	 * calculate speed values from input (turn movements only)
	 ******************************************************************************************************************/

	private void calcJoystickTurn() {
		double alpha;
		// A centred joystick (0, 0) gives alpha 0, which calcTurn reads as a hard right turn. The
		// zero speed factor from calcJoystickAcceleration then stops both wheels.
		alpha = Math.atan2(mYJoystick, mXJoystick);
		calcTurn(alpha);
	}

	private void calcOrientationTurn() {
		double alpha;
		alpha = Math.atan2(mYOrientation, mXOrientation);
		calcTurn(alpha);
	}

	/**
	 * alpha is an atan2 angle in -π..π. Each quadrant fixes one wheel's pre speed at 0 or 255 and
	 * scales the other linearly with the angle. For example, alpha = -π/4 gives right (int)(162.34
	 * × 0.785) = 127 and left 255, so after the shift right is -1 and left is 127.
	 */
	private void calcTurn(double alpha) {
		if (alpha <= 0 && alpha >= -HALFPI) {
			// turn right
			mRightWheelPreSpeed = (int) (mFactor * -alpha);
			mLeftWheelPreSpeed = (255);
		} else if (alpha >= HALFPI && alpha <= Math.PI) {
			// turn sharp right
			mRightWheelPreSpeed = (int) (mFactor * (alpha - HALFPI));
			mLeftWheelPreSpeed = (0);
		} else if (alpha >= -Math.PI && alpha < -HALFPI) {
			// turn sharp left
			// alpha is negative but has to be processed as positive value
			mLeftWheelPreSpeed = (int) Math.abs(mFactor * (alpha + Math.PI));
			mRightWheelPreSpeed = (255);
		} else if (alpha > 0 && alpha < HALFPI) {
			// turn left
			mLeftWheelPreSpeed = (int) (mFactor * -(alpha - HALFPI));
			mRightWheelPreSpeed = (0);
		}
		if (mRightWheelPreSpeed > 255) {
			mRightWheelPreSpeed = 255;
		}
		if (mLeftWheelPreSpeed > 255) {
			mLeftWheelPreSpeed = 255;
		}
		// Pre speeds 0..255 become -128..127.
		mRightWheelSpeed = mRightWheelPreSpeed - 128;
		mLeftWheelSpeed = mLeftWheelPreSpeed - 128;
	}

	/******************************************************************************************************************
	 *calculate speed values from input (joystick up down only)
	 ******************************************************************************************************************/

	/**
	 * calculates the forward/backward speed from the joysticks up/down position.
	 */
	private void calcJoystickForwardBackward() {
		// The sign flips, so a negative y gives positive forward speed; y = -mMaxJoystickRadius
		// gives 127.
		mForwardBackward = -127 * (mYJoystick / mMaxJoystickRadius);
	}

	private void calcOrientationForwardBackward() {
		// The tilt is capped to ±50 first, so the result stays within ±127.
		mForwardBackward = -127 * (orientationValueMaxRangeProof(mYOrientation)
				/ MAX_ORIENTATION_RADIUS);
	}

	/******************************************************************************************************************
	 * calculate speed values from input (left right only)
	 ******************************************************************************************************************/

	/**
	 * calculate acceleration differences between wheels when joysticks right/left position only is known (when in
	 * CONTROL_TURN_JOYSTICK mode). mForwardBackward has to be set for correct save mode
	 */
	private void calcJoystickLeftRight() {
		// |x| up to 1 is a dead zone in which both wheels run straight at mForwardBackward.
		if(mXJoystick > 1) {
			calcSpeed(mXJoystick * JOYSTICK_STEER_FACTOR);
		} else if(mXJoystick < -1) {
			calcSpeed(mXJoystick * JOYSTICK_STEER_FACTOR);
		} else {
			mRightWheelSpeed = mForwardBackward;
			mLeftWheelSpeed = mForwardBackward;
		}
	}

	/**
	 * calculate acceleration differences between wheels when device orientations right/left position only is known.
	 * mForwardBackward has to be set for correct save mode
	 */
	private void calcOrientationLeftRight() {
		float tiltLeftRight;

		tiltLeftRight = orientationValueMaxRangeProof(mXOrientation);
		// Same ±1 dead zone as the joystick, applied to the capped tilt.
		if(tiltLeftRight > 1) {
			calcSpeed(tiltLeftRight * ORIENTATION_STEER_FACTOR);
		} else if(tiltLeftRight < -1) {
			calcSpeed(tiltLeftRight * ORIENTATION_STEER_FACTOR);
		} else {
			mRightWheelSpeed = mForwardBackward;
			mLeftWheelSpeed = mForwardBackward;
		}
	}

	
	/**
	 * Above 10 forward, a positive factor slows the right wheel and a negative one slows the left.
	 * The slowed wheel stops at 0 but never reverses. Below -10 this is mirrored and capped at 0
	 * from below. For example, forward 100 with joystick x 30 gives factor 150 and right -50,
	 * which is held at 0. Between -10 and 10 the wheels turn in opposite directions, and joystick
	 * x at mMaxJoystickRadius gives left 127, right -127.
	 */
	private void calcSpeed(float wheelSpeedFactor) {
		mLeftWheelSpeed = mForwardBackward;
		mRightWheelSpeed = mForwardBackward;
		
		if(mForwardBackward > 10) {
			if(wheelSpeedFactor > 0) {
				mRightWheelSpeed = mForwardBackward - wheelSpeedFactor;
				if(mRightWheelSpeed < 0) {
					mRightWheelSpeed = 0;
				}
			} else {
				mLeftWheelSpeed = mForwardBackward + wheelSpeedFactor;
				if(mLeftWheelSpeed < 0) {
					mLeftWheelSpeed = 0;
				}
			}
		} else if(mForwardBackward < -10) {
			if(wheelSpeedFactor < 0) {
				mRightWheelSpeed = mForwardBackward - wheelSpeedFactor;
				if(mRightWheelSpeed > 0) {
					mRightWheelSpeed = 0;
				}
			} else {
				mLeftWheelSpeed = mForwardBackward + wheelSpeedFactor;
				if(mLeftWheelSpeed > 0) {
					mLeftWheelSpeed = 0;
				}
			}
		} else {
			// for standing still
			if(mControlType == CONTROL_TURN_JOYSTICK) {
				//joystick
				mLeftWheelSpeed = mXJoystick / mMaxJoystickRadius * 127;
				mRightWheelSpeed = -mXJoystick / mMaxJoystickRadius * 127;
			} else {
				//orientation	
				if (mXOrientation > MAX_ORIENTATION_RADIUS){
					mLeftWheelSpeed = 127;
					mRightWheelSpeed = -127;
				} else if (mXOrientation < -MAX_ORIENTATION_RADIUS){
					mLeftWheelSpeed = -127;
					mRightWheelSpeed = 127;
				} else {
					mLeftWheelSpeed = 127 * (mXOrientation / MAX_ORIENTATION_RADIUS);
					mRightWheelSpeed = -127 * (mXOrientation / MAX_ORIENTATION_RADIUS);
				}
			}
		}
	}

	private float orientationValueMaxRangeProof(float orientationValue) {
		if (orientationValue > MAX_ORIENTATION_RADIUS) { orientationValue = MAX_ORIENTATION_RADIUS; }
		else if (orientationValue < -MAX_ORIENTATION_RADIUS) { orientationValue = -MAX_ORIENTATION_RADIUS; }
		return orientationValue;
	}

	/** sends the current wheel speeds to the service, shifted into the range 0..254. */
	private void saveSpeed() {
		if(speed2zero) {
			mRightWheelSpeed = 0;
			mLeftWheelSpeed = 0;
		}
		// The left value is mirrored: speed 127 sends 0 on the left but 254 on the right, and
		// speed 0 sends 127 on both. The float is truncated toward zero. (byte) keeps only the low
		// 8 bits, so values above 127 travel as negative Java bytes.
		mService.setSpeed((byte)(127 - mLeftWheelSpeed), (byte)(mRightWheelSpeed + 127));
	}

	//setter
	/**
	 * sets the left wheel speed and sends it to the service.
	 * @param leftWheelspeed
	 */
	public void setSpeedLW(float leftWheelspeed) {
		mLeftWheelSpeed = leftWheelspeed;
		saveSpeed();
	}

	/**
	 * sets the right wheel speed and sends it to the service.
	 * @param rightWheelspeed
	 */
	public void setSpeedRW(float rightWheelspeed) {
		mRightWheelSpeed = rightWheelspeed;
		saveSpeed();
	}

	/** If bit is set, speed values are set to zero. */
	public void setSpeedToZero(boolean bit) {
		speed2zero = bit;
	}

	//getter
	public int getControlType() {
		return mControlType;
	}

	/** sets the control type. */
	protected void setControlType(int controlType) {
		mControlType = controlType;
	}

	/**
	 * hooks the joystick listener and the accelerometer listener, depending on the
	 * selected control type.
	 */
	protected void registerListener() {
		// register (sensor) listener
		mSensorEventListener = new MySensorEventListener(this);

		// A fresh sensor listener replaces the one that unregisterListener set to null. The
		// joystick feeds every mode except CONTROL_MOTION, and the accelerometer every mode except
		// CONTROL_FULL_JOYSTICK.
		if (mControlType == CONTROL_FULL_JOYSTICK || mControlType == CONTROL_TURN_JOYSTICK || mControlType == CONTROL_TURN_ORIENTATION) {
			mJoystick.setJoystickListener(new MyJoystickListener(this));
		}
		if (mControlType == CONTROL_MOTION || mControlType == CONTROL_TURN_JOYSTICK || mControlType == CONTROL_TURN_ORIENTATION) {
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			 SensorManager.SENSOR_DELAY_GAME);
			// With the flag cleared, events go to handleAccelerationData rather than
			// handleOrientationData.
			mSensorEventListener.setOrientationAvailable(false);
		}
	}

	/** unhooks listeners registerd via {@link #registerListener()} and nills them. */
	public void unregisterListener() {
		// unregister sensor events and nill
		if (mControlType == CONTROL_MOTION || mControlType == CONTROL_TURN_JOYSTICK || mControlType == CONTROL_TURN_ORIENTATION) {
			// What gets unhooked depends on mControlType, so this must run before the control type
			// changes. Otherwise listeners hooked for the old type stay registered.
			mSensorManager.unregisterListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
		// unregister Joystick
		mJoystick.setJoystickListener(null);
		mSensorEventListener = null;
	}

	/**
	 * Set the power reduction for the wheels
	 * @param powerAdjust a double between 1 (can drive full speed) and 0 (can't drive at all)
	 */
	public void setPowerAdjust(double powerAdjust){
		// Double.compare ranks NaN above every value, so NaN fails the upper check, while 0 and 1
		// themselves pass. A rejected value keeps the previous setting, which starts at 0.2.
		int one   = Double.compare(1, powerAdjust);
		int zero  = Double.compare(powerAdjust, 0);
		if(one >= 0 && zero >= 0){
			mPowerAdjust = powerAdjust;
		}else{
			AL.e("DriveFunctions", "Wrong power adjust value.");			
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
