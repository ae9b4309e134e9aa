/*
 * Holds the app-wide shared-preferences file name and keys, the manual image size, and a few
 * static fields, plus two static helpers. log formats a message and hands it to AL.d under the tag
 * "Twion". getDb returns the database helper from ServiceDatabaseHelper.getInstance.
 */
package de.synevia.twion_m24.common;

import android.content.Context;

import de.synevia.log.AL;
import de.synevia.twion_m24.service.ServiceDatabaseHelper;

public class Persistence {
	
	public static final String LOG_TAG = "Twion";
	
	public static String PACKAGE_NAME;
	
	public static final String PREFS_NAME = "Twion";
	public static final String PREF_KEY_MY_DEVICE_SYSTEMNO = "mydevice_systemno";
	public static final String PREF_KEY_MY_DEVICE_SW_VERSION_LW = "mydevice_sw_lw";
	public static final String PREF_KEY_MY_DEVICE_SW_VERSION_RW = "mydevice_sw_rw";
	public static final String PREF_KEY_SKIP_CRUISE_WARNING = "skipCruiseModeWarning";
	/**
	 * The four personal-data keys are built from this prefix, so "name" becomes
	 * "personaldata_name".
	 */
	public static final String PREF_KEY_PERSONAL_DATA_PREFIX = "personaldata_";
	public static final String PREF_KEY_PERSONAL_DATA_NAME = PREF_KEY_PERSONAL_DATA_PREFIX + "name";
	public static final String PREF_KEY_PERSONAL_DATA_FIRSTNAME = PREF_KEY_PERSONAL_DATA_PREFIX +"firstname";
	public static final String PREF_KEY_PERSONAL_DATA_PHONE = PREF_KEY_PERSONAL_DATA_PREFIX +"phone";
	public static final String PREF_KEY_PERSONAL_DATA_MOBILE = PREF_KEY_PERSONAL_DATA_PREFIX +"mobile";
	public static final String PREF_KEY_VENDOR_ID = "vendorId";
	
	public static Persistence INSTANCE;
	
    private static ServiceDatabaseHelper DATABASE;
    
    public static boolean DEBUG=false;

	// Manual image constants
	public static final double MANUAL_IMAGE_ASPECT = 9d/16d;
	public static final int MANUAL_IMAGE_WIDTH = 1080;
	/**
	 * Worked out as 1080 / (9/16) = 1920, so the width and height keep the 9:16 aspect.
	 */
	public static final int MANUAL_IMAGE_HEIGHT = 1920;		// = MANUAL_IMAGE_WIDTH / MANUAL_IMAGE_ASPECT
	
	/**
	 * The message is a String.format pattern filled from args, so log("v=%d", 5) passes "v=5". A
	 * pattern that does not match args throws before AL.d is reached.
	 */
	public static void log(String message, Object... args) {
    	AL.d("Twion", String.format(message, args));
	}
	
	/**
	 * Calls ServiceDatabaseHelper.getInstance on every call instead of storing the helper in this
	 * class.
	 */
	public static ServiceDatabaseHelper getDb(Context ctx) {
		return ServiceDatabaseHelper.getInstance(ctx);
	}
    
}
