/*
 * Runs a countdown on its own thread: after each sleep of the given milliseconds it calls the
 * listener, repeating while the repeating flag stays set. stopTimer clears both flags, so a sleep
 * already under way still finishes, but the cancelled check then skips the callback and the loop
 * ends.
 */
package de.synevia.twion_m24.helpers;

import android.os.Looper;

import de.synevia.log.AL;

public class MyTimer extends Thread
{
    private MyTimerListener myTimerListener;
    private int mTime = 0;
    /**
     * Volatile because stopTimer writes these from another thread while run reads them.
     */
    private volatile boolean mCancelled = false;
    private volatile boolean mRepeating;

    public MyTimer(int ms, boolean repeating, MyTimerListener tl)
    {
        myTimerListener = tl;
        mTime = ms;
        mRepeating = repeating;
        mCancelled = false;
    }

    public void stopTimer()
    {
        mRepeating = false;
        mCancelled = true;
    }

    @Override
    public void run()
    {
        // Gives this thread a Looper so that listener code needing one can run here.
        Looper.prepare();
        try
        {
            do
            {
                sleep(mTime);
                if (!mCancelled)
                    myTimerListener.timerExceeded();
            }
            while (mRepeating);
        }
        catch (InterruptedException e)
        {
            AL.e("WriteSettings", "timerRun" + e.toString());
        }
    }
}
