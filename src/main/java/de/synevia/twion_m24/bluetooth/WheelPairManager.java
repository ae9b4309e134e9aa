package de.synevia.twion_m24.bluetooth;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.synevia.log.AL;

/**
 * Copies the pairing data out of an Intent and stores it in the autoconnectAddresses table, keyed
 * by name.
 */
public class WheelPairManager {

	/** The tag to use for logging */
	private static final String TAG = "AutoConnectManager";
	/** Our context */
	private Context mContext;
	/** The database connection */
	private SQLiteDatabase mDBConnection;
	
	protected String mName;	
	protected String mLeftAddressFromOtherActivity;
	protected String mRightAddressFromOtherActivity;
	/** The serial number of the left wheel */
	protected String mLeftSNFromOtherActivity;
	/** The serial number of the right wheel */
	protected String mRightSNfromOtherActivity;
	/** The pin of the left and right wheel */
	protected String mPIN;
	/** The name of the left wheel*/
	protected String mLeftName;
	/** The name of the right wheel*/
	protected String mRightName;

	/** Request code for the address request */
	private static final int REQUEST_ADDRESS = 1;

	/** Constants that indicate the keys of the extras bundle */
	public static final String EXTRA_KEY_NAME = "name";
	public static final String EXTRA_KEY_LEFT_ADDRESS = "left_address";
	public static final String EXTRA_KEY_LEFT_NAME = "left_name";
	public static final String EXTRA_KEY_LEFT_SN = "left_sn";
	public static final String EXTRA_KEY_PIN = "pin";
	public static final String EXTRA_KEY_RIGHT_ADDRESS = "right_address";
	public static final String EXTRA_KEY_RIGHT_NAME = "right_name";
	public static final String EXTRA_KEY_RIGHT_SN = "right_sn";

    /** Constructor */
    public WheelPairManager(Context context, Intent data) {
		mContext = context;
    	// Runs before the extras are read. It opens and then closes the database, so no connection
    	// is left open after construction.
    	setUpDatabase();
    	// If data is null, the exception is logged and every field stays null.
    	try {
    		mName = data.getStringExtra(EXTRA_KEY_NAME);
    		mLeftAddressFromOtherActivity = data.getStringExtra(EXTRA_KEY_LEFT_ADDRESS);
    		mLeftSNFromOtherActivity = data.getStringExtra(EXTRA_KEY_LEFT_SN);
    		mRightAddressFromOtherActivity = data.getStringExtra(EXTRA_KEY_RIGHT_ADDRESS);
    		mRightSNfromOtherActivity = data.getStringExtra(EXTRA_KEY_RIGHT_SN);
    		mPIN = data.getStringExtra(EXTRA_KEY_PIN);
    		mLeftName = data.getStringExtra(EXTRA_KEY_LEFT_NAME);
    		mRightName = data.getStringExtra( EXTRA_KEY_RIGHT_NAME);
    	}
    	catch(NullPointerException e) {
    		AL.e(TAG, e.getMessage());
    	}
    	if (mLeftAddressFromOtherActivity != null) {}
    }
    
    /** Set up the handling of the database with the adapter */
	private synchronized void setUpDatabase() {
		openDBConnection();
		addCompleteDatabaseToSpinnerAdapter();
	}
	
	/** Opens the connection to the database */
	private void openDBConnection() {
		// Each database operation calls this, and it replaces any connection still open. A method
		// that calls another opener ends up working on the newer connection.
		if (mDBConnection != null && mDBConnection.isOpen()) mDBConnection.close();
		WheelpairDatabaseHelper database = new WheelpairDatabaseHelper(mContext);
		mDBConnection = database.getWritableDatabase();
	}
	
	/**
	 * Adds the complete current database to the spinner adapter. 
	 */
	private synchronized void addCompleteDatabaseToSpinnerAdapter() {
		Cursor cursor = null;
		cursor = mDBConnection.query("autoconnectAddresses", WheelpairDatabaseHelper.ALL_COLUMNS, null, null, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				cursor.moveToNext();
			}
		}
		mDBConnection.close();
		cursor.close();
	}
	
	/** Queries all columns of the address table with the given selection */
	private synchronized Cursor tableAddressQueryAllColumnsSelect(String selection, String[] selectionArgs) {
		// Reopens the connection, closing the one the caller may have opened. The caller must
		// close the returned cursor.
		openDBConnection();
		return mDBConnection.query("autoconnectAddresses", WheelpairDatabaseHelper.ALL_COLUMNS, selection, selectionArgs, null, null, null);
	}
	
	
	 /** Removes all the entries contained on the database */
	private synchronized void removeAllEntriesFromDatabase() {
		openDBConnection();
		// Removes every row, not only the current name.
		mDBConnection.execSQL("delete from autoconnectAddresses");
		mDBConnection.close();
	}
	
	/** Write the current entry on the database and ensures there is no other entry with this name on the database. 
	 * Overwrite in case there is one */
	private synchronized void insertUpdateEntry() {
		// This connection is replaced at once by the one opened inside
		// tableAddressQueryAllColumnsSelect. The update or insert below then runs on that
		// replacement.
		openDBConnection();
		ContentValues cv = new ContentValues();
		cv.put("leftAddress", mLeftAddressFromOtherActivity);
		cv.put("rightAddress", mRightAddressFromOtherActivity);
		cv.put("leftCode", mLeftSNFromOtherActivity);
		cv.put("rightCode", mRightSNfromOtherActivity);
		cv.put("pin", mPIN);
		cv.put("leftWheelName", mLeftName);
		cv.put("rightWheelName", mRightName);
		// String.valueOf turns a null name into the text "null", so the lookup never receives
		// null.
		String[] nameArgs = new String[] { String.valueOf(mName) };
		Cursor cursor = tableAddressQueryAllColumnsSelect("name=?", nameArgs);
		// When the name already exists, every row with that name gets the new values and the name
		// column stays as it is. Otherwise a row is inserted and the name is added only then.
		if (cursor.getCount() != 0) {
			mDBConnection.update("autoconnectAddresses", cv, "name=?", nameArgs);
		} else {
			cv.put("name", this.mName);
			mDBConnection.insertOrThrow("autoconnectAddresses", null, cv);
		}
		mDBConnection.close();
		cursor.close();
	}

	/** Removes a given entry on the database */
	public synchronized void removeEntryByName(String name) {
		openDBConnection();
        mDBConnection.execSQL("delete from autoconnectAddresses where name = ?",
        		new Object[] { String.valueOf(name) });
        mDBConnection.close();
    }

	/**
	 * Saves the current entry to the database and returns whether it succeeded.
	 */
	public synchronized boolean save() {	
		// Any exception from the write, a failed insert too, is logged. The caller only sees
		// false, and the connection may then be left open.
		boolean success = false;
		try {
			insertUpdateEntry();
			success = true;
		} catch (Exception e) {
			AL.e("WheelPairManager", "save", e);
		}		
		return success;
	}
}
