/*
 * Bound service that keeps the M24 wheel link alive and watches its health. On bind it fetches the
 * M24 singleton, starts a shared watchdog thread that calls checkConnection about once a second,
 * and loads Settings. The main activity then passes itself in through setMainActivity and drives
 * the init, start and stop of M24Communication. On each tick checkConnection reads the global
 * connection state and the standby mode and picks one case: a planned disconnect after standby,
 * start-up with no wheels yet, or an unexpected loss. An unexpected loss shows a reconnect dialog,
 * pauses a running tour and posts one notification, which stays until
 * resetDisconnectNotificationFlag clears it.
 */
package de.synevia.twion_m24.bluetooth;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluedrive.BlueDriveForceCloseListener;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.TwionApplication;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.Settings;

public class BTMessageCentralService extends Service implements ConnectionWatchdog.MyConnectionWatchdogListener {

	/**
	 * Returned from onBind so that callers in the same process can call getService and use this
	 * instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	private M24 mM24;
	private M24Communication mM24Communication;
	private TwionMainActivity mMainActivity;
	/**
	 * Static, so every instance of the service shares it; onDestroy ends its loop and clears it,
	 * so the next bind creates a new thread, because a finished Thread cannot be started again.
	 */
	private static ConnectionWatchdog myWatchDog;
	private Settings mySettings;
	/**
	 * Gates the planned disconnect in checkConnection; only setAllowDisconnnect sets it true, and
	 * onBind and the both-connected branch reset it whenever the mode is not WAIT_FOR_STANDBY.
	 */
	private boolean allowDisconnect = false;
	/**
	 * One-shot guard so that postDisconnectNotification posts at most once until
	 * resetDisconnectNotificationFlag re-arms it.
	 */
	private boolean mDisconnectNotificationFired = false;

	public class LocalBinder extends Binder {
		public BTMessageCentralService getService() {
			return BTMessageCentralService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		mM24 = M24.getInstance(BTMessageCentralService.this);
		// mySettings is assigned after the watchdog starts, but the watchdog sleeps 1000 ms before
		// its first checkConnection, which reads mySettings.
		setConnectionWatchdog();
		mySettings = Settings.getInstance(this);
		if(mySettings.inStandByMode() != Settings.WAIT_FOR_STANDBY) {
			allowDisconnect = false;
		}
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Clearing the flag lets the watchdog loop end after its current sleep and check; the
		// thread is not interrupted.
		myWatchDog.setEndless(false);
		myWatchDog = null;
		// This also nulls mM24, which checkConnection fetches again if the watchdog is still
		// running.
		stopCommunicationThreads();
		mM24Communication = null;
		// WAIT_FOR_STANDBY is moved to STANDBY here, as in checkConnection, so WAIT_FOR_STANDBY does
		// not outlive the service.
		if(mySettings.inStandByMode() == Settings.WAIT_FOR_STANDBY) {
			mySettings.setStandByMode(Settings.STANDBY);
		}
	}
	
	private void setConnectionWatchdog() {
		if(myWatchDog == null) {
			myWatchDog = new ConnectionWatchdog(this, 1000, false);
		}
		// A Thread may be started only once, so a second bind while the watchdog runs does not
		// call start again.
		if(!myWatchDog.isAlive() && !myWatchDog.getEndless()) {
			myWatchDog.setEndless(true);
			myWatchDog.start();
		}
	}
	
	/**
	 * Must be set before initCommunicationThreads, because the connection listener and
	 * M24Communication are both built from this activity.
	 */
	public void setMainActivity(TwionMainActivity mainActivity) {
		this.mMainActivity = mainActivity;
	}

	public void setM24DataListener() {
		mM24 = M24.getInstance(mMainActivity);
	}

	public void setM24ConnectionListener() {
		mM24 = M24.getInstance(mMainActivity);
		// Each call registers a new listener bound to the current activity and replaces the one
		// set on the M24 instance.
		M24ConnectionListener listener = new M24ConnectionListener(mMainActivity);
		mM24.setM24ConnectionListener(listener);
	}

	public void setBlueDriveForceCloseListener(BlueDriveForceCloseListener listener) {
		// Needs initCommunicationThreads to have run first, since mM24Communication is
		// dereferenced without a check.
		mM24Communication.setLeaveBDListener(listener);
	}

	public void initCommunicationThreads() {
		// Does nothing once the communication object exists, so repeated start calls reuse it.
		if(mM24Communication == null) {
			mM24 = M24.getInstance(this);
			
			setM24ConnectionListener();
			setM24DataListener();
			
			mM24Communication = M24Communication.getInstance(mMainActivity);
		}
	}

	public void startCommunicationThreads() {
		try {
			initCommunicationThreads();
			if(mM24Communication != null) {
				mM24Communication.startCommunication();

			}
		} catch(NullPointerException e) {
			// A NullPointerException raised during init or start is logged under the tag "twion"
			// and does not reach the caller.
			AL.e("twion", e.toString());
		}
	}

	public void stopCommunicationThreads() {
		if(mM24Communication != null) {
			mM24Communication.stopCommunication();
			// mM24Communication is kept so that a later start reuses it; mM24 is fetched again by
			// checkConnection or getM24.
			mM24 = null;
		}
	}

	public boolean isCommunicationThreadRunning() {
		// Throws NullPointerException if called before initCommunicationThreads has created the
		// communication object.
		return mM24Communication.isRunning();
	}

	public M24 getM24() {
		// Returns the singleton fetched with the service context, not the mM24 field, so it works
		// even after a stop has cleared that field.
		return M24.getInstance(this);
	}

