package de.synevia.twion_m24.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.synevia.twion_m24.R;

/**
 * Handler for autoconnect-table, which is used to store all known wheelpairs
 */
public class WheelpairDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The column order here matches ALL_COLUMNS and the INDEX_ constants. The string ends at
	 * "values ", so a value list in that same order must be appended.
	 */
	public static final String INSERT_ROW = "insert into autoconnectAddresses(name, leftAddress,leftCode, rightAddress,rightCode,pin,leftWheelName,rightWheelName) values ";
	public static final String UPDATE_ROW = "update autoconnectAddresses set ";
	public static final String REMOVE_ROW = "delete from ";
	public static final String TABLE_ADDRESSES = "autoconnectAddresses";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LEFT_ADDRESS = "leftAddress";
	public static final String COLUMN_RIGHT_ADDRESS = "rightAddress";
	public static final String COLUMN_LEFT_CODE = "leftCode";
	public static final String COLUMN_RIGHT_CODE = "rightCode";
	public static final String COLUMN_LEFT_NAME = "leftWheelName";
	public static final String COLUMN_RIGHT_NAME = "rightWheelName";

	public static final String COLUMN_PIN = "pin";
	/**
	 * Positions in ALL_COLUMNS. They are valid only for cursors queried with ALL_COLUMNS, so
	 * reordering either list breaks every getter below. The *_SN indexes read the leftCode and
	 * rightCode columns.
	 */
	public static final int INDEX_COLUMN_NAME = 0;
	public static final int INDEX_COLUMN_LEFT_ADDRESS = 1;
	public static final int INDEX_COLUMN_LEFT_SN = 2;
	public static final int INDEX_COLUMN_RIGHT_ADDRESS = 3;
	public static final int INDEX_COLUMN_RIGHT_SN = 4;
	public static final int INDEX_COLUMN_PIN = 5;
	public static final int INDEX_COLUMN_LEFT_NAME = 6;
	public static final int INDEX_COLUMN_RIGHT_NAME = 7;
	public static final String[] ALL_COLUMNS = { COLUMN_NAME,
			COLUMN_LEFT_ADDRESS, COLUMN_LEFT_CODE, COLUMN_RIGHT_ADDRESS,
			COLUMN_RIGHT_CODE, COLUMN_PIN, COLUMN_LEFT_NAME, COLUMN_RIGHT_NAME };

	private Context mContext;

	public WheelpairDatabaseHelper(Context context) {
		// The database name and version come from string resources. The version goes through
		// Integer.parseInt, so a non-numeric resource throws NumberFormatException here. Raising
		// the version runs onUpgrade on existing installs.
		super(context, context.getResources().getString(R.string.auto_connect_db_name),
				null, Integer.parseInt(context.getResources().getString(R.string.autoconnect_db_version)));
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// the table structure is taken from a string array resource
		for (String sql : mContext.getResources().getStringArray(R.array.auto_connect_db_structure)) {
			// Each array element is run as one statement, in array order, so a table must be
			// created before any statement that refers to it.
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the upgrade from 1 to 2 changes the schema. An upgrade from 1 to 3, or from any
		// other old version, leaves the table unchanged.
		switch (oldVersion) {
		case 1:
			if (newVersion == 2) {
				// SQLite only allows adding a NOT NULL column if it has a non-null default.
				// Existing rows get 'M24_BlueModule' for both wheel names.
				db.execSQL("ALTER TABLE autoconnectAddresses ADD COLUMN leftWheelName VARCHAR(20) NOT NULL DEFAULT 'M24_BlueModule'");
				db.execSQL("ALTER TABLE autoconnectAddresses ADD COLUMN rightWheelName VARCHAR(20) NOT NULL DEFAULT 'M24_BlueModule'");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static method used to extract all entry names
	 * 
	 * @param context
	 *            current activity
	 * @return all entries in the database
	 */
	public static CharSequence[] getAllEntryNames(Context context) {
		// Every static getter opens its own helper and database, and closes both before returning.
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = autoconnectAddresses.query(TABLE_ADDRESSES,
				ALL_COLUMNS, null, null, null, null, null);
		// On an empty table, moveToFirst returns false and isAfterLast is already true, so the
		// result is a zero-length array.
		addresses.moveToFirst();

		// The array is sized from getCount, and the loop visits each row once, so every slot gets
		// filled.
		CharSequence[] charList = new CharSequence[addresses.getCount()];
		int i = 0;
		while (!addresses.isAfterLast()) {
			charList[i++] = addresses.getString(INDEX_COLUMN_NAME);
			addresses.moveToNext();
		}
		autoconnectAddresses.close();
		addresses.close();
		return charList;

	}

	/**
	 * Static Method used to extract the name of the left wheel in the given wheelpair
	 * 
	 * @param context
	 *            current activity
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return the name of the left wheel, if the given wheelpair is unknown: an empty String
	 *         ""
	 */
	public static String getLeftName(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String leftName = "";
		// An unknown name returns "" rather than null. If several rows share the name, only the
		// first row is read.
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return leftName;
		}
		addresses.moveToFirst();
		leftName = addresses.getString(INDEX_COLUMN_LEFT_NAME);
		autoconnectAddresses.close();
		addresses.close();
		return leftName;
	}

	/**
	 * Returns the name of the right wheel in the given wheelpair, or "" if the wheelpair is
	 * unknown.
	 */
	public static String getRightName(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String rightName = "";
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return rightName;
		}
		addresses.moveToFirst();
		rightName = addresses.getString(INDEX_COLUMN_RIGHT_NAME);
		autoconnectAddresses.close();
		addresses.close();
		return rightName;
	}

	/**
	 * Static Method used to extract the MAC-address of the left wheel in the given wheelpair
	 * 
	 * @param context
	 *            current activity
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return the MAC-address of the left wheel, if the given wheelpair is unknown: an empty String
	 *         ""
	 */
	public static String getLeftAddress(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String leftAddress = "";
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return leftAddress;
		}
		addresses.moveToFirst();
		leftAddress = addresses.getString(INDEX_COLUMN_LEFT_ADDRESS);
		autoconnectAddresses.close();
		addresses.close();
		return leftAddress;
	}

	/**
	 * Static Method used to extract the MAC-address of the right wheel in the given wheelpair
	 * 
	 * @param context
	 *            current activity
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return the MAC-address of the right wheel, if the given wheelpair is unknown: an empty String
	 *         ""
	 */
	public static String getRightAddress(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getWritableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String rightAddress = "";
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return rightAddress;
		}
		addresses.moveToFirst();
		rightAddress = addresses.getString(INDEX_COLUMN_RIGHT_ADDRESS);
		autoconnectAddresses.close();
		addresses.close();
		return rightAddress;
	}

	/**
	 * Static Method used to extract the serial code of the left wheel in the given wheelpair
	 * 
	 * @param context
	 *            current activity
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return the serial code of the left wheel, if the given wheelpair is unknown: an empty String
	 *         ""
	 */
	public static String getLeftSN(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String leftCode = "";
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return leftCode;
		}
		addresses.moveToFirst();
		leftCode = addresses.getString(INDEX_COLUMN_LEFT_SN);
		autoconnectAddresses.close();
		addresses.close();
		return leftCode;
	}

	/**
	 * Static Method used to extract the serial code of the right wheel in the given wheelpair
	 * 
	 * @param context
	 *            current activity
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return the serial code of the right wheel, if the given wheelpair is unknown: an empty String
	 *         ""
	 */
	public static String getRightSN(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String rightCode = "";
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return rightCode;
		}
		addresses.moveToFirst();
		rightCode = addresses.getString(INDEX_COLUMN_RIGHT_SN);
		autoconnectAddresses.close();
		addresses.close();
		return rightCode;
	}

	/**
	 * Static Method used to extract the PIN associated to a given wheelpair
	 * 
	 * @param context
	 *            current activity
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return the PIN of the desired wheelpair, if the given wheelpair is unknown: an empty String
	 *         ""
	 */
	public static String getPIN(Context context, String entryName) {
		WheelpairDatabaseHelper db = new WheelpairDatabaseHelper(context);
		SQLiteDatabase autoconnectAddresses = db.getReadableDatabase();
		Cursor addresses = getRowByEntryName(autoconnectAddresses, entryName);
		String pin = "";
		if (addresses.getCount() == 0) {
			autoconnectAddresses.close();
			addresses.close();
			return pin;
		}
		addresses.moveToFirst();
		pin = addresses.getString(INDEX_COLUMN_PIN);
		autoconnectAddresses.close();
		addresses.close();
		return pin;
	}

	/**
	 * Method used to extract an entry from the database given its name
	 * 
	 * @param db
	 *            instance of the database
	 * @param entryName
	 *            name of the desired wheelpair
	 * @return Cursor containing the desired wheelpair, if the given wheelpair is unknown: an empty
	 *         Cursor
	 */
	private static Cursor getRowByEntryName(SQLiteDatabase db, String entryName) {
		// The name is bound as an argument, not concatenated into the SQL. A null entryName
		// becomes the string "null", so it matches a row literally named "null" instead of
		// throwing.
		return db.query(TABLE_ADDRESSES, ALL_COLUMNS, COLUMN_NAME + "=?",
				new String[] { String.valueOf(entryName) }, null, null, null);
	}
}
