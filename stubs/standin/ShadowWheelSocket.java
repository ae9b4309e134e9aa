// Stand-in for the Bluetooth RFCOMM link to a wheel (Robolectric shadow of BluetoothSocket): connect() opens a
// link to the WheelStandIn with the socket's device address, taking about as long as a real link set-up, and the
// streams lead to that wheel. It replaces the built-in piped streams, which break once the app's reading or writing
// thread ends.
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowWheelSocket extends ShadowBluetoothSocket {

	private static final long CONNECT_MILLIS = 1000;

	@RealObject
	private BluetoothSocket realSocket;
	private WheelStandIn.Link link;

	@Implementation
	@Override
	protected void connect() throws IOException {
		WheelStandIn wheel = realSocket.getRemoteDevice() == null ? null
				: WheelStandIn.forAddress(realSocket.getRemoteDevice().getAddress());
		if (wheel == null || !wheel.reachable)
			throw new IOException("no wheel answers");
		try {
			Thread.sleep(CONNECT_MILLIS);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		link = wheel.open();
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		return link == null ? null : link.toApp;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return link == null ? null : link.fromApp;
	}

	@Implementation
	@Override
	protected boolean isConnected() {
		return link != null && link.isOpen();
	}

	@Implementation
	@Override
	protected void close() {
		if (link != null)
			link.close();
	}
}
