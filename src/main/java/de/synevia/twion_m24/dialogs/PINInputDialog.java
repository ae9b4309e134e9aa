package de.synevia.twion_m24.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.synevia.twion_m24.R;

/**
 * Non-cancelable text prompt. The instance itself is the button listener and hands the typed text
 * on.
 */
public class PINInputDialog
  implements DialogInterface.OnClickListener {

  private EditText mInput;
  private AlertDialog.Builder mBuilder;
  private PINInputListener mStringInputListener;
  public AlertDialog mAlert;
  private View myView;

  public PINInputDialog(Context context, String title, String text, PINInputListener stringInputListener) {
    //Set up the view for the dialogs
    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    myView = factory.inflate(R.layout.dialogs_pin_input, null);

    //Create the builder
    mBuilder = new AlertDialog.Builder(context);
    //Set the title
    mBuilder.setTitle(title);
    //Set the message
    mBuilder.setMessage(text);
    //Set not cancelable
    mBuilder.setCancelable(false);
    //Set the custom view
    mBuilder.setView(myView);
    //Set the buttons
    mBuilder.setPositiveButton(R.string.ok, this);
    mBuilder.setNegativeButton(R.string.cancel, this);

    // The setters below look the field up again from the same inflated view, so they change this
    // same field.
    mInput = (EditText) myView.findViewById(R.id.strInput);
    mInput.requestFocus();
    mStringInputListener = stringInputListener;
  }

  public void setInputTypeNumbers() {
    ((EditText) myView.findViewById(R.id.strInput)).setInputType(InputType.TYPE_CLASS_NUMBER);
  }

  public void setPassword() {
    ((EditText) myView.findViewById(R.id.strInput)).setTransformationMethod(PasswordTransformationMethod.getInstance());
    ((EditText) myView.findViewById(R.id.strInput)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  }

  public void setIcon(Drawable icon) {
    mBuilder.setIcon(icon);
  }

  public void setHint(String hint) {
    ((EditText) myView.findViewById(R.id.strInput)).setHint(hint);
  }

  /**
   * Each call creates a new AlertDialog from the builder, with the view taken out of an earlier
   * one. Builder options such as the icon must be set before calling this.
   */
  public void show() {
    if (myView.getParent() != null)
      ((ViewGroup) myView.getParent()).removeView(myView);
    mAlert = mBuilder.create();
    mAlert.show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Runs for both OK and Cancel, and the current text is passed either way. Only which tells the
    // buttons apart.
    mStringInputListener.onStringInput(dialog, which, mInput.getText().toString());
  }

  public interface PINInputListener {
    public void onStringInput(DialogInterface dialog, int which, String input);
  }
}
