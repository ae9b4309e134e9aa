/*
 * Keeps one shared set of two wheel Bluetooth connections, each wheel's name, address and code, a
 * PIN and a pair name, and passes connection events from both connections to one listener. Callers
 * get the shared object from getInstance, set the addresses, then call connectLeftWheel or
 * connectRightWheel. The connections report back through the BluetoothCallback methods, which
 * compare the device address with the stored left and right addresses to pick a listener method.
 * Connections are rebuilt lazily whenever a check, getter or connect finds them null, so later
 * calls still work after closeStreams drops them.
 */
package de.synevia.twion_m24.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import de.synevia.log.AL;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.helpers.Settings;

import java.io.IOException;

public class M24 implements BluetoothConnection.BluetoothCallback {

	/**
	 * DELETE and LEFT_WHEEL_SELECTED both equal 1, so a value from one of these pairs can only be
	 * told apart from the other pair by where it is used.
	 */
	public static final int CONNECT = 0;
	public static final int DELETE = 1;
	public static final int LEFT_WHEEL_SELECTED = 1;
	public static final int RIGHT_WHEEL_SELECTED = 2;
	/**
	 * Created by getInstance and replaced outright by renew.
	 */
	private static M24 mInstance;
	public Context mContext;
	private BluetoothConnection mLeftWheelConnection = null;
	private String mLeftWheelName = null;
	private BluetoothConnection mRightWheelConnection = null;
	private String mRightWheelName = null;
	public String mLeftWheelAddress = null;
	public String mRightWheelAddress = null;
	public String mLeftWheelCode = null;
	public String mRightWheelCode = null;
	public String mPIN = null;
	public final static String EXTRA_DEVICE_ADDRESS = "device_address";
	public final static String EXTRA_DEVICE_NAME = "device_name";
	private M24ConnectionListener mM24ConnectionListener = null;
	private WheelData mWheelData;
	private Settings mySettings;
	/**
	 * Only stored and returned through its accessors here; nothing in this class acts on it.
	 */
	private boolean swapNecessary = false;
	private String mName = "";

	/**
	 * Fills WheelData from saved statistics in a fixed argument order: left max speed, right max
	 * speed, then average speed and counter for the left wheel, then for the right.
	 */
	public M24(Context context) {
		this.mContext = context;
		this.mySettings = Settings.getInstance(mContext);
		mLeftWheelConnection = new BluetoothConnection(this.mContext);
		mRightWheelConnection = new BluetoothConnection(this.mContext);
		mWheelData = new WheelData(mySettings.getMaxSpeedLW(),
				mySettings.getMaxSpeedRW(),
				mySettings.getAvgSpeedLW(),
				mySettings.getAvgCounterLW(),
				mySettings.getAvgSpeedRW(),
				mySettings.getAvgCounterRW());
		swapNecessary = false;
	}

	/**
	 * Creates a connection if closeStreams left none, so this returns false rather than throwing
	 * after the streams were closed.
	 */
	public boolean isLeftWheelConnected() {
		if (mLeftWheelConnection == null) {
			mLeftWheelConnection = new BluetoothConnection(mContext);
		}
		return mLeftWheelConnection.getState() == BluetoothConnection.CONNECTED;

	}

	public boolean isRightWheelConnected() {
		if (mRightWheelConnection == null) {
			mRightWheelConnection = new BluetoothConnection(mContext);
		}
		return mRightWheelConnection.getState() == BluetoothConnection.CONNECTED;
	}

	public void setLeftWheelName(String name) {
		mLeftWheelName = name;
	}

	public String getLeftWheelName() {
		return mLeftWheelName;
	}
	
	public String getLeftWheelAddress() {
		return mLeftWheelAddress;	
	}

	public void setRightWheelName(String name) {
		mRightWheelName = name;
	}

	public String getRightWheelName() {
		return mRightWheelName;
	}
	
	public String getRightWheelCode() {
		return mRightWheelCode;
	}
	
	public String getLeftWheelCode() {
		return mLeftWheelCode;
	}
	
	/**
	 * A null argument is ignored, so these setters can never clear a stored value back to null.
	 */
	public void setLeftWheelAddress(String address) {
		if (address != null) {
			mLeftWheelAddress = address;
		}
	}

	public void setRightWheelAddress(String address) {
		if (address != null) {
			mRightWheelAddress = address;
		}
	}
	
