/*
 * Tests the dealer map and the list of dealers abroad with a shadow Geocoder that knows four
 * places. Searches go through getFromLocationName, simulated GPS or network fixes go through
 * getFromLocation, and the map's markers are polled until they match. The map test also picks and
 * then replaces "my dealer", which ends in a stored vendor id, and checks that fixes at sea or
 * abroad change what is shown.
 */
package de.synevia.twion_m24.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;

/**
 * Replaces Android's Geocoder with ShadowPlaceGeocoder for every test here.
 */
@Config(shadows = DealerTest.ShadowPlaceGeocoder.class)
public class DealerTest extends JobTest {

	@Test
	public void dealerMap() throws Exception {
		tab(5);
		click("Dealers");
		GoogleMap map = ((MapView) app.findViewById(R.id.mapView)).getMap();
		// Before any search or fix, both German dealers are on the map, in this order.
		assertMarkers(map, "Example Mobility Berlin", "Example Rehab Munich GmbH");

		// Postcode 80331 maps to München in the shadow geocoder, leaving only the Munich dealer.
		search("80331");
		assertMarkers(map, "Example Rehab Munich GmbH");
		fix(52.5, 13.4);
		// The locate-me button uses the last simulated fix, near Berlin.
		app.findViewById(R.id.locateMeButton).performClick();
		assertMarkers(map, "Example Mobility Berlin");

		map.clickMarker(map.getMarkers().get(0));
		run(500);
		String berlin = "Company Example Mobility Berlin Example Street 1, 10115 Berlin";
		// The detail shows the dealer's full address and a distance to the simulated fix.
		assertTrue(texts().toString(), texts().containsAll(List.of(berlin, "2 km")));
		click("Call");
		assertEquals("tel:+49 30 1234567", shadowOf(app).getNextStartedActivity().getDataString());
		click("Website");
		assertEquals("http://www.example.com/berlin", shadowOf(app).getNextStartedActivity().getDataString());
		click("My dealer");
		assertEquals("This dealer is now your dealer.", ShadowToast.getTextOfLatestToast());
		// Once chosen, the dealer's detail no longer offers the "My dealer" button.
		assertFalse(shows("My dealer"));

		app.onBackPressed();
		run(300);
		app.onBackPressed();
		run(500);
		click("Dealers");
		map = ((MapView) app.findViewById(R.id.mapView)).getMap();
		// On return, the map starts at the chosen dealer alone and shows its detail without the
		// button.
		assertMarkers(map, "Example Mobility Berlin");
		assertTrue(texts().toString(), shows(berlin) && !shows("My dealer"));
		// The town name also matches, because the shadow geocoder compares postcode and locality.
		search("München");
		assertMarkers(map, "Example Rehab Munich GmbH");
		map.clickMarker(map.getMarkers().get(0));
		run(500);
		click("My dealer");
		// Replacing an existing choice asks for confirmation; the positive button accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(500);
		// The confirmed dealer is kept as vendorId 2 in the "Twion" shared preferences.
		assertEquals(2, app.getSharedPreferences("Twion", 0).getInt("vendorId", -1));

		// a position without a country, at sea, keeps the map
		fix(LocationManager.NETWORK_PROVIDER, 54.5, 7);
		assertTrue(app.findViewById(R.id.mapView).isShown());

		// A fix in Vienna geocodes to Austria, and the screen switches to the foreign dealer list.
		fix(48.21, 16.37);
		await(() -> shows("Dealers by country"));
		assertEquals(List.of("Nearest dealer", "Example Mobility Vienna", "Austria", "Dealers by country", "Austria", "Netherlands"), texts());
	}

	@Test
	public void foreignDealers() throws Exception {
		tab(5);
		click("Service");
		click("Dealers abroad");
		// Without a fix, the nearest dealer part asks for location and the countries are still
		// listed.
		assertEquals(List.of("Nearest dealer", "Not available", "Switch on location to find the nearest dealer.",
				"Dealers by country", "Austria", "Netherlands"), texts());
		// A fix near Utrecht makes the Dutch dealer the nearest one.
		fix(52.1, 5.1);
		assertEquals(List.of("Example Care Utrecht B.V.", "Netherlands"), texts().subList(1, 3));
		app.findViewById(R.id.nextVendor).performClick();
		run(500);
		assertEquals(List.of("Example Care Utrecht B.V.", "Netherlands", "Call", "E-mail", "Website"), texts());
		app.onBackPressed();
		run(500);
		clickItem(app, "Austria");
		assertEquals(List.of("Example Mobility Vienna", "Austria", "Call", "E-mail", "Website"), texts());
		click("E-mail");
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("vienna@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		app.onBackPressed();
		run(500);
		assertTrue(texts().toString(), shows("Dealers by country"));
	}

	/**
	 * Sets the text and fires the keyboard's search action, as pressing search on the soft
	 * keyboard would.
	 */
	private void search(String text) {
		EditText search = (EditText) app.findViewById(R.id.searchField);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Waits up to 15 s for the map to show the markers of these vendors. */
	private static void assertMarkers(GoogleMap map, String... vendors) throws InterruptedException {
		List<String> titles = new ArrayList<>();
		// Polls every 100 ms for at most 150 rounds and stops early once the marker titles equal
		// the expected list; the order of titles matters.
		for (int i = 0; i < 150 && !titles.equals(List.of(vendors)); i++) {
			run(100);
			titles.clear();
			for (Marker marker : map.getMarkers())
				titles.add(marker.getTitle());
		}
		assertEquals(List.of(vendors), titles);
	}

	/**
	 * A GPS fix at the given coordinates.
	 */
	private void fix(double latitude, double longitude) throws InterruptedException {
		fix(LocationManager.GPS_PROVIDER, latitude, longitude);
	}

	private void fix(String provider, double latitude, double longitude) throws InterruptedException {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands the fix to registered listeners; the 1000 ms run lets
		// the app react before asserting.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		run(1000);
	}

	/** The geocoding service: a few places, found by name or postcode and by the nearest position. */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		/**
		 * Four places; the last has no country code and lies at sea, to test a position outside
		 * any country.
		 */
		private static final List<Address> PLACES = List.of(place("10115", "Berlin", "DE", 52.53, 13.38),
				place("80331", "München", "DE", 48.14, 11.58), place("1010", "Wien", "AT", 48.21, 16.37),
				place("00000", "North Sea", null, 54.5, 7));

		private static Address place(String postcode, String town, String country, double latitude, double longitude) {
			Address address = new Address(Locale.ROOT);
			address.setPostalCode(postcode);
			address.setLocality(town);
			address.setAdminArea(town);
			address.setCountryCode(country);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return address;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<>();
			for (Address place : PLACES)
				if (found.size() < maxResults && (name.contains(place.getPostalCode()) || name.contains(place.getLocality())))
					found.add(place);
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Returns the single nearest place by great-circle distance and ignores maxResults;
			// PLACES is non-empty, so a place is always found.
			Address nearest = null;
			float[] distance = new float[1];
			float best = Float.MAX_VALUE;
			for (Address place : PLACES) {
				Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
				if (distance[0] < best) {
					best = distance[0];
					nearest = place;
				}
			}
			return List.of(nearest);
		}
	}
}
