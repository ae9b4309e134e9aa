/*
 * Walks the service area: the error help, the hotline, website and callback mail, and the check
 * list. The error help goes from categories to codes to a detail with links into the manual and
 * the service, and back presses are expected to climb the same way until the activity finishes.
 * The callback mail is filled from the personal data saved first, and check list ticks stay stored
 * until reset.
 */
package de.synevia.twion_m24.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.manual.ManualActivity;

public class ServiceTest extends JobTest {

	@Test
	public void errorHelp() throws Exception {
		tab(5);
		click("What if …");
		assertEquals(List.of("What to do?", "Warnings", "Battery", "Charging", "Slope sensor", "Motor", "Sensors"), texts());
		// The arrow opens a help page about the categories; back returns to the list.
		app.findViewById(R.id.arrowImageCat).performClick();
		run(500);
		assertEquals("Error categories", texts().get(0));
		back();
		assertEquals(List.of("What to do?", "Warnings", "Battery", "Charging", "Slope sensor", "Motor", "Sensors"), texts());

		clickItem(app, "Battery");
		List<String> codes = List.of("Error codes", "1 long beep, 1 short beep", "1 long beep, 2 short beeps",
				"1 long beep, 3 short beeps", "1 long beep, 4 short beeps");
		assertEquals(codes, texts());
		// Each level has its own help arrow explaining what its entries show.
		app.findViewById(R.id.arrowImageMulti).performClick();
		run(500);
		assertTrue(texts().toString(), texts().get(1).startsWith("Each entry shows the acoustic signal"));
		back();
		assertEquals(codes, texts());

		clickItem(app, "1 long beep, 1 short beep");
		List<String> detail = List.of("Signal", "1 long beep, 1 short beep", "Error", "The battery control reports an error.",
				"Cause", "The battery control has found a fault in the battery.", "Solution",
				"Switch the wheel off and on again. If the error stays, contact the service.", "Show in manual", "Contact service");
		assertEquals(detail, texts());
		click("Show in manual");
		Intent intent = shadowOf(app).getNextStartedActivity();
		// A controller is kept so the manual activity can be torn down below before the test goes
		// on in the main activity.
		ActivityController<ManualActivity> manual = Robolectric.buildActivity(ManualActivity.class, intent).setup();
		run(500);
		assertEquals(List.of("1", "2", "Basics"), texts(manual.get()));
		manual.pause().stop().destroy();
		click("Contact service");
		// After "Contact service", one back press returns to the error detail.
		back();
		assertEquals(detail, texts());

		back();
		back();
		back();
		assertEquals(List.of("Manual", "What if …", "Service", "Dealers", "Check helper"), texts());
		assertFalse(app.isFinishing());
		back();
		// With the service menu as the last level, one more back press finishes the activity.
		assertTrue(app.isFinishing());
		// After finishing, none of the error help pages are still shown.
		assertFalse(texts().toString(), shows("Battery") || shows("Error codes"));
	}

	@Test
	public void callWebsiteAndCallbackMail() throws Exception {
		tab(6);
		clickChild((ExpandableListView) app.findViewById(R.id.commonsettings_list), 4, 0);
		// The personal data are saved first, because the callback mail takes the name and number
		// from them.
		field("firstname", "Anna");
		field("name", "Schmidt");
		field("phone", "+4930123456");
		click("OK");
		tab(5);
		click("Service");
		click("Call the service hotline");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+49 123 4567890", dial.getDataString());
		click("Website");
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.com", web.getDataString());
		click("Request a callback by e-mail");
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("service@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Callback request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// No system number was entered, so it is given as "unknown"; the name is first name then
		// surname.
		assertEquals("Please call me back.\n\nSystem number: unknown\nCallback number: +4930123456\nName: Anna Schmidt",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void checkListTicksAreKept() throws Exception {
		tab(5);
		click("Check helper");
		assertEquals("Check helper: air travel", texts().get(0));
		boxes().get(0).performClick();
		boxes().get(3).performClick();
		back();
		click("Check helper");
		// Ticks made before leaving the page come back on the next visit.
		assertEquals(List.of(true, false, false, true, false, false), ticks());
		click("Reset");
		assertEquals(List.of(false, false, false, false, false, false), ticks());
		back();
		click("Check helper");
		// Reset clears the ticks in storage too, not only on the screen.
		assertEquals(List.of(false, false, false, false, false, false), ticks());

		((View) boxes().get(2).getParent()).findViewById(R.id.infoButton).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		run(500);
		assertEquals(List.of("1", "Charging"), texts(manual));
	}

	/**
	 * Each back press is followed by a 500 ms run so the page change has finished before the next
	 * assertion.
	 */
	private void back() throws InterruptedException {
		app.onBackPressed();
		run(500);
	}

	private List<Boolean> ticks() {
		List<Boolean> ticks = new ArrayList<>();
		for (CheckBox box : boxes())
			ticks.add(box.isChecked());
		return ticks;
	}

	private List<CheckBox> boxes() {
		List<CheckBox> boxes = new ArrayList<>();
		ViewGroup container = (ViewGroup) app.findViewById(R.id.checkListItemContainer);
		for (int i = 0; i < container.getChildCount(); i++) {
			// Rows without a checkbox are skipped, so indexes count checkboxes only.
			View box = container.getChildAt(i).findViewById(R.id.checkBox);
			if (box != null)
				boxes.add((CheckBox) box);
		}
		return boxes;
	}

	/**
	 * Looks the field up by tag inside the form wrapper, then its input view.
	 */
	private void field(String id, String text) {
		((EditText) app.findViewById(R.id.formWrapper).findViewWithTag(id).findViewById(R.id.input)).setText(text);
	}
}
