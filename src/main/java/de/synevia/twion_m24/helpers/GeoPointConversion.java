/*
 * Converts between coordinates in degrees and the integer microdegree form GeoPoint stores, by
 * multiplying or dividing by one million.
 */
package de.synevia.twion_m24.helpers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;

public class GeoPointConversion {
    public static GeoPoint locationToGeoPoint(Location location) {
        // The int cast truncates toward zero, so a latitude of 52.1234567 becomes 52123456 and the
        // seventh decimal is lost.
        return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }
    public static GeoPoint locationToGeoPoint(double latitude, double longitude) {
        return new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
    }
    public static LatLng latlngFromGeoPoint(GeoPoint mypoint) {
    	return new LatLng(mypoint.getLatitudeE6() * 1e-6, mypoint.getLongitudeE6() *1e-6);
    }
}
