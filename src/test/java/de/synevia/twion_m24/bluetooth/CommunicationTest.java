package de.synevia.twion_m24.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.TestApp;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.cruisemode.CruiseMode.OperationMode;
import standin.TwionHost;
import standin.WheelStandIn;

/** Which command is sent when, and what too many unanswered requests lead to. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

	/** The wire to one stand-in wheel: records each request's command and can stop passing requests on. */
	static class Wire extends OutputStream {
		/**
		 * Synchronized because the communication thread appends while the test thread reads sizes
		 * and sublists.
		 */
		final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
		final WheelStandIn.Link link;
		/**
		 * The first character of the wheel code; each frame's second byte is the command offset by
		 * this character.
		 */
		final int k0;
		/**
		 * Volatile because the test thread sets it while the communication thread writes.
		 */
		volatile boolean cut;

		Wire(WheelStandIn wheel, BluetoothConnection connection) {
			link = wheel.open();
			k0 = wheel.code.charAt(0);
			connection.mInputStream = link.toApp;
			connection.mOutputStream = this;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Undoes the key offset: with a code starting with 'A' (0x41), a second byte of 0x61
			// is logged as 0x20. The command is logged even when the wire is cut, so sentSince
			// also counts unanswered requests.
			commands.add((b[off + 1] - k0) & 0xFF);
			if (!cut)
				link.fromApp.write(b, off, len);
		}

		@Override
		public void write(int b) {
			// Requests are expected as whole frames; a single-byte write fails the test here.
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			link.close();
		}

		int sentSince(int index) {
			// The number of requests logged since a mark taken with commands.size().
			return commands.size() - index;
		}
	}

	private M24Communication communication;
	private Wire left, right;
	private boolean leaveBlueDriveCalled;

	/**
	 * Switches the mode of the shared CruiseMode singleton, then formats the next n commands as
	 * two-digit hex values separated by spaces.
	 */
	private static String next(M24CommunicationStateMachine machine, OperationMode mode, int n) {
		CruiseMode.getInstance().setOperationMode(mode);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(String.format(" %02X", machine.getNextCommand()));
		return s.toString().trim();
	}

	@Test
	public void commandsFollowTheModeListWithOneSharedIndex() {
		M24CommunicationStateMachine machine = new M24CommunicationStateMachine();
		// The init list yields its three commands once, then null.
		assertEquals(Arrays.asList((byte) 0x20, (byte) 0x45, (byte) 0x44, null), Arrays.asList(
				machine.getNextInitCommand(), machine.getNextInitCommand(), machine.getNextInitCommand(),
				machine.getNextInitCommand()));
		// The mode changes between calls without a new machine, so each string shows where the
		// shared position stands after the previous call; 0x39 appears in the standard list here.
		assertEquals("01 31 33 02 01 31 33 02 01 31 33 39 3C 44 01",
				next(machine, OperationMode.STANDARD, 15));
		assertEquals("31 33 01 31 33 01 31 33 3C 44 01", next(machine, OperationMode.CRUISE, 11));
		assertEquals("33 01 33 01 33 3C 44 01", next(machine, OperationMode.BLUEDRIVE, 8));
		// Eleven standard commands move the shared position on, and bluedrive then continues with
		// 01.
		next(machine, OperationMode.STANDARD, 11);
		assertEquals("01", next(machine, OperationMode.BLUEDRIVE, 1));
		// Reset because CruiseMode is a static singleton that the next test would see.
		CruiseMode.getInstance().setOperationMode(OperationMode.STANDARD);
	}

	private TwionMainActivity start(boolean rightAnswers) throws Exception {
		TwionMainActivity activity = TestApp.launch();
		communicate(activity, rightAnswers);
		return activity;
	}

	/** Leads M24's two connections to the stand-in pair and starts the communication, as the service does. */
	private void communicate(TwionMainActivity activity, boolean rightAnswers) {
		M24 m24 = M24.getInstance(activity);
		m24.setLeftWheelCode(WheelStandIn.pair[0].code);
		m24.setRightWheelCode(WheelStandIn.pair[1].code);
		left = new Wire(WheelStandIn.pair[0], m24.getLeftWheelConnection());
		right = new Wire(WheelStandIn.pair[1], m24.getRightWheelConnection());
		// A cut right wire swallows every request, so that wheel never answers.
		right.cut = !rightAnswers;
		communication = M24Communication.getInstance(activity);
		// Records whether the communication asks to leave BlueDrive when it gives up.
		communication.setLeaveBDListener(() -> leaveBlueDriveCalled = true);
		communication.startCommunication();
	}

	private void runUntilStopped(long maxMillis) throws Exception {
		long end = System.currentTimeMillis() + maxMillis;
		while (communication.isRunning() && System.currentTimeMillis() < end)
			TwionHost.runFor(100);
		assertFalse(communication.isRunning());
	}

	@After
	public void stop() {
		if (communication != null)
			communication.stopCommunication();
	}

	@Test
	public void errorsAreFetchedOnlyAfterTheWheelReportsOne() throws Exception {
		TwionMainActivity activity = start(true);
		TwionHost.runFor(2000);
		assertTrue(communication.isInitDone());
		// After init, with no error reported, the left wheel is never asked for errors (0x39).
		assertFalse(left.commands.contains(0x39));

		int mark = left.commands.size();
		WheelStandIn.pair[0].errorBits = WheelData.WheelErrors.FEHLER01_TEMP_LP;
		WheelStandIn.pair[0].newError = true;
		TwionHost.runFor(2500);
		List<Integer> later = left.commands.subList(mark, left.commands.size());
		// A first index different from the last index means 0x39 was sent at least twice after the
		// error flag was set. The right wheel, which reported no error, never gets it.
		assertTrue(later.indexOf(0x39) != later.lastIndexOf(0x39));
		assertFalse(right.commands.contains(0x39));
		assertEquals(Arrays.asList(1), M24.getInstance(activity).getWheelData().getErrorsLW());
	}

	@Test
	public void tooManyMissedRepliesEndTheCommunication() throws Exception {
		// during init: more than 5 misses of one wheel, reported as a wheel that does not answer
		TwionMainActivity activity = start(false);
		runUntilStopped(8000);
		assertFalse(communication.isInitDone());
		// The left wheel gets exactly its three init commands. The silent right wheel is asked
		// only 0x20, six or seven times, before the communication stops without init done.
		assertEquals(Arrays.asList(0x20, 0x45, 0x44), left.commands);
		assertTrue(right.commands.size() > 5 && right.commands.size() <= 7);
		assertEquals(Collections.singleton(0x20), new HashSet<>(right.commands));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.hint_no_answer), shadowOf(dialog).getMessage().toString());

		// afterwards: more than 5 misses of one wheel, or more than 2 of both, close the connection
		communicate(activity, true);
		TwionHost.runFor(1500);
		assertTrue(communication.isInitDone());
		int mark = right.commands.size();
		right.cut = true;
		runUntilStopped(8000);
		// Six or seven unanswered requests to one wheel stop the communication and call the
		// leave-BlueDrive listener. They also close the left link, although that wheel kept
		// answering.
		assertTrue(right.sentSince(mark) > 5 && right.sentSince(mark) <= 7);
		assertTrue(leaveBlueDriveCalled);
		assertFalse(left.link.isOpen());

		communicate(activity, true);
		TwionHost.runFor(1500);
		int markLeft = left.commands.size(), markRight = right.commands.size();
		left.cut = right.cut = true;
		runUntilStopped(8000);
		// With both wheels silent the stop comes sooner, after three to five requests per wheel.
		assertTrue(left.sentSince(markLeft) >= 3 && left.sentSince(markLeft) <= 5);
		assertTrue(right.sentSince(markRight) >= 3 && right.sentSince(markRight) <= 5);
		assertFalse(right.link.isOpen());
	}
}
