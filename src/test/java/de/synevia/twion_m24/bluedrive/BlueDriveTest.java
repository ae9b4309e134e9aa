package de.synevia.twion_m24.bluedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity.TabIndex;
import standin.TwionHost;

/** BlueDrive: the wheels driven by remote from the joystick or the phone's tilt, scaled by the power bar. */
public class BlueDriveTest extends JobTest {

	/**
	 * Set by startBlueDrive. The second test uses it to pause, stop and destroy the activity, so
	 * that leaving the screen can be checked on the wheels.
	 */
	private ActivityController<BlueDriveActivity> controller;
	private BlueDriveActivity bd;

	/**
	 * Looks for the string resource's text in the BlueDrive activity's own windows, not in the
	 * main activity's.
	 */
	private boolean bdShows(int text) {
		return TwionHost.texts(bd).contains(app.getString(text));
	}

	/**
	 * True only while both wheels are in remote mode with exactly these speed bytes; 127 on both
	 * wheels is standing still.
	 */
	private boolean wheels(int leftByte, int rightByte) {
		return left.remote && right.remote && left.speedByte == leftByte && right.speedByte == rightByte;
	}

	/** Full power ahead: the left wheel's byte runs 127 down to 0, the right one's 127 up to 254. */
	private boolean fullAhead() {
		// Accepts bytes within 2 of the range ends 0 and 254 rather than the exact end values.
		return left.remote && right.remote && left.speedByte < 3 && right.speedByte > 251;
	}

	private void startBlueDrive() throws InterruptedException {
		tab(TabIndex.BLUEDRIVETAB.ordinal());
		assertShows(app.getString(R.string.start_bluedrive));
		click(app.getString(R.string.accept));
		// Robolectric records the intent that the accept button starts instead of opening the
		// activity, so the activity is built and set up from that intent here.
		controller = Robolectric.buildActivity(BlueDriveActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		bd = controller.get();
		run(1000);
	}

	private void pin(String pin) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.strInput)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(1500);
	}

	private void touch(int id, int action, float x, float y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and the final 0 is the meta state;
		// run(300) lets the app react before the next step.
		bd.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		run(300);
	}

	private void tap(int id) throws InterruptedException {
		touch(id, MotionEvent.ACTION_DOWN, 10, 10);
		touch(id, MotionEvent.ACTION_UP, 10, 10);
	}

	@Test
	public void pinJoystickMotionAndPowerBarDriveTheWheelsUntilTheLinkBreaks() throws Exception {
		tab(TabIndex.BLUEDRIVETAB.ordinal());
		assertShows(app.getString(R.string.do_you_want_to_connect));
		// Without a connection the tab first offers to connect; declining leaves the test free to
		// connect the stored pair itself.
		click(app.getString(R.string.no));
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered with the shadow sensor manager before BlueDriveActivity
		// is set up, so the sensor is already there when the activity looks for one.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		connectPair();

		startBlueDrive();
		tap(R.id.buttonBDL);
		// The first tap does not start remote driving yet; it opens the PIN dialog.
		assertFalse(left.remote);
		pin("9999");
		assertEquals(app.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
		assertTrue(bdShows(R.string.enter_pin));
		EditText retry = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.strInput);
		// The dialog shown for the retry has a masked password text field.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, retry.getInputType());
		pin(PIN);

		tap(R.id.buttonBDL);
		assertTrue(bdShows(R.string.stop));
		await(() -> wheels(127, 127));
		View joystick = bd.findViewById(R.id.joystick);
		// A point at the top centre of the joystick view is straight ahead; the DOWN alone leaves
		// the wheels at rest, and the MOVE below sets them going.
		touch(R.id.joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, 0);
		touch(R.id.joystick, MotionEvent.ACTION_MOVE, joystick.getWidth() / 2f, 0);
		// At the power bar's starting level, full ahead moves the left byte 26 below and the right
		// byte 25 above the standstill value 127.
		await(() -> wheels(127 - 26, 127 + 25));
		((SeekBar) bd.findViewById(R.id.speedBar)).setProgress(100);
		// The same position is sent again after the bar is set to 100, and the bytes then reach
		// the ends of their range.
		touch(R.id.joystick, MotionEvent.ACTION_MOVE, joystick.getWidth() / 2f, 0);
		await(this::fullAhead);
		touch(R.id.joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2f, 0);
		await(() -> wheels(127, 127));
		tap(R.id.buttonBDL);
		assertTrue(bdShows(R.string.start));

		bd.findViewById(R.id.buttonMotionControl).performClick();
		run(300);
		assertTrue(bdShows(R.string.press));
		// In motion control the button is held, not tapped: only DOWN is sent here, and the UP
		// below ends the drive.
		touch(R.id.buttonBDL, MotionEvent.ACTION_DOWN, 10, 10);
		// the upright phone's top tipped forward: gravity -5 m/s² along its long axis, none across
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, -5, 8 }).build());
		await(this::fullAhead);
		touch(R.id.buttonBDL, MotionEvent.ACTION_UP, 10, 10);
		// The same tilt is sent again after the release and the wheels still return to 127, so the
		// held button, not the tilt, decides whether they move.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, -5, 8 }).build());
		await(() -> wheels(127, 127));

		left.breakLink();
		await(() -> bdShows(R.string.bt_connection_failed));
		click(bd, app.getString(R.string.ok));
		// Confirming the broken-link message closes the BlueDrive activity.
		assertTrue(bd.isFinishing());
	}

	@Test
	public void refusedOnLowBatteryOrChargerAndLeftOnWheelError() throws Exception {
		connectPair();
		// With 15 reported, opening the tab is refused with a toast and the app stays on the drive
		// info tab.
		left.soc = 15;
		await(() -> app.getCurrentMinSOC() == 15);
		tab(TabIndex.BLUEDRIVETAB.ordinal());
		assertEquals(app.getString(R.string.battery_low), ShadowToast.getTextOfLatestToast());
		assertEquals(TabIndex.DRIVEINFOTAB, app.getCurrentTabIndex());

		left.soc = 80;
		// A charge time of 30 makes isChargerConnected report true; the unplug hint then blocks
		// the start, and no activity is started.
		left.chargeTime = 30;
		await(() -> app.isChargerConnected() && app.getCurrentMinSOC() == 80);
		tab(TabIndex.BLUEDRIVETAB.ordinal());
		assertShows(app.getString(R.string.unplug_bluedrive));
		click(app.getString(R.string.ok));
		assertEquals(TabIndex.DRIVEINFOTAB, app.getCurrentTabIndex());
		assertNull(shadowOf(app).getNextStartedActivity());

		// A charge time of 255 makes isChargerConnected report false again, so BlueDrive can
		// start.
		left.chargeTime = 255;
		await(() -> !app.isChargerConnected());
		startBlueDrive();
		pin(PIN);
		tap(R.id.buttonBDL);
		await(() -> wheels(127, 127));
		// A new error on the left wheel makes the activity finish by itself. Its lifecycle is then
		// run down to destroy by hand, after which both wheels leave remote mode.
		left.newError = true;
		await(() -> bd.isFinishing());
		controller.pause().stop().destroy();
		await(() -> !left.remote && !right.remote);
	}
}
