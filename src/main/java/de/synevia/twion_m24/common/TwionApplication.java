/*
 * When the application starts, it binds to BTMessageCentralService. Once the binding completes,
 * the callback stores the service, gives it the main activity and starts its communication
 * threads. Other code reaches the service through getService, which returns null until that
 * callback has run. The class also keeps process-wide static state: a wheel pair name, cleared on
 * each start, and the current ActivityType, which defaults to NORMAL.
 */
package de.synevia.twion_m24.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.synevia.twion_m24.bluetooth.BTMessageCentralService;

public class TwionApplication extends Application {

    private static TwionApplication mInstance;
    private static BTMessageCentralService mService;
    /**
     * Kept static so that unbindFromService hands unbindService the same connection object that
     * was passed to bindService.
     */
    private static ServiceConnection mConnection = new ServiceConnection() {
		 
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service: cast the IBinder and get the service instance
			BTMessageCentralService.LocalBinder binder = (BTMessageCentralService.LocalBinder) service;
		    mService = binder.getService();
		    mService.setMainActivity(TwionMainActivity.getMainActivity());
		    
		    mService.initCommunicationThreads();
      
		    // Set only after the service has been set up; onCreate checks this flag before
		    // binding.
		    mBound = true;
		}
	 
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		    // Clears the flag but leaves mService holding the last service reference.
		    mBound = false;
		}
    };
    private static boolean mBound;
    
    static {
    	mBound = false;
    }
    
    public enum ActivityType {
    	NORMAL,
    	BLUEDRIVE;
    }
    
    private static ActivityType mActivityType = ActivityType.NORMAL;
    
    public static void unbindFromService() {
    	// Needs onCreate to have run first, because mInstance is null until then.
    	mInstance.unbindService(mConnection);
    }
    
    public static BTMessageCentralService getService() {
    	return mService;
    }
    
    private static CharSequence wheelPairName;
    
    @Override
   	public void onCreate() {
   		super.onCreate();
   		mInstance = this;
   		
   		wheelPairName = "";
	    
		if (!mBound) {
		    Intent intent = new Intent(this, BTMessageCentralService.class);
		    // Now we set the caller.
		    intent.putExtra("caller", "TwionMainActivity");		        
		    bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    }   		
   	}
    public static CharSequence wheelPairWithPinEnteredAlready() {
    	return wheelPairName;
    }
    public static void setWheelPairName(CharSequence wheelPairName1) {
    	wheelPairName = wheelPairName1;
    }
    public static ActivityType getActivityType() {
    	return mActivityType;
    }
    public static void setActivityType(ActivityType activityType) {
    	mActivityType = activityType;
    }    
}
