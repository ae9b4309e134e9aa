/*
 * Checks, on a connected pair, that the cruise mode switch is refused for old wheel software, low
 * charge or a wheel error, each with its own message. Once allowed, the switch sets the cruise bit
 * at both wheels and holds a pushed speed through their remote speeds. The wheel objects' fields
 * set what each wheel reports and hold what it was sent. The test changes them between steps and
 * waits for the app to react.
 */
package de.synevia.twion_m24.cruisemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.cruisemode.CruiseMode.OperationMode;
import de.synevia.twion_m24.manual.CruiseModeSafetyInstructionsFragment;

/** Cruise mode switched on only when allowed, its warning and safety text, push assistance at the wheels. */
public class CruiseModeJobTest extends JobTest {

	@Test
	public void switchedOnOnlyWhenAllowedThenPushAssistanceDrivesTheWheels() throws Exception {
		// Software 0x30 on the right wheel is too old for cruise mode.
		right.swVersion = 0x30;
		connectPair();
		tab(2);
		assertShows(app.getString(R.string.cruise_warning_text));
		click(app.getString(R.string.read));
		assertTrue(app.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof CruiseModeSafetyInstructionsFragment);
		assertShows(app.getString(R.string.cruise_mode_safety_text).replace('\n', ' '));
		// Back from the safety text returns to the cruise page, which shows its warning again.
		app.onBackPressed();
		run(500);
		assertTrue(app.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof CruiseModeFragment);
		assertShows(app.getString(R.string.cruise_warning_text));
		click(app.getString(R.string.ok));

		switchCruiseMode();
		run(300);
		assertShows(app.getString(R.string.twion_too_old_for_cruise_mode));
		click(app.getString(R.string.ok));
		assertRefused();

		// The pair is reconnected, so the wheel reports the newer version on a fresh connection.
		right.swVersion = 0x40;
		tab(0);
		ExpandableListView connection = (ExpandableListView) app.findViewById(R.id.connectionsettings_list);
		// Group 0 child 1 disconnects and child 0 connects; the pause in between lets the
		// disconnect finish.
		clickChild(connection, 0, 1);
		await("disconnected", () -> !M24.getInstance(app).areBothWheelsConnected());
		run(1000);
		clickChild(connection, 0, 0);
		await("reconnected", () -> M24.getInstance(app).areBothWheelsConnected() && app.isM24CommunicationInitDone());
		tab(2);
		click(app.getString(R.string.ok));

		// The lower of the two charge levels counts, so 15 on one wheel is enough to refuse.
		left.soc = 15;
		await("charge level 15", () -> app.getCurrentMinSOC() == 15);
		switchCruiseMode();
		assertEquals(app.getString(R.string.battery_low), ShadowToast.getTextOfLatestToast());
		assertRefused();
		left.soc = 80;
		await("charge level 80", () -> app.getCurrentMinSOC() == 80);

		// Bit 8 with the new-error flag raises the right wheel's error dialog.
		right.errorBits = 1L << 8;
		right.newError = true;
		await("error dialog", () -> shows(app.getString(R.string.error_rw)));
		click(app.getString(R.string.ok));
		switchCruiseMode();
		assertEquals(app.getString(R.string.error_cruise), ShadowToast.getTextOfLatestToast());
		assertRefused();
		right.errorBits = 0;
		// The switch is tried again only after the error list is empty.
		await("error cleared", () -> M24.getInstance(app).getWheelData().getErrorsRW().isEmpty());

		switchCruiseMode();
		assertEquals(OperationMode.CRUISE, CruiseMode.getInstance().getOperationMode());
		await("cruise bit at the wheels", () -> left.cruise && right.cruise);
		// Remote speeds stay off until a push is seen.
		assertFalse(left.remote || right.remote);

		// Direction bit 1 on the right wheel with equal speeds means forward travel. The left
		// sensor dips to 400 as a push, then returns to 512.
		right.dirBit = 1;
		left.speedX10 = right.speedX10 = 20;
		left.sensor = 400;
		run(300);
		left.sensor = 512;
		await("held speed at the wheels", () -> left.remote && right.remote);
		// A forward hold sends less than 127 to the left wheel and more than 127 to the right one.
		assertTrue("left " + left.speedByte, left.speedByte < 127);
		assertTrue("right " + right.speedByte, right.speedByte > 127);

		switchCruiseMode();
		assertEquals(OperationMode.STANDARD, CruiseMode.getInstance().getOperationMode());
		// Switching off clears both bits at both wheels.
		await("wheels back to standard", () -> !left.cruise && !left.remote && !right.cruise && !right.remote);
	}

	private void switchCruiseMode() {
		app.findViewById(R.id.ivCruiseModeSwitch).performClick();
	}

	/** At once after the tap: the cruise algorithm's own charge check soon ends a cruise mode started wrongly. */
	private void assertRefused() throws InterruptedException {
		// Checked at once and again after 1000 ms.
		assertEquals(OperationMode.STANDARD, CruiseMode.getInstance().getOperationMode());
		run(1000);
		assertEquals(OperationMode.STANDARD, CruiseMode.getInstance().getOperationMode());
		// Neither wheel has received the cruise bit.
		assertFalse(left.cruise || right.cruise);
	}
}
