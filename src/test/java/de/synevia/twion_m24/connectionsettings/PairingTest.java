/*
 * Follows a new pair from the connection tab through DeviceListActivity and back to the main
 * activity. The scan finds both wheels, and the user declines or tries online licensing, then
 * enters the wheel codes. The user names the wheels by their beeps and stores the pair with a PIN.
 * The device list is built by hand from the intent the main activity started, and its result is
 * fed back with receiveResult, so the two activities run in sequence within one test.
 */
package de.synevia.twion_m24.connectionsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.WheelpairDatabaseHelper;
import standin.TwionHost;

/** A new wheel pair, from the scan to the stored pair; the online licensing. */
public class PairingTest extends JobTest {

	/**
	 * The device list built from the main activity's request; listShows and the click and type
	 * calls act on it.
	 */
	private DeviceListActivity list;
	/**
	 * Intent the main activity started for a result; the result is sent back against it.
	 */
	private Intent request;

	/**
	 * True when any text on the device list equals the given string resource.
	 */
	private boolean listShows(int string) {
		return TwionHost.texts(list).contains(list.getString(string));
	}

	/** Connection tab, "New wheel pair": the device list scans; both wheels found are ticked, then OK. */
	private void pickBothWheels() throws InterruptedException {
		tab(0);
		clickChild((ExpandableListView) app.findViewById(R.id.connectionsettings_list), 1, 0);
		request = shadowOf(app).getNextStartedActivityForResult().intent;
		list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		run(500);
		ListView found = (ListView) list.findViewById(R.id.newDevices);
		// Exactly two devices are found, the left wheel object first.
		assertEquals(2, found.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(i == 0 ? left.name : right.name,
					((TextView) found.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
			found.getChildAt(i).findViewById(R.id.checkBox).performClick();
		}
		list.findViewById(R.id.btnDone).performClick();
		run(300);
		// Confirming the choice asks whether to license online.
		assertTrue(listShows(R.string.do_online_licensing));
	}

	@Test
	public void newPairIsCodedIdentifiedByItsBeepsAndStoredWithItsPin() throws Exception {
		// Only this wheel reports 42, so the charge display later shows which side it was stored
		// as.
		right.soc = 42;
		pickBothWheels();
		click(list, list.getString(R.string.no));
		// The left code without its first character is too short and is refused.
		type(list, R.id.etRC1Value, left.code.substring(1));
		type(list, R.id.etRC2Value, right.code);
		click(list, list.getString(R.string.ok));
		assertTrue(listShows(R.string.invalid_rc));
		click(list, list.getString(R.string.ok));
		type(list, R.id.etRC1Value, left.code);
		click(list, list.getString(R.string.ok));
		assertTrue(list.isFinishing());
		// Hands the device list's result back to the main activity.
		shadowOf(app).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		run(300);

		click(app.getString(R.string.ok));
		// The first beep comes only from the wheel object left.
		await(() -> shows(app.getString(R.string.src_beep)));
		assertEquals(1, left.beeps);
		assertEquals(0, right.beeps);
		Dialog first = ShadowDialog.getLatestDialog();
		// The user calls the first beeping wheel the right one. The wheel object left is therefore
		// stored as the right wheel and right as the left wheel, as the asserts below check.
		click(app.getString(R.string.right_wheel));
		// Waits for a new dialog, not the first one that still shows the beep text.
		await(() -> ShadowDialog.getLatestDialog() != first && shows(app.getString(R.string.src_beep)));
		assertEquals(1, left.beeps);
		assertEquals(1, right.beeps);
		click(app.getString(R.string.left_wheel));

		type(app, R.id.textEdit, "Pair2");
		type(app, R.id.assign_pin, "4321");
		type(app, R.id.confirmPIN, "4321");
		click(app.getString(R.string.ok));
		assertShows(app.getString(R.string.warning_rl_stickers));
		click(app.getString(R.string.done));

		assertArrayEquals(new CharSequence[] { "Pair2" }, WheelpairDatabaseHelper.getAllEntryNames(app));
		// The sides are swapped from the scan order, following the answers given to the beeps.
		assertEquals(right.address, WheelpairDatabaseHelper.getLeftAddress(app, "Pair2"));
		assertEquals(right.code, WheelpairDatabaseHelper.getLeftSN(app, "Pair2"));
		assertEquals(left.address, WheelpairDatabaseHelper.getRightAddress(app, "Pair2"));
		assertEquals(left.code, WheelpairDatabaseHelper.getRightSN(app, "Pair2"));
		assertEquals("4321", WheelpairDatabaseHelper.getPIN(app, "Pair2"));
		assertTrue(M24.getInstance(app).areBothWheelsConnected());
		// The left display shows 42, the charge of the wheel stored as left.
		await(() -> "42".equals(((TextView) app.findViewById(R.id.digitBatStatLW)).getText().toString())
				&& "80".equals(((TextView) app.findViewById(R.id.digitBatStatRW)).getText().toString()));

		// the pairing's dialogs shown again after they closed
		WheelcodeDialog codes = new WheelcodeDialog(app, left.code, right.code, left.address, right.address, (d, w, a, b) -> {});
		// Each dialog is shown, dismissed and shown again; the second show must leave it open.
		codes.show().dismiss();
		assertTrue(codes.show().isShowing());
		StoreWheelPairDialog store = new StoreWheelPairDialog(app, "", "", (d, w, s) -> {});
		store.show().dismiss();
		assertTrue(store.show().isShowing());
	}

	@Test
	public void keyOfWrongLengthIsRefusedAndTheServersRefusalShowsTheInvalidKeyHint() throws Exception {
		pickBothWheels();
		click(list, list.getString(R.string.yes));
		// 24 characters, one short of the 25 entered next, are refused at once on the device list.
		type(list, R.id.strInput, "ABCDE12345ABCDE12345ABCD");
		click(list, list.getString(R.string.ok));
		assertTrue(listShows(R.string.enter_complete_key));
		click(list, list.getString(R.string.ok));
		// 25 characters pass the length check, and the refusal that comes back later brings the
		// invalid-key hint.
		type(list, R.id.strInput, "ABCDE12345ABCDE12345ABCDE");
		click(list, list.getString(R.string.ok));
		await(() -> listShows(R.string.enter_valid_key));
		click(list, list.getString(R.string.ok));
		// After OK the key can be entered again, and the device list stays open.
		assertTrue(listShows(R.string.enter_license_key));
		assertFalse(list.isFinishing());
	}
}
