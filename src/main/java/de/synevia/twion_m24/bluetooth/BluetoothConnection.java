/*
 * Manages one outgoing Bluetooth socket to a single remote device and offers writes and polling
 * reads with a timeout on its streams. connectToDevice registers a receiver for ACL connect and
 * disconnect broadcasts, then starts ConnectThread, which opens the socket through
 * BluetoothConnector and reports progress to a BluetoothCallback. mState goes from NOT_CONNECTED
 * to CONNECTING to CONNECTED. It falls back to NOT_CONNECTED on a failed connect, a failed write,
 * an ACL disconnect or closeConnection; closeConnection also unregisters the receiver.
 */
package de.synevia.twion_m24.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection {

	protected BluetoothAdapter mBtAdapter = null;
	protected OutputStream mOutputStream = null;
	protected InputStream mInputStream = null;
	protected BluetoothDevice mDevice = null;
	
	private Context mContext = null;
	private boolean mSecure;
	private BluetoothConnector.BluetoothSocketWrapper mSocketWrapper;
	
	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final int CONNECTED = 2;
	/**
	 * Holds one of the three constants above; it is written by the connect thread, the broadcast
	 * receiver and failing writes.
	 */
	private int mState = NOT_CONNECTED;
	
	/**
	 * True when the ACL link came up while the device was not yet fully bonded.
	 */
	private boolean mBondingNecessary;
	private BluetoothCallback mBluetoothCallback;
	
	public interface BluetoothCallback {
		public void onConnecting(BluetoothDevice device);
		public void onConnectedSuccesfully(BluetoothDevice device);
		public void onDisconnected(BluetoothDevice device);
		public void onConnectingFailed(BluetoothDevice device);
		public void onBondingNecessary(boolean bondingNecessary);
	}

	private final BroadcastReceiver mConnectionStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {

			String action = i.getAction();

			BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Broadcasts for any other device are ignored, so only the device passed to
			// connectToDevice drives state.
			if(!device.equals(mDevice))
				return;

			if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// BOND_BONDING counts as not bonded; any other bond state leaves the flag
				// unchanged.
				switch(device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
				case BluetoothDevice.BOND_NONE:
					mBondingNecessary = true;
					break;
				case BluetoothDevice.BOND_BONDED:
					mBondingNecessary = false;
					break;
				}
				mBluetoothCallback.onBondingNecessary(mBondingNecessary);
			} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				// On disconnect the streams and socket are closed and the receiver unregisters
				// itself before the callback is told.
				if(mBluetoothCallback != null) {
					setState(NOT_CONNECTED);
					closeConnection();
					mBluetoothCallback.onDisconnected(device);
				}
			}
		}
	};

	public BluetoothConnection(Context c) {
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = c;
		mBondingNecessary = false;
		mSecure = false;
	}

	public boolean isDeviceConnected(String mac) {
		boolean ret = false;
		try {
			// Gives false when no device is set (the exception is caught), when the state is not
			// CONNECTED, or for any address other than the device's; the match is an exact,
			// case-sensitive String.equals.
			ret = mDevice.getAddress().equals(mac) && mState == CONNECTED;
		} catch(Exception e) {
			ret = false;
		}
		return ret;
	}

	public void closeConnection() {
		// Each resource is closed on its own, so a failure on one does not stop the others; errors
		// are printed and the reference is cleared.
		if(mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			mOutputStream = null;
		}
		if(mInputStream != null) {
			try {
				mInputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
		if(mSocketWrapper != null) {
			try {
				mSocketWrapper.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
			mSocketWrapper = null;
		}
		setState(NOT_CONNECTED);
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is caught, so calling close twice is harmless.
		try {
			if(mContext != null && mConnectionStateReceiver != null) {
				mContext.unregisterReceiver(mConnectionStateReceiver);
			}
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public void connectToDevice(BluetoothCallback btCallback, BluetoothDevice device, boolean secure) {
		mBluetoothCallback = btCallback;
		mDevice = device;
		// The receiver is registered before the thread starts, so ACL broadcasts sent during the
		// connect attempt are seen; if registration fails, onConnectingFailed is reported but the
		// connect thread still starts.
		try {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			mContext.registerReceiver(mConnectionStateReceiver, filter);
		} catch(Exception e) {
			e.printStackTrace();
			mState = NOT_CONNECTED;
			mBluetoothCallback.onConnectingFailed(mDevice);
		}

		new ConnectThread(mDevice, secure).start();
	}

	/**
	 * A failed write only marks the state NOT_CONNECTED, without closing or notifying; with no
	 * stream the call does nothing.
	 */
	public void write(byte[] byteStream) {
		if(mOutputStream != null) {
			try {
				mOutputStream.write(byteStream);
			} catch(IOException | NullPointerException e) {
				mState = NOT_CONNECTED;
			}
		}
	}
	
	public void write(byte oneByte) {
		if(mOutputStream != null) {
			try {
				// OutputStream.write(int) writes the low 8 bits, so the widened byte goes out
				// unchanged.
				mOutputStream.write(oneByte);
			} catch(IOException | NullPointerException e) {
				mState = NOT_CONNECTED;
			}
		}
	}
	
	/**
	 * Polls available() every 25 ms until data arrives or timeOut ms pass. It returns the byte as
	 * 0 to 255, -2 on timeout, and -1 on an I/O error or when no stream exists. For example,
	 * timeOut 100 gives about four sleeps before -2.
	 */
	public int readSingleByte(long timeOut) {
		int retValue = -1;
		try {
			long timeOfFirstTry = System.currentTimeMillis();
			while(mInputStream.available() == 0 && System.currentTimeMillis() - timeOfFirstTry < timeOut) {
				try {
					Thread.sleep(25);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(mInputStream.available() != 0) {
				retValue = mInputStream.read();
			} else {
				retValue = -2;
			}
		} catch(IOException | NullPointerException e) {
		}
		return retValue;
	}

	/**
	 * Gives the number of bytes read (at most the buffer length), 0 on timeout, and -1 on an I/O
	 * error or when no stream exists; an interrupted sleep is printed and polling goes on.
	 */
	public int read(byte[] receiveBuffer, long timeOut) {
		int retValue = -1;
		try {
			long timeOfFirstTry = System.currentTimeMillis();
			while(mInputStream.available() == 0 && System.currentTimeMillis() - timeOfFirstTry < timeOut) {
				try {
					Thread.sleep(25);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			retValue = 0;
			if(mInputStream.available() != 0) {
				retValue = mInputStream.read(receiveBuffer);
			}
		} catch(IOException | NullPointerException e) {
		}
		return retValue;
	}

	public BluetoothAdapter getAdapter() {
		return mBtAdapter;
	}

	public void setAdapter(BluetoothAdapter btAdapter) {
		mBtAdapter = btAdapter;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mDevice;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public int getState() {
		return mState;
	}

	public void setState(int mState) {
		this.mState = mState;
	}
	
	private class ConnectThread extends Thread {

		protected ConnectThread(BluetoothDevice device, boolean secure) {
			// Discovery is cancelled first, because an ongoing scan slows down a connection
			// attempt.
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); 

			mDevice = device;
			mSecure = secure;
		}

		@Override
		public void run() {
			BluetoothConnector bluetoothConnector = new BluetoothConnector(mDevice, mSecure, BluetoothAdapter.getDefaultAdapter(), null);

			try {
				setState(CONNECTING);
				mBluetoothCallback.onConnecting(mDevice);
				// Blocks this thread until connected; the streams are taken before the state
				// becomes CONNECTED, so code that checks the state finds them set.
				mSocketWrapper = bluetoothConnector.connect();
				mOutputStream = mSocketWrapper.getOutputStream();
				mInputStream = mSocketWrapper.getInputStream();
				setState(CONNECTED);
				mBluetoothCallback.onConnectedSuccesfully(mDevice);
			} catch(IOException e) {
				try {
					// On failure the partial socket is closed, then closeConnection resets the
					// state and unregisters the receiver before onConnectingFailed is called.
					if (mSocketWrapper != null) mSocketWrapper.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				setState(NOT_CONNECTED);
				closeConnection();
				mBluetoothCallback.onConnectingFailed(mDevice);
			}
		}
	}
}
