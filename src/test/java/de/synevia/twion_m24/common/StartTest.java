/*
 * Drives the main activity through its tab bar. The activity opens on drive info, and each chosen
 * tab shows its own heading and a fully opaque icon. Back first leaves a sub page inside a tab,
 * and only at the root does it reach the activity. A second test checks that the wheel-dependent
 * tabs are refused while no pair is connected and lead back to drive info with a connect question.
 */
package de.synevia.twion_m24.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TabWidget;

import org.junit.Test;

import de.synevia.twion_m24.JobTest;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity.TabIndex;

/** The start on drive info with the tab bar, switching tabs, Back within a tab and at a root. */
public class StartTest extends JobTest {

	@Test
	public void opensOnDriveInfoTabsSwitchAndBackStepsBack() throws Exception {
		TabWidget tabs = (TabWidget) app.findViewById(android.R.id.tabs);
		assertTrue(tabs.isShown());
		assertEquals(TabIndex.values().length, tabs.getTabCount());
		assertEquals(TabIndex.DRIVEINFOTAB, app.getCurrentTabIndex());
		assertShows("Drive info");
		assertShows("Total distance");
		// The selected tab's icon has alpha 1 and every other icon 0.3; the 0.001 delta absorbs
		// float rounding.
		for (int i = 0; i < tabs.getTabCount(); i++)
			assertEquals(i == TabIndex.DRIVEINFOTAB.ordinal() ? 1f : 0.3f,
					((ViewGroup) tabs.getChildTabViewAt(i)).getChildAt(0).getAlpha(), 0.001f);

		// Tab indexes, paired by position with the heading each one must show.
		int[] pages = { 0, 3, 4, 5, 6 };
		String[] headings = { "Wheel connection", "Silent mode", "Drive settings", "Manual", "Settings" };
		for (int i = 0; i < pages.length; i++) {
			tab(pages[i]);
			assertEquals(TabIndex.values()[pages[i]], app.getCurrentTabIndex());
			assertShows(headings[i]);
			assertEquals(1f, ((ViewGroup) tabs.getChildTabViewAt(pages[i])).getChildAt(0).getAlpha(), 0.001f);
		}

		ExpandableListView list = (ExpandableListView) app.findViewById(R.id.commonsettings_list);
		// Group 5 of the common settings list opens the about page. Its packed position is turned
		// into a flat list position, and subtracting the first visible position gives the child
		// view to click.
		int about = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5));
		list.performItemClick(list.getChildAt(about - list.getFirstVisiblePosition()), about, 0);
		run(500);
		assertShows("Version 1.7 (7)");
		app.onBackPressed();
		run(500);
		assertShows("Language");
		assertFalse(shows("Version 1.7 (7)"));
		// Back from the about page returns to the settings list and keeps the activity open.
		assertFalse(app.isFinishing());

		tab(1);
		app.findViewById(R.id.btnTourHist).performClick();
		run(500);
		assertShows("Saved tours");
		assertFalse(shows("Total distance"));
		app.onBackPressed();
		run(500);
		assertShows("Total distance");
		assertFalse(app.isFinishing());

		// At this point finish() only moves the task to the back, so the activity stays alive.
		app.finish();
		assertTrue(shadowOf(app).isTaskMovedToBack());
		assertFalse(app.isFinishing());
		// At a root Back goes on to the platform's Activity, which Robolectric's finishes.
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void blueDriveAndStandbyTabsFallBackToDriveInfoWhileDisconnected() throws Exception {
		// Each wheel-dependent tab is reached from the settings tab, so a real switch away is
		// always tried. While disconnected it lands on drive info behind a connect question, and
		// No leaves the user there.
		for (int i : new int[] { TabIndex.BLUEDRIVETAB.ordinal(), TabIndex.STANDBYSETTINGSTAB.ordinal() }) {
			tab(6);
			tab(i);
			assertEquals(TabIndex.DRIVEINFOTAB, app.getCurrentTabIndex());
			assertShows("The wheels are not connected. Do you want to connect them now?");
			click("No");
			assertShows("Total distance");
			// Passing texts() as the message prints the whole screen if the settings tab's
			// Language is still visible.
			assertFalse(texts().toString(), shows("Language"));
		}
	}
}
