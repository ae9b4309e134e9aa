/*
 * Shows the blue drive start screen and, when both wheels are connected and communication init is
 * done, runs the checks that must pass before blue drive may start. Android calls onAttach before
 * onCreateView, so the activity reference stored there is ready for registration and the checks.
 * startBD tests in order: a low state of charge, a connected charger, then any error on either
 * wheel; each of these leads back to the drive info tab. Only when all three pass does a
 * confirmation dialog offer to start blue drive.
 */
package de.synevia.twion_m24.bluedrive;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.OKDialog;

public final class StartBlueDriveFragment extends Fragment {
	
	private TwionMainActivity mActivity;
	
	private TextView mHeading;
	
	View mRootview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		 mRootview = inflater.inflate(R.layout.bluedrive_startup_layout, container, false);
		 
		 mHeading = (TextView) mRootview.findViewById(R.id.heading);
		 updateFragment();
		 
		 mActivity.registerFragment(this, TwionMainActivity.TabIndex.BLUEDRIVETAB);
		 
		 if (mActivity.isBothWheelsConnected()) {
			 if (mActivity.isM24CommunicationInitDone()) {
				 startBD();
			 } else {
				 // Wheels are connected but init is not finished, so the activity is told the
				 // wheel does not answer and no checks run.
				 mActivity.wheelDoesNotAnswer();
			 }
		 }
		 
		 return mRootview;
	}
	
	@Override
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  
	  mActivity = (TwionMainActivity) activity;
	}
	
	/**
	 * Posts the heading update to the UI thread so other threads may call it; it does nothing when
	 * the fragment is not added, since getString needs an attached fragment.
	 */
	public void updateFragment() {
		if( isAdded() ) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
				  mHeading.setText(getString(R.string.bluedrive));
				}
			});
		}
	}
	
	public void startBD(){
        // The operation mode is reset to standard before any check, so this happens even when the
        // start is refused.
        CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
        // Example: a minimum SOC of 19 refuses the start, while 20 goes on to the charger check.
        if (mActivity.getCurrentMinSOC() < 20) {
            mActivity.setTab(TwionMainActivity.TabIndex.DRIVEINFOTAB);
            Toast.makeText(mActivity, R.string.battery_low, Toast.LENGTH_LONG).show();
        } else if (mActivity.isChargerConnected()) {
        	HintDialog.show(mActivity, getString(R.string.unplug_bluedrive), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	mActivity.setTab(TwionMainActivity.TabIndex.DRIVEINFOTAB);
	        }
        	});
        } else if (M24.getInstance(mActivity).getWheelData().getErrorsLW().size() > 0 || M24.getInstance(mActivity).getWheelData().getErrorsRW().size() > 0) {
        	mActivity.setTab(TwionMainActivity.TabIndex.DRIVEINFOTAB); 	
        	Toast.makeText(mActivity, getString(R.string.error_bluedrive), Toast.LENGTH_LONG).show();
        } else {
        	OKDialog.show(mActivity, getString(R.string.start_bluedrive), getString(R.string.warning), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Only the negative and positive buttons act; any other button leaves the current
	        	// tab as it is.
	        	switch(which) {  
	        	case DialogInterface.BUTTON_NEGATIVE:
	        		mActivity.setTab(TwionMainActivity.TabIndex.DRIVEINFOTAB);
	        		break;
	        		
	        	case DialogInterface.BUTTON_POSITIVE:
	        		mActivity.startBlueDrive();	
	        		break;
	        		
	        	default:
	        		break;
	        	}
	        }
        	});
        }
	}
}
