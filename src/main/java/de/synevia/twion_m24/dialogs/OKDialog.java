/*
 * Shows a non-cancelable alert with accept and decline buttons and returns it.
 */
package de.synevia.twion_m24.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.synevia.twion_m24.R;

public class OKDialog {
  public static AlertDialog show(Context context,
                                 String text,
                                 String title,
                                 DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(text)
      .setCancelable(false)
      .setPositiveButton(R.string.accept, onClickListener);
    
      // Both buttons share one listener, which must check the which argument: BUTTON_POSITIVE for
      // accept, BUTTON_NEGATIVE for decline.
      builder.setNegativeButton(R.string.decline, onClickListener);
  
    builder.setTitle(title);
    final AlertDialog alert = builder.create();
    alert.show();
    return alert;
  }
}
