/*
 * Hosts the app's main tabbed screen and coordinates the Bluetooth wheel pair around it. onCreate
 * builds nine tabs, each showing a fragment in the shared tab content area, and calls
 * startTwionMainActivity. The first run of that method sets the static mActivity, the tab listener
 * and the stored settings. Show methods swap fragments and record the page in
 * mCurrentFragmentIndex, which back handling and updates read. Wheel-pair creation moves through
 * M24StateHandler states that dialogs, connect timers and wheelIdentificationCallBack advance,
 * while updateWheelData and updateTourData cache battery values, raise error dialogs and update
 * the visible page.
 */
package de.synevia.twion_m24.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluedrive.BlueDriveActivity;
import de.synevia.twion_m24.bluedrive.StartBlueDriveFragment;
import de.synevia.twion_m24.bluetooth.BTMessageCentralService;
import de.synevia.twion_m24.bluetooth.BluetoothConnection;
import de.synevia.twion_m24.bluetooth.BluetoothFunctions;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.bluetooth.M24Communication;
import de.synevia.twion_m24.bluetooth.M24WheelIdentification;
import de.synevia.twion_m24.bluetooth.WheelData;
import de.synevia.twion_m24.bluetooth.WheelPairManager;
import de.synevia.twion_m24.bluetooth.WheelpairDatabaseHelper;
import de.synevia.twion_m24.commonsettings.AboutFragment;
import de.synevia.twion_m24.commonsettings.CommonSettingsFragment;
import de.synevia.twion_m24.connectionsettings.ConnectionSettingsFragment;
import de.synevia.twion_m24.connectionsettings.DeviceListActivity;
import de.synevia.twion_m24.connectionsettings.StoreWheelPairDialog;
import de.synevia.twion_m24.connectionsettings.WheelcodeDialog;
import de.synevia.twion_m24.cruisemode.CruiseMode;
import de.synevia.twion_m24.cruisemode.CruiseModeFragment;
import de.synevia.twion_m24.dialogs.CustomDialogThreeButtons;
import de.synevia.twion_m24.dialogs.CustomDialogTwoButtons;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.PauseSaveCancelDialog;
import de.synevia.twion_m24.dialogs.StringInputDialog;
import de.synevia.twion_m24.dialogs.YesNoDialog;
import de.synevia.twion_m24.driveinfo.DriveInfoFragment;
import de.synevia.twion_m24.drivesettings.DriveSettingsFragment;
import de.synevia.twion_m24.helpers.AssetHelper;
import de.synevia.twion_m24.helpers.GpsTracksDatabaseHelper;
import de.synevia.twion_m24.helpers.MyTimer;
import de.synevia.twion_m24.helpers.MyTimerListener;
import de.synevia.twion_m24.helpers.PatchTabHost;
import de.synevia.twion_m24.helpers.Settings;
import de.synevia.twion_m24.manual.ContentBean;
import de.synevia.twion_m24.manual.CruiseModeSafetyInstructionsFragment;
import de.synevia.twion_m24.manual.ManualActivity;
import de.synevia.twion_m24.manual.SafetyInstructionsListFragment;
import de.synevia.twion_m24.manual.TopicListFragment;
import de.synevia.twion_m24.manual.VideoFragment;
import de.synevia.twion_m24.service.ErrorCategoryMultiViewFragment;
import de.synevia.twion_m24.service.ErrorCodeBeanContainer;
import de.synevia.twion_m24.service.ErrorCodeMultiViewFragment;
import de.synevia.twion_m24.service.ErrorCodeSingleViewFragment;
import de.synevia.twion_m24.service.ForeignContactFragment;
import de.synevia.twion_m24.service.ForeignVendorListFragment;
import de.synevia.twion_m24.service.GeneralContactFragment;
import de.synevia.twion_m24.service.MyDeviceFragment;
import de.synevia.twion_m24.service.OnForeignVendorSelectedListener;
import de.synevia.twion_m24.service.PersonalDataFragment;
import de.synevia.twion_m24.service.ServiceMainFragment;
import de.synevia.twion_m24.service.SingleCheckListFragment;
import de.synevia.twion_m24.service.TechnicalDataFragment;
import de.synevia.twion_m24.service.Vendor;
import de.synevia.twion_m24.service.VendorSearchFragment;
import de.synevia.twion_m24.silentsettings.SilentSettingsFragment;
import de.synevia.twion_m24.standbysettings.StandbySettingsFragment;
import de.synevia.twion_m24.tour.TourDetailFragment;
import de.synevia.twion_m24.tour.TourListFragment;
import de.synevia.twion_m24.tour.TourManager;
import de.synevia.twion_m24.tour.TourMapFragment;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener interfaces of its dialogs and fragments, so they call straight back into
 * this activity. The callbacks cover string input from the store and PIN dialogs, picks in the
 * error category and error code lists, vendor and topic selection, and video playback.
 */
