/*
 * Drives the settings list through the my device page, the personal data form and the about page.
 * The device page shows the wheels' software versions before and after connecting, and limits the
 * system number; the form accepts, rejects and restores input, and saves it only on OK.
 */
package de.synevia.twion_m24.service;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;

/** The personal data form, the my device page with the wheels' software versions, the about page. */
public class PersonalDataTest extends JobTest {

	@Test
	public void personalDataMyDeviceAndAbout() throws Exception {
		tab(6);
		clickChild(list(), 4, 1);
		// Without connected wheels both versions show as "-".
		assertShows("Software left wheel: - Software right wheel: -");
		app.onBackPressed();
		run(500);

		// The right wheel reports 0x41, which the page is expected to show as V4.1.
		right.swVersion = 0x41;
		connectPair();
		tab(6);
		clickChild(list(), 4, 1);
		assertShows("Software left wheel: V4.0 Software right wheel: V4.1");
		assertShows("SYSTEM NUMBER");
		EditText systemNo = (EditText) app.findViewById(R.id.systemnoField).findViewById(R.id.input);
		systemNo.setText("AB-12");
		// "AB-12" is refused, leaving the field empty.
		assertEquals("", systemNo.getText().toString());
		systemNo.setText("TW1234567890");
		app.onBackPressed();
		run(500);
		clickChild(list(), 4, 1);
		// "TW1234567890" is kept as its first nine characters, and is saved on leaving the page
		// without any OK.
		assertEquals("TW1234567", ((EditText) app.findViewById(R.id.systemnoField).findViewById(R.id.input)).getText().toString());
		app.onBackPressed();
		run(500);

		clickChild(list(), 4, 0);
		assertShows("First name");
		field("firstname").setText("Anna");
		field("city").setText("Berlin");
		field("phone").setText("+4930123");
		field("plz").setText("D-10115");
		click("OK");
		// OK writes the form to preferences under "personaldata_" plus the field tag.
		assertEquals("Anna", TwionMainActivity.getPref("personaldata_firstname"));
		field("firstname").setText("Bert");
		field("phone").setText("0170 abc");
		// A phone number with letters is refused and the field is left empty.
		assertEquals("", field("phone").getText().toString());
		click("Cancel");
		// Cancel puts back the values last saved with OK.
		assertEquals("Anna", field("firstname").getText().toString());
		assertEquals("+4930123", field("phone").getText().toString());
		app.onBackPressed();
		run(500);
		clickChild(list(), 4, 0);
		assertEquals("Anna", field("firstname").getText().toString());
		assertEquals("Berlin", field("city").getText().toString());
		// "D-10115" is accepted as a postcode, letter and dash included.
		assertEquals("D-10115", field("plz").getText().toString());
		app.onBackPressed();
		run(500);

		int about = list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5));
		// The about entry is a group; its flat position is turned into a child index of the list
		// view by subtracting the first visible position.
		list().performItemClick(list().getChildAt(about - list().getFirstVisiblePosition()), about, 0);
		run(500);
		assertShows("Twion");
		// The about page shows the app name and the version name with its version code in
		// brackets.
		assertShows("Version 1.7 (7)");
	}

	private ExpandableListView list() {
		return (ExpandableListView) app.findViewById(R.id.commonsettings_list);
	}

	private EditText field(String id) {
		// Form fields are found by tag anywhere in the window, then the input view inside the
		// tagged row.
		return (EditText) app.getWindow().getDecorView().findViewWithTag(id).findViewById(R.id.input);
	}
}
