/*
 * Polls the two wheels over Bluetooth, one thread per wheel, and folds each wheel's replies into
 * the shared WheelData and Settings. startCommunication clears the shown battery and version
 * values and registers with CruiseMode for speed updates. It then gives each thread its own state
 * machine, connection and two-character wheel code, and starts both threads. Each thread first
 * works through its init command sequence until both wheels are done, then sends one command about
 * every 50 ms and routes each reply through the handleCmd methods. Volatile miss counters shared
 * by both threads decide when both threads stop and the connection closes.
 */
package de.synevia.twion_m24.bluetooth;

import de.synevia.log.AL;
import de.synevia.twion_m24.bluedrive.BlueDriveForceCloseListener;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.helpers.Settings;

import java.io.IOException;

/**
 * Single shared instance. CruiseMode calls back into it with the remote flag and the per-wheel
 * speed bytes that command 0x01 sends.
 */
public class M24Communication implements CruiseMode.CruiseModeInterface {

	private TwionMainActivity mActivity = null;
	private boolean mRemote = false;
	/**
	 * Speed bytes per wheel, set by setSpeed or the cruise-mode callback and read by the threads
	 * when they build command 0x01. They start at 127, the same value that is sent while remote is
	 * off.
	 */
	private byte mSpeedLW = 127;
	private byte mSpeedRW = 127;
	
	private M24CommunicationThread mCommunicationThreadLW = null;
	private M24CommunicationThread mCommunicationThreadRW = null;
	private static M24Communication mInstance = null;
	private Settings mSettings = null;
	private WheelData mWheelData = null;
	private CruiseMode mCruiseModeInstance = null;
	private M24 mM24 = null;
	/**
	 * Each flag is written by its own wheel's thread and read by both threads, so each thread sees
	 * the other wheel's init progress.
	 */
	private volatile boolean initDoneLW = false;
	private volatile boolean initDoneRW = false;
	/**
	 * A counter is raised only by its own wheel's thread but read by both threads for the
	 * disconnect and wait checks.
	 */
	private volatile int missedPacketsCNTLW = 0;
	private volatile int missedPacketsCNTRW = 0;
	/**
	 * Limits are tested with '>'. Without a full reply, the third consecutive miss exceeds
	 * MAX_MISSED_PCKT and the sixth exceeds either disconnect limit.
	 */
	private final static int MAX_MISSED_PCKT = 2;
	private final static int MAX_MISSED_PCKT_DISCONNECT = 5;
	private final static int MAX_MISSED_PCKT_INIT_DISCONNECT = 5;
	
	private BlueDriveForceCloseListener leaveBlueDriveListener = null;
	
	/**
	 * Private, so instances only come from getInstance. Settings is looked up once here.
	 */
	private M24Communication(TwionMainActivity activity) {
		mActivity = activity;
		
		mSettings = Settings.getInstance(mActivity);
	}
	
	public void setRemote(boolean flag){
		mRemote = flag;
	}
	
	public void setSpeed(byte speedLW,byte speedRW){
		mSpeedLW = speedLW;
		mSpeedRW = speedRW;
	}
	
	public void setLeaveBDListener(BlueDriveForceCloseListener listener) {
		this.leaveBlueDriveListener = listener;
	}
	
	/**
	 * The activity argument is used only on the first call. Later calls return the existing
	 * instance whatever they pass.
	 */
	public static M24Communication getInstance(TwionMainActivity activity) {
		if(mInstance == null) {
			mInstance = new M24Communication(activity);
		}
		return mInstance;
	}
	
	@Override
	public void didUpdateCruiseModeSpeedValues(boolean remoteFlag, byte speedLW, byte speedRW) {
		mSpeedLW = speedLW;
		mSpeedRW = speedRW;
		mRemote = remoteFlag;
	}
	
