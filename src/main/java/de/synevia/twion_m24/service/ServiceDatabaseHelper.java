package de.synevia.twion_m24.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ships a prebuilt SQLite file in assets and copies it into the app's database directory under
 * DB_NAME.
 */
public class ServiceDatabaseHelper extends SQLiteOpenHelper {
	public static final String TABLE_VENDORS = "vendors";
	private static ServiceDatabaseHelper mInstance;
	private static final String DB_NAME = "TwionVendors.sqlite";
	/**
	 * Static, and set by each constructor to the folder that SQLiteOpenHelper opens for that context.
	 */
	private static String DB_PATH = "";
	private Context mContext;

	private static final int VERSION = 1;
	
	public ServiceDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		mContext = context;
		DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";
		try {
			// Runs on every construction, overwriting any file already at the database path.
			copyDatabase();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first call constructs the helper; later calls ignore their context argument.
	 */
	public static ServiceDatabaseHelper getInstance(final Context context) {
		if (mInstance == null) {
			mInstance = new ServiceDatabaseHelper(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			createDatabaseIfNecessary();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Copies only when the file cannot be opened read-only.
	 */
	public void createDatabaseIfNecessary() throws IOException {
		boolean dbExist = databaseExists();
		if (!dbExist) {
			copyDatabase();
		}
	}

	/**
	 * copy data base from assets into database directory
	 * @throws IOException
	 */
	private void copyDatabase() throws IOException {
		//Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(DB_NAME);

		File f = new File(DB_PATH);

		f.mkdirs();

		//Open the empty db as the output stream
		String outFileName = getDatabasePath();

		OutputStream myOutput = new FileOutputStream(outFileName);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read() returns -1 at end of stream; the loop also stops on a zero-length read.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}

		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}


	private boolean databaseExists() {
		SQLiteDatabase db = null;

		try{
			String myPath = getDatabasePath();
			// Throws when the file is missing or unreadable. The exception is caught, db stays
			// null, and the method returns false.
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			if (db == null) {
				//database does't exist yet.
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (db != null) {
				db.close();
			}
		}
		return (db == null ? false : true);
	}
	
	private String getDatabasePath() {
		return DB_PATH + DB_NAME;
	}
}
