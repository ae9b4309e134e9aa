package de.synevia.twion_m24.helpers;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import de.synevia.log.AL;

/**
 * Reads a file from the app's assets, as text or as JSON parsed into T.
 */
public class AssetHelper<T> {

	private static final String TAG = "AssetHelper";
	private Context mContext;

	public AssetHelper(Context context) {
		mContext = context;
	}

	/**
	 * Null when the asset cannot be read.
	 */
	public T getContent(String assetFileName, Class<T> type) {
		return new Gson().fromJson(readTextFile(assetFileName), type);
	}

	/**
	 * The whole asset decoded as UTF-8, or null when it cannot be read.
	 */
	public String readTextFile(String assetFileName) {
		try {
			InputStream in = mContext.getAssets().open(assetFileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			AL.e(TAG, e.getMessage());
			return null;
		}
	}
}
