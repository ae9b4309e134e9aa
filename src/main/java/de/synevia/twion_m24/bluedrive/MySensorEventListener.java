package de.synevia.twion_m24.bluedrive;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.WindowManager;

import de.synevia.twion_m24.common.TwionMainActivity;

/**
 * Forwards sensor events, adjusted to the screen rotation, to {@link M24DriveFunctions}.
 */
class MySensorEventListener implements SensorEventListener {

	M24DriveFunctions mDriveFunctions;
	
	/**
	 * Screen orientation types.
	 */
	private static final int ORIENTATION_0 = 0;
	/**
	 * These are compared with Display.getRotation(), where 1 and 3 are the two landscape
	 * rotations. Rotation 2 matches no case and leaves the values unswapped.
	 */
	private static final int ORIENTATION_270 = 1;
	private static final int ORIENTATION_90 = 3;
	
	private boolean orientationAvailable = false;
	
		
	// CONSTRUCTOR

	/** 
	 * Creates a new instance of {@link MySensorEventListener}.
	 */
	public MySensorEventListener(M24DriveFunctions eM24DriveFunctions) {
		mDriveFunctions = eM24DriveFunctions;
	}
	

	/**
	 * This method is called by the {@link android.hardware.SensorManager} when any recognized sensor value was changed.
	 * Decides which handler of {@link M24DriveFunctions} gets the values.
	 * 
	 * @param event
	 *          the sensor values
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		//get screen orientation
		Display display = ((WindowManager)TwionMainActivity.getMainActivity()
		    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Queried on every event, so rotating the screen while driving takes effect immediately.
		int screenOrientation = display.getRotation();
		float[] tmpValues = event.values.clone();
		switch (screenOrientation) {
		case ORIENTATION_90:
			break;
		case ORIENTATION_270:
			break;
		case ORIENTATION_0: {
			//rotate right tilt to top and top to right tilt.
			event.values[0] = tmpValues[1]; 
			event.values[1] = tmpValues[0]; 
			break;
		}
		}
		
		//choose listener used
		if (isOrientationAvailable() && (screenOrientation != ORIENTATION_0)) {
			mDriveFunctions.handleOrientationData(event);
		} else {
			mDriveFunctions.handleAccelerationData(event);
		}
		
	}


	/**
	 * Was just declared because of abstract inheritance.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public boolean isOrientationAvailable() {
		return orientationAvailable;
	}

	public void setOrientationAvailable(boolean orientationAvailable) {
		this.orientationAvailable = orientationAvailable;
	}
	
}