	public String getRightWheelAddress() {
		return mRightWheelAddress;	
	}
	
	public String getPIN() {
		return mPIN;
	}
	
	public void setPIN(String pin) {
		if (pin != null) {
			mPIN = pin;
		}
	}
	
	/**
	 * True only when both connections report CONNECTED; a freshly created connection counts for
	 * nothing here.
	 */
	public boolean areBothWheelsConnected() {
		if (mLeftWheelConnection == null) {
			mLeftWheelConnection = new BluetoothConnection(mContext);
		}
		if (mRightWheelConnection == null) {
			mRightWheelConnection = new BluetoothConnection(mContext);
		}
		return mLeftWheelConnection.getState() == BluetoothConnection.CONNECTED && mRightWheelConnection.getState() == BluetoothConnection.CONNECTED;		
	}
	
	/**
	 * If closing the left connection throws, the exception leaves before either field is cleared
	 * and before the right connection is closed.
	 */
	public void closeStreams() throws IOException {
		if (mLeftWheelConnection != null) {
			mLeftWheelConnection.closeConnection();
		}
		mLeftWheelConnection = null;

		if (mRightWheelConnection != null) {
			mRightWheelConnection.closeConnection();
		}
		mRightWheelConnection = null;
	}

	/**
	 * Only the static instance is replaced: this object keeps its open connections, and the new
	 * one reloads the statistics from Settings.
	 */
	public void renew() {
		mInstance = new M24(mContext);
	}
	
	public M24ConnectionListener getM24ConnectionListener() {
		return mM24ConnectionListener;
	}
	
	public void setM24ConnectionListener(M24ConnectionListener m24Listener) {
		mM24ConnectionListener = m24Listener;
	}
	
	public void removeM24ConnectionListener() {
		mM24ConnectionListener = null;
	}

    /**
     * With the default empty name nothing is saved and the result is false. Address, code, PIN and
     * wheel name extras may still be null when saved.
     */
    public boolean saveChanges() {
    	boolean result = false;
    	if (getName() != null && getName().length() > 0) {
	    	Intent data = new Intent();
			data.putExtra("name", getName());
			data.putExtra("left_address", this.mLeftWheelAddress);
			data.putExtra("left_sn", this.mLeftWheelCode);
			data.putExtra("right_address", this.mRightWheelAddress);
			data.putExtra("right_sn", this.mRightWheelCode);
			data.putExtra("pin", this.getPIN());
			data.putExtra("left_name", this.getLeftWheelName());
			data.putExtra("right_name", this.getRightWheelName());
			
			WheelPairManager myWPM = new WheelPairManager(mContext, data);
			myWPM.save();
			result = true;
    	}
    	return result;
    }
    
    public void setLeftWheelCode(String serial) {
		if (serial != null) {
			mLeftWheelCode = serial;
		}
	}
	
	public void setRightWheelCode(String serial) {
		if (serial != null) {
			mRightWheelCode = serial;
		}
	}
	
