package de.synevia.twion_m24.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;

import java.util.ArrayList;

public class GpsTracksDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The name of the table which stores the data of the tracks 
	 */
	public static final String TABLE_TRACKS = "tracks";
	/**
	 * The name of the table which stores the data of the locations
	 */
	public static final String TABLE_LOCATIONS = "locations";
	/**
	 * The single connection opened in the constructor; CompleteTrack also queries through it.
	 */
	private SQLiteDatabase mDBConnection;
	private Context mContext;
	/**
	 * Table column indices of tracks and locations
	 */
	public static final int INDEX_TRACKS_COLUMN_ID = 0;
	/**
	 * Indices are positions in TRACKS_ALL_COLUMNS and LOCATIONS_ALL_COLUMNS; reordering either
	 * array requires updating these.
	 */
	public static final int INDEX_TRACKS_COLUMN_START_TIME = 1;
	public static final int INDEX_TRACKS_COLUMN_NAME = 2;
	public static final int INDEX_TRACKS_COLUMN_DISTANCE = 3;
	public static final int INDEX_TRACKS_COLUMN_TIME = 4;
	public static final int INDEX_TRACKS_COLUMN_CEG = 5;
	public static final int INDEX_TRACKS_COLUMN_MAXSPEED = 6;
	public static final int INDEX_TRACKS_COLUMN_CALORIES = 7;
	public static final int INDEX_LOCATIONS_COLUMN_TRACKID = 0;
	public static final int INDEX_LOCATIONS_COLUMN_ID = 1;
	public static final int INDEX_LOCATIONS_COLUMN_LONGITUDE = 2;
	public static final int INDEX_LOCATIONS_COLUMN_LATITUDE = 3;
	public static final int INDEX_LOCATIONS_COLUMN_TSTAMP = 4;
	public static final int INDEX_LOCATIONS_COLUMN_SPEED = 5;
	public static final int INDEX_LOCATIONS_COLUMN_ACCURACY = 6;
	public static final int INDEX_LOCATIONS_COLUMN_ALTITUDE = 7;
	/**
	 * Name of single columns in the table TRACKS
	 */
	public static final String NAME_TRACK_ID = "track_id";
	public static final String NAME_TRACKS_CALORIES = "calories";
	public static final String NAME_TRACKS_MAXSPEED = "maxspeed";
	public static final String NAME_TRACKS_CEG = "ceg";
	public static final String NAME_TRACKS_TIME = "time";
	public static final String NAME_TRACKS_DISTANCE = "dist";
	public static final String NAME_TRACKS_NAME = "name";
	public static final String NAME_TRACKS_START_TIME = "starttime";
	/**
	 * Name of single columns in the table LOCATIONS
	 */
	public static final String NAME_LOCATIONS_ACCURACY = "accuracy";
	public static final String NAME_LOCATIONS_SPEED = "speed";
	public static final String NAME_LOCATIONS_TSTAMP = "tStamp";
	public static final String NAME_LOCATIONS_LATITUDE = "latitude";
	public static final String NAME_LOCATIONS_LONGITUDE = "longitude";
	public static final String NAME_LOCATIONS_ALTITUDE = "altitude";
	/**
	 * A special column name
	 */
	public static final String NAME_LOCATIONS_ID = "id";
	public static final String NAME_LOCATIONS_TRACKID = "track_id";
	/**
	 * Array of all columns in table TRACKS
	 */
	public static final String[] TRACKS_ALL_COLUMNS = { NAME_TRACK_ID, NAME_TRACKS_START_TIME, NAME_TRACKS_NAME, NAME_TRACKS_DISTANCE, NAME_TRACKS_TIME, NAME_TRACKS_CEG, NAME_TRACKS_MAXSPEED, NAME_TRACKS_CALORIES };
	/**
	 * Array of all columns in table LOCATIONS
	 */
	public static final String[] LOCATIONS_ALL_COLUMNS = { NAME_LOCATIONS_TRACKID, NAME_LOCATIONS_ID, NAME_LOCATIONS_LONGITUDE, NAME_LOCATIONS_LATITUDE, NAME_LOCATIONS_TSTAMP, NAME_LOCATIONS_SPEED, NAME_LOCATIONS_ACCURACY, NAME_LOCATIONS_ALTITUDE };

	/**
	 * 
	 * @param context
	 *            Context in which the SQLiteOpenHelper is created
	 */
	public GpsTracksDatabaseHelper(Context context) {
		// Database name and version come from string resources; the version string must parse as
		// an integer, or construction throws NumberFormatException.
		super(context, context.getResources().getString(R.string.gpstracks_db_name), null, Integer.parseInt(context.getResources().getString(R.string.gpstracks_db_version)));
		mContext = context;
		// Opening here runs onCreate on first use, which reads resources through mContext, so
		// mContext must be set before this line.
		mDBConnection = getWritableDatabase();
		// SQLite enforces foreign keys only when enabled on each connection, so this runs right
		// after the single connection is opened.
		mDBConnection.execSQL("PRAGMA foreign_keys = ON");
	}

	/**
	 * Reads the database structure from the SQL statements defined in the string array resource
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Statements run in array order, so a table referenced by another must be created earlier
		// in the array.
		String[] sqlStatements = mContext.getResources().getStringArray(R.array.gpstracks_db_structure);
		for (String sqlString : sqlStatements) {
			db.execSQL(sqlString);
		}
	}

	/**
	 * Not needed yet
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Closes the connection to the database
	 */
	public void closeDatabaseConnection() {
		// Any later call that uses the connection throws NullPointerException.
		mDBConnection.close();
		mDBConnection = null;
	}

	/**
	 * Gets an array of all the track names
	 * 
	 * @return array of track names (inverse ordered to $startTime)
	 */
	public String[] getTrackNames() {
		String[] columns = { NAME_TRACKS_NAME };
		// All getTrack* arrays sort by starttime descending, so one index refers to the same track
		// across them while no track is added or removed in between.
		Cursor cursor = mDBConnection.query(TABLE_TRACKS, columns, null, null, null, null, NAME_TRACKS_START_TIME + " desc");
		String[] erg = new String[cursor.getCount()];
		// On an empty result moveToFirst fails and isAfterLast is already true, so an empty array
		// is returned.
		cursor.moveToFirst();
		int i = 0;
		
		while (! cursor.isAfterLast()) {
			erg[i++] = cursor.getString(0); 
			cursor.moveToNext();
		}
		cursor.close();
		return erg;
	}

	public long[] getTrackDistances() {
		String[] columns = { NAME_TRACKS_DISTANCE };
		Cursor cursor = mDBConnection.query(TABLE_TRACKS, columns, null, null, null, null, NAME_TRACKS_START_TIME + " desc");
		long[] erg = new long[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		
		while (! cursor.isAfterLast()) {
			erg[i++] = cursor.getLong(0); 
			cursor.moveToNext();
		}
		cursor.close();
		return erg;
	}

	public int[] getTrackIds() {
		String[] columns = { NAME_TRACK_ID };
		Cursor cursor = mDBConnection.query(TABLE_TRACKS, columns, null, null, null, null, NAME_TRACKS_START_TIME + " desc");
		int[] erg = new int[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		
		while (! cursor.isAfterLast()) {
			erg[i++] = cursor.getInt(0); 
			cursor.moveToNext();
		}
		cursor.close();
		return erg;
	}

	public long[] getTrackStartTimes() {
		String[] columns = { NAME_TRACKS_START_TIME };
		Cursor cursor = mDBConnection.query(TABLE_TRACKS, columns, null, null, null, null, NAME_TRACKS_START_TIME + " desc");
		long[] erg = new long[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		
		while (! cursor.isAfterLast()) {
			erg[i++] = cursor.getLong(0); 
			cursor.moveToNext();
		}
		cursor.close();
		return erg;
	}

	public long[] getTrackTimes() {
		String[] columns = { NAME_TRACKS_TIME };
		Cursor cursor = mDBConnection.query(TABLE_TRACKS, columns, null, null, null, null, NAME_TRACKS_START_TIME + " desc");
		long[] erg = new long[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		
		while (! cursor.isAfterLast()) {
			erg[i++] = cursor.getLong(0); 
			cursor.moveToNext();
		}
		cursor.close();
		return erg;
	}

	public double[] getTrackCalories() {
		String[] columns = { NAME_TRACKS_CALORIES };
		Cursor cursor = mDBConnection.query(TABLE_TRACKS, columns, null, null, null, null, NAME_TRACKS_START_TIME + " desc");
		double[] erg = new double[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		
		while (! cursor.isAfterLast()) {
			erg[i++] = cursor.getDouble(0); 
			cursor.moveToNext();
		}
		cursor.close();
		return erg;
	}

	/**
	 * Inserts a new track into the database
	 * @param name The name of the track
	 * @param startTime The starttime as a timestamp from the system clock
	 * @return The trackID of the new track or -1 if there was an error.
	 */
	public long insertNewTrack(String name, long startTime) {
		ContentValues cv = new ContentValues();
		cv.put(NAME_TRACKS_NAME, name);
		cv.put(NAME_TRACKS_START_TIME, startTime);
		// Only name and start time are set here; distance, time and the other values come later
		// through updateTrackParameters.
		return mDBConnection.insert(TABLE_TRACKS, null, cv);
	}

	/**
	 * Inserts a new location inside a track into the database.<br>
	 * 
	 * @param trackID The track ID to which the new location should be attached
	 * @param location The new location info
	 * @return The locationID or -1 if there was an error.
	 */
	public long insertNewLocation(long trackID, Location location) {
		// Capacity matches the seven values put below.
		ContentValues cv = new ContentValues(7);
		cv.put(NAME_LOCATIONS_TRACKID, trackID);
		cv.put(NAME_LOCATIONS_ACCURACY, location.getAccuracy());
		cv.put(NAME_LOCATIONS_ALTITUDE, location.getAltitude());
		cv.put(NAME_LOCATIONS_LATITUDE, location.getLatitude());
		cv.put(NAME_LOCATIONS_LONGITUDE, location.getLongitude());
		cv.put(NAME_LOCATIONS_SPEED, location.getSpeed());
		// Fix time in milliseconds since the epoch, as reported by Location.
		cv.put(NAME_LOCATIONS_TSTAMP, location.getTime());
		return mDBConnection.insert(TABLE_LOCATIONS, null, cv);
	}

	/**
	 * Just print the tracks with theire names into the log - on error level
	 */
	public void printTableTracksToLog() {
		Cursor c = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, null, null, null, null, null);
		AL.e("---", "------------------------------");
		AL.e("ID ", "            NAME              ");
		AL.e("---", "------------------------------");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AL.e(""+c.getString(INDEX_TRACKS_COLUMN_ID),""+c.getString(INDEX_TRACKS_COLUMN_NAME));
			c.moveToNext();
		}
		c.close();
	}

	/**
	 *  Just print the locations into the log - on error level
	 */
	public void printTableLocationsToLog() {
		Cursor c = mDBConnection.query(TABLE_LOCATIONS, LOCATIONS_ALL_COLUMNS, null, null, null, null, null);
		AL.e("---", "------------+------------------+------------------+------------+---------+-----------+-----------");
		AL.e("ID ", "  TRACK_ID  +    LONGITUDE     +    LATITUDE      +   TStamp   +  speed  +  accuracy +  altitude ");
		AL.e("---", "------------+------------------+------------------+------------+---------+-----------+-----------");
		c.moveToFirst();
		while (!c.isAfterLast()) {
			// The location id is the tag; the other columns follow in LOCATIONS_ALL_COLUMNS order.
			AL.e(""+c.getString(INDEX_LOCATIONS_COLUMN_ID), 
					c.getString(INDEX_LOCATIONS_COLUMN_TRACKID) + "\t+" + 
					c.getString(INDEX_LOCATIONS_COLUMN_LONGITUDE) + "\t+" + 
					c.getString(INDEX_LOCATIONS_COLUMN_LATITUDE) + "\t+" +  
					c.getString(INDEX_LOCATIONS_COLUMN_TSTAMP) + "\t+" + 
					c.getString(INDEX_LOCATIONS_COLUMN_SPEED) + "\t+" + 
					c.getString(INDEX_LOCATIONS_COLUMN_ACCURACY) + "\t+" + 
					c.getString(INDEX_LOCATIONS_COLUMN_ALTITUDE) + "\t+");
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Deletes tracks from database.
	 * 
	 * @param tracks Track names which should be deleted
	 */
	public void delTracks(ArrayList<String> tracks) {
		for (String trackname:tracks) {
			delTrack(trackname);
		}
	}

	/**
	 * Delete a single track by its name
	 * 
	 * @param trackname Track name which should be deleted
	 */
	public void delTrack(String trackname) {
		// An unknown name yields -1, which is passed on to the deletes unchanged.
		long trackid = getIDbyName(trackname);
		delAllEntriesByTrackID(trackid);
	}

	/**
	 * Deletes all entries in the database which are related to a spezific track
	 * @param trackid Track id of the track which should be deleted
	 */
	public void delAllEntriesByTrackID(long trackid) {
		String[] del = { "" + trackid };
		String whereLocations = NAME_TRACK_ID + "= ?";
		String whereTracks = NAME_TRACK_ID + "= ?";
		// Locations are removed before their track, so with foreign keys enabled the track row is
		// no longer referenced when it is deleted.
		mDBConnection.delete(TABLE_LOCATIONS, whereLocations, del);
		mDBConnection.delete(TABLE_TRACKS, whereTracks, del);
	}

	/**
	 * Checks if a single track already exists in the database via its name
	 * 
	 * @param trackname Track name which should be checked if it exists or not
	 * @return True if track already exists
	 */
	public boolean isTrackNameAlreadyExisting(String trackname) {
		String selection = NAME_TRACKS_NAME + "= ?";
		String[] selectionArgs = { trackname };
		Cursor c = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, selection, selectionArgs, null, null, null);
		// Any number of matches counts as existing; several tracks may share a name.
		if (c.getCount() >= 1) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}

	/**
	 * Changes a track name to a new name
	 * 
	 * @param trackid Track id of the track to be modified
	 * @param name New name of the track
	 */
	public void updateTrackName(long trackid, String name) {
		ContentValues cv = new ContentValues();
		cv.put(NAME_TRACKS_NAME, name);
		String where = NAME_TRACK_ID + " = ?";
		String[] whereArgs = { "" + trackid };
		mDBConnection.update(TABLE_TRACKS, cv, where, whereArgs);
	}

	/**
	 * Updates the calculated properties of a track
	 * 
	 * @param trackid Track ID of the track to be modified
	 * @param dist Distance
	 * @param time Time
	 * @param ceg Ceg value
	 * @param vmax Max speed
	 * @param calories Calories burned
	 */
	public void updateTrackParameters(long trackid, double dist, double time, double ceg, double vmax, double calories) {
		ContentValues cv = new ContentValues();
		cv.put(NAME_TRACKS_DISTANCE, dist);
		cv.put(NAME_TRACKS_TIME, time);
		cv.put(NAME_TRACKS_CEG, ceg);
		cv.put(NAME_TRACKS_MAXSPEED, vmax);
		cv.put(NAME_TRACKS_CALORIES, calories);
		String where = NAME_TRACK_ID + " = ?";
		String[] whereArgs = { "" + trackid };
		mDBConnection.update(TABLE_TRACKS, cv, where, whereArgs);
	}

	/**
	 * Looks in the database for the track ID related to a spezific track name
	 * 
	 * @param name Name of the track
	 * @return Track ID or -1 if there is no track for this name
	 */
	public long getIDbyName(String name) {
		String selection = NAME_TRACKS_NAME + "= ?";
		String[] selectionArgs = { name };
		// If several tracks share the name, the id of the first row returned is used.
		Cursor c = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, selection, selectionArgs, null, null, null);
		c.moveToFirst();
		long id = -1;
		if (c.getCount() >= 1) {
			id = c.getLong(INDEX_TRACKS_COLUMN_ID);
			c.close();
		} else {
			c.close();
		}
		return id;
	}

	/**
	 * Looks in the database for the Geo coordinates belonging to a spezific track
	 * 
	 * @param name Track name for which a list of all GPS points should be created
	 * @return List of GeoPoint objects
	 */
	public ArrayList<GeoPoint> getGeoPoints(String name) {
		long id = getIDbyName(name);
		return getGeoPoints(id);
	}
	
	/**
	 * Looks in the database for the Geo coordinates belonging to a spezific track
	 * 
	 * @param name Track name for which a list of all GPS points should be created
	 * @return CompleteTrack object
	 */
	public CompleteTrack getCompleteTrack(String name) {
		long id = getIDbyName(name);
		return new CompleteTrack(getTrackLocations(id), id);
	}
	
	/**
	 * Looks in the database for the Geo coordinates belonging to a spezific track
	 * 
	 * @param id the trackID of the track
	 * @return CompleteTrack object
	 */
	public CompleteTrack getCompleteTrack(int id) {
		// The int id is widened to long for the location query and the constructor.
		return new CompleteTrack(getTrackLocations(id), id);
	}
	
	/**
	 * A Complete track. Contains a list of location and additional properties of the track.
	 */
	public class CompleteTrack {
		/**
		 * List of Locations inside a track. The Location object also holds the lat/lng 
		 */
		ArrayList<Location> locations = new ArrayList<Location>();
		
		/*
		 * Calculated properties of the track:
		 */
		private double time;
		private double maxspeed;
		private double ceg;
		private double dist;
		private int calories;
		
		/**
		 * Values are read from the tracks row for id through the INDEX_TRACKS constants, which
		 * must stay aligned with TRACKS_ALL_COLUMNS. Without such a row they stay 0.
		 */
		public CompleteTrack(ArrayList<Location> myLocations, long id) {
			this.locations = myLocations;
			
			// extract calculated properties
			String selection = NAME_TRACK_ID + "= ?";
			String[] selectionArgs = { "" + id };
			Cursor c = mDBConnection.query(TABLE_TRACKS, TRACKS_ALL_COLUMNS, selection, selectionArgs, null, null, null);
			if (c.moveToFirst()) {
			time = c.getDouble(INDEX_TRACKS_COLUMN_TIME);
			maxspeed = c.getDouble(INDEX_TRACKS_COLUMN_MAXSPEED);
			ceg = c.getDouble(INDEX_TRACKS_COLUMN_CEG);
			dist = c.getDouble(INDEX_TRACKS_COLUMN_DISTANCE);
			// Calories are truncated toward zero, e.g. 123.9 becomes 123.
			calories =  (int) c.getDouble(INDEX_TRACKS_COLUMN_CALORIES);
			}
			c.close();
		}
		
		/** 
		 * @return the dist
		 */
		public double getDist() {
			return dist;
		}
		/** 
		 * @return the time
		 */
		public double getTime() {
			return time;
		}
		
		/** 
		 * @return the ceg value
		 */
		public double getCeg() {
			return ceg;
		}
		
		/** 
		 * @return the max speed
		 */
		public double getMaxSpeed() {
			return maxspeed;
		}
		
		/** 
		 * @return the calories
		 */
		public int getCalories() {
			return calories;
		}
		
		/**
		 * @return list of Locations
		 */
		public ArrayList<Location> getLocations() {
			return locations;
		}
	}
	
	/**
	 * Looks in the database for the locations of a track and returns them as GeoPoints
	 * 
	 * @param id Track id of the wanted track
	 * @return List of GeoPoint objects, empty if the id is -1
	 */
	public ArrayList<GeoPoint> getGeoPoints(long id) {
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		// -1 is the not-found value of getIDbyName; no query runs for it.
		if (id != -1) {
			String selection = NAME_TRACK_ID + "= ?";
			String[] selectionArgs = { "" + id };
			Cursor c = mDBConnection.query(TABLE_LOCATIONS, LOCATIONS_ALL_COLUMNS, selection, selectionArgs, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Latitude is passed first, though the column array lists longitude first; the
				// index constants keep them apart.
				geoPoints.add(GeoPointConversion.locationToGeoPoint(c.getDouble(INDEX_LOCATIONS_COLUMN_LATITUDE), c.getDouble(INDEX_LOCATIONS_COLUMN_LONGITUDE)));
				c.moveToNext();
			}
			c.close();
			return geoPoints;
		} else {
			return geoPoints;
		}
	}
	
	/**
	 * Looks in the database for the locations of a track
	 * 
	 * @param id Track id of the wanted track
	 * @return List of Location objects with lat/lng, altitude and speed, empty if the id is -1
	 */
	public ArrayList<Location> getTrackLocations(long id) {
		ArrayList<Location> locations = new ArrayList<Location>();
		if (id != -1) {
			String selection = NAME_TRACK_ID + "= ?";
			String[] selectionArgs = { "" + id };
			Cursor c = mDBConnection.query(TABLE_LOCATIONS, LOCATIONS_ALL_COLUMNS, selection, selectionArgs, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Rebuilt locations carry only position, altitude and speed; stored time and
				// accuracy are not copied.
				Location tmpLocation = new Location("TrackProvider");
				tmpLocation.setLatitude(c.getDouble(INDEX_LOCATIONS_COLUMN_LATITUDE));
				tmpLocation.setLongitude(c.getDouble(INDEX_LOCATIONS_COLUMN_LONGITUDE));
				tmpLocation.setAltitude(c.getDouble(INDEX_LOCATIONS_COLUMN_ALTITUDE));
				tmpLocation.setSpeed(c.getFloat(INDEX_LOCATIONS_COLUMN_SPEED));
				locations.add(tmpLocation);
				c.moveToNext();
			}
			c.close();
			return locations;
		} else {
			return locations;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mDBConnection.close();
		mDBConnection = null;
	}

}
