// Stand-in for the Bluetooth discovery of the wheel pair (Robolectric shadow of BluetoothAdapter): startDiscovery
// finds each reachable WheelStandIn (ACTION_FOUND), then ends (ACTION_DISCOVERY_FINISHED), as a device's adapter does.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowWheelAdapter extends ShadowBluetoothAdapter {

	@RealObject
	private BluetoothAdapter realAdapter;

	@Implementation
	@Override
	protected boolean startDiscovery() {
		if (!isEnabled())
			return false;
		super.startDiscovery();
		// Unlike a device's adapter, it sends no ACTION_DISCOVERY_STARTED, and discovery ends on
		// this single main-looper post instead of after a scan.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!isDiscovering())
					return;
				Context context = RuntimeEnvironment.getApplication();
				for (WheelStandIn wheel : WheelStandIn.pair) {
					if (!wheel.reachable)
						continue;
					BluetoothDevice device = realAdapter.getRemoteDevice(wheel.address);
					context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
							.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
							.putExtra(BluetoothDevice.EXTRA_NAME, wheel.name));
				}
				cancelDiscovery();
				context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
		});
		return true;
	}
}
