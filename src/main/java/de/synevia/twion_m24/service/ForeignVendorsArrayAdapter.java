/*
 * Turns each vendor in the given list into a row showing only the vendor's state, or its region
 * when the state is null or empty. Rows are recycled: a newly inflated row stores its looked-up
 * text views in a ForeignVendorViewHolder tag, and a reused convertView gets them back from that
 * tag.
 */
package de.synevia.twion_m24.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.synevia.twion_m24.R;

import java.util.List;

public class ForeignVendorsArrayAdapter extends ArrayAdapter {

	private Context mContext;
	private List<Vendor> mArrayList;
	
	public ForeignVendorsArrayAdapter(Context context, int resource,
			List<Vendor> pVendorList) {
		super(context, resource, pVendorList);
		// The same list instance the superclass holds, so changes to it show up after
		// notifyDataSetChanged.
		mArrayList = pVendorList;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		
		ForeignVendorViewHolder holder;
		
		if (row == null) {
			final LayoutInflater mInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(R.layout.single_foreign_vendor_item,
					parent, false);

			holder = new ForeignVendorViewHolder();
			
			holder.tvCountry = (TextView) row
					.findViewById(R.id.tvVendorCountry);
			holder.tvName = (TextView) row.findViewById(R.id.tvVendorName);

			row.setTag(holder);
		} else {
			holder = (ForeignVendorViewHolder) row.getTag();

		}

		Vendor singleVendor = mArrayList.get(position);

		// The name view is hidden on every bind, so rows show the location text alone.
		holder.tvName.setVisibility(View.GONE);
		if(singleVendor.getState() != null && !singleVendor.getState().equals("")){
			holder.tvCountry.setText(singleVendor.getState());
		} else {
			holder.tvCountry.setText(singleVendor.getRegion());
		}
		
		return row;
	}
	
	/**
	 * Caches a row's two text views so findViewById runs only when the row is first inflated.
	 */
	static class ForeignVendorViewHolder {
		TextView tvName;
		TextView tvCountry;
	}
}
