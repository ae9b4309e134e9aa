package de.synevia.twion_m24.tour;

import android.location.Location;

/**
 * Called with each new Location, the distance from the previous one, the speed and the altitude.
 */
public interface LocationUpdateInterface {
	public void updateLocation(Location location, final float distance, final float speed, double altitude);
}
