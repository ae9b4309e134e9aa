package de.synevia.twion_m24.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Helper class to find the most recent last known location
 * out of the GPS and network providers
 */
public class LocationHelper {

	private static LocationManager mLocationManager;

	/**
	 * Returns the Location which is newer from GPS Provider or Network provider
	 * @param context current context
	 * @return The newer of both last known locations, or null if there is none
	 */
	public static Location getLastKnownLocation(Context context) {
		// The manager is fetched from the given context on every call and kept in the static
		// field.
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location tmpLocNetwork = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location tmpLocGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		// Returns null when neither provider has a last known location.
		if ((tmpLocGPS == null) && (tmpLocNetwork == null)) {
			tmpLocGPS = null;
		} else {
			if ((tmpLocGPS != null) && (tmpLocNetwork != null)) {
				// GPS is kept only if strictly newer; on equal times the network location is
				// returned.
				if (tmpLocGPS.getTime() <= tmpLocNetwork.getTime())
					tmpLocGPS = tmpLocNetwork;
			} else {
				if (tmpLocGPS == null) {	// tmpLocNetwork must be not null				
					tmpLocGPS = tmpLocNetwork;
				}
			}
		}
		return tmpLocGPS;
	}
}
