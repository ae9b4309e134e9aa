/*
 * Works through the common settings tab as a user would and checks the effect elsewhere. A
 * language switch renames this tab and drive info. The unit switch converts the weight and the
 * speed labels. The two reset rows zero the stored averages and maxima after a Yes. Speeds are
 * seeded into Settings before the UI is touched, so drive info's values after the unit switch and
 * the resets can be predicted.
 */
package de.synevia.twion_m24.commonsettings;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.helpers.Settings;

/** Language, unit, weight and the reset of average and maximum speed, from the common settings tab. */
public class CommonSettingsTest extends JobTest {

	@Test
	public void languageUnitWeightAndSpeedResets() throws Exception {
		// Stored as 1200 and 2000 per wheel, which drive info in miles shows as 7.5 and 12.4.
		Settings settings = Settings.getInstance(app);
		settings.setAvgSpeedLW(1200);
		settings.setAvgSpeedRW(1200);
		settings.setMaxSpeedLW(2000);
		settings.setMaxSpeedRW(2000);

		tab(6);
		// Group 0 is the language list; it must be expanded before its rows exist to tap.
		list().expandGroup(0);
		run(300);
		tapRow("German");
		assertShows("Einstellungen");
		assertShows("Sprache");
		tab(1);
		assertShows("Fahrinfo");
		assertShows("Gesamtstrecke");
		tab(6);
		list().expandGroup(0);
		run(300);
		// Row names follow the current language, so English is now listed as Englisch.
		tapRow("Englisch");
		assertShows("Settings");
		assertShows("German");

		list().expandGroup(1);
		run(300);
		tapRow("Metric (km, kg)");
		// The 80 kg entered is kept, and after the switch to imperial it is shown as 176 lb (80 ×
		// 2.2046 ≈ 176.4).
		setWeight("80");
		assertShows("Weight: 80 kg");
		tapRow("Imperial (mi, lb)");
		assertShows("Weight: 176 lb");

		tab(1);
		assertShows("mph");
		assertShows("mi");
		// Three taps move the left block from speed to average speed, and a fourth moves it to
		// maximum speed.
		for (int i = 0; i < 3; i++)
			tapSpeed();
		assertEquals("Average speed 7.5", speed());
		tapSpeed();
		assertEquals("Maximum speed 12.4", speed());

		tab(6);
		// Group 3 child 1 resets the maximum speed and child 0 the average speed; No leaves the
		// stored value untouched.
		clickChild(list(), 3, 1);
		assertShows("Reset the maximum speed?");
		click("No");
		assertEquals(2000, settings.getMaxSpeedLW(), 0);
		clickChild(list(), 3, 1);
		click("Yes");
		assertEquals("Reset done", ShadowToast.getTextOfLatestToast());
		clickChild(list(), 3, 0);
		assertShows("Reset the average speed?");
		click("Yes");
		tab(1);
		assertEquals("Maximum speed 0.0", speed());
		// Four more taps from maximum speed wrap round to average speed.
		for (int i = 0; i < 4; i++)
			tapSpeed();
		assertEquals("Average speed 0.0", speed());
	}

	@Test
	public void weightIsKeptWithinBoundsInEitherUnit() throws Exception {
		tab(6);
		// Metric bounds are 30 and 120 kg: 20 is raised to 30, 500 is lowered to 120, and an empty
		// entry keeps the last value.
		assertShowsAfterWeight("20", "Weight: 30 kg");
		assertShowsAfterWeight("500", "Weight: 120 kg");
		assertShowsAfterWeight("", "Weight: 120 kg");
		list().expandGroup(1);
		run(300);
		tapRow("Imperial (mi, lb)");
		// Imperial bounds are 66 and 265 lb, roughly the same 30 and 120 kg.
		assertShowsAfterWeight("180", "Weight: 180 lb");
		assertShowsAfterWeight("50", "Weight: 66 lb");
		assertShowsAfterWeight("300", "Weight: 265 lb");
	}

	private void assertShowsAfterWeight(String input, String shown) throws InterruptedException {
		setWeight(input);
		assertShows(shown);
	}

	/**
	 * Group 2 child 0 opens the weight dialog with its strInput field.
	 */
	private void setWeight(String input) throws InterruptedException {
		clickChild(list(), 2, 0);
		type(app, R.id.strInput, input);
		click("OK");
	}

	private ExpandableListView list() {
		return (ExpandableListView) app.findViewById(R.id.commonsettings_list);
	}

	private void tapSpeed() throws InterruptedException {
		((View) app.findViewById(R.id.lblSpeed).getParent()).performClick();
		run(300);
	}

	private String speed() {
		// Label plus whole and fractional digits, as in "Average speed 7.5".
		return text(R.id.lblSpeed) + " " + text(R.id.largeDigitSpeed) + text(R.id.smallDigitSpeed);
	}

	private String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/** Taps the list row that shows this text, as a finger on the row does. */
	private void tapRow(String text) throws InterruptedException {
		// The text view itself may not take clicks, so the walk goes up to the first clickable
		// parent, the list row.
		View row = find(app.getWindow().getDecorView(), text);
		while (!row.isClickable())
			row = (View) row.getParent();
		row.performClick();
		run(500);
	}
}
