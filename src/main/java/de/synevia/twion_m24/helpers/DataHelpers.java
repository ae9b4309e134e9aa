package de.synevia.twion_m24.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import de.synevia.log.AL;

public class DataHelpers {

	private static final String TAG = "DataHelpers";

	/**
	 * Creates dirPath if needed and writes content to dirPath + fileName, appending when append is
	 * set. Failures are logged, not thrown.
	 */
	public static void writeToFile(Context ctx, String dirPath, String fileName, String content, boolean append) {
		File dir = new File(dirPath);
		dir.mkdirs();
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName), append), "UTF-8");
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			AL.e(TAG, e.getMessage(), e);
		}
	}
}
