/*
 * Checks the main activity's wheel code and PIN rules by calling its private handlers through
 * reflection, then reading the preferences and dialogs they leave. The try counter lives in the
 * numberOfTries preference and the lockout start in timeoflastwitry. Tests write these preferences
 * directly to put the activity into a given state before calling a handler. Stored pairs are saved
 * with WheelPairManager and chosen through MySelectWheelPairListener, whose PIN dialogs are
 * recognised by their strInput field.
 */
package de.synevia.twion_m24.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.TestApp;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.WheelPairManager;
import de.synevia.twion_m24.connectionsettings.DeviceListActivity;
import standin.TwionHost;

import java.util.ArrayList;
import java.util.List;

/** Wheel codes are 8 characters; every try counts, the tenth locks pairing for 5 minutes; a stored pair needs its PIN. */
@RunWith(RobolectricTestRunner.class)
public class WheelCodeTest {

	/**
	 * Launched anew in each test; every helper below acts on it.
	 */
	private TwionMainActivity activity;

	/**
	 * Calls the private handler with both codes, then idles the main looper so the dialogs it
	 * posts are shown before the test reads them.
	 */
	private void enterCodes(String left, String right) {
		ReflectionHelpers.callInstanceMethod(activity, "handleWheelCodeDialogInput",
				ClassParameter.from(String.class, left), ClassParameter.from(String.class, right));
		shadowOf(activity.getMainLooper()).idle();
	}

	/**
	 * Sets the stored try count first, because the handler's reaction depends on it, as the
	 * lockout test shows.
	 */
	private void invalidCodes(String tries) {
		TwionMainActivity.setPref("numberOfTries", tries);
		ReflectionHelpers.callInstanceMethod(activity, "handleInvalidWheelCode");
		shadowOf(activity.getMainLooper()).idle();
	}

	/**
	 * Text of the AlertDialog shown most recently.
	 */
	private String latestMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void codesOfWrongLengthAreRefusedAndCounted() throws Exception {
		activity = TestApp.launch();
		// The counter starts at 0, so each try below shows as one step up.
		TwionMainActivity.setPref("numberOfTries", "0");
		// The left code has 7 characters, one short. It is refused, yet the try is still counted
		// and no code is kept.
		enterCodes("AB12345", "CD789012");
		assertEquals(activity.getString(R.string.invalid_rc), latestMessage());
		assertEquals("1", TwionMainActivity.getPref("numberOfTries"));
		assertNull(M24.getInstance(activity).getLeftWheelCode());

		// Both codes have 8 characters, so they are taken and the hint follows, and the counter
		// still goes up.
		enterCodes("AB123456", "CD789012");
		assertEquals(activity.getString(R.string.wi_hint), latestMessage());
		assertEquals("2", TwionMainActivity.getPref("numberOfTries"));
		assertEquals("AB123456", M24.getInstance(activity).getLeftWheelCode());
		assertEquals("CD789012", M24.getInstance(activity).getRightWheelCode());
	}

