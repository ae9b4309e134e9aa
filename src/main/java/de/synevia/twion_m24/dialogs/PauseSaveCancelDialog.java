/*
 * Offers continue, save and cancel choices for a tour through one alert. The constructor sets up
 * the builder, and each show turns it into a new dialog.
 */
package de.synevia.twion_m24.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.synevia.twion_m24.R;

public class PauseSaveCancelDialog {
  private AlertDialog mAlert;
  private Builder mBuilder;
  private View myView;
  
  public PauseSaveCancelDialog(Context context, DialogInterface.OnClickListener listener) {
    //Create the builder
    mBuilder = new Builder(context);
    //Set the title
    mBuilder.setTitle(R.string.tour_options);
    //Set the message
    mBuilder.setMessage(R.string.what_do);
    //Set the buttons
    mBuilder.setPositiveButton(R.string.continue_tour, listener);
    // One listener serves all three buttons: BUTTON_POSITIVE continues, BUTTON_NEGATIVE saves and
    // BUTTON_NEUTRAL cancels the tour.
    mBuilder.setNegativeButton(R.string.save_tour, listener);
    mBuilder.setNeutralButton(R.string.cancel_tour, listener);
  }

  public void setIcon(Drawable icon) {
    mBuilder.setIcon(icon);
  }

  /**
   * Creates a fresh dialog on each call, so setIcon only affects dialogs shown after it.
   */
  public AlertDialog show() {
    mAlert = mBuilder.create();
    mAlert.show();
    return (mAlert);
  }

}
