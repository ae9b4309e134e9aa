/*
 * Holds the app settings in fields and persists them as integer name/value rows in the table from
 * MySettingsDatabaseHelper. The constructor opens one writable connection, reads every row and
 * assigns each known name to its field, or fills defaults when the table is empty. Most setters
 * change the field and write that row at once through insertUpdateEntry. The speed averages,
 * maxima and counters stay in memory until storeSettings, which stores floats as hundredths.
 * getInstance hands out one shared instance, and finalize stores everything and closes the
 * connection.
 */
package de.synevia.twion_m24.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.synevia.twion_m24.R;

import java.io.File;
import java.util.Locale;

public class Settings
{
    /**
     * Drive-mode codes; AUTO is resolved to ECO or SPORT by getDriveMode(int, int).
     */
    public final static int AUTO = 2;
    public final static int ECO = 0;
    public final static int SPORT = 1;

    /**
     * Standby states, stored under the name "standby" and also used as the initial display modes.
     */
    public final static int STANDBY = 2;
    public final static int WAIT_FOR_STANDBY = 1;
    public final static int OPERATIONAL = 0;

    public final static int MI = 1;
    public final static int KM = 0;

    /**
     * Language codes; getLocaleLanguage maps the device locale onto them.
     */
    public final static int GERMAN = 0;
    public final static int ENGLISH = 1;
    public final static int FRENCH = 2;
    public final static int DUTCH = 3;

    public final static int DEFAULT_WEIGHT = 750;

    /**
     * Shared instance created by getInstance on its first call.
     */
    private static Settings mInstance;


    /**
     * Writable connection opened in setUpDatabase and used by every read and write; finalize
     * closes it.
     */
    private SQLiteDatabase mDBConnection;
    private Context mContext;

    private MySettingsDatabaseHelper mHelper;

    public final static long MIN_TIME_BLOCK_OVERWRITE_DRIVE_PARAMS = 5000;
    private int language;

    private int unit;
    private int supportSpeed;

    private int minCapacity;
    private int mode;

    private int silent_total;
    private int silent_personal;
    private int silent_light_charging;
    private int silent_light_driving;
    private int silent_sound_phone;
    private int silent_sound_phone_vib;
    private int silent_sound_power_switch_loudness;
    /**
     * Loudness as it was before the most recent change made through
     * setSilent_sound_power_switch_loudness.
     */
    private int silent_sound_power_switch_loudness_prev;
    private int mDispModeLeft = OPERATIONAL;
    private int mDispModeRight = OPERATIONAL;
    private int mStandByMode = OPERATIONAL;

    /**
     * Kept only in memory: no row is read into or written from these flags.
     */
    private boolean mStandByReachedLW = false;
    private boolean mStandByReachedRW = false;
    private int mUserWeight;
    /**
     * Stored as 0 or 1; setUserWeight sets it to 1.
     */
    private int mWeightAlreadySet = 0;

    private int mAskGPS = 1;
    /**
     * Averages and maxima are persisted as ints in hundredths, so precision beyond two decimals is
     * lost across a restart.
     */
    private float mAvgSpeedLW = 0;
    private float mAvgSpeedRW = 0;
    private int mAvgCounterLW = 0;
    private int mAvgCounterRW = 0;

    private float mMaxSpeedLW = 0;
    private float mMaxSpeedRW = 0;

    /**
     * True when the database file was already present before this object opened it.
     */
    private boolean dbExistedBefore = false;

