/*
 * Shows a yes/no question that cannot be dismissed in any other way, and reports the answer to a
 * single listener.
 */
package de.synevia.twion_m24.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.twion_m24.R;

/**
 * Non-cancelable question. Yes reports BUTTON_POSITIVE and no BUTTON_NEGATIVE to the same listener.
 */
public class YesNoDialog {
	public static Dialog show(Context context, String text, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		// As the dialog cannot be cancelled, it closes only through one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, onClickListener);
		builder.setNegativeButton(R.string.no, onClickListener);
		AlertDialog alert = builder.create();
		alert.show();
		// The dialog is returned so that the caller can dismiss it from code.
		return alert;
	}
}
