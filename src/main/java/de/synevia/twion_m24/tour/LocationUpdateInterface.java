package de.synevia.twion_m24.tour;

import android.location.Location;

/**
 * Called with each new Location, two speed values and an accuracy value.
 */
public interface LocationUpdateInterface {
	public void updateLocation(Location location, final float speed, final float speedTabuCruiseMode, double accuracy);
}
