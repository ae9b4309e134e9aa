/*
 * Receives per-wheel Bluetooth events (connecting, connected, failed, disconnected) and turns them
 * into UI actions on the main activity or the registered BlueDrive activity, chosen by
 * TwionApplication.getActivityType(), while updating the static state in M24StateHandler. The left
 * wheel is connected first: its connected event starts the right wheel's connect and swaps the
 * connect timers, and the right wheel's connected event, with the left still CONNECTED, leads to
 * onBothWheelsConnected, which starts the communication threads. While a new wheel pair is being
 * created, the events instead advance CreateWheelPairState and call wheelIdentificationCallBack.
 */
package de.synevia.twion_m24.bluetooth;

import android.app.Activity;
import android.widget.Toast;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluedrive.BlueDriveActivity;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.M24StateHandler.ConnectionState;
import de.synevia.twion_m24.common.M24StateHandler.CreateWheelPairState;
import de.synevia.twion_m24.common.TwionApplication;
import de.synevia.twion_m24.common.TwionMainActivity;

/**
 * Reports connection related state changes to the UI so that it can take necessary action.
 *
 */
public class M24ConnectionListener {
	
	/**
	 * Main activity is refreshed from TwionMainActivity.getMainActivity() by the connect, failure
	 * and both-connected handlers; the BlueDrive reference may be null and is checked before each
	 * use.
	 */
	TwionMainActivity mTwionMainActivity;
	BlueDriveActivity mBluedriveActivity;
	
	private BTMessageCentralService mBTService;
	
	/**
	 * Initialise reference to main activity
	 * 
	 * @param twionMainActivity
	 */
	public M24ConnectionListener(TwionMainActivity twionMainActivity) {
		
		mTwionMainActivity = twionMainActivity;
		// The service is read only here; if it is null now, disconnect notifications and the start
		// of the communication threads are skipped for this listener's whole lifetime.
		mBTService = TwionApplication.getService();
	}
	
	public void setBlueDriveActivity(BlueDriveActivity activity) {
		
		mBluedriveActivity = activity;
	}
	
	public BlueDriveActivity getBlueDriveActivity() {
		
		return mBluedriveActivity;
	}
	
	public void onLeftWheelConnected(final String address, final String name) {

		AL.d("M24", "M24ConnectionListener: onLeftWheelConnected " + M24StateHandler.getConnectionState());
		
		// Re-read so the UI calls below reach the activity getMainActivity returns now, not the
		// one passed to the constructor.
		mTwionMainActivity = TwionMainActivity.getMainActivity();
		
		switch (TwionApplication.getActivityType()) {
		
		case NORMAL:
			// Outside pair creation the progress dialog is closed and a toast shown; during pair
			// creation only the CONNECTING_FIRST_WHEEL state advances, and any other pair state
			// leaves the event unhandled here.
			if (!M24StateHandler.isCreatingNewWheelpair()) {
				mTwionMainActivity.closeIndeterminateProgressDialog();
				if (name != null) {
					mTwionMainActivity.runOnUiThread(new Runnable() {
	
	                       public void run() {
	            				Toast.makeText(mTwionMainActivity, mTwionMainActivity.getString(R.string.bt_1st_wheel_connected_to) + " " + name, Toast.LENGTH_SHORT).show();
	                       }
	                   });
				}
			} else if (M24StateHandler.getCreateWheelPairState() == CreateWheelPairState.CONNECTING_FIRST_WHEEL) {
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTED_FIRST_WHEEL);
					mTwionMainActivity.wheelIdentificationCallBack();
			}
			break;
		case BLUEDRIVE:
			if (mBluedriveActivity != null) {
				mBluedriveActivity.closeIndeterminateProgressDialog();
			}
			break;
		default:
			break;
		}

