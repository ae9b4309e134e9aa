/*
 * Checks M24SendDatagram and M24ReceiveDatagram on plain byte streams. Requests are written
 * through writeSecure into a ByteArrayOutputStream and compared with expected frames. Replies are
 * parsed by readSecure from a ByteArrayInputStream with the key 'A', 'B' and decoded through their
 * getters. A reply keyed for another wheel, or with one byte changed, must come back as
 * CHECKSUM_FAILURE.
 */
package de.synevia.twion_m24.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The 11-byte frame: CMD..DB3 offset by the first wheel code character, DB4..DB6 by the second, checksum over the plain bytes. */
@RunWith(RobolectricTestRunner.class)
public class DatagramTest {

	private static final char[] KEY_AB = { 'A', 'B' };

	/**
	 * Turns space-separated hex pairs into bytes; the cast wraps values above 0x7F to negative
	 * bytes.
	 */
	static byte[] hex(String s) {
		String[] parts = s.split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(parts[i], 16);
		return b;
	}

	/**
	 * Each test uses only one of the two streams; the other may be empty or null.
	 */
	private static BluetoothConnection connection(byte[] incoming, ByteArrayOutputStream outgoing) {
		BluetoothConnection c = new BluetoothConnection(RuntimeEnvironment.getApplication());
		c.mInputStream = new ByteArrayInputStream(incoming);
		c.mOutputStream = outgoing;
		return c;
	}

	/**
	 * readSecure's result must equal expectedResult: 11, the frame length, for an accepted reply,
	 * or the failure code otherwise.
	 */
	static M24ReceiveDatagram read(String wire, char[] key, int expectedResult) throws Exception {
		M24ReceiveDatagram reply = new M24ReceiveDatagram();
		assertEquals(expectedResult, reply.readSecure(connection(hex(wire), null), key));
		return reply;
	}

	@Test
	public void requestsAreKeyedAndChecksummed() {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		BluetoothConnection c = connection(new byte[0], wire);
		M24SendDatagram d = new M24SendDatagram();
		d.setSignalSound(true);
		d.writeSecure(c, KEY_AB);
		d.setToDefault();
		d.setSignalSound(false);
		d.writeSecure(c, KEY_AB);
		d.setCmd(0x20);
		d.writeSecure(c, KEY_AB);
		d.writeSecure(c, KEY_AB);
		// The first two frames differ only in one data byte and in the checksum. The cmd 0x20
		// frames start with 0x61, which is 0x20 plus 'A'. The last two frames are equal, so
		// writeSecure leaves the datagram as it was.
		assertArrayEquals(hex("AA 42 41 43 C0 42 42 42 FE D4 55 AA 42 41 41 C0 42 42 42 FE D6 55 "
				+ "AA 61 41 41 41 42 42 42 FF 36 55 AA 61 41 41 41 42 42 42 FF 36 55"), wire.toByteArray());

		// drive mode and standby are one of two bits each: setting one clears the other
		d.setCmd(0x02);
		d.setDriveMode(0);
		d.setStandbyMode(false);
		d.setDriveMode(1);
		d.setStandbyMode(true);
		assertEquals(0x90, d.getByte(2) & 0xFF);
	}

	@Test
	public void repliesAreCheckedAndDecoded() throws Exception {
		M24ReceiveDatagram r = read("AA 61 41 41 41 42 82 9E FE 9A 55", KEY_AB, 11);
		assertEquals(0x20, r.getCmd());
		assertEquals(0x40, r.getSWVersionCmd20());
		assertEquals(0x5C, r.getHWVersionCmd20());

		r = read("AA 85 41 91 41 41 42 42 FD C3 55", KEY_AB, 11);
		assertEquals(80, r.getSOCCmd44());
		assertEquals(255, r.getRemainingChargeTimeCmd44());

		// 0x33: bit 15 is the direction, the rest the speed
		r = read("AA 74 C1 73 41 74 42 42 FE 3F 55", KEY_AB, 11);
		assertEquals(0x8032, r.getCurrentSpeedWithRotationDirectionCmd33() & 0xFFFF);
		// The low 15 bits, 0x0032, give the speed 50.
		assertEquals(50, r.getCurrentSpeedWithFactor10_DB3_DB4());

		assertEquals(70000, read("AA 7D 41 42 52 B2 42 42 FE 98 55", KEY_AB, 11).getDrivenMeterCmd3C());

		// 0x45: 0x00 is SPORT, 0x06 ECO; the support speed is clamped to 6..10
		r = read("AA 86 41 41 41 42 4E 42 FF 05 55", KEY_AB, 11);
		assertEquals(1, r.getDriveModeCmd45());
		assertEquals(10, r.getMaxSupportSpeedCmd45());
		r = read("AA 86 47 41 41 42 45 42 FF 08 55", KEY_AB, 11);
		assertEquals(0, r.getDriveModeCmd45());
		assertEquals(6, r.getMaxSupportSpeedCmd45());
	}

	@Test
	public void replyOfAnotherWheelOrWithBadChecksumIsRejected() throws Exception {
		read("AA 61 41 41 41 42 82 9E FE 9A 55", new char[] { 'C', 'D' }, M24ReceiveDatagram.CHECKSUM_FAILURE);
		// Changing only the checksum byte, or only a data byte, is rejected as well.
		read("AA 61 41 41 41 42 82 9E FE 9B 55", KEY_AB, M24ReceiveDatagram.CHECKSUM_FAILURE);
		read("AA 61 41 41 41 42 82 9F FE 9A 55", KEY_AB, M24ReceiveDatagram.CHECKSUM_FAILURE);
	}
}
