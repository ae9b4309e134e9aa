/*
 * Background thread that sleeps mTime ms and then calls the service's checkConnection, repeating
 * while mEndless is set; with endless false it runs one check. Exceptions are printed and the loop
 * continues.
 */
package de.synevia.twion_m24.bluetooth;

import android.os.Looper;

public class ConnectionWatchdog extends Thread {
	
	private BTMessageCentralService btService;
	private int mTime =0;
    /**
     * Volatile, so a setEndless call from another thread is seen by the loop.
     */
    private volatile boolean mEndless = false;
	
	public interface MyConnectionWatchdogListener {
		public void checkConnection();
	}
	
	public ConnectionWatchdog(BTMessageCentralService listener, int ms, boolean endless) {
		super();
		btService = listener;
		mTime = ms;
		mEndless  = endless;	
	}	
	
	public void run() {
		
		// Gives this thread a Looper, so code run inside checkConnection can create Handlers.
		Looper.prepare();

		do
		{
			try {
				sleep(mTime);
				btService.checkConnection();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		while(mEndless);
	}
	
	public void setEndless(boolean endless) {
		mEndless = endless;
	}
	
	public boolean getEndless() {
		return mEndless;
	}
}
