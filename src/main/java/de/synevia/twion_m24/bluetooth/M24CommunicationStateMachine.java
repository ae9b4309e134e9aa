/*
 * Hands out single command bytes for a polling loop: the fixed init sequence once, then an endless
 * cycle whose list is chosen on every call from the operation mode reported by the CruiseMode
 * singleton. The constructor builds all four lists up front from the static arrays, repeating the
 * high-priority groups so their bytes come up more often per cycle. One shared stateCounter walks
 * whichever mode list is active, so after a mode change it carries on at the current index and
 * wraps to 0 only once that index is past the new list's end.
 */
package de.synevia.twion_m24.bluetooth;

import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.cruisemode.CruiseMode.OperationMode;

import java.util.ArrayList;

public class M24CommunicationStateMachine {

	public static final byte[] INIT_STATES = { 0x20, 0x45, 0x44 };
	public static final byte[] STD_HI_PRIO_STATES = { 0x01, 0x31, 0x33 };
	public static final byte[] STD_MID_PRIO_STATES = { 0x02 };
	public static final byte[] STD_LO_PRIO_STATES = { 0x39, 0x3C, 0x44 };

	public static final byte[] CRUISE_HI_PRIO_STATES = { 0x01, 0x31, 0x33 };
	public static final byte[] CRUISE_LO_PRIO_STATES = { 0x3C, 0x44 };
	
	public static final byte[] BD_HI_PRIO_STATES = { 0x01, 0x33 };
	public static final byte[] BD_LO_PRIO_STATES = { 0x3C, 0x44 };
	
	/**
	 * initCounter only moves forward; stateCounter is shared by all three mode lists and is
	 * wrapped against each list's own size in getNextCommand.
	 */
	private int initCounter, stateCounter;

	private ArrayList<Byte> standardStateList = null;
	private ArrayList<Byte> cruiseModeStateList = null;
	private ArrayList<Byte> blueDriveStateList = null;
	private ArrayList<Byte> initStateList = null;

	public M24CommunicationStateMachine() {
		initInitStateList();
		initStandardStateList();
		initCruiseModeStateList();
		initBlueDriveStateList();
	}

	private void initInitStateList() {

		initCounter = 0;
		initStateList = new ArrayList<Byte>();
		for (Byte state : INIT_STATES) {
			initStateList.add(state);
		}
	}

	/**
	 * Order is hi, mid, hi, mid, hi, lo: 3+1+3+1+3+3 = 14 entries, so each high-priority byte is
	 * sent three times per cycle.
	 */
	private void initStandardStateList() {

		stateCounter = 0;
		standardStateList = new ArrayList<Byte>();
		for (Byte state : STD_HI_PRIO_STATES) {
			standardStateList.add(state);
		}
		for (Byte state : STD_MID_PRIO_STATES) {
			standardStateList.add(state);
		}
		for (Byte state : STD_HI_PRIO_STATES) {
			standardStateList.add(state);
		}
		for (Byte state : STD_MID_PRIO_STATES) {
			standardStateList.add(state);
		}
		for (Byte state : STD_HI_PRIO_STATES) {
			standardStateList.add(state);
		}
		for (Byte state : STD_LO_PRIO_STATES) {
			standardStateList.add(state);
		}
	}

	/**
	 * Three high-priority passes, then the low group: 3*3+2 = 11 entries.
	 */
	private void initCruiseModeStateList() {

		stateCounter = 0;
		cruiseModeStateList = new ArrayList<Byte>();
		for (Byte state : CRUISE_HI_PRIO_STATES) {
			cruiseModeStateList.add(state);
		}
		for (Byte state : CRUISE_HI_PRIO_STATES) {
			cruiseModeStateList.add(state);
		}
		for (Byte state : CRUISE_HI_PRIO_STATES) {
			cruiseModeStateList.add(state);
		}
		for (Byte state : CRUISE_LO_PRIO_STATES) {
			cruiseModeStateList.add(state);
		}
	}

	/**
	 * Same layout with two-byte groups: 2*3+2 = 8 entries.
	 */
	private void initBlueDriveStateList() {

		stateCounter = 0;
		blueDriveStateList = new ArrayList<Byte>();
		for (Byte state : BD_HI_PRIO_STATES) {
			blueDriveStateList.add(state);
		}
		for (Byte state : BD_HI_PRIO_STATES) {
			blueDriveStateList.add(state);
		}
		for (Byte state : BD_HI_PRIO_STATES) {
			blueDriveStateList.add(state);
		}
		for (Byte state : BD_LO_PRIO_STATES) {
			blueDriveStateList.add(state);
		}
	}

	/**
	 * Returns the three INIT_STATES bytes in order, then null on every later call, because
	 * initCounter is reset only from the constructor.
	 */
	public Byte getNextInitCommand() {

		if (initCounter < initStateList.size()) {
			return initStateList.get(initCounter++);
		} else {
			return null;
		}
	}

	public Byte getNextCommand() {
		
		Byte nextCommand = null;
		
		if (CruiseMode.getInstance().getOperationMode() == OperationMode.STANDARD) {
			
			if (stateCounter >= standardStateList.size()) {
				stateCounter = 0;
			}
			nextCommand = standardStateList.get(stateCounter++);
		} else if (CruiseMode.getInstance().getOperationMode() == OperationMode.CRUISE) {
			
			if (stateCounter >= cruiseModeStateList.size()) {
				stateCounter = 0;
			}
			nextCommand = cruiseModeStateList.get(stateCounter++);
		} else if (CruiseMode.getInstance().getOperationMode() == OperationMode.BLUEDRIVE) {

			// Shared-counter example: at index 12 after a switch from STANDARD to BLUEDRIVE (8
			// entries), the counter resets and 0x01 is returned; at index 5 it would simply
			// continue and return entry 5, 0x33.
			if (stateCounter >= blueDriveStateList.size()) {
				stateCounter = 0;
			}
			nextCommand = blueDriveStateList.get(stateCounter++);
		}

		// Null when the mode is none of the three checked values; stateCounter is then left
		// unchanged.
		return nextCommand;
	}
}
