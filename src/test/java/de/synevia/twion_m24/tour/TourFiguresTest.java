/*
 * Drives a TourManager through start, pause, resume, stop and store with wheel reports built on
 * one WheelData object, then checks distance, top speed, calories and the stored track. Each
 * report overwrites the odometers and speeds and hands the same object to updateWheelInfos.
 */
package de.synevia.twion_m24.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.synevia.twion_m24.TestApp;
import de.synevia.twion_m24.bluetooth.WheelData;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;

/** A tour's distance comes from the wheels' odometers without the pauses; its calories from time, weight, distance and charge used. */
@RunWith(RobolectricTestRunner.class)
public class TourFiguresTest {

	/**
	 * One shared object reused by every report, so any field report leaves unset keeps its last
	 * value.
	 */
	private final WheelData wheels = new WheelData(0, 0, 0, 0, 0, 0);

	/**
	 * Speeds are given multiplied by 10, as the setter names require.
	 */
	private void report(TourManager tour, int metersL, int metersR, int speedL, int speedR) {
		wheels.setOverallMeterLW(metersL);
		wheels.setOverallMeterRW(metersR);
		wheels.setCurrentSpeedLWWithFactor10(speedL);
		wheels.setCurrentSpeedRWWithFactor10(speedR);
		tour.updateWheelInfos(wheels);
	}

	@Test
	public void distanceLeavesOutPausesAndCaloriesAddUp() throws Exception {
		TwionMainActivity activity = TestApp.launch();
		TourManager tour = new TourManager(activity);
		tour.startTour(100, 90, 0, 1200);
		// A start with both odometers reading 0 and 1200 is expected not to start the tour.
		assertFalse(tour.isTourStarted());

		tour.startTour(100, 90, 10000, 10200);
		assertTrue(tour.isTourStarted());
		report(tour, 10000, 10200, 123, 127);
		// The first report after the start equals the start odometers, so no distance is counted
		// yet.
		assertEquals(0, tour.getDistanceWheels(), 0);
		report(tour, 10800, 10500, 240, 260);
		assertEquals(600, tour.getDistanceWheels(), 0);
		assertEquals(2.5, tour.getMaxSpeed(), 0);

		tour.pauseTour();
		report(tour, 10900, 10900, 300, 300);
		// Odometer changes during the pause are not counted.
		assertEquals(600, tour.getDistanceWheels(), 0);
		// Resuming with new charge levels and odometers sets the new base for counting.
		tour.startTour(85, 75, 10900, 10900);
		report(tour, 11300, 11250, 0, 0);
		// The 400 and 350 m driven after the resume bring the total from 600 to 1000 m.
		assertEquals(1000, tour.getDistanceWheels(), 0);
		assertEquals(2.5, tour.getMaxSpeed(), 0);
		tour.stopTour(70, 60);

		// the levels at the tour's start count, not those at the resume.
		// one hour at 75 kg: MET 0.001667 * 3600 s * 75 / 3 = 150; 1000 m: 100; charge used 30 % + 30 %:
		// 0.6 * 7200 As * 36 V = 155.5 kJ, less 0.239 kcal/kJ * 155.5 = 37.2
		double hour = ReflectionHelpers.callInstanceMethod(tour, "calcCalories", ClassParameter.from(double.class, 3600));
		assertEquals(150 + 100 - 37.2, hour, 0.5);
		// getCalories leaves out the time term, which fits the few milliseconds the test's tour
		// has lasted.
		assertEquals(100 - 37.2, tour.getCalories(), 0.5);

		tour.storeTour();
		GpsTracksDatabaseHelper db = new GpsTracksDatabaseHelper(activity);
		// The stored tour is the only track, so the first name belongs to it.
		GpsTracksDatabaseHelper.CompleteTrack stored = db.getCompleteTrack(db.getTrackNames()[0]);
		assertEquals(1000, stored.getDist(), 0);
		assertEquals(2.5, stored.getMaxSpeed(), 0);
		assertEquals(tour.getTrackTime(), stored.getTime(), 0);
		// Stored calories are an int, so they are compared with a tolerance of 1.
		assertEquals((int) tour.getCalories(), stored.getCalories(), 1);
	}
}
