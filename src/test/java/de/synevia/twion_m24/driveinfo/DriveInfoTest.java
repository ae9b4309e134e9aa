/*
 * Taps the speed and distance blocks of drive info to step through their display modes in order,
 * wrapping back to the first. Then it checks that the chosen modes survive a tab switch and a
 * fresh launch of the app.
 */
package de.synevia.twion_m24.driveinfo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.TestApp;

/** A tap on either drive info block shows its next display mode; the modes are kept. */
public class DriveInfoTest extends JobTest {

	@Test
	public void displayModesCycleAndAreKept() throws Exception {
		// The first and last entries are the same mode, so the loop from index 1 ends after a full
		// cycle.
		String[] left = { "Speed", "Tour average speed", "Tour maximum speed", "Average speed", "Maximum speed", "Speed" };
		for (int i = 1; i < left.length; i++) {
			tapBlock(R.id.lblSpeed);
			assertEquals(left[i], label(R.id.lblSpeed));
		}
		String[] right = { "Total distance", "Tour time", "Tour distance", "Tour climb", "Total distance" };
		for (int i = 1; i < right.length; i++) {
			tapBlock(R.id.lblDist);
			assertEquals(right[i], label(R.id.lblDist));
		}
		// Three taps give average speed, and one tap gives tour time, shown as 00:00:00 on a fresh
		// tour.
		tapBlock(R.id.lblSpeed);
		tapBlock(R.id.lblSpeed);
		tapBlock(R.id.lblSpeed);
		tapBlock(R.id.lblDist);
		assertEquals("00:00:00", label(R.id.largeDigitDist));

		tab(0);
		tab(1);
		assertEquals("Average speed", label(R.id.lblSpeed));
		assertEquals("Tour time", label(R.id.lblDist));

		// A new launch must read the kept modes; the pause lets drive info draw them.
		app = TestApp.launch();
		run(1500);
		assertEquals("Average speed", label(R.id.lblSpeed));
		assertEquals("Tour time", label(R.id.lblDist));
	}

	private void tapBlock(int label) throws InterruptedException {
		((View) app.findViewById(label).getParent()).performClick();
		run(300);
	}

	private String label(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}
}
