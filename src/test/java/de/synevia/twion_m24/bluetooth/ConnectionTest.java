package de.synevia.twion_m24.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.TwionMainActivity;
import standin.WheelStandIn;

/** Connect a stored pair, drive info, swap, delete, disconnect, a lost link, a wheel that does not answer. */
public class ConnectionTest extends JobTest {

	/** Connection tab: group 0 connect, close connection; group 1 new pair, swap, delete. */
	private void menu(int group, int child) throws InterruptedException {
		tab(0);
		clickChild((ExpandableListView) app.findViewById(R.id.connectionsettings_list), group, child);
	}

	/**
	 * Returns the answered dialog so the caller can compare it with the dialog shown after a wrong
	 * PIN.
	 */
	private AlertDialog enterPin(String pin) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.strInput)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(300);
		return dialog;
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	private boolean connected() {
		return M24.getInstance(app).areBothWheelsConnected();
	}

	private void choosePair() throws InterruptedException {
		// Picks the first entry of the latest list dialog, which is the only stored pair in these
		// tests.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		run(300);
	}

	@Test
	public void storedPairConnectsWithItsPinShowsTheWheelsAndIsSwappedDeletedOnlyWhenDisconnected() throws Exception {
		storePair();
		// A speed of 600 tenths shows as "6." and "0", and the distance shows as "7." and "7".
		left.speedX10 = right.speedX10 = 600;
		left.meters = 7777;
		right.meters = 7000;
		// The left wheel's charge time shows as "1:50" with an hours unit; the right wheel's state
		// of charge, 42, shows with a percent unit.
		left.chargeTime = 37;
		right.soc = 42;
		menu(0, 0);
		AlertDialog wrong = enterPin("4321");
		assertEquals(app.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
		// A wrong PIN leaves a new, showing dialog for another try rather than the same dialog.
		assertNotSame(wrong, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		enterPin(PIN);
		await(() -> connected() && "42".equals(text(R.id.digitBatStatRW)) && "1:50".equals(text(R.id.digitBatStatLW)));
		// A successful connect switches to the drive info tab.
		assertEquals(TwionMainActivity.TabIndex.DRIVEINFOTAB, app.getCurrentTabIndex());
		assertEquals("%", text(R.id.lblBatStatRWUnit));
		assertEquals(" " + app.getString(R.string.hours), text(R.id.lblBatStatLWUnit));
		await(() -> "6.".equals(text(R.id.largeDigitSpeed)) && "0".equals(text(R.id.smallDigitSpeed))
				&& "7.".equals(text(R.id.largeDigitDist)));
		assertEquals("7", text(R.id.smallDigitDist));

		menu(1, 1);
		click(app.getString(R.string.yes));
		assertEquals(app.getString(R.string.swapped), ShadowToast.getTextOfLatestToast());
		// Swapping exchanges the addresses and codes stored under "Pair1", and on tab 1 the two
		// battery values change sides.
		assertEquals(right.address, WheelpairDatabaseHelper.getLeftAddress(app, "Pair1"));
		assertEquals(right.code, WheelpairDatabaseHelper.getLeftSN(app, "Pair1"));
		assertEquals(left.address, WheelpairDatabaseHelper.getRightAddress(app, "Pair1"));
		tab(1);
		await(() -> "42".equals(text(R.id.digitBatStatLW)) && "1:50".equals(text(R.id.digitBatStatRW)));

		menu(1, 2);
		choosePair();
		// Deleting the connected pair only shows a hint; after OK the entry is still stored.
		assertShows(app.getString(R.string.hint_delete_conn_wheelpair));
		click(app.getString(R.string.ok));
		assertArrayEquals(new CharSequence[] { "Pair1" }, WheelpairDatabaseHelper.getAllEntryNames(app));

		menu(0, 1);
		assertEquals(app.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		assertFalse(connected());
		tab(1);
		// After the disconnect both battery readouts fall back to "0".
		assertEquals("0", text(R.id.digitBatStatLW));
		assertEquals("0", text(R.id.digitBatStatRW));

		menu(1, 2);
		choosePair();
		click(app.getString(R.string.yes));
		// Once the pair is disconnected, the same delete asks for confirmation and removes the
		// pair.
		assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, WheelpairDatabaseHelper.getAllEntryNames(app).length);
	}

	@Test
	public void lostLinkIsNotifiedAndTheReconnectDialogConnectsAgain() throws Exception {
		connectPair();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		left.breakLink();
		// Both the reconnect question and a notification must appear; exactly one notification is
		// posted, with the lost-connection text.
		await(() -> shows(app.getString(R.string.reconnect_question)) && !notifications.getAllNotifications().isEmpty());
		assertFalse(connected());
		List<Notification> posted = notifications.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(app.getString(R.string.bt_connection_lost),
				posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		click(app.getString(R.string.yes));
		// Answering yes reconnects and removes the notification.
		await(() -> connected() && notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void wheelThatCannotBeReachedOrDoesNotAnswerEndsTheConnect() throws Exception {
		storePair();
		// An unreachable right wheel ends the connect with a message, and the state stays
		// NEVER_CONNECTED.
		right.reachable = false;
		menu(0, 0);
		enterPin(PIN);
		await(() -> shows(app.getString(R.string.wi_nc_msg)));
		assertFalse(connected());
		click(app.getString(R.string.ok));
		assertEquals(M24StateHandler.ConnectionState.NEVER_CONNECTED, M24StateHandler.getConnectionState());

		WheelStandIn.pair[1] = new WheelStandIn(right.address, right.name, "XY789012", false);
		menu(0, 0);
		await(() -> shows(app.getString(R.string.hint_no_answer)));
		click(app.getString(R.string.ok));
		assertFalse(connected());
		assertEquals(M24StateHandler.ConnectionState.NEVER_CONNECTED, M24StateHandler.getConnectionState());
	}
}