	/**
	 * Takes the activity from TwionMainActivity.getMainActivity() instead of the stored one. Both
	 * wheel codes from M24 must have at least two characters, or charAt(1) throws before any
	 * thread starts.
	 */
	public void startCommunication() {
		mActivity = TwionMainActivity.getMainActivity();
		mM24 = M24.getInstance(mActivity);
		mWheelData = mM24.getWheelData();
		mWheelData.resetConnectedTwionHWVersion();
		mWheelData.resetConnectedTwionSWVersion();
		mActivity.setRemainingChargingTime(0, 0);
		mActivity.setCurrentSOC(0, 0);
		mWheelData.setSOCLW(0);
		mWheelData.setSOCRW(0);
		mWheelData.setRemainingChargeTimeLW(0);
		mWheelData.setRemainingChargeTimeRW(0);
		mCruiseModeInstance = CruiseMode.getInstance();
		mCruiseModeInstance.setCruiseModeInterface(this);
		
	    char[] wheelCodeLW = new char[] { M24.getInstance(mActivity).getLeftWheelCode().charAt(0), M24.getInstance(mActivity).getLeftWheelCode().charAt(1) };
	    char[] wheelCodeRW = new char[] { M24.getInstance(mActivity).getRightWheelCode().charAt(0), M24.getInstance(mActivity).getRightWheelCode().charAt(1) };
	    // The boolean picks the wheel side. It decides which speed byte, init flag and miss
	    // counter the thread uses.
	    mCommunicationThreadLW = new M24CommunicationThread("Left Wheel Thread", new M24CommunicationStateMachine(), M24.getInstance(mActivity).getLeftWheelConnection(), wheelCodeLW, true);
	    mCommunicationThreadRW = new M24CommunicationThread("Right Wheel Thread", new M24CommunicationStateMachine(), M24.getInstance(mActivity).getRightWheelConnection(), wheelCodeRW, false);
	    // Reset before start(), because each thread reads these values at once. Stale true flags
	    // from an earlier run would let it skip init.
	    initDoneLW = false;
	    initDoneRW = false;
	    missedPacketsCNTLW = 0;
	    missedPacketsCNTRW = 0;
	    mCommunicationThreadLW.start();
	    mCommunicationThreadRW.start();
	}
	
	/**
	 * True only after both wheels have finished their init sequences.
	 */
	public boolean isInitDone() {
		return (initDoneLW && initDoneRW);
	}
	
	/**
	 * The null checks let this run before startCommunication. The threads are only flagged, not
	 * joined, so they may still be finishing an exchange after this returns.
	 */
	public void stopCommunication() {
		if(mActivity != null) {
			mActivity.setRemainingChargingTime(0, 0);
			mActivity.setCurrentSOC(0, 0);
		}

		if(mWheelData != null) {
			mWheelData.resetConnectedTwionHWVersion();
			mWheelData.resetConnectedTwionSWVersion();
			mWheelData.setSOCLW(0);
			mWheelData.setSOCRW(0);
			mWheelData.setRemainingChargeTimeLW(0);
			mWheelData.setRemainingChargeTimeRW(0);
		}	

		if(mCommunicationThreadLW == null || mCommunicationThreadRW == null) return;
		mCommunicationThreadLW.stopThread();
		mCommunicationThreadRW.stopThread();
	}
	
	/**
	 * False until startCommunication has created both threads, and false as soon as either thread
	 * has ended.
	 */
	public boolean isRunning() {
		return !(mCommunicationThreadLW == null || mCommunicationThreadRW == null) && mCommunicationThreadLW.isAlive() && mCommunicationThreadRW.isAlive();
	}

	class M24CommunicationThread extends Thread {
		
		private M24CommunicationStateMachine mStateMachine = null;
		private volatile boolean mCancelled = false;
		private char[] mWheelCode = null;
		private BluetoothConnection mBluetoothConnection = null;
		private boolean mLeftWheel = false;
		
		public M24CommunicationThread(String name, M24CommunicationStateMachine stateMachine, BluetoothConnection connection, char[] wheelCode, boolean leftWheel) {
			super(name);
			mStateMachine = stateMachine;
			mWheelCode = wheelCode;
			mBluetoothConnection = connection;
			mLeftWheel = leftWheel;
		}
		
		/**
		 * Only sets the flag. The run loop sees it after its current exchange or sleep, so
		 * stopping is not immediate.
		 */
		public void stopThread() {
			mCancelled = true;
		}
		
