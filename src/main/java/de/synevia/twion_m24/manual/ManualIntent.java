/*
 * Names ManualActivity as the activity to start and adds no extras of its own.
 */
package de.synevia.twion_m24.manual;

import de.synevia.twion_m24.service.JSONIntent;

public class ManualIntent extends JSONIntent {

	@Override
    public void definePutExtras() {

    }

    @Override
    public Class defineCallingActivity() {
        return ManualActivity.class;
    }

}
