package de.synevia.twion_m24.connectionsettings;

/**
 * One row of the device list: a wheel's name and address and whether the user ticked it.
 */
public class BluetoothDeviceListItem {

	private String mName;
	private String mAddress;
	private boolean mSelected = false;

	public BluetoothDeviceListItem(String name, String address) {
		mName = name;
		mAddress = address;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}
}
