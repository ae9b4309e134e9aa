/*
 * Turns the speed bar position into the drive power: each progress change, whether made by the
 * user or set in code, is passed on to M24DriveFunctions as a fraction of full speed.
 */
package de.synevia.twion_m24.bluedrive;

import android.widget.SeekBar;

import de.synevia.twion_m24.bluetooth.M24;

/**
 * The speed bar (0..100) sets the drive power as a fraction of full speed.
 */
public class MyPowerAdjustListener implements SeekBar.OnSeekBarChangeListener {

	private M24DriveFunctions mDriveFunctions;

	public MyPowerAdjustListener(M24 m24, M24DriveFunctions driveFunctions) {
		mDriveFunctions = driveFunctions;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Dividing by 100.0 maps the bar range 0..100 onto 0.0..1.0, so a progress of 40 gives a
		// power adjust of 0.4.
		mDriveFunctions.setPowerAdjust(progress / 100.0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
