/*
 * Shows the silent-mode settings screen: a total-mute checkbox above an expandable list whose
 * single group holds the personal silent switch and five child rows for sound, power-switch
 * loudness and LED behaviour. User changes are written straight into the shared Settings instance,
 * and a one-shot MyTimer then calls updateFragment, which re-reads Settings and redraws the
 * total-mute box and every list row. The inner ExpAdapter builds fresh row views on each redraw
 * and caches the newest ones, so a listener in one row can reach the checkbox or slider of another
 * and find its own index by matching label text. Toggling total mute or the personal group is
 * refused with a connect prompt unless both wheels are connected.
 */
package de.synevia.twion_m24.silentsettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.helpers.MyTimer;
import de.synevia.twion_m24.helpers.MyTimerListener;
import de.synevia.twion_m24.helpers.Settings;

public final class SilentSettingsFragment extends Fragment {

	/**
	 * Unit and language codes; the unit and language fields start at KM and GERMAN until
	 * onCreateView loads the stored values.
	 */
	public final static int KM = 0;
	public final static int MI = 1;
	public final static int GERMAN = 0;
	
	/**
	 * One group, at index IX_PERSONAL; the IX_ child constants below are positions within that
	 * group.
	 */
	private final static int NGROUPS = 1;
	private final static int IX_PERSONAL = 0;
	
	/**
	 * Number of child rows; getChildrenCount returns the length of the child label array, which is
	 * sized by this.
	 */
	private final static int NCHILDREN = 5;
	private final static int IX_SOUND = 0;
	private final static int IX_SOUND_POWER_SWITCH = 1;
	private final static int IX_LIGHT = 2;
	private final static int IX_LIGHT_CHARGE = 3;
	private final static int IX_LIGHT_DRIVE = 4;
	
    /**
     * Label tables indexed by the IX_ constants; the group label is set in onCreateView, the child
     * labels in setTexts.
     */
    private String[] mStringsGroupelements = new String[NGROUPS];
    private String[][] mStringsChildelements = new String[NGROUPS][NCHILDREN];
	
	private Settings mySettings;
	
    private ExpandableListView expandableListView;
    private ExpAdapter mAdapter;
    private CheckBox mCBTotalMuted;
    private ImageView mIMGTotalMuted;
    private TextView mHeading;
    private ImageView mInfoSilentPersonal;
    private ImageView mInfoTotalMute;
    private TwionMainActivity mActivity;
    int language = GERMAN;
    int unit = KM;
    
    /**
     * Shared by both info dialogs so only one hint can be open at a time; it is cleared only from
     * the dialog's click callback.
     */
    boolean blockInfo = false;
    
    /**
     * Kept so the group checkbox listener can reach the total-mute checkbox through the layout.
     */
    View mRootview;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mStringsGroupelements[IX_PERSONAL]    = getString(R.string.individual);

        mySettings = Settings.getInstance(mActivity);
        mAdapter = new ExpAdapter(getActivity());
        mRootview = inflater.inflate(R.layout.silentsettings_layout, container, false);
        expandableListView = (ExpandableListView) mRootview.findViewById(R.id.silentsettings_list);
        