    public Settings(Context context)
    {
        // With a null context mContext stays null and the next step throws NullPointerException.
        if (context != null)
            mContext = context;
        // Must run before setUpDatabase, because opening a writable database creates the file when
        // it is missing.
        dbExistedBefore = checkIfDbExists(mContext);
        setUpDatabase();
        Cursor cursor = mDBConnection.query(MySettingsDatabaseHelper.TABLE_SETTINGS,
                MySettingsDatabaseHelper.ALL_COLUMNS, null, null, null, null, null);

        // Defaults are only held in memory here; they reach the table when a setter or
        // storeSettings writes them.
        if (cursor.getCount() == 0) // set default values
        {
            language = getLocaleLanguage();

            unit = KM;

            supportSpeed = 6;

            minCapacity = 10;

            mode = AUTO;

            silent_total = 0;
            silent_personal = 0;
            silent_light_charging = 1;
            silent_light_driving = 1;
            silent_sound_phone = 1;
            silent_sound_phone_vib = 1;
            silent_sound_power_switch_loudness = 3;
            // At first start there is no earlier loudness, so the previous value equals the
            // current one.
            silent_sound_power_switch_loudness_prev = silent_sound_power_switch_loudness;

            mDispModeLeft = OPERATIONAL;
            mDispModeRight = OPERATIONAL;
            mStandByMode = OPERATIONAL;

            mUserWeight = DEFAULT_WEIGHT;
            mWeightAlreadySet = 0;

            mAskGPS = 1;
            mAvgSpeedLW = 0;
            mAvgSpeedRW = 0;
            mAvgCounterLW = 0;
            mAvgCounterRW = 0;
            mMaxSpeedLW = 0;
            mMaxSpeedRW = 0;
        }
        else    // set given values
        {
            // Rows whose name matches none of the branches are skipped; a field with no row keeps
            // its initializer, or 0 when it has none.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                String name = cursor.getString(MySettingsDatabaseHelper.INDEX_COLUMN_NAME);
                // Every value is read as an int; the speed entries are scaled back by 0.01, so a
                // stored 1234 becomes 12.34.
                int value = cursor.getInt(MySettingsDatabaseHelper.INDEX_COLUMN_VALUE);

                if (name.equals("language"))
                {
                    // In a freshly created file any rows come from the creation statements, so the
                    // stored language is replaced by the device locale.
                    if (!dbExistedBefore)
                        language = getLocaleLanguage();
                    else
                        language = value;
                }
                else if (name.equals("unit"))
                    unit = value;
                else if (name.equals("supportSpeed"))
                    supportSpeed = value;
                else if (name.equals("minCapacity"))
                    minCapacity = value;
                else if (name.equals("mode"))
                    mode = value;
                else if (name.equals("silent_total"))
                    silent_total = value;
                else if (name.equals("silent_personal"))
                    silent_personal = value;
                else if (name.equals("silent_light_charging"))
                    silent_light_charging = value;
                else if (name.equals("silent_light_driving"))
                    silent_light_driving = value;
                else if (name.equals("silent_sound_phone"))
                    silent_sound_phone = value;
                else if (name.equals("silent_sound_phone_vib"))
                    silent_sound_phone_vib = value;
                else if (name.equals("silent_sound_power_switch_loudness"))
                    silent_sound_power_switch_loudness = value;
                else if (name.equals("silent_sound_power_switch_loudness_prev"))
                    silent_sound_power_switch_loudness_prev = value;
                else if (name.equals("dispModeLeft"))
                    mDispModeLeft = value;
                else if (name.equals("dispModeRight"))
                    mDispModeRight = value;
                else if (name.equals("userWeight"))
                    mUserWeight = value;
                else if (name.equals("weightAlreadySet"))
                    mWeightAlreadySet = value;
                else if (name.equals("standby"))
                    mStandByMode = value;
                else if (name.equals("ask_gps"))
                    mAskGPS = value;
                else if (name.equals("max_speedLW"))
                    mMaxSpeedLW = (float) (value * 0.01);
                else if (name.equals("max_speedRW"))
                    mMaxSpeedRW = (float) (value * 0.01);
                else if (name.equals("avg_speedLW"))
                    mAvgSpeedLW = (float) (value * 0.01);
                else if (name.equals("avg_cntLW"))
                    mAvgCounterLW = value;
                else if (name.equals("avg_speedRW"))
                    mAvgSpeedRW = (float) (value * 0.01);
                else if (name.equals("avg_cntRW"))
                    mAvgCounterRW = value;

                cursor.moveToNext();
            }
        }
        cursor.close();
    }

    public boolean checkIfDbExists(Context context){
        // Looks up the database path under the same resource name the helper opens, so it reflects
        // whether the helper's file is on disk.
        File dbFile = context.getDatabasePath(context.getResources().getString(R.string.commonsettings_db_name));
        return dbFile.exists();
    }


    /**
     * Maps "de" to GERMAN, "fr" to FRENCH and "nl" to DUTCH; every other language code, including
     * an empty one, gives ENGLISH.
     */
    private int getLocaleLanguage()
    {
        int ret;
        String language = Locale.getDefault().getLanguage();
        if (language.equals("de"))
        {
            ret = GERMAN;
        }
        else if (language.equals("fr"))
            ret = FRENCH;
        else if (language.equals("nl"))
            ret = DUTCH;
        else
            ret = ENGLISH;
        return ret;
    }

    public int isWeightAlreadySet()
    {
        return mWeightAlreadySet;
    }

    /**
     * Writes through on every call, even when the value is unchanged.
     */
    public void setWeightAlreadySet(int weightAlreadySet)
    {
        mWeightAlreadySet = weightAlreadySet;
        insertUpdateEntry("weightAlreadySet", weightAlreadySet);
    }

    public int getUserWeight()
    {
        return mUserWeight;
    }

    /**
     * Writes two rows: the weight, then weightAlreadySet as 1 through setWeightAlreadySet.
     */
    public void setUserWeight(int userWeight)
    {
        mUserWeight = userWeight;
        insertUpdateEntry("userWeight", userWeight);
        setWeightAlreadySet(1);
    }

    public int getSilent_total()
    {
        return silent_total;
    }

    /**
     * Total and personal silence are exclusive: switching this one to 1 forces personal silence to
     * 0 and stores both; switching to 0 leaves the other alone, and an unchanged value writes
     * nothing.
     */
    public void setSilent_total(int silent_total)
    {
        boolean change = this.silent_total != silent_total;

        if (change)
        {
            this.silent_total = silent_total;
            if (this.silent_total == 1)
            {
                this.silent_personal = 0;
                insertUpdateEntry("silent_personal", this.silent_personal);
            }
            insertUpdateEntry("silent_total", silent_total);

        }
    }

    public int getSilent_personal()
    {
        return silent_personal;
    }

    /**
     * Mirror of setSilent_total: switching personal silence to 1 clears total silence and stores
     * both rows.
     */
    public void setSilent_personal(int silent_personal)
    {
        boolean change = this.silent_personal != silent_personal;

        if (change)
        {

            this.silent_personal = silent_personal;
            if (this.silent_personal == 1)
            {
                this.silent_total = 0;
                insertUpdateEntry("silent_total", this.silent_total);
            }
            insertUpdateEntry("silent_personal", silent_personal);
        }
    }

    public int getSilent_light_charging()
    {
        return silent_light_charging;
    }

    public void setSilent_light_charging(int silent_light_charging)
    {
        boolean change = this.silent_light_charging != silent_light_charging;
        if (change)
        {
            this.silent_light_charging = silent_light_charging;
            insertUpdateEntry("silent_light_charging", silent_light_charging);
        }
    }

    public int getSilent_light_driving()
    {
        return silent_light_driving;
    }

    public void setSilent_light_driving(int silent_light_driving)
    {
        boolean change = this.silent_light_driving != silent_light_driving;
        if (change)
        {
            this.silent_light_driving = silent_light_driving;
            insertUpdateEntry("silent_light_driving", silent_light_driving);
        }
    }

    public int getSilent_sound_power_switch_loudness()
    {
        return silent_sound_power_switch_loudness;
    }

    /**
     * Derives an on/off flag from the loudness: any value above 0 counts as on.
     */
    public int getSilent_sound_power_switch()
    {
        return silent_sound_power_switch_loudness > 0 ? 1 : 0;
    }

    public int getSilent_sound_power_switch_loudness_prev()
    {
        return silent_sound_power_switch_loudness_prev;
    }

    /**
     * Example: going from 3 to 0 leaves the previous loudness at 3 and the current at 0, and both
     * rows are stored; setting the same value again changes neither.
     */
    public void setSilent_sound_power_switch_loudness(int silent_sound_power_switch_loudness)
    {
        boolean change = this.silent_sound_power_switch_loudness != silent_sound_power_switch_loudness;

        if (change)
        {
            this.silent_sound_power_switch_loudness_prev = this.silent_sound_power_switch_loudness;
            this.silent_sound_power_switch_loudness = silent_sound_power_switch_loudness;
            insertUpdateEntry("silent_sound_power_switch_loudness_prev", this.silent_sound_power_switch_loudness_prev);
            insertUpdateEntry("silent_sound_power_switch_loudness", silent_sound_power_switch_loudness);
        }
    }

    public int getLanguage()
    {
        return language;
    }

    /**
     * Unlike the change-checked setters, this one writes the row on every call.
     */
    public void setLanguage(int language)
    {
        this.language = language;
        insertUpdateEntry("language", language);
    }

    public int getUnit()
    {
        return unit;
    }

    public void setUnit(int unit)
    {
        this.unit = unit;
        insertUpdateEntry("unit", unit);
    }

    public int getSupportSpeed()
    {
        return supportSpeed;
    }

    public void setSupportSpeed(int supportSpeed)
    {
        boolean change = this.supportSpeed != supportSpeed;

        if (change)
        {
            this.supportSpeed = supportSpeed;
            insertUpdateEntry("supportSpeed", supportSpeed);
        }
    }

    public int getMinCapacity()
    {
        return minCapacity;
    }

    public void setMinCapacity(int minCapacity)
    {
        this.minCapacity = minCapacity;
        insertUpdateEntry("minCapacity", minCapacity);
    }

    /**
     * A fixed mode is returned as is; AUTO becomes SPORT only when the lower of the two capacities
     * is strictly above minCapacity. Example with minCapacity 10: capacities 50 and 11 give SPORT,
     * while 50 and 10 give ECO.
     */
    public int getDriveMode(int capaLW, int capaRW)
    {
        int ret = mode;

        if (mode == AUTO)
        {
            if (Math.min(capaLW, capaRW) > minCapacity)
                ret = SPORT;
            else
                ret = ECO;
        }

        return ret;
    }

    /**
     * Returns the stored mode unresolved, so it may be AUTO.
     */
    public int getDriveMode()
    {
        return mode;
    }

    public void setDriveMode(int mode)
    {
        boolean change = this.mode != mode;

        if (change)
        {
            this.mode = mode;
            insertUpdateEntry("mode", mode);
        }
    }

    public int getDispModeLeft()
    {
        return mDispModeLeft;
    }

    public void setDispModeLeft(int mDispMode)
    {
        this.mDispModeLeft = mDispMode;
        insertUpdateEntry("dispModeLeft", mDispModeLeft);
    }

    public int getDispModeRight()
    {
        return mDispModeRight;
    }

    public void setDispModeRight(int mDispMode)
    {
        this.mDispModeRight = mDispMode;
        insertUpdateEntry("dispModeRight", mDispModeRight);
    }

    public int inStandByMode()
    {
        return mStandByMode;
    }

    /**
     * Stored under the name "standby", which the constructor reads back into this field.
     */
    public void setStandByMode(int mStandByMode)
    {
        this.mStandByMode = mStandByMode;
        insertUpdateEntry("standby", this.mStandByMode);
    }

    public int getAskGPS()
    {
        return mAskGPS;
    }

    /**
     * The boolean is stored as 1 for true and 0 for false.
     */
    public void setAskGPS(boolean askGPS)
    {
        if (askGPS)
            this.mAskGPS = 1;
        else
            this.mAskGPS = 0;
        insertUpdateEntry("ask_gps", this.mAskGPS);
    }



    public float getAvgSpeedLW() {
        return mAvgSpeedLW;
    }

    /**
     * This and the following speed and counter setters change memory only; the values reach the
     * table through storeSettings.
     */
    public void setAvgSpeedLW(float avgSpeed) {
        this.mAvgSpeedLW = avgSpeed;
    }

    public float getAvgSpeedRW() {
        return mAvgSpeedRW;
    }

    public void setAvgSpeedRW(float avgSpeed) {
        this.mAvgSpeedRW = avgSpeed;
    }


    public float getMaxSpeedLW() {
        return mMaxSpeedLW;
    }

    public void setMaxSpeedLW(float maxSpeed) {
        this.mMaxSpeedLW = maxSpeed;
    }

    public float getMaxSpeedRW() {
        return mMaxSpeedRW;
    }

    public void setMaxSpeedRW(float maxSpeed) {
        this.mMaxSpeedRW = maxSpeed;
    }


    public int getAvgCounterLW() {
        return mAvgCounterLW;
    }

    public void setAvgCounterLW(int avgCounter) {
        this.mAvgCounterLW = avgCounter;
    }

    public int getAvgCounterRW() {
        return mAvgCounterRW;
    }

    public void setAvgCounterRW(int avgCounter) {
        this.mAvgCounterRW = avgCounter;
    }

    /**
     * getWritableDatabase creates the file and runs the helper's onCreate when the database does
     * not exist yet.
     */
    public void setUpDatabase()
    {
        MySettingsDatabaseHelper database = new MySettingsDatabaseHelper(mContext);
        mDBConnection = database.getWritableDatabase();
    }

    /**
     * The selection text is passed with no bound arguments, so any value must already be quoted
     * inside it.
     */
    private Cursor tableSettingsQueryAllColumnsSelect(String selection)
    {
        return mDBConnection.query(MySettingsDatabaseHelper.TABLE_SETTINGS,
                MySettingsDatabaseHelper.ALL_COLUMNS, selection, null, null, null, null);
    }

    private void removeAllEntriesFromDatabase()
    {
        mDBConnection.execSQL("delete from autoconnectAddresses");
    }

    /**
     * Writes one setting as an upsert: if a row with this name exists its value is updated,
     * otherwise a new row with name and value is inserted.
     */
    private void insertUpdateEntry(String name, int value)
    {
        ContentValues cv = new ContentValues();
        cv.put(MySettingsDatabaseHelper.COLUMN_VALUE, value);

        Cursor myCursor = tableSettingsQueryAllColumnsSelect(
                MySettingsDatabaseHelper.COLUMN_NAME + "='" + name + "'");
        // The update matches by name, so if several rows share a name all of them get the new
        // value.
        if (myCursor.getCount() != 0)
        {
            mDBConnection.update(MySettingsDatabaseHelper.TABLE_SETTINGS, cv, MySettingsDatabaseHelper.COLUMN_NAME
                            + "='" + name + "'",
                    null);
        }
        else
        {
            // The name is added only for the insert; the update path changes the value column
            // alone.
            cv.put(MySettingsDatabaseHelper.COLUMN_NAME, name);
            mDBConnection.insert(MySettingsDatabaseHelper.TABLE_SETTINGS, null, cv);
        }
        cv.clear();
        myCursor.close();
    }

    private void removeEntryByName(String name)
    {
        mDBConnection.execSQL(
                "delete from " + MySettingsDatabaseHelper.TABLE_SETTINGS + " where "
                        + MySettingsDatabaseHelper.COLUMN_NAME + " = \""
                        + name + "\"");
    }

    /**
     * Writes the settings fields in one pass, each through its own upsert, so existing rows are
     * updated and missing ones created.
     */
    public void storeSettings()
    {
        insertUpdateEntry("language", language);
        insertUpdateEntry("unit", unit);
        insertUpdateEntry("supportSpeed", supportSpeed);
        insertUpdateEntry("minCapacity", minCapacity);
        insertUpdateEntry("mode", mode);

        insertUpdateEntry("silent_total", silent_total);
        insertUpdateEntry("silent_personal", silent_personal);
        insertUpdateEntry("silent_light_charging", silent_light_charging);
        insertUpdateEntry("silent_light_driving", silent_light_driving);
        insertUpdateEntry("silent_sound_phone", silent_sound_phone);
        insertUpdateEntry("silent_sound_phone_vib", silent_sound_phone_vib);
        insertUpdateEntry("silent_sound_power_switch_loudness", silent_sound_power_switch_loudness);

        insertUpdateEntry("dispModeLeft", mDispModeLeft);
        insertUpdateEntry("dispModeRight", mDispModeRight);
        insertUpdateEntry("standby", mStandByMode);
        insertUpdateEntry("userWeight", mUserWeight);
        insertUpdateEntry("weightAlreadySet", mWeightAlreadySet);

        insertUpdateEntry("ask_gps", mAskGPS);
        // The cast truncates toward zero: an average of 7.258 is stored as 725 and reads back as
        // 7.25.
        insertUpdateEntry("avg_speedLW", (int) (mAvgSpeedLW * 100));
        insertUpdateEntry("avg_cntLW", mAvgCounterLW);
        insertUpdateEntry("avg_speedRW", (int) (mAvgSpeedRW * 100));
        insertUpdateEntry("avg_cntRW", mAvgCounterRW);
        insertUpdateEntry("max_speedLW", (int) (mMaxSpeedLW * 100));
        insertUpdateEntry("max_speedRW", (int) (mMaxSpeedRW * 100));
    }

    /**
     * Runs only if the garbage collector finalizes this object; the instance held in mInstance
     * stays reachable, so this path applies to instances built directly with the constructor.
     */
    @Override
    protected void finalize()
    {
        // Stores before closing, because insertUpdateEntry needs the open connection.
        storeSettings();
        mDBConnection.close();
        try
        {
            super.finalize();
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static Settings getInstance(Context mContext)
    {
        if (mInstance == null)
        {
            mInstance = new Settings(mContext);
        }
        return mInstance;
    }

    /**
     * The standby-reached flags live only as long as this instance.
     */
    public boolean isStandByReachedLW()
    {
        return mStandByReachedLW;
    }

    public void setStandByReachedLW(boolean standByReachedLW)
    {
        mStandByReachedLW = standByReachedLW;
    }

    public boolean isStandByReachedRW()
    {
        return mStandByReachedRW;
    }

    public void setStandByReachedRW(boolean standByReachedRW)
    {
        mStandByReachedRW = standByReachedRW;
    }
}