	@Test
	public void tenthInvalidTryLocksPairingForFiveMinutes() throws Exception {
		activity = TestApp.launch();
		// With 3 stored tries the invalid-code message comes at once.
		invalidCodes("3");
		assertEquals(activity.getString(R.string.invalid_rc), latestMessage());

		// Dialog count before the next try, to show that its message is delayed.
		int shown = ShadowDialog.getShownDialogs().size();
		invalidCodes("4");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// After 2300 ms the delayed message has appeared.
		TwionHost.runFor(2300);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(activity.getString(R.string.invalid_rc), latestMessage());

		// Time before the tenth try, so the stored lockout start can be checked to be no earlier.
		long before = System.currentTimeMillis();
		invalidCodes("10");
		// At 10 tries the message names the full lockout of 5:00.
		assertEquals(activity.getString(R.string.try_again, "5:00"), latestMessage());
		assertTrue(Long.parseLong(TwionMainActivity.getPref("timeoflastwitry")) >= before);

		activity.startDeviceListActivity();
		shadowOf(activity.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// While locked, the device list is not started and the try-again message shows. Only the
		// text before %s is compared, because the remaining time varies.
		assertTrue(latestMessage().startsWith(activity.getString(R.string.try_again).split("%s")[0]));

		// Moves the lockout start back 5 minutes and 1 second, just past the lockout. The next
		// start then goes through and resets the counter to 0.
		TwionMainActivity.setPref("timeoflastwitry", String.valueOf(System.currentTimeMillis() - 5 * 60 * 1000 - 1000));
		activity.startDeviceListActivity();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("0", TwionMainActivity.getPref("numberOfTries"));

		// the count goes on from the stored one, not from the tries before the lockout
		enterCodes("AB123456", "CD789012");
		assertEquals("1", TwionMainActivity.getPref("numberOfTries"));
	}

	/**
	 * Collects, in shown order, every dialog with a strInput field, which marks a PIN dialog; the
	 * count tells how often a PIN was asked.
	 */
	private List<AlertDialog> pinDialogs() {
		List<AlertDialog> dialogs = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.strInput) != null)
				dialogs.add((AlertDialog) dialog);
		return dialogs;
	}

	/**
	 * Fills in the newest PIN dialog and presses its positive button.
	 */
	private void enterPin(String pin) {
		List<AlertDialog> dialogs = pinDialogs();
		AlertDialog dialog = dialogs.get(dialogs.size() - 1);
		((EditText) dialog.findViewById(R.id.strInput)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
	}

	private void assertConnecting(boolean connecting) {
		// Any state other than NEVER_CONNECTED counts as connecting.
		assertEquals(connecting, M24StateHandler.getConnectionState() != M24StateHandler.ConnectionState.NEVER_CONNECTED);
	}

	/**
	 * Both pairs share the same addresses and codes, so only the name and the PIN tell them apart.
	 */
	private void store(String name, String pin) {
		Intent pair = new Intent().putExtra(WheelPairManager.EXTRA_KEY_NAME, name)
				.putExtra(WheelPairManager.EXTRA_KEY_LEFT_ADDRESS, "02:24:00:00:00:0A")
				.putExtra(WheelPairManager.EXTRA_KEY_LEFT_SN, "AB123456")
				.putExtra(WheelPairManager.EXTRA_KEY_RIGHT_ADDRESS, "02:24:00:00:00:0B")
				.putExtra(WheelPairManager.EXTRA_KEY_RIGHT_SN, "CD789012")
				.putExtra(WheelPairManager.EXTRA_KEY_PIN, pin);
		assertTrue(new WheelPairManager(activity, pair).save());
	}

	@Test
	public void pinIsThePairsOwnAndAskedOncePerPair() throws Exception {
		activity = TestApp.launch();
		store("Home", "1234");
		store("Work", "5678");
		CharSequence[] pairs = { "Home", "Work" };
		MySelectWheelPairListener select = new MySelectWheelPairListener(activity, M24.getInstance(activity), pairs,
				MySelectWheelPairListener.CONNECT);

		// The dialog argument is null because the listener is called directly; index 0 is Home.
		select.onClick(null, 0);
		assertEquals(1, pinDialogs().size());
		enterPin("1234");
		assertConnecting(true);
		// The application remembers the pair whose PIN was entered.
		assertEquals("Home", TwionApplication.wheelPairWithPinEnteredAlready().toString());

		activity.closeConnection(true);
		// Choosing Home again after closing asks no new PIN, because its PIN was entered already.
		select.onClick(null, 0);
		assertEquals(1, pinDialogs().size());
		assertConnecting(true);

		activity.closeConnection(true);
		// Work is a different pair, so its PIN is asked even though its addresses match Home's.
		select.onClick(null, 1);
		assertEquals(2, pinDialogs().size());
		// Home's PIN is wrong for Work. It gives a toast and a fresh PIN dialog, and no connection
		// starts.
		enterPin("1234");
		assertEquals(activity.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
		assertEquals(3, pinDialogs().size());
		assertConnecting(false);
		enterPin("5678");
		assertConnecting(true);
		assertEquals("Work", TwionApplication.wheelPairWithPinEnteredAlready().toString());
		activity.closeConnection(true);
	}
}
