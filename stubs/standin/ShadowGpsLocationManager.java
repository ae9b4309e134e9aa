// Stand-in for the phone's GPS receiver status (Robolectric shadow of LocationManager): accepts GpsStatus listeners
// and answers getGpsStatus as a device does for an app targeting SDK 22 (Robolectric refuses both above API 30),
// and reports a first fix once a GPS fix arrives through Robolectric's simulateLocation.
package standin;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> listeners = new ArrayList<>();
	private final List<GpsStatus.Listener> waitingForFix = new ArrayList<>();

	@Implementation
	@Override
	protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			waitingForFix.add(listener);
		}
		return true;
	}

	@Implementation
	@Override
	protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
		waitingForFix.remove(listener);
	}

	@Override
	public synchronized List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<>(listeners);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return status != null ? status : ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
	}

	@Override
	public void simulateLocation(String provider, Location... locations) {
		super.simulateLocation(provider, locations);
		if (!LocationManager.GPS_PROVIDER.equals(provider) || locations.length == 0)
			return;
		List<GpsStatus.Listener> fixed;
		synchronized (this) {
			fixed = new ArrayList<>(waitingForFix);
			waitingForFix.clear();
		}
		for (GpsStatus.Listener listener : fixed)
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
	}
}
