/*
 * Opens a Bluetooth RFCOMM client connection to one device by trying each service UUID in turn.
 * The first socket that connects is wrapped and returned, and failed sockets are closed before the
 * next try. Callers construct it once, then call connect, which blocks, and read and write through
 * the returned wrapper.
 */
package de.synevia.twion_m24.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM client socket to a device, trying each UUID candidate in turn. Without
 * candidates the serial port profile is used, which the wheel modules offer.
 */
public class BluetoothConnector {

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice mDevice;
	private boolean mSecure;
	private BluetoothAdapter mAdapter;
	private List<UUID> mUuidCandidates;

	public interface BluetoothSocketWrapper {
		InputStream getInputStream() throws IOException;

		OutputStream getOutputStream() throws IOException;

		void close() throws IOException;
	}

	public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates) {
		mDevice = device;
		mSecure = secure;
		mAdapter = adapter;
		mUuidCandidates = uuidCandidates;
		// A null or empty candidate list is replaced by a one-element list holding the serial port
		// UUID, so connect always has at least one UUID to try.
		if (mUuidCandidates == null || mUuidCandidates.isEmpty()) {
			mUuidCandidates = new ArrayList<UUID>();
			mUuidCandidates.add(SERIAL_PORT_UUID);
		}
	}

	/**
	 * Blocks until a socket is connected. Throws when no candidate connects.
	 */
	public BluetoothSocketWrapper connect() throws IOException {
		// An ongoing discovery slows down connecting.
		mAdapter.cancelDiscovery();
		// Keeps the most recent failure so that it becomes the cause of the exception thrown when
		// no candidate connects.
		IOException lastFailure = null;
		for (UUID uuid : mUuidCandidates) {
			BluetoothSocket socket = null;
			try {
				// The secure variant needs a paired, authenticated link; the insecure one connects
				// without authentication.
				socket = mSecure ? mDevice.createRfcommSocketToServiceRecord(uuid)
						: mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
				socket.connect();
				return new NativeBluetoothSocket(socket);
			} catch (IOException e) {
				lastFailure = e;
				// The socket may still be null here if creating it threw, so it is closed only
				// when it exists. A failing close is ignored so that the loop still moves on to
				// the next UUID.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e1) {
					}
				}
			}
		}
		// Reached only when every candidate failed; the device address appears in the message.
		throw new IOException("Could not connect to " + mDevice.getAddress(), lastFailure);
	}

	/**
	 * Passes the stream and close calls straight through to the connected platform socket.
	 */
	private static class NativeBluetoothSocket implements BluetoothSocketWrapper {

		private BluetoothSocket mSocket;

		NativeBluetoothSocket(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return mSocket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return mSocket.getOutputStream();
		}

		@Override
		public void close() throws IOException {
			mSocket.close();
		}
	}
}
