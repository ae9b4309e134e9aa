/*
 * Shows a non-cancelable dialog with the two wheel MAC values as read-only text and two editable
 * wheelcode fields, and hands the typed codes to a listener when OK or Cancel is pressed. The
 * constructor inflates the layout, fills the views and prepares a builder; show() then creates a
 * dialog from that builder, so it needs the constructor's setup. Both edit fields share one filter
 * chain: character check, eight-character limit, then upper-casing.
 */
package de.synevia.twion_m24.connectionsettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.synevia.twion_m24.R;

public class WheelcodeDialog implements DialogInterface.OnClickListener {
	
	public AlertDialog mAlert;
	private StringInputListener mStringInputListener;
	private AlertDialog.Builder mBuilder;
	private TextView tvMAC1Descr, tvMAC2Descr, tvMAC1Value, tvMAC2Value, tvRC1Descr, tvRC2Descr;
	private EditText etRC1, etRC2;
	private InputFilter mCharacterFilter;
	private InputFilter.AllCaps mAllCapsFilter;
	private InputFilter.LengthFilter mLengthFilter;
	/**
	 * Kept so show() can detach it from an earlier dialog before a new one adopts it.
	 */
	private View myView;
	
	private static final int WHEELCODE_LENGTH = 8;
	private static final String allowedCharsRegex = "[0-9a-zA-Z ]+"; // Letters, digits and spaces are allowed.
	
	public static interface StringInputListener {
		 
	    /**
	     * Called when a dialog button is pressed, returning the Wheelcodes
	     *
	     * @param which		Position of the button pressed.
	     * @param input1	Input Wheelcode 1
	     * @param input2	Input Wheelcode 2
	     */
	    public abstract void onStringInput(DialogInterface alert, int which, String input1, String input2);
	 
	}
	
	public WheelcodeDialog(Context context, String inputRC1, String inputRC2, String inputMAC1, String inputMAC2, StringInputListener stringInputListener) {
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myView = factory.inflate(R.layout.dialogs_wheelcode, null);
		tvMAC1Descr = (TextView)myView.findViewById(R.id.tvMAC1Descr);
		tvMAC2Descr = (TextView)myView.findViewById(R.id.tvMAC2Descr);
		tvMAC1Value = (TextView)myView.findViewById(R.id.tvMAC1Value);
		tvMAC2Value = (TextView)myView.findViewById(R.id.tvMAC2Value);
		tvRC1Descr = (TextView)myView.findViewById(R.id.tvRC1Descr);
		tvRC2Descr = (TextView)myView.findViewById(R.id.tvRC2Descr);
		etRC1 = (EditText)myView.findViewById(R.id.etRC1Value);
		etRC2 = (EditText)myView.findViewById(R.id.etRC2Value);
		
		tvMAC1Descr.setText(context.getString(R.string.wheel_1));
		tvMAC2Descr.setText(context.getString(R.string.wheel_2));
		tvRC1Descr.setText(context.getString(R.string.wheelcode) + " 1:");
		tvRC2Descr.setText(context.getString(R.string.wheelcode) + " 2:");
		etRC1.setText(inputRC1);
		etRC2.setText(inputRC2);
		tvMAC1Value.setText(inputMAC1);
		tvMAC2Value.setText(inputMAC2);
		
		//Create the dialog first
		this.mBuilder = new AlertDialog.Builder(context);
		this.mBuilder.setTitle(R.string.wheelcode_dialog_title);
		// The back key cannot dismiss the dialog, so only the two buttons close it and the
		// listener always receives one of them.
		this.mBuilder.setCancelable(false);
		this.mBuilder.setView(myView);	
		// Both buttons route to onClick here; the listener tells them apart by the which argument.
		this.mBuilder.setPositiveButton(R.string.ok, this);
		this.mBuilder.setNegativeButton(R.string.cancel, this);
		this.mStringInputListener = stringInputListener;
		
		// Set input filters for EditText
		setInputFilters();
	}
	
	/**
	 * Creates a new AlertDialog from the builder on every call; mAlert holds only the latest one.
	 * The view is taken out of an earlier dialog first.
	 */
	public Dialog show() {
	    // A view can have only one parent, and adding a still-attached view to a new dialog throws
	    // IllegalStateException.
	    if (myView.getParent() != null)
	        ((ViewGroup) myView.getParent()).removeView(myView);
	    this.mAlert = this.mBuilder.create();
	    this.mAlert.show();
	    return this.mAlert;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// If reading either field throws NullPointerException, the listener is still called,
			// with two empty strings.
			mStringInputListener.onStringInput(dialog, which, etRC1.getText().toString(), etRC2.getText().toString());
		} catch (NullPointerException e) {
			mStringInputListener.onStringInput(dialog, which, "", "");
		}
	}
	
	private void setInputFilters() {
		
		mCharacterFilter = new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// A deletion arrives as an empty source, which would fail the one-or-more regex,
				// so it must be let through here.
				if (!source.equals("")) { // for backspace
					// The whole inserted chunk is tested at once, so a paste such as "AB-1" is
					// dropped entirely rather than just its dash.
					if(!source.toString().matches(allowedCharsRegex)){
						return "";
					}
				}
				return source;
			}
	    };
	
	    mLengthFilter = new InputFilter.LengthFilter(WHEELCODE_LENGTH);
	    mAllCapsFilter = new InputFilter.AllCaps();
	    
	    // Filters run in array order, so pasting "abc12345xyz" into an empty field passes the
	    // regex, is cut to "abc12345", then becomes "ABC12345".
	    etRC1.setFilters(new InputFilter[] {mCharacterFilter, mLengthFilter, mAllCapsFilter});
		etRC2.setFilters(new InputFilter[] {mCharacterFilter, mLengthFilter, mAllCapsFilter});
	}
}
