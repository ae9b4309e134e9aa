/*
 * Handles a click in the controller choice dialog: closes the dialog and passes the clicked item's
 * index, unchanged, to the activity as the new control type.
 */
package de.synevia.twion_m24.bluedrive;

import android.content.DialogInterface;

public class MySelectControllerListener implements DialogInterface.OnClickListener {
	
	private BlueDriveActivity mBlueDriveActivity; 
	
	public MySelectControllerListener(BlueDriveActivity blueDriveActivity) {
		mBlueDriveActivity = blueDriveActivity;
  }

	@Override
  public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		mBlueDriveActivity.setControlType(which);
	  
  }
}
