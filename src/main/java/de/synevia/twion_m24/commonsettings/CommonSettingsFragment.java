/*
 * Shows the app's common settings as an expandable list with six fixed groups: language, unit,
 * tour settings, speed resets, service and about. onAttach stores the hosting TwionMainActivity.
 * onCreateView then loads the saved values from the Settings singleton, wires the click listeners
 * and calls updateFragment, whose setTexts fills the string fields that the inner ExpAdapter reads
 * in getGroup and getChild. Language and unit rows carry checkboxes that act as a single choice
 * and pass the choice to the activity, while the other rows open dialogs or screens through the
 * activity. The user's weight is kept in tenths of a kilogram and converted to pounds for display
 * and entry when the unit is MI.
 */
package de.synevia.twion_m24.commonsettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.dialogs.StringInputDialog;
import de.synevia.twion_m24.helpers.Settings;

import java.text.DecimalFormat;

public final class CommonSettingsFragment extends Fragment {
	/**
	 * Unit values as returned by Settings.getUnit and passed to setUnit; showWeight and
	 * askForWeight branch on them, and any other value yields an empty weight text and no dialog.
	 */
	public static final int KM = 0;
	public static final int MI = 1;
	/**
	 * Tenths of a kilogram, so 750 means 75 kg, matching how askForWeight stores input multiplied
	 * by 10.
	 */
	public static final int DEFAULT_WEIGHT = 750;

	private View mRootview;
	private TextView mHeading;
	private ExpandableListView expandableList;
	private ExpAdapter mAdapter;

	/**
	 * Formats without decimals; DecimalFormat rounds half-even by default, so 75.2 shows as 75.
	 */
	private DecimalFormat integerFormat = new DecimalFormat("#0");

	/**
	 * Children per group, filled in onCreateView and returned as-is by getChildrenCount.
	 */
	private int[] mArrChildelements = new int[NGROUPS];
	int language = 0;
	int unit = 0;
	private int userWeight = DEFAULT_WEIGHT;
	private int mTmpInt = 0;

	private TwionMainActivity mActivity;

	private Settings mySettings;

	private String sLanguage;
	private String sUnit;
	private String sTourSettings;
	private String sResetting;
	private String sMyData;
	private String sMyTwion;
	private String sAbout;
	private String sGerman;
	private String sEnglish;
	private String sFrench;
	private String sDutch;
	private String sKilometer;
	private String sMiles;
	private String sYourWeight;
	private String sResetAvgSpeed;
	private String sResetMaxSpeed;
	private String sService;

	/**
	 * Group positions in the list; getGroup, getChild, getChildView and both click listeners
	 * switch on these.
	 */
	private static final int IX_LANGUAGE = 0;
	private static final int IX_UNIT = 1;
	private static final int IX_TOUR_SETTINGS = 2;
	private static final int IX_RESETTINGS = 3;
	private static final int IX_SERVICE = 4;
	private static final int IX_ABOUT = 5;

	/**
	 * Row positions inside the language group, also used as the language value compared with
	 * getLanguage and passed to setLanguage, so row order and stored language codes must agree.
	 */
	private static final int IX_GERMAN = 0;
	private static final int IX_ENGLISH = 1;
	private static final int IX_FRENCH = 2;
	private static final int IX_DUTCH = 3;

	/**
	 * Row positions inside the unit group; these happen to equal KM and MI, but the checkbox code
	 * compares and stores KM and MI themselves.
	 */
	private static final int IX_KM = 0;
	private static final int IX_MILES = 1;

	private static final int IX_WEIGHT = 0;

	private static final int IX_RES_VAVG = 0;
	private static final int IX_RES_VMAX = 1;

	private static final int IX_MYDATA = 0;
	private static final int IX_MYTWION = 1;

	/**
	 * KG_FACTOR is pounds per kilogram and LB_FACTOR kilograms per pound; both are applied to
	 * tenths, so tenths of kg times KG_FACTOR gives tenths of pounds.
	 */
	private static final double KG_FACTOR = 2.20462;
	private static final double LB_FACTOR = 0.45359;

	/**
	 * This is also the length of mArrChildelements, because getChildrenCount indexes that array
	 * with every group position.
	 */
	private static final int NGROUPS = 6;

