/*
 * Builds and shows a non-cancelable three-button dialog from a layout, sets its title, message and
 * button labels, and returns it already showing. The caller's single listener receives every click
 * and tells the buttons apart by the clicked View. The left and right buttons also dismiss the
 * dialog after the listener runs.
 */
package de.synevia.twion_m24.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import de.synevia.twion_m24.R;

public class CustomDialogThreeButtons {
	public static Dialog show(Context context, String textLeft, String textMiddle, String textRight, String title, String msg, OnClickListener onClickListener) {

		final OnClickListener listener = onClickListener;
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_threebuttondialog);
		dialog.setCancelable(false);
		Button buttonL = (Button) dialog.findViewById(R.id.buttonL);
		Button buttonR = (Button) dialog.findViewById(R.id.buttonR);
		Button buttonM = (Button) dialog.findViewById(R.id.buttonM);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.msg);
		// The left and right registrations are replaced below by dismissing wrappers; the middle
		// button keeps this listener, so a middle click leaves the dialog open.
		buttonL.setOnClickListener(onClickListener);
		buttonM.setOnClickListener(onClickListener);
		buttonR.setOnClickListener(onClickListener);
		
        buttonL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        buttonR.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        dialog.setTitle(title);
		tvMsg.setText(msg);
		buttonL.setText(textLeft);
		buttonM.setText(textMiddle);
		buttonR.setText(textRight);


		dialog.show();
		return dialog;
	}
}
