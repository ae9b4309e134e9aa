/*
 * Runs one connected pair through a sequence of steps: a wheel error with its help page, the drive
 * mode buttons, the support speed and minimum charge bars, silent mode and standby. After each
 * step it waits until both wheel objects hold what the app sent. The steps share the pair and the
 * Settings they change, so their order matters. AUTO's mode choice reacts to the minimum charge
 * set in a later step, and standby ends with a reconnect.
 */
package de.synevia.twion_m24.drivesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Test;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.helpers.Settings;
import de.synevia.twion_m24.service.ErrorCodeSingleViewFragment;
import standin.WheelStandIn;

/** On one connected pair: a wheel error and its description, then what the settings send the wheels. */
public class WheelSettingsTest extends JobTest {

	/**
	 * Drive mode values the wheels receive for ECO and SPORT.
	 */
	private static final int ECO = 0x20, SPORT = 0x10;

	@Test
	public void errorAndSettingsReachTheUserAndTheWheels() throws Exception {
		// 130 is shown later as a remaining standby time of 02:10 hours.
		left.standbyTime = right.standbyTime = 130;
		connectPair();
		wheelErrorLeadsToItsDescription();
		driveModeReachesTheWheels();
		driveSettings();
		silentSettingsReachTheWheels();
		standby();
	}

	private void wheelErrorLeadsToItsDescription() throws Exception {
		// Bit 8 with the new-error flag opens the left wheel's error dialog.
		left.errorBits = 1L << 8;
		left.newError = true;
		await("error dialog", () -> shows(app.getString(R.string.error_lw)));
		assertShows("The battery control reports an error.");
		// What if opens that error's description page in place of the dialog.
		click(app.getString(R.string.what_if));
		assertTrue(app.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof ErrorCodeSingleViewFragment);
		assertShows("1 long beep, 1 short beep");
		assertShows("The battery control has found a fault in the battery.");
		assertFalse(shows(app.getString(R.string.error_lw)));
		left.errorBits = 0;
		// The next step waits until the error list is empty.
		await("error cleared", () -> M24.getInstance(app).getWheelData().getErrorsLW().isEmpty());
	}

	private void driveModeReachesTheWheels() throws Exception {
		tab(2);
		click(app.getString(R.string.ok));
		click(app.getString(R.string.mode_sport));
		wheelsGet("SPORT", w -> w.driveMode == SPORT);
		click(app.getString(R.string.mode_eco));
		wheelsGet("ECO", w -> w.driveMode == ECO);
		assertEquals(Settings.ECO, Settings.getInstance(app).getDriveMode());
		// At 45 % charge AUTO sends SPORT while the minimum charge is still below it.
		left.soc = 45;
		click(app.getString(R.string.mode_auto));
		wheelsGet("AUTO as SPORT at 45 %", w -> w.driveMode == SPORT);
		assertEquals(Settings.AUTO, Settings.getInstance(app).getDriveMode());
	}

	private void driveSettings() throws Exception {
		tab(4);
		SeekBar speed = (SeekBar) app.findViewById(R.id.barMaxSpeed);
		// Progress 1 on the speed bar asks for confirmation; No puts the bar back to 0 and keeps
		// support speed 6.
		drag(speed, 1);
		assertShows(app.getString(R.string.speed_warning));
		click(app.getString(R.string.no));
		assertEquals(0, speed.getProgress());
		assertEquals(6, Settings.getInstance(app).getSupportSpeed());
		drag(speed, 1);
		click(app.getString(R.string.yes));
		// Yes at progress 1 sends support speed 10.
		wheelsGet("support speed 10", w -> w.maxSpeed == 10);
		assertEquals("10", ((TextView) app.findViewById(R.id.digitMaxSpeed)).getText().toString());

		// Progress 40 becomes a minimum charge of 50.
		drag((SeekBar) app.findViewById(R.id.barCapacity), 40);
		assertEquals(50, Settings.getInstance(app).getMinCapacity());
		assertEquals("50", ((TextView) app.findViewById(R.id.digitMinCap)).getText().toString());
		// With the minimum at 50, the 45 % charge now makes AUTO send ECO.
		wheelsGet("AUTO as ECO at 45 % below 50 %", w -> w.driveMode == ECO);
	}

	private void silentSettingsReachTheWheels() throws Exception {
		tab(3);
		// Opening the tab sends volume 3 and lights 0x06.
		wheelsGet("volume 3, lights on", w -> w.volume == 3 && w.lights == 0x06);
		app.findViewById(R.id.cbTotalMute).performClick();
		wheelsGet("total mute", w -> w.volume == 0 && w.lights == 0);

		ExpandableListView list = (ExpandableListView) app.findViewById(R.id.silentsettings_list);
		// Group 0's checkbox selects individual settings and clears total mute.
		list.getChildAt(0).findViewById(R.id.listGroupCB).performClick();
		run(500);
		assertFalse(((CheckBox) app.findViewById(R.id.cbTotalMute)).isChecked());
		wheelsGet("individual: volume 3, lights on", w -> w.volume == 3 && w.lights == 0x06);
		list.getChildAt(0).performClick();
		run(500);
		// Toggling LED operation and dragging the volume to 1 give lights 0x04 and volume 1.
		row(list, R.string.led_operation).performClick();
		drag((SeekBar) row(list, R.string.sound_power_switch).findViewById(R.id.settingsSeekBar), 1);
		wheelsGet("volume 1, light only while charging", w -> w.volume == 1 && w.lights == 0x04);
	}

	private void standby() throws Exception {
		tab(8);
		assertShows(app.getString(R.string.switch_off));
		// the page covers drive info below it in the tab content
		assertEquals(PixelFormat.OPAQUE, app.findViewById(R.id.parentLL).getBackground().getOpacity());
		click(app.getString(R.string.yes));
		wheelsGet("standby", w -> w.standby);
		// Remaining time as the dialog writes it, from the 130 set at the start.
		await("standby time", () -> shows(app.getString(R.string.dialog_remTime) + " 02:10 " + app.getString(R.string.hours)));
		click(app.getString(R.string.ok));
		await("standby disconnect", () -> !M24.getInstance(app).areBothWheelsConnected());
		// The stored standby state is 2 once the wheels have disconnected.
		assertEquals(2, Settings.getInstance(app).inStandByMode());

		tab(0);
		clickChild((ExpandableListView) app.findViewById(R.id.connectionsettings_list), 0, 0);
		// Reconnecting after standby skips the PIN and offers to switch the wheels on.
		await("reconnect without PIN to the standby hint", () -> shows(app.getString(R.string.switch_on)));
		assertTrue(M24.getInstance(app).areBothWheelsConnected());
		click(app.getString(R.string.ok));
		assertEquals(0, Settings.getInstance(app).inStandByMode());
		wheelsGet("standby off", w -> !w.standby);
	}

	/**
	 * Finds the visible child row whose name equals the given string; if none matches, it fails
	 * and lists the screen texts.
	 */
	private View row(ExpandableListView list, int label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tvChildName);
			if (name != null && name.getText().toString().equals(app.getString(label)))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + app.getString(label) + " in " + texts());
	}

	/** Moves a seek bar as a finger does and lets it go. */
	private static void drag(SeekBar bar, int progress) throws InterruptedException {
		// The listener is called around setProgress, so code that acts when tracking stops sees
		// the new value.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
		run(500);
	}

	private void wheelsGet(String what, Predicate<WheelStandIn> check) throws InterruptedException {
		// Both wheels must pass the check before the wait ends.
		await(what + " at the wheels", () -> check.test(left) && check.test(right));
	}
}
