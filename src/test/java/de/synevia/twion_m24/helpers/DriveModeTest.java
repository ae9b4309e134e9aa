/*
 * Checks how the AUTO drive mode resolves to SPORT or ECO from two charge levels against the
 * minimum capacity, and that a fixed mode ignores the levels. Defaults are AUTO with a minimum of
 * 10.
 */
package de.synevia.twion_m24.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AUTO is sent to the wheels as SPORT only while both charge levels are above the minimum capacity. */
@RunWith(RobolectricTestRunner.class)
public class DriveModeTest {

	@Test
	public void autoFollowsTheLowerChargeLevel() {
		Settings settings = new Settings(RuntimeEnvironment.getApplication());
		assertEquals(Settings.AUTO, settings.getDriveMode());
		assertEquals(10, settings.getMinCapacity());
		assertEquals(Settings.SPORT, settings.getDriveMode(11, 80));
		// A level equal to the minimum counts as too low: 10 is not above 10, so the result is
		// ECO.
		assertEquals(Settings.ECO, settings.getDriveMode(80, 10));

		settings.setMinCapacity(40);
		// With a minimum of 40, a level of 40 still gives ECO, while 41 with 90 gives SPORT.
		assertEquals(Settings.ECO, settings.getDriveMode(90, 40));
		assertEquals(Settings.SPORT, settings.getDriveMode(41, 90));

		settings.setDriveMode(Settings.ECO);
		// A fixed ECO or SPORT mode is returned as it is, whatever the charge levels.
		assertEquals(Settings.ECO, settings.getDriveMode(90, 90));
		settings.setDriveMode(Settings.SPORT);
		assertEquals(Settings.SPORT, settings.getDriveMode(5, 5));
	}
}
