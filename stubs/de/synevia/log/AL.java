// Stand-in for the maker's logging class de.synevia.log.AL (not served by any registry): passes
// messages on to android.util.Log. A null message is logged as "null", as callers pass getMessage().
package de.synevia.log;

import android.util.Log;

public class AL {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}