public class TwionMainActivity extends FragmentActivity implements StoreWheelPairDialog.StringInputListener,
        StringInputDialog.StringInputListener, ErrorCategoryMultiViewFragment.OnErrorCatSelectedListener,
        ErrorCodeMultiViewFragment.OnErrorCodeSelectedListener, OnForeignVendorSelectedListener,
        TopicListFragment.OnTopicSelectedListener, VideoFragment.OnPlayVideoListener {
	
	/**
	 * The ordinal of each constant is both the tab's position and its tag. onCreate adds the tabs
	 * in this order with the tag ordinal()+"", and centerTab, setTab and the tab listener map
	 * between tabs and constants by ordinal. Reordering the constants without reordering the
	 * setupTab calls would pair tabs with the wrong fragments.
	 */
	public enum TabIndex {
		CONNECTIONSETTINGSTAB,
		DRIVEINFOTAB,
		CRUISEMODETAB,
		SILENTSETTINGSTAB,
		DRIVESETTINGSTAB,
		INFOTAB,
		COMMONSETTINGSTAB,
		BLUEDRIVETAB,
		STANDBYSETTINGSTAB
	}
	
	/**
	 * Request code whose result re-runs startTwionMainActivity in onActivityResult.
	 */
	protected static final int REQUEST_START_PAGE = 5;
    /**
     * Characters that make updateData12 clear the stored device system number; one occurrence of
     * any of them is enough.
     */
    private static final String specialChars = "-+/*!@#$%^&*()\"{}_[]|\\?/<>,.;:~";
    /**
     * Number of wheel-code attempts allowed before startDeviceListActivity makes the user wait
     * TIMETOWAIT. handleInvalidWheelCode switches to the lockout message at this count.
     */
    private static final int NMAXTRIES = 10;
    /**
     * Lockout after NMAXTRIES attempts: 5 * 60 * 1000 = 300000 ms, which is five minutes, counted
     * from the time stored under TIME_OF_LAST_WI_TRY.
     */
    private static final long TIMETOWAIT = 5 * 60 * 1000;
    /**
     * Preference key for the attempt count, stored as a decimal string. handleWheelCodeDialogInput
     * increments it, and both a successful identification and an expired lockout reset it to 0.
     */
    private static final String NWITRIES = "numberOfTries";
    /**
     * Preference key for the System.currentTimeMillis() value saved when the attempt limit is
     * reached. When the stored value cannot be parsed, -1 is written instead.
     */
    private static final String TIME_OF_LAST_WI_TRY = "timeoflastwitry";
	
	/**
	 * Each connect timer fires once, after 20 seconds, and acts only if its wheel is still not
	 * connected.
	 */
	private static final int COULD_NOT_CONNECT_TIMEOUT = 20000; // in ms
	
    /**
     * Remaining-charge-time value that isChargerConnected treats, like zero, as not charging.
     */
    public static final int NOTCHARGING = 255;
    /**
     * Extra key under which startBlueDrive passes mLanguage to the BlueDrive activity.
     */
    public static final String EXTRA_KEY_LANGUAGE = "lang";

	// Intent request codes
	private static final int REQUEST_ENABLE_BT_RECONNECT = 1;
	/**
	 * The Bluetooth request code decides what onActivityResult does once Bluetooth is enabled. The
	 * reconnect code closes the connection and connects the first wheel; this code restarts the
	 * stored-pair selection.
	 */
	private static final int REQUEST_ENABLE_BT_NORMAL = 2;
	/**
	 * The result of DeviceListActivity carries the address, code and name of each of the two
	 * chosen wheels.
	 */
	private static final int REQUEST_DEVICELIST_ACTIVITY = 4;
	
	/**
	 * Both limits are 4, so onStringInput accepts only a PIN of exactly four characters. A three-
	 * or five-character PIN gets the invalid-PIN toast.
	 */
	private static final int PINLEN_MIN = 4;
	private static final int PINLEN_MAX = 4;
	
	/**
	 * Name of the shared-preferences file used by getPref, setPref and the ServiceFeatures
	 * helpers; all of them open it in private mode.
	 */
	public static final String PREFS_NAME = "Twion";

	/**
	 * Platform API level, read once when the class loads; setIconAlpha chooses its alpha call by
	 * it.
	 */
	public static final int SDK = android.os.Build.VERSION.SDK_INT;

    /**
     * Set on the first run of startTwionMainActivity and read by the static helpers and many
     * callbacks. Anything that uses it before that point finds null.
     */
    public static TwionMainActivity mActivity;

	/**
	 * Tab host from the layout. onCreate adds its tabs in TabIndex order and moves its tab widget
	 * into mHS so the tabs can scroll horizontally.
	 */
	public PatchTabHost mTabHost;

    /**
     * Static, so the count survives activity recreation. It is reloaded from NWITRIES in
     * handleInvalidWheelCode and before each new try.
     */
    private static int wheelIdentificationTries=0;
	/**
	 * Intents built once in startTwionMainActivity. startBlueDrive adds the language extra and
	 * onTopicSelected the link extra before each start, each time overwriting the previous value.
	 */
	private Intent mBlueDriveActivity;
	private Intent mManualActivity;
	/**
	 * Tab last centred by centerTab. The show methods check it to decide whether a subpage may
	 * replace the content, so it has to match the visible tab.
	 */
	private TabIndex mCurrentTab = TabIndex.DRIVEINFOTAB;
	private Settings mySettings;
	private BTMessageCentralService mService;
	/**
	 * Last battery values from updateWheelData, stored only when both wheels report a non-negative
	 * state of charge. They feed getCurrentMinSOC, getCurrentMinResTime and isChargerConnected.
	 */
	private int socLW;
	private int socRW;
	private int remainingChargeTimeLW;
	private int remainingChargeTimeRW;
	private int remainingStandbyTimeLW;
	private int remainingStandbyTimeRW;
	private TourManager myTourManager;
	/**
	 * Repeating 500 ms timer created by startTour; stopTourPressed and the timer's own listener
	 * set it back to null.
	 */
	private MyTimer tourUpdater;
	/**
	 * Per-wheel connect timeouts. At most one of each runs, because starting a timer cancels the
	 * previous one, and null means no timeout is pending.
	 */
	private MyTimer mConnectTimeoutFirstWheel;
	private MyTimer mConnectTimeoutSecondWheel;
	/**
	 * Rebuilt on every showReconnectDialog call that gets past its state check, and shared by both
	 * buttons of the reconnect dialog.
	 */
	private DialogInterface.OnClickListener myReconnectOnClickListener;
	private Context mContext;
	private Dialog mReconnectDialog;
	private ViewGroup tmpViewGroup;
	private String mEntryName;
	private String mPin;
	private int swVersionLW = 0;
	private int hwVersionLW = 0;
	private int swVersionRW = 0;
	private int hwVersionRW = 0;
	/**
	 * Wheel codes of the pair being identified. They start empty and are filled from the device
	 * list result or the code dialog; requestBeepFromWheel sends their first two characters.
	 */
	private String codeLW = "";
	private String codeRW = "";
	/**
	 * Bluetooth addresses and names from the device list result. They are copied into the M24
	 * instance each time valid codes are entered.
	 */
	private String addressLW;
	private String addressRW;
    private String nameLW;
    private String nameRW;

    /**
     * Every dialog of the wheel-pair creation flow is added here, so dismissAllWiDialogs can close
     * them all before the next step shows its own dialog.
     */
    private ArrayList<Dialog> currentWIDialogs = new ArrayList<Dialog>();
	/**
	 * Error code whose detail page was opened last. Back from the general contact page returns to
	 * it, and showMainServiceFragment clears it.
	 */
	private ErrorCodeBeanContainer.CodeBean lastError;
	private boolean hasRun = false;
	/**
	 * True when the detail page was opened from a live error dialog. Back from that page then goes
	 * to drive info instead of the code list, and the back press clears the flag.
	 */
	private boolean jumpToDetailFromCurrentError = false;
	/**
	 * Connection icon looked up in setViews; setConnectionStateIcon shows it only while both
	 * wheels are connected.
	 */
	private ImageView ivConnectionState;
	/**
	 * Static helpers for the service pages. Each of them reaches a context through mActivity, so
	 * startTwionMainActivity must have run at least once.
	 */
	public static class ServiceFeatures {

		/**
		 * Opens the dialer filled with a tel: URI; an empty or null number does nothing. If
		 * starting the plain intent throws ActivityNotFoundException, a chooser is started
		 * instead, also with NEW_TASK set.
		 */
		public static void dialNumber(String number) {
			if (!TextUtils.isEmpty(number)) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + number));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e1) {
					mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.intent_chooser_title)).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}

		/**
		 * Reads vendorId with a default of -1 and looks up only a positive id. A missing key and a
		 * stored 0 therefore both return null.
		 */
		public static Vendor getFavoriteVendor() {

			int vendorId = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("vendorId", -1);
			if (vendorId > 0) {
				return Vendor.getVendorById(vendorId, mActivity);
			}
			return null;
		}

		/**
		 * Returns if a data network connection is available or not.
		 *
		 * @return true if a data network connection is (partly) established, false if no connection exists.
		 */
		public static boolean isNetworkAvailable() {
			ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			return activeNetwork != null && activeNetwork.isConnected();
		}

		/**
		 * Treats any non-empty list of allowed location providers as enabled, and an empty string
		 * as disabled. startTourPressed asks before starting a tour when this returns false.
		 */
		public static boolean locationServicesEnabled() {
            String provider = android.provider.Settings.Secure.getString(mActivity.getContentResolver(),
                    android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return !provider.equals("");
		}

		/**
		 * Builds a send intent with the message/rfc822 type, one recipient, a subject and a body.
		 * Like dialNumber, it falls back to a chooser when no activity takes the intent directly.
		 */
		public static void openMailClient(String pEMailAddress, String pSubject, String pText) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{pEMailAddress});
			intent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
			intent.putExtra(Intent.EXTRA_TEXT, pText);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.intent_chooser_title)).setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		}

		public static void openUrl(String url) {

			if (!TextUtils.isEmpty(url)) {
				if (!url.startsWith("http")) {
					url = "http://" + url;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e1) {
					mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.intent_chooser_title)).setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}

		/**
		 * Reads the list that writeCheckList stored under list_<id>. Each comma-separated item
		 * becomes true exactly when it is "1", so "1,0,1" gives {true,false,true}. Returns null
		 * when nothing is stored.
		 */
		public static boolean[] readCheckList(String pId) {
			SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String checkListState = settings.getString("list_" + pId, null);
			boolean[] values = null;
			if (checkListState != null) {
				String[] states = checkListState.split(",");
				values = new boolean[states.length];
				for (int i = 0; i < states.length; i++) {
					values[i] = states[i].equals("1");
				}
				return values;
			}
			return values;
		}

		/**
		 * Stores the vendor id under vendorId with a synchronous commit. For null it writes
		 * nothing and returns false.
		 */
		public static boolean setFavoriteVendor(Vendor vendor) {

			boolean saved = false;
			if (vendor != null) {
				SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("vendorId", vendor.getId());
				editor.commit();
				saved = true;
			}
			return saved;
		}

		/**
		 * Writes the array as 1s and 0s joined by commas, with no trailing comma, so {true,false}
		 * becomes "1,0". An empty array stores an empty string, which readCheckList reads back as
		 * the one-item list {false}.
		 */
		public static void writeCheckList(String pId, boolean[] pParameters) {
			SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < pParameters.length; i++) {
				builder.append(pParameters[i] ? 1 : 0);
				if (i < pParameters.length - 1) {
					builder.append(",");
				}
			}
			String checkListState = builder.toString();
			editor.putString("list_" + pId, checkListState);
			editor.commit();
		}
	}

	/**
	 * Each field holds the fragment last created for its page. The show methods replace it with a
	 * fresh instance each time, and updateFragments calls a fragment only when its tab and page
	 * are current.
	 */
	private ServiceMainFragment mServiceMainFragment = null;
	private CommonSettingsFragment mCommonSettingsFragment = null;

	public TabIndex getCurrentTabIndex() {
		return mCurrentTab;
	}
	
	private SilentSettingsFragment mSilentSettingsFragment = null;
	private SingleCheckListFragment mSingleChecklistFragment = null;
	private StandbySettingsFragment mStandbySettingsFragment = null;
	private StartBlueDriveFragment mStartBlueDriveFragment = null;
	private TechnicalDataFragment mTechnicalDataFragment = null;
	private TopicListFragment mTopicListFragment = null;
	private TourDetailFragment mTourDetailFragment = null;
	private TourListFragment mTourListFragment = null;
	private VendorSearchFragment mVendorSearchFragment = null;
	private ForeignContactFragment mForeignContactFragment = null;
	private ForeignVendorListFragment mForeignVendorListFragment = null;
	private ErrorCodeMultiViewFragment mErrorCodeMultiViewFragment = null;
	private ErrorCodeSingleViewFragment mErrorCodeSingleViewFragment = null;
	private ErrorCategoryMultiViewFragment mErrorCatMultiViewFragment = null;
	private DriveSettingsFragment mDriveSettingsFragment = null;
	private ConnectionSettingsFragment mConnectionSettingsFragment = null;
	private AboutFragment mAboutFragment = null;
	private GeneralContactFragment mGeneralContactFragment = null;
	private MyDeviceFragment mMyDeviceFragment = null;
	private TourMapFragment mTourMapFragment = null;
	private PersonalDataFragment mPersonalDataFragment = null;
	private DriveInfoFragment mDriveInfoFragment = null;
	private CruiseModeFragment mCruiseModeFragment = null;
	private SafetyInstructionsListFragment mSafetyInstructionsListFragment = null;
    private CruiseModeSafetyInstructionsFragment mCruiseModeSafetyInstructionsFragment = null;
    /**
     * Set when updateTourData pauses a tour because a charger is connected, or finds a paused tour
     * while charging. Once the charger is unplugged, the flag makes updateTourData ask whether to
     * resume.
     */
    private boolean mUnplugFlag = false;
	/**
	 * Progress dialogs opened by showIndeterminateProgressDialog; closeIndeterminateProgressDialog
	 * dismisses and clears all of them at once.
	 */
	private ArrayList<Dialog> mProgressDialogs = new ArrayList<Dialog>();

	/**
	 * Category of the code list last opened, used to rebuild that list on back presses from its
	 * subpages.
	 */
	private String mErrorCat = new String();
	/**
	 * Allows one error-code dialog at a time across both wheels. It is set when a dialog is queued
	 * and cleared only by resetErrorDialogShowingFlag.
	 */
	private boolean mErrorDialogShowing = false;
	/**
	 * integerFormat and twoDigitFormat together build the m:ss wait text; 3 and 7 give "3:07".
	 */
	private DecimalFormat integerFormat = new DecimalFormat("#0");
	private DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");
	private DecimalFormat twoDigitFormat = new DecimalFormat("#00");
	/**
	 * Page currently shown in the tab content. setCurrentFragmentIndex copies the old value to
	 * mPreviousFragmentIndex before changing it, and onBackPressed, updateFragments and
	 * updateWheelData branch on this value.
	 */
	private FragmentIndex mCurrentFragmentIndex = FragmentIndex.DRIVEINFOFRAGMENT;
    private FragmentIndex mPreviousFragmentIndex = FragmentIndex.DRIVEINFOFRAGMENT;
    
    /**
     * Language last applied by setLanguage. Each later run of startTwionMainActivity applies it
     * again on resume.
     */
    private int mLanguage = 0;
	private AlertDialog mCruiseModeWarningDialog;
	/**
	 * Guards that keep the reconnect dialog and the no-answer dialog from being shown twice. Each
	 * is cleared by its dialog's buttons or dismissal.
	 */
	private boolean mShowingReconnectDialog = false;
	private boolean mShowingWheelDoesNotAnswerDialog = false;
    private FragmentManager mFragmentManager;
	private AlertDialog mWheelDoesNotAnswerDialog = null;
	/**
	 * Stops stopTourPressed from opening a second tour dialog while one is still open.
	 */
	private boolean mStoreTourDialogShowing = false;
	/**
	 * Non-null while the name and PIN dialog of a new pair is in use. onStringInput reads its
	 * fields, and tryToStoreWheelpair sets it back to null once the pair is saved.
	 */
	private StoreWheelPairDialog mStoreWheelpairDialog = null;
	/**
	 * Screen-blocking dialogs from lockScreen; the list is created on the first lock.
	 */
	private ArrayList<Dialog> mDisplayBlockDialogs = null;
    /**
     * True from a play-again tap until the next wheelIdentificationCallBack. While it is true,
     * every button of the wheel-choice dialogs is ignored.
     */
    private boolean playAgainActive=false;
    // Wheel Identification
    private String mWheelPairPINA, mWheelPairPINB;
    private String mWheelPairName;
    
    /**
     * One flag per wheel error number, indexed by the number minus one, so error 1 uses slot 0. A
     * set flag stops that error from raising a dialog again until resetShownErrors runs, or until
     * startBlueDrive clears slot 37.
     */
    private boolean[] shownErrorDialogsLeftWheel = new boolean[WheelData.WheelErrors.FEHLER_ANZAHL_SYSTEM];
    private boolean[] shownErrorDialogsRightWheel = new boolean[WheelData.WheelErrors.FEHLER_ANZAHL_SYSTEM];
	
	/**
	 * Stack of codes raised by error dialogs. The detail button pops the newest entry, and the
	 * stack's size decides where back from the general contact page goes.
	 */
	private ArrayList<ErrorCodeBeanContainer.CodeBean> tmpErrorCodes = new ArrayList<ErrorCodeBeanContainer.CodeBean>();
	
	/**
	 * Error codes loaded from the assets by setErrorCodes; setLanguage reloads them after changing
	 * the locale.
	 */
	private ErrorCodeBeanContainer mErrorCodeBeanContainer;
    /**
     * Limits showDoYouWantToConnectDialog to one prompt until setDialogBlock sets it back to
     * false.
     */
    private boolean blockDialog = false;
    /**
     * Horizontal scroll view that onCreate wraps around the tab widget; centerTab scrolls it.
     */
    private HorizontalScrollView mHS;
    
    /**
     * Clears blockDialog, so the next showDoYouWantToConnectDialog call shows its prompt again.
     */
    public void setDialogBlock(){
    	blockDialog=false;
    }
    
    /**
     * Inflates the indicator layout for one tab. startTwionMainActivity later treats its first
     * child as the icon ImageView.
     */
    private static View createTabView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    }
    
    public static TwionMainActivity getMainActivity() {
    	return mActivity;
    }

    /**
     * The body is empty and super is not called, so neither this activity nor its fragment manager
     * writes anything to the state bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Returns null for a missing key. startDeviceListActivity writes defaults for both attempt
     * keys when their values cannot be parsed.
     */
    public static String getPref(String key) {
        return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }
    
    /**
     * A null value removes the key instead of storing it; updateData12 uses this to drop the old
     * address entry. commit() writes synchronously.
     */
    public static void setPref(String key, String value) {
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Runs startTwionMainActivity first, so mActivity and the settings exist. With several stored
     * pairs the user picks one from a list, with exactly one it is connected without asking, and
     * with none the method returns false. A true result means only that a pair existed, not that
     * the connection succeeded.
     */
    public boolean selectOneStoredWheelpairToConnect(){
        boolean found=true;
        startTwionMainActivity();
        CharSequence[] charSeq = WheelpairDatabaseHelper.getAllEntryNames(this);
        if (charSeq.length > 0) {
            if(charSeq.length>1){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.choose_wheelpair);
                builder.setItems(charSeq,
                        new MySelectWheelPairListener(this, M24.getInstance(this), charSeq, MySelectWheelPairListener.CONNECT));
                AlertDialog alert = builder.create();
                alert.show();
            }else{
                MySelectWheelPairListener selectWheelpairListener=new MySelectWheelPairListener(this, M24.getInstance(this), charSeq, MySelectWheelPairListener.CONNECT);
                selectWheelpairListener.selectWheelPairByName(charSeq[0]);
            }
        } else {
            found=false;
        }
        return found;
    }

    /**
     * Central step of wheel-pair creation, reacting to the current creation state. Both connect
     * timers stop first, and playAgainActive is cleared so the choice dialogs accept taps again.
     * Failure, identification results and invalid codes close the open flow dialogs before the
     * next dialog appears; a freshly connected wheel is asked to beep. Any other state does
     * nothing.
     */
    public void wheelIdentificationCallBack(){
        AL.e("M24", "wheelIdentificationCallBack - State: " + M24StateHandler.getCreateWheelPairState().name());
        cancelBothConnectTimers();
        playAgainActive=false; //enable the play again button
        switch (M24StateHandler.getCreateWheelPairState()) {
            case CONNECTING_FAILED:
                dismissAllWiDialogs();
                establishingConnectionFailed();
                break;
            case IDENTIFY_FIRST_WHEEL:
                dismissAllWiDialogs();
                handleWISuccessFirstWheel();
                break;
            case IDENTIFY_SECOND_WHEEL:
                dismissAllWiDialogs();
                handleWISuccessSecondWheel();
                break;
            case INVALID_WHEELCODES:
                dismissAllWiDialogs();
                handleInvalidWheelCode();
                break;
            case CONNECTED_FIRST_WHEEL:
                requestBeepFromWheel();
                break;
            case CONNECTED_SECOND_WHEEL:
                requestBeepFromWheel();
                break;
            default:
                break;
        }
    }

    /**
     * Spaces out retries by the stored attempt count. Up to 3 attempts the invalid-code message
     * shows at once, from 4 to 9 it shows after a 2 second delay, and from 10 on the lockout
     * starts with a try-again text showing the full 5:00. The OK of that text ends the flow: the
     * connection closes, the screen unlocks and the state returns to INIT.
     */
    private void handleInvalidWheelCode(){
        wheelIdentificationTries=Integer.parseInt(this.getPref(NWITRIES));
        if(Integer.parseInt(getPref(NWITRIES))<=3){
            showWheelcodesInvalidMessage();
        }else if((Integer.parseInt(this.getPref(NWITRIES)))<NMAXTRIES){
            MyTimer wait2s=new MyTimer(2000, false, new MyTimerListener() {

                @Override
                public void timerExceeded() {
                    showWheelcodesInvalidMessage();
                }
            });
            wait2s.start();
        }else if((Integer.parseInt(this.getPref(NWITRIES)) >= NMAXTRIES)){
            // Storing the start of the lockout here lets startDeviceListActivity compute the
            // remaining wait from TIME_OF_LAST_WI_TRY.
            setPref(TIME_OF_LAST_WI_TRY, String.valueOf(System.currentTimeMillis()));
            try{
                Long.parseLong(this.getPref(TIME_OF_LAST_WI_TRY));
            } catch (NumberFormatException e1) {
                long timeoflasttry=-1;
                setPref(TIME_OF_LAST_WI_TRY, String.valueOf(timeoflasttry));
            }
            // Fixed at five minutes because the lockout has just begun, matching TIMETOWAIT;
            // startDeviceListActivity computes the remaining time for later attempts.
            int minutes = 5;
            int seconds = 0;

            String template = getString(R.string.try_again);
            final String text = String.format(template, integerFormat.format(minutes) + ":" + twoDigitFormat.format(seconds));
            // Posted to the UI thread because this path also runs when a connect timer's listener
            // calls wheelIdentificationCallBack.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HintDialog.show(mActivity, text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeConnection(true);
                            unlockScreen();
                            M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
                        }
                    });
                }
            });
        }
    }

    /**
     * Once the first connected wheel has beeped, asks which side it is on. Left keeps the order
     * and connects the second wheel, right marks the pair for swapping before connecting it, and
     * the middle button asks for the beep again. The dialog is tracked in currentWIDialogs so the
     * next callback closes it.
     */
    private void handleWISuccessFirstWheel(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Dialog tmpDialog=CustomDialogThreeButtons.show(mActivity, getString(R.string.left_wheel), getString(R.string.play_again), getString(R.string.right_wheel), getString(R.string.select_wheel), getString(R.string.src_beep),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // While a replayed beep is pending every button is ignored;
                                // wheelIdentificationCallBack clears the flag again.
                                if(!playAgainActive){
                                    switch (v.getId()) {
                                        case R.id.buttonL: // left wheel
                                            connectToSecondWheelForWheelpairCreation();
                                            break;
                                        case R.id.buttonM: //Play Again
                                            if (!playAgainActive) {
                                                playAgainActive = true;
                                                dismissAllWiDialogs();
                                                requestBeepFromWheel();
                                            }
                                            break;
                                        case R.id.buttonR: // right wheel
                                            M24.getInstance(mActivity).setSwapNecessary(true);
                                            connectToSecondWheelForWheelpairCreation();
                                            break;
                                    }
                                }
                            }
                        });
                        currentWIDialogs.add(tmpDialog);
            }
        });
    }

    /**
     * Same choice for the second wheel, which then leads to storing the pair. Here left needs the
     * swap, because the second wheel was connected as the right wheel. Either side resets the
     * attempt counter to 0 before storeWheelPair.
     */
    private void handleWISuccessSecondWheel(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Dialog tmpDialog=CustomDialogThreeButtons.show(mActivity, getString(R.string.left_wheel), getString(R.string.play_again), getString(R.string.right_wheel), getString(R.string.select_wheel), getString(R.string.src_beep),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!playAgainActive) {
                                    switch (v.getId()) {
                                        case R.id.buttonL: // left wheel
                                            M24.getInstance(mActivity).setSwapNecessary(true);
                                            setPref(NWITRIES, String.valueOf(0));
                                            storeWheelPair();
                                            break;
                                        case R.id.buttonM: //Play Again
                                            if (!playAgainActive) {
                                                playAgainActive = true;
                                                dismissAllWiDialogs();
                                                requestBeepFromWheel();
                                            }
                                            break;
                                        case R.id.buttonR: // right wheel
                                            setPref(NWITRIES, String.valueOf(0));
                                            storeWheelPair();
                                            break;
                                    }
                                }
                            }
                        });
                        currentWIDialogs.add(tmpDialog);
            }
        });
    }
    
    /**
     * Records the tab as current, scrolls the tab strip so the tab's centre is at the screen
     * centre, and dims every other icon to 0.3. On a 720 px screen, a tab at left 600 with width
     * 120 gives 600 + 60 - 360 = 300. A tab near the left edge gives a negative value, which
     * becomes 0.
     */
    public void centerTab(TabIndex tab) {
    	mCurrentTab = tab;
    	TabWidget tabWidget = mTabHost.getTabWidget();
      	int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
    	int leftX = tabWidget.getChildAt(tab.ordinal()).getLeft();
      	int newX = leftX + tabWidget.getChildAt(tab.ordinal()).getWidth()/2 - screenWidth/2; 
    	if (newX<0)
    		newX = 0;
    	mHS.smoothScrollTo(newX, 0);
    	for (int i=0; i<TabIndex.values().length; i++) {
	    	tmpViewGroup = (ViewGroup) mTabHost.getTabWidget().getChildAt(i);
	    	ImageView imageView = (ImageView) tmpViewGroup.getChildAt(0);
    		if (i==tab.ordinal())
    			setIconAlpha(imageView, 1.0);
    		else
    			setIconAlpha(imageView, 0.3);
    	}
    }
    
    /**
     * Cycles the left display mode 0, 1, 2, 3, 4 and back to 0. The drive info page forgets its
     * last left mode, so the next update redraws that side.
     */
    public void changeDispModeLeft(View v) {
		int tmp = mySettings.getDispModeLeft();
		if (++tmp == 5) {
			tmp = 0;
		}
        mySettings.setDispModeLeft(tmp);
        if(mDriveInfoFragment!=null)
		    mDriveInfoFragment.forgetLastModeLeft();
		updateFragments(false);
	}
	
	/**
	 * Cycles the right display mode 0, 1, 2, 3 and back to 0, so it has one mode fewer than the
	 * left side.
	 */
	public void changeDispModeRight(View v) {
		int tmp = mySettings.getDispModeRight();
		if (++tmp == 4) {
			tmp = 0;
		}
        mySettings.setDispModeRight(tmp);
        if(mDriveInfoFragment!=null)
		    mDriveInfoFragment.forgetLastModeRight();
		updateFragments(false);
	}
	    
	/**
	 * Closes the progress dialogs and shows at most one non-cancelable no-answer hint, whose OK
	 * closes the connection as user-intended. Dismissal clears the flag, and showReconnectDialog
	 * dismisses this dialog when it takes over.
	 */
	public void wheelDoesNotAnswer() {
		runOnUiThread(new Runnable() {
			public void run() {
				closeIndeterminateProgressDialog();
				if (!mShowingWheelDoesNotAnswerDialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							closeConnection(true);
						}
					});
					builder.setMessage(getString(R.string.hint_no_answer));
					builder.setTitle(getString(R.string.hint));
					mWheelDoesNotAnswerDialog = builder.create();
					mWheelDoesNotAnswerDialog.setCancelable(false);
					mWheelDoesNotAnswerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mShowingWheelDoesNotAnswerDialog = false;
						}
					});
					mShowingWheelDoesNotAnswerDialog = true;
					mWheelDoesNotAnswerDialog.show();
				}
			}
		});
	}

	/**
	 * Tears down the link in a fixed order: timers first, then a running tour is paused, then the
	 * communication threads stop before the streams close. A user-intended disconnect resets the
	 * state to NEVER_CONNECTED. Otherwise, if a service exists, a disconnect notification is
	 * posted and the reconnect dialog offered. Returns whether both wheels were connected before
	 * the call.
	 */
	public boolean closeConnection(boolean userIntendedDisconnect) {
		cancelBothConnectTimers();
		boolean conSet = false;
		if (M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.BOTH_CONNECTED) {
			conSet = true;
		}
		if (myTourManager.isTourStarted()) {
			pauseTour();
		}
		if (mService != null) {
			mService.stopCommunicationThreads();
		}
		try {
			M24.getInstance(this).closeStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (userIntendedDisconnect) {
			M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.NEVER_CONNECTED);
		} else {
			if (mService != null) {
				mService.postDisconnectNotification();
				showReconnectDialog();
			}
		}
		// Stored so the normal connect timers ignore a timeout that follows a deliberate
		// disconnect.
		M24StateHandler.setIntendedDisconnect(userIntendedDisconnect);
		updateFragments(false);
		setConnectionStateIcon();
		return conSet;
	}

	/**
	 * Dismisses every dialog opened with showIndeterminateProgressDialog and empties the list. Runs
	 * on the UI thread, after any show posted before it.
	 */
	public void closeIndeterminateProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mProgressDialogs!=null){
					for (Dialog tmpDialog : mProgressDialogs) {
						tmpDialog.dismiss();
					}
					mProgressDialogs.clear();
				}
			}
		});
	}

	/**
	 * Lists the stored pairs for deletion through the listener's DELETE mode, or shows a
	 * no-entries toast when there are none.
	 */
	public void deleteWheelPair() {
		CharSequence[] charSeq = WheelpairDatabaseHelper.getAllEntryNames(this);
		if (charSeq.length > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.choose_wheelpair);
			builder.setItems(charSeq, new MySelectWheelPairListener(this, M24.getInstance(this), charSeq, MySelectWheelPairListener.DELETE));
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(this, R.string.no_entries, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Progress dialogs close through a posted runnable, while the flow dialogs close immediately
     * on the calling thread. The list is recreated if null and emptied afterwards.
     */
    private void dismissAllWiDialogs(){
        closeIndeterminateProgressDialog();
        if(currentWIDialogs==null){
            currentWIDialogs=new ArrayList<Dialog>();
        }
        for(Dialog tmp:currentWIDialogs){
            if(tmp!=null){
                tmp.dismiss();
            }
        }
        currentWIDialogs.clear();
    }

	/**
	 * Sends the task to the background instead of finishing. Back on a root page and the
	 * no-adapter path of setUpBluetooth therefore leave the activity alive.
	 */
	@Override
	public void finish() {
		super.moveTaskToBack(true);
	}

	/**
	 * Returns the shorter of the two standby times, or -1 unless both are above zero; 30 and 45
	 * give 30, while 30 and 0 give -1. showRemTimeDialog multiplies the value by 60000, so it is
	 * in minutes.
	 */
	public int getCurrentMinResTime() {
		if(remainingStandbyTimeLW>0&&remainingStandbyTimeRW>0){
			return Math.min(remainingStandbyTimeLW,remainingStandbyTimeRW);
		}else{
			return -1;
		}
	}

	/**
	 * Lower charge of the two wheels. Both values start at 0 until updateWheelData stores
	 * readings.
	 */
	public int getCurrentMinSOC() {return Math.min(socLW, socRW);}

	public int getSocLW() {
		return socLW;
	}

	public int getSocRW() {
		return socRW;
	}

	/**
	 * A wheel counts as charging when its remaining charge time is above zero and not NOTCHARGING,
	 * and one charging wheel is enough. Left 255 and right 0 give false; left 40 gives true.
	 */
	public boolean isChargerConnected(){
		boolean chargerConnected=false;
		if(((remainingChargeTimeLW>0)&&(remainingChargeTimeLW!=NOTCHARGING))||((remainingChargeTimeRW>0)&&(remainingChargeTimeRW!=NOTCHARGING))){
			chargerConnected=true;
		}
		return chargerConnected;
	}
	
	public DriveInfoFragment getDriveInfoFragment() {
		return mDriveInfoFragment;
	}
	
	public TourMapFragment getTourMapFragment() {
		return mTourMapFragment;
	}
	
	public TourDetailFragment getTourDetailFragmentFragment() {
		return mTourDetailFragment;
	}
	
	public TourListFragment getTourListFragment() {
		return mTourListFragment;
	}
	
	/**
	 * Returns the singleton instance rather than the myTourManager field.
	 */
	public TourManager getTourManager() {
		return TourManager.getInstance(this);
	}

	/**
	 * Counts every submitted pair of codes as an attempt and stores the count in NWITRIES before
	 * checking the codes. If both codes are exactly 8 characters, codes, addresses and names go to
	 * the M24 instance and the identification hint appears; otherwise the invalid-code message
	 * appears. A null code ends in the NullPointerException handler.
	 */
	private void handleWheelCodeDialogInput(String code1, String code2) {
		dismissAllWiDialogs();
        // Parsing needs NWITRIES to hold a number; startDeviceListActivity writes 0 there when it
        // cannot parse the value.
        wheelIdentificationTries=Integer.parseInt(getPref(NWITRIES))+1;
        setPref(NWITRIES, String.valueOf(wheelIdentificationTries));
		try {
		codeLW = code1;
		codeRW = code2;
        if (codeLW.length() == 8 && codeRW.length() == 8) {
            M24.getInstance(mActivity).setLeftWheelCode(codeLW);
            M24.getInstance(mActivity).setRightWheelCode(codeRW);
            M24.getInstance(mActivity).setLeftWheelAddress(addressLW);
            M24.getInstance(mActivity).setRightWheelAddress(addressRW);
            M24.getInstance(mActivity).setLeftWheelName(nameLW);
            M24.getInstance(mActivity).setRightWheelName(nameRW);
			showWheelIdentificationHint();
		} else {
			showWheelcodesInvalidMessage();
		}} catch (NullPointerException e) {
			AL.e("twion", e.toString());
		}
	}

	/**
	 * Hides the soft keyboard for the focused view. With no focused view, the NullPointerException
	 * is swallowed and nothing happens.
	 */
	public void hideKeyboard(){
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}catch(NullPointerException e){

		}
	}

    /**
     * Requests a beep from exactly one of the Wheels
     */
    public void requestBeepFromWheel() {
        char[] wheelcode = new char[2];
        boolean wait = false;
        BluetoothConnection conn = null;

        // The IDENTIFY states set wait and fall through into the matching CONNECTED case, so a
        // replayed beep takes the same path as the first one, only with waiting on. Both paths
        // move the state to the REQUEST_BEEP state of their wheel. The wheel is addressed by the
        // first two characters of its code; code "AB123456" sends 'A' and 'B'.
        switch (M24StateHandler.getCreateWheelPairState()) {
            case IDENTIFY_FIRST_WHEEL:
                wait = true;
            case CONNECTED_FIRST_WHEEL:
                // beep wanted from exactly one wheel (left)
                M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.REQUEST_BEEP_FIRST_WHEEL);

                wheelcode[0] = codeLW.charAt(0);
                wheelcode[1] = codeLW.charAt(1);
                conn = M24.getInstance(mActivity).getLeftWheelConnection();
                break;
            case IDENTIFY_SECOND_WHEEL:
                wait = true;
            case CONNECTED_SECOND_WHEEL:
                // beep wanted from exactly one wheel (right)
                M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.REQUEST_BEEP_SECOND_WHEEL);

                wheelcode[0] = codeRW.charAt(0);
                wheelcode[1] = codeRW.charAt(1);
                conn = M24.getInstance(mActivity).getRightWheelConnection();
                break;
            default:
                break;
        }
        // In any other state conn stays null, so no identification thread starts.
        if (conn != null) {
            (new M24WheelIdentification(this, conn, wheelcode, wait)).start();
        }
    }

	public boolean isM24CommunicationInitDone(){
		return M24Communication.getInstance(this).isInitDone();
	}
	
	/**
	 * True only when the application's service exists and the M24 instance reports both wheels
	 * connected.
	 */
	public boolean isBothWheelsConnected() {
		return (TwionApplication.getService()!=null && M24.getInstance(this).areBothWheelsConnected());
	}

	/**
	 * Routes results by request code. The Bluetooth results act only on RESULT_OK: the reconnect
	 * result closes the connection as unintended and connects the first wheel, and the normal
	 * result restarts stored-pair selection. The device list result copies both wheels' address,
	 * code and name into fields and the M24 instance, then locks the screen and shows the
	 * identification hint. Missing extras end in the NullPointerException handler.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_ENABLE_BT_RECONNECT:
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, R.string.bt_enabled, Toast.LENGTH_LONG).show();
					closeConnection(false);
					connectToFirstWheelNormally();
				}
				break;
			case REQUEST_ENABLE_BT_NORMAL:
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, R.string.bt_enabled, Toast.LENGTH_LONG).show();
					establishConnectionToStoredWheelpair();
				}
				break;
			case REQUEST_DEVICELIST_ACTIVITY:
				if (resultCode == Activity.RESULT_OK) {
					try {
						addressLW = data.getExtras().getString("device_1_address");
						codeLW = data.getExtras().getString("device_1_rc");
						nameLW = data.getExtras().getString("device_1_name");
						addressRW = data.getExtras().getString("device_2_address");
						codeRW = data.getExtras().getString("device_2_rc");
                        nameRW = data.getExtras().getString("device_2_name");
						M24.getInstance(this).setLeftWheelCode(codeLW);
						M24.getInstance(this).setRightWheelCode(codeRW);
						M24.getInstance(this).setLeftWheelAddress(addressLW);
						M24.getInstance(this).setRightWheelAddress(addressRW);
                        M24.getInstance(this).setLeftWheelName(nameLW);
                        M24.getInstance(this).setRightWheelName(nameRW);
                        lockScreen();
						showWheelIdentificationHint();
					} catch (NullPointerException e) {
						AL.e("Device not found", e.getMessage());
					}
				}
				break;
            case REQUEST_START_PAGE:
                startTwionMainActivity();
			break;
			default:
				AL.e(getString(R.string.drive_info), "unknown onActivityResult");
				break;
		}
	}
	
    /**
     * The four root pages (drive info, common settings, service main and cruise mode) use the
     * default back handling, which ends in the overridden finish. Any other page goes one level up
     * within its tab: back to drive info, to common settings or to cruise mode, or along the
     * service routes below.
     */
    @Override
    public void onBackPressed() {
		if(mCurrentFragmentIndex!=FragmentIndex.DRIVEINFOFRAGMENT
		&& mCurrentFragmentIndex!=FragmentIndex.COMMONSETTINGSFRAGMENT
		&& mCurrentFragmentIndex!=FragmentIndex.MAINSERVICEFRAGMENT
        && mCurrentFragmentIndex!=FragmentIndex.CRUISEMODEFRAGMENT)
		{
			switch (mCurrentTab) {
			case DRIVEINFOTAB:
				showDriveInfo(false);
				break;
			case INFOTAB:
				switch(mCurrentFragmentIndex){
					// An open info layer closes first; the next back press returns to the service
					// main page.
					case VENDORSEARCHFRAGMENT:
						if (mVendorSearchFragment != null) {
							if (mVendorSearchFragment.isInfoLayerVisible()) {
								mVendorSearchFragment.hideInfoLayer();
							} else {
								showMainServiceFragment();
							}
						}
						break;
					case GENERALCONTACTFRAGMENT:
						// Returns to the last error's detail page only when no raised codes are
						// still stacked; otherwise it goes to the service main page.
						if (tmpErrorCodes.size()==0&&lastError!=null) {
							showErrorCodeDetailFragment(lastError);
						}else{
							showMainServiceFragment();
						}
						break;
					case ERRORCATMULTIVIEWFRAGMENT:
						showMainServiceFragment();
						break;
					case ERRORCODEMULTIVIEWFRAGMENT:
						showErrorCatMultiViewFragment();
						break;
					case ERRORCODEDETAILFRAGMENT:
						// A detail page opened from a live error dialog returns to drive info and
						// clears the flag; otherwise back goes to the code list of mErrorCat.
						if( !(jumpToDetailFromCurrentError) )
							showErrorCodeMultiViewFragment(mErrorCat);
						else
						{
							showDriveInfo(false);
							jumpToDetailFromCurrentError = false;
						}
						break;
					case TECHNICALDATAFRAGMENT:
						showManualMainFragment();
						break;
					case FOREIGNVENDORLISTFRAGMENT:
						showMainServiceFragment();
						break;
					case FOREIGNCONTACTFRAGMENT:
						showForeignVendorListFragment();
						break;
					case ERRORCATDESCRIPTION:
						showErrorCatMultiViewFragment();
						break;
					case ERRORMULTIDESCRIPTION:
						showErrorCodeMultiViewFragment(mErrorCat);
						break;
                    // Safety instructions opened from the cruise mode warning return to cruise
                    // mode; those opened from the list return to the list.
                    case CRUISE_MODE_SI_FRAGMENT:
                        if (mCruiseModeSafetyInstructionsFragment.wasTriggeredByDialog()) {
                            showCruiseModeFragment();
                        }
                        else {
                            showSafetyInstructionsList();
                        }
                        break;
					default:
						showMainServiceFragment();
						break;
				}
				break;
			case COMMONSETTINGSTAB:
				showCommonSettings();
				break;
			case CRUISEMODETAB:
				showCruiseModeFragment();
				break;
			default:
				super.onBackPressed();
				break;
			}
		}else{
			super.onBackPressed();
		}
    }
	
    /**
     * The order matters. The tab host must exist before tabs are added, the tab widget must be
     * inside mHS before startTwionMainActivity centres a tab, and startTwionMainActivity must run
     * before updateData12, which reads the mySettings it sets.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = TwionApplication.getService();
        setContentView(R.layout.twion_main);
		mTabHost = (PatchTabHost) findViewById(android.R.id.tabhost);
		mFragmentManager = getSupportFragmentManager();
		mTabHost.setup(this, mFragmentManager, android.R.id.tabcontent);
		
		// Each tab's tag is its TabIndex ordinal as a string, "0" to "8"; the tab listener parses
		// it back.
		setupTab(TabIndex.CONNECTIONSETTINGSTAB.ordinal() + "", ConnectionSettingsFragment.class);
		setupTab(TabIndex.DRIVEINFOTAB.ordinal() + "", DriveInfoFragment.class);
		setupTab(TabIndex.CRUISEMODETAB.ordinal() + "", CruiseModeFragment.class);
		setupTab(TabIndex.SILENTSETTINGSTAB.ordinal() + "", SilentSettingsFragment.class);
		setupTab(TabIndex.DRIVESETTINGSTAB.ordinal() + "", DriveSettingsFragment.class);
		setupTab(TabIndex.INFOTAB.ordinal() + "", ServiceMainFragment.class);
		setupTab(TabIndex.COMMONSETTINGSTAB.ordinal() + "", CommonSettingsFragment.class);
		setupTab(TabIndex.BLUEDRIVETAB.ordinal() + "", StartBlueDriveFragment.class);
		setupTab(TabIndex.STANDBYSETTINGSTAB.ordinal() + "", StandbySettingsFragment.class);

		// Move tab widget from vertical LinearLayout to HorizontalScrollView
		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		LinearLayout linearLayout = (LinearLayout) tabWidget.getParent();
		mHS = new HorizontalScrollView(this);
		mHS.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.addView(mHS, 0);
		linearLayout.removeView(tabWidget);
		mHS.addView(tabWidget);
		mHS.setHorizontalScrollBarEnabled(false);
		
		startTwionMainActivity();
		setTab(TabIndex.DRIVEINFOTAB);
		setErrorCodes();
		resetShownErrors();
		mContext = this;
		updateData12();
    }
    
    /**
     * Unbinds from the service only when the activity is finishing, so a recreated activity keeps
     * the binding. Any exception is printed and ignored.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	try {
	    	if (isFinishing())
	    		TwionApplication.unbindFromService();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Is called when the user selects a ErrorCategory....
	 */
	@Override
	public void onErrorCatSelected(String cat) {
		// Remembered so back presses from this list's subpages can rebuild the same category.
		mErrorCat = cat;
		showErrorCodeMultiViewFragment(cat);
	}
	
	/**
	 * Is called when the user selects a ErrorCode....
	 */
	@Override
	public void onErrorCodeSelected(ErrorCodeBeanContainer.CodeBean pCode) {
		// Stored so back from the general contact page can return to this detail page.
		lastError = pCode;
		showErrorCodeDetailFragment(pCode);
	}

	/**
	 * Consumes the menu key so no options menu opens; all other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Settings are stored at every pause, the last lifecycle callback the platform always delivers
	 * before the process may be killed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Settings.getInstance(this).storeSettings();
		try{
			if (!M24.getInstance(this).areBothWheelsConnected()) {
				TourManager.getInstance(this).isTourStarted();
			}
		} catch(Exception e) {
		}
	}
	
	@Override
	public void onPlayVideo(String file) {
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
    /**
     * Calls startTwionMainActivity on every resume. After the first run this only reapplies the
     * language, marks the activity type NORMAL, has drive info forget its modes and refreshes the
     * connection icon.
     */
    @Override
    public void onResume() {
        super.onResume();
       startTwionMainActivity();
    }
	
	/**
	 * mySettings is also fetched here, so it is set before onResume runs.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mySettings = Settings.getInstance(this);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Handles the store dialog of a new pair; the name and both PINs are copied first so any
	 * failure can reopen a filled dialog through tryToStoreWheelpair. On the positive button, an
	 * empty name, a PIN that is not four characters long or mismatching PIN entries set
	 * STORE_WHEELPAIR_FAULT and reopen the dialog. An existing name asks whether to overwrite,
	 * where no reopens the dialog and yes saves. Otherwise the pair is saved, and any other button
	 * asks whether to abort.
	 */
	@Override
	public void onStringInput(DialogInterface dialog, int which, String input) {
		if (mStoreWheelpairDialog != null) {
            // The state is set to STORE_WHEELPAIR up front. tryToStoreWheelpair saves unless a
            // check below changes it to STORE_WHEELPAIR_FAULT.
            M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR);
            mWheelPairName=mStoreWheelpairDialog.getmInputName().getText().toString();
            mWheelPairPINA=mStoreWheelpairDialog.getInputPINA().getText().toString();
            mWheelPairPINB=mStoreWheelpairDialog.getInputPINB().getText().toString();

			if (which == DialogInterface.BUTTON_POSITIVE) {try {
				if (mStoreWheelpairDialog.getmInputName().getText().length() == 0) {
					Toast.makeText(this, getString(R.string.enter_name), Toast.LENGTH_LONG).show();
                    M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR_FAULT);
                    tryToStoreWheelpair(mWheelPairName, mWheelPairPINA, mWheelPairPINB);
                }else if (mStoreWheelpairDialog.getInputPINA().getText().length()>=PINLEN_MIN && mStoreWheelpairDialog.getInputPINA().getText().length()<=PINLEN_MAX ) {
                    if(!mStoreWheelpairDialog.getInputPINB().getText().toString().equals(mStoreWheelpairDialog.getInputPINA().getText().toString())){
                        Toast.makeText(this, getString(R.string.pin_conf_failed), Toast.LENGTH_LONG).show();
                        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR_FAULT);
                        tryToStoreWheelpair(mWheelPairName, mWheelPairPINA, mWheelPairPINB);
                    }else{
                        //new PIN is ok
                        if (WheelpairDatabaseHelper.getAllEntryNames(this)!=null) {
                            boolean alreadyExists = false;
                            for (CharSequence name: WheelpairDatabaseHelper.getAllEntryNames(this)) {
                                if (mWheelPairName.equals(name)) {
                                    alreadyExists = true;
                                    break;
                                }
                            }
                            if(alreadyExists){
                                YesNoDialog.show(this, getString(R.string.wi_already_there), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch(which) {
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR_FAULT);
                                                break;
                                        }
                                        tryToStoreWheelpair(mWheelPairName, mWheelPairPINA, mWheelPairPINB);
                                    }
                                });
                            }else{
                                tryToStoreWheelpair(mWheelPairName, mWheelPairPINA, mWheelPairPINB);
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.enter_valid_pin), Toast.LENGTH_LONG).show();
                    M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR_FAULT);
                    tryToStoreWheelpair(mWheelPairName, mWheelPairPINA, mWheelPairPINB);
                }
			} catch (NullPointerException e) {
			}} else {
                showReallyAbortWIDialog();
			}
		}
	}
	
	/**
	 * Two topic ids open pages inside the service tab; every other id opens the manual activity
	 * with the id as its link extra. matches() requires the whole id to fit the pattern, and these
	 * patterns contain no special characters, so each test is an exact comparison.
	 */
	@Override
	public void onTopicSelected(ContentBean.Topic pTopic, int position) {
		if (pTopic.getId().matches("techdata")) {
			showTechnicalDataFragment();
		} else if (pTopic.getId().matches("safetyinstructions")) {
			showSafetyInstructionsList();
		} else {
			mManualActivity.putExtra("link", pTopic.getId());
			startActivity(mManualActivity);
		}
	}
	
	/**
	 * Is called when the user selects a Vendor. This VendorID is transmitted to the
	 * ForeignContactFragment to show all infos about this Vendor.
	 * 
	 * @param vendor the selected vendor
	 */
	@Override
	public void onVendorSelected(Vendor vendor) {
		showForeignContactFragment(vendor);
	}
	
	/**
	 * Pauses the current tour.
	 */
	public void pauseTour() {
		myTourManager.pauseTour();
		updateFragments(false);
	}
	
	/**
	 * Acts only when both wheels were connected and no pair is being created. It sets DISCONNECTED
	 * before calling closeConnection(false), so the showReconnectDialog call inside
	 * closeConnection finds the changed state and only unlocks the screen and updates the icon.
	 * The dialog appears once and replaces a no-answer dialog. Yes checks Bluetooth before
	 * connecting the first wheel; no returns to drive info as never connected.
	 */
	public void showReconnectDialog() {
		unlockScreen();
		if (!M24StateHandler.isCreatingNewWheelpair()
			&& M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.BOTH_CONNECTED)
		{
			M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.DISCONNECTED);
			closeConnection(false);
			myReconnectOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.NEVER_CONNECTED);
							showDriveInfo(false);
							mShowingReconnectDialog = false;
							break;
						case Dialog.BUTTON_POSITIVE:
							mShowingReconnectDialog = false;
							// If Bluetooth is off, the enable request goes out with the reconnect
							// code, and onActivityResult connects once the user enables it.
							if (setUpBluetooth(REQUEST_ENABLE_BT_RECONNECT)) {
								connectToFirstWheelNormally();
							}
							break;
						default:
							break;
					}
				}
			};
			if (!mShowingReconnectDialog) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle(R.string.hint);
						View v = getLayoutInflater().inflate(R.layout.bt_disconnect_dialog, null);
						builder.setView(v);
						builder.setNegativeButton(R.string.no, myReconnectOnClickListener);
						builder.setPositiveButton(R.string.yes, myReconnectOnClickListener);
						builder.setCancelable(false);
						if (mWheelDoesNotAnswerDialog != null) {
							mWheelDoesNotAnswerDialog.dismiss();
							mShowingWheelDoesNotAnswerDialog = false;
						}
						mReconnectDialog = builder.create();
						mReconnectDialog.show();
					}
				});
			}
			mShowingReconnectDialog = true;
		}
		setConnectionStateIcon();
	}

	/**
	 * Package version code, or 0 if the package lookup fails.
	 */
	private int getVersionCode() {
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return v;
	}
	
	// Update stored data once, only for version code 7
	private void updateData12() {
		// The body runs at most once, because the update12 key is written before any step; an
		// exception partway through does not make it run again.
		if (getVersionCode() != 7) {
			return;
		} else {
			String update12 = getPref("update12");
			if (update12 == null) {
				setPref("update12", "done");
				// Move city from address to city in personal data store
				String city = getPref(getPrefKey("address"));
				if (city != null) {
					setPref(getPrefKey("city"), city);
					setPref(getPrefKey("address"), null);			
				}
				// Multiply Userweight by 10
				int weight = mySettings.getUserWeight();
				// A weight under 120 is multiplied by 10, so 80 becomes 800. Exactly 120 and 750
				// stay unchanged, and any other value above 120 becomes 1200.
				if (weight < 120) {
					mySettings.setUserWeight(weight*10);
				} else if (weight != 750) {
					if (weight > 120) {
						mySettings.setUserWeight(1200);
					}
				}
				// Remove one item from the flight checklist: shift items left and keep the first 6
				boolean[] checkList = ServiceFeatures.readCheckList("flight");
				// Only a 7-item list changes, and index 1 is the item dropped: a,b,c,d,e,f,g
				// becomes a,c,d,e,f,g. Lists of any other length, and a missing list, stay
				// untouched.
				if (checkList != null && checkList.length == 7) {
					for (int i=1; i<checkList.length-1; i++) {
						checkList[i] = checkList[i+1];
					}
					boolean[] newCheckList = new boolean[6];
					for (int i=0; i<newCheckList.length; i++) {
						newCheckList[i] = checkList[i];
					}
					ServiceFeatures.writeCheckList("flight", newCheckList);
				}
				// Clear device system number if it contains special characters, cut it to 9 characters
				String sysNo = getPref("mydevice_systemno");
				// One listed character clears the whole value to an empty string. A value without
				// them that is longer than 9 characters is cut to its first 9, so "ABCDEFGHIJK"
				// becomes "ABCDEFGHI".
				if (sysNo != null) {
					for (int i=0; i<sysNo.length(); i++) {
						if (specialChars.contains("" +sysNo.charAt(i))) {
			            	setPref("mydevice_systemno", "");
			            	sysNo=getPref("mydevice_systemno");
			            	break;
						}
					}
					if (sysNo.length() > 9) {
						String sysNoNew = sysNo.substring(0,9);
		            	setPref("mydevice_systemno", sysNoNew);	
					}
				}
			}
		}
	}

	/**
	 * Personal-data preference keys carry the personaldata_ prefix; city becomes
	 * personaldata_city.
	 */
	private String getPrefKey(String id) {
		return "personaldata_" + id;
	}

	/**
	 * Lets a tab's fragment hand itself to the activity, so later updates reach the instance the
	 * tab host created. Tabs missing from the switch, here the cruise mode tab, are ignored, and
	 * the cast throws if the fragment type does not match the tab.
	 */
	public void registerFragment(Fragment fragment, TabIndex tab) {
		switch (tab) {
			case CONNECTIONSETTINGSTAB:
				mConnectionSettingsFragment = (ConnectionSettingsFragment) fragment;
				break;
			case DRIVEINFOTAB:
				mDriveInfoFragment = (DriveInfoFragment) fragment;
				break;
			case SILENTSETTINGSTAB:
				mSilentSettingsFragment = (SilentSettingsFragment) fragment;
				break;
			case DRIVESETTINGSTAB:
				mDriveSettingsFragment = (DriveSettingsFragment) fragment;
				break;
			case INFOTAB:
				mServiceMainFragment = (ServiceMainFragment) fragment;
				break;
			case COMMONSETTINGSTAB:
				mCommonSettingsFragment = (CommonSettingsFragment) fragment;
				break;
			case BLUEDRIVETAB:
				mStartBlueDriveFragment = (StartBlueDriveFragment) fragment;
				break;
			case STANDBYSETTINGSTAB:
				mStandbySettingsFragment = (StandbySettingsFragment) fragment;
				break;
		}
	}

	/**
	 * On yes, zeroes both average speeds and their counters in the stored settings and in the live
	 * wheel data, so averaging starts again from nothing.
	 */
	public void askToResetAvgSpeed() {
		YesNoDialog.show(this, getString(R.string.reset_vavg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
					mySettings.setAvgSpeedLW(0);
					mySettings.setAvgCounterLW(0);
					mySettings.setAvgSpeedRW(0);
					mySettings.setAvgCounterRW(0);
					M24.getInstance(mActivity).getWheelData().setAvgSpeedLW(0);
					M24.getInstance(mActivity).getWheelData().setAvgSpeedRW(0);
					M24.getInstance(mActivity).getWheelData().setCounterLW(0);
					M24.getInstance(mActivity).getWheelData().setCounterRW(0);
					Toast.makeText(mActivity, getString(R.string.reset_ok), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 *  Resets the errorDialogShowingFlag to false
	 */
	public void resetErrorDialogShowingFlag(){
		if (mTabHost!=null) {
    	  // The flag is cleared only on the drive info tab; on any other tab it stays set and
    	  // further error-code dialogs stay suppressed.
    	  if(mCurrentTab==TabIndex.DRIVEINFOTAB){
			 mErrorDialogShowing = false;
    	  }
		}
	}

	/**
	 * On yes, zeroes both maximum speeds in the stored settings and in the live wheel data.
	 */
	public void askToResetMaxSpeed() {
		YesNoDialog.show(this, getString(R.string.reset_vmax), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
					mySettings.setMaxSpeedLW(0);
					mySettings.setMaxSpeedRW(0);
					M24.getInstance(mActivity).getWheelData().setMaxSpeedLW(0);
					M24.getInstance(mActivity).getWheelData().setMaxSpeedRW(0);
					Toast.makeText(mActivity, getString(R.string.reset_ok), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Clears every per-error flag of both wheels, so each error can raise its dialog once more.
	 */
	public void resetShownErrors() {
		int length = WheelData.WheelErrors.FEHLER_ANZAHL_SYSTEM;
		for (int i = 0; i<length; i++) {
			shownErrorDialogsLeftWheel[i] = false;
			shownErrorDialogsRightWheel[i] = false;
		}
	}

	/**
	 * The connected flag comes from BOTH_CONNECTED alone. When disconnected, cruise mode goes back
	 * to STANDARD and the icon is hidden. When connected, the icon is shown and, outside pair
	 * creation, the standby tab opens if the settings report a standby mode above 0. View changes
	 * are posted because closeConnection, which calls this, is also reached from connect timer
	 * listeners.
	 */
	public void setConnectionStateIcon() {
		boolean connected;
        mySettings = Settings.getInstance(this);
		if (M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.BOTH_CONNECTED) {
			connected = true;
		} else {
			connected = false;
		}
		if (!connected) {
			CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivConnectionState.setVisibility(View.INVISIBLE);					
				}
			});
		} else {
            if (!M24StateHandler.isCreatingNewWheelpair() && mySettings.inStandByMode()>0) {
                setTab(TabIndex.STANDBYSETTINGSTAB);
            }
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ivConnectionState.setVisibility(View.VISIBLE);					
				}
			});
		}
	}

	public void setCurrentRemTime(int remTimeLW, int remTimeRW){
		remainingStandbyTimeLW=remTimeLW;
		remainingStandbyTimeRW=remTimeRW;
	}
	
	public void setRemainingChargingTime(int remTimeLW, int remTimeRW){
		remainingChargeTimeLW=remTimeLW;
		remainingChargeTimeRW=remTimeRW;
	}
	
	public void setCurrentSOC(int socLW, int socRW) {
		this.socLW = socLW;
		this.socRW = socRW;
	}
	
	/**
	 * The toast is posted to the UI thread, while the mode change and the page refresh run on the
	 * caller's thread.
	 */
	public void batteryTooLowForCruiseMode() {
		runOnUiThread(new Runnable() {
            @Override
			public void run() {
		        Toast.makeText(mActivity, R.string.battery_low, Toast.LENGTH_LONG).show();
			}
		});
	    CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
	    updateFragments(false);
	}
	
	/**
	 * The asset file name is itself a string resource, looked up on every call, so setLanguage
	 * reloads the list after changing the locale.
	 */
	public void setErrorCodes() {
		AssetHelper<ErrorCodeBeanContainer> lInstance = new AssetHelper<ErrorCodeBeanContainer>(mActivity);
		mErrorCodeBeanContainer = lInstance.getContent(getString(R.string.errorCodesFileName), ErrorCodeBeanContainer.class);
	}
	
    /**
     * Below API 11 the alpha is passed as an int from 0 to 255: 0.3 gives floor(76.5) = 76 and 1.0
     * gives 255. Newer platforms take the float directly.
     */
    @SuppressLint("NewApi")
	public void setIconAlpha(ImageView v, double alpha) {
        int value = (int) Math.floor(255 * alpha);
        if (SDK < android.os.Build.VERSION_CODES.HONEYCOMB) {
            v.setAlpha(value);
        } else {
            v.setAlpha((float) alpha);
        }
    }
	
    public void setLanguage(int language) {
        // Stored both in the settings and in mLanguage, which later resumes apply again.
        mySettings.setLanguage(language);
        mLanguage = language;
        Locale locale;
        Configuration config;
        // Any other value than the four languages is still stored and reloads the error codes but
        // leaves the locale unchanged.
        switch (language) {
            case Settings.GERMAN:
                locale = new Locale("de");
                Locale.setDefault(locale);
                config = new Configuration();
                config.locale = locale;
                // Applies the locale to the default locale and the application context's
                // resources, then refreshes the visible pages.
                getApplicationContext().getResources().updateConfiguration(config, null);
                updateFragments(false);
                break;
            case Settings.ENGLISH:
                locale = new Locale("en");
                Locale.setDefault(locale);
                config = new Configuration();
                config.locale = locale;
                getApplicationContext().getResources().updateConfiguration(config, null);
                updateFragments(false);
                break;
            case Settings.FRENCH:
                locale = new Locale("fr");
                Locale.setDefault(locale);
                config = new Configuration();
                config.locale = locale;
                getApplicationContext().getResources().updateConfiguration(config, null);
                updateFragments(false);
                break;
            case Settings.DUTCH:
                locale = new Locale("nl");
                Locale.setDefault(locale);
                config = new Configuration();
                config.locale = locale;
                getApplicationContext().getResources().updateConfiguration(config, null);
                updateFragments(false);
                break;
        }
        setErrorCodes();
	}

    public void setMinCapacity(int capacity) {
        mySettings.setMinCapacity(capacity);
        updateFragments(false);
    }

	public void setMode(int mode) {
        mySettings.setDriveMode(mode);
        updateFragments(false);
	}

    public void setSupportSpeed(int supportSpeed) {
        mySettings.setSupportSpeed(supportSpeed);
        updateFragments(false);
    }

	/**
	 * Posts the switch to the UI thread. onTabChanged is also called directly, so the listener's
	 * redirects and page setup run even when the tab is already selected and the host raises no
	 * change event. Any exception falls back to drive info.
	 */
	public void setTab(final TabIndex tab) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					mTabHost.setCurrentTab(tab.ordinal());
					mTabHost.setCurrentTabByTag(Integer.toString(tab.ordinal()));
					mTabHost.onTabChanged(Integer.toString(tab.ordinal()));
				} catch (Exception e) {
					showDriveInfo(false);
				}
			}
		});
	}

	public void setUnit(int unit) {
        mySettings.setUnit(unit);
        updateFragments(false);
	}
	
	/**
	 * Checks that Bluetooth is available and enabled, asks to enable it otherwise.
	 */
	private boolean setUpBluetooth(int requestCode) {
		// Returns true only if Bluetooth is already on; otherwise the result of the enable request
		// arrives in onActivityResult under requestCode. Without an adapter, the not-available
		// toast shows and finish sends the task to the back.
		boolean enabled = false;
		if (BluetoothAdapter.getDefaultAdapter() == null) {
			Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (BluetoothFunctions.isBluetoothEnabled()) {
				enabled = true;
			} else {
				BluetoothFunctions.enableBluetooth(this, requestCode);
			}
		}
		return enabled;
	}

	/**
	 * Adds a tab with the given tag, a fresh indicator view and the fragment class the tab host
	 * creates for it. The icon is set later in startTwionMainActivity.
	 */
	private void setupTab(final String tag, Class cl) {
        View tabview = createTabView(mTabHost.getContext());
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview), (cl), null);
	}
	
	private void setCurrentFragmentIndex(FragmentIndex fi){
		mPreviousFragmentIndex = mCurrentFragmentIndex;
		mCurrentFragmentIndex = fi;
	}
	
	/**
	 * Looks up the connection icon. It must run before setConnectionStateIcon, which the first run
	 * of startTwionMainActivity ensures by calling both in that order.
	 */
	private void setViews() {
		ivConnectionState = (ImageView) findViewById(R.id.connectedState);
	}

	/**
	 * Identifies the page inside the tab content, one level finer than TabIndex, since several
	 * pages share the service tab. onBackPressed, updateFragments and updateWheelData branch on
	 * it.
	 */
	public enum FragmentIndex {
		DRIVEINFOFRAGMENT,
	    TOURDETAILFRAGMENT,
	    TOURLISTFRAGMENT,
	    TOURMAPFRAGMENT,
		CRUISEMODEFRAGMENT,
		COMMONSETTINGSFRAGMENT,
		MAINSERVICEFRAGMENT,
		VENDORSEARCHFRAGMENT,
		GENERALCONTACTFRAGMENT,
		SINGLECHECKLISTFRAGMENT,
		ERRORCATMULTIVIEWFRAGMENT,
		ERRORCODEMULTIVIEWFRAGMENT,
		ERRORCODEDETAILFRAGMENT,
		TECHNICALDATAFRAGMENT,
		FOREIGNVENDORLISTFRAGMENT,
		FOREIGNCONTACTFRAGMENT,
		TOPICLISTFRAGMENT,
		ERRORCATDESCRIPTION,
		ERRORMULTIDESCRIPTION,
		ABOUTFRAGMENT,
		PERSONALDATAFRAGMENT,
		MYDEVICEFRAGMENT,
		SI_LISTFRAGMENT,
        CRUISE_MODE_SI_FRAGMENT
	}
	
	/**
	 * Acts only on the common settings tab. It sets mCurrentFragmentIndex directly, so
	 * mPreviousFragmentIndex keeps its old value.
	 */
	public void showAboutFragment() { 
		if (mCurrentTab == TabIndex.COMMONSETTINGSTAB) {	
	    	mAboutFragment = new AboutFragment();
	    	FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	    	fragmentTransaction.replace(android.R.id.tabcontent, mAboutFragment);
	        // commitAllowingStateLoss lets the replacement go through even after the activity
	        // state has been saved, where commit would throw; every show method here commits this
	        // way.
	        fragmentTransaction.commitAllowingStateLoss();
	    	mCurrentFragmentIndex = FragmentIndex.ABOUTFRAGMENT;
		}
	}

	/**
	 * Posts the tab switch and commits a new settings page right away on the calling thread, so
	 * the posted switch can run after the transaction.
	 */
	public void showCommonSettings() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.COMMONSETTINGSTAB.ordinal());
			}
		});
        mCommonSettingsFragment = new CommonSettingsFragment();
        setCurrentFragmentIndex(FragmentIndex.COMMONSETTINGSFRAGMENT);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.tabcontent, mCommonSettingsFragment);
        fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Acts only when this tab is already current, as centerTab sets it from the tab listener. The
	 * page index stays unchanged.
	 */
	public void showConnectionSettings() {
		if (mCurrentTab == TabIndex.CONNECTIONSETTINGSTAB) {
			mActivity.runOnUiThread(new Runnable() {
                public void run() {
					mTabHost.setCurrentTab(TabIndex.CONNECTIONSETTINGSTAB.ordinal());
				}
			});
			mConnectionSettingsFragment = new ConnectionSettingsFragment();
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mConnectionSettingsFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Shows the prompt only while blockDialog is false and then sets it, so repeated calls from
	 * the tab listener do not stack prompts.
	 */
	public void showDoYouWantToConnectDialog() {
        if (!blockDialog) {
            blockDialog = true;
            YesNoDialog.show(mActivity, getString(R.string.do_you_want_to_connect), new DoYouWantToConnectListener(mActivity));
        }
	}

	/**
	 * Returns to the drive info root page. The tab switch is posted, a new fragment is committed,
	 * and its last display modes are forgotten so the next update redraws everything. Afterwards
	 * the service's data listener is registered again and the error-dialog flag is reset.
	 */
	public void showDriveInfo(boolean withAnimation) {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mTabHost.setCurrentTab(TabIndex.DRIVEINFOTAB.ordinal());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
			}
		});
        try {
            mDriveInfoFragment = new DriveInfoFragment();
            setCurrentFragmentIndex(FragmentIndex.DRIVEINFOFRAGMENT);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.replace(android.R.id.tabcontent, mDriveInfoFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e1) {
        }
		mDriveInfoFragment.forgetLastModes();
        if (mService != null)
              mService.setM24DataListener();
        resetErrorDialogShowingFlag();
	}

	/**
	 * Records no page index; updateFragments finds this page through mCurrentTab alone.
	 */
	public void showDriveSettings() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.DRIVESETTINGSTAB.ordinal());
			}
		});
		mDriveSettingsFragment = new DriveSettingsFragment();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mDriveSettingsFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Acts only on the service tab, like most service subpages.
	 */
	public void showErrorCatMultiViewFragment() {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mErrorCatMultiViewFragment = new ErrorCategoryMultiViewFragment();
			setCurrentFragmentIndex(FragmentIndex.ERRORCATMULTIVIEWFRAGMENT);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mErrorCatMultiViewFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	/**
	 * Needs no current-tab check, because the detail button of a live error dialog opens it from
	 * any tab; it selects the service tab itself.
	 */
	public void showErrorCodeDetailFragment(final ErrorCodeBeanContainer.CodeBean bean) {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mTabHost.setCurrentTab(TabIndex.INFOTAB.ordinal());
            }
        });
		mErrorCodeSingleViewFragment = new ErrorCodeSingleViewFragment(bean);
		setCurrentFragmentIndex(FragmentIndex.ERRORCODEDETAILFRAGMENT);
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mErrorCodeSingleViewFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public void showErrorCodeMultiViewFragment(String cat) {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mErrorCodeMultiViewFragment = new ErrorCodeMultiViewFragment(cat);
			setCurrentFragmentIndex(FragmentIndex.ERRORCODEMULTIVIEWFRAGMENT);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mErrorCodeMultiViewFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	/**
	 * Sets the mCurrentFragmentIndex value to ERRORCATDESCRIPTION or
	 * ERRORMULTIDESCRIPTION resp. if the InfoButton in the Error Meldung
	 * dialog was push
	 * 
	 * @param i
	 *            '1' if ErrorCatMultiview, '2' if ErrormultiView
	 */
	public void setErrorDetailFragValue(int i) {
		// Any value other than 1 selects ERRORMULTIDESCRIPTION, not only 2.
		if (i == 1) {
			setCurrentFragmentIndex(FragmentIndex.ERRORCATDESCRIPTION);
		} else
			setCurrentFragmentIndex(FragmentIndex.ERRORMULTIDESCRIPTION);
	}
	
	/**
	 * Turns each left-wheel error number into at most one dialog per number. Errors mapped to "BD"
	 * show a hint whose OK raises the emergency stop flag for 2 seconds. Others are matched to a
	 * loaded code by id and shown only if no other code dialog is open, with the code pushed onto
	 * tmpErrorCodes. Flags are set on the calling thread before the dialog is posted, so with
	 * errors 3 and 5 in one list only 3 shows now, and the still unflagged 5 can show on a later
	 * update.
	 */
	public void showErrorDialogLeftWheel(final ArrayList<Integer> errors) {
		for (Integer tmpError : errors) {
			// Error numbers start at 1, and the flag array is indexed by number minus one.
			if (WheelData.WheelErrors.getErrorMapping(tmpError).equals("BD") && !shownErrorDialogsLeftWheel[tmpError-1]) {
				try {
					shownErrorDialogsLeftWheel[tmpError-1] = true;
					runOnUiThread(new Runnable() {
						public void run() {
							HintDialog.show(mActivity, getString(R.string.e_stop_lw), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									M24.getInstance(mActivity).getWheelData().setBDEmergencyStopFlag(true);
									// The flag falls back after 2000 ms, so it stays set for about
									// two seconds.
									MyTimer resetTimer=new MyTimer(2000/*msec*/, false, new MyTimerListener() {

												@Override
												public void timerExceeded() {
													M24.getInstance(mActivity).getWheelData().setBDEmergencyStopFlag(false);
												}
											});
									resetTimer.start();
								}
							});
						}
					});
				} catch (Exception e) {
				    AL.e("M24", "showErrorDialogLeftWheel", e);
				}
			} else {
				// Every loaded code is checked; once one matches, mErrorDialogShowing blocks the
				// rest.
				for (ErrorCodeBeanContainer.CodeBean tmpCode : mErrorCodeBeanContainer.getCodes()) {
					if (WheelData.WheelErrors.getErrorMapping(tmpError).equals(tmpCode.getId()) && !shownErrorDialogsLeftWheel[tmpError-1] && !mErrorDialogShowing) {
						final ErrorCodeBeanContainer.CodeBean tmpCodeBean = tmpCode;
						tmpErrorCodes.add(tmpCodeBean);
						mErrorDialogShowing = true;
						shownErrorDialogsLeftWheel[tmpError - 1] = true;
						runOnUiThread(new Runnable() {
							public void run() {
								Dialog dialog = CustomDialogTwoButtons.show(mActivity, getString(R.string.ok),
										getString(R.string.what_if), getString(R.string.error_lw),
										tmpCodeBean.getMessage(), new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												switch(v.getId())
												{
												// OK only clears the showing flag, which has an
												// effect on the drive info tab alone.
												case R.id.buttonL:
													resetErrorDialogShowingFlag();
													break;
												// The detail button opens the newest stacked code,
												// records it as lastError, pops it and marks the
												// jump, so back returns to drive info.
												case R.id.buttonR:
													showErrorCodeDetailFragment(tmpErrorCodes.get(tmpErrorCodes.size()-1));
													lastError = tmpErrorCodes.get(tmpErrorCodes.size()-1);
													tmpErrorCodes.remove(tmpErrorCodes.size()-1);
													jumpToDetailFromCurrentError = true;
													break;
												}
											}
											
										});

								// Dismissal clears the left wheel's new-error flag, which
								// updateTourData checks to pause a tour.
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										try {
											M24 em24 = M24.getInstance(mActivity);
											em24.getWheelData().setNewErrorFlagLW(false);
										} catch (NullPointerException e) {
										}
									}
								});
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Mirror of showErrorDialogLeftWheel for the right wheel, with its own shown flags, hint text
	 * and new-error flag. It shares mErrorDialogShowing and tmpErrorCodes with the left wheel, so
	 * one open dialog blocks code dialogs of both wheels.
	 */
	public void showErrorDialogRightWheel(final ArrayList<Integer> errors) {
		for (Integer tmpError : errors) {
			if (WheelData.WheelErrors.getErrorMapping(tmpError).equals("BD") && !shownErrorDialogsRightWheel[tmpError-1]) {
				try {
					shownErrorDialogsRightWheel[tmpError-1] = true;
					runOnUiThread(new Runnable() {
						public void run() {
							HintDialog.show(mActivity, getString(R.string.e_stop_rw), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									M24.getInstance(mActivity).getWheelData().setBDEmergencyStopFlag(true);
									MyTimer resetTimer=new MyTimer(2000/*msec*/, false, new MyTimerListener() {

										@Override
										public void timerExceeded() {
											M24.getInstance(mActivity).getWheelData().setBDEmergencyStopFlag(false);
										}
									});
									resetTimer.start();								
								}
							});
						}
					});
				} catch (Exception e) {
				    AL.e("M24", "showErrorDialogRightWheel", e);
				}
			} else {
				for (ErrorCodeBeanContainer.CodeBean tmpCode : mErrorCodeBeanContainer.getCodes()) {
					if (WheelData.WheelErrors.getErrorMapping(tmpError).equals(tmpCode.getId()) && !shownErrorDialogsRightWheel[tmpError-1]&& !mErrorDialogShowing) {
						final ErrorCodeBeanContainer.CodeBean tmpCodeBean = tmpCode;
						tmpErrorCodes.add(tmpCodeBean);
						mErrorDialogShowing = true;
						shownErrorDialogsRightWheel[tmpError - 1] = true;
						runOnUiThread(new Runnable() {
							public void run() {
								Dialog dialog = CustomDialogTwoButtons.show(mActivity, getString(R.string.ok),
										getString(R.string.what_if), getString(R.string.error_rw),
										tmpCodeBean.getMessage(), new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												switch(v.getId())
												{
												case R.id.buttonL:
													resetErrorDialogShowingFlag();
													break;
												case R.id.buttonR:
													showErrorCodeDetailFragment(tmpErrorCodes.get(tmpErrorCodes.size()-1));
													lastError = tmpErrorCodes.get(tmpErrorCodes.size()-1);
													tmpErrorCodes.remove(tmpErrorCodes.size()-1);
													jumpToDetailFromCurrentError = true;
													break;
												}
											}
											
										});
								
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
                                    try {
                                        M24 em24 = M24.getInstance(mActivity);
                                        em24.getWheelData().setNewErrorFlagRW(false);
                                    } catch (NullPointerException e) {
                                    }
									}
								});
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on the service tab; the vendor is passed to the new contact page.
	 */
	public void showForeignContactFragment(final Vendor v) {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mForeignContactFragment = new ForeignContactFragment(v);
			setCurrentFragmentIndex(FragmentIndex.FOREIGNCONTACTFRAGMENT);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mForeignContactFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Selects the service tab itself, so it also works as the back target from a foreign contact
	 * page.
	 */
	public void showForeignVendorListFragment() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.INFOTAB.ordinal());
			}
		});
		mForeignVendorListFragment = new ForeignVendorListFragment();
		setCurrentFragmentIndex(FragmentIndex.FOREIGNVENDORLISTFRAGMENT);
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mForeignVendorListFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public void showGeneralContactFragment() {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mGeneralContactFragment = new GeneralContactFragment();
	        setCurrentFragmentIndex(FragmentIndex.GENERALCONTACTFRAGMENT);
	        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	        fragmentTransaction.replace(android.R.id.tabcontent, mGeneralContactFragment);
	        fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Posted to the UI thread and added to mProgressDialogs, so a closeIndeterminateProgressDialog
	 * posted later also closes dialogs that are still being opened.
	 */
	public void showIndeterminateProgressDialog(final String title, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialogs.add(ProgressDialog.show(mActivity, title, text, true));
			}
		});
	}

	/**
	 * Clears lastError, so back from the general contact page no longer returns to an error
	 * detail.
	 */
	public void showMainServiceFragment() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.INFOTAB.ordinal());
			}
		});
		mServiceMainFragment = new ServiceMainFragment();
        setCurrentFragmentIndex(FragmentIndex.MAINSERVICEFRAGMENT);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.tabcontent, mServiceMainFragment);
        fragmentTransaction.commitAllowingStateLoss();
        lastError = null;
    }

	/**
	 * Loads the quick manual content from the assets on every call and hands it to the new topic
	 * list. Back from technical data returns here.
	 */
	public void showManualMainFragment() {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mTopicListFragment = new TopicListFragment();
			setCurrentFragmentIndex(FragmentIndex.TOPICLISTFRAGMENT);
			AssetHelper<ContentBean> lInstance = new AssetHelper<ContentBean>(this);
			ContentBean content = lInstance.getContent(getString(R.string.quickManualFileName), ContentBean.class);
			mTopicListFragment.setContent(content);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mTopicListFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Allowed on the drive info and cruise mode tabs. This version shows the tour from the tour
	 * manager; the overload below shows a recorded track.
	 */
	public void showMap() {
		if (mCurrentTab == TabIndex.DRIVEINFOTAB || mCurrentTab == TabIndex.CRUISEMODETAB) {
    		mTourMapFragment = new TourMapFragment();
        	setCurrentFragmentIndex(FragmentIndex.TOURMAPFRAGMENT);
        	mTourMapFragment.setTourManager(myTourManager);			  
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mTourMapFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	public void showMap(GpsTracksDatabaseHelper.CompleteTrack completeTrack) {
		if (mCurrentTab == TabIndex.DRIVEINFOTAB || mCurrentTab == TabIndex.CRUISEMODETAB) {
        	mTourMapFragment = new TourMapFragment();
	    	setCurrentFragmentIndex(FragmentIndex.TOURMAPFRAGMENT);
	    	mTourMapFragment.setCompleteTrack(completeTrack);			  
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mTourMapFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	public void showMyDevicePageForm() {
		if (mCurrentTab == TabIndex.COMMONSETTINGSTAB) {
			mMyDeviceFragment = new MyDeviceFragment();
	        setCurrentFragmentIndex(FragmentIndex.MYDEVICEFRAGMENT);
	        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	        fragmentTransaction.replace(android.R.id.tabcontent, mMyDeviceFragment);
	        fragmentTransaction.commitAllowingStateLoss();
		}
	}

	public void showPersonalDataFragment() {
		if (mCurrentTab == TabIndex.COMMONSETTINGSTAB) {
			mPersonalDataFragment = new PersonalDataFragment();
	        setCurrentFragmentIndex(FragmentIndex.PERSONALDATAFRAGMENT);
	        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	        fragmentTransaction.replace(android.R.id.tabcontent, mPersonalDataFragment);
	        fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Shows the invalid-code hint, whose OK reopens the code dialog with the last codes. The hint
	 * is tracked so the next flow step closes it.
	 */
	private void showWheelcodesInvalidMessage() {
        dismissAllWiDialogs();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentWIDialogs.add(HintDialog.show(mActivity, getString(R.string.invalid_rc), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showWheelcodeDialog(codeLW, codeRW);
					}
				}));
			}
		});
	}

	/**
	 * Confirmation for leaving pair creation. No reopens the code dialog with the codes entered so
	 * far; yes closes the connection, unlocks the screen and resets the creation state to INIT.
	 */
	private void showReallyAbortWIDialog() {
        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.ASK_TO_ABORT);
		currentWIDialogs.add(CustomDialogTwoButtons.show(this, getString(R.string.no), getString(R.string.yes), getString(R.string.cancel) + "?",
				getString(R.string.really_abort), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.buttonL:
								showWheelcodeDialog(codeLW, codeRW);
								break;
							case R.id.buttonR:
                                closeConnection(true);
                                unlockScreen();
                                M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
								break;
						}
					}

				}));
	}

	/**
	 * Shows the shorter standby time as hh:mm: 135 minutes gives 8100000 ms, which is 02 hours and
	 * 135 - 120 = 15 minutes, shown as 02:15. The service may disconnect only once the hint is
	 * acknowledged; with no positive time it may disconnect at once.
	 */
	public void showRemTimeDialog() {
		long duration = getCurrentMinResTime() * 60 * 1000;
		mService = TwionApplication.getService();
		if (duration > 0) {
				String timeHH = String.format("%02d", TimeUnit.MILLISECONDS.toHours(duration));
				String timeMM = String.format(
					    "%02d",
					    TimeUnit.MILLISECONDS.toMinutes(duration) -
					    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration))
					);
		HintDialog.show(this, getString(R.string.dialog_remTime) + " " + timeHH + ":" + timeMM + " " + getString(R.string.hours), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mService != null) {
						mService.setAllowDisconnnect(true);
					}
				}
		});
		} else if (mService != null) {
			mService.setAllowDisconnnect(true);
		}
	}
	
	/**
	 * Selects the service tab itself and records the list as the current page.
	 */
	public void showSafetyInstructionsList() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.INFOTAB.ordinal());
			}
		});
		mSafetyInstructionsListFragment = new SafetyInstructionsListFragment();
		setCurrentFragmentIndex(FragmentIndex.SI_LISTFRAGMENT);
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mSafetyInstructionsListFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * triggeredByDialog is kept in the fragment, and onBackPressed reads it to return to cruise
	 * mode when the warning dialog opened this page.
	 */
	public void showCruiseModeSafetyInstructions(boolean triggeredByDialog) {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.INFOTAB.ordinal());
			}
		});
		mCruiseModeSafetyInstructionsFragment = new CruiseModeSafetyInstructionsFragment();
		mCruiseModeSafetyInstructionsFragment.setTriggeredByDialog(triggeredByDialog);
		setCurrentFragmentIndex(FragmentIndex.CRUISE_MODE_SI_FRAGMENT);
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mCruiseModeSafetyInstructionsFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * Posts the tab switch and commits a new cruise mode page, which counts as a root page for
	 * back handling.
	 */
	public void showCruiseModeFragment() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.CRUISEMODETAB.ordinal());
			}
		});
		mCruiseModeFragment = new CruiseModeFragment();
		setCurrentFragmentIndex(FragmentIndex.CRUISEMODEFRAGMENT);
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mCruiseModeFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Records no page index; updateFragments finds this page through mCurrentTab alone.
	 */
	public void showSilentSettings() {
		mActivity.runOnUiThread(new Runnable() {
            public void run() {
				mTabHost.setCurrentTab(TabIndex.SILENTSETTINGSTAB.ordinal());
			}
		});
		mSilentSettingsFragment = new SilentSettingsFragment();
		FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.tabcontent, mSilentSettingsFragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Acts only on the service tab.
	 */
	public void showSingleCheckListFragment() {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mSingleChecklistFragment = new SingleCheckListFragment();
	        setCurrentFragmentIndex(FragmentIndex.SINGLECHECKLISTFRAGMENT);
	        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	        fragmentTransaction.replace(android.R.id.tabcontent, mSingleChecklistFragment);
	        fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Acts only on the service tab; back from this page goes to the manual topic list.
	 */
	public void showTechnicalDataFragment() {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mTechnicalDataFragment = new TechnicalDataFragment();
	        setCurrentFragmentIndex(FragmentIndex.TECHNICALDATAFRAGMENT);
	        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
	        fragmentTransaction.replace(android.R.id.tabcontent, mTechnicalDataFragment);
	        fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Allowed on the drive info and cruise mode tabs; an IllegalStateException from the
	 * transaction is caught and printed.
	 */
	public void showTourDetails() {
	    try {
			if (mCurrentTab == TabIndex.DRIVEINFOTAB || mCurrentTab == TabIndex.CRUISEMODETAB) {
				mTourDetailFragment = new TourDetailFragment();
				setCurrentFragmentIndex(FragmentIndex.TOURDETAILFRAGMENT);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.replace(android.R.id.tabcontent, mTourDetailFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    }
	}
	
	public void showTourDetails(GpsTracksDatabaseHelper.CompleteTrack completeTrack) {
	    try {
			if (mCurrentTab == TabIndex.DRIVEINFOTAB || mCurrentTab == TabIndex.CRUISEMODETAB) {
				mTourDetailFragment = new TourDetailFragment();
				setCurrentFragmentIndex(FragmentIndex.TOURDETAILFRAGMENT);
				mTourDetailFragment.setCompleteTrack(completeTrack);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.replace(android.R.id.tabcontent, mTourDetailFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Same tab rule as the tour details. updateFragments refreshes this page by page index alone.
	 */
	public void showTourList() {
	    try {
			if (mCurrentTab == TabIndex.DRIVEINFOTAB || mCurrentTab == TabIndex.CRUISEMODETAB) {
				mTourListFragment = new TourListFragment();
				setCurrentFragmentIndex(FragmentIndex.TOURLISTFRAGMENT);
				FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
				fragmentTransaction.replace(android.R.id.tabcontent, mTourListFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		} catch (IllegalStateException e) {
		    e.printStackTrace();
	    }
	}

	/**
	 * Acts only on the service tab. Back first closes the page's info layer, if one is open.
	 */
	public void showVendorSearchFragment() {
		if (mCurrentTab == TabIndex.INFOTAB) {
			mVendorSearchFragment = new VendorSearchFragment();
			setCurrentFragmentIndex(FragmentIndex.VENDORSEARCHFRAGMENT);
			FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
			fragmentTransaction.replace(android.R.id.tabcontent, mVendorSearchFragment);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Restarts code entry: closes any connection as intended and all flow dialogs, then shows the
	 * code dialog filled with the given codes and the stored addresses. Cancel keeps the typed
	 * codes in the fields, which the parameters shadow, and asks whether to abort. Any other
	 * button sets WHEELCODE_DIALOG and checks the codes.
	 */
	private void showWheelcodeDialog(final String codeLW, final String codeRW) {
		closeConnection(true);
		dismissAllWiDialogs();
        try {
            final WheelcodeDialog wcd = new WheelcodeDialog(mActivity, codeLW, codeRW, addressLW, addressRW,
                    new WheelcodeDialog.StringInputListener() {
                @Override
                public void onStringInput(DialogInterface dialog, int which, String code1, String code2) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        mActivity.codeLW = code1;
                        mActivity.codeRW = code2;
                        showReallyAbortWIDialog();
                    } else {
                        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.WHEELCODE_DIALOG);
                        handleWheelCodeDialogInput(code1, code2);
                    }
                }
            });
			mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is set on the UI thread right before the dialog appears.
                    M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.WHEELCODE_DIALOG);
                    currentWIDialogs.add(wcd.show());
                }
            });
        } catch (Exception e1) {
            AL.e("twion", e1.toString());
        }
	}

	/**
	 * Sets HINT_WHEEL_IDENTIFICATION and shows a non-cancelable hint whose OK starts connecting
	 * the first wheel. The hint is tracked so later steps close it.
	 */
	private void showWheelIdentificationHint() {
        dismissAllWiDialogs();
        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.HINT_WHEEL_IDENTIFICATION);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				connectToFirstWheelForWheelpairCreation();
			}
		});
		builder.setMessage(getString(R.string.wi_hint));
		builder.setTitle(getString(R.string.hint));
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		currentWIDialogs.add(alert);
		alert.show();
	}

    /**
     * Registers the service's data and connection listeners before the left wheel connects, so
     * events from the new connection reach the service, and then starts the 20 second timeout.
     */
    private void connectToFirstWheelForWheelpairCreation() {
        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.CONNECTING_FIRST_WHEEL);
        mService = TwionApplication.getService();
        if (mService != null) {
            mService.setM24DataListener();
            mService.setM24ConnectionListener();
        }
        M24.getInstance(this).connectLeftWheel();
        startConnectTimerForFirstWheel();
    }

    /**
     * Sets CONNECTING_SECOND_WHEEL, which the second timer requires before it reports a failure,
     * and connects the right wheel. The timer is started before and after the call; each start
     * cancels the earlier one, so the timeout counts from after the connect call.
     */
    private void connectToSecondWheelForWheelpairCreation() {
        startConnectTimerForSecondWheel();
        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.CONNECTING_SECOND_WHEEL);
        M24.getInstance(this).connectRightWheel();
        startConnectTimerForSecondWheel();	// Start the connectionTimer
    }

    /**
     ** Public methods to establish normal connections from outside TwionMainActivity
     **/
	public void connectToFirstWheelNormally() {
		// The normal path sets the connection state instead of the creation state, so a timeout
		// here takes the establishingConnectionFailed branch.
		M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.CONNECTING_FIRST_WHEEL);
        mService = TwionApplication.getService();
        if (mService != null) {
		    mService.setM24DataListener();
		    mService.setM24ConnectionListener();
        }
        M24.getInstance(this).connectLeftWheel();
		getMainActivity().startConnectTimerForFirstWheel();
	}

    //Start the connectionTimer
    public void startConnectTimerForFirstWheel() {
        // Cancels any pending timer first. On expiry nothing happens if the left wheel has
        // connected. During pair creation, a timeout counts only while the state is still
        // CONNECTING_FIRST_WHEEL: the connection closes, CONNECTING_FAILED is set and the callback
        // shows the failure. Outside creation, a failure is reported only while still connecting
        // the first wheel and only if the last disconnect was not user-intended.
        cancelConnectTimerForFirstWheel();
        mConnectTimeoutFirstWheel = new MyTimer(COULD_NOT_CONNECT_TIMEOUT, false, new MyTimerListener() {

            @Override
            public void timerExceeded() {
                AL.e("M24", "ConnectTimerForFirstWheel Exceeded");
                if (!M24.getInstance(mActivity).isLeftWheelConnected()) {
                    if (M24StateHandler.isCreatingNewWheelpair()) {
                        if (M24StateHandler.getCreateWheelPairState() == M24StateHandler.CreateWheelPairState.CONNECTING_FIRST_WHEEL) {
                            closeConnection(true);
                            M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.CONNECTING_FAILED);
                            wheelIdentificationCallBack();
                        }
                    } else if (M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.CONNECTING_FIRST_WHEEL
                            && !M24StateHandler.isIntendedDisconnect()) {
                        establishingConnectionFailed();
                    }
                }
            }
        });
        mConnectTimeoutFirstWheel.start();
    }

    /**
     * Same rules for the right wheel, checked against the CONNECTING_SECOND_WHEEL states.
     */
    public void startConnectTimerForSecondWheel() {
        cancelConnectTimerForSecondWheel();
        mConnectTimeoutSecondWheel = new MyTimer(COULD_NOT_CONNECT_TIMEOUT, false, new MyTimerListener() {

            @Override
            public void timerExceeded() {
                AL.e("M24", "ConnectTimerForSecondWheel Exceeded");
                if (!M24.getInstance(mActivity).isRightWheelConnected()) {
                    if (M24StateHandler.isCreatingNewWheelpair()) {
                        if (M24StateHandler.getCreateWheelPairState() == M24StateHandler.CreateWheelPairState.CONNECTING_SECOND_WHEEL) {
                            closeConnection(true);
                            M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.CONNECTING_FAILED);
                            wheelIdentificationCallBack();
                        }
                    } else if (M24StateHandler.getConnectionState() == M24StateHandler.ConnectionState.CONNECTING_SECOND_WHEEL
                            && !M24StateHandler.isIntendedDisconnect()) {
                        establishingConnectionFailed();
                    }
                }
            }
        });
        mConnectTimeoutSecondWheel.start();
    }

    public void cancelBothConnectTimers() {
        cancelConnectTimerForFirstWheel();
        cancelConnectTimerForSecondWheel();
    }

    //Stop the connectionTimer
    public void cancelConnectTimerForFirstWheel() {
        // Stops the timer and drops the reference; it does nothing when no timer is pending.
        if (mConnectTimeoutFirstWheel!=null) {
            mConnectTimeoutFirstWheel.stopTimer();
            mConnectTimeoutFirstWheel = null;
        }
    }

    public void cancelConnectTimerForSecondWheel() {
        if (mConnectTimeoutSecondWheel!=null) {
            mConnectTimeoutSecondWheel.stopTimer();
            mConnectTimeoutSecondWheel = null;
        }
    }

    /**
     * Passes the language, marks the activity type BLUEDRIVE and starts the activity. Then it
     * clears the emergency stop flag and the shown flag at index 37 for both wheels, so that error
     * can raise its hint again.
     */
    public void startBlueDrive() {
        mBlueDriveActivity.putExtra(EXTRA_KEY_LANGUAGE, mLanguage);
        TwionApplication.setActivityType(TwionApplication.ActivityType.BLUEDRIVE);
        startActivity(mBlueDriveActivity);
        M24.getInstance(this).getWheelData().setBDEmergencyStopFlag(false);
        shownErrorDialogsLeftWheel[37] = false;
        shownErrorDialogsRightWheel[37] = false;
    }

    /**
     * Limits how often new pairs can be created. Missing or unparsable stored values are replaced
     * by -1 for the time and 0 for the count. Under NMAXTRIES attempts the device list opens; at
     * the limit it opens only five minutes after the stored time, and the count is reset.
     * Otherwise the remaining wait is shown: 90000 ms since the last try leaves 210000 ms, 3
     * minutes and 210 % 60 = 30 seconds, shown as 3:30.
     */
    public void startDeviceListActivity() {
    	// check if the user is allowed to connect new wheels
		long timeoflasttry;
        try{
            timeoflasttry=Long.parseLong(this.getPref(TIME_OF_LAST_WI_TRY));
        } catch (NumberFormatException e1) {
            timeoflasttry=-1;
            setPref(TIME_OF_LAST_WI_TRY, String.valueOf(timeoflasttry));
        }
        long nTries;
        try {
    		nTries=Integer.parseInt(this.getPref(NWITRIES));
        } catch (NumberFormatException e1) {
            nTries=0;
            setPref(NWITRIES, String.valueOf(nTries));
        }

        if(nTries<NMAXTRIES){
        	Intent deviceListActivity = new Intent(this, DeviceListActivity.class);
   			startActivityForResult(deviceListActivity, REQUEST_DEVICELIST_ACTIVITY);
   		}else if((System.currentTimeMillis()-timeoflasttry)>TIMETOWAIT){
   			setPref(NWITRIES, String.valueOf(0));
        	Intent deviceListActivity = new Intent(this, DeviceListActivity.class);
   			startActivityForResult(deviceListActivity, REQUEST_DEVICELIST_ACTIVITY);
        }else{
        	//inform the user how long he has to wait
            int minutes = (int) (TIMETOWAIT - (System.currentTimeMillis()-timeoflasttry)) /(60*1000);
            int seconds = (int) ((TIMETOWAIT - (System.currentTimeMillis()-timeoflasttry))/1000) % 60;

            String template = getString(R.string.try_again);
            String text = String.format(template, integerFormat.format(minutes) + ":" + twoDigitFormat.format(seconds));
            HintDialog.show(this, text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });
        }
	}
    
	/**
	 * Starts a tour from both wheels' charge and overall meter readings. The weight hint appears
	 * only while the weight-set flag is 0, and the flag is set to 1 right after, so the hint shows
	 * once. Without a service no tour starts.
	 */
	public void startTour() {
        if (mCurrentFragmentIndex == FragmentIndex.DRIVEINFOFRAGMENT) {
            showDriveInfo(false);
        }
		if (mySettings.isWeightAlreadySet()==0) {
            HintDialog.show(this, getString(R.string.set_your_weight), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });		
            }
		mySettings.setWeightAlreadySet(1);
		if (mService == null) {
           	mService = TwionApplication.getService();
		}
		if (mService != null) {
			myTourManager.startTour(mService.getM24().getWheelData().getSOCLW(),M24.getInstance(this).getWheelData().getSOCRW(),
			M24.getInstance(this).getWheelData().getOverallMeterLW(),M24.getInstance(this).getWheelData().getOverallMeterRW());
			// Pushes wheel data into the tour every 500 ms. The timer stops itself once the tour
			// is no longer running; a resume stops the one still running from before.
			if (tourUpdater != null) {
				tourUpdater.stopTimer();
			}
			tourUpdater = new MyTimer(500, true, new MyTimerListener() {
				@Override
				public void timerExceeded() {
					if (!myTourManager.isTourStarted() && tourUpdater != null) {
						tourUpdater.stopTimer();
						tourUpdater = null;
					}
					myTourManager.updateWheelInfos(mService.getM24().getWheelData());
				}
			});
			tourUpdater.start();
			updateFragments(false);
		}
	}

	/**
	 * Checks in this order: both wheels connected, else the connect prompt; no charger, else a
	 * hint; location enabled, else a question whether to start anyway; then starts the tour.
	 */
	public void startTourPressed() {
		if (mService == null) {
			mService = TwionApplication.getService();
		}
		if (mService != null) {
            if (!mService.getM24().areBothWheelsConnected()) {
				showDoYouWantToConnectDialog();
            } else if (isChargerConnected()) {
                HintDialog.show(this, getString(R.string.unplug_tour), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
            } else if (!ServiceFeatures.locationServicesEnabled()) {
                YesNoDialog.show(this, getString(R.string.gps_off_tour_anyway), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startTour();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                //do nothing
                                break;
                        }
                    }
                });
            } else {
				startTour();
			}
		}
	}
	
    /**
     * The first run (hasRun) sets mActivity and the tour manager, installs the tab listener, sets
     * each tab's icon and click handling, builds the two intents, applies the stored settings and
     * finds the icon view. Later runs reapply mLanguage and mark the activity type NORMAL. Every
     * run makes drive info forget its modes and refreshes the connection icon.
     */
    public void startTwionMainActivity() {
        if (!hasRun) {
            mActivity = this;
            myTourManager = TourManager.getInstance(mActivity);

            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    // The tab id is the ordinal string given in setupTab.
                    TabIndex tmpTab = TabIndex.values()[Integer.parseInt(tabId)];
                    // While connected, standby mode STANDBY forces the standby tab unless that tab is
                    // involved on either side of the change. While disconnected, the standby and
                    // BlueDrive tabs fall back to drive info and a connect prompt.
                    if (M24.getInstance(mActivity).areBothWheelsConnected()) {
                        if (mySettings.inStandByMode() == Settings.STANDBY && mService != null &&
                                tmpTab != TabIndex.STANDBYSETTINGSTAB &&
                                mCurrentTab != TabIndex.STANDBYSETTINGSTAB)
                        {
                            tmpTab = TabIndex.STANDBYSETTINGSTAB;
                            if (mStandbySettingsFragment != null)
                                mStandbySettingsFragment.resetShowingFlag();
                        }
                    } else {
                        if (tmpTab==TabIndex.STANDBYSETTINGSTAB || tmpTab==TabIndex.BLUEDRIVETAB) {
                            tmpTab = TabIndex.DRIVEINFOTAB;
                            showDoYouWantToConnectDialog();
                            showDriveInfo(false);
                        }
                    }
                    // centerTab stores the possibly redirected tab in mCurrentTab before the page
                    // methods below check it.
                    centerTab(tmpTab);
                    mTabHost.setCurrentTab(tmpTab.ordinal());
                    switch (tmpTab) {
                        // Drive info and standby have no case here; drive info is handled by its
                        // own click listener.
                        case CONNECTIONSETTINGSTAB:
                            showConnectionSettings();
                            break;
                        case CRUISEMODETAB:
                            showCruiseModeFragment();
                            showCruiseModeWarning();
                            break;
                        case SILENTSETTINGSTAB:
                            showSilentSettings();
                            break;
                        case DRIVESETTINGSTAB:
                            showDriveSettings();
                            break;
                        case INFOTAB:
                            showMainServiceFragment();
                            break;
                        case COMMONSETTINGSTAB:
                            showCommonSettings();
                            break;
                        case BLUEDRIVETAB:
                            showDriveInfo(false);
                            break;
                    }
                }
            });

            for (int i = 0; i < TabIndex.values().length; i++) {
                TabIndex tmpIndex = TabIndex.values()[i];
                ViewGroup idView = (ViewGroup) mTabHost.getTabWidget().getChildAt(i);
                if (idView != null) {
                    ImageView imageView = (ImageView) idView.getChildAt(0);
                    switch (tmpIndex) {
                        case CONNECTIONSETTINGSTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluetooth));
                            break;
                        case DRIVEINFOTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_fahrinfos));
                            // Replacing the indicator's click listener makes a tap always rebuild
                            // the root page, even when the tab is already selected. The drive
                            // info, service and common settings tabs work this way.
                            idView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showDriveInfo(false);
                                }
                            });
                            break;
                        case CRUISEMODETAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_cruise));
                            break;
                        case SILENTSETTINGSTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_ruhemodus));
                            break;
                        case DRIVESETTINGSTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_fahrkonfiguration));
                            break;
                        case INFOTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_service));
                            idView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMainServiceFragment();
                                }
                            });
                            break;
                        case COMMONSETTINGSTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_einstellungen));
                            idView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showCommonSettings();
                                }
                            });
                            break;
                        case BLUEDRIVETAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_bluedrive));
                            break;
                        case STANDBYSETTINGSTAB:
                            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_an_aus));
                            break;
                    }
                    imageView.destroyDrawingCache();
                }
            }
            mBlueDriveActivity = new Intent(this, BlueDriveActivity.class);
            mManualActivity = new Intent(this, ManualActivity.class);
            mySettings = Settings.getInstance(mActivity);
            // Each setter stores its value back and refreshes the visible pages.
            setLanguage(mySettings.getLanguage());
            setMode(mySettings.getDriveMode());
            setUnit(mySettings.getUnit());
            setMinCapacity(mySettings.getMinCapacity());
            setSupportSpeed(mySettings.getSupportSpeed());
            setViews();
            hasRun = true;
        } else {
            setLanguage(mLanguage);
            TwionApplication.setActivityType(TwionApplication.ActivityType.NORMAL);
        }
        if(mDriveInfoFragment!=null)
		    mDriveInfoFragment.forgetLastModes();
		setConnectionStateIcon();
    }
    
	/**
	 * Ends the tour with both wheels' charge, stores it, clears the drive info values and returns
	 * to drive info.
	 */
	public void stopTour() {
		if (mService == null) {
           	mService = TwionApplication.getService();
		}
		if (mService != null) {
			myTourManager.stopTour(mService.getM24().getWheelData().getSOCLW(),M24.getInstance(this).getWheelData().getSOCRW());
            myTourManager.storeTour();
			mDriveInfoFragment.resetTourValues();
			mDriveInfoFragment.resetContentRight();
			mDriveInfoFragment.resetContentLeft();
			showDriveInfo(false);
			updateFragments(false);
		}
	}

	/**
	 * With a running or paused tour, pauses it and offers to resume, to stop and store, or to
	 * discard. The neutral button stops the tour and deletes the current track instead of storing
	 * it. The dialog flag blocks a second dialog until the first closes. The update timer stops in
	 * every case, and resuming creates a new one.
	 */
	public void stopTourPressed() {
		if (!mStoreTourDialogShowing) {
			if (myTourManager.isTourStarted() || myTourManager.isTourPaused()) {
                pauseTour();
                PauseSaveCancelDialog pscd = new PauseSaveCancelDialog(this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mStoreTourDialogShowing = false;
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            startTourPressed();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            stopTour();
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            if (mService == null) {
                                mService = TwionApplication.getService();
                            }
                            if (mService != null) {
                                myTourManager.stopTour(mService.getM24().getWheelData().getSOCLW(), M24.getInstance(mActivity).getWheelData().getSOCRW());
                                mDriveInfoFragment.resetTourValues();
                                mDriveInfoFragment.resetContentRight();
                                mDriveInfoFragment.resetContentLeft();
                                myTourManager.delCurrentTrack();
                                showDriveInfo(true);
                                updateFragments(false);
                            }
                            break;
                        }
                    }
                });
                pscd.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mStoreTourDialogShowing = false;
                    }
                });
                mStoreTourDialogShowing = true;
            }
            if (tourUpdater != null) {
                tourUpdater.stopTimer();
                tourUpdater = null;
			}
			updateFragments(false);
		}
	}

	/**
	 * Last step before naming the pair. It closes the flow dialogs, locks the screen, sets
	 * STORE_WHEELPAIR, applies a swap chosen during identification, and starts communication if
	 * both wheels are connected. The name and PIN dialog then calls back into onStringInput.
	 */
	public void storeWheelPair() {
        dismissAllWiDialogs();
        lockScreen();
        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR);
        // swap(false) takes its pair-creation branch here, swapping and saving without asking.
        if (M24.getInstance(this).isSwapNecessary()) {
            swap(false);
        }
        setConnectionStateIcon();
		if (M24.getInstance(this).areBothWheelsConnected()) {
            if (mService == null) {
                mService = TwionApplication.getService();
            }
            if (mService != null) {
                mService.startCommunicationThreads();
            }
        }

            mStoreWheelpairDialog = new StoreWheelPairDialog(this, getString(R.string.new_pair),
                    getString(R.string.hint_store_wheelpair), this);
            currentWIDialogs.add(mStoreWheelpairDialog.show());
	}

	/**
	 * Three cases. While a new pair is being created, the wheels are swapped and saved without
	 * asking. While disconnected, the user first picks a stored pair (listener mode SWAP). While
	 * connected, the swap is applied to the live connection.
	 */
	public void swap(boolean askForSave) {
        if (M24StateHandler.isCreatingNewWheelpair()) {
            M24.getInstance(mActivity).swapWheels(true);
            M24.getInstance(mActivity).saveChanges();
		} else {
			switch (M24StateHandler.getConnectionState()) {
				case NEVER_CONNECTED:
				case DISCONNECTED:
					if (mService == null) {
						mService = TwionApplication.getService();
					}
					if (mService != null) {
						CharSequence[] charSeq = WheelpairDatabaseHelper.getAllEntryNames(this);
						if (charSeq.length > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(R.string.choose_wheelpair);
							builder.setItems(charSeq, new MySelectWheelPairListener(this, mService.getM24(), charSeq, MySelectWheelPairListener.SWAP));
							AlertDialog alert = builder.create();
                            // The screen stays locked while the list is open and unlocks when the
                            // list is dismissed.
                            this.lockScreen();
                            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                unlockScreen();
                                }
                            });
							alert.show();
						} else {
							Toast.makeText(this, getString(R.string.no_entries), Toast.LENGTH_LONG).show();
						}
					}
					break;
				case BOTH_CONNECTED:
                    lockScreen();
                    // The swap is applied right away; the yes or no answer decides only whether it
                    // is saved, and the screen stays locked until the question is answered.
                    if (askForSave) {
                        YesNoDialog.show(mActivity, getString(R.string.save_changes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            if (M24.getInstance(mActivity).saveChanges()) {
                                                Toast.makeText(mActivity, R.string.swapped, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        unlockScreen();
                                    }
                                });
                        // Communication threads are stopped for the swap and restarted after it.
                        if (mService!=null) {
                            mService.stopCommunicationThreads();
                        }
                        M24.getInstance(mActivity).swapWheels(true);
                        if (mService!=null) {
                            mService.startCommunicationThreads();
                        }
                    } else {
                        if (mService!=null) {
                            mService.stopCommunicationThreads();
                        }
                        M24.getInstance(mActivity).swapWheels(true);
                        if (mService!=null) {
                            mService.startCommunicationThreads();
                        }
                        M24.getInstance(mActivity).saveChanges();
                        unlockScreen();
                    }
                    break;
			}
		}
	}
	
	/**
	 * Entry point for connecting a stored pair. It closes a shown reconnect dialog and requires
	 * Bluetooth, asking for it otherwise; onActivityResult then resumes here. If not already
	 * connected, it resets the connection as intended and lets the user pick a pair.
	 */
	public void establishConnectionToStoredWheelpair() {
        if (mReconnectDialog != null) {
            mReconnectDialog.dismiss();
            mShowingReconnectDialog = false;
        }
        if (setUpBluetooth(REQUEST_ENABLE_BT_NORMAL)) {
            if (M24StateHandler.getConnectionState() != M24StateHandler.ConnectionState.BOTH_CONNECTED) {
                closeConnection(true);
                mService = TwionApplication.getService();
                if (mService != null) {
                    mService.setM24ConnectionListener();
                }
                if(!selectOneStoredWheelpairToConnect()){
                    Toast.makeText(this, getString(R.string.no_entries), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.already_connected, Toast.LENGTH_LONG).show();
            }
		}
	}
	
    /**
     * In STORE_WHEELPAIR_FAULT, reopens the store dialog filled with the rejected entries.
     * Otherwise it saves the pair from the M24 instance's addresses, codes and names with the
     * first PIN, sets the name and PIN on the M24 instance, and shows a non-cancelable warning.
     * The warning's button unlocks the screen, checks cruise mode support, resets the creation
     * state to INIT and opens standby if active. The application's pair name is set in both cases.
     */
    private void tryToStoreWheelpair(String tmpName, String tmpPINA, String tmpPINB) {
        dismissAllWiDialogs();
        if (M24StateHandler.getCreateWheelPairState() == M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR_FAULT) {
            M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.STORE_WHEELPAIR);
            mStoreWheelpairDialog = new StoreWheelPairDialog(this, getString(R.string.new_pair),
                    getString(R.string.hint_store_wheelpair), this);
            mStoreWheelpairDialog.getmInputName().setText(tmpName);
            mStoreWheelpairDialog.getInputPINA().setText(tmpPINA);
            mStoreWheelpairDialog.getInputPINB().setText(tmpPINB);
            this.lockScreen();
            currentWIDialogs.add(mStoreWheelpairDialog.show());
        } else {
            Intent data = new Intent();
            data.putExtra("name", tmpName);
            data.putExtra("left_address", M24.getInstance(mActivity).getLeftWheelAddress());
            data.putExtra("left_sn", M24.getInstance(mActivity).getLeftWheelCode());
            data.putExtra("right_address", M24.getInstance(mActivity).getRightWheelAddress());
            data.putExtra("right_sn", M24.getInstance(mActivity).getRightWheelCode());
            data.putExtra("pin", mStoreWheelpairDialog.getInputPINA().getText().toString());
            data.putExtra("left_name", M24.getInstance(mActivity).getLeftWheelName());
            data.putExtra("right_name", M24.getInstance(mActivity).getRightWheelName());
            WheelPairManager myWPM = new WheelPairManager(this, data);
            myWPM.save();
            M24.getInstance(this).setName(mStoreWheelpairDialog.getmInputName().getText().toString());
            // tmpPINB equals the saved PIN, since onStringInput reaches this branch only with
            // matching entries.
            M24.getInstance(this).setPIN(tmpPINB);
            mStoreWheelpairDialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.warning_rl_stickers);
            builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unlockScreen();
                    if (!mActivity.doesConnectedTwionSupportCruiseMode()) {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    	builder.setTitle(getString(R.string.hint));
                    	builder.setMessage(getString(R.string.twion_too_old_for_cruise_mode))
                    	       .setCancelable(false)
                    	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    	           public void onClick(DialogInterface dialog, int id) {
                                        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
                                        CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
                                        if(mySettings.inStandByMode()>0){
                                            setTab(TabIndex.STANDBYSETTINGSTAB);
                                        }
                    	           }
                    	       });
                    	AlertDialog alert = builder.create();
                    	alert.show();
                    } else {
                        M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
                        if (mySettings.inStandByMode() > 0) {
                            setTab(TabIndex.STANDBYSETTINGSTAB);
                        }
                    }
                }
            });
            builder.setCancelable(false);
            AlertDialog warning = builder.create();
            warning.show();
        }
        TwionApplication.setWheelPairName(tmpName);
    }

    /**
     * Judges each wheel on its own. Below the hardware version limit, its software must reach the
     * old-hardware minimum; at or above the limit, the new-hardware minimum. Both wheels must
     * pass, so one failing wheel makes the pair unsupported.
     */
    public boolean doesConnectedTwionSupportCruiseMode() {
        boolean leftWheelCompatible = false;
        boolean rightWheelCompatible = false;
        WheelData wd = M24.getInstance(mActivity).getWheelData();
        // left wheel:
        if (wd.getTwionHWVersionLW() < CruiseMode.CRUISEMODE_HW_VERSION_LIMIT) {
            if (wd.getTwionSWVersionLW() >= CruiseMode.CRUISEMODE_MIN_SW_VERSION_OLD_HW) {
                leftWheelCompatible = true;
            }
        } else if (wd.getTwionHWVersionLW() >= CruiseMode.CRUISEMODE_HW_VERSION_LIMIT && wd.getTwionSWVersionLW() >= CruiseMode.CRUISEMODE_MIN_SW_VERSION_NEW_HW) {
            leftWheelCompatible = true;
        }
        // right wheel:
        if (wd.getTwionHWVersionRW() < CruiseMode.CRUISEMODE_HW_VERSION_LIMIT) {
            if (wd.getTwionSWVersionRW() >= CruiseMode.CRUISEMODE_MIN_SW_VERSION_OLD_HW) {
                rightWheelCompatible = true;
            }
        } else if (wd.getTwionHWVersionRW() >= CruiseMode.CRUISEMODE_HW_VERSION_LIMIT && wd.getTwionSWVersionRW() >= CruiseMode.CRUISEMODE_MIN_SW_VERSION_NEW_HW) {
            rightWheelCompatible = true;
        }
        return leftWheelCompatible && rightWheelCompatible;
    }

	/**
	 * Blocks input by showing a non-cancelable dialog with the panel theme on the UI thread. Each
	 * call adds one more, and unlockScreen dismisses them all, so one unlock releases any number
	 * of locks.
	 */
	protected void lockScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDisplayBlockDialogs == null) {
					mDisplayBlockDialogs = new ArrayList<Dialog>();
				}
				Dialog tmp = new Dialog(mContext, android.R.style.Theme_Panel);
				mDisplayBlockDialogs.add(tmp);
				tmp.setCancelable(false);
				tmp.show();

			}
		});
	}

	/**
	 * Dismisses every blocking dialog on the UI thread and empties the list.
	 */
	protected void unlockScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDisplayBlockDialogs != null) {
					for (Dialog tmp : mDisplayBlockDialogs) {
						tmp.dismiss();
					}
                    if (mDisplayBlockDialogs!=null) {
                    mDisplayBlockDialogs.clear();
                    }
				}
			}
		});
	}

	/**
	 * Refreshes only pages that are visible, judged by mCurrentTab and, for tabs with subpages,
	 * mCurrentFragmentIndex. With onlySettings true, only the silent and drive settings pages
	 * refresh. Tour pages are matched by page index alone, since they appear under either the
	 * drive info or the cruise mode tab.
	 */
	public void updateFragments(boolean onlySettings) {
		if (!onlySettings) {
		    if (mCommonSettingsFragment != null && mCurrentTab == TabIndex.COMMONSETTINGSTAB && mCurrentFragmentIndex == FragmentIndex.COMMONSETTINGSFRAGMENT) {
		    	mCommonSettingsFragment.updateFragment();
		    }
		    if (mDriveInfoFragment != null && mCurrentTab == TabIndex.DRIVEINFOTAB && mCurrentFragmentIndex == FragmentIndex.DRIVEINFOFRAGMENT) {
		    	mDriveInfoFragment.updateFragment();
		    }
		    if (mConnectionSettingsFragment != null && mCurrentTab == TabIndex.CONNECTIONSETTINGSTAB) {
                mConnectionSettingsFragment.updateFragment();
		    }
		    if (mStartBlueDriveFragment != null && mCurrentTab == TabIndex.BLUEDRIVETAB) {
                mStartBlueDriveFragment.updateFragment();
		    }
		    if (mServiceMainFragment != null && mCurrentTab == TabIndex.INFOTAB && mCurrentFragmentIndex == FragmentIndex.MAINSERVICEFRAGMENT) {
		    	mServiceMainFragment.updateFragment();
		    }
		    if (mStandbySettingsFragment != null && mCurrentTab == TabIndex.STANDBYSETTINGSTAB) {
                mStandbySettingsFragment.updateFragment();
		    }
		    if (mTourListFragment != null && mCurrentFragmentIndex == FragmentIndex.TOURLISTFRAGMENT) {
		    	mTourListFragment.updateFragment();
		    }
		    if (mTourMapFragment != null && mCurrentFragmentIndex == FragmentIndex.TOURMAPFRAGMENT) {
		    	mTourMapFragment.updateFragment();
		    }
		    if (mTourDetailFragment != null && mCurrentFragmentIndex == FragmentIndex.TOURDETAILFRAGMENT) {
		    	mTourDetailFragment.updateFragment();
		    }
		    if (mCruiseModeFragment != null && mCurrentTab == TabIndex.CRUISEMODETAB && mCurrentFragmentIndex == FragmentIndex.CRUISEMODEFRAGMENT) {
		    	mCruiseModeFragment.updateFragment();
		    }
		}
	    if (mSilentSettingsFragment != null && mCurrentTab == TabIndex.SILENTSETTINGSTAB) {
	    	mSilentSettingsFragment.updateFragment();
	    }
	    if (mDriveSettingsFragment != null && mCurrentTab == TabIndex.DRIVESETTINGSTAB) {
	    	mDriveSettingsFragment.updateFragment();
	    }
	}

    /**
     * Entry point for new wheel readings. Error lists go to the dialog methods. Battery, standby
     * and charge times are cached only when both charges are non-negative, a negative value
     * meaning no reading. While the drive info page is shown, it receives the values on the UI
     * thread.
     */
    public void updateWheelData(final WheelData wheelData) {
        if (wheelData.getErrorsLW().size()>0) {
                showErrorDialogLeftWheel(wheelData.getErrorsLW());
            }
        if (wheelData.getErrorsRW().size()>0) {
                showErrorDialogRightWheel(wheelData.getErrorsRW());
            }

            if(wheelData.getSOCLW()>=0&&wheelData.getSOCRW()>=0){
                setCurrentSOC(wheelData.getSOCLW(), wheelData.getSOCRW());
                setCurrentRemTime(wheelData.getStandbyRemainingTimeLW(), wheelData.getStandbyRemainingTimeRW());
                setRemainingChargingTime(wheelData.getRemainingChargeTimeLW(), wheelData.getRemainingChargeTimeRW());
            }

        if (mCurrentFragmentIndex == FragmentIndex.DRIVEINFOFRAGMENT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(wheelData.getSOCLW()>=0&&wheelData.getSOCRW()>=0){
                        mDriveInfoFragment.setCurrentBatSOC(wheelData.getSOCLW(),wheelData.getSOCRW());
                        mDriveInfoFragment.setRemainingChargeTime(wheelData.getRemainingChargeTimeLW(), wheelData.getRemainingChargeTimeRW());
                    }
                    // Both wheels' values are summed, scaled by 0.01, floored and halved: 153 and
                    // 147 give 300, floor(3.0) = 3, and 3 / 2 = 1.5.
                    double tmp = (wheelData.getCurrentSpeedLWWithFactor10() + wheelData.getCurrentSpeedRWWithFactor10());
                    tmp = Math.floor(0.01 * tmp) / 2.0;
                    // Left display modes 0, 3 and 4 are filled here; modes 1 and 2 get no update
                    // from this method.
                    switch (mySettings.getDispModeLeft()) {
                        case 0:
                            mDriveInfoFragment.setCurrentSpeed(tmp);
                            break;
                        case 3:
                            mDriveInfoFragment.setAverageSpeed(mySettings.getAvgSpeedLW(), mySettings.getAvgSpeedRW());
                            break;
                        case 4:
                            mDriveInfoFragment.setMaximumSpeed(mySettings.getMaxSpeedLW(), mySettings.getMaxSpeedRW());
                            break;
                    }
                    if (wheelData.getOverallMeterLW() >= 0 && wheelData.getOverallMeterRW() >= 0) {
                        mDriveInfoFragment.setTotalDist(wheelData.getOverallMeterLW(), wheelData.getOverallMeterRW());
                    }
                    if(mDriveInfoFragment!=null){
                        mDriveInfoFragment.setMode(mySettings.getDriveMode());
                    }
                }
            });
        }

    }
    
    /**
     * Works only on the drive info tab. A new error on either wheel pauses the tour. A charger
     * plugged in during a tour pauses it and sets mUnplugFlag; after unplugging, a started and
     * paused tour with the flag set asks whether to resume. A paused tour found while charging
     * also sets the flag. Then the drive info or tour detail page receives the tour values.
     */
    public void updateTourData() {
	    if (mCurrentTab == TabIndex.DRIVEINFOTAB) {
	    	if (M24.getInstance(mActivity).getWheelData().getNewErrorFlagLW() || M24.getInstance(mActivity).getWheelData().getNewErrorFlagRW()) {
	    		mActivity.pauseTour();
	    	}
			if (mActivity.isChargerConnected()&&!mActivity.getTourManager().isTourPaused()) {
				mActivity.pauseTour();
				mUnplugFlag = true;
				mActivity.runOnUiThread(new Runnable() {
				public void run() {
				HintDialog.show(mActivity, getString(R.string.unplug_tour_pause), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
						}
			});
			} else if (!mActivity.isChargerConnected()&&mActivity.getTourManager().isTourPaused()) {
				if (mActivity.getTourManager().isTourStarted()&&mUnplugFlag) {
					mUnplugFlag = false;
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
		               YesNoDialog.show(mActivity, getString(R.string.unplug_tour_start), new DialogInterface.OnClickListener() {
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
		                	   if (which == DialogInterface.BUTTON_POSITIVE) {
		                	       mActivity.startTour();
		                	   }
		                   }
		               });
		               			}
		           });
				}
			} else if (mActivity.isChargerConnected() && mActivity.getTourManager().isTourPaused() && mUnplugFlag == false) {
				mUnplugFlag = true;
			}
			switch (mCurrentFragmentIndex) {
				case DRIVEINFOFRAGMENT:
					if (mDriveInfoFragment != null) {
						mDriveInfoFragment.updateTourData(myTourManager);
					}
					break;
				case TOURDETAILFRAGMENT:
					if (mTourDetailFragment != null) {
						mTourDetailFragment.updateTourData(myTourManager);
					}
					break;
			}
		}
	}

    /**
     * Marks the connection DISCONNECTED, stops both timers and closes the flow dialogs, then shows
     * a non-cancelable failure message. During pair creation its OK reopens the code dialog with
     * the last codes; otherwise the OK resets the state to NEVER_CONNECTED.
     */
    public void establishingConnectionFailed() {
        M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.DISCONNECTED);
        cancelBothConnectTimers();
        dismissAllWiDialogs();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeIndeterminateProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (M24StateHandler.isCreatingNewWheelpair()) {
                            showWheelcodeDialog(codeLW, codeRW);
                        } else {
                            M24StateHandler.setConnectionState(M24StateHandler.ConnectionState.NEVER_CONNECTED);
                        }
                    }
                });
                builder.setMessage(getString(R.string.wi_nc_msg));
                builder.setTitle(getString(R.string.wi_nc));
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                currentWIDialogs.add(alert);
                alert.show();
            }
        });
    }

	/*
	 * Warning dialog shown when the cruise mode tab is opened; can be skipped
	 * permanently via a checkbox
	 */
	public void showCruiseModeWarning() {
		// Shown unless skipCruiseModeWarning holds "skip" or cruise mode is already active. Either
		// button saves the checkbox choice, and read also opens the cruise mode safety
		// instructions, marked as opened from the dialog.
		String skip = getPref("skipCruiseModeWarning");
		if ((skip == null || !skip.equals("skip")) && CruiseMode.getInstance().getOperationMode() != CruiseMode.OperationMode.CRUISE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.warning);
			View v = getLayoutInflater().inflate(R.layout.cruise_warning_dialog, null);
			builder.setView(v);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mCruiseModeWarningDialog is assigned before show(), so it is set by the time
					// a button is tapped.
					if (((CheckBox) mCruiseModeWarningDialog.findViewById(R.id.cbSkipWarning)).isChecked()) {
						setPref("skipCruiseModeWarning", "skip");
					}
				}
			});
			builder.setPositiveButton(R.string.read, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (((CheckBox) mCruiseModeWarningDialog.findViewById(R.id.cbSkipWarning)).isChecked()) {
						setPref("skipCruiseModeWarning", "skip");
					}
					mActivity.showCruiseModeSafetyInstructions(true);
				}
			});
			builder.setCancelable(false);
			mCruiseModeWarningDialog = builder.create();
			mCruiseModeWarningDialog.show();
		}
	}

}
