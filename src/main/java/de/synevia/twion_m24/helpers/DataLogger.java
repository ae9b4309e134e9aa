package de.synevia.twion_m24.helpers;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Class can store debug data and write it as file to device
 *
 *         Singleton
 */
public class DataLogger {
    private static String logContent = "";
    private static DataLogger mInstance;
    private static SimpleDateFormat tsFormat;

    /**
     * Get singleton instance of {@link de.synevia.twion_m24.helpers.DataLogger } object
     *
     * @return singleton instance
     */
    public static DataLogger getInstance() {
        if (mInstance == null) {
            mInstance = new DataLogger();
            tsFormat = new SimpleDateFormat("HH:mm:ss:SSS"); // preload date formatter
        }
        return mInstance;
    }

    /**
     * Clear the log - sets the log to its header line
     */
    public void resetLogContent() {
        // Discards everything logged so far and starts over with the column header.
        logContent = "Timestamp Rad START CMD DB1 DB2 DB3 DB4 DB5 DB6 CRC1 CRC2 END";
    }

    /**
     * Add a new line to the log
     *
     * @param newLine log content
     */
    public void appendLogLine(final String newLine) {
        // Each line gets the time of day to the millisecond, e.g. "14:03:07:042: " before the
        // text.
        logContent += "\n" + tsFormat.format(System.currentTimeMillis()) + ": " + newLine;
    }

    /**
     * Write the content of the log into a file
     *
     * @param name   File name
     * @param ctx    Android activity `Context`
     * @param append Append flag passed on to the file writer
     */
    public void writeLogFile(final String name, final Context ctx, boolean append) {

        if (ctx != null) {
            File f = ctx.getExternalFilesDir(null);
            // Falls back to internal storage when external storage is unavailable; both use a
            // created_files subfolder.
            String pfad = (f != null) ? (f + "/created_files/") : ctx.getFilesDir() + "/created_files/";

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");

            // The file name is the given name followed by the yyyyMMdd_HHmmss timestamp and
            // ".log".
            String fileName = name + df.format(System.currentTimeMillis()) + ".log";
            DataHelpers.writeToFile(ctx, pfad, fileName, logContent, append);

            // Emptied without the header; with a null context nothing is written or cleared.
            logContent = "";
        }
    }
}
