package de.synevia.twion_m24.common;

/**
 * Class used to store information about the state of the program
 */
public class M24StateHandler {

	// ////////////////////////////////// ENUMs
	public enum ConnectionState {
		NEVER_CONNECTED, CONNECTING_FIRST_WHEEL, CONNECTING_SECOND_WHEEL, BOTH_CONNECTED, DISCONNECTED
	}

	public enum CreateWheelPairState {
		INIT, SEARCH_WHEELS, WHEELCODE_DIALOG, HINT_WHEEL_IDENTIFICATION,
		CONNECTING_FIRST_WHEEL, CONNECTING_FAILED, CONNECTED_FIRST_WHEEL, REQUEST_BEEP_FIRST_WHEEL, INVALID_WHEELCODES, IDENTIFY_FIRST_WHEEL,

		CONNECTING_SECOND_WHEEL, CONNECTED_SECOND_WHEEL, REQUEST_BEEP_SECOND_WHEEL, IDENTIFY_SECOND_WHEEL,

		STORE_WHEELPAIR, STORE_WHEELPAIR_FAULT, ASK_TO_ABORT
	}

	// ////////////////////////////////// Instance Objects
	private static M24StateHandler mInstance;

	// ////////////////////////////////// Instance Variables
	private ConnectionState mConnectionState;
	private CreateWheelPairState mCreateWheelPairState;
	/**
	 * These two flags are static, not part of the lazily created instance, so they stay false
	 * until set.
	 */
	private static boolean bondingNecessary;

	private static boolean intendedDisconnect;

	// ///////////////////////////// Getter-and-Setter

	private static M24StateHandler getInstance() {
		// mInstance must be assigned before the setters below run, because the setters call
		// getInstance again. While mCreateWheelPairState is still null, no guard in the setter
		// matches, so INIT is stored.
		if (mInstance == null) {
			mInstance = new M24StateHandler();
			setCreateWheelPairState(CreateWheelPairState.INIT);
			setConnectionState(ConnectionState.NEVER_CONNECTED);
		}

		return mInstance;
	}

	public static boolean isCreatingNewWheelpair() {
		// Every state other than INIT counts as creating, including CONNECTING_FAILED and
		// STORE_WHEELPAIR_FAULT.
		return getCreateWheelPairState() != CreateWheelPairState.INIT;
	}

	/**
	 * Return the create wheel pair state flag.
	 * 
	 * @return the current state of the create wheel pair process
	 */
	public static CreateWheelPairState getCreateWheelPairState() {
		return getInstance().mCreateWheelPairState;
	}

	/**
	 * Set the create wheel pair state flag. CONNECTING_FAILED is ignored while in WHEELCODE_DIALOG, and from
	 * CONNECTING_FAILED only INIT, SEARCH_WHEELS and WHEELCODE_DIALOG are accepted.
	 * 
	 * @param newState
	 *            the state to set
	 */
	public static void setCreateWheelPairState(CreateWheelPairState newState) {
		// For example, moving from CONNECTING_FAILED to CONNECTED_FIRST_WHEEL is silently dropped,
		// and the state stays CONNECTING_FAILED.
		if (getInstance().mCreateWheelPairState == CreateWheelPairState.CONNECTING_FAILED) {
			// these transitions are allowed from a failed state:
			switch (newState) {
			case INIT:
			case SEARCH_WHEELS:
			case WHEELCODE_DIALOG:
				getInstance().mCreateWheelPairState = newState;
				break;

			default:
				break;
			}
		} else if (getInstance().mCreateWheelPairState == CreateWheelPairState.WHEELCODE_DIALOG && newState == CreateWheelPairState.CONNECTING_FAILED) {
			// keep the current state
		} else {
			getInstance().mCreateWheelPairState = newState;
		}
	}

	public static ConnectionState getConnectionState() {
		return getInstance().mConnectionState;
	}

	/**
	 * Unlike the create-wheelpair state, any connection state is accepted here without a check.
	 */
	public static void setConnectionState(ConnectionState connectionState) {
		M24StateHandler.getInstance().mConnectionState = connectionState;
	}

	public static boolean isBondingNecessary() {
		return bondingNecessary;
	}

	public static void setBondingNecessary(boolean bondingNecessary) {
		M24StateHandler.bondingNecessary = bondingNecessary;
	}

	public static boolean isIntendedDisconnect() {
		return intendedDisconnect;
	}

	public static void setIntendedDisconnect(boolean intendedDisconnect) {
		M24StateHandler.intendedDisconnect = intendedDisconnect;
	}
}