	public void setRemote(boolean remote) {
		// Ignored when communication has not been initialised.
		if(mM24Communication != null) {
			mM24Communication.setRemote(remote);
		}
	}

	/**
	 * Takes one signed byte per wheel, left then right; the call is dropped when communication has
	 * not been initialised.
	 */
	public void setSpeed(byte speedLW, byte speedRW) {
		if(mM24Communication != null) {
			mM24Communication.setSpeed(speedLW, speedRW);
		}
	}

	@Override
	public void checkConnection() {
		// Fetched on every tick so that dialogs and closing act on the current activity.
		mMainActivity = TwionMainActivity.getMainActivity();
		if(mM24 == null) {
			mM24 = M24.getInstance(this);
		}

		// Planned disconnect: only in WAIT_FOR_STANDBY, when allowed and both wheels report standby
		// reached. The mode then goes to STANDBY, so this fires once.
		if(TwionApplication.getActivityType() == TwionApplication.ActivityType.NORMAL &&
				allowDisconnect &&
				mySettings.inStandByMode() == Settings.WAIT_FOR_STANDBY &&
				mySettings.isStandByReachedLW() &&
				mySettings.isStandByReachedRW()) {

			mMainActivity.showDriveInfo(false);
			mMainActivity.closeConnection(true);
			mySettings.setStandByMode(Settings.STANDBY);
		}

		// The branches are checked in order: start-up with no wheels yet, both wheels online, and
		// loss after both were connected; a loss flagged as intended, or one during new wheel-pair
		// creation, takes no action.
		if(M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.NEVER_CONNECTED && !mM24.areBothWheelsConnected()) {
			// checking connections during app start
			if(TwionApplication.getActivityType() == TwionApplication.ActivityType.NORMAL && mMainActivity != null && mySettings.inStandByMode() == Settings.WAIT_FOR_STANDBY) {
				// With no wheel connected at start-up, a pending WAIT_FOR_STANDBY is dropped so
				// that the planned disconnect above cannot fire.
				mySettings.setStandByMode(Settings.STANDBY);
			}
		} else if(mM24.areBothWheelsConnected()) {
			// everything ok - both motor boards in net
			if(mySettings.inStandByMode() != Settings.WAIT_FOR_STANDBY) {
				// allowDisconnect survives only while a standby request is pending.
				allowDisconnect = false;
			}
		} else if(M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.BOTH_CONNECTED && !M24StateHandler.isIntendedDisconnect() &&
				!M24StateHandler.isCreatingNewWheelpair()) {
			// unintended disconnect - inform user
			reconnectRequired();
			if(mySettings.inStandByMode() == Settings.WAIT_FOR_STANDBY) {
				mySettings.setStandByMode(Settings.STANDBY);
			}
		}
	}

	public void reconnectRequired() {
		// Acts only for the NORMAL activity type. It hides drive info, closes the M24 streams
		// (errors are printed and ignored), shows the dialog, posts the notification, which also
		// stops communication, and pauses a started tour.
		if(TwionApplication.getActivityType() == TwionApplication.ActivityType.NORMAL) {
			mMainActivity.showDriveInfo(false);
			try {
				mM24.closeStreams();
			} catch(Exception e) {
				e.printStackTrace();
			}
			if(TwionApplication.getActivityType() == TwionApplication.ActivityType.NORMAL) {
				// checkConnection runs on the watchdog thread, so the dialog is posted to the UI
				// thread.
				mMainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mMainActivity.showReconnectDialog();
					}
				});
			}
			postDisconnectNotification();
			if(mMainActivity.getTourManager() != null && mMainActivity.getTourManager().isTourStarted()) {
				mMainActivity.pauseTour();
			}
		}
	}

	public boolean getAllowDisconnnect() {
		return allowDisconnect;
	}

	/**
	 * Setting true enables the planned disconnect once the mode is WAIT_FOR_STANDBY and both
	 * wheels report standby reached.
	 */
	public void setAllowDisconnnect(boolean allowDisconnnect) {
		this.allowDisconnect = allowDisconnnect;
	}

	public void postDisconnectNotification() {
		// Skipped entirely while a new wheel pair is being created; communication stops on every
		// call, even when the notification has already fired.
		if(!M24StateHandler.isCreatingNewWheelpair()) {
			stopCommunicationThreads();
			if(!mDisconnectNotificationFired) {
				mDisconnectNotificationFired = true;
				// Prepare intent which is triggered if the
				// notification is selected

				Drawable d = getResources().getDrawable(R.drawable.ic_launcher);
				// The cast succeeds only if the launcher icon resolves to a BitmapDrawable.
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

				Intent intent = new Intent();
				intent.setClass(this, TwionMainActivity.class);
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
				// Vibration timings in milliseconds, alternating wait and vibrate: no delay, 1000
				// on, 200 off, 1000 on, 200 off.
				long[] pattern = { 0, 1000, 200, 1000, 200 };

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSound(Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.notification))
						.setContentTitle(getString(R.string.app_name))
						.setVibrate(pattern)
						.setContentText(getString(R.string.bt_connection_lost))
						.setLargeIcon(bitmap)
						.setSmallIcon(R.drawable.icon_bt_blue)
						.setContentIntent(pIntent)
						.setAutoCancel(true);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The string resource id doubles as the notification id, so
				// resetDisconnectNotificationFlag can cancel this same notification.
				notificationManager.notify(R.string.bt_connection_lost, mBuilder.build());
			}
		}
	}
	
	public void resetDisconnectNotificationFlag() {
		// Removes the posted notification before re-arming the guard, so the next loss can notify
		// again.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.bt_connection_lost);
		mDisconnectNotificationFired = false;
	}
}
