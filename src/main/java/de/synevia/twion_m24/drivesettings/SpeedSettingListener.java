/*
 * Forwards the answer from the high-speed confirmation to its DriveSettingsFragment.
 */
package de.synevia.twion_m24.drivesettings;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class SpeedSettingListener implements DialogInterface.OnClickListener {
	DriveSettingsFragment mDriveSettingsFragment;
	
	public SpeedSettingListener(DriveSettingsFragment driveSettingsFragment) {
		mDriveSettingsFragment = driveSettingsFragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only positive and negative clicks are passed on; any other which value is ignored, so
		// setMaxSpeed never receives one from here.
		if (which == AlertDialog.BUTTON_POSITIVE)
			mDriveSettingsFragment.setMaxSpeed(AlertDialog.BUTTON_POSITIVE);
		else if (which == AlertDialog.BUTTON_NEGATIVE)
			mDriveSettingsFragment.setMaxSpeed(AlertDialog.BUTTON_NEGATIVE);
	}

}