	/**
	 * Relies on onAttach having set mActivity first, which the fragment lifecycle guarantees
	 * before onCreateView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// These counts must match the child index constants and the cases in getChild. A count
		// larger than the cases handle produces rows with null text.
		mArrChildelements[IX_LANGUAGE] = 4; //Language
		mArrChildelements[IX_UNIT] = 2; //Unit
		mArrChildelements[IX_TOUR_SETTINGS] = 1; //Tour
		mArrChildelements[IX_RESETTINGS] = 2; //Reset values
		mArrChildelements[IX_SERVICE] = 2; //Service (personal data)
		mArrChildelements[IX_ABOUT] = 0; //About

		mySettings = Settings.getInstance(mActivity);
		language = mySettings.getLanguage();
		unit = mySettings.getUnit();
		userWeight = mySettings.getUserWeight();

		mAdapter = new ExpAdapter(getActivity());

		mRootview = inflater.inflate(R.layout.fragment_commonsettings, container, false);
		mHeading = (TextView) mRootview.findViewById(R.id.heading);

		expandableList = (ExpandableListView) mRootview.findViewById(R.id.commonsettings_list);

		mActivity.hideKeyboard();

		expandableList.setAdapter(mAdapter);

		// Returning true for About consumes the click so the activity opens the about screen
		// instead of the list toggling the empty group; other groups return false and expand or
		// collapse normally.
		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				boolean retVal = false;
				if (groupPosition == IX_ABOUT) {
					mActivity.showAboutFragment();
					retVal = true;
				}
				return retVal;
			}
		});

		// Language and unit rows need no handling here because their checkbox listeners in
		// getChildView do the work; the other groups dispatch by child position to a dialog or an
		// activity screen.
		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				switch (groupPosition) {
				case (IX_LANGUAGE): {
					break;
				}
				case (IX_UNIT): {
					break;
				}
				case (IX_TOUR_SETTINGS): {
					switch (childPosition) {
					case (IX_WEIGHT): {
						askForWeight();
						break;
					}
					}
					break;
				}
				case (IX_RESETTINGS): {
					switch (childPosition) {
					case (IX_RES_VAVG): {
						mActivity.askToResetAvgSpeed();
						break;
					}
					case (IX_RES_VMAX): {
						mActivity.askToResetMaxSpeed();
						break;
					}
					}
					break;
				}
				case (IX_SERVICE): {
					switch (childPosition) {
					case (IX_MYDATA): {
						mActivity.showPersonalDataFragment();
						break;
					}
					case (IX_MYTWION): {
						mActivity.showMyDevicePageForm();
						break;
					}
					}
				}
				case (IX_ABOUT): {
					break;
				}
				default: {
					break;
				}
				}
				// Returning false leaves the click unconsumed, so the list still runs its default
				// child-click handling.
				return false;
			}
		});

		// Hands the stored language and unit to the activity before the texts are built.
		language = mySettings.getLanguage();
		unit = mySettings.getUnit();

		mActivity.setLanguage(language);
		mActivity.setUnit(unit);

		// Fills the string fields the adapter reads; until setTexts runs on the UI thread,
		// getGroup and getChild return null texts.
		updateFragment();
		// Registers this fragment with the activity under the common settings tab.
		mActivity.registerFragment(this, TwionMainActivity.TabIndex.COMMONSETTINGSTAB);

		return mRootview;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (TwionMainActivity) activity;
	}

	/**
	 * Public entry point for refreshing texts, called from onResume, onCreateView and the adapter.
	 */
	public void updateFragment() {
		setTexts();
	}

	/**
	 * Refreshes texts on every return to the screen so changes made elsewhere, such as a new
	 * language, show up.
	 */
	@Override
	public void onResume() {
		updateFragment();
		super.onResume();
	}

