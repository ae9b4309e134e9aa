/*
 * FragmentTabHost whose touch-mode hook is overridden with an empty body, so touch-mode changes do
 * not trigger the superclass's handling of that event; both standard view constructors just pass
 * through.
 */
package de.synevia.twion_m24.helpers;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

public class PatchTabHost extends FragmentTabHost
{
    public PatchTabHost(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PatchTabHost(Context context)
    {
        super(context);
    }

    /**
     * Deliberately empty; super is not called.
     */
    @Override
    public void onTouchModeChanged(boolean isInTouchMode)
    {}
}
