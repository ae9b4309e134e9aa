/*
 * Shows each discovered device as a row with its name, address and a checkbox, and keeps the
 * activity's device list in step with its own contents. add skips any item whose address is
 * already listed, and clear empties both lists. Each checkbox change writes the selected flag into
 * the item and calls selectionChanged on the activity, which decides whether OK is enabled.
 */
package de.synevia.twion_m24.connectionsettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.twion_m24.R;

import java.util.ArrayList;

public class DeviceListArrayAdapter extends ArrayAdapter<BluetoothDeviceListItem> {
	private final Context context;
	private final ArrayList<BluetoothDeviceListItem> itemsArrayList;
	private final DeviceListActivity mDeviceListActivity;

	public DeviceListArrayAdapter(DeviceListActivity context, ArrayList<BluetoothDeviceListItem> items) {
		super(context, R.layout.devicelist_item_row);
		mDeviceListActivity = context;
		this.context = context;
		this.itemsArrayList = items;

	}

	/**
	 * Duplicates are detected by address, so a device reported several times in one scan appears
	 * once. Adding to both the superclass and itemsArrayList keeps getCount equal to the shared
	 * list's size.
	 */
	@Override
	public void add(BluetoothDeviceListItem object) {
		boolean alreadyThere = false;

		for (BluetoothDeviceListItem tmp : itemsArrayList) {
			if (tmp.getAddress().equals(object.getAddress())) {
				alreadyThere = true;
				break;
			}
		}

		if (!alreadyThere) {
			super.add(object);
			itemsArrayList.add(object);
		}
	}

	@Override
	public void clear() {
		super.clear();
		this.itemsArrayList.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int pos = position;

		// 1. Create inflater
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 2. Get rowView from inflater
		View rowView = inflater.inflate(R.layout.devicelist_item_row, parent, false);

		// 3. Get text views and checkbox from rowView
		final TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
		final TextView tvAdress = (TextView) rowView.findViewById(R.id.tvAdress);
		
		final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
		
		// A click anywhere on the name and address block toggles the checkbox, which in turn runs
		// the listener below.
		final LinearLayout layout = (LinearLayout) tvName.getParent();
		
		if (layout != null) {
			layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkBox.toggle();
				}
			});
		}
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				itemsArrayList.get(pos).setSelected(checkBox.isChecked());
				mDeviceListActivity.selectionChanged(itemsArrayList);
			}
		});
		
		tvName.setText(itemsArrayList.get(position).getName());
		tvAdress.setText(itemsArrayList.get(position).getAddress());
		
		if (itemsArrayList.get(position).getAddress().equals("")) {	// NONE FOUND
			checkBox.setVisibility(View.GONE);
		}
		
		// The listener is already attached, so restoring a ticked state on this new, unchecked box
		// fires it and calls selectionChanged again; an unticked item causes no change and no
		// call.
		checkBox.setChecked(itemsArrayList.get(position).isSelected());

		// 4. return rowView
		return rowView;
	}
}
