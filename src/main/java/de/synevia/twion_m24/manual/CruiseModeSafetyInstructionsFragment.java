package de.synevia.twion_m24.manual;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.service.BaseFragment;

/**
 * The safety instructions for cruise mode. Back leads to cruise mode when the cruise mode warning
 * opened them, otherwise to the safety instructions list.
 */
public class CruiseModeSafetyInstructionsFragment extends BaseFragment {

    private boolean mTriggeredByDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_info_page, container, false);
        ((TextView) rootView.findViewById(R.id.infoTitle)).setText(R.string.cruise_mode);
        ((TextView) rootView.findViewById(R.id.infoText)).setText(R.string.cruise_mode_safety_text);
        return rootView;
    }

    public void setTriggeredByDialog(boolean pTriggeredByDialog) {
        mTriggeredByDialog = pTriggeredByDialog;
    }

    public boolean wasTriggeredByDialog() {
        return mTriggeredByDialog;
    }
}
