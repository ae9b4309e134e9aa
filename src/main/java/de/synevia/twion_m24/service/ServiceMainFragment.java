/*
 * Builds the service dashboard: button descriptions are read from a JSON asset, laid out two per
 * table row with grey dividers, and each click is routed by the button's id to a screen-opening
 * method on the hosting activity. mActivity is set in onAttach, which runs before onCreateView, so
 * every step that inflates views or reads assets depends on that order. After building the grid,
 * the fragment registers itself with the activity under the info tab.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.AssetHelper;
import de.synevia.twion_m24.helpers.ScreenFunctions;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Dashboard for service features. The buttons of the dashboard are described by a JSON file which is stored as an
 * asset and loaded from there. See {@link #initJSONObject()} for loading of the JSON, see {@link ButtonBeanContainer}
 * for the representation construct of the JSON.
 * 
 *
 */
public final class ServiceMainFragment extends Fragment {
	//~ Static fields/initializers =========================================================================================================
	public static final int KM = 0;
	public static final int MI = 1;

	/**
	 * Compared against the btnId from the JSON in each button's click handler; an id outside 0 to
	 * 4 makes the click do nothing.
	 */
	private static final int MANUAL = 0;
	private static final int WHATIF = 1;
	private static final int ALBERSERVICE = 2;
	private static final int FACHHAENDLER = 3;
	private static final int PRHELFER = 4;
	
	//~ Instance fields ===================================================================================================================
	private TwionMainActivity mActivity;
	private View mRootview;
	private TableLayout mButtonGrid;
	
	private ButtonBeanContainer mJSONButtons;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
		
		mRootview = pInflater.inflate(R.layout.service_main_layout, pContainer, false);
		
		super.onCreate(pSavedInstanceState);
		
		mButtonGrid = (TableLayout)mRootview.findViewById(R.id.buttons);
		
			mJSONButtons = initJSONObject();
			initAppButtons(mJSONButtons);
		
		
		updateFragment();
		
		// Uses the mActivity reference stored in onAttach, so this call needs onAttach to have run
		// first.
		mActivity.registerFragment(this, TwionMainActivity.TabIndex.INFOTAB);
		
		mActivity.hideKeyboard();
		
		
		return mRootview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (TwionMainActivity)activity;
	}

	synchronized public void updateFragment() {
		if (isAdded()) {
			if (isAdded()) {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					}
				});
			}
		}
	}

	/**
	 * takes JSON ButtonBeanContainer object and initializes all buttons
	 * @param pButtonContainer container for all buttons
	 */
	private void initAppButtons(final ButtonBeanContainer pButtonContainer) {

		TableRow row;
		ActivityImageButton button;

		final ButtonBeanContainer.SingleButtonBean[] lSingleButtons = pButtonContainer.getButtons(); 

		// i counts the buttons placed so far, so a row is closed after every second button and
		// after the last one.
		int i = 0;
		int buttonCount = lSingleButtons.length;
		row = newTableRow();
		for (final ButtonBeanContainer.SingleButtonBean lSingleBean : lSingleButtons) {
			
			button = newButton(lSingleBean);
			row.addView(button);
			// With 5 buttons, rows close at i = 2, 4 and 5, giving rows (1,2), (3,4) and (5); with
			// no buttons, nothing is added.
			if (++i % 2 == 0 || (i == buttonCount)) {
				// Index 1 puts the vertical divider between the two buttons; in a final row that
				// has only one button, the divider ends up after it.
				row.addView(newButtonDivider(),1);
				
				mButtonGrid.addView(row);
				mButtonGrid.addView(newRowDivider());
				// The row created after the last button is never added to the grid.
				row = newTableRow();
			}
		}
	}	

	/**
	 * Returns new Generic Dashboard Button based on JSON stored information.
	 * @param buttonBean
	 */
	private ActivityImageButton newButton(final ButtonBeanContainer.SingleButtonBean buttonBean) {

		ActivityImageButton button;

		// The template is inflated without a parent, so layout params are set explicitly; a weight
		// of 1 splits the row's width evenly between the buttons.
		button = (ActivityImageButton)mActivity.getLayoutInflater().inflate(R.layout.buttontemplate, null);
		TableRow.LayoutParams params =  new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
		button.setLayoutParams(params);

		button.setBtnId(buttonBean.getBtnID());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ActivityImageButton abtn = (ActivityImageButton)v;
				switch (abtn.getBtnId()) {
				case MANUAL: {
					mActivity.showManualMainFragment();
					break;
				}
				case WHATIF:
					mActivity.showErrorCatMultiViewFragment();
				break;
				case ALBERSERVICE: {		
					mActivity.showGeneralContactFragment();
					break;
				}
				case FACHHAENDLER: {
					try {
						// A NullPointerException raised while opening vendor search is swallowed,
						// so the click has no effect.
						mActivity.showVendorSearchFragment();
					}
					catch (NullPointerException e) {
						
					}
					break;				
				}
					
				case PRHELFER: {
					mActivity.showSingleCheckListFragment();
					break;
				}
				}
			}
		});
		button.setText(buttonBean.getTitle());
		try {
			int w;
			int h;
			// The icon is a square one eighth of the screen height, for example 240 x 240 px on a
			// 1920 px tall screen.
			w = h = ScreenFunctions.getScreenHeightPxl(mActivity) / 8;
			// On a screen shorter than 8 px the size rounds to 0 and the button keeps only its
			// text.
			if (w > 0 && h > 0) {
				InputStream imageStream = mActivity.getAssets().open(buttonBean.getImage());
				final Drawable sourceDrawable = Drawable.createFromStream(imageStream, null);
				imageStream.close();
				Rect bounds = new Rect(0,0,w, h);
				Drawable scaledDrawable = new ScaleDrawable(sourceDrawable, Gravity.TOP, bounds.width(), bounds.height()).getDrawable();
				scaledDrawable.setBounds(bounds);
				// setCompoundDrawables uses the bounds set just above, so the icon is drawn at w x
				// h in the top slot above the title.
				button.setCompoundDrawables(null, scaledDrawable, null, null); // Scale down image to fit into the button
			}
		}
		catch (IOException e) {
			// If the image asset cannot be opened, the button still shows its title without an
			// icon.
			e.printStackTrace();
		}


		return button;

	}

	/**
	 * Returns a new TableRow
	 */
	private TableRow newTableRow(){
		TableRow row = (TableRow)mActivity.getLayoutInflater().inflate(R.layout.partial_dashboard_buttonrow, null);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);
		row.setLayoutParams(params);

		return row;
	}

	private View newRowDivider(){
		View divider = new View(mActivity);
		divider.setBackgroundColor(Color.LTGRAY);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, 1);
		divider.setLayoutParams(params);

		return divider;
	}

	private View newButtonDivider(){
		View divider = new View(mActivity);
		divider.setBackgroundColor(Color.LTGRAY);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				1, TableRow.LayoutParams.MATCH_PARENT);
		divider.setLayoutParams(params);

		return divider;
	}

	public ButtonBeanContainer initJSONObject() {
		AssetHelper<ButtonBeanContainer> lInstance = new AssetHelper<ButtonBeanContainer>(mActivity);
		// The file name comes from a string resource, and mActivity must already be set by
		// onAttach.
		return lInstance.getContent(getString(R.string.appButtonsFileName), ButtonBeanContainer.class);
	}

}
