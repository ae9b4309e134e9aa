/*
 * Handles the choice of a stored wheelpair from a list dialog and acts by mode. CONNECT loads the
 * pair's addresses, codes, PIN and wheel names from WheelpairDatabaseHelper into the shared M24
 * object, then either connects at once or asks for the PIN first. SWAP asks for confirmation,
 * loads the same data, then swaps and saves the wheels. DELETE asks for confirmation and removes
 * the entry unless it is the pair now connected. onClick records the chosen index and name before
 * dispatching, and onStringInput checks the typed PIN against the loaded one.
 */
package de.synevia.twion_m24.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.WheelPairManager;
import de.synevia.twion_m24.bluetooth.WheelpairDatabaseHelper;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.PINInputDialog;
import de.synevia.twion_m24.dialogs.YesNoDialog;

public class MySelectWheelPairListener implements DialogInterface.OnClickListener, PINInputDialog.PINInputListener {

	// ///////////////////////////////////////////////// Constants

	public static final String EXTRA_KEY_NAME = "name";
	public static final String EXTRA_KEY_LEFT_ADDRESS = "leftAddress";
	public static final String EXTRA_KEY_RIGHT_ADDRESS = "rightAddress";
	public static final String EXTRA_KEY_LEFT_CODE = "leftCode";
	public static final String EXTRA_KEY_RIGHT_CODE = "rightCode";
	/**
	 * Mode values given to the constructor; selectWheelPairByName switches on them, and any other
	 * value makes a selection do nothing.
	 */
	public static final int CONNECT = 0;
	public static final int SWAP = 1;
	public static final int DELETE = 2;

	// ///////////////////////////////////////////////// Properties
	private int mMode;
	private PINInputDialog mStrInput;
	private M24 mM24;
	private CharSequence[] mCharSeq;
	/**
	 * Index into mCharSeq of the last list choice, set only by onClick; when selectWheelPairByName
	 * is called directly it stays 0, so later reads of mCharSeq[mSel] use the first entry.
	 */
	private int mSel;
	private String mName;
	TwionMainActivity mMainActivity;

	// ///////////////////////////////////////////////// Constructor
	public MySelectWheelPairListener(TwionMainActivity activity, M24 myeM24, CharSequence[] charSeq, int mode) {
		mSel = 0;
		mMode = 0;
		mM24 = myeM24;
		mCharSeq = charSeq;
		mMode = mode;
		mMainActivity = activity;
		mName = "";
	}

