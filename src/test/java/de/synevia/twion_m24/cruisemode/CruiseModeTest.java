/*
 * Drives CruiseMode directly, without wheels or a connection. Each step hands it both wheels'
 * speed and rim sensor values, then runs one pass of its algorithm. A listener records whether
 * remote speeds are on and the two speed bytes sent. Real sleeps cover the 500 ms push window, so
 * the tests depend on elapsed time. Each test starts in cruise mode with both charges at 80 and a
 * stopped pair. The mode is set back to standard afterwards because CruiseMode is a shared
 * instance.
 */
package de.synevia.twion_m24.cruisemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.TestApp;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode.OperationMode;
import de.synevia.twion_m24.helpers.Settings;

/**
 * Push assistance: a push on a rim (left sensor below, right above 512 by 75/50/25 at speed below 30/60/above) is
 * followed for 500 ms; its peak speed is then held by remote speeds 127 - m (left) and 127 + m (right).
 */
@RunWith(RobolectricTestRunner.class)
public class CruiseModeTest {

	private TwionMainActivity activity;
	private CruiseMode cruise;
	/**
	 * Last values the listener received; 127 with remote off means no speed is held.
	 */
	private boolean remote;
	private byte speedL, speedR;

	@Before
	public void start() throws Exception {
		activity = TestApp.launch();
		// Both charge levels are well above the minimum, so the charge check does not end cruise
		// mode.
		activity.setCurrentSOC(80, 80);
		cruise = CruiseMode.getInstance();
		cruise.setCruiseModeInterface((on, left, right) -> {
			remote = on;
			speedL = left;
			speedR = right;
		});
		cruise.setOperationMode(OperationMode.CRUISE);
		// Allowed maximum 10 for every test except the first, which lowers it to 6 so that a peak
		// of 65 is capped at 60.
		cruise.setAllowedMaxSpeed(10);
		// One pass at standstill with centred sensors, so each test starts with nothing held.
		drive(0, 512, 0, 512);
	}

	@After
	public void stop() {
		cruise.setOperationMode(OperationMode.STANDARD);
	}

	/** Forward travel: the left wheel reports direction bit 0, the right one bit 1. */
	private void wheels(int speedLeft, int sensorLeft, int speedRight, int sensorRight) {
		cruise.updateLeftWheelValues((short) speedLeft, sensorLeft);
		// Bit 15 carries the direction, so the right wheel's speed is OR-ed with 0x8000 for
		// forward travel.
		cruise.updateRightWheelValues((short) (0x8000 | speedRight), sensorRight);
	}

	private void drive(int speedLeft, int sensorLeft, int speedRight, int sensorRight) {
		wheels(speedLeft, sensorLeft, speedRight, sensorRight);
		cruise.doCruiseAlgorithm();
	}

	/**
	 * A push 112 below 512 on the left rim, then, after 650 ms, past the 500 ms window, a pass at
	 * rest must turn remote speeds on.
	 */
	private void cruiseAfterPushAt(int speed) throws InterruptedException {
		drive(speed, 400, speed, 512);
		Thread.sleep(650);
		drive(speed, 512, speed, 512);
		assertTrue(remote);
	}

	@Test
	public void peakAfterPushIsHeldAndTurnsAreAssisted() throws Exception {
		cruise.setAllowedMaxSpeed(6);
		// The push alone does not start remote speeds; they stay at the neutral 127.
		drive(20, 400, 20, 512);
		assertFalse(remote);
		assertEquals(127, speedL);
		assertEquals(127, speedR);

		// Speeds rise to 65 within the window without a pass of the algorithm; only the values are
		// updated.
		wheels(65, 512, 60, 512);
		Thread.sleep(200);
		wheels(50, 512, 50, 512);
		Thread.sleep(450);
		// peak 65 capped at 60; target 60 + (60 - 50) = 70 % of 127
		drive(50, 512, 50, 512);
		assertTrue(remote);
		assertEquals(38, speedL);
		// 215 does not fit a signed byte, so the expected value is cast the way the field holds
		// it.
		assertEquals((byte) 215, speedR);

		// left rim braked alone (612): (512 - 612) / 5 = -20 moves from the left target to the right one
		drive(50, 612, 50, 512);
		assertTrue(remote);
		// Left moves up by 25 toward 127, and right moves up by 26, away from it.
		assertEquals(63, speedL);
		assertEquals((byte) 241, speedR);
	}