	/**
	 * Without an address nothing happens. An IllegalArgumentException while building the device is
	 * swallowed, so the listener gets no callback at all in that case.
	 */
	public void connectLeftWheel() {
		if (mLeftWheelAddress != null) {
			if (mLeftWheelConnection == null) {
				mLeftWheelConnection = new BluetoothConnection(mContext);
			}
			try {
				mLeftWheelConnection.connectToDevice(
						this,
						BluetoothFunctions.getDeviceFromAdress(mLeftWheelAddress),
						false);
			} catch (IllegalArgumentException e) {
				// invalid MAC address: ignored
			}
		}
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void connectRightWheel() {
		if (mRightWheelAddress != null) {
			if (mRightWheelConnection == null) {
				mRightWheelConnection = new BluetoothConnection(mContext);
			}
			try {
				mRightWheelConnection.connectToDevice(
						this,
						BluetoothFunctions.getDeviceFromAdress(mRightWheelAddress),
						false);
			} catch (IllegalArgumentException e) {
				// invalid MAC address: ignored
			}
		}
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static M24 getInstance(Context mContext) {
		if (mInstance == null) {
		    mInstance = new M24(mContext);
		}
		return mInstance;
	}

	public BluetoothConnection getLeftWheelConnection() {
		if (mLeftWheelConnection == null) {
			mLeftWheelConnection = new BluetoothConnection(mContext);
		}
		return mLeftWheelConnection;
	}

	public BluetoothConnection getRightWheelConnection() {
		if (mRightWheelConnection == null) {
			mRightWheelConnection = new BluetoothConnection(mContext);
		}
		return mRightWheelConnection;
	}

	public WheelData getWheelData() {
		return mWheelData;
	}

	/**
	 * With connected true the connection objects change sides along with name, address and code.
	 * With false only the identity fields move, so a connection that was talking to the old left
	 * address now finds that address stored as the right one, and its callbacks reach the
	 * right-wheel listener methods.
	 */
	public void swapWheels(boolean connected) {
		if (connected) {
			if (mLeftWheelConnection == null) {
				mLeftWheelConnection = new BluetoothConnection(mContext);
			}
			if (mRightWheelConnection == null) {
				mRightWheelConnection = new BluetoothConnection(mContext);
			}
			BluetoothConnection tmpConnection = mRightWheelConnection;
			mRightWheelConnection = mLeftWheelConnection;
			mLeftWheelConnection = tmpConnection;
		}
		String tmpName = mRightWheelName;
		String tmpAddress = mRightWheelAddress;
		String tmpWheelCode = mRightWheelCode;
		mRightWheelName = mLeftWheelName;
		mRightWheelAddress = mLeftWheelAddress;
		mRightWheelCode = mLeftWheelCode;
		mLeftWheelName = tmpName;
		mLeftWheelAddress = tmpAddress;
		mLeftWheelCode = tmpWheelCode;
	}

	public boolean isSwapNecessary() {
		return swapNecessary;
	}

	public void setSwapNecessary(boolean swapNecessary) {
		this.swapNecessary = swapNecessary;
	}

	/**
	 * The left wheel is checked first, so if both addresses are equal only the left event fires.
	 * Unlike the other callbacks, this event also needs a stored wheel name, or the listener is
	 * not told.
	 */
	@Override
	public void onConnectedSuccesfully(BluetoothDevice device) {
		if (device != null && mM24ConnectionListener != null) {
			if (mLeftWheelAddress != null && mLeftWheelName != null && device.getAddress().equals(mLeftWheelAddress)){
				mM24ConnectionListener.onLeftWheelConnected(mLeftWheelAddress, mLeftWheelName);
			}
			else if (mRightWheelAddress != null && mRightWheelName != null && device.getAddress().equals(mRightWheelAddress)){
				mM24ConnectionListener.onRightWheelConnected(mRightWheelAddress, mRightWheelName);
			}
		}
	}

	@Override
	public void onDisconnected(BluetoothDevice device) {
		if (device != null && mM24ConnectionListener != null){
			if (mLeftWheelAddress != null && device.getAddress().equals(mLeftWheelAddress)) {
				mM24ConnectionListener.onLeftWheelDisconnected();
			}
			else if (mRightWheelAddress != null && device.getAddress().equals(mRightWheelAddress)) {
				mM24ConnectionListener.onRightWheelDisconnected();
			}
		}
	}
	
	/**
	 * Logged before any check, so a failure is recorded even when no listener is set or the
	 * address matches neither wheel.
	 */
	@Override
	public void onConnectingFailed(BluetoothDevice device) {	
		AL.d("M24", "onConnectingFailed");
		if (device != null && mM24ConnectionListener != null){
			if (mLeftWheelAddress != null && device.getAddress().equals(mLeftWheelAddress)) {
				mM24ConnectionListener.onLeftWheelConnectingFailed();
			}
			else if (mRightWheelAddress != null && device.getAddress().equals(mRightWheelAddress)) {
				mM24ConnectionListener.onRightWheelConnectingFailed();
			}
		}
	}
	
	@Override
	public void onConnecting(BluetoothDevice device) {	
		if (device != null && mM24ConnectionListener != null){
			if (mLeftWheelAddress != null && device.getAddress().equals(mLeftWheelAddress)) {
				mM24ConnectionListener.onConnectingLeftWheel();
			}
			else if (mRightWheelAddress != null && device.getAddress().equals(mRightWheelAddress)) {
				mM24ConnectionListener.onConnectingRightWheel();
			}
		}
	}
	
	/**
	 * No address matching is done here; the flag goes to the shared state handler whichever wheel
	 * raised it.
	 */
	@Override
	public void onBondingNecessary(boolean necessary) {
		M24StateHandler.setBondingNecessary(necessary);
	}

}
