/*
 * On either button it calls setDialogBlock on the activity, and on the positive button, when the
 * activity's class is exactly TwionMainActivity, it then starts connecting to the stored
 * wheelpair.
 */
package de.synevia.twion_m24.common;

import android.app.Activity;
import android.content.DialogInterface;

public class DoYouWantToConnectListener implements DialogInterface.OnClickListener {

	Activity mActivity;

	public DoYouWantToConnectListener(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			((TwionMainActivity) mActivity).setDialogBlock();
			if (mActivity.getClass() == TwionMainActivity.class) {
				((TwionMainActivity) mActivity).establishConnectionToStoredWheelpair();
			}
		} else {
			((TwionMainActivity) mActivity).setDialogBlock();
		}
	}

}
