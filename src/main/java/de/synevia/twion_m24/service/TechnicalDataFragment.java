/*
 * Shows the fixed technical data of the wheels as a title and text in the shared info page layout.
 * Both strings come from resources, so nothing is read from the wheels.
 */
package de.synevia.twion_m24.service;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.synevia.twion_m24.R;

/**
 * Static technical data of the wheels, opened from the manual topic "techdata".
 */
public class TechnicalDataFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view.
		View lView = pInflater.inflate(R.layout.fragment_info_page, pContainer, false);
		((TextView)lView.findViewById(R.id.infoTitle)).setText(R.string.technical_data);
		((TextView)lView.findViewById(R.id.infoText)).setText(R.string.technical_data_text);
		return lView;
	}
}
