/*
 * On the positive button only, it opens the system location source settings screen through
 * startActivityForResult with request code 0; any other button does nothing.
 */
package de.synevia.twion_m24.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class DoYouWantToEnableGpsListener implements
		DialogInterface.OnClickListener {

	Activity mActivity;

	public DoYouWantToEnableGpsListener(Activity blueDriveActivity) {
		mActivity = blueDriveActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent enableGps = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			mActivity.startActivityForResult(enableGps, 0);
		}
	}

}
