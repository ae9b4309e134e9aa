/*
 * Remote-drive screen for a two-wheel device connected over Bluetooth. On resume it binds to
 * BTMessageCentralService. When the service connects, it asks for a PIN, builds the views, creates
 * an M24DriveFunctions instance in the paused state and starts a 300 ms connection watchdog. A
 * correct PIN enables the left/right buttons, which start and stop device control according to the
 * selected control type. The watchdog and the service's force-close callback stop control and show
 * a finish dialog when the wheels disconnect. A second timer closes the screen on new wheel error
 * flags or after two idle minutes.
 */
package de.synevia.twion_m24.bluedrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.BTMessageCentralService;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.PINInputDialog;
import de.synevia.twion_m24.helpers.MyTimer;
import de.synevia.twion_m24.helpers.MyTimerListener;
import de.synevia.twion_m24.helpers.Settings;
import de.synevia.twion_m24.joystick.Joystick;
import de.synevia.twion_m24.joystick.MyBlueButton;

import java.util.Locale;

/**
 * Receives button touch and release events from MyBlueButton, PIN results from PINInputDialog, and
 * the service's request to leave the screen.
 */
public class BlueDriveActivity extends Activity implements
		MyBlueButton.ButtonListener, PINInputDialog.PINInputListener,
		BlueDriveForceCloseListener {
	/**
	 * Assigned only at the end of onCreate; the anonymous listeners and timers use it as the
	 * activity reference.
	 */
	private BlueDriveActivity mActivity;
	/**
	 * Non-null only after onServiceConnected; most setup and control methods dereference it
	 * without a null check.
	 */
	private BTMessageCentralService mService;
	/**
	 * Set in setUpEM24 only when the service is bound; the watchdog, start and PIN checks all read
	 * it.
	 */
	protected M24 mEM24;

	public Joystick mJoystick;
	private MyBlueButton mButtonLeft;
	private MyBlueButton mButtonRight;
	private SeekBar mSpeedBar;

	private LinearLayout mMotionButton;
	private LinearLayout mJoystickButton;
	private TextView mMotionText;
	private TextView mJoystickText;
	private ImageView mMotionSymbol;
	private ImageView mJoystickSymbol;

	private M24DriveFunctions mDriveFunctions;
	private ProgressDialog mIndeterminateProgressDialog;

	private static final int REQUEST_ENABLE_BT = 1;
	private TextView mLeftLabel;
	private TextView mRightLabel;
	private ImageView ivConnectedState;
	private TextView tvConnectedState;

	private View mHID;
	private int remChargeTimeRW;
	private int remChargeTimeLW;
	/**
	 * Starts at construction time and advances only while isRunning is true, so bdCloseTimer
	 * measures idle time from the last touch made while driving.
	 */
	private long mLastTouchTime = System.currentTimeMillis();
	private TextView mTVSlow;
	private TextView mTVFast;

	private MyTimer mConnectionWatchdog;

	/**
	 * Incremented once per 300 ms watchdog tick; touch handlers refuse to start until it reaches
	 * 5, i.e. roughly 1.5 s after the watchdog starts.
	 */
	private int mWaitCounter = 0;
	public String mConnectedDeviceName;
	/**
	 * Edge detector for the watchdog, so UI updates and the finish dialog fire only on a change of
	 * connection state, not on every tick.
	 */
	private boolean lastKnownConnectionState = false;
	/**
	 * Ensures the connection-lost dialog is shown at most once; onResume clears it.
	 */
	private boolean finishDialogShown = false;

	/**
	 * True from a successful start until stop, release or a control-type change; blocks switching
	 * control type and gates setTouchTimeNow.
	 */
	private boolean isRunning = false;
	public static final int NOTCHARGING = 255;
	private boolean mDoubleBackToExitPressedOnce = false;

	/**
	 * Guards unbindService so the several exit paths (pause, destroy, arrow back) unbind only
	 * once.
	 */
	private boolean mBound = false;
	/**
	 * Created with a 500 ms period but started only from a PIN dialog's dismiss listener; each
	 * expiry checks the error flags and the idle time.
	 */
	private MyTimer bdCloseTimer = new MyTimer(500, true,
			new MyTimerListener() {
				@Override
				public void timerExceeded() {
					// A new error flag on either wheel ends the screen immediately.
					if (M24.getInstance(mActivity).getWheelData()
							.getNewErrorFlagLW()
							|| M24.getInstance(mActivity).getWheelData()
									.getNewErrorFlagRW()) {
						finish();
					}
					// Example: last touch at t and both wheels connected; a check at t + 120001 ms
					// finishes the activity. With a wheel disconnected, idle time never closes the
					// screen.
					if ((System.currentTimeMillis() - mLastTouchTime) > 120000 && M24.getInstance(mActivity).areBothWheelsConnected()) {
						finish();
					}
				}
			});

	/**
	 * All UI and drive setup happens here, not in onCreate, because it needs the bound service and
	 * its M24.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			BTMessageCentralService.LocalBinder binder = (BTMessageCentralService.LocalBinder) service;
			mService = binder.getService();
			// The PIN dialog is shown before the buttons exist; setUpButtons then disables them
			// until onStringInput accepts the PIN.
			final PINInputDialog pinInput = new PINInputDialog(mActivity, getString(R.string.enter_pin),
					getString(R.string.select) + ": " + mService.getM24().getName(), mActivity);
			pinInput.setPassword();
			pinInput.setHint(getString(R.string.enter_pin));
			pinInput.show();
			// The isAlive check matters because a wrong PIN shows a new dialog with the same
			// listener, so dismiss can fire more than once.
			pinInput.mAlert
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!bdCloseTimer.isAlive())		// close bluedrive after 2 minutes without input
								bdCloseTimer.start();
						}
					});

			mBound = true;

			// Order matters: views, joystick and buttons must exist before setUpEM24 calls
			// setControlType. Drive functions must exist before setUpEM24, setUpPowerBar and
			// setTexts read them. The watchdog comes last because its ticks use mEM24 and
			// mDriveFunctions.
			setUpViews();
			setUpJoystick();
			setUpButtons();
			setDriveFunctions(mJoystick,
					(SensorManager) getSystemService(Context.SENSOR_SERVICE));
			setUpEM24();
			setUpPowerBar();
			setTexts();
			setWatchdog();

			if (mService!=null && mActivity!=null) {
				try {
					// Lets the service call leaveBlueDrive; any NullPointerException is only
					// printed, so setup still counts as complete.
					mService.setBlueDriveForceCloseListener(mActivity);
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Stops the watchdog ticks, which would otherwise keep using the lost service.
			mConnectionWatchdog.stopTimer();
			mConnectionWatchdog = null;
			mBound = false;
		}
	};

	/**
	 * Call this method if a user interface relevant operation is being detected
	 */
	public void setTouchTimeNow() {
		// Idle time counts only touches made while driving; touches while stopped do not postpone
		// the two-minute close.
		if (isRunning) {
			mLastTouchTime = System.currentTimeMillis();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the layout cannot be inflated the activity finishes, but the rest of onCreate still
		// runs.
		try {
			setContentView(R.layout.bluedrive_layout);
		} catch (Exception e) {
			AL.e("BlueDrive", "Layout Resource not found!");
			finish();
		}

		setKeepScreenOn();
		mHID = findViewById(R.id.HID);

		// Language Settings
		Locale locale;
		Configuration config;

		// Index 0 to 3 selects de, en, fr or nl; any other value leaves the current locale.
		// Updating the application resources affects every later getString call.
		switch (Settings.getInstance(this).getLanguage()) {
		case 0:
			locale = new Locale("de");
			Locale.setDefault(locale);
			config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
			break;

		case 1:
			locale = new Locale("en");
			Locale.setDefault(locale);
			config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
			break;

		case 2:
			locale = new Locale("fr");
			Locale.setDefault(locale);
			config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
			break;

		case 3:
			locale = new Locale("nl");
			Locale.setDefault(locale);
			config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config,
					null);
			break;
		}

		// save own reference
		mActivity = this;
	}

	private void setUpViews() {
		mLeftLabel = (TextView) findViewById(R.id.lblHIDLeft);
		mRightLabel = (TextView) findViewById(R.id.lblHIDRight);
		ivConnectedState = (ImageView) findViewById(R.id.ivConnection);
		tvConnectedState = (TextView) findViewById(R.id.tvConnection);
		mTVSlow = (TextView) findViewById(R.id.tvSlow);
		mTVFast = (TextView) findViewById(R.id.tvFast);
		mJoystickSymbol = (ImageView) findViewById(R.id.ivJoystick);
		mMotionSymbol = (ImageView) findViewById(R.id.ivMotion);
		mMotionText = (TextView) findViewById(R.id.tvMotion);
		mJoystickText = (TextView) findViewById(R.id.tvJoystick);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		// Cleared so that a connection loss after a new resume can show the finish dialog again.
		finishDialogShown = false;
		super.onResume();
		mHID.setVisibility(View.VISIBLE);
		mHID.invalidate();
		// bind message service
		Intent intent = new Intent(this, BTMessageCentralService.class);
		// Binding is asynchronous; the screen stays unset until onServiceConnected runs.
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

		// set operation mode for activity window
		CruiseMode.getInstance().setOperationMode(
				CruiseMode.OperationMode.BLUEDRIVE);
	}

	@Override
	public void onPause() {
		// Pausing always ends the screen: control is paused, remote mode is switched off, the
		// service is unbound, the operation mode returns to STANDARD and finish is called.
		super.onPause();

		if (mDriveFunctions != null)
			mDriveFunctions.pauseDeviceControl();

		if (mService != null)
			mService.setRemote(false);

		// Posted runnables in stopControl check mButtonLeft for null because these references can
		// be cleared before they run.
		mJoystick = null;
		mButtonLeft = null;
		mButtonRight = null;

		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}

		CruiseMode.getInstance().setOperationMode(
				CruiseMode.OperationMode.STANDARD);
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();

		mJoystick = null;
		mButtonLeft = null;
		mButtonRight = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mJoystick = null;
		mButtonLeft = null;
		mButtonRight = null;

		// stop connection watchdog timer
		if (mConnectionWatchdog != null) {
			mConnectionWatchdog.stopTimer();
			mConnectionWatchdog = null;
		}

		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}

		// The timer is stopped and released; a new instance gets its own timer from the field
		// initialiser.
		bdCloseTimer.stopTimer();
		bdCloseTimer = null;
	}

	public void setDriveFunctions(Joystick joystick, SensorManager sensorManager) {
		// Created paused so nothing moves until a button start calls startDeviceControl.
		mDriveFunctions = new M24DriveFunctions(mService, this,
				mService.getM24(), joystick, sensorManager);
		mDriveFunctions.pauseDeviceControl();
	}

	// watches the wheel connection and updates the connection state display
	public void setWatchdog() {
		mConnectionWatchdog = null;
		// Each tick runs on the timer's thread, so all view changes below are posted to the UI
		// thread.
		mConnectionWatchdog = new MyTimer(300, true // refreshed every 300
													// milliseconds
				, new MyTimerListener() {
					@Override
					public void timerExceeded() {
						mWaitCounter++;

						try {
							// Transition to connected: records BOTH_CONNECTED, shows the connected
							// icon and text, and closes any progress dialog.
							if (mEM24.areBothWheelsConnected()
									&& !lastKnownConnectionState) {
								lastKnownConnectionState = true;
								M24StateHandler
										.setConnectionState(M24StateHandler.ConnectionState.BOTH_CONNECTED);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tvConnectedState
												.setText(R.string.connected);
										ivConnectedState
												.setImageResource(R.drawable.icon_bt_blue);
										closeIndeterminateProgressDialog();
									}
								});
							}

							// While disconnected, every tick pauses control and turns remote mode
							// off, whether or not the state just changed.
							if (!mEM24.areBothWheelsConnected()) {
								mDriveFunctions.pauseDeviceControl();
								mService.setRemote(false);

								// Only on the connected-to-disconnected edge: stop control, reset
								// the joystick, restore texts and show the finish dialog once.
								if (lastKnownConnectionState) {
									lastKnownConnectionState = false;

									stopControl();
									setUpJoystick();

									mActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											setTexts();
											tvConnectedState
													.setText(R.string.not_connected);
											ivConnectedState
													.setImageResource(R.drawable.icon_bt_grey);
										}
									});
									showFinishDialog();
								}
							}
						} catch (Exception e) {
							// Any exception in a tick, such as mEM24 still being null, ends the
							// screen.
							finish();
						}
					}
				});
		mConnectionWatchdog.start();
	}

	private void setKeepScreenOn() {
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			AL.e("BlueDrive", e.toString());
		}
	}

	private void setUpJoystick() {
		mJoystick = (Joystick) findViewById(R.id.joystick);

		try {
			mJoystick.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			AL.e("BlueDrive", e.toString());
		}
	}

	private void setUpButtons() {
		// Defining Left and Right Button

		mButtonLeft = (MyBlueButton) findViewById(R.id.buttonBDL);
		mButtonRight = (MyBlueButton) findViewById(R.id.buttonBDR);

		try {
			mButtonLeft.setMyButtonListener(this);
			mButtonRight.setMyButtonListener(this);
		} catch (Exception e) {
			AL.e("BlueDrive", e.toString());
		}

		// Defining Motion / Joystick Control Button
		mMotionButton = (LinearLayout) findViewById(R.id.buttonMotionControl);
		mJoystickButton = (LinearLayout) findViewById(R.id.buttonJoystickControl);
		// Mode and drive buttons stay disabled until the PIN is accepted in onStringInput.
		mMotionButton.setEnabled(false);
		mJoystickButton.setEnabled(false);
		mButtonLeft.setEnabled(false);
		mButtonRight.setEnabled(false);
	}

	private void setUpPowerBar() {
		mSpeedBar = (SeekBar) findViewById(R.id.speedBar);
		// The listener is attached before setProgress(20), so it is notified of the initial value
		// whenever that value differs from the current progress.
		mSpeedBar.setOnSeekBarChangeListener(new MyPowerAdjustListener(mEM24,
				mDriveFunctions));
		mSpeedBar.setProgress(20);
	}

	private void setTexts() {
		try {
			// Resets the connection label to the waiting text; the watchdog replaces it on the
			// next state change.
			tvConnectedState.setText(R.string.wait);

			mTVSlow.setText(R.string.slow);
			mTVFast.setText(R.string.fast);
			mMotionText.setText(R.string.motion);
			mJoystickText.setText(R.string.joystick);

			// Only motion and full-joystick modes have labels; other control types leave the
			// labels as they are.
			switch (mDriveFunctions.getControlType()) {
			case M24DriveFunctions.CONTROL_MOTION:
				mLeftLabel.setText(R.string.press);
				mRightLabel.setText(R.string.press);
				break;
			case M24DriveFunctions.CONTROL_FULL_JOYSTICK:
				mLeftLabel.setText(R.string.start);
				mRightLabel.setText("");
				break;
			}
		} catch (Exception e) {
			AL.e("BlueDrive", e.toString());
		}
	}

	// Let BlueDriveActivity register itself as an Activity that needs Callbacks
	// on M24 Callbacks
	// Callbacks Defined in M24ConnectionListener can be used in this Activity
	private void setUpEM24() {
		if (mService != null) {
			mEM24 = M24.getInstance(mActivity);
			if (mEM24 != null)
				if (mEM24.getM24ConnectionListener() != null) {
					// Reapplies the current control type so the mode highlight and buttons match
					// mDriveFunctions.
					mEM24.getM24ConnectionListener().addActivity(this);
					setControlType(mDriveFunctions.getControlType());
					// Seeded with the inverse of the current state so the first watchdog tick
					// always sees a change. If connected, the connected UI is shown; if not, the
					// connection-lost path runs and the finish dialog appears.
					lastKnownConnectionState = !mEM24.areBothWheelsConnected();
				}
		}
	}

	// BT Connection Activity result method
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled
				Toast.makeText(this, R.string.bt_enabled, Toast.LENGTH_LONG)
						.show();
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	public boolean onButtonStart() {
		boolean success = true;
		M24.getInstance(this).getM24ConnectionListener().addActivity(this);
		// isRunning is set before the connection check and is not reset when false is returned.
		isRunning = true;

		if (mEM24.areBothWheelsConnected()) {
			// Starts sending control and clears the zero-speed hold only when both wheels are
			// connected.
			mDriveFunctions.startDeviceControl();
			mDriveFunctions.setSpeedToZero(false);
		} else {
			success = false;
		}
		return success;
	}

	// Motion Button Behavior on Click

	public void onButtonMotionControl(View view) {
		// Mode changes are ignored while driving; a 50 ms vibration confirms the switch.
		if (!isRunning) {
			mDriveFunctions.pauseDeviceControl();
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			setControlType(M24DriveFunctions.CONTROL_MOTION);
		}
	}

	// Joystick Button Behavior on Click

	public void onButtonJoystickControl(View view) {
		if (!isRunning) {
			mDriveFunctions.pauseDeviceControl();
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
			setControlType(M24DriveFunctions.CONTROL_FULL_JOYSTICK);
		}
	}

	public void showIndeterminateProgressDialog(final String title, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Created on the UI thread and kept so closeIndeterminateProgressDialog can
				// dismiss it later.
				mIndeterminateProgressDialog = ProgressDialog.show(BlueDriveActivity.this, title, text,
						true);
			}
		});
	}

	public void closeIndeterminateProgressDialog() {
		if (mIndeterminateProgressDialog != null) {
			mIndeterminateProgressDialog.dismiss();
		}
	}

	// setting Type of Drive Control

	protected void setControlType(int type) {
		try {
			// Clearing isRunning and pausing first means the device never keeps moving under the
			// old mode while the UI switches.
			isRunning = false;
			mDriveFunctions.pauseDeviceControl();
			mDriveFunctions.setControlType(type);
			switch (type) {

			case M24DriveFunctions.CONTROL_MOTION: // motionBased
				mJoystick.setVisibility(View.INVISIBLE);
				// The selected mode is drawn in light blue (0, 200, 255) and the other in grey
				// (157, 157, 157). Motion mode hides the joystick and shows both buttons.
				mMotionText.setTextColor(Color.rgb(0, 200, 255));
				mMotionSymbol.setImageResource(R.drawable.icon_motion_blue);
				mJoystickText.setTextColor(Color.rgb(157, 157, 157));
				mJoystickSymbol.setImageResource(R.drawable.icon_joystick);
				mButtonRight.setVisibility(View.VISIBLE);
				mButtonLeft.setCircleColor(Color.BLUE);
				mButtonRight.setCircleColor(Color.BLUE);
				break;
			case M24DriveFunctions.CONTROL_FULL_JOYSTICK: // joystick
				// Full-joystick mode enables both axes and hides the right button, so the left
				// button alone toggles start and stop.
				mJoystick.setAxisState(Joystick.X_Y_Axis_ON);
				mJoystick.setVisibility(View.VISIBLE);
				mJoystickText.setTextColor(Color.rgb(0, 200, 255));
				mMotionSymbol.setImageResource(R.drawable.icon_motion);
				mMotionText.setTextColor(Color.rgb(157, 157, 157));
				mJoystickSymbol
						.setImageResource(R.drawable.icon_joystick_blue);
				mButtonRight.setVisibility(View.INVISIBLE);
				mButtonLeft.setCircleColor(Color.BLUE);
				mButtonRight.setCircleColor(Color.BLUE);
				break;
			case M24DriveFunctions.CONTROL_TURN_ORIENTATION:
				// The turn modes each switch off one joystick axis; tank and speech modes only
				// hide the joystick.
				mJoystick.setAxisState(Joystick.XAXIS_OFF);
				mJoystick.setVisibility(View.VISIBLE);
				break;
			case M24DriveFunctions.CONTROL_TURN_JOYSTICK:
				mJoystick.setAxisState(Joystick.YAXIS_OFF);
				mJoystick.setVisibility(View.VISIBLE);
				break;
			case M24DriveFunctions.CONTROL_TANK:
				mJoystick.setVisibility(View.INVISIBLE);
				break;
			case M24DriveFunctions.CONTROL_SPEECH:
				mJoystick.setVisibility(View.INVISIBLE);
				break;
			}

			switch (mDriveFunctions.getControlType()) {
			case M24DriveFunctions.CONTROL_MOTION:
				mLeftLabel.setText(R.string.press);
				mRightLabel.setText(R.string.press);
				break;
			case M24DriveFunctions.CONTROL_FULL_JOYSTICK:
				mLeftLabel.setText(R.string.start);
				mRightLabel.setText("");
				break;
			}
		} catch (Exception e) {
			// On any exception the UI can be left partly switched; the control type in
			// mDriveFunctions has already been set.
			e.printStackTrace();
		}
	}

	// What happens when Back Button is pressed

	public void onArrowBackPressed(View v) {
		// Unbinds after delegating to the default back handling.
		super.onBackPressed();
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean success = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Two back presses within 3000 ms are needed to leave: the first shows a hint and arms
			// the flag, and the second pauses control before going back. Example: presses at 0 ms
			// and 2500 ms leave; presses at 0 ms and 3500 ms only show the hint twice.
			if (mDoubleBackToExitPressedOnce) {
				mDriveFunctions.pauseDeviceControl();
				super.onBackPressed();
			} else {
				this.mDoubleBackToExitPressedOnce = true;
				Toast.makeText(this, getString(R.string.back_while_bd),
						Toast.LENGTH_SHORT).show();

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mDoubleBackToExitPressedOnce = false;
					}
				}, 3000);
			}

		} else {
			// use default key behaviour
			super.onKeyDown(keyCode, event);
			// Other keys get default handling, but false is returned regardless of what the
			// superclass reported.
			success = false;
		}

		return success;
	}

	public void lostControl() {
		// Any failure while stopping, for example no bound service, ends the screen instead.
		try {
			setTexts();
			stopControl();
			mService.stopCommunicationThreads();
		} catch (Exception e) {
			finish();
		}
	}

	public void stopControl() {
		mDriveFunctions.pauseDeviceControl();
		isRunning = false;

		// Can be called from the watchdog thread, so the button colour reset is posted to the UI
		// thread.
		if (mDriveFunctions.getControlType() == M24DriveFunctions.CONTROL_FULL_JOYSTICK) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mButtonLeft != null)
					{
						mButtonLeft.setCircleColor(Color.BLUE);
					}
					
				}
			});
		} else if (mDriveFunctions.getControlType() == M24DriveFunctions.CONTROL_MOTION) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mButtonLeft != null)
					{
						mButtonLeft.setCircleColor(Color.BLUE);
					}
				}
			});
		}
	}

	@Override
	public void onTouch(MyBlueButton button, int actionX, int actionY) {
		// TouchEvent from Left Button
		if (button == (MyBlueButton) findViewById(R.id.buttonBDL)) {

			// Only events whose two coordinates are both -1 are handled.
			if (mDriveFunctions.getControlType() == M24DriveFunctions.CONTROL_MOTION && actionX == -1
					&& actionY == -1) {

				if (!isRunning) {
					// Fewer than 5 watchdog ticks since setup: start is refused with a waiting
					// message.
					if (mWaitCounter < 5) {
						Toast.makeText(this, getString(R.string.wait),
								Toast.LENGTH_LONG).show();
					} else {
						// Motion mode is hold-to-drive: both buttons turn green and the mode
						// buttons are locked until a release.
						if (onButtonStart()) {
							if (button != null && mButtonRight != null) {
								button.setCircleColor(Color.GREEN);
								mButtonRight.setCircleColor(Color.GREEN);

								mMotionButton.setEnabled(false);
								mJoystickButton.setEnabled(false);

								setTouchTimeNow();
							}
						}

					}
				}
			} else if (mDriveFunctions.getControlType() == M24DriveFunctions.CONTROL_FULL_JOYSTICK && actionX == -1
					&& actionY == -1) {

				// In full-joystick mode the left button toggles: start when stopped, stop when
				// running.
				if (!isRunning) {
					if (mWaitCounter < 5) {
						Toast.makeText(this, getString(R.string.wait),
								Toast.LENGTH_LONG).show();
					} else {
						if (onButtonStart()) {
							mLeftLabel.setText(R.string.stop);
							button.setCircleColor(Color.GREEN);
							setTouchTimeNow();
						}
					}

				} else {
					stopControl();
					button.setCircleColor(Color.BLUE);

					mLeftLabel.setText(R.string.start);
				}
			}
		}
		// TouchEvent from Right Button
		else if (button == (MyBlueButton) findViewById(R.id.buttonBDR)) {

			// The right button only acts in motion mode and mirrors the left button's start.
			if (mDriveFunctions.getControlType() == M24DriveFunctions.CONTROL_MOTION && actionX == -1
					&& actionY == -1) {

				if (!isRunning) {
					if (mWaitCounter < 5) {
						Toast.makeText(this, getString(R.string.wait),
								Toast.LENGTH_LONG).show();
					} else {
						if (onButtonStart()) {
							button.setCircleColor(Color.GREEN);
							mButtonLeft.setCircleColor(Color.GREEN);

							mMotionButton.setEnabled(false);
							mJoystickButton.setEnabled(false);

							setTouchTimeNow();
						}
					}

				}
			}
		}
	}

	@Override
	public void onReleasedEvent(View view) {
		// onReleaseEvent from Left Button
		MyBlueButton button = (MyBlueButton) view;
		if (button == (MyBlueButton) findViewById(R.id.buttonBDL)) {
			// Releasing either button in motion mode zeroes the speed, clears isRunning and
			// unlocks the mode buttons; releases in other modes do nothing.
			switch (mDriveFunctions.getControlType()) {
			// Motion Based
			case M24DriveFunctions.CONTROL_MOTION:
				if (button != null && mButtonRight != null) {
					button.setCircleColor(Color.BLUE);
					mButtonRight.setCircleColor(Color.BLUE);

					mDriveFunctions.setSpeedToZero(true);
					isRunning = false;
					mMotionButton.setEnabled(true);
					mJoystickButton.setEnabled(true);

					setTouchTimeNow();
				}
				break;
			}
		}
		// onReleaseEvent from Right Button
		else if (button == (MyBlueButton) findViewById(R.id.buttonBDR)) {
			switch (mDriveFunctions.getControlType()) {
			case M24DriveFunctions.CONTROL_MOTION:
				if (button != null && mButtonLeft != null) {
					button.setCircleColor(Color.BLUE);
					mButtonLeft.setCircleColor(Color.BLUE);

					mDriveFunctions.setSpeedToZero(true);
					isRunning = false;
					mMotionButton.setEnabled(true);
					mJoystickButton.setEnabled(true);

					setTouchTimeNow();
				}
				break;
			}
		}
	}

	@Override
	public void onSizeChanged(int maxjoystickradius) {

	}

	@Override
	public void onStringInput(DialogInterface dialog, int whichButton,
			String stringInput) {
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:

			// Compares the entry with the PIN stored in M24; a match enables the mode and drive
			// buttons.
			if (stringInput.equals(mEM24.getPIN())) {
				mMotionButton.setEnabled(true);
				mJoystickButton.setEnabled(true);
				mButtonLeft.setEnabled(true);
				mButtonRight.setEnabled(true);
			} else {
				Toast.makeText(mActivity, R.string.wrong_pin,
						Toast.LENGTH_LONG).show();
				// A wrong PIN re-prompts with a fresh dialog carrying the same dismiss listener
				// that starts the close timer.
				final PINInputDialog pinInput = new PINInputDialog(mActivity, getString(R.string.enter_pin),
						getString(R.string.select) + ": " + mService.getM24().getName(), this);
				pinInput.setPassword();
				pinInput.setHint(getString(R.string.enter_pin));
				pinInput.show();
				pinInput.mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (!bdCloseTimer.isAlive()) {		// close bluedrive after 2 minutes without input
							bdCloseTimer.start();
						}
					}
				});
			}

			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancelling the PIN dialog leaves the screen.
			finish();
			break;
		}
	}

	/**
	 * The superclass is not called, so no view state is saved for recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// do nothing
	}

	// implemented from BlueDriveForceCloseListener

	@Override
	public void leaveBlueDrive() {

		// Called through the service's force-close listener; control stops first, then the UI is
		// updated on the UI thread.
		stopControl();

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setTexts();
				tvConnectedState.setText(R.string.not_connected);
				ivConnectedState.setImageResource(R.drawable.icon_bt_grey);
				try {

					showFinishDialog();
				} catch (Exception e) {
				}
			}
		});
	}

	// Dialog to inform the user that the connection has been lost
	private void showFinishDialog() {
		// The flag is checked and set before posting, so the watchdog and leaveBlueDrive show at
		// most one dialog between resumes. Confirming the dialog, or failing to show it, ends the
		// screen.
		if (!finishDialogShown) {
			finishDialogShown = true;
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						HintDialog.show(mActivity,
								getString(R.string.bt_connection_failed),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								});
					} catch (Exception e) {
						finish();
					}
				}
			});
		}
	}
}
