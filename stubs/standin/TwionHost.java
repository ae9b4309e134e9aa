// Stand-in for the phone that hosts the app, shared by the start and the tests: Robolectric does the host's part
// (Bluetooth on, the WheelStandIn pair bonded and discoverable, the licence setting pointed at LicenceServer, the
// manifest's launcher activity started, the main looper kept running while real time passes).
// main() is the start: it runs the app for some seconds, prints the screen's texts and saves a PNG of the screen.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TwionHost {

	/** The host's part before the app starts: call it first in every test. */
	public static void prepare() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		WheelStandIn.pair = WheelStandIn.newPair();
		Set<BluetoothDevice> bonded = new HashSet<>();
		for (WheelStandIn wheel : WheelStandIn.pair) {
			BluetoothDevice device = adapter.getRemoteDevice(wheel.address);
			shadowOf(device).setName(wheel.name);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			bonded.add(device);
		}
		shadowOf(adapter).setBondedDevices(bonded);

		System.setProperty("twion.licencing_url", LicenceServer.url());
	}

	/** Starts the manifest's launcher activity as the launcher does. */
	public static Activity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Keeps the main looper running for millis of real time; its clock follows. */
	public static void runFor(long millis) throws InterruptedException {
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		long last = System.currentTimeMillis(), end = last + millis;
		mainLooper.idle();
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			mainLooper.idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** The windows on the screen, bottom first: the activity and the dialogs above it. */
	public static List<View> windows(Activity activity) {
		List<View> views = new ArrayList<>();
		for (View view : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"))
			if (view.isShown())
				views.add(view);
		if (views.isEmpty())
			views.add(activity.getWindow().getDecorView());
		return views;
	}

	/** The texts that the screen shows, window by window, top to bottom. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		for (View window : windows(activity))
			collectTexts(window, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Draws the screen (the activity, dialogs centred above it) into a PNG file. */
	public static void savePng(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (View window : windows(activity)) {
			if (window == decor)
				continue;
			canvas.save();
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
	public static class Start {
		@Test
		public void start() throws Exception {
			prepare();
			Activity activity = launch();
			runFor(1000L * Integer.parseInt(System.getProperty("twion.seconds", "6")));
			System.out.println("Screen texts:");
			for (String text : texts(activity))
				System.out.println("  " + text);
			File png = new File(System.getProperty("twion.screen"));
			savePng(activity, png);
			System.out.println("Screen saved: " + png);
		}
	}

	/** The start: java standin.TwionHost [png path], with the test class path. */
	public static void main(String[] args) {
		System.setProperty("twion.screen", args.length > 0 ? args[0] : "target/screen.png");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
