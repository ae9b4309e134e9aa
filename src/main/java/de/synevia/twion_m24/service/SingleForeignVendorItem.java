/*
 * A list row that inflates its own layout, shows a vendor's name and location, and reports taps on
 * the row to a listener as a vendor selection.
 */
package de.synevia.twion_m24.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.twion_m24.R;

/**
 * Item view showing a single foreign vendor
 * 
 *
 */
public class SingleForeignVendorItem extends LinearLayout {
	
	private OnForeignVendorSelectedListener mListener;
	private View mRootview;
	private TextView tvName;
	private TextView tvCountry;
	private Vendor mVendor;

	public SingleForeignVendorItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRootview = inflate(context, R.layout.single_foreign_vendor_item, this);
		tvName = (TextView)mRootview.findViewById(R.id.tvVendorName);
		tvCountry = (TextView)mRootview.findViewById(R.id.tvVendorCountry);
		
		mRootview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap is ignored until both a vendor and a listener have been set.
				if (mVendor != null && mListener != null) {
					mListener.onVendorSelected(mVendor);
				}
			}
		});
	}
	
	public View getView() {
		return mRootview;
	}
	
	public void setVendor(Vendor vendor) {
		mVendor = vendor;
		tvName.setText(mVendor.getName());
		// A non-empty state is shown first, otherwise a non-null region; if neither exists, the
		// country text keeps whatever it held before.
		if (mVendor.getState() != null && !mVendor.getState().equals("")) {
			tvCountry.setText(mVendor.getState());
		} else if (mVendor.getRegion() != null) {
			tvCountry.setText(mVendor.getRegion());
		}
	}
	
	public Vendor getVendor() {
		return mVendor;
	}
	
	public void setListener(OnForeignVendorSelectedListener listener) {
		mListener = listener;
	}
	
}
