/*
 * Checks that a wheel's error bits become ascending error numbers and that each number maps to its
 * help code. The right wheel's bits come from a parsed 0x39 reply. The left wheel's bits come from
 * OR-ed WheelErrors constants. Both sets go through the same getErrorMapping lookup.
 */
package de.synevia.twion_m24.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 0x39 reply bytes to error numbers (bit n-1 is error n, 1..38) to the codes of the error help. */
@RunWith(RobolectricTestRunner.class)
public class WheelErrorsTest {

	@Test
	public void errorBytesMapToNumbersAndCodes() throws Exception {
		// plain DB1..DB6 = 01 01 10 01 01 31: bits 8, 0, 28, 16, 40 and 32, 36, 37
		M24ReceiveDatagram reply = DatagramTest.read("AA 7C 44 44 53 45 45 75 FE D8 55", new char[] { 'C', 'D' }, 11);
		// All six constructor arguments are zero, so only the error bits set below affect the
		// lists this test reads.
		WheelData data = new WheelData(0, 0, 0, 0, 0, 0);
		data.setErrorBitsRW(reply.getErrorBitsCmd39());
		List<Integer> errors = data.getErrorsRW();
		// The lowest bit comes first, so the bit counted as 0 comes out as error 1 at the head of
		// the list.
		assertEquals(Arrays.asList(1, 9, 17, 29, 33, 37, 38), errors);

		List<String> codes = new ArrayList<>();
		for (int error : errors)
			codes.add(WheelData.WheelErrors.getErrorMapping(error));
		// Several errors can share one code: 17, 29 and 33 all map to 5-2.
		assertEquals(Arrays.asList("4-1", "1-1", "5-2", "5-2", "5-2", "3-2", "BD"), codes);

		data.setErrorBitsLW(WheelData.WheelErrors.FEHLER04_UEBERSPG_WARNUNG | WheelData.WheelErrors.FEHLER13_GR_SIGNAL_ZU_LANGE
				| WheelData.WheelErrors.FEHLER22_LADEN_RAD_DREHT | WheelData.WheelErrors.FEHLER26_LADEN_UEBERTEMP);
		codes.clear();
		for (int error : data.getErrorsLW())
			codes.add(WheelData.WheelErrors.getErrorMapping(error));
		assertEquals(Arrays.asList("0-1", "3-1", "2-1", "2-3"), codes);
		// A number past 38, the last error, gets no code.
		assertEquals("", WheelData.WheelErrors.getErrorMapping(39));
	}
}
