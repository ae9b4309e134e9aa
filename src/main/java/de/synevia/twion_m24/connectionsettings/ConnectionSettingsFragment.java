/*
 * Shows a settings tab as an expandable list with two groups, connection actions and wheel-pair
 * actions, and passes each child click on to the hosting TwionMainActivity. onAttach stores the
 * activity. onCreateView then copies language and unit from Settings into the activity, builds the
 * adapter and click listener, fills the labels through updateFragment and setTexts, and registers
 * the fragment with the activity. setTexts stores the label strings that the adapter's getChild
 * and getGroup read, so the list shows whatever text was last loaded. A click that comes within
 * one second of the last accepted click is ignored.
 */
package de.synevia.twion_m24.connectionsettings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.Settings;

/**
 * Tab containing the connection settings
 * 
 * 
 */
public final class ConnectionSettingsFragment extends Fragment {


	public static final int GERMAN = 0;
	public static final int ENGLISH = 1;
	private static final int IX_CONNECTION = 0;
	private static final int IX_WHEELPAIRMGR = 1;
	private static final int NGROUPS = 2; 
	/**
	 * Child positions within IX_CONNECTION, also used as the cases in getChild.
	 */
	private static final int IX_AUTOCONNECT = 0;
	private static final int IX_CLOSECONN = 1;
	/**
	 * Child positions within IX_WHEELPAIRMGR, also used as the cases in getChild.
	 */
	private static final int IX_NEWPAIR = 0;
	private static final int IX_SWAP_WHEELS = 1;
	private static final int IX_DELPAIR = 2;
	public static final int KM = 0;
	public static final int MI = 1;
	
	/**
	 * Milliseconds. onChildClick needs the gap to be strictly greater, so a click 1000 ms after
	 * the last accepted one is still ignored and one 1001 ms after passes.
	 */
	private static final long MIN_TIME_BETWEEN_USER_ACTIONS = 1000;
	private TwionMainActivity mActivity; 
	private ExpandableListView elv;
	private ExpAdapter mAdapter;
	private ConnectionSettingsFragment mConnectionSettingsFragment;

	/**
	 * Reads every group and child label from the outer fragment's string fields rather than
	 * holding its own data, so it depends on setTexts having filled them.
	 */
	public class ExpAdapter extends BaseExpandableListAdapter {

		private Context myContext;

		public ExpAdapter(Context context) {
			myContext = context;
		}

		// child data
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A position that matches no case falls through and yields an empty string.
			String retVal = "";
			switch (groupPosition) {
			case IX_CONNECTION:
				switch (childPosition) {
				case IX_AUTOCONNECT:
					retVal = sAutoConnect;
					break;
				case IX_CLOSECONN:
					retVal = sCloseConnection;
					break;
				}
				break;
			case IX_WHEELPAIRMGR:
				switch (childPosition) {
				case IX_NEWPAIR:
					retVal = sNewWheelPair;
					break;
				case IX_SWAP_WHEELS:
					retVal = sSwapWheels;
					break;
				case IX_DELPAIR:
					retVal = sDeleteWheelpair;
					break;
				}
				break;
			}
			return retVal;
		}

