/*
 * Builds the general contact screen and wires four buttons. One composes a callback-request mail,
 * one dials the phone number from resources, one opens the foreign vendor list through the main
 * activity, and one opens the website string. DemandRecallListener assembles the mail text from
 * stored preferences and puts bracketed or "unknown" fillers in for any missing value.
 */
package de.synevia.twion_m24.service;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;

public class GeneralContactFragment extends Fragment {

	private Button mCallBackButton;
	private EditText mPhoneNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(
				R.layout.fragment_general_contact, container, false);

		// The emailSyneviaButton view sends the callback-request mail.
		mCallBackButton = (Button)layout.findViewById(R.id.emailSyneviaButton);
		mCallBackButton.setOnClickListener(new DemandRecallListener());

		// Dials the number held in the phone-number string resource, read through the main
		// activity.
		View.OnClickListener callSyneviaListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TwionMainActivity.ServiceFeatures.dialNumber(TwionMainActivity
						.getMainActivity().getString(R.string.syneviaPhoneNumber));
			}
		};
		layout.findViewById(R.id.callSyneviaButton).setOnClickListener(callSyneviaListener);

		layout.findViewById(R.id.btnForeignVendors).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TwionMainActivity activity = TwionMainActivity.getMainActivity();
				activity.showForeignVendorListFragment();
			}
		});

		// The view with id callBackButton opens the website URL from resources rather than placing
		// a call.
		layout.findViewById(R.id.callBackButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TwionMainActivity.ServiceFeatures.openUrl(getString(R.string.syneviaWebsite));
					}
				});

		return layout;
	}

	/**
	 * Collects the recipient, subject and a formatted body, then hands them to the mail client
	 * helper.
	 */
	public class DemandRecallListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String recipient = getString(R.string.syneviaMail);
			String subject = getString(R.string.mailCallBackSubject);

			// Get callback number
			String callBackNumber = TwionMainActivity
					.getPref("personaldata_mobile") != null ? TwionMainActivity
					.getPref("personaldata_mobile") : "";
			// The mobile number wins; the phone preference is read only when no mobile number is
			// stored.
			if (TextUtils.isEmpty(callBackNumber)) {
				callBackNumber = TwionMainActivity
						.getPref("personaldata_phone") != null ? TwionMainActivity
						.getPref("personaldata_phone") : "";
			}

			// Generate mail content
			String msgText = getString(R.string.mailCallBackContent);
			String systemNumber = TwionMainActivity
					.getPref("mydevice_systemno");
			String firstname = TwionMainActivity
					.getPref("personaldata_firstname");
			String lastname = TwionMainActivity.getPref("personaldata_name");

			// Missing values get fillers, so the formatted body never shows "null".
			if (TextUtils.isEmpty(callBackNumber)) {
				callBackNumber = "(" + getString(R.string.unknown) + ")";
			}

			if (TextUtils.isEmpty(systemNumber)) {
				systemNumber = getString(R.string.unknown);
			}

			if (TextUtils.isEmpty(firstname)) {
				firstname = "[" + getString(R.string.first_name) + "]";
			}

			if (TextUtils.isEmpty(lastname)) {
				lastname = "[" + getString(R.string.last_name) + "]";
			}

			// With no first name stored, this yields the bracketed first_name string, a space, and
			// the last name.
			String customer = firstname + " " + lastname;

			// The mailCallBackContent string must take three arguments in this order: system
			// number, callback number, customer name.
			String content = String.format(msgText, systemNumber,
					callBackNumber, customer);

			TwionMainActivity.ServiceFeatures.openMailClient(recipient, subject, content);
		}
	}
}