		@Override
		public void run() {
			super.run();
			M24SendDatagram sendDatagram = null;
			M24ReceiveDatagram response = new M24ReceiveDatagram();
			// The first init command is fetched once, before the loop. Later ones come only when a
			// reply echoes the current command.
			Byte initCommand = mStateMachine.getNextInitCommand();
			// Runs until both wheels finish. When this wheel's sequence is used up, initCommand
			// stays null, so nothing is sent, but replies are still read.
			while(!initDoneLW || !initDoneRW) {
				// The counters are never reset during init, so this counts total misses, not
				// consecutive ones. Each thread that sees more than 5 stops both threads, reports
				// the wheel, and returns at the cancel check below.
				if(missedPacketsCNTLW > MAX_MISSED_PCKT_INIT_DISCONNECT || missedPacketsCNTRW > MAX_MISSED_PCKT_INIT_DISCONNECT) {
					// Stop both threads and report the unresponsive wheel
					mCommunicationThreadLW.stopThread();
					mCommunicationThreadRW.stopThread();
					TwionMainActivity.getMainActivity().wheelDoesNotAnswer();
				}
				
				if(initCommand != null) {
					sendDatagram = buildSendDatagram(initCommand);
					sendDatagram.writeSecure(mBluetoothConnection, mWheelCode);
				}
			    try {
			    	response = new M24ReceiveDatagram();
			    	int bytesRead = response.readSecure(mBluetoothConnection, mWheelCode);
			    	if(bytesRead == M24ReceiveDatagram.LENGTH) {
			    		processResponse(response);
			    		// Only a reply that echoes the sent command advances the state machine.
			    		// Otherwise the same command is sent again on the next pass.
			    		if(response.getCmd() == initCommand) {
			    			initCommand = mStateMachine.getNextInitCommand();
			    		} else {
			    			countMiss();
			    		}
			    	} else {
			    		countMiss();
			    	}
			    	// A null from the state machine marks this wheel's init as finished.
			    	if(initCommand == null) {
			    		if(mLeftWheel) {
			    			initDoneLW = true;
			    		} else {
			    			initDoneRW = true;
			    		}
			    	}
		    	} catch(Exception e) {
		    		AL.e("M24CommunicationThread", "init", e);
		    		countMiss();
		    	}
				if(mCancelled) {
					return;
				}
			}
			// Clears this wheel's init misses so they do not count toward the running-phase
			// limits.
			if(mLeftWheel) {
				missedPacketsCNTLW = 0;
			} else {
				missedPacketsCNTRW = 0;
			}
			do {
				// Example: 6 misses on one wheel, or 3 on each wheel at once, closes the
				// connection. 3 on one wheel and 0 on the other does not. The loop then ends at
				// the while check, because both threads are flagged.
				if(missedPacketsCNTLW > MAX_MISSED_PCKT_DISCONNECT || missedPacketsCNTRW > MAX_MISSED_PCKT_DISCONNECT || (missedPacketsCNTLW > MAX_MISSED_PCKT && missedPacketsCNTRW > MAX_MISSED_PCKT)) {
					// Close wheel connection
					if(leaveBlueDriveListener != null) {
						leaveBlueDriveListener.leaveBlueDrive();
					}
					mCommunicationThreadLW.stopThread();
					mCommunicationThreadRW.stopThread();
					TwionMainActivity.getMainActivity().closeConnection(false);
					AL.e("M24", "Missed too many packets!");
				}
				// While the other wheel has more than 2 misses, this thread sends nothing and only
				// sleeps 25 ms. It resumes once the other wheel's counter is reset by a full
				// reply.
				if((mLeftWheel && missedPacketsCNTRW > MAX_MISSED_PCKT) || (!mLeftWheel && missedPacketsCNTLW > MAX_MISSED_PCKT)) {
					// The other wheel is not answering, wait instead of sending
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					sendNextCommandAndWaitForResponse();
					try {
						Thread.sleep(50);
					} catch(InterruptedException e) {
						
					}
				}
			} while (!mCancelled);
		}
		
