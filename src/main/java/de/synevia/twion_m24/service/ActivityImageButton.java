/*
 * A Button that carries an Intent and a numeric id set from a string; it registers itself as its
 * own click listener only when built with an Intent, and its click handler does nothing.
 */
package de.synevia.twion_m24.service;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class ActivityImageButton extends Button implements View.OnClickListener {

    private Context context;
    /**
     * Filled by Integer.parseInt in setBtnId, so a non-numeric string such as "a1" throws
     * NumberFormatException before the field is assigned, leaving the old value.
     */
    private int btnID;
    private Intent callingIntent;

    public ActivityImageButton(Context pContext, Intent pIntent) {
        super(pContext);
        context = pContext;
        callingIntent = pIntent;
        setOnClickListener(this);
    }

    public ActivityImageButton(Context pContext, AttributeSet pSet) {
        super (pContext, pSet);
        context = pContext;
    }

    @Override
    public void onClick(View view) {
    }

    public void setBtnId (String id) {
        btnID = Integer.parseInt(id);
    }

    public int getBtnId () {
        return btnID;
    }

    public Intent getCallingIntent() {
        return callingIntent;
    }

    public void setCallingIntent(Intent callingIntent) {
        this.callingIntent = callingIntent;
    }
}
