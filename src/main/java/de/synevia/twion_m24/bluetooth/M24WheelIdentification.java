/*
 * Runs a wheel identification handshake on its own thread. After a short pause it sends two
 * secured datagrams to the wheel, first with the signal sound on and then off, waiting after each
 * for a reply or a two-second timeout. A reader thread, started in the constructor, hands each
 * full-length reply to the outer object and wakes the sender through a shared lock object. Finally
 * run turns the last reply and the connection state into the shared pairing state and calls the
 * activity back.
 */
package de.synevia.twion_m24.bluetooth;

import android.os.Looper;

import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.M24StateHandler.CreateWheelPairState;
import de.synevia.twion_m24.common.TwionMainActivity;

public class M24WheelIdentification extends Thread {

	private static final long TIMEOUT = 2000;

	/**
	 * Static lock shared by all instances. If the reader notifies while no sender is waiting, the
	 * signal is lost and the sender returns only after its timeout.
	 */
	private static final Object mDataReceived = new Object();

	private char[] wheelcode = new char[2];

	private ReadThread readThread;

	private M24ReceiveDatagram mReceiveDatagram;
	private M24SendDatagram mSendM24;
	private BluetoothConnection mBluetoothConnection;
	private TwionMainActivity mMainActivity;

	private boolean waitAtStart = false;

	public M24WheelIdentification(TwionMainActivity mainActivity, BluetoothConnection connection, char[] wheelcode, boolean wait) {
		super();

		this.wheelcode = wheelcode;
		mSendM24 = new M24SendDatagram();
		waitAtStart = wait;
		mBluetoothConnection = connection;
		mMainActivity = mainActivity;

		// Reading starts here, so replies can be taken in before run is called.
		readThread = new ReadThread("Data Reader Thread");
		readThread.start();

	}

	@Override
	public synchronized void run() {

		if (mBluetoothConnection.getState() != BluetoothConnection.CONNECTED) {
			M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);
			mMainActivity.wheelIdentificationCallBack();
		} else {
			Looper.prepare();

			try {
				// Because run holds this object's monitor, wait releases it and pauses. Nothing in
				// this class notifies this object, so each pause lasts its full time.
				if (waitAtStart)
					wait(1500);
				else
					wait(500);

				mSendM24.setToDefault();
				mSendM24.setSignalSound(true);
				mSendM24.writeSecure(mBluetoothConnection, wheelcode);
				waitForDataOrTimeout(TIMEOUT);
				wait(200);
				mSendM24.setToDefault();
				mSendM24.setSignalSound(false);
				mSendM24.writeSecure(mBluetoothConnection, wheelcode);
				waitForDataOrTimeout(TIMEOUT);
				wait(200);
			} catch (Exception e) {
				e.printStackTrace();

				M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);

				// call back
				mMainActivity.wheelIdentificationCallBack();
			}
			// A failure already reported, above, by the reader or by the connection listener, is
			// not reported twice.
			if (M24StateHandler.getCreateWheelPairState() == CreateWheelPairState.CONNECTING_FAILED)
				return;

			// Only the last stored reply counts. Command 0x01 advances whichever beep request is
			// current; for example, REQUEST_BEEP_SECOND_WHEEL becomes IDENTIFY_SECOND_WHEEL.
			if (mReceiveDatagram != null && mReceiveDatagram.getCmd() == 0x01) {
				switch (M24StateHandler.getCreateWheelPairState()) {
				case REQUEST_BEEP_FIRST_WHEEL:
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.IDENTIFY_FIRST_WHEEL);

					// call back
					mMainActivity.wheelIdentificationCallBack();
					break;
				case REQUEST_BEEP_SECOND_WHEEL:
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.IDENTIFY_SECOND_WHEEL);

					// call back
					mMainActivity.wheelIdentificationCallBack();
					break;
				default:
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);

					// call back
					mMainActivity.wheelIdentificationCallBack();
					break;
				}
			} else {
				// With no accepted reply, a dropped connection is reported as a connecting
				// failure; otherwise the wheel codes are taken as invalid.
				if (mBluetoothConnection.getState() != BluetoothConnection.CONNECTED) {
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);

					// call back
					mMainActivity.wheelIdentificationCallBack();
				} else {
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.INVALID_WHEELCODES);

					// call back
					mMainActivity.wheelIdentificationCallBack();
				}
			}
		}
	}

	private void waitForDataOrTimeout(long timeOutInMs) {
		try {
			synchronized (mDataReceived) {
				// Returns on notify, on timeout or on a spurious wakeup. An interrupt is printed
				// and then treated as a return.
				mDataReceived.wait(timeOutInMs);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the reader while it holds the mDataReceived lock.
	 */
	private void setReceiveDatagram(M24ReceiveDatagram m24ReceiveDatagram) {
		this.mReceiveDatagram = m24ReceiveDatagram;
	}

	class ReadThread extends Thread {

		public ReadThread(String name) {
			super(name);
		}

		@Override
		public void run() {

			do {

				try {

					M24ReceiveDatagram recDatagram = new M24ReceiveDatagram();
					int ret = recDatagram.readSecure(mBluetoothConnection, wheelcode);

					// Reads that return a length other than LENGTH are dropped, and the loop reads
					// again.
					if (ret == M24ReceiveDatagram.LENGTH) {
						synchronized (mDataReceived) {
							M24WheelIdentification.this.setReceiveDatagram(recDatagram);
							mDataReceived.notify();
						}
					}

				} catch (Exception e) {

					// Setting CONNECTING_FAILED here also makes the loop condition false, so the
					// reader stops.
					M24StateHandler.setCreateWheelPairState(CreateWheelPairState.CONNECTING_FAILED);

					// call back
					mMainActivity.wheelIdentificationCallBack();
				}
			} while (M24StateHandler.getCreateWheelPairState() == CreateWheelPairState.REQUEST_BEEP_FIRST_WHEEL
					|| M24StateHandler.getCreateWheelPairState() == CreateWheelPairState.REQUEST_BEEP_SECOND_WHEEL);
		}
	}
}
