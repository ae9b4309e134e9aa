package de.synevia.twion_m24.bluedrive;

import android.view.View;

import de.synevia.twion_m24.joystick.Joystick;

/**
 * Listener receives message from joystick concerning movement changes and releases of the canvas and delegats
 * this changes to {@link M24DriveFunctions}.
 */
class MyJoystickListener implements Joystick.JoystickListener {

	M24DriveFunctions mDriveFunctions; 
	
	/** 
	 * Creates a new instance of {@link MyJoystickListener}.
	 */
	public MyJoystickListener(M24DriveFunctions eM24DriveFunctions) {
		mDriveFunctions = eM24DriveFunctions;
	}
	
	/**
	 * Is called if joystick did a movement and fires the message to motors.
	 * 
	 * @param x
	 *          cartesian x-coordinate of joystick center as distance from origin
	 * @param y
	 *          cartesian y-coordinate of joystick center as distance from origin
	 */
	@Override
	public void onMovedEvent(int x, int y) {
		mDriveFunctions.handleJoystickData(x, y);
	}

	/**
	 * Is called if joystick lost focus and tunes the velocities to zero.	 
	 * @param joystickView
	 *          currently used joystickView object
	 */
	@Override
	public void onReleasedEvent(View joystickView) {
		// In CONTROL_FULL_JOYSTICK, (0, 0) stops the wheels through a zero speed factor. In
		// CONTROL_TURN_JOYSTICK it only centres steering, and the wheels keep the sensor's forward
		// speed.
		mDriveFunctions.handleJoystickData(0, 0);
	}
	
	@Override
  public void onSizeChanged(int maxHypothenuse) {
	  // Written directly into the field; every later speed factor divides by it.
	  mDriveFunctions.mMaxJoystickRadius = maxHypothenuse;
  }

}
