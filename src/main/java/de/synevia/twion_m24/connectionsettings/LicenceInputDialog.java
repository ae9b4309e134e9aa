/*
 * Asks for a licence key in a dialog that only its OK or Cancel button can close. Both buttons
 * send the typed text, the dialog and the button id to one StringInputListener. The caller builds
 * the dialog with the constructor and then calls show.
 */
package de.synevia.twion_m24.connectionsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import de.synevia.twion_m24.R;

/**
 * Non-cancelable prompt for the licence key. OK and Cancel both hand the typed key on; the caller
 * tells them apart by which.
 */
public class LicenceInputDialog implements DialogInterface.OnClickListener {

	private EditText mInput;
	private AlertDialog.Builder mBuilder;
	private StringInputListener mStringInputListener;

	public interface StringInputListener {
		void onStringInput(DialogInterface dialog, int which, String input);
	}

	public LicenceInputDialog(Context context, String title, StringInputListener stringInputListener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = inflater.inflate(R.layout.dialogs_string_input, null);

		mBuilder = new AlertDialog.Builder(context);
		mBuilder.setTitle(title);
		mBuilder.setView(myView);
		// Both buttons share this object as their click listener, so onClick must tell them apart
		// by which.
		mBuilder.setPositiveButton(R.string.ok, this);
		mBuilder.setNegativeButton(R.string.cancel, this);
		// Back and touches outside do not close the dialog, so the listener is only reached
		// through a button.
		mBuilder.setCancelable(false);

		mInput = (EditText) myView.findViewById(R.id.strInput);
		mInput.requestFocus();
		mStringInputListener = stringInputListener;
	}

	public void show() {
		mBuilder.create().show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is DialogInterface.BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel; the text
		// is passed on unchecked and may be empty.
		mStringInputListener.onStringInput(dialog, which, mInput.getText().toString());
	}
}
