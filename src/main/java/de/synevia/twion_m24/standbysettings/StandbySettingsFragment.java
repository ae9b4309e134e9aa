/*
 * Shows the standby screen and, when both wheels are connected, prompts the user to switch the
 * standby state. onCreateView builds the view, sets the heading through updateFragment, registers
 * with the main activity and then calls showQuestion. showQuestion reads the stored standby state,
 * shows a dialog and writes the new state when the user answers. A static flag shared by all
 * instances stops a second prompt while one is open. Tapping the screen, or calling
 * resetShowingFlag, clears that flag.
 */
package de.synevia.twion_m24.standbysettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.YesNoDialog;
import de.synevia.twion_m24.helpers.Settings;

/**
 * Standby prompt screen. The settings value inStandByMode() picks the prompt: STANDBY offers to
 * switch on, OPERATIONAL offers to switch off, and any other value shows nothing.
 */
public final class StandbySettingsFragment extends Fragment {
	public static final int			KM							= 0;
	public static final int			MI							= 1;
	private TwionMainActivity		mActivity;
	// responding Texts:
	private TextView				mHeading;
	private Settings				mySettings;
	View							mRootview;
	private View					mParentLL;
	/**
	 * dialogShowing is static, so every instance shares it and prompts do not stack. Each new
	 * dialog dismisses this fragment's previous one.
	 */
	private Dialog			mDialog;
	private static boolean			dialogShowing				= false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mActivity is set in onAttach, which runs before onCreateView, so the settings lookup
		// already has the host activity.
		mySettings = Settings.getInstance(mActivity);
		mRootview = inflater.inflate(R.layout.fragment_standbysettings, container, false);
		mHeading = (TextView) mRootview.findViewById(R.id.heading);
		mParentLL = mRootview.findViewById(R.id.parentLL);

		updateFragment();

		mActivity.registerFragment(this, TwionMainActivity.TabIndex.STANDBYSETTINGSTAB);
		// The prompt appears only when both wheels are connected and no new wheel pair is being
		// created. Otherwise the screen hands back to drive info at once.
		if (mActivity.isBothWheelsConnected() && M24StateHandler.isCreatingNewWheelpair() == false) {
			showQuestion();

		} else {
			mActivity.showDriveInfo(false);

		}
		mParentLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the shared flag first lets a tap reopen the prompt even if an earlier
				// dialog left the flag set.
				dialogShowing = false;
				showQuestion();
			}
		});
		return mRootview;
	}

	public void showQuestion() {
		// The flag is tested before anything else, so a call made while a prompt is open does
		// nothing and the open dialog stays.
		if (mySettings.inStandByMode() == Settings.STANDBY && dialogShowing == false) {
			dialogShowing = true;
			if (mDialog != null)
				mDialog.dismiss();

			mDialog = HintDialog.show(mActivity, getString(R.string.switch_on), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming switch-on stores OPERATIONAL, so the next showQuestion offers
					// switch-off instead.
					mySettings.setStandByMode(Settings.OPERATIONAL);
					mActivity.showDriveInfo(false);
					dialogShowing = false;
				}
			});
		} else if (dialogShowing == false && mySettings.inStandByMode() == Settings.OPERATIONAL) {
			dialogShowing = true;
			if (mDialog != null)
				mDialog.dismiss();
			// Switch-off is offered only while no charger is connected. With a charger, only a
			// hint to unplug is shown and the stored state stays OPERATIONAL.
			if (mActivity.isChargerConnected() == false) {
				mDialog = YesNoDialog.show(mActivity, getString(R.string.switch_off), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Cruise mode is forced back to STANDARD before WAIT_FOR_STANDBY is stored.
							CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
							mySettings.setStandByMode(Settings.WAIT_FOR_STANDBY);
							mActivity.showDriveInfo(false);
							mActivity.showRemTimeDialog();
							dialogShowing = false;
							break;
						// Declining leaves the state OPERATIONAL and only returns to drive info.
						case DialogInterface.BUTTON_NEGATIVE:
							mActivity.showDriveInfo(false);
							dialogShowing = false;
							break;
						}
					}
				});
			} else {
				mDialog = HintDialog.show(mActivity, getString(R.string.unplug_standby), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.showDriveInfo(false);
						dialogShowing = false;
					}
				});
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (TwionMainActivity) activity;
	}

	synchronized public void updateFragment() {
		// getString and mActivity need an attached host, so nothing runs before attach. The text
		// is posted to the UI thread so callers on other threads can use this method.
		if (isAdded() && isAdded()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHeading.setText(getString(R.string.standby));

				}
			});
		}

	}

	/**
	 * Only clears the shared flag, and the open dialog is not dismissed. The next showQuestion can
	 * then prompt again.
	 */
	public void resetShowingFlag() {
		dialogShowing = false;

	}
}
