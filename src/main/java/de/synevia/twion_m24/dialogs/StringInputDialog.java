/*
 * Wraps an alert that holds a single text field and reports the field's contents to a listener the
 * caller supplies. The constructor inflates the field's layout and prepares the builder. The
 * setters then adjust the field or the builder. show creates and displays a dialog, and either
 * button hands the current text to the listener.
 */
package de.synevia.twion_m24.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.synevia.twion_m24.R;

public class StringInputDialog
  implements DialogInterface.OnClickListener {

  private EditText mInput;
  private AlertDialog.Builder mBuilder;
  private StringInputListener mStringInputListener;
  private AlertDialog mAlert;
  private LengthFilter sLengthFilter;
  private static final int PIN_LEN = 3;
  private View myView;

  public StringInputDialog(Context context, String title, String text, StringInputListener stringInputListener) {
    //Set up the view for the dialogs
    LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    myView = factory.inflate(R.layout.dialogs_string_input, null);

    //Create the builder
    mBuilder = new Builder(context);
    //Set the title
    mBuilder.setTitle(title);
    //Set the message
    mBuilder.setMessage(text);
    //Set the custom view
    mBuilder.setView(myView);
    //Set the buttons
    mBuilder.setPositiveButton(R.string.ok, this);
    mBuilder.setNegativeButton(R.string.cancel, this);

    mInput = (EditText) myView.findViewById(R.id.strInput);
    mInput.requestFocus();
    mStringInputListener = stringInputListener;
  }

  /**
   * setInputType replaces the whole input type, so when both this and setPassword are called, the
   * one called last decides the field's type.
   */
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
   * Builds a new AlertDialog each call, with the view taken out of an earlier one, so builder
   * options such as the icon must be set first.
   */
  public void show() {
    // A View can have only one parent, and adding one that still has a parent throws
    // IllegalStateException, so a second show would fail without this step.
    if (myView.getParent() != null)
      ((ViewGroup) myView.getParent()).removeView(myView);
    mAlert = mBuilder.create();
    mAlert.show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Runs for both OK and Cancel, and the text is read at click time, so the listener gets the
    // typed text even on Cancel and must check which.
    mStringInputListener.onStringInput(dialog, which, mInput.getText().toString());
  }

  public interface StringInputListener {
    public void onStringInput(DialogInterface dialog, int which, String input);
  }

  /**
   * setFilters replaces any earlier filters on the field and caps input at PIN_LEN (3) characters;
   * longer typed or pasted text is cut to its first three.
   */
  public void setInputFilter() {
    sLengthFilter = new LengthFilter(PIN_LEN);
    mInput.setFilters(new InputFilter[] { sLengthFilter });
  }
}
