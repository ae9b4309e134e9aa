// Stand-in for the Google Play services maps API (not served by any registry): the map renderer needs
// no setting up, so initialize does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
	public static void initialize(Context context) {
	}
}