		// child data id
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is just the child position, so ids repeat across groups; hasStableIds
			// returning false is consistent with that.
			return childPosition;
		}

		// element layout
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater infalInflater = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is never reused.
			View view = infalInflater.inflate(
					R.layout.textonly_child_row_expandable_list, null);

			TextView itemName = (TextView) view.findViewById(R.id.itemName);
			itemName.setText((String) getChild(groupPosition, childPosition));
			updateFragment();
			notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
			return view;
		}

		// elements count
		@Override
		public int getChildrenCount(int groupPosition) {
			// The counts are set in onCreateView to 2 and 3 and must match the child cases handled
			// in getChild and onChildClick.
			return mArrChildelements[groupPosition];
		}

		// group data
		@Override
		public Object getGroup(int groupPosition) {
			String retVal = "";
			switch (groupPosition) {
			case IX_CONNECTION:
				retVal = sConnection;
				break;
			case IX_WHEELPAIRMGR:
				retVal = sWheelpairManager;
				break;
			}
			return retVal;
		}

		// group count
		@Override
		public int getGroupCount() {
			return NGROUPS;
		}

		// group id
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// group layout
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater infalInflater = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = infalInflater.inflate(
					R.layout.textonly_group_row_expandable_list, null);
			TextView itemName = (TextView) view.findViewById(R.id.tvGroupName);
			itemName.setText((String) getGroup(groupPosition));

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	View mRootview;
	private TextView mHeading;
	private String sConnection, sWheelpairManager, sAutoConnect,
			sSwapWheels, sCloseConnection, sNewWheelPair, sDeleteWheelpair;

	/**
	 * Indexed by group position, so its length must equal NGROUPS.
	 */
	private int[] mArrChildelements = new int[NGROUPS];

	// mode Kilometer / Miles
	private Settings mySettings;
	int language = GERMAN;
	int unit = KM;
	private long timeOfLastUserAction = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Resetting to 0 makes the first click after the view is created pass the check, because
		// the current time is far more than 1000 ms after 0.
		timeOfLastUserAction = 0;
		mArrChildelements[IX_CONNECTION] = 2;
		mArrChildelements[IX_WHEELPAIRMGR] = 3;
		// mActivity was set in onAttach, which the fragment lifecycle runs before onCreateView.
		mySettings  = Settings.getInstance(mActivity);
		language = mySettings.getLanguage();
		unit     = mySettings.getUnit();
		mActivity.setLanguage(language);	
		mActivity.setUnit(unit);	
		// Reference to this instance, set on every view creation.
		mConnectionSettingsFragment = this;
		mAdapter = new ExpAdapter(getActivity());
		mRootview = inflater.inflate(R.layout.fragment_connectionsettings,
				container, false);
		mHeading = (TextView) mRootview.findViewById(R.id.heading);
		elv = (ExpandableListView) mRootview.findViewById(R.id.connectionsettings_list);
		elv.setAdapter(mAdapter);
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// clicks arriving too soon after the previous action are consumed and ignored
				boolean retVal = true;
				// Example: if the last accepted click was at t=5000, a click at t=5600 is dropped
				// and one at t=6200 is handled and becomes the new reference time.
				if (System.currentTimeMillis() - timeOfLastUserAction > MIN_TIME_BETWEEN_USER_ACTIONS) {
					timeOfLastUserAction = System.currentTimeMillis();
					switch (groupPosition) {
					case IX_CONNECTION:
						switch (childPosition) {
						case IX_AUTOCONNECT:
							mActivity.establishConnectionToStoredWheelpair();
							break;
						case IX_CLOSECONN:
							// The toast shows only when closeConnection reports true.
							if (mActivity.closeConnection(true)) {
								Toast.makeText(mActivity,
										R.string.disconnected,
										Toast.LENGTH_LONG).show();
							}
							break;
						}
						break;
					case IX_WHEELPAIRMGR:
						switch (childPosition) {
						case IX_NEWPAIR:
							// The current connection is closed before the device list opens for
							// choosing a new pair.
							mActivity.closeConnection(true);
							mActivity.startDeviceListActivity();
							break;
						case IX_SWAP_WHEELS:
							mActivity.swap(true);
							break;
						case IX_DELPAIR:
							mActivity.deleteWheelPair();
							break;
						}
						break;
					}
					// An accepted click returns false, so the list does not treat it as consumed;
					// a throttled click returns true and is swallowed.
					retVal = false;
				}
				return retVal;
			}
		});
		updateFragment();
		// Registers this fragment with the activity under the connection-settings tab index, after
		// the texts have been set.
		mActivity.registerFragment(this, TwionMainActivity.TabIndex.CONNECTIONSETTINGSTAB);
		language = mySettings.getLanguage();
		
		return mRootview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (TwionMainActivity) activity;
	}

	/**
	 * sets the texts etc. in the fragment according to the selected language 
	 */

	

	public void updateFragment() {
		// getString in setTexts needs an attached fragment, so nothing happens while detached.
		if (isAdded()) {
			setTexts();
		}
	}

	public void setTexts() {
		
		 // Re-reads the host activity before the isAdded check; it is only used inside that
		 // branch.
		 mActivity = (TwionMainActivity)getActivity();
		if (isAdded()) {
			// The work is posted to the UI thread, so setTexts can be called from any thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mHeading.setText(getString(R.string.twionconnection));
							sConnection 		= getString(R.string.connection);
							sWheelpairManager 	= getString(R.string.manage_wheelpairs);
							sAutoConnect 		= getString(R.string.auto_connect);
							sSwapWheels 		= getString(R.string.swap_wheels);
							sCloseConnection 	= getString(R.string.close_connection);
							sNewWheelPair 		= getString(R.string.new_pair);
							sDeleteWheelpair 	= getString(R.string.delete_pair);
						// Tells the list to redraw so the group and child rows pick up the newly
						// loaded strings.
						mAdapter.notifyDataSetChanged();

					} catch (Exception e) {
						// If anything in the update throws, the activity is asked to show the
						// connection settings again.
						mActivity.showConnectionSettings();
					}
				}
			});
		}
	}
}
