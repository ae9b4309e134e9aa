/*
 * Builds and shows a non-cancelable two-button dialog from a layout and returns it already
 * showing. Both buttons pass the clicked View to the caller's listener and then dismiss the
 * dialog.
 */
package de.synevia.twion_m24.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import de.synevia.twion_m24.R;

public class CustomDialogTwoButtons {
	public static Dialog show(Context context, String textLeft, String textRight, String title, String msg, OnClickListener onClickListener) {
		
		final OnClickListener listener = onClickListener;
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.custom_twobuttondialog);
		// With cancel disabled, back presses and outside touches do nothing, so only the two
		// buttons close the dialog.
		dialog.setCancelable(false);
		Button buttonL = (Button) dialog.findViewById(R.id.buttonL);
		Button buttonR = (Button) dialog.findViewById(R.id.buttonR);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.msg);
		buttonL.setOnClickListener(onClickListener);
		buttonR.setOnClickListener(onClickListener);

        // Replaces the registration above; the listener runs before dismiss, so it still sees the
        // dialog open.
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
		buttonR.setText(textRight);


		dialog.show();
		return dialog;
	}

}