		private void sendNextCommandAndWaitForResponse() {
			M24SendDatagram sendDatagram = null;
			M24ReceiveDatagram response = new M24ReceiveDatagram();
			Byte command = mStateMachine.getNextCommand();
			// Command 0x39 fetches error bits. It is swapped for the next command in the sequence
			// when remote is on, or when this wheel has no new-error flag and no stored errors.
			// Only one swap is done.
			if(command == (byte)0x39) {
				if(mRemote) {
					command = mStateMachine.getNextCommand();
				} else {
					if(mLeftWheel) {
						if(mWheelData.getNewErrorFlagLW() == false && mWheelData.getErrorsLW().size() == 0) {
							command = mStateMachine.getNextCommand();
						}
					} else {
						if(mWheelData.getNewErrorFlagRW() == false && mWheelData.getErrorsRW().size() == 0) {
							command = mStateMachine.getNextCommand();
						}
					}
				}
			}
			sendDatagram = buildSendDatagram(command);
			sendDatagram.writeSecure(mBluetoothConnection, mWheelCode);

			try {
				// A full 11-byte reply resets this wheel's miss counter. Anything else, an
				// IOException too, counts as a miss.
				if(response.readSecure(mBluetoothConnection, mWheelCode) == M24ReceiveDatagram.LENGTH) {
					processResponse(response);
					if(mLeftWheel) {
						missedPacketsCNTLW = 0;
					} else {
						missedPacketsCNTRW = 0;
					}
				} else {
					countMiss();
				}
			} catch(IOException e) {
	    		AL.e("M24CommunicationThread", "do-while", e);
	    		countMiss();
	    	}
		}
		
		/**
		 * Counts a miss for this thread's wheel.
		 */
		private void countMiss() {
			if(mLeftWheel) {
				missedPacketsCNTLW++;
			} else {
				missedPacketsCNTRW++;
			}
		}
		
		/**
		 * Only commands 0x01 and 0x02 get payload here. Any other command goes out with just its
		 * command byte set.
		 */
		private M24SendDatagram buildSendDatagram(byte cmd) {
			M24SendDatagram sendDatagram = new M24SendDatagram();
			sendDatagram.setCmd(cmd);
			switch(cmd) {
			case 0x01:
				// Remote is switched off first and on again only when remote is set. A non-remote
				// datagram always carries speed 127, whatever mSpeedLW or mSpeedRW hold.
				sendDatagram.setRemoteOff();
				if(mRemote) {
					sendDatagram.setRemoteOn();
					if (mLeftWheel) {
						sendDatagram.setSpeed(mSpeedLW);
					} else {
						sendDatagram.setSpeed(mSpeedRW);
					}
				} else {
					sendDatagram.setSpeed((byte)127);
				}
				
				sendDatagram.setBDEmergency(M24.getInstance(mActivity).getWheelData().getResetBDEmergencyStop());
				
				CruiseMode cruiseMode = CruiseMode.getInstance();
				if(cruiseMode.getOperationMode() == CruiseMode.OperationMode.CRUISE) {
					sendDatagram.setCruiseModeEnabled(true);
				} else {
					sendDatagram.setCruiseModeEnabled(false);
				}

				break;
			case 0x02:
				// The drive mode is chosen by Settings from both wheels' current SOC values.
				sendDatagram.setDriveMode(mSettings.getDriveMode(M24.getInstance(mActivity).getWheelData().getSOCLW(),M24.getInstance(mActivity).getWheelData().getSOCRW()));

				sendDatagram.setStandbyMode(mSettings.inStandByMode() > 0);
				
				// Total silence alone sends volume 0 and no lights. Personal silence alone sends
				// the user's volume and light choices. Neither or both send volume 3 with both
				// lights on.
				if(mSettings.getSilent_total() == 1 && mSettings.getSilent_personal() == 0) {
					sendDatagram.setVolumeSettings(0);
					sendDatagram.setLightSettings(false, false);
				} else if(mSettings.getSilent_total() == 0 && mSettings.getSilent_personal() == 1) {
					sendDatagram.setVolumeSettings(mSettings.getSilent_sound_power_switch_loudness());
					
					boolean lightDrive = mSettings.getSilent_light_driving() == 1;
					boolean lightCharge = mSettings.getSilent_light_charging() == 1;
					sendDatagram.setLightSettings(lightDrive, lightCharge);
				} else {
					sendDatagram.setVolumeSettings(3);
					sendDatagram.setLightSettings(true, true);
				}
				
				// The support speed sent here is the value that handleCmd45 stores from the left
				// wheel's reply.
				sendDatagram.setMaxSpeed(mSettings.getSupportSpeed());
				break;
			default:
				break;
			}

			return sendDatagram;
		}
		
