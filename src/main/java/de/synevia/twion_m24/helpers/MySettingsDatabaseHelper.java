/*
 * Keeps the app's settings as rows of a name/value table in an SQLite database whose name, version
 * and creation statements all come from app resources. The framework calls onCreate only when the
 * database file is first created. The static readers each build a fresh helper, open a readable
 * connection, query, and close the cursor and connection before returning, so callers never manage
 * connection lifetimes.
 */
package de.synevia.twion_m24.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.synevia.twion_m24.R;

public class MySettingsDatabaseHelper extends SQLiteOpenHelper {
    public final static String TABLE_SETTINGS = "commonSettings";
    public final static String COLUMN_NAME = "name";
    public final static String COLUMN_VALUE = "value";
    /**
     * Column order here must match the INDEX constants below: cursors built from this projection
     * read the name at 0 and the value at 1.
     */
    public final static String[] ALL_COLUMNS = new String[]{COLUMN_NAME, COLUMN_VALUE};
    public final static int INDEX_COLUMN_NAME = 0;
    public final static int INDEX_COLUMN_VALUE = 1;
    public final static String INSERT_ROW = "insert into " + TABLE_SETTINGS + "(" + COLUMN_NAME + ", " + COLUMN_VALUE + ")"
            + " values ";
    public final static String UPDATE_ROW = "update " + TABLE_SETTINGS + " set ";
    public final static String REMOVE_ROW = "delete from ";
    private Context mContext;

    public MySettingsDatabaseHelper(Context context) {
        // The version resource is parsed as an int, so a non-numeric string makes construction
        // throw NumberFormatException.
        super(context, context.getResources().getString(R.string.commonsettings_db_name), null,
                Integer.parseInt(context.getResources().getString(R.string.settings_db_version)));
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each array element is executed as one separate SQL statement in array order, so a
        // statement that depends on another must come after it.
        String[] sqlQuery = mContext.getResources().getStringArray(R.array.commonsettings_db_structure);
        for (String string : sqlQuery)
            sqLiteDatabase.execSQL(string);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


    /**
     * Returns the names of all rows in cursor order, in an array sized by the row count, so an
     * empty table yields an empty array.
     */
    public static CharSequence[] getAllEntryNames(Context context){
        CharSequence[] ret;
        MySettingsDatabaseHelper database = new MySettingsDatabaseHelper(context);
        SQLiteDatabase connection = database.getReadableDatabase();

        Cursor cursor = connection.query(MySettingsDatabaseHelper.TABLE_SETTINGS,
                MySettingsDatabaseHelper.ALL_COLUMNS, null, null, null, null, null);

        cursor.moveToFirst();
        ret = new CharSequence[cursor.getCount()];
        int i =0;
        while (!cursor.isAfterLast())
        {
            ret[i++]=cursor.getString(MySettingsDatabaseHelper.INDEX_COLUMN_NAME);
            cursor.moveToNext();
        }
        cursor.close();
        connection.close();
        return ret;
    }

    /**
     * Reads the value column as an int from the first matching row, or returns -1 when no row has
     * that name; a stored -1 therefore looks the same as a missing entry.
     */
    public static int getValue(Context context, String entryName){
        int ret;
        MySettingsDatabaseHelper database = new MySettingsDatabaseHelper(context);
        SQLiteDatabase connection = database.getReadableDatabase();
        Cursor cursor = getRowByEntryName(connection,entryName);

        if (cursor.getCount() == 0) {
            cursor.close();
            connection.close();
            return -1;
        }

        cursor.moveToFirst();
        ret = cursor.getInt(MySettingsDatabaseHelper.INDEX_COLUMN_VALUE);
        cursor.close();
        connection.close();
        return ret;
    }

    /**
     * Binds the name through the "?" placeholder; String.valueOf turns a null name into the text
     * "null".
     */
    private static Cursor getRowByEntryName(SQLiteDatabase connection, String entryName){
        return connection.query(MySettingsDatabaseHelper.TABLE_SETTINGS,
                MySettingsDatabaseHelper.ALL_COLUMNS, MySettingsDatabaseHelper.COLUMN_NAME+"=?",
                new String[]{String.valueOf(entryName)}, null, null, null);
    }
}
