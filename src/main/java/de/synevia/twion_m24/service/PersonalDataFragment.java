/*
 * Builds an editable personal-data form from a JSON list of field definitions, then keeps each
 * field's value in preferences under a per-field key. onCreateView loads the definitions, inflates
 * one FormItemLayout per field tagged with its id, and then restores saved values into those
 * views. OK and onPause write the current values back, while Cancel reloads the last saved values.
 * Save, cancel, detach and destroy all pass through leaveEditMode, which hides the keyboard and
 * clears the focus recorded by onFocusChange.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.AssetHelper;
import de.synevia.twion_m24.helpers.FormItemLayout;

import java.lang.reflect.Type;
import java.util.Collection;

public class PersonalDataFragment extends Fragment implements
		View.OnFocusChangeListener, View.OnClickListener {
	
	//~ Static fields/initializers =========================================================================================================
	private static final String allowedChars = "[0-9+/]+";
	/**
	 * Matches digits, capital letters and hyphens only, so a lowercase chunk such as "ab" is
	 * rejected; this is why the postcode field asks the keyboard for capitals.
	 */
	private static final String allowedCharsPLZ = "[0-9A-Z-]+";
	
	//~ Instance fields ===================================================================================================================
	private ViewGroup mLayout;
	/**
	 * Its order drives view creation, saving and restoring, and each field id serves both as the
	 * view tag and as the suffix of the preference key.
	 */
	private Collection<FormField> mFields;
	private LayoutInflater mInflater;
	
	/**
	 * The form view that currently has focus, or null when none does; leaveEditMode clears its
	 * focus.
	 */
	private View mCurrentlyFocusedView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mLayout = (ViewGroup)inflater.inflate(R.layout.fragment_personal_data, container, false);
		
		// Lets the root itself take focus, so that when a field gives up focus the root can hold
		// it instead of passing it straight to another field.
		mLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		mLayout.setFocusableInTouchMode(true);

		// The field views must be inflated and tagged before restoreForm looks them up by tag, so
		// these steps stay in this order.
		mFields = loadFormFields();
		populateForm(mFields);
		mLayout.findViewById(R.id.ok).setOnClickListener(this);
		mLayout.findViewById(R.id.cancel).setOnClickListener(this);
		
		restoreForm();
		
		return mLayout;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		leaveEditMode();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		leaveEditMode();
	}
	
	/**
	 * Refreshes the options menu, hides the soft keyboard and drops focus from the active field.
	 */
	private void leaveEditMode() {
		getActivity().supportInvalidateOptionsMenu();
		hideKeyboard();
		if (mCurrentlyFocusedView != null) {
			mCurrentlyFocusedView.clearFocus();
		}
	}
	
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when no view has focus; the resulting
			// NullPointerException is caught, so hiding the keyboard is simply skipped.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		catch (NullPointerException e) {
		}
	}

	/**
	 * Deletes all data stored for this form
	 */
	private void clearData() {
		for (FormField ff : mFields) {
			String id = "";
			try {
				id = ff.getId();
				TwionMainActivity.setPref(getPrefKey(id), null);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Save currently filled in data
	 */
	private void saveForm() {
		leaveEditMode();
		for (FormField ff : mFields) {
			String id = "";
			try {
				id = ff.getId();
				// If no view carries this tag, the NullPointerException is caught and printed, and
				// the loop still saves the remaining fields.
				FormItemLayout item = (FormItemLayout) mLayout.findViewWithTag(id);
				TwionMainActivity.setPref(getPrefKey(id), item.getFieldValue());
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Recovers the form fields from the persistent storage
	 */
	private void restoreForm() {

		for (FormField ff : mFields) {
			String id = "";
			try {
				id = ff.getId();
				String value = TwionMainActivity.getPref(getPrefKey(id));
				FormItemLayout item = (FormItemLayout) mLayout.findViewWithTag(id);
				item.setFieldValue(value);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause() {
		// Saving on pause keeps edits when the user leaves without pressing OK, so Cancel only
		// undoes changes made since the last save or pause.
		saveForm();
		super.onPause();
	}
	
	/**
	 * Builds the preferences key for a specific field
	 */
	private String getPrefKey(String id) {
		// For example, the id "email" gives the key "personaldata_email"; clearData, saveForm and
		// restoreForm all build keys this way.
		return "personaldata_" + id;
	}
	
	/**
	 * Discards unsaved edits by writing the stored values back into the views.
	 */
	private void resetForm() {
		leaveEditMode();
		restoreForm();
	}
	
	/**
	 * Loads JSON template of form fields
	 */
	private Collection<FormField> loadFormFields(){
		AssetHelper<FormField> assetHelper = new AssetHelper<FormField>(this.getActivity());
		String jsonContent = assetHelper.readTextFile(getString(R.string.personalDataFileName));
		Gson gson = new Gson();
		Type collectionType = new TypeToken<Collection<FormField>>(){}.getType();
		// The JSON is expected to be an array of field objects; populateForm skips building the
		// form when this result is null.
		return gson.fromJson(jsonContent, collectionType);
	}

	/**
	 * Add form field views
	 */
	private void populateForm(Collection<FormField> fields){
		if (fields != null) {
			LinearLayout formWrapper = (LinearLayout) mLayout.findViewById(R.id.formWrapper);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			for (FormField ff : fields) {
				FormItemLayout item = (FormItemLayout) mInflater.inflate(R.layout.partial_form_field, mLayout, false);
				item.setLayoutParams(params);
				item.setOnFocusChangeListener(this);
				item.setTitle(ff.getTitle());
				item.setHint(ff.getHint());

				final String id = ff.getId();
				item.setTag(id);
				int inputType = InputType.TYPE_CLASS_TEXT;
				// Only the first matching branch applies: a firstname field gets a separator
				// inserted above it and stays plain text, and an id containing both "plz" and
				// "phone" gets only the postcode flag.
				if (id.contains("firstname")) {
					View layout = mInflater.inflate(R.layout.personaldata_separator, mLayout, false);
					TextView tmp = (TextView)layout.findViewById(R.id.tvSeparator);
					formWrapper.addView(tmp);
				}
				else if (id.contains("plz")) {
					inputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
				}
				else if (id.contains("phone") || id.contains("mobile")) {
					// TYPE_CLASS_TEXT (0x1) OR'ed with TYPE_CLASS_PHONE (0x3) gives 0x3, so the
					// result is the phone input class.
					inputType |= InputType.TYPE_CLASS_PHONE;
				}
				else if (id.contains("email")) {
					inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				}
				
				item.setInputType(inputType);
				
				if (id.contains("phone") || id.contains("mobile")) {
					item.setTextFilter(new InputFilter() {
						
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							// Returning source accepts the inserted chunk and returning "" drops
							// all of it; an empty source, as sent for deletions, is always
							// accepted so backspace still works.
							if (source.equals("") || source.toString().matches(allowedChars)) {
								return source;
							}
							return "";
						}
					});
				}
				else if (id.contains("plz")) {
					item.setTextFilter(new InputFilter() {
						
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							if (source.equals("") || source.toString().matches(allowedCharsPLZ)) {
								return source;
							}
							return "";
						}
					});					
				}
				
				formWrapper.addView(item);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// The recorded view is the one leaveEditMode clears; losing focus resets it to null.
			mCurrentlyFocusedView = v;
		}
		else {
			mCurrentlyFocusedView = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			resetForm();
			break;
		case R.id.ok:
			saveForm();
			break;
		}
	}
}
