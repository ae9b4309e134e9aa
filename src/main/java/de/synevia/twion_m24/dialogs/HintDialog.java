package de.synevia.twion_m24.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.twion_m24.R;

/**
 * Non-cancelable hint with one OK button. The listener may be null; callers that continue a flow
 * do so only from it.
 */
public class HintDialog {
	public static Dialog show(Context context, String text, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.hint);
		builder.setMessage(text);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, onClickListener);
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}
}