	public void setTexts() {
		// Takes the activity from the static getter rather than the one stored by onAttach.
		mActivity = TwionMainActivity.getMainActivity();
		// getString needs the fragment to be attached, so a detached fragment skips the refresh
		// entirely.
		if (isAdded()) {
			// Posted to the UI thread because it touches views and the adapter, so callers on
			// other threads may use it.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHeading.setText(getString(R.string.commonsettings));

					sLanguage = getString(R.string.lang);
					sUnit = getString(R.string.unit);
					sTourSettings = getString(R.string.tour_settings);
					sResetting = getString(R.string.reset_speed);
					sMyData = getString(R.string.my_data);
					sMyTwion = getString(R.string.my_twion);
					sAbout = getString(R.string.about);
					sGerman = getString(R.string.german);
					sEnglish = getString(R.string.english);
					sFrench = getString(R.string.french);
					sDutch = getString(R.string.dutch);
					sKilometer = getString(R.string.metric);
					sMiles = getString(R.string.imperial);

					// Weight text depends on both the stored weight and the unit, so it is rebuilt
					// on every refresh.
					sYourWeight = showWeight();

					sResetAvgSpeed = getString(R.string.res_vavg);
					sResetMaxSpeed = getString(R.string.res_vmax);

					sService = getString(R.string.userInfo);

					// Makes the list call getGroup and getChild again and pick up the new strings.
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Builds the display text for the user's weight in the selected unit.
	 */
	private String showWeight() {
		String weighttext = "";
		// Rounds to whole units with the halves rounded up. For KM, a stored 755 gives 755 % 10 =
		// 5, so 75.5 is raised with ceil to "76 kg", and 752 gives 75.2, printed as "75 kg".
		switch (mySettings.getUnit()) {
		case (KM): {
			double kilos = mySettings.getUserWeight();
			if ((kilos % 10) >= 5) {
				kilos /= 10;
				weighttext = new StringBuilder(String.valueOf(getString(R.string.weight))).append(" ").append(integerFormat.format(Math.ceil(kilos))).append(" kg").toString();
			} else {
				kilos /= 10;
				weighttext = new StringBuilder(String.valueOf(getString(R.string.weight))).append(" ").append(integerFormat.format(kilos)).append(" kg").toString();
			}
			break;
		}
		case (MI): {
			// Example: 750 tenths of kg times 2.20462 is 1653.465 tenths of a pound; 3.465 is
			// under 5, so 165.3465 formats as 165 pounds.
			double pounds = mySettings.getUserWeight() * KG_FACTOR;
			if ((pounds % 10) >= 5) {
				pounds /= 10;
				weighttext = new StringBuilder(String.valueOf(getString(R.string.weight))).append(" ").append(integerFormat.format(Math.ceil(pounds))).append(" ").append(getString(R.string.weight_unit_pounds)).toString();
			} else {
				pounds /= 10;
				weighttext = new StringBuilder(String.valueOf(getString(R.string.weight))).append(" ").append(integerFormat.format(pounds)).append(" ").append(getString(R.string.weight_unit_pounds)).toString();
			}
			break;
		}
		}
		return weighttext;
	}

	/**
	 * Opens a number input dialog in the current unit; the positive button clamps the value and
	 * stores it in tenths of a kilogram, then calls setTexts to refresh the weight row.
	 */
	private void askForWeight() {
		switch (mySettings.getUnit()) {
		case (KM): {
			StringInputDialog strInputKM = new StringInputDialog(mActivity, getString(R.string.enter_weight), getString(R.string.weight_text), new StringInputDialog.StringInputListener() {

				@Override
				public void onStringInput(DialogInterface dialog, int which, String input) {

					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						int weight;
						try {
							weight = Integer.parseInt(input);
						} catch (Exception e) {
							// Unparsable input keeps the current weight, with integer division
							// dropping the tenths (755 becomes 75).
							weight = (mySettings.getUserWeight() / 10);
						}
						// Clamps to 30–120 kg: 30 or less stores 300 and 120 or more stores 1200,
						// so the bounds themselves are reached only through these branches.
						if (weight <= 30) {
							mySettings.setUserWeight(300);
							setTexts();
							break;
						}
						if (weight >= 120) {
							mySettings.setUserWeight(1200);
							setTexts();
							break;
						}
						// Example: entering 80 stores 800.
						mySettings.setUserWeight(weight * 10);
						setTexts();
						break;
					}
					}
				}
			});
			// Input filtering and a numeric keyboard come from the dialog; the hint names the
			// kilogram unit.
			strInputKM.setInputFilter();
			strInputKM.setInputTypeNumbers();
			strInputKM.setHint(new StringBuilder(String.valueOf(getString(R.string.enter_weight))).append(" ").append(getString(R.string.in)).append(" ").append(getString(R.string.weight_unit_kilo)).toString());

			strInputKM.show();
			break;
		}
		case (MI): {
			StringInputDialog strInputMI = new StringInputDialog(mActivity, getString(R.string.enter_weight), getString(R.string.weight_text), new StringInputDialog.StringInputListener() {

				@Override
				public void onStringInput(DialogInterface dialog, int which, String input) {

					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						int weight;
						try {
							weight = Integer.parseInt(input);
						} catch (Exception e) {
							// On a parse failure the current weight is converted back to whole
							// pounds, with halves rounded up as in showWeight: 750 / 0.45359 =
							// 1653.47 tenths, remainder 3.47, so 165.
							double pounds = (mySettings.getUserWeight() / LB_FACTOR);
							if ((pounds % 10) >= 5) {
								weight = (int) Math.ceil((pounds / 10));
							} else {
								weight = (int) ((pounds / 10));
							}
						}
						// Pound bounds roughly match the kilogram clamp: 66 or less stores 300 and
						// 265 or more stores 1200.
						if (weight <= 66) {
							mySettings.setUserWeight(300);
							setTexts();
							break;
						}
						if (weight >= 265) {
							mySettings.setUserWeight(1200);
							setTexts();
							break;
						}
						// Converts whole pounds to tenths of a kilogram and truncates, e.g. 165 ×
						// 0.45359 × 10 = 748.42, stored as 748.
						int kgweight = (int) ((weight * LB_FACTOR) * 10);

						mySettings.setUserWeight(kgweight);
						setTexts();
						break;
					}
					}
				}
			});
			strInputMI.setInputFilter();
			strInputMI.setInputTypeNumbers();
			strInputMI.setHint(new StringBuilder(String.valueOf(getString(R.string.enter_weight))).append(" ").append(getString(R.string.in)).append(" ").append(getString(R.string.weight_unit_pounds)).toString());

			strInputMI.show();
			break;
		}
		}
	}

	/**
	 * Serves the group and child texts from the fragment's string fields and builds a new row view
	 * on every call, ignoring convertView.
	 */
	public class ExpAdapter extends BaseExpandableListAdapter {
		private Context myContext;
		/**
		 * Latest view built for each language and unit row, recorded by setChildView; the checkbox
		 * listeners use them to uncheck the sibling rows.
		 */
		private View cvGerman;
		private View cvEnglish;
		private View cvFrench;
		private View cvDutch;
		private View cvKilometer;
		private View cvMiles;


		public ExpAdapter(Context context) {
			myContext = context;
		}

		/**
		 * Returns the cached text for a row; any combination not listed leaves the result null.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			String retVal = null;
			switch (groupPosition) {
			case (IX_LANGUAGE): {
				switch (childPosition) {
				case (IX_GERMAN): {
					retVal = sGerman;
					break;
				}
				case (IX_ENGLISH): {
					retVal = sEnglish;
					break;
				}
				case (IX_FRENCH): {
					retVal = sFrench;
					break;
				}
				case (IX_DUTCH): {
					retVal = sDutch;
					break;
				}
				}

				break;
			}
			case (IX_UNIT): {
				switch (childPosition) {
				case (IX_KM): {
					retVal = sKilometer;
					break;
				}
				case (IX_MILES): {
					retVal = sMiles;
					break;
				}
				}
				break;
			}
			case (IX_TOUR_SETTINGS): {
				switch (childPosition) {
				case (IX_WEIGHT): {
					retVal = sYourWeight;
					break;
				}
				}
				break;
			}
			case (IX_RESETTINGS): {
				switch (childPosition) {
				case (IX_RES_VAVG): {
					retVal = sResetAvgSpeed;
					break;
				}
				case (IX_RES_VMAX): {
					retVal = sResetMaxSpeed;
					break;
				}
				}
				break;
			}
			case (IX_SERVICE): {
				switch (childPosition) {
				case (IX_MYDATA): {
					retVal = sMyData;
					break;
				}
				case (IX_MYTWION): {
					retVal = sMyTwion;
					break;
				}
				}
			}


			case (IX_ABOUT): {
				break;
			}
			}
			return retVal;
		}

		/**
		 * Child ids repeat across groups, which fits hasStableIds returning false.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Builds a text-only row for service, tour and reset groups, and a text-plus-checkbox row
		 * for language and unit, with the checked state read from Settings.
		 */
		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			View view = null;
			final int tmpGroupPosition = groupPosition;
			final int tmpChildPosition = childPosition;

			if ((groupPosition == IX_SERVICE)||(groupPosition == IX_TOUR_SETTINGS)||(groupPosition == IX_RESETTINGS)) {
				LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = infalInflater.inflate(R.layout.textonly_child_row_expandable_list, null);
				TextView itemName = (TextView) view.findViewById(R.id.itemName);
				itemName.setText((String) getChild(groupPosition, childPosition));
			} else {
				LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = infalInflater.inflate(R.layout.text_cb_child_row_expandable_list, null);
				TextView itemName = (TextView) view.findViewById(R.id.tvChildName);
				itemName.setText((String) getChild(groupPosition, childPosition));

				CheckBox itemCB = (CheckBox) view.findViewById(R.id.listChildCB);
				// Only language and unit rows can be checked; a row is checked when its index
				// equals the stored language or unit value.
				boolean checked = false;
				switch (groupPosition) {
				case (IX_LANGUAGE): {
					switch (childPosition) {
					case (IX_GERMAN): {
						checked = (mySettings.getLanguage() == IX_GERMAN);
						break;
					}
					case (IX_ENGLISH): {
						checked = (mySettings.getLanguage() == IX_ENGLISH);
						break;
					}
					case (IX_FRENCH): {
						checked = (mySettings.getLanguage() == IX_FRENCH);
						break;
					}
					case (IX_DUTCH): {
						checked = (mySettings.getLanguage() == IX_DUTCH);
						break;
					}
					}
					break;
				}
				case (IX_UNIT): {
					switch (childPosition) {
					case (IX_KM): {
						checked = (mySettings.getUnit() == KM);
						break;
					}
					case (IX_MILES): {
						checked = (mySettings.getUnit() == MI);
						break;
					}
					}
					break;
				}
				case (IX_TOUR_SETTINGS): {
					switch (childPosition) {
					case (IX_WEIGHT): {
						break;
					}
					}
					break;
				}
				case (IX_RESETTINGS): {
					switch (childPosition) {
					case (IX_RES_VAVG): {
						break;
					}
					case (IX_RES_VMAX): {
						break;
					}
					}
					break;
				}
				}

				if (itemCB != null) {
					itemCB.setChecked(checked);
				}

				// A tap anywhere on the row is forwarded to the checkbox, so the checkbox listener
				// below handles both.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.findViewById(R.id.listChildCB).performClick();
					}
				});

				// Makes the language and unit checkboxes act as a single choice: the tapped one is
				// checked, the others in its group are unchecked through the stored row views, and
				// the choice goes to the activity.
				if (itemCB != null) {
					itemCB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (tmpGroupPosition) {
							case (IX_LANGUAGE): {
								switch (tmpChildPosition) {
								// German is checked and the other three unchecked; the row views
								// come from earlier getChildView calls for the expanded group.
								case (IX_GERMAN): {
									((CheckBox) cvGerman.findViewById(R.id.listChildCB)).setChecked(true);
									((CheckBox) cvEnglish.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvFrench.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvDutch.findViewById(R.id.listChildCB)).setChecked(false);
									// The row index is also the language value handed to the
									// activity.
									mActivity.setLanguage(IX_GERMAN);
									break;
								}
								case (IX_ENGLISH): {
									((CheckBox) cvEnglish.findViewById(R.id.listChildCB)).setChecked(true);
									((CheckBox) cvGerman.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvFrench.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvDutch.findViewById(R.id.listChildCB)).setChecked(false);
									mActivity.setLanguage(IX_ENGLISH);
									break;
								}
								case (IX_FRENCH): {
									((CheckBox) cvEnglish.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvGerman.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvFrench.findViewById(R.id.listChildCB)).setChecked(true);
									((CheckBox) cvDutch.findViewById(R.id.listChildCB)).setChecked(false);
									mActivity.setLanguage(IX_FRENCH);
									break;
								}
								case (IX_DUTCH): {
									((CheckBox) cvEnglish.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvGerman.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvFrench.findViewById(R.id.listChildCB)).setChecked(false);
									((CheckBox) cvDutch.findViewById(R.id.listChildCB)).setChecked(true);
									mActivity.setLanguage(IX_DUTCH);
									break;
								}
								}
								break;
							}
							case (IX_UNIT): {
								switch (tmpChildPosition) {
								case (IX_KM): {
									((CheckBox) cvKilometer.findViewById(R.id.listChildCB)).setChecked(true);
									((CheckBox) cvMiles.findViewById(R.id.listChildCB)).setChecked(false);
									// Stores the unit value itself, not the row index.
									mActivity.setUnit(KM);
									break;
								}
								case (IX_MILES): {
									((CheckBox) cvMiles.findViewById(R.id.listChildCB)).setChecked(true);
									((CheckBox) cvKilometer.findViewById(R.id.listChildCB)).setChecked(false);
									mActivity.setUnit(MI);
									break;
								}
								}
								break;
							}
							case (IX_TOUR_SETTINGS): {
								switch (tmpChildPosition) {
								case (IX_WEIGHT): {
									break;
								}
								}
								break;
							}
							case (IX_RESETTINGS): {
								switch (tmpChildPosition) {
								case (IX_RES_VAVG): {
									break;
								}
								case (IX_RES_VMAX): {
									break;
								}
								}
								break;
							}
							}
						}
					});
				}

			}


			// Records the view for language and unit rows so the checkbox listeners can reach
			// sibling rows.
			setChildView(groupPosition,childPosition,view);

			updateFragment();
			notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();


			return view;
		}

		/**
		 * Ignores groups other than language and unit, since only their rows need to be reached
		 * from sibling rows.
		 */
		private void setChildView(int groupPosition, final int childPosition, View convertView){
			switch (groupPosition) {
			case (IX_LANGUAGE): {
				switch (childPosition) {
				case (IX_GERMAN): {
					cvGerman = convertView;
					break;
				}
				case (IX_ENGLISH): {
					cvEnglish = convertView;
					break;
				}
				case (IX_FRENCH): {
					cvFrench = convertView;
					break;
				}
				case (IX_DUTCH): {
					cvDutch = convertView;
					break;
				}
				}
				break;
			}
			case (IX_UNIT): {
				switch (childPosition) {
				case (IX_KM): {
					cvKilometer = convertView;
					break;
				}
				case (IX_MILES): {
					cvMiles = convertView;
					break;
				}
				}
				break;
			}
			}

		}

		/**
		 * groupPosition must lie in 0 to NGROUPS - 1 or the array lookup throws.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return mArrChildelements[groupPosition];
		}

		/**
		 * Returns the cached group title; before setTexts runs these fields are still null.
		 */
		@Override
		public Object getGroup(int groupPosition) {
			String retVal = "";
			switch (groupPosition) {
			case (IX_LANGUAGE): {
				retVal = sLanguage;
				break;
			}
			case (IX_UNIT): {
				retVal = sUnit;
				break;
			}
			case (IX_TOUR_SETTINGS): {
				retVal = sTourSettings;
				break;
			}
			case (IX_RESETTINGS): {
				retVal = sResetting;
				break;
			}
			case (IX_SERVICE): {
				retVal = sService;
				break;
			}
			case (IX_ABOUT): {
				retVal = sAbout;
				break;
			}
			}
			return retVal;
		}

		/**
		 * Fixed at NGROUPS, which must match the group index constants.
		 */
		@Override
		public int getGroupCount() {
			return NGROUPS;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Inflates a new group row each time and shows only the title text.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			LayoutInflater infalInflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = infalInflater.inflate(R.layout.textonly_group_row_expandable_list, null);

			TextView itemName = (TextView) view.findViewById(R.id.tvGroupName);
			itemName.setText((String) getGroup(groupPosition));

			return view;
		}

		/**
		 * False because child ids are plain positions that repeat across groups.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Every child is selectable, so taps reach the fragment's OnChildClickListener.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