		/**
		 * Dispatches on the reply's command byte, written in decimal: 32 is 0x20, 49 is 0x31, 51
		 * is 0x33, 57 is 0x39, 60 is 0x3C, 68 is 0x44, 69 is 0x45 and 70 is 0x46. Other values are
		 * ignored.
		 */
		private void processResponse(M24ReceiveDatagram response) {
		    switch(response.getCmd()) {
		    case 1:
		    	handleCmd01(response, mLeftWheel);
		    	break;
		    case 2:
		    	handleCmd02(response, mLeftWheel);
		    	break;
		    case 32:
		    	handleCmd20(response, mLeftWheel);
		    	break;
		    case 49:
		    	handleCmd31(response, mLeftWheel);
		    	break;
		    case 51:
		    	handleCmd33(response, mLeftWheel);
		    	// Only the left wheel's 0x33 reply refreshes the display and runs the cruise
		    	// algorithm. So the algorithm runs at the left wheel's pace and uses whatever
		    	// right-wheel values were stored last.
		    	if(mLeftWheel) {
		    		TwionMainActivity.getMainActivity().updateWheelData(mWheelData);
		    		switch(mCruiseModeInstance.getOperationMode()) {
		    		// STANDARD and unknown modes turn remote off and reset both speeds to 127.
		    		// BLUEDRIVE leaves the current speed values untouched.
		    		case STANDARD:
		    			didUpdateCruiseModeSpeedValues(false, (byte)127, (byte)127);
		    			break;
		    		case CRUISE:
		        		mCruiseModeInstance.setAllowedMaxSpeed(mSettings.getSupportSpeed());
		        		mCruiseModeInstance.updateLeftWheelValues(mWheelData.getCurrentSpeedLWWithDirection(), mWheelData.getCurrentSensorValLW());
		        		mCruiseModeInstance.doCruiseAlgorithm();
		    			break;
		    		case BLUEDRIVE:
		    			break;
		    		default:
		    			didUpdateCruiseModeSpeedValues(false, (byte)127, (byte)127);
		    			break;
		    		}
		    	} else {
		    		// The right wheel only feeds its speed and sensor value into cruise mode. The
		    		// left wheel's reply triggers the calculation.
		    		if(mCruiseModeInstance.getOperationMode() == CruiseMode.OperationMode.CRUISE) {
		    			mCruiseModeInstance.updateRightWheelValues(mWheelData.getCurrentSpeedRWWithDirection(), mWheelData.getCurrentSensorValRW());
		    		}
		    	}
		    	break;
		    case 57:
		    	handleCmd39(response, mLeftWheel);
		    	break;
		    case 60:
		    	handleCmd3C(response, mLeftWheel);
		    	break;
		    case 68:
		    	handleCmd44(response, mLeftWheel);
		    	break;
		    case 69:
		    	handleCmd45(response, mLeftWheel);
		    	break;
		    case 70:
		    	handleCmd46(response, mLeftWheel);
		    	break;
		    }		    
		}
	}
	
