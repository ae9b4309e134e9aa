/*
 * Checks that settings and GPS tracks survive being written to storage and read back by fresh
 * objects, as on the app's next start. The settings test changes values on one Settings instance,
 * stores them, then compares a second instance built on the same context. The track test fills a
 * GpsTracksDatabaseHelper with two tracks and their locations, reads one back whole, deletes it,
 * and checks that lookups by id and by name then find nothing.
 */
package de.synevia.twion_m24.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings rows and the tracks with their locations, as the next start of the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Robolectric's application context; every Settings and database helper built from it in one
	 * test reads the same storage.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreRestoredAtTheNextStart() {
		Settings settings = new Settings(context);
		settings.setDriveMode(Settings.SPORT);
		settings.setMinCapacity(30);
		settings.setLanguage(Settings.FRENCH);
		settings.setUserWeight(820);
		settings.setSilent_sound_power_switch_loudness(0);
		settings.setSilent_total(1);
		settings.setSilent_personal(1);
		settings.setAvgSpeedLW(12.345f);
		settings.setMaxSpeedRW(20.5f);
		// A fresh instance still reads 0 here, so the setters alone write nothing until
		// storeSettings runs.
		assertEquals(0f, new Settings(context).getAvgSpeedLW(), 0f);

		settings.storeSettings();
		// A second instance has to read its values from storage, so every assertion below checks
		// what was stored and not the first object's fields.
		Settings restored = new Settings(context);
		assertEquals(Settings.SPORT, restored.getDriveMode());
		assertEquals(30, restored.getMinCapacity());
		assertEquals(Settings.FRENCH, restored.getLanguage());
		assertEquals(820, restored.getUserWeight());
		// Setting a user weight is expected to also mark the weight as set.
		assertEquals(1, restored.isWeightAlreadySet());
		assertEquals(0, restored.getSilent_sound_power_switch_loudness());
		// After loudness is set to 0, the previous loudness is expected to read 3.
		assertEquals(3, restored.getSilent_sound_power_switch_loudness_prev());
		// The test expects silent total to come back as 0 although 1 was set before storing.
		assertEquals(0, restored.getSilent_total());
		assertEquals(1, restored.getSilent_personal());
		// 12.345 is expected back as 12.34 within 0.001, so only two decimals are kept.
		assertEquals(12.34f, restored.getAvgSpeedLW(), 0.001f);
		assertEquals(20.5f, restored.getMaxSpeedRW(), 0.001f);
	}

	/**
	 * Builds a GPS fix with a fixed speed of 1.5 and the current time; only the coordinates differ
	 * between calls.
	 */
	private static Location location(double latitude, double longitude, double altitude) {
		Location location = new Location("gps");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setSpeed(1.5f);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void tracksKeepTheirFiguresAndLocationsUntilDeleted() {
		GpsTracksDatabaseHelper db = new GpsTracksDatabaseHelper(context);
		// Both tracks start with the same name, so they can only be told apart by the ids returned
		// here.
		long first = db.insertNewTrack("notNamed", 1000);
		long second = db.insertNewTrack("notNamed", 2000);
		db.insertNewLocation(first, location(50.1, 8.6, 120));
		db.insertNewLocation(first, location(50.2, 8.7, 125));
		db.insertNewLocation(second, location(51, 9, 0));
		// The first track is renamed to its own id because getCompleteTrack, delTrack and
		// getIDbyName look tracks up by name.
		db.updateTrackName(first, Long.toString(first));
		db.updateTrackParameters(first, 1234.5, 600000, 12, 7.5, 99.9);
		// Ids come back newest first: the second track before the first.
		assertArrayEquals(new int[] { (int) second, (int) first }, db.getTrackIds());

		GpsTracksDatabaseHelper.CompleteTrack track = db.getCompleteTrack(Long.toString(first));
		assertEquals(1234.5, track.getDist(), 0);
		assertEquals(600000, track.getTime(), 0);
		assertEquals(12, track.getCeg(), 0);
		assertEquals(7.5, track.getMaxSpeed(), 0);
		// 99.9 calories are stored and expected back as 99, so the fraction is dropped.
		assertEquals(99, track.getCalories());
		assertEquals(2, track.getLocations().size());
		// Locations come back in the order they were inserted, so index 1 is the second fix of the
		// first track.
		Location last = track.getLocations().get(1);
		assertArrayEquals(new double[] { 50.2, 8.7, 125 },
				new double[] { last.getLatitude(), last.getLongitude(), last.getAltitude() }, 0);

		db.delTrack(Long.toString(first));
		assertArrayEquals(new int[] { (int) second }, db.getTrackIds());
		// Asking for a deleted name gives an empty track with distance 0 and no locations, not an
		// exception.
		GpsTracksDatabaseHelper.CompleteTrack gone = db.getCompleteTrack(Long.toString(first));
		assertEquals(0, gone.getDist(), 0);
		assertEquals(0, gone.getLocations().size());
		assertEquals(0, db.getTrackLocations(first).size());
		// Deleting one track leaves the other track's single location in place.
		assertEquals(1, db.getTrackLocations(second).size());
		assertEquals(-1, db.getIDbyName(Long.toString(first)));
		// A location for a deleted track id is refused with -1.
		assertEquals(-1, db.insertNewLocation(first, location(50, 8, 0)));
	}
}
