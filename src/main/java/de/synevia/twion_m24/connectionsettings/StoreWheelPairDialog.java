/*
 * Builds a non-cancelable dialog with a name field and two PIN fields, each limited to letters and
 * digits, with the name capped at 25 characters and each PIN at 4. Both buttons report to one
 * StringInputListener with the button code and the name text, and the caller reads the PIN fields
 * through their getters. show may be called again, each time creating a fresh AlertDialog from the
 * same builder and view.
 */
package de.synevia.twion_m24.connectionsettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.synevia.twion_m24.R;

public class StoreWheelPairDialog implements android.content.DialogInterface.OnClickListener {

	public AlertDialog mAlert;
	private AlertDialog.Builder mBuilder;

	private EditText mInputName;
	private EditText mInputPINA;
	private EditText mInputPINB;
	

	private static final String allowedCharsRegex = "[0-9a-zA-Z]+";
	private static final int NAME_MAX_LEN = 25;
	private static final int PIN_LEN = 4;

	private StringInputListener mStringInputListener;
	private Context mContext;

	private InputFilter mCharacterFilter;
	private InputFilter.LengthFilter mLengthFilter25;
	private InputFilter.LengthFilter mLengthFilter4;
	private View myView;

	public static interface StringInputListener {
		void onStringInput(DialogInterface dialog, int which,
				String input);
	}

	public StoreWheelPairDialog(Context context, String title, String message, StringInputListener stringInputListener) {

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		myView = inflater.inflate(R.layout.dialogs_store_wheelpair, null);

		mBuilder = new AlertDialog.Builder(context);

		mBuilder.setTitle(title);
		mBuilder.setMessage(null);
		mBuilder.setView(myView);
		mBuilder.setPositiveButton(R.string.ok, this);
		mBuilder.setNegativeButton(R.string.cancel, this);
		mBuilder.setCancelable(false);

		mInputName = (EditText) myView.findViewById(R.id.textEdit);
		mInputPINA = (EditText) myView.findViewById(R.id.assign_pin);
		mInputPINB = (EditText) myView.findViewById(R.id.confirmPIN);
		mInputName.requestFocus();

		mContext = context;
		mStringInputListener = stringInputListener;

		setInputFilters();

	}

	public void setIcon(Drawable icon) {
		mBuilder.setIcon(icon);
	}

	/**
	 * The view is detached from an earlier dialog first, because an Android view can have only one
	 * parent and adding it to the new dialog would otherwise throw.
	 */
	public Dialog show() {
		// Each call builds a new AlertDialog, with the view taken out of an earlier one. mAlert
		// holds the most recent one.
		if (myView.getParent() != null)
			((ViewGroup) myView.getParent()).removeView(myView);
		mAlert = mBuilder.create();

		mAlert.show();
		
		return mAlert;
	}

	private void setInputFilters() {

		// Accepts an inserted chunk only if every character is a letter or digit; otherwise the
		// whole chunk is dropped. So pasting ab-c inserts nothing, while typing 5 goes through.
		// Empty input, as on deletion, always passes.
		mCharacterFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				if (source.equals("") || source.toString().matches(allowedCharsRegex)) {
					return source;
				}

				return "";

			}
		};
																		  
		mLengthFilter25 = new InputFilter.LengthFilter(NAME_MAX_LEN);
		mLengthFilter4 = new InputFilter.LengthFilter(PIN_LEN);

		// The length filter runs first, so a chunk is trimmed to the remaining room before the
		// character check sees it.
		mInputName.setFilters(new InputFilter[] { mLengthFilter25, mCharacterFilter });
		mInputPINA.setFilters(new InputFilter[] { mLengthFilter4, mCharacterFilter });
		mInputPINB.setFilters(new InputFilter[] { mLengthFilter4, mCharacterFilter });

	}

	/**
	 * Both OK and cancel end up here; which tells them apart, and only the name text is passed on.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mStringInputListener.onStringInput(dialog, which, mInputName.getText().toString());
	}

	public EditText getmInputName() {
		return mInputName;
	}
	
	public EditText getInputPINA() {
		return mInputPINA;
	}
	
	public EditText getInputPINB() {
		return mInputPINB;
	}

}