	/**
	 * The new-error flag is only ever set here. Clearing it is left to handleCmd39.
	 */
	private void handleCmd01(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get latest speed (and avg speed, max speed)
    	if(isLeftWheel) {
    		if(response.getNewErrorFlag() == true) {
    			mWheelData.setNewErrorFlagLW(true);
    		}
    		mWheelData.setCurrentSpeedLWWithFactor10(response.getCurrentSpeedWithFactor10_DB3_DB4());
    		if(mWheelData.getCurrentSpeedLWWithFactor10() > 50) {
    			// Running mean over readings above 50. The numerator reads the counter before
    			// preIncCounterLW runs in the divisor. If that call returns the count plus one, an
    			// average of 60 over 2 readings and a reading of 90 give (120 + 90) / 3 = 70.
    			mWheelData.setAvgSpeedLW(((mWheelData.getAvgSpeedLW()*mWheelData.getCounterLW()) + mWheelData.getCurrentSpeedLWWithFactor10())/mWheelData.preIncCounterLW());
    			mSettings.setAvgSpeedLW(mWheelData.getAvgSpeedLW());
    			mSettings.setAvgCounterLW(mWheelData.getCounterLW());
    		}
    		if(mWheelData.getMaxSpeedLW() < mWheelData.getCurrentSpeedLWWithFactor10()) {
    			mWheelData.setMaxSpeedLW(mWheelData.getCurrentSpeedLWWithFactor10());
    		}
    		// The stored maximum in Settings is only ever raised, so it outlives the session value
    		// in WheelData.
    		float tmpMax = mWheelData.getMaxSpeedLW();
    		if(tmpMax > mSettings.getMaxSpeedLW()) {
    			mSettings.setMaxSpeedLW(tmpMax);
    		}
    	} else {
    		if(response.getNewErrorFlag() == true) {
    			mWheelData.setNewErrorFlagRW(true);
    		}
    		mWheelData.setCurrentSpeedRWWithFactor10(response.getCurrentSpeedWithFactor10_DB3_DB4());
    		if(mWheelData.getCurrentSpeedRWWithFactor10() > 50) {
    			mWheelData.setAvgSpeedRW(((mWheelData.getAvgSpeedRW()*mWheelData.getCounterRW()) + mWheelData.getCurrentSpeedRWWithFactor10())/mWheelData.preIncCounterRW());
    			mSettings.setAvgSpeedRW(mWheelData.getAvgSpeedRW());
    			mSettings.setAvgCounterRW(mWheelData.getCounterRW());
    		}
    		if(mWheelData.getMaxSpeedRW() < mWheelData.getCurrentSpeedRWWithFactor10()) {
    			mWheelData.setMaxSpeedRW(mWheelData.getCurrentSpeedRWWithFactor10());
    		}
    		float tmpMax = mWheelData.getMaxSpeedRW();
    		if(tmpMax > mSettings.getMaxSpeedRW()) {
    			mSettings.setMaxSpeedRW(tmpMax);
    		}
    	}
    	
	}
	
	/**
	 * Stores each wheel's remaining standby time.
	 */
	private void handleCmd02(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get remaining stand by time
    	if(isLeftWheel) {
    		mWheelData.setStandbyRemainingTimeLW(response.getStandbyTimeCmd02());
    		// The standby-reached flag is set per wheel, only in WAIT_FOR_STANDBY with wheel
    		// state 1. Leaving standby clears the flags of both wheels.
    		if(mSettings.inStandByMode() == Settings.WAIT_FOR_STANDBY) {
    			if(response.getStandbyStateCmd02() == 1) {
    				mSettings.setStandByReachedLW(true);
    			}	
    		} else {
    			mSettings.setStandByReachedLW(false);
    			mSettings.setStandByReachedRW(false);
    		}
    	} else {
    		mWheelData.setStandbyRemainingTimeRW(response.getStandbyTimeCmd02());
    		if(mSettings.inStandByMode() == Settings.WAIT_FOR_STANDBY) {
    			if(response.getStandbyStateCmd02() == 1) {
    				mSettings.setStandByReachedRW(true);
    			} 
    		} else {
    			mSettings.setStandByReachedLW(false);
    			mSettings.setStandByReachedRW(false);
    		}
    	}
	}
	
