package de.synevia.twion_m24;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.synevia.twion_m24.bluetooth.BTMessageCentralService;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.WheelPairManager;
import de.synevia.twion_m24.common.TwionApplication;
import de.synevia.twion_m24.common.TwionMainActivity;
import standin.TwionHost;
import standin.WheelStandIn;

/**
 * Base of the job tests: the app started from its launcher with the stand-ins as host, and the steps a user takes
 * on its screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public abstract class JobTest {

	public static final String PIN = "1234";

	protected TwionMainActivity app;
	protected WheelStandIn left, right;

	@Before
	public void startApp() throws Exception {
		app = TestApp.launch();
		left = WheelStandIn.pair[0];
		right = WheelStandIn.pair[1];
		run(1500);
	}

	/**
	 * Ends the service as the system would, so that the next test's application binds a new one. Its watchdog makes
	 * one more check after that; it is awaited, or it would take up the next test's singletons.
	 */
	@After
	public void endApp() throws InterruptedException {
		Thread watchdog = ReflectionHelpers.getStaticField(BTMessageCentralService.class, "myWatchDog");
		if (TwionApplication.getService() != null)
			TwionApplication.getService().onDestroy();
		if (watchdog != null)
			watchdog.join(5000);
		ReflectionHelpers.setStaticField(TwionApplication.class, "mBound", false);
	}

	protected static void run(long millis) throws InterruptedException {
		TwionHost.runFor(millis);
	}

	/** Waits up to 15 s of real time for the condition; fails with what the screen shows. */
	protected void await(BooleanSupplier done) throws InterruptedException {
		await("timed out", done);
	}

	protected void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			run(100);
		assertTrue(what + ": " + texts(), done.getAsBoolean());
	}

	protected List<String> texts() {
		return TwionHost.texts(app);
	}

	protected boolean shows(String text) {
		return texts().contains(text);
	}

	protected void assertShows(String text) {
		assertTrue("\"" + text + "\" not in " + texts(), shows(text));
	}

	protected void tab(int index) throws InterruptedException {
		((TabWidget) app.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		run(1000);
	}

	/** Clicks the shown, clickable text view or button with this text in the topmost window that has one. */
	protected void click(String text) throws InterruptedException {
		click(app, text);
	}

	protected static void click(Activity activity, String text) throws InterruptedException {
		List<View> windows = TwionHost.windows(activity);
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = findClickable(windows.get(i), text);
			if (view != null) {
				view.performClick();
				run(500);
				return;
			}
		}
		throw new AssertionError("no \"" + text + "\" in " + TwionHost.texts(activity));
	}

	private static View findClickable(View view, String text) {
		if (!view.isShown())
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isClickable())
			return view;
		if (view instanceof ViewGroup)
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				View found = findClickable(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the list item that shows this text in the activity's own window, as a tap on the row does. */
	protected static void clickItem(Activity activity, String text) throws InterruptedException {
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue("no " + text, view != null);
		while (!(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		run(500);
	}

	/** The shown text view with this text. */
	protected static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The texts of the activity's own window, top to bottom. */
	protected static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	protected static void type(Activity activity, int id, String text) {
		List<View> windows = TwionHost.windows(activity);
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null && view.isShown()) {
				((EditText) view).setText(text);
				return;
			}
		}
		throw new AssertionError("no field " + id + " in " + TwionHost.texts(activity));
	}

	/** Clicks a child row of an expandable list, as a tap does. */
	protected static void clickChild(ExpandableListView list, int group, int child) throws InterruptedException {
		list.expandGroup(group);
		run(300);
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, 0);
		run(500);
	}

	/** Stores the stand-in pair as "Pair1" with the app's own wheel pair manager, as the pairing does. */
	protected void storePair() {
		Intent data = new Intent().putExtra(WheelPairManager.EXTRA_KEY_NAME, "Pair1")
				.putExtra(WheelPairManager.EXTRA_KEY_LEFT_ADDRESS, left.address)
				.putExtra(WheelPairManager.EXTRA_KEY_LEFT_SN, left.code)
				.putExtra(WheelPairManager.EXTRA_KEY_RIGHT_ADDRESS, right.address)
				.putExtra(WheelPairManager.EXTRA_KEY_RIGHT_SN, right.code)
				.putExtra(WheelPairManager.EXTRA_KEY_PIN, PIN)
				.putExtra(WheelPairManager.EXTRA_KEY_LEFT_NAME, left.name)
				.putExtra(WheelPairManager.EXTRA_KEY_RIGHT_NAME, right.name);
		assertTrue(new WheelPairManager(app, data).save());
	}

	/** Connection tab, "connect", the stored pair's PIN: returns the PIN dialog's answer after the connect. */
	protected void connect(String pin) throws InterruptedException {
		tab(0);
		clickChild((ExpandableListView) app.findViewById(R.id.connectionsettings_list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.strInput)).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(8000);
	}

	/** Stores the pair and connects it; both wheels then talk to the app. */
	protected void connectPair() throws InterruptedException {
		storePair();
		connect(PIN);
		assertTrue("pair not connected: " + texts(), M24.getInstance(app).areBothWheelsConnected());
	}
}
