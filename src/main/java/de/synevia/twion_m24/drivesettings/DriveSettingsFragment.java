/*
 * Drive-settings tab where the user picks a support speed and a minimum capacity with two seek
 * bars. Choices are written through the hosting activity, and stored values are read from
 * Settings. The speed bar has two positions: the low one applies MIN_SPEED at once, while the high
 * one disables the bar and asks for confirmation, with SpeedSettingListener routing the answer to
 * setMaxSpeed. updateFragment redraws labels and bars from Settings and leaves the speed bar alone
 * while a confirmation is pending.
 */
package de.synevia.twion_m24.drivesettings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.common.TwionMainActivity.TabIndex;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.YesNoDialog;
import de.synevia.twion_m24.helpers.Settings;

public class DriveSettingsFragment extends Fragment {

	/**
	 * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the listeners
	 * created there can use it.
	 */
	private TwionMainActivity mActivity;
	DriveSettingsFragment mDriveSettingsFragment;
	private View mRootview;
	private SeekBar mBarMaxSpeed;
	private SeekBar mBarCapacity;
	private TextView mDigitMaxSpeed;
	private TextView mDigitMinCap;
	private TextView mUnitMaxSpeed;
	private TextView mHeading;
	private TextView mLblMaxSpeed;
	private TextView mLblMinCap;
	private ImageView mSpeedInfo;
	private ImageView mCapacityInfo;

	private Settings mySettings;
	
	/**
	 * True from the moment the high-speed confirmation opens until the chosen answer is applied.
	 */
	private boolean mDialogShowing = false;
	LayoutInflater mInflater;
	ViewGroup mContainer;
	
	/**
	 * Keeps a second hint dialog from opening while one is up; only that hint's button clears it.
	 */
	private boolean blockInfo = false;
	
	private static final int MIN_SPEED = 6;
	private static final int MAX_SPEED = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mContainer = container;
		// Kept so the anonymous listeners below can hand the fragment to SpeedSettingListener,
		// since inside them this refers to the listener.
		mDriveSettingsFragment = this;
		mRootview = inflater.inflate(R.layout.fragment_drivesettings, container, false);