		// connect the second wheel unless it is already connecting or connected
		if ((M24.getInstance(mTwionMainActivity).getRightWheelConnection().getState() != BluetoothConnection.CONNECTING)
				&& (M24.getInstance(mTwionMainActivity).getRightWheelConnection().getState() != BluetoothConnection.CONNECTED)
				&& (M24StateHandler.isCreatingNewWheelpair() == false)) {
			// The state is set before connectRightWheel is called, so a right-wheel failure
			// reported afterwards passes the CONNECTING_SECOND_WHEEL check in
			// onRightWheelConnectingFailed; the first wheel's timer is cancelled before the second
			// wheel's timer starts.
			M24StateHandler.setConnectionState(ConnectionState.CONNECTING_SECOND_WHEEL);
			mTwionMainActivity.cancelConnectTimerForFirstWheel();
			M24.getInstance(mTwionMainActivity).connectRightWheel();
			mTwionMainActivity.startConnectTimerForSecondWheel();
		}
	}
	
	/**
	 * Mirrors onLeftWheelConnected for the second wheel, but also makes the toast depend on the
	 * left wheel still being connected.
	 */
	public void onRightWheelConnected(final String address, final String name) {
		
		AL.d("M24", "M24ConnectionListener: onRightWheelConnected " + M24StateHandler.getConnectionState());
		
		mTwionMainActivity = TwionMainActivity.getMainActivity();
		
		switch (TwionApplication.getActivityType()) {
		
		case NORMAL:
			if (!M24StateHandler.isCreatingNewWheelpair()) {
				mTwionMainActivity.closeIndeterminateProgressDialog();
				if (name != null) {
					// check if 1st wheel still connected
					if (M24.getInstance(mTwionMainActivity).getLeftWheelConnection().getState() == BluetoothConnection.CONNECTED) {
						mTwionMainActivity.runOnUiThread(new Runnable() {
	
			                   public void run() {
			            				Toast.makeText(mTwionMainActivity, mTwionMainActivity.getString(R.string.bt_2nd_wheel_connected_to) + " " + name, Toast.LENGTH_SHORT).show();
			                   }
			               });
					}
				}
			} else if(M24StateHandler.getCreateWheelPairState() == CreateWheelPairState.CONNECTING_SECOND_WHEEL) {
				M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTED_SECOND_WHEEL);
				mTwionMainActivity.wheelIdentificationCallBack();
			}
			break;
		case BLUEDRIVE:
			if (mBluedriveActivity != null) {
				mBluedriveActivity.closeIndeterminateProgressDialog();
			}
			break;
		default:
			break;
		}
		
		// check if first wheel still connected
		if (M24.getInstance(mTwionMainActivity).getLeftWheelConnection().getState() == BluetoothConnection.CONNECTED) {
			// Within this class, the full connection is declared only here. If the left wheel's
			// state is not CONNECTED, nothing further happens.
			onBothWheelsConnected();
		}
	}
	
	/**
	 * During pair creation any failure marks CONNECTING_FAILED; otherwise a left-wheel failure
	 * counts while either wheel is connecting, because the left link must hold through the
	 * second-wheel phase too. In other connection states the event is ignored.
	 */
	public void onLeftWheelConnectingFailed() {
		
		mTwionMainActivity = TwionMainActivity.getMainActivity();

		if (M24StateHandler.isCreatingNewWheelpair()) {

			M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);
			mTwionMainActivity.wheelIdentificationCallBack();
			AL.d("M24", "onLeftWheelConnectingFailed");
		} else if ((M24StateHandler.getConnectionState() == ConnectionState.CONNECTING_FIRST_WHEEL) || (M24StateHandler.getConnectionState() == ConnectionState.CONNECTING_SECOND_WHEEL)) {
			mTwionMainActivity.establishingConnectionFailed();
		}
	}
	
	/**
	 * A right-wheel failure is reported only in the CONNECTING_SECOND_WHEEL phase, the only phase
	 * in which the right wheel is connected.
	 */
	public void onRightWheelConnectingFailed() {
		
		mTwionMainActivity = TwionMainActivity.getMainActivity();
		
		if (M24StateHandler.isCreatingNewWheelpair()) {

			M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);
			mTwionMainActivity.wheelIdentificationCallBack();
			AL.d("M24", "onRightWheelConnectingFailed");
		} else if (M24StateHandler.getConnectionState() == ConnectionState.CONNECTING_SECOND_WHEEL) {
			mTwionMainActivity.establishingConnectionFailed();
		}
	}
	
	/**
	 * Uses the stored main activity without refreshing it. The two checks below are independent:
	 * the first ends a pair creation or an unfinished connect, and the second handles losing an
	 * established connection.
	 */
	public void onLeftWheelDisconnected() {
		
		AL.d("M24", "onLeftWheelDisconnected");
		
		if (M24StateHandler.isCreatingNewWheelpair()) {

			M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);
			mTwionMainActivity.wheelIdentificationCallBack();
		} else if (M24StateHandler.getConnectionState() == ConnectionState.CONNECTING_SECOND_WHEEL) {
			mTwionMainActivity.establishingConnectionFailed();
		}
		
		// Reached only after onBothWheelsConnected has set BOTH_CONNECTED; this method itself
		// leaves the connection state unchanged.
		if (M24StateHandler.getConnectionState() == ConnectionState.BOTH_CONNECTED) {

			if (mBTService != null) {
				mBTService.postDisconnectNotification();
			}

			switch (TwionApplication.getActivityType()) {

			case NORMAL:
				// No reconnect dialog is shown while a pair is being created or when the
				// disconnect was flagged as intended.
				if ((!M24StateHandler.isCreatingNewWheelpair()) && (!M24StateHandler.isIntendedDisconnect())) {
					mTwionMainActivity.runOnUiThread(new Runnable() {
	
						public void run() {
							mTwionMainActivity.showReconnectDialog();
							Toast.makeText(mTwionMainActivity, R.string.bt_connection_failed, Toast.LENGTH_LONG).show();
						}
					});
				} 
				break;
			case BLUEDRIVE:
				if (mBluedriveActivity != null) {
					// In BlueDrive mode, losing either wheel is passed to the activity as a loss
					// of control instead of a reconnect dialog.
					mBluedriveActivity.lostControl();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Same handling as onLeftWheelDisconnected, triggered by the right wheel.
	 */
	public void onRightWheelDisconnected() {
		
		AL.d("M24", "onRightWheelDisconnected");
		
		if (M24StateHandler.isCreatingNewWheelpair()) {
			
			M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);
			mTwionMainActivity.wheelIdentificationCallBack();
		} else if (M24StateHandler.getConnectionState() == ConnectionState.CONNECTING_SECOND_WHEEL) {
			mTwionMainActivity.establishingConnectionFailed();
		}
		
		if (M24StateHandler.getConnectionState() == ConnectionState.BOTH_CONNECTED) {
			
			if (mBTService != null) {
				mBTService.postDisconnectNotification();
			}
			
			switch (TwionApplication.getActivityType()) {
			
			case NORMAL:
				if ((!M24StateHandler.isCreatingNewWheelpair()) && (!M24StateHandler.isIntendedDisconnect())) {
					mTwionMainActivity.runOnUiThread(new Runnable() {
		
						public void run() {
							mTwionMainActivity.showReconnectDialog();
							Toast.makeText(mTwionMainActivity, R.string.bt_connection_failed, Toast.LENGTH_LONG).show();
						}
					});
				} 
				break;
			case BLUEDRIVE:
				if (mBluedriveActivity != null) {
					mBluedriveActivity.lostControl();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows a progress dialog in whichever activity type is active; in BLUEDRIVE nothing is shown
	 * if no BlueDrive activity is registered.
	 */
	public void onConnectingLeftWheel() {
		
		AL.d("M24", "M24ConnectionListener: onConnectingLeftWheel " + M24StateHandler.getConnectionState());

		mTwionMainActivity = TwionMainActivity.getMainActivity();
		
		switch (TwionApplication.getActivityType()) {
		
		case NORMAL:
			mTwionMainActivity.showIndeterminateProgressDialog(mTwionMainActivity.getString(R.string.connecting), mTwionMainActivity.getString(
							R.string.bt_connecting_to_1st_Wheel));
			break;
		case BLUEDRIVE:
			if (mBluedriveActivity != null) {
				mBluedriveActivity.showIndeterminateProgressDialog(
						mBluedriveActivity.getString(R.string.connecting), mBluedriveActivity.getString(R.string.bt_connecting_to_1st_Wheel));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Same as onConnectingLeftWheel with the second-wheel message.
	 */
	public void onConnectingRightWheel() {
		
		AL.d("M24", "M24ConnectionListener: onConnectingRightWheel " + M24StateHandler.getConnectionState());
		
		mTwionMainActivity = TwionMainActivity.getMainActivity();
		
		switch (TwionApplication.getActivityType()) {
		
		case NORMAL:
			mTwionMainActivity.showIndeterminateProgressDialog(
					mTwionMainActivity.getString(R.string.connecting), mTwionMainActivity.getString(R.string.bt_connecting_to_2nd_Wheel));
			break;
		case BLUEDRIVE:
			if (mBluedriveActivity != null) {
				mBluedriveActivity.showIndeterminateProgressDialog(
						mBluedriveActivity.getString(R.string.connecting), mBluedriveActivity.getString(R.string.bt_connecting_to_2nd_Wheel));
			}
			break;
		default:
		    break;
		}
	}
	
	/**
	 * Compares the exact class, so only a BlueDriveActivity itself is stored and other activities
	 * are ignored; a null argument throws NullPointerException from getClass.
	 */
	public void addActivity(Activity activity) {
		
		if (activity.getClass() == BlueDriveActivity.class) {
			mBluedriveActivity = (BlueDriveActivity) activity;
		}
	}
	
	/**
	 * Sets BOTH_CONNECTED first, so that later disconnect events take the notification and
	 * reconnect or lost-control path.
	 */
	public void onBothWheelsConnected() {
		
		M24StateHandler.setConnectionState(ConnectionState.BOTH_CONNECTED);
		
		mTwionMainActivity = TwionMainActivity.getMainActivity();
		mTwionMainActivity.cancelBothConnectTimers();
		mTwionMainActivity.setConnectionStateIcon();
		
		mTwionMainActivity.runOnUiThread(new Runnable() {

			public void run() {
				mTwionMainActivity.showDriveInfo(false);
			}
		});
		
		// The disconnect notification flag is reset for every full connection, but the
		// communication threads start only outside wheel-pair creation.
		if (mBTService != null) {
			mBTService.resetDisconnectNotificationFlag();
			if (!M24StateHandler.isCreatingNewWheelpair()) {
				mBTService.startCommunicationThreads();
			}
		}
		// Cleared last so that the next drop of an established connection counts as unintended
		// and, in NORMAL mode, shows the reconnect dialog and toast.
		M24StateHandler.setIntendedDisconnect(false);
	}
}
