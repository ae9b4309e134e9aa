package de.synevia.twion_m24.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.WheelData;
import de.synevia.twion_m24.cruisemode.CruiseModeFragment;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;

/** Recording a tour from the tour buttons with GPS fixes and the wheels' odometers; the saved tours' pages. */
public class TourJobTest extends JobTest {

	/**
	 * Time stamp of the last simulated fix; JUnit makes a new instance per test, so each test's
	 * first fix lands at 3000 ms.
	 */
	private long fixTime;

	private ImageView view(int id) {
		return (ImageView) app.findViewById(id);
	}

	private void press(int id) throws InterruptedException {
		view(id).performClick();
		// Gives the app 700 ms after the click before the caller asserts on the result.
		run(700);
	}

	private int icon(int id) {
		// Compares resource ids, not images: the drawable's shadow records which resource it was
		// made from.
		return shadowOf(view(id).getDrawable()).getCreatedFromResId();
	}

	private GoogleMap map() {
		return ((MapView) app.findViewById(R.id.mapView)).getMap();
	}

	private static Location location(double lat, long time) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(8);
		loc.setAltitude(100);
		loc.setAccuracy(5);
		loc.setTime(time);
		// Elapsed realtime is derived from the same millisecond time, so both clocks step by 3 s
		// together.
		loc.setElapsedRealtimeNanos(time * 1000000L);
		return loc;
	}

	/** A GPS fix, 3 s after the last one (the app asks for one each 2 s at most). */
	private void fix(double lat) throws InterruptedException {
		fixTime += 3000;
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location(lat, fixTime));
		run(200);
	}

	/** Both wheels report the odometer reading; the tour takes the wheels' data each 500 ms. */
	private void odometers(int meters) throws InterruptedException {
		left.meters = meters;
		right.meters = meters;
		WheelData wheels = M24.getInstance(app).getWheelData();
		// Waits until the app's WheelData holds the new reading from both wheels before the 1000
		// ms below starts.
		await(() -> wheels.getOverallMeterLW() == meters && wheels.getOverallMeterRW() == meters);
		// 1000 ms spans two 500 ms cycles, so the tour has taken the reading.
		run(1000);
	}

	@Test
	public void recordTourWithGpsFixesThenSaveOrDiscard() throws Exception {
		tab(1);
		press(R.id.btnStartPause);
		// Starting with no wheels connected first asks whether to connect.
		assertShows(app.getString(R.string.do_you_want_to_connect));
		click(app.getString(R.string.no));

		right.soc = 70;
		connectPair();
		await(() -> M24.getInstance(app).getWheelData().getSOCRW() == 70);
		tab(1);
		press(R.id.btnMap);
		// The stop button is dimmed to alpha 0.2 while no tour runs and goes to 1 once started.
		assertEquals(0.2f, view(R.id.btnStop).getAlpha(), 0);
		press(R.id.btnStartPause);
		click(app.getString(R.string.ok));
		// The right wheel's charge at the start is taken from the SOC of 70 set above.
		assertEquals(70, (int) ReflectionHelpers.getField(app.getTourManager(), "mCapaRightTourStart"));
		assertEquals(R.drawable.icon_tour_pause_blue, icon(R.id.btnStartPause));
		assertEquals(1f, view(R.id.btnStop).getAlpha(), 0);
		assertEquals(0.2f, view(R.id.btnTourHist).getAlpha(), 0);

		// Latitudes 50, 50.0001 … 50.0004, each 3 s apart.
		for (int i = 0; i < 5; i++)
			fix(50 + i * 0.0001);
		// The drawn line is expected to hold four points, its last being the fifth fix at 50.0004.
		await(() -> map().getPolylines().size() == 1 && map().getPolylines().get(0).getPoints().size() == 4);
		assertEquals(50.0004, map().getPolylines().get(0).getPoints().get(3).latitude, 1e-9);
		assertEquals(R.drawable.icon_sat_blue, icon(R.id.ivGPS));

		odometers(1450);
		// Paused at 1450 m; the 100 m until 1550 m are covered while paused, before resuming.
		press(R.id.btnStartPause);
		assertEquals(R.drawable.icon_tour_start_blue, icon(R.id.btnStartPause));
		odometers(1550);
		press(R.id.btnStartPause);
		assertEquals(R.drawable.icon_tour_pause_blue, icon(R.id.btnStartPause));
		odometers(1650);
		fix(50.0005);
		// A jump of 0.01 degrees, about 1.1 km in 3 s; the check below (latitude < 50.001) expects
		// it not to be saved.
		fix(50.01);

		right.soc = 60;
		await(() -> M24.getInstance(app).getWheelData().getSOCRW() == 60);
		press(R.id.btnMap);
		press(R.id.btnStop);
		click(app.getString(R.string.save_tour));
		// The end charge follows the SOC drop to 60 just before stopping.
		assertEquals(60, (int) ReflectionHelpers.getField(app.getTourManager(), "mCapaRightTourEnd"));
		GpsTracksDatabaseHelper db = new GpsTracksDatabaseHelper(app);
		assertEquals(1, db.getTrackIds().length);
		GpsTracksDatabaseHelper.CompleteTrack saved = db.getCompleteTrack(db.getTrackIds()[0]);
		assertEquals(300, saved.getDist(), 0);
		assertEquals(5, saved.getLocations().size());
		for (Location loc : saved.getLocations())
			assertTrue(loc.getLatitude() < 50.001);

		press(R.id.btnStartPause);
		assertEquals(R.drawable.icon_tour_pause_blue, icon(R.id.btnStartPause));
		left.chargeTime = 30;
		// A charge time of 30 during a running tour brings the pause prompt; OK pauses, as the
		// start icon shows.
		await(() -> shows(app.getString(R.string.unplug_tour_pause)));
		click(app.getString(R.string.ok));
		assertEquals(R.drawable.icon_tour_start_blue, icon(R.id.btnStartPause));
		left.chargeTime = 255;
		// With charge time 255 the app offers to restart; yes resumes the tour.
		await(() -> shows(app.getString(R.string.unplug_tour_start)));
		click(app.getString(R.string.yes));
		assertEquals(R.drawable.icon_tour_pause_blue, icon(R.id.btnStartPause));
		press(R.id.btnStop);
		click(app.getString(R.string.cancel_tour));
		assertEquals(R.drawable.icon_tour_start_grey, icon(R.id.btnStartPause));
		// Cancelling saves nothing: the one earlier track is still the only one.
		assertEquals(1, db.getTrackIds().length);
	}

	private static long time(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Local time with seconds zero; the list shows it as dd.MM.yyyy, HH:mm.
		c.set(2024, Calendar.MAY, day, hour, minute, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void historyListDetailsMapAndDelete() throws Exception {
		GpsTracksDatabaseHelper db = new GpsTracksDatabaseHelper(app);
		long older = db.insertNewTrack("notNamed", time(1, 10, 30));
		for (int i = 0; i < 8; i++) {
			// Eight points 3 s apart, placed west at longitude -8.
			Location west = location(50 + i * 0.0001, i * 3000);
			west.setLongitude(-8);
			db.insertNewLocation(older, west);
		}
		// 3725000 ms is 3725 s, shown as 01:02:05; 2500 m shows as 2.5 km.
		db.updateTrackParameters(older, 2500, 3725000, 12, 6.5, 120);
		long newer = db.insertNewTrack("notNamed", time(2, 9, 15));
		db.updateTrackParameters(newer, 500, 600000, 0, 3, 20);

		tab(1);
		press(R.id.btnTourHist);
		assertShows(app.getString(R.string.saved_tours));
		List<String> list = texts();
		// The newer track must be listed above the older one.
		assertTrue(list.toString(), list.indexOf("02.05.2024, 09:15 ") < list.indexOf("01.05.2024, 10:30"));
		assertShows(" 500 m");
		assertShows("2.5 km");

		click("01.05.2024, 10:30");
		assertShows("01:02:05");
		assertShows("120");

		press(R.id.btnMap);
		List<Polyline> segments = map().getPolylines();
		// The eight points come back as five polylines, the last ending at the eighth point,
		// 50.0007.
		assertEquals(5, segments.size());
		assertEquals(50.0007, segments.get(4).getPoints().get(1).latitude, 1e-9);
		assertEquals(2, map().getMarkers().size());

		press(R.id.btnMap);
		ListView rows = (ListView) app.findViewById(R.id.listView);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Finds the older track's row by its label and clicks its bin icon.
			if (((TextView) row.findViewById(R.id.label)).getText().toString().startsWith("01.05.2024"))
				row.findViewById(R.id.ivBin).performClick();
		}
		run(500);
		assertShows(app.getString(R.string.delete_this));
		click(app.getString(R.string.yes));
		assertFalse(shows("01.05.2024, 10:30"));
		assertShows("02.05.2024, 09:15 ");
		assertEquals(1, db.getTrackIds().length);
		// Deleting a track also removes its stored locations.
		assertTrue(db.getTrackLocations(older).isEmpty());

		tab(2);
		// Switching to the second tab brings a dialog that OK dismisses.
		click(app.getString(R.string.ok));
		press(R.id.btnTourHist);
		assertShows(app.getString(R.string.saved_tours));
		app.onBackPressed();
		run(700);
		// Back on the saved tours page returns to the cruise mode fragment instead of closing the
		// activity.
		assertFalse(app.isFinishing());
		assertTrue(app.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof CruiseModeFragment);
	}
}
