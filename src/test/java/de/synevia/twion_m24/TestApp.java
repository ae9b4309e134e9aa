package de.synevia.twion_m24;

import org.robolectric.util.ReflectionHelpers;

import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.M24Communication;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.common.TwionApplication;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.helpers.Settings;
import de.synevia.twion_m24.tour.TourManager;
import standin.TwionHost;

/**
 * Starts the app for a test as in a new process: Robolectric keeps static fields between tests of one JVM, so the
 * app's singletons left by earlier tests are dropped first (and their threads stopped).
 */
public final class TestApp {

	public static TwionMainActivity launch() throws Exception {
		if (ReflectionHelpers.getStaticField(CruiseMode.class, "mInstance") != null)
			CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
		M24Communication communication = ReflectionHelpers.getStaticField(M24Communication.class, "mInstance");
		if (communication != null)
			communication.stopCommunication();
		for (Class<?> c : new Class<?>[] { CruiseMode.class, M24Communication.class, M24.class, Settings.class,
				TourManager.class, M24StateHandler.class })
			ReflectionHelpers.setStaticField(c, "mInstance", null);
		ReflectionHelpers.setStaticField(TwionMainActivity.class, "mActivity", null);
		ReflectionHelpers.setStaticField(TwionApplication.class, "mService", null);
		M24StateHandler.setIntendedDisconnect(false);
		TwionApplication.setActivityType(TwionApplication.ActivityType.NORMAL);
		TwionHost.prepare();
		return (TwionMainActivity) TwionHost.launch();
	}
}
