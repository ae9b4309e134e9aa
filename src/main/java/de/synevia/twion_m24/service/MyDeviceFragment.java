/*
 * Shows the device screen: texts and a help image come from a JSON asset, a form field holds the
 * system number, and a line lists the two stored software versions. populateDeviceData fills all
 * of it when the view is created and restores the number from the "mydevice_systemno" preference.
 * onStop writes the field back to that preference and hides the keyboard, so the value survives
 * leaving the screen. The field accepts only letters and digits, up to nine characters.
 */
package de.synevia.twion_m24.service;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.AssetHelper;
import de.synevia.twion_m24.helpers.FormItemLayout;

import java.util.Locale;

public class MyDeviceFragment extends Fragment {

    private LayoutInflater mInflater;
    private MyDeviceBean mDeviceData;
    private ViewGroup mLayout;

    private FormItemLayout mFormItemLayout;


    /**
     * A whole-match pattern, so one non-alphanumeric character rejects the whole string.
     */
    private static final String allowedChars = "[0-9a-zA-Z]+";
    private static final int maxTextLength = 9;
    private TextView tvTitle;
    private TextView tvVersionInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mInflater = inflater;
        this.mLayout = (ViewGroup) mInflater.inflate(R.layout.fragment_mydevice, container, false);

        mFormItemLayout = (FormItemLayout)mLayout.findViewById(R.id.systemnoField);
        tvTitle = (TextView)mLayout.findViewById(R.id.title);
        tvVersionInfo = (TextView)mLayout.findViewById(R.id.versionInfo);
        // Set from resources first; populateDeviceData then overwrites the same view with the
        // title from the asset.
        tvTitle.setText(getString(R.string.my_twion));

        populateDeviceData();
        return mLayout;
    }

    @Override
    public void onStop() {
        // Saving runs before the superclass call, while the form field still holds the typed
        // value.
        saveSystemNo();
        hideKeyboard();
        super.onStop();
    }

    private void hideKeyboard() {
        // No focused view or activity: nothing to hide
        try {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {}
    }

    private void saveSystemNo(){
        String systemNo = mFormItemLayout.getFieldValue();
        TwionMainActivity.setPref("mydevice_systemno", systemNo);
    }

    /**
     * Reads the asset named by the myDeviceFileName string and parses it into MyDeviceBean; title
     * and description are rendered as HTML, the help texts as plain text.
     */
    private void populateDeviceData() {
        AssetHelper<FormField> assetHelper = new AssetHelper<FormField>(getActivity());
        String jsonContent = assetHelper
                .readTextFile(getString(R.string.myDeviceFileName));

        Gson gson = new Gson();
        mDeviceData = gson.fromJson(jsonContent, MyDeviceBean.class);

        ((TextView) mLayout.findViewById(R.id.title))
                .setText(Html.fromHtml(mDeviceData.title));

        ((TextView) mLayout.findViewById(R.id.description))
                .setText(Html.fromHtml(mDeviceData.description));

        ((TextView) mLayout.findViewById(R.id.helpTitle))
                .setText(mDeviceData.help_title);

        ((TextView) mLayout.findViewById(R.id.helpDescription))
                .setText(mDeviceData.help_description);

        // Loads from the app's assets folder by path; the invalidate call below drops the
        // memory-cached copy for that URI, so later loads read the file again.
        Picasso.with(getActivity())
                        .load("file:///android_asset/" + mDeviceData.help_image)
                        .into((ImageView) mLayout.findViewById(R.id.helpImage));
        Picasso.with(getActivity()).invalidate("file:///android_asset/"
                + mDeviceData.help_image);

        mFormItemLayout.setTitle(mDeviceData.label
                .toUpperCase(Locale.getDefault()));
        mFormItemLayout.setHint(mDeviceData.hint);
        mFormItemLayout
                .setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        InputFilter alnumFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // Rejects a whole inserted chunk unless it is entirely letters and digits: typing
                // "AB12" is kept, while pasting "AB-12" inserts nothing. An empty source passes
                // through unchanged.
                return !(source.equals("") || source.toString().matches(
                        allowedChars)) ? "" : source;
            }
        };

        // The length filter caps the field at maxTextLength, nine characters.
        mFormItemLayout.setTwoFilters(alnumFilter, new InputFilter.LengthFilter(
                maxTextLength));

        String systemNo = TwionMainActivity
                .getPref("mydevice_systemno");

        String swLW = TwionMainActivity
                .getPref("mydevice_sw_lw");
        String swRW = TwionMainActivity
                .getPref("mydevice_sw_rw");

        // A missing version preference shows as "-": with only the left one stored as 1.2, the
        // text reads the sw_version_lw label with ": 1.2", then a new line with the sw_version_rw
        // label and ": -".
        if (swLW == null) {
            swLW = "-";
        }
        if (swRW == null) {
            swRW = "-";
        }

        tvVersionInfo.setText(getString(R.string.sw_version_lw)
                + ": " + swLW + "\n" + getString(R.string.sw_version_rw) + ": "
                + swRW);

        // Restores the number that saveSystemNo stored.
        mFormItemLayout.setFieldValue(systemNo);
    }
}