	public void selectWheelPairByName(CharSequence sequence) {
		mName = sequence.toString();
		AL.e("Name", mName.toString());
		switch (mMode) {
		case CONNECT:
			// Each getter opens its own database connection and returns an empty string when no
			// row has this name, so an unknown name leaves the M24 fields empty instead of
			// failing.
			mM24.mLeftWheelAddress = WheelpairDatabaseHelper.getLeftAddress(mM24.mContext, mName);
			mM24.mRightWheelAddress = WheelpairDatabaseHelper.getRightAddress(mM24.mContext, mName);
			mM24.mLeftWheelCode = WheelpairDatabaseHelper.getLeftSN(mM24.mContext, mName);
			mM24.mRightWheelCode = WheelpairDatabaseHelper.getRightSN(mM24.mContext, mName);
			mM24.mPIN = WheelpairDatabaseHelper.getPIN(mM24.mContext, mName);
			mM24.setLeftWheelName(WheelpairDatabaseHelper.getLeftName(mM24.mContext, mName));
			mM24.setRightWheelName(WheelpairDatabaseHelper.getRightName(mM24.mContext, mName));
			// When the name equals the pair TwionApplication reports as already having its PIN
			// entered, the PIN dialog is skipped and the first wheel is connected at once.
			if (TwionApplication.wheelPairWithPinEnteredAlready().toString().equals(mName)) {
				// do no more pin dialogs now!
				M24StateHandler.setIntendedDisconnect(false);
				mM24.setName(mCharSeq[mSel].toString());
				TwionMainActivity.getMainActivity().connectToFirstWheelNormally();
			} else {
				// The dialog reports back to onStringInput on this listener, which compares the
				// input with the mM24.mPIN value loaded just above.
				mStrInput = new PINInputDialog(mMainActivity, mM24.mContext.getString(R.string.enter_pin), mM24.mContext.getString(R.string.select) + ": " + mName, this);
				mStrInput.setPassword();
				mStrInput.setHint(mMainActivity.getString(R.string.enter_pin));
				mStrInput.show();
			}
			break;

		case SWAP:
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This runs for either button, so the screen is unlocked whether or not the
					// swap is confirmed.
					mMainActivity.unlockScreen();
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						mM24.mLeftWheelAddress = WheelpairDatabaseHelper.getLeftAddress(mM24.mContext, mName);
						mM24.mRightWheelAddress = WheelpairDatabaseHelper.getRightAddress(mM24.mContext, mName);
						mM24.mLeftWheelCode = WheelpairDatabaseHelper.getLeftSN(mM24.mContext, mName);
						mM24.mRightWheelCode = WheelpairDatabaseHelper.getRightSN(mM24.mContext, mName);
						mM24.setName(mName);
						mM24.mPIN = WheelpairDatabaseHelper.getPIN(mM24.mContext, mName);
						mM24.setLeftWheelName(WheelpairDatabaseHelper.getLeftName(mM24.mContext, mName));
						mM24.setRightWheelName(WheelpairDatabaseHelper.getRightName(mM24.mContext, mName));
						// The swap and save act on this pair only because all of its fields were
						// loaded into mM24 in the lines above.
						mM24.swapWheels(false);
						mM24.saveChanges();
						Toast.makeText(mMainActivity, mMainActivity.getString(R.string.swapped), Toast.LENGTH_LONG).show();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Button NO pressed
						// dropout
						break;
					}
				}
			};
			YesNoDialog.show(mMainActivity, mMainActivity.getString(R.string.swap_wheels) + " ?", listener);
			break;

		case DELETE:
			// Deleting is refused only when the name equals the current M24 name and both wheels
			// are connected; a pair with that name that is not fully connected can still be
			// deleted.
			if (M24.getInstance(mMainActivity).getName().equals(mName) && M24.getInstance(mMainActivity).areBothWheelsConnected()) {
				// this is the wheelpair currently connected, cancel with Hint text
				HintDialog.show(mMainActivity, mMainActivity.getString(R.string.hint_delete_conn_wheelpair), null);
			} else {
				DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							Intent data = new Intent();
							// The entry to remove is taken from mCharSeq[mSel], the clicked list
							// item, not from mName.
							data.putExtra(MySelectWheelPairListener.EXTRA_KEY_NAME, mCharSeq[mSel].toString());
							WheelPairManager myWPMW = new WheelPairManager(mMainActivity, data);
							myWPMW.removeEntryByName(mCharSeq[mSel].toString());
							Toast.makeText(mMainActivity, mMainActivity.getString(R.string.deleted), Toast.LENGTH_LONG).show();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							// dropout
							break;
						}
					}
				};
				YesNoDialog.show(mMainActivity, mMainActivity.getString(R.string.delete_this), listener1);
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index must be stored before dispatch because the DELETE and PIN paths read
		// mCharSeq[mSel] later.
		mSel = which;
		mName = mCharSeq[which].toString();
		selectWheelPairByName(mName);
	}

	@Override
	public void onStringInput(DialogInterface dialog, int which, String input) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// A wrong PIN shows a toast and opens a new PIN dialog for the same entry, so the
			// prompt repeats until the PIN matches or the user cancels.
			if (input.equals(mM24.mPIN)) {
				M24StateHandler.setIntendedDisconnect(false);
				mM24.setName(mCharSeq[mSel].toString());
				TwionMainActivity.getMainActivity().connectToFirstWheelNormally();
				// The pair name is recorded only after a correct PIN, once the connect has been
				// started.
				TwionApplication.setWheelPairName(mCharSeq[mSel].toString());
			} else {
				Toast.makeText(mM24.mContext, R.string.wrong_pin, Toast.LENGTH_LONG).show();
				mStrInput = new PINInputDialog(mMainActivity, mM24.mContext.getString(R.string.enter_pin), mM24.mContext.getString(R.string.select) + ": " + mCharSeq[mSel].toString(), this);
				mStrInput.setPassword();
				mStrInput.setHint(mM24.mContext.getString(R.string.enter_pin));
				mStrInput.show();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancelling resets the connection state to NEVER_CONNECTED, while the M24 fields
			// loaded in selectWheelPairByName stay set.
			M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.NEVER_CONNECTED);
			break;
		}
	}
}