        mIMGTotalMuted = (ImageView) mRootview.findViewById(R.id.imgTotalMute);
        // Tapping the mute icon runs performClick on the checkbox, which toggles it and runs its
        // own listener, so icon and box behave the same.
        mIMGTotalMuted.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCBTotalMuted.performClick();
			}
		});
        
        mHeading = (TextView) mRootview.findViewById(R.id.heading);

        mInfoTotalMute = (ImageView) mRootview.findViewById(R.id.imgInfoTotalMute);
        mInfoTotalMute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoTotalMute();
            }
        });

        mCBTotalMuted = (CheckBox) mRootview.findViewById(R.id.cbTotalMute);
        // By the time onClick runs, performClick has already toggled the box, so isChecked is the
        // new value requested by the user.
        mCBTotalMuted.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    if( mActivity.isBothWheelsConnected() ) {
                        // Stores 1 for muted and 0 for not muted, then redraws at once and again
                        // after 1500 ms so the view matches what Settings holds by then.
                        mySettings.setSilent_total(mCBTotalMuted.isChecked() ? 1 : 0);
                        updateFragment();
                        MyTimer checkSettingsTimer = new MyTimer(1500, false, new MyTimerListener() {
                            @Override
                            public void timerExceeded() {
                                updateFragment();
                            }
                        });
                        checkSettingsTimer.start();

                        // Turning total mute on also stores 0 for personal silent mode; for
                        // example, checking the box stores silent_total 1 and silent_personal 0.
                        if(mCBTotalMuted.isChecked()){
                            mySettings.setSilent_personal(!mCBTotalMuted.isChecked()? 1 : 0);
                            updateFragment();
                        }
                    }
                    else{
                        // Without both wheels connected the click is reverted by toggling the box
                        // back, and the user is offered a connection.
                        mCBTotalMuted.toggle();
                        mActivity.showDoYouWantToConnectDialog();
                    }
                }
            }
        });

		expandableListView.setAdapter(mAdapter);
        language = mySettings.getLanguage();
        unit = mySettings.getUnit();
        // Runs setTexts, which fills the child labels; since onCreateView runs on the UI thread,
        // runOnUiThread executes its work immediately, so the labels are set before the list is
        // drawn.
        updateFragment();
        mAdapter.notifyDataSetChanged();
		// Registers this fragment under the silent-settings tab so the activity can call
		// updateFragment on it.
		mActivity.registerFragment(this, TwionMainActivity.TabIndex.SILENTSETTINGSTAB);
        return mRootview;
    }

    /**
     * Keeps the host as TwionMainActivity; the cast throws ClassCastException if the fragment is
     * attached to any other Activity.
     */
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity = (TwionMainActivity) activity;
    }

    /**
     * Does nothing when the fragment is not added. Otherwise it refreshes labels, sets the
     * total-mute box from the stored value (checked only for exactly 1) and calls
     * notifyDataSetChanged, which makes the adapter rebuild each row from Settings. It posts to
     * the UI thread so MyTimer callbacks can call it.
     */
    public void updateFragment() {
		if(isAdded()){
	    	setTexts();
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
					mCBTotalMuted.setChecked(mySettings.getSilent_total() == 1);
					mAdapter.notifyDataSetChanged();
                }
            });
		}
	}
    
    /**
     * Reloads the heading and the five child labels from resources on the UI thread; any exception
     * is printed and dropped, leaving the previous labels in place.
     */
    public void setTexts() {
    	if(isAdded()){
	        mActivity.runOnUiThread(new Runnable() {
	            public void run() {
	        	    try{
		    	        mHeading.setText(getString(R.string.silentmode));
		
		    	        mStringsChildelements[IX_PERSONAL][IX_SOUND]                = getString(R.string.sound);
		    	        mStringsChildelements[IX_PERSONAL][IX_SOUND_POWER_SWITCH]   = getString(R.string.sound_power_switch);
		    	        mStringsChildelements[IX_PERSONAL][IX_LIGHT]                = getString(R.string.leds);
		    	        mStringsChildelements[IX_PERSONAL][IX_LIGHT_CHARGE]         = getString(R.string.light_charging);
		    	        mStringsChildelements[IX_PERSONAL][IX_LIGHT_DRIVE]          = getString(R.string.led_operation);

	        	    }catch(Exception e){e.printStackTrace();}
	            }
	        });
    	}
    }
    
    /**
     * Opens the personal-mode hint unless a hint is already open; blockInfo stays true until a
     * dialog button click resets it.
     */
    private void showInfoSilentPersonal(){
    	if(isAdded() ){
    		if(!blockInfo){
	    		blockInfo = true;
                HintDialog.show(mActivity, getString(R.string.info_mytwion), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						blockInfo = false;
					}
				});
    		}
    	}
    }
    
    /**
     * Same guard as showInfoSilentPersonal, but shows the total-mute hint text.
     */
    private void showInfoTotalMute(){
    	if(isAdded() ){
    		if(!blockInfo){
	    		blockInfo = true;
                HintDialog.show(mActivity, getString(R.string.info_total_mute), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						blockInfo = false;
					}
				});
    		}
    	}
    }

    /**
     * Adapter for the single personal group. It ignores convertView and inflates a new row on each
     * call, then records it in myGroupViews or myChildViews by position; the listeners read these
     * caches to update sibling rows.
     */
    public class ExpAdapter extends BaseExpandableListAdapter{

        private Context myContext;
        private final View[] myGroupViews = new View[NGROUPS];
        /**
         * Indexed by group and child position; findChildIndex scans only the first NCHILDREN
         * entries of each group.
         */
        private final View[][] myChildViews = new View[NGROUPS][7];

        public ExpAdapter(Context context)
        {
            myContext = context;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Returns the row label, the same text that findChildIndex matches on.
            return mStringsChildelements[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // The position serves as the id; hasStableIds returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            // IX_SOUND_POWER_SWITCH is the only slider row; every other child is a
            // checkbox row.
            if(childPosition == IX_SOUND_POWER_SWITCH){
                LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.text_seekbar_child_row_expandable_list, null);

                TextView itemName = (TextView) view.findViewById(R.id.tvChildName);
                itemName.setText(mStringsChildelements[groupPosition][childPosition]);
                SeekBar mySeekbar = (SeekBar) view.findViewById(R.id.settingsSeekBar);
                // The slider position is the stored power-switch loudness.
                mySeekbar.setProgress(mySettings.getSilent_sound_power_switch_loudness());
                mySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Keeps the IX_SOUND box in step with the slider: checked for any progress
                        // above 0, unchecked at 0. This reads the cached IX_SOUND row, so that row
                        // must have been built first.
                        if(seekBar.getProgress() > 0){
                            ((CheckBox) myChildViews[IX_PERSONAL][IX_SOUND].findViewById(R.id.listChildCB)).setChecked(true);
                        }
                        else{
                            ((CheckBox) myChildViews[IX_PERSONAL][IX_SOUND].findViewById(R.id.listChildCB)).setChecked(false);
                        }
                        // Changes not made by the user, such as the setProgress calls from the
                        // IX_SOUND checkbox, are stored here when the value differs from the
                        // stored loudness, followed by a refresh after 3000 ms.
                        if(!fromUser){
                            if(progress != mySettings.getSilent_sound_power_switch_loudness()){
                                mySettings.setSilent_sound_power_switch_loudness(seekBar.getProgress());
                                MyTimer checkSettingsTimer = new MyTimer(3000, false, new MyTimerListener() {
                                    @Override
                                    public void timerExceeded() {
                                        updateFragment();
                                    }
                                });
                                checkSettingsTimer.start();
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mySettings.setSilent_sound_power_switch_loudness(seekBar.getProgress());
                        MyTimer checkSettingsTimer = new MyTimer(3000, false, new MyTimerListener() {
                            @Override
                            public void timerExceeded() {
                                updateFragment();
                            }
                        });
                        checkSettingsTimer.start();
                    }
                });
            }
            else{
                LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.text_cb_child_row_expandable_list, null);

                // A tap anywhere in the row clicks its checkbox, so the row and the box share one
                // listener.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.findViewById(R.id.listChildCB).performClick();
                    }
                });

                TextView itemName = (TextView) view.findViewById(R.id.tvChildName);
                itemName.setText(mStringsChildelements[groupPosition][childPosition]);
                // Sound and LEDs are master rows whose box drives other rows, so their labels are
                // bold.
                if( (childPosition == IX_LIGHT) || (childPosition == IX_SOUND) ) {
                    itemName.setTypeface(null, Typeface.BOLD);
                }

                CheckBox itemCB = (CheckBox) view.findViewById(R.id.listChildCB);
                boolean checked = false;
                switch(childPosition){
                    case IX_SOUND:
                        // Sound shows checked when loudness is above 0. LEDs show checked only
                        // when both charging and driving lights are 1; for example charging 1 and
                        // driving 0 leaves it unchecked.
                        checked = mySettings.getSilent_sound_power_switch_loudness() > 0;
                        break;
                    case IX_LIGHT:
                        checked = mySettings.getSilent_light_charging() == 1;
                        checked = checked && (mySettings.getSilent_light_driving() == 1);
                        break;
                    case IX_LIGHT_CHARGE:
                        checked = mySettings.getSilent_light_charging() == 1;
                        break;
                    case IX_LIGHT_DRIVE:
                        checked = mySettings.getSilent_light_driving() == 1;
                        break;
                }
                itemCB.setChecked(checked);
                itemCB.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox's parent is the row holding tvChildName, and its label text
                        // yields the row index.
                        int temp = findChildIndex((View)v.getParent());
                        boolean checked =  ((CheckBox) v.findViewById(R.id.listChildCB)).isChecked();
                        switch(temp){
                            case IX_SOUND:
                                // Unchecking sets the slider to 0; checking restores the loudness
                                // returned by getSilent_sound_power_switch_loudness_prev. The
                                // slider's own listener then stores the new value, since the
                                // change is not from the user.
                                if(!checked){
                                    ((SeekBar) myChildViews[IX_PERSONAL][IX_SOUND_POWER_SWITCH].findViewById(R.id.settingsSeekBar)).setProgress(0);
                                }
                                else{
                                    ((SeekBar) myChildViews[IX_PERSONAL][IX_SOUND_POWER_SWITCH].findViewById(R.id.settingsSeekBar)).setProgress(mySettings.getSilent_sound_power_switch_loudness_prev());
                                }
                                break;
                            case IX_SOUND_POWER_SWITCH:
                                break;
                            case IX_LIGHT:
                                ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT_CHARGE].findViewById(R.id.listChildCB)).setChecked(checked);
                                ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT_DRIVE].findViewById(R.id.listChildCB)).setChecked(checked);
                                mySettings.setSilent_light_charging(checked ? 1 : 0);
                                mySettings.setSilent_light_driving(checked ? 1 : 0);
                                MyTimer checkSettingsTimer0 = new MyTimer(1000, false, new MyTimerListener() {
                                    @Override
                                    public void timerExceeded() {
                                        updateFragment();
                                    }
                                });
                                checkSettingsTimer0.start();
                                break;
                            case IX_LIGHT_CHARGE:
                                // Stores the charging flag, schedules a refresh after 1000 ms,
                                // then updates the master box: it is cleared when charging goes
                                // off and set only when driving is also checked; otherwise it is
                                // left as it was.
                                mySettings.setSilent_light_charging(checked ? 1 : 0);
                                MyTimer checkSettingsTimer1 = new MyTimer(1000, false, new MyTimerListener() {
                                    @Override
                                    public void timerExceeded() {
                                        updateFragment();
                                    }
                                });
                                checkSettingsTimer1.start();
                                ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT_CHARGE].findViewById(R.id.listChildCB)).setChecked(checked);
                                if(!checked){
                                    ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT].findViewById(R.id.listChildCB)).setChecked(false);
                                }
                                else{
                                    if(checked && ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT_DRIVE].findViewById(R.id.listChildCB)).isChecked()){
                                        ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT].findViewById(R.id.listChildCB)).setChecked(true);
                                    }
                                }
                                break;
                            case IX_LIGHT_DRIVE:
                                // Mirror of the charging case: stores the driving flag and updates
                                // the master box from this row and the charging row.
                                mySettings.setSilent_light_driving(checked ? 1 : 0);
                                MyTimer checkSettingsTimer2 = new MyTimer(1000, false, new MyTimerListener() {
                                    @Override
                                    public void timerExceeded() {
                                        updateFragment();
                                    }
                                });
                                checkSettingsTimer2.start();

                                ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT_DRIVE].findViewById(R.id.listChildCB)).setChecked(checked);
                                if(!checked){
                                    ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT].findViewById(R.id.listChildCB)).setChecked(false);
                                }
                                else{
                                    if(checked && ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT_CHARGE].findViewById(R.id.listChildCB)).isChecked()){
                                        ((CheckBox) myChildViews[IX_PERSONAL][IX_LIGHT].findViewById(R.id.listChildCB)).setChecked(true);
                                    }
                                }
                                break;
                        }
                    }
                });
            }

            // Only the newest view per position is kept, so listeners built earlier still reach
            // the rows currently shown.
            myChildViews[groupPosition][childPosition] = view;
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Returns NCHILDREN for the only group.
            return mStringsChildelements[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            // Group data is not served through here; getGroupView reads the label array directly.
            return null;
        }

        @Override
        public int getGroupCount()
        {
            return mStringsGroupelements.length;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.silent_group_row_expandable_list, null);
            if (groupPosition < NGROUPS)
            {
                TextView tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
                tvGroupName.setText(mStringsGroupelements[groupPosition]);
                CheckBox itemCB = (CheckBox) view.findViewById(R.id.listGroupCB);
                switch(groupPosition){
                    case IX_PERSONAL:
                        itemCB.setChecked(mySettings.getSilent_personal() == 1);
                        mInfoSilentPersonal = (ImageView) view.findViewById(R.id.imgInfoMyTwion);
                        break;
                }
                // mInfoSilentPersonal is assigned only in the IX_PERSONAL case, the only group
                // position NGROUPS allows here.
                mInfoSilentPersonal.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInfoSilentPersonal();
                    }
                });

                // Connected: stores personal mode and refreshes after 1000 ms; switching it on
                // also unchecks the total-mute box on screen. Not connected: the box is toggled
                // back, and the connect dialog appears only while the silent-settings tab is the
                // current tab.
                itemCB.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int temp = findGroupIndex((View)v.getParent());
                        switch(temp){
                            case IX_PERSONAL:
                                if (mActivity != null) {
                                    if( mActivity.isBothWheelsConnected() ) {
                                        mySettings.setSilent_personal(((CheckBox)v).isChecked() ? 1 : 0);
                                        MyTimer checkSettingsTimer = new MyTimer(1000, false, new MyTimerListener() {
                                            @Override
                                            public void timerExceeded() {
                                                updateFragment();
                                            }
                                        });
                                        checkSettingsTimer.start();

                                        if(((CheckBox)v).isChecked()){
                                            ((CheckBox) mRootview.findViewById(R.id.cbTotalMute)).setChecked(false);
                                        }
                                    }
                                    else{
                                        ((CheckBox)v).toggle();
                                        if(mActivity.mTabHost.getCurrentTab() == TwionMainActivity.TabIndex.SILENTSETTINGSTAB.ordinal()){
                                            mActivity.showDoYouWantToConnectDialog();
                                        }
                                    }
                                }
                                break;
                        }
                    }
                });

                // Tapping the header collapses an expanded group, or expands it only when both
                // wheels are connected; both branches then redraw from Settings.
                view.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int temp = findGroupIndex(v);
                        if (expandableListView.isGroupExpanded(temp)) {
                            expandableListView.collapseGroup(temp);
                            updateFragment();
                        }
                        else{
                            if( mActivity != null ) {
                                if( mActivity.isBothWheelsConnected() ) {
                                    expandableListView.expandGroup(temp);
                                }
                                else{
                                    if(mActivity.mTabHost.getCurrentTab() == TwionMainActivity.TabIndex.SILENTSETTINGSTAB.ordinal()){
                                        mActivity.showDoYouWantToConnectDialog();
                                    }
                                }
                                updateFragment();
                            }
                        }
                    }
                });

                myGroupViews[groupPosition] = view;
            }

            return view;
        }

        /**
         * Maps a group row back to its index by comparing its label with each cached group view;
         * the first match wins and -1 means no match. Each cached group view must already exist.
         */
        public int findGroupIndex(View v){
            for(int i = 0; i < NGROUPS; i++){
                String t1 = (String)((TextView)myGroupViews[i].findViewById(R.id.tvGroupName)).getText();
                String t2 = (String)((TextView)v.findViewById(R.id.tvGroupName)).getText();
                if (t1.equals(t2)){
                    return i;
                }
            }
            return -1;
        }

        /**
         * Same label matching for child rows, returning the child index within its group. Every
         * cached child view checked before the match must already be built, and two rows with
         * equal labels resolve to the lower index.
         */
        public int findChildIndex(View v){
            for(int j = 0; j < NGROUPS; j++){
                for(int i = 0; i < NCHILDREN; i++){
                    String t1 = (String)((TextView)myChildViews[j][i].findViewById(R.id.tvChildName)).getText();
                    String t2 = (String)((TextView)v.findViewById(R.id.tvChildName)).getText();
                    if (t1.equals(t2)){
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

    }
}
