/*
 * Shows the first checklist from a JSON asset as section headers followed by checkbox rows, and
 * persists the ticks as one boolean array per checklist id. updateUI reads the saved array and
 * assigns entries to checkboxes in the order they are created across all sections. Every tick, and
 * the reset button, writes the whole array back in that same order. Rows that have an info link
 * get a button that opens the manual at that link.
 */
package de.synevia.twion_m24.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.AssetHelper;
import de.synevia.twion_m24.manual.ManualActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays single checklist based on JSON template
 * 
 *
 */
public class SingleCheckListFragment extends Fragment implements
	View.OnClickListener {

//~ Instance fields ===================================================================================================================
	
	private Activity mContext;
	private TextView mCheckListTitle;
	private TextView mCheckListDescription;
	private CheckListBeanContainer.ListBean mCheckList;
	private LinearLayout mCheckListItemContainer;
	private CheckListBeanContainer mItems;
	/**
	 * The position of a box in this list equals its index in the saved state array.
	 */
	private List<CheckBox> mAllCheckBoxes;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_single_checklist, container, false);
		
		mCheckListTitle = (TextView)layout.findViewById(R.id.checkListTitle);
		mCheckListDescription = (TextView)layout.findViewById(R.id.checkListDescription);
		mCheckListItemContainer = (LinearLayout)layout.findViewById(R.id.checkListItemContainer);
		
		Button resetButton = (Button)layout.findViewById(R.id.checkListButtonReset);
		resetButton.setOnClickListener(this);
		
		// mContext, set in onAttach before onCreateView runs, supplies the context for reading the
		// asset.
		mItems = initJSONObject();
		setItems(mItems);
		updateUI(inflater); 
		
		return layout;
	}

	
	public CheckListBeanContainer initJSONObject() {
		AssetHelper<CheckListBeanContainer> lInstance = new AssetHelper<CheckListBeanContainer>(mContext);
		return lInstance.getContent(getString(R.string.checkListsFileName), CheckListBeanContainer.class);
	}

	
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}
	
	public void setItems(CheckListBeanContainer items) {
		mItems = items;
		// Only the first list is displayed; an empty lists array would throw here.
		mCheckList = mItems.getLists()[0];
	}
	
	private void updateUI(LayoutInflater pInflater) {
		mCheckListItemContainer.removeAllViews();
		mCheckListTitle.setText(Html.fromHtml(mCheckList.getTitle()));
		mCheckListDescription.setText(Html.fromHtml(mCheckList.getDescription()));
		mCheckListDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TwionMainActivity.ServiceFeatures.openUrl(getString(R.string.syneviaServiceWebsite));
			}
		});
		
		// Rebuilt on each call so that saved indexes never mix with boxes from an earlier build.
		mAllCheckBoxes = new ArrayList<CheckBox>();
		
		boolean[] checkListState = TwionMainActivity.ServiceFeatures.readCheckList(mCheckList.getId());
		// index of the check box over all sections
		int j = 0;
		for (CheckListBeanContainer.SectionBean section : mCheckList.getSections()) {
			LinearLayout headerLayout = (LinearLayout)pInflater.inflate(R.layout.check_list_title, null);
			TextView titleView = (TextView)headerLayout.findViewById(R.id.checkListTitleText);
			titleView.setText(section.getSectionTitle().toUpperCase());
			mCheckListItemContainer.addView(headerLayout);
			
			CheckListBeanContainer.ValueBean[] values = section.getSectionValues();

			for (int i = 0; i < values.length; i++) {
				final CheckListBeanContainer.ValueBean value = values[i];
				final View itemRow = pInflater.inflate(R.layout.check_list_item, null);
				final CheckBox checkBox = (CheckBox)itemRow.findViewById(R.id.checkBox);				
				checkBox.setText(value.getValue());
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Each tick saves the state of every box, not just the one clicked.
						saveCheckListState();
					}
				});
				
				try {
					// When no state is saved, the NullPointerException is ignored and the box
					// stays unchecked; a saved array shorter than the current list leaves the
					// extra boxes unchecked and logs the error.
					checkBox.setChecked(checkListState[j]);
				}
				catch(NullPointerException e) {
					
				}
				catch(ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				
				final String infoIntent = value.getInfoIntent();
				final ImageButton infoButton = (ImageButton)itemRow.findViewById(R.id.infoButton);
				// TextUtils.isEmpty treats both null and "" as no link, in which case the button
				// is removed from the layout.
				if (!TextUtils.isEmpty(infoIntent)) {
					infoButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(getActivity(), ManualActivity.class).putExtra(ManualActivity.INTENT_EXTRA_LINK, infoIntent));
						}
					});
					infoButton.setVisibility(View.VISIBLE);
				}
				else {
					infoButton.setVisibility(View.GONE);
				}
				mAllCheckBoxes.add(checkBox);
				mCheckListItemContainer.addView(itemRow);
				// For example, with sections of 3 and 2 items the boxes get indexes 0 to 4, and
				// the second section starts at index 3.
				j++;
			}
		}
	}

	private void saveCheckListState() {
		boolean[] state = new boolean[mAllCheckBoxes.size()];
		int i = 0;
		for(CheckBox checkbox : mAllCheckBoxes) {
			state[i++] = checkbox.isChecked();
		}
		TwionMainActivity.ServiceFeatures.writeCheckList(mCheckList.getId(), state);
	}
	
	@Override
	public void onClick(View resetButton) {
		for (CheckBox box : mAllCheckBoxes) {
			box.setChecked(false);
		}
		saveCheckListState();		
	}
}
