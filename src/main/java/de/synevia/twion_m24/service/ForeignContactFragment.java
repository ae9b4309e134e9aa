/*
 * Shows one vendor's name, its state or region, and call, mail and web buttons, each shown only
 * when the vendor has that contact detail. The vendor is passed to the constructor and read once
 * in onCreateView, after the views are looked up. Each button's click hands the vendor's address,
 * URL or number to the static helpers on TwionMainActivity.ServiceFeatures.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;

public class ForeignContactFragment extends Fragment {

	private Button btnCall;
	private Button btnMail;
	private Button btnWeb;
	private TextView tvVendorCountry;
	private TextView tvVendorName;
	private TwionMainActivity mActivity = TwionMainActivity.getMainActivity();
	private View mRootView;

	private Vendor mVendor;
	
	/**
	 * The vendor may be null; then the layout keeps its default texts and buttons.
	 */
	public ForeignContactFragment(Vendor pVendor){
		mVendor = pVendor;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.fragment_foreign_contact,
				container, false);
	
		mActivity = TwionMainActivity.getMainActivity();
		
		btnCall = (Button) mRootView.findViewById(R.id.callVendorButton);
		btnMail = (Button) mRootView.findViewById(R.id.emailVendorButton);
		btnWeb = (Button) mRootView.findViewById(R.id.websiteVendorButton);
		tvVendorCountry = (TextView)mRootView.findViewById(R.id.tvVendorCountry);
		tvVendorName = (TextView)mRootView.findViewById(R.id.tvVendorName);
		
		// Must run after the lookups above, since it writes into these views.
		setVendorAttributes();
		
		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	private void setVendorAttributes(){
		if(mVendor!= null){
			tvVendorName.setText(mVendor.getName());
			// A null or empty state falls back to the region, so a vendor whose state is "" shows
			// its region instead.
			if(mVendor.getState() != null && !mVendor.getState().equals("")){
				tvVendorCountry.setText(mVendor.getState());
			} else {
				tvVendorCountry.setText(mVendor.getRegion());
			}
			
			// All three buttons start hidden and the checks below reveal only those with matching
			// data, so a vendor with only a phone shows just the call button.
			btnMail.setVisibility(View.GONE);
			btnCall.setVisibility(View.GONE);
			btnWeb.setVisibility(View.GONE);
			if(mVendor.hasEmail()){
				btnMail.setVisibility(View.VISIBLE);
				btnMail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the mail client addressed to the vendor, with an empty subject and
						// body.
						TwionMainActivity.ServiceFeatures.openMailClient(mVendor.getEmail(), "", "");
					}
				});
			}
			if(mVendor.hasUrl()){
				btnWeb.setVisibility(View.VISIBLE);
				btnWeb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TwionMainActivity.ServiceFeatures.openUrl(mVendor.getUrl());
					}
				});
			}
			
			if(mVendor.hasPhone()){
				btnCall.setVisibility(View.VISIBLE);
				btnCall.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						TwionMainActivity.ServiceFeatures.dialNumber(mVendor.getPhone());
					}
				});
			}
		} 
	}

}