	@Test
	public void pushThresholdNarrowsWithSpeed() throws Exception {
		// At 20, below 30, the band is 75. 437 and 587 are exactly 75 off centre and keep the
		// hold, while 588 on the right drops it.
		cruiseAfterPushAt(20);
		drive(20, 437, 20, 587);
		assertTrue(remote);
		drive(20, 512, 20, 588);
		assertFalse(remote);

		// At 45 the band is 50: 462 keeps the hold, and 461 drops it.
		cruiseAfterPushAt(45);
		drive(45, 462, 45, 562);
		assertTrue(remote);
		drive(45, 461, 45, 512);
		assertFalse(remote);

		// At 70 the band is 25: 487 and 537 keep the hold, and 486 drops it.
		cruiseAfterPushAt(70);
		drive(70, 487, 70, 537);
		assertTrue(remote);
		drive(70, 486, 70, 512);
		assertFalse(remote);
	}

	@Test
	public void brakingRollingBackOrSpeedingDropTheHeldSpeed() throws Exception {
		cruiseAfterPushAt(20);
		// Both rims move 86 off centre against the push direction, past the band of 75, which
		// brakes and ends the hold.
		drive(20, 598, 20, 426);
		assertFalse(remote);
		assertEquals(127, speedL);
		assertEquals(127, speedR);

		cruiseAfterPushAt(20);
		// The left wheel reporting direction bit 1 means it rolls backward, which ends the hold.
		cruise.updateLeftWheelValues((short) (0x8000 | 20), 512);
		cruise.doCruiseAlgorithm();
		assertFalse(remote);
		assertEquals(127, speedL);

		cruiseAfterPushAt(20);
		// Speeding to 101 ends the hold, but cruise mode itself stays on.
		drive(101, 512, 101, 512);
		assertFalse(remote);
		assertEquals(OperationMode.CRUISE, cruise.getOperationMode());

		// cruise mode left and entered again: a push at 30 holds 30, not the 60 held before
		cruiseAfterPushAt(60);
		cruise.setOperationMode(OperationMode.STANDARD);
		cruise.setOperationMode(OperationMode.CRUISE);
		cruiseAfterPushAt(30);
		// A held 30 gives 88 and 165, that is 39 below and 38 above 127.
		assertEquals(88, speedL);
		assertEquals((byte) 165, speedR);
	}

	@Test
	public void lowChargeOrWheelErrorEndsCruiseMode() {
		// A charge of 30 is accepted at first but refused once the minimum is raised to 30, so a
		// charge equal to the minimum ends cruise mode.
		activity.setCurrentSOC(30, 80);
		drive(20, 512, 20, 512);
		assertEquals(OperationMode.CRUISE, cruise.getOperationMode());

		Settings.getInstance(activity).setMinCapacity(30);
		drive(20, 512, 20, 512);
		assertEquals(OperationMode.STANDARD, cruise.getOperationMode());
		assertEquals(activity.getString(R.string.battery_low), ShadowToast.getTextOfLatestToast());

		Settings.getInstance(activity).setMinCapacity(10);
		cruise.setOperationMode(OperationMode.CRUISE);
		// Even with the minimum lowered to 10, a charge of 20 ends the mode, so the stored minimum
		// is not the only bound.
		activity.setCurrentSOC(20, 80);
		drive(20, 512, 20, 512);
		assertEquals(OperationMode.STANDARD, cruise.getOperationMode());

		activity.setCurrentSOC(80, 80);
		cruise.setOperationMode(OperationMode.CRUISE);
		// A new error flagged on the right wheel ends cruise mode during the pass, even with a
		// push on the left rim, and no remote speed starts.
		M24.getInstance(activity).getWheelData().setNewErrorFlagRW(true);
		drive(20, 400, 20, 512);
		assertEquals(OperationMode.STANDARD, cruise.getOperationMode());
		assertFalse(remote);
	}
}
