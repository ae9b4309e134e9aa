package de.synevia.twion_m24.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered receiver whose onReceive changes no state and triggers nothing.
 */
public class PhoneMuteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent in) {
		// The action is read but not acted upon.
		in.getAction();
	}
}
