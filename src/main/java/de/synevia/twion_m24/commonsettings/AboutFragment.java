/*
 * Builds the about page by inflating its layout and filling in the app name, the version read from
 * the package manager, and the maker's phone, mail and website on three lines.
 */
package de.synevia.twion_m24.commonsettings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.synevia.twion_m24.R;

/**
 * About page: app name and version from the package, and the contact data of the maker.
 */
public final class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.fragment_about, container, false);

		((TextView)layout.findViewById(R.id.aboutAppName)).setText(R.string.app_name);
		// If the package cannot be found, the version view keeps whatever text the layout gives it
		// and the rest of the page is still filled.
		try {
			// Flag 0 asks for no extra package details; only versionName and versionCode are used,
			// formatted through the about_version string.
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			((TextView)layout.findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, info.versionName, info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView)layout.findViewById(R.id.aboutContact)).setText(getString(R.string.syneviaPhoneNumber) + "\n"
				+ getString(R.string.syneviaMail) + "\n" + getString(R.string.syneviaWebsite));

		return layout;
	}
}
