/*
 * Static helpers around the default BluetoothAdapter: check that it is present and switched on,
 * ask the user through system activities to enable Bluetooth or make the device discoverable, and
 * turn a MAC address into a BluetoothDevice. For the enable and discoverable requests, results
 * come back to the activity's onActivityResult with the given request code.
 */
package de.synevia.twion_m24.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class BluetoothFunctions {
	
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Gives false on hardware with no Bluetooth, where getDefaultAdapter returns null.
		return adapter != null && adapter.isEnabled();
	}

	public static void enableBluetooth(final Activity activity, final int requestCode) {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(enableBtIntent, requestCode);
	}

	public static void makeDeviceDiscoverable(final Activity activity, final int requestCode) {
		Intent makeBtDiscoverable = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		activity.startActivityForResult(makeBtDiscoverable, requestCode);
	}

	public static BluetoothDevice getDeviceFromAdress(final String mac) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
	}
}