	private void handleCmd20(M24ReceiveDatagram response, boolean isLeftWheel) {
		// store HW / SW version
    	if(isLeftWheel) {
    		// Splits the software byte into its high and low four bits. For example, 0x23 is
    		// stored as the preference text "V2.3".
    		byte tmp  = (byte) response.getSWVersionCmd20();
    		byte mainVersion = (byte)((tmp & 0xF0) >> 4);
    		byte subVersion = (byte)(tmp & 0x0F);
			TwionMainActivity.setPref("mydevice_sw_lw", "V"+mainVersion+"."+subVersion);

			mWheelData.setTwionSWVersionLW(response.getSWVersionCmd20());
			mWheelData.setTwionHWVersionLW(response.getHWVersionCmd20());
    	} else {
    		byte tmp  = (byte) response.getSWVersionCmd20();
    		byte mainVersion = (byte)((tmp & 0xF0) >> 4);
    		byte subVersion = (byte)(tmp & 0x0F);
			TwionMainActivity.setPref("mydevice_sw_rw", "V"+mainVersion+"."+subVersion);
    		
			mWheelData.setTwionSWVersionRW(response.getSWVersionCmd20());
			mWheelData.setTwionHWVersionRW(response.getHWVersionCmd20());
    	}
	}
	
	private void handleCmd31(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get current sensor value
		if(isLeftWheel) {
			mWheelData.setCurrentSensorValLW(response.getCurrentSensorValCmd31());
		} else {
			mWheelData.setCurrentSensorValRW(response.getCurrentSensorValCmd31());
		}
	}
	
	private void handleCmd33(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get latest speed (and rotation direction)
    	if(isLeftWheel) {
    		mWheelData.setCurrentSpeedLWWithFactor10(response.getCurrentSpeedWithFactor10_DB3_DB4());
    		mWheelData.setCurrentSpeedLWWithDirection(response.getCurrentSpeedWithRotationDirectionCmd33());
    	} else {
    		mWheelData.setCurrentSpeedRWWithFactor10(response.getCurrentSpeedWithFactor10_DB3_DB4());
    		mWheelData.setCurrentSpeedRWWithDirection(response.getCurrentSpeedWithRotationDirectionCmd33());
    	}
	}
	
	private void handleCmd39(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get error bits
		if(isLeftWheel) {
			mWheelData.setErrorBitsLW(response.getErrorBitsCmd39());
			mWheelData.setNewErrorFlagLW(false);
		} else {
			mWheelData.setErrorBitsRW(response.getErrorBitsCmd39());
			mWheelData.setNewErrorFlagRW(false);
		}	
	}
	
	private void handleCmd3C(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get driven meters
		if(isLeftWheel) {
			mWheelData.setOverallMeterLW((int)response.getDrivenMeterCmd3C());
			// The start reading is taken from the first non-zero odometer value. While the wheel
			// reports 0, it is taken again on each later reply.
			if(mWheelData.getStartMeterLW() == 0) {
				mWheelData.setStartMeterLW(mWheelData.getOverallMeterLW());
			}
		} else {
			mWheelData.setOverallMeterRW((int)response.getDrivenMeterCmd3C());
			if(mWheelData.getStartMeterRW() == 0) {
				mWheelData.setStartMeterRW(mWheelData.getOverallMeterRW());
			}
		}
	}
	
	private void handleCmd44(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get battery SOC & time to finish charging
		if(isLeftWheel) {
			// An SOC of 0 is ignored and the previous value kept. The remaining charge time is
			// always overwritten, zero included.
			if(response.getSOCCmd44() > 0) {
				mWheelData.setSOCLW(response.getSOCCmd44());
			}
			mWheelData.setRemainingChargeTimeLW(response.getRemainingChargeTimeCmd44());
		} else {
			if(response.getSOCCmd44() > 0) {
				mWheelData.setSOCRW(response.getSOCCmd44());
			}
			mWheelData.setRemainingChargeTimeRW(response.getRemainingChargeTimeCmd44());
		}
	}
	
	private void handleCmd45(M24ReceiveDatagram response, boolean isLeftWheel) {
		// get drive mode and max support speed
		if(isLeftWheel) {
			mSettings.setDriveMode(response.getDriveModeCmd45());
			// Any reported maximum other than 10 is stored as 6.
			if(response.getMaxSupportSpeedCmd45() == 10) {
				mSettings.setSupportSpeed(10);
			} else {
				mSettings.setSupportSpeed(6);
			}
		}
	}
	
	/**
	 * The reply is accepted as a valid exchange, but nothing from it is stored.
	 */
	private void handleCmd46(M24ReceiveDatagram response, boolean isLeftWheel) {
		// response is ignored
	}
}