		mBarMaxSpeed = (SeekBar) mRootview.findViewById(R.id.barMaxSpeed);
		mDigitMaxSpeed = (TextView) mRootview.findViewById(R.id.digitMaxSpeed);
		mUnitMaxSpeed = (TextView) mRootview.findViewById(R.id.tvSpeedSettingsUnit);
		mBarCapacity = (SeekBar) mRootview.findViewById(R.id.barCapacity);
		mDigitMinCap = (TextView) mRootview.findViewById(R.id.digitMinCap);
		mLblMaxSpeed = (TextView) mRootview.findViewById(R.id.lblMaxSpeed);
		mLblMinCap = (TextView) mRootview.findViewById(R.id.llblMinCap);
		mSpeedInfo = (ImageView) mRootview.findViewById(R.id.info_speedSetting);
		mCapacityInfo = (ImageView) mRootview.findViewById(R.id.info_CapacitySetting);
		mSpeedInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showHintSpeed();
			}

		});
		
		mCapacityInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHintCapa();
			}
		});

		mHeading = (TextView) mRootview.findViewById(R.id.heading);

		// Called on the UI thread while added, so runOnUiThread runs the refresh right away,
		// before the seek bar listeners below are attached.
		updateFragment();
		
		mBarMaxSpeed
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
						if (mActivity != null) {
							if (mActivity.isBothWheelsConnected()) {
								// Clamps the bar to the two positions the code handles: 0 for low
								// and 1 for high.
								if (seekBar.getProgress() < 0)
									seekBar.setProgress(0);
								else if (seekBar.getProgress() > 1)
									seekBar.setProgress(1);
								
								if (seekBar.getProgress() > 0) {
									// The bar stays disabled until setMaxSpeed applies the
									// dialog's answer, so the user cannot drag it again in the
									// meantime.
									mBarMaxSpeed.setEnabled(false);
									mDialogShowing = true;
									if (mySettings.getUnit() == Settings.MI)
										YesNoDialog.show(mActivity,
												getString(R.string.speed_warning_mph),
												new SpeedSettingListener(mDriveSettingsFragment));
									else
										YesNoDialog.show(mActivity,
												getString(R.string.speed_warning),
												new SpeedSettingListener(mDriveSettingsFragment));
								} else {
									mActivity.setSupportSpeed(MIN_SPEED);
								}
							} else {
								// Undoes the drag by redrawing from stored settings, then offers
								// to connect.
								updateFragment();
								mActivity.showDoYouWantToConnectDialog();
							}

						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							int progress, boolean fromUser) {
						// Unit MI shows mph: MIN_SPEED (6) for the high position, MAX_SPEED - 6 (4)
						// for low. Otherwise km/h: 10 high, 6 low.
						if (mySettings.getUnit() == Settings.MI) {
							if (progress > 0)
								mDigitMaxSpeed
										.setText(Integer.toString(MIN_SPEED));
							else
								mDigitMaxSpeed
										.setText(Integer.toString(MAX_SPEED - 6));
							mUnitMaxSpeed.setText(getString(R.string.mph));
						} else {
							if (progress > 0)
								mDigitMaxSpeed.setText(Integer
										.toString(MAX_SPEED));
							else
								mDigitMaxSpeed.setText(Integer
										.toString(MIN_SPEED));
							mUnitMaxSpeed.setText(getString(R.string.kmh));
						}
					}
				});

		mBarCapacity
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {

						// Post message to process in UI thread
						Handler myHandler = new Handler();
						// new Handler() binds to the calling thread's looper, here the UI thread,
						// so the update runs after this callback returns and reads the bar's final
						// progress.
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								// Progress is offset by 10: progress 0 stores 10 and progress 20
								// stores 30.
								mDigitMinCap.setText(Integer.toString(mBarCapacity
										.getProgress() + 10));
								mActivity.setMinCapacity(mBarCapacity
										.getProgress() + 10);
							}
						});
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(final SeekBar seekBar,
							int progress, boolean fromUser) {
						// Post message to process in UI thread
						Handler myHandler = new Handler();
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								mDigitMinCap.setText(Integer.toString(mBarCapacity.getProgress() + 10));
							}
						});
					}
				});
		mActivity
				.registerFragment(this, TabIndex.DRIVESETTINGSTAB);
		return mRootview;
	}

	private void showHintCapa() {
		// isAdded guards getString, which throws when the fragment is not attached to an activity.
		if (isAdded() && !blockInfo) {
			blockInfo = true;
			HintDialog.show(mActivity, getString(R.string.hint_capacity), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					blockInfo = false;
				}
			});
		}
	}

	private void showHintSpeed() {
		if (isAdded() && !blockInfo) {
			blockInfo = true;
			HintDialog.show(mActivity, getString(R.string.hint_speed), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					blockInfo = false;
				}
			});
		}
	}

	/**
	 * Both branches post their work, so the speed is set and mDialogShowing is cleared after the
	 * dialog's click callback returns. The bar is re-enabled immediately for any button value.
	 */
	public void setMaxSpeed(int button) {
		mBarMaxSpeed.setEnabled(true);
		switch (button) {
		case DialogInterface.BUTTON_POSITIVE: // higher support speed confirmed
			// Post message to process in UI thread
			Handler myHandler1 = new Handler();
			myHandler1.post(new Runnable() {
				@Override
				public void run() {

					mActivity.setSupportSpeed(MAX_SPEED);
					// Cleared before updateFragment so the refresh redraws the speed bar from the
					// newly stored speed.
					mDialogShowing = false;

					updateFragment();
				}
			});
			break;
		case DialogInterface.BUTTON_NEGATIVE: // higher support speed declined
			// Post message to process in UI thread
			Handler myHandler2 = new Handler();
			myHandler2.post(new Runnable() {
				@Override
				public void run() {
					// Moves the bar back to low, because the drag left it in the high position.
					mBarMaxSpeed.setProgress(0);
					mActivity.setSupportSpeed(MIN_SPEED);
					mDialogShowing = false;

					updateFragment();
				}
			});
			break;
		}
		// Runs at once, before the posted work, and redraws the capacity digit from the bar's
		// current progress.
		mDigitMinCap.setText(Integer.toString(mBarCapacity.getProgress() + 10));
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (TwionMainActivity) activity;
		mySettings = Settings.getInstance(mActivity);
	}

	public void updateFragment() {
		if (isAdded()) {
			// runOnUiThread lets callers on other threads request a redraw; on the UI thread it
			// runs immediately.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHeading.setText(R.string.drivesettings);
					mLblMinCap.setText(R.string.min_cap);
					if (mySettings.getUnit() == Settings.MI)
						mLblMaxSpeed.setText(R.string.maximum_support_speed_mph);
					else
						mLblMaxSpeed.setText(R.string.maximum_support_speed);
					
					// A stored minimum capacity of 30 gives progress 20, which reverses the +10
					// offset used when storing.
					mBarCapacity.setProgress(mySettings.getMinCapacity()
							- 10);
					mDigitMinCap.setText(Integer.toString(mBarCapacity
							.getProgress() + 10));
					if (!mDialogShowing) {
						int speed = mySettings.getSupportSpeed();
						int progress = 0;
						// Any stored speed above MIN_SPEED maps to the high position.
						if (speed > MIN_SPEED) // check if the higher support speed is set
							progress = 1;
						mBarMaxSpeed.setProgress(progress);
						if (mySettings.getUnit() == Settings.MI) {
							if (progress > 0)
								mDigitMaxSpeed.setText(Integer.toString(MIN_SPEED));
							else
								mDigitMaxSpeed.setText(Integer.toString(MAX_SPEED - 6));
							mUnitMaxSpeed.setText(getString(R.string.mph));
						} else {
							// In km/h the digit shows the stored speed itself rather than
							// MIN_SPEED or MAX_SPEED; for example, a stored 8 shows 8 with the bar
							// in the high position.
							mDigitMaxSpeed.setText(Integer.toString(speed));
							mUnitMaxSpeed.setText(getString(R.string.kmh));
						}
					}
				}
			});
		}
	}

}
