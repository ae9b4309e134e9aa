/*
 * Scans for Bluetooth devices whose names start with "M", lets the user tick exactly two, obtains
 * a wheel code for each, and returns both addresses, codes and names as the activity result. Each
 * resume rebuilds the views, clears the shared device list and starts discovery. The receiver then
 * fills the list, and the adapter reports checkbox changes to selectionChanged, which sets dev1
 * and dev2. OK offers online licensing, which posts a key and both addresses in a background task
 * and prefills the wheel code dialog with the reply; otherwise that dialog opens empty.
 * M24StateHandler's pair state follows these steps.
 */
package de.synevia.twion_m24.connectionsettings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.BluetoothFunctions;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.common.M24StateHandler;
import de.synevia.twion_m24.dialogs.CustomDialogTwoButtons;
import de.synevia.twion_m24.dialogs.HintDialog;
import de.synevia.twion_m24.dialogs.YesNoDialog;
import de.synevia.twion_m24.helpers.ListViewHelper;
import de.synevia.twion_m24.helpers.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DeviceListActivity extends Activity implements WheelcodeDialog.StringInputListener {

	private static final String TAG = "DeviceListActivity";
	/**
	 * Arguments for setScanButton: DO_SCAN sets the button label to the scan text, CANCEL_SCAN to
	 * the cancel text, and any other value changes nothing.
	 */
	private static final byte CANCEL_SCAN = 0, DO_SCAN = 1;
	/**
	 * Keys of the result Intent built in onStringInput; the ONE keys hold dev1's values and the
	 * TWO keys hold dev2's, that is the first and second ticked devices in list order.
	 */
	public static final String EXTRA_DEVICE_ONE_ADDRESS = "device_1_address";
	public static final String EXTRA_DEVICE_TWO_ADDRESS = "device_2_address";
	public static final String EXTRA_DEVICE_ONE_CODE = "device_1_rc";
	public static final String EXTRA_DEVICE_TWO_CODE = "device_2_rc";
	public static final String EXTRA_DEVICE_ONE_NAME = "device_1_name";
	public static final String EXTRA_DEVICE_TWO_NAME = "device_2_name";
	/**
	 * Null when the device has no Bluetooth adapter; it is read again in onResume and checked for
	 * null before cancelDiscovery in onPause and onDestroy.
	 */
	private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Shared with the adapter, which adds to and clears this same list, so selectionChanged
	 * receives it with the current selection flags.
	 */
	private ArrayList<BluetoothDeviceListItem> mDeviceList = new ArrayList<BluetoothDeviceListItem>();
	private DeviceListArrayAdapter mNewDevicesArrayAdapter;
	private ListView mNewDevicesListView;
	private M24 mM24;
	private Intent mIntent;
	private ProgressBar mIndProgress;
	private Button btnOK;
	/**
	 * First and second selected items in list order, as last set by selectionChanged.
	 */
	private BluetoothDeviceListItem dev1, dev2;
	/**
	 * The system property twion.licencing_url overrides the licensing endpoint; without it the
	 * built-in default is used.
	 */
	private String LICENCING_URL = System.getProperty("twion.licencing_url", "https://licence.example/lic/lic_silent.php");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up front so that leaving by back, or by finish after a refused Bluetooth request,
		// reports cancelled; only a valid wheel code entry replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		mM24 = M24.getInstance(this);

		mM24.renew();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Order matters: the layout must be set before setUpViews looks up its views, and the
		// adapter must exist before setUpViews attaches it to the list; doDiscovery then relies on
		// those views.
		setUpWindow();
		setUpAdapter();
		setUpViews();
		registerBroadcast();

		M24StateHandler
				.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.SEARCH_WHEELS);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		setLanguage();
		setUpBluetooth();

		doDiscovery();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a search in progress is reset; another state, such as WHEELCODE_DIALOG set while
		// the wheel code dialog is open, is kept across the pause.
		if (M24StateHandler.getCreateWheelPairState() == M24StateHandler.CreateWheelPairState.SEARCH_WHEELS) {
			M24StateHandler.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
		}
		// A running scan stops here; onResume starts a new one with the cleared list.
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

	}

	/**
	 * Returns the activity for use inside anonymous listeners, where this would refer to the
	 * listener instead.
	 */
	public DeviceListActivity getContext() {
		return this;
	}

	private void setUpWindow() {

		setContentView(R.layout.bluetooth_device_list);
	}

	private void setUpAdapter() {
		mNewDevicesArrayAdapter = new DeviceListArrayAdapter(this, mDeviceList);

		// Because the adapter wraps mDeviceList, clear also empties that list, so every resume
		// starts with no devices and no selection.
		mNewDevicesArrayAdapter.clear();
		mNewDevicesArrayAdapter.notifyDataSetChanged();
	}

	private void setUpViews() {

		mNewDevicesListView = (ListView) findViewById(R.id.newDevices);
		mNewDevicesListView.setAdapter(mNewDevicesArrayAdapter);

		mIndProgress = (ProgressBar) findViewById(R.id.indProgressBar);

		btnOK = (Button) findViewById(R.id.btnDone);

		// Stays disabled until selectionChanged counts exactly two ticked devices.
		btnOK.setEnabled(false);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YesNoDialog.show(getContext(),
						getString(R.string.do_online_licensing),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Negative skips online licensing and opens the wheel code dialog
								// with empty codes; positive asks for a licence key.
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									showWheelcodeDialog();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									showLicenceDialog();
									break;
								}
							}
						});

			}

		});

	}

	/**
	 * Called by the adapter after each checkbox change. Counts ticked items in list order and
	 * stores the first as dev1 and the second as dev2. For example, ticks on items 0, 2 and 3 give
	 * dev1 = item 0, dev2 = item 2 and a count of 3, so OK stays disabled. Only a count of exactly
	 * two enables OK, and in that case both fields were set during this pass.
	 */
	protected void selectionChanged(ArrayList<BluetoothDeviceListItem> mDevList) {

		int selectionCounter = 0;
		for (BluetoothDeviceListItem tmp : mDevList) {
			if (tmp.isSelected()) {
				if (selectionCounter == 0)
					dev1 = tmp;
				if (selectionCounter == 1)
					dev2 = tmp;
				selectionCounter++;
			}
		}

		if (selectionCounter == 2)
			btnOK.setEnabled(true);
		else
			btnOK.setEnabled(false);

	}

	private void showLicenceDialog() {

		LicenceInputDialog mLicenceCodeDialog = new LicenceInputDialog(this,
				getString(R.string.enter_license_key),
				new LicenceInputDialog.StringInputListener() {

					@Override
					public void onStringInput(DialogInterface dialog,
							int which, String input) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Only a 25-character key is sent. The addresses lose their colons and
							// are upper-cased, so 00:1a:2b:3c:4d:5e becomes 001A2B3C4D5E. The task
							// reads its parameters as URL, key, first address and second address,
							// in that order.
							if (input.length() == 25) {
								WheelcodeRequestTask rt = new WheelcodeRequestTask();
								rt.execute(new String[] {
										LICENCING_URL,
										input,
										dev1.getAddress().replace(":", "")
												.toUpperCase(),
										dev2.getAddress().replace(":", "")
												.toUpperCase() });
							} else {
								// A key of any other length shows a hint, and closing the hint
								// reopens the key dialog.
								HintDialog
										.show(getContext(),
												getString(R.string.enter_complete_key),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														showLicenceDialog();
													}
												});
							}
						} else {
							// Any button other than positive falls back to manual entry of the
							// wheel codes.
							showWheelcodeDialog();
						}
					}
				});
		mLicenceCodeDialog.show();

	}

	/**
	 * Opens the wheel code dialog prefilled with rc1 and rc2 for the two selected devices; this
	 * activity receives the entered codes in onStringInput. Any exception while building or
	 * showing the dialog is caught, and then no dialog appears.
	 */
	private void showWheelcodeDialog(String rc1, String rc2) {

		try {
			M24StateHandler
					.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.WHEELCODE_DIALOG);

			WheelcodeDialog wcd = new WheelcodeDialog(getContext(), rc1, rc2,
					dev1.getAddress(), dev2.getAddress(), this);
			wcd.show();
		} catch (Exception e) {
		}

	}

	/**
	 * Same as the two-argument form but with both codes empty, for manual entry.
	 */
	private void showWheelcodeDialog() {
		try {
			M24StateHandler
					.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.WHEELCODE_DIALOG);

			WheelcodeDialog wcd = new WheelcodeDialog(getContext(), "", "",
					dev1.getAddress(), dev2.getAddress(), this);
			wcd.show();
		} catch (Exception e) {
		}

	}

	/**
	 * Registered in onResume for both the device-found and the discovery-finished broadcasts.
	 */
	private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				try {
					// Only devices whose name starts with "M" are listed. For a device without a
					// name, getName returns null; the resulting exception is caught and that
					// device is skipped. The adapter ignores addresses already in the list.
					if (device.getName().startsWith("M")) {
						BluetoothDeviceListItem dli = new BluetoothDeviceListItem(
								device.getName(), device.getAddress());
						mNewDevicesArrayAdapter.add(dli);
						mNewDevicesArrayAdapter.notifyDataSetChanged();
						ListViewHelper.setListViewHeightBasedOnContent(mNewDevicesListView);
					}
				} catch (Exception e) {
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				// Discovery is over, so the progress bar is hidden and the scan button offers a
				// new scan.
				mIndProgress.setVisibility(View.INVISIBLE);
				setTitle(R.string.select_wheel);
				setScanButton(DO_SCAN);

				// With no device found, a placeholder item with the none-found text and an empty
				// address is shown; the adapter hides its checkbox because the address is empty.
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					BluetoothDeviceListItem dli = new BluetoothDeviceListItem(
							getString(R.string.none_found), "");

					mNewDevicesArrayAdapter.add(dli);
					mNewDevicesArrayAdapter.notifyDataSetChanged();
					ListViewHelper.setListViewHeightBasedOnContent(mNewDevicesListView);
				}

			}
		}

	};

	/**
	 * Both actions go to the same receiver, which tells them apart by the Intent action.
	 */
	private void registerBroadcast() {
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(bReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(bReceiver);
	}

	/**
	 * Acts as a toggle. A running discovery is cancelled and the state set to INIT. Otherwise the
	 * list and selection are cleared, OK is disabled, and a new discovery starts with the state
	 * set to SEARCH_WHEELS.
	 */
	private void doDiscovery() {

		findViewById(R.id.titleNewDevices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
			setScanButton(DO_SCAN);
			M24StateHandler
					.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
		} else {

			// hidden again in BroadcastReceiver
			mIndProgress.setVisibility(View.VISIBLE);
			setTitle(R.string.select_two_wheels);

			btnOK.setEnabled(false);

			mNewDevicesArrayAdapter.clear();
			mNewDevicesArrayAdapter.notifyDataSetChanged();
			ListViewHelper.setListViewHeightBasedOnContent(mNewDevicesListView);

			setScanButton(CANCEL_SCAN);

			mBtAdapter.startDiscovery();

			M24StateHandler
					.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.SEARCH_WHEELS);
		}
	}

	/**
	 * Starts or cancels a scan through the toggle in doDiscovery.
	 */
	public void onClickScan(View v) {
		doDiscovery();
	}

	/**
	 * Label updates are posted with runOnUiThread, so this can be called from the broadcast
	 * receiver as well as from UI handlers.
	 */
	private void setScanButton(final byte action) {
		final Button button = (Button) findViewById(R.id.buttonScan);

		if (action == DO_SCAN) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					button.setText(R.string.button_bt_scan);
				}
			});
		} else if (action == CANCEL_SCAN) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					button.setText(R.string.cancel);
				}
			});
		}
	}

	private static final int REQUEST_ENABLE_BT = 1;

	private void setUpBluetooth() {

		// If Bluetooth is off, an enable request is started; its outcome arrives in
		// onActivityResult under REQUEST_ENABLE_BT.
		if (!BluetoothFunctions.isBluetoothEnabled()) {
			BluetoothFunctions.enableBluetooth(this, REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, R.string.bt_enabled, Toast.LENGTH_LONG)
						.show();
			} else {
				// If the user refuses to enable Bluetooth, the activity closes with the
				// RESULT_CANCELED set in onCreate.
				finish();
			}
			break;
		}
	}

	private void setLanguage() {

		Settings mSettings = Settings.getInstance(this);
		int language = mSettings.getLanguage();

		// Only German, English and French switch the locale here. Any other value leaves the
		// current locale unchanged.
		switch (language) {
		case Settings.GERMAN:
			final Locale deLocale = new Locale("de");
			Locale.setDefault(deLocale);
			Configuration deConfig = new Configuration();
			deConfig.locale = deLocale;
			getApplicationContext().getResources().updateConfiguration(
					deConfig,
					null);
			break;
		case Settings.ENGLISH:
			final Locale enLocale = new Locale("en");
			Locale.setDefault(enLocale);
			Configuration enConfig = new Configuration();
			enConfig.locale = enLocale;
			getApplicationContext().getResources().updateConfiguration(
					enConfig,
					null);
			break;
		case Settings.FRENCH:
			final Locale frLocale = new Locale("fr");
			Locale.setDefault(frLocale);
			Configuration frConfig = new Configuration();
			frConfig.locale = frLocale;
			getApplicationContext().getResources().updateConfiguration(
					frConfig,
					null);

			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Receives the two codes from the wheel code dialog. OK needs both codes to be exactly 8
	 * characters long; otherwise a hint is shown and the dialog reopens with the entered codes so
	 * they can be corrected. Cancel asks whether to abort.
	 */
	@Override
	public void onStringInput(DialogInterface dialog, int which, final String rc1,
			final String rc2) {

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:

			if (rc1.length() != 8 || rc2.length() != 8) {
				HintDialog
						.show(this,
								getString(R.string.invalid_rc),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showWheelcodeDialog(rc1, rc2);
									}
								});
			} else {
				// With valid codes, the first selected device is paired with rc1 and the second
				// with rc2; then the result is returned and the activity closes.
				mIntent = new Intent();
				mIntent.putExtra(EXTRA_DEVICE_ONE_ADDRESS, dev1.getAddress());
				mIntent.putExtra(EXTRA_DEVICE_TWO_ADDRESS, dev2.getAddress());
				mIntent.putExtra(EXTRA_DEVICE_ONE_CODE, rc1);
				mIntent.putExtra(EXTRA_DEVICE_TWO_CODE, rc2);
				mIntent.putExtra(EXTRA_DEVICE_ONE_NAME, dev1.getName());
				mIntent.putExtra(EXTRA_DEVICE_TWO_NAME, dev2.getName());

				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}

			break;

		case DialogInterface.BUTTON_NEGATIVE:
			showReallyAbortWIDialog(rc1, rc2);
			break;
		}

	}

	/**
	 * The left button, labelled no, reopens the wheel code dialog with the codes kept. The right
	 * button, labelled yes, only resets the pair state to INIT and leaves the device list on
	 * screen.
	 */
	private void showReallyAbortWIDialog(final String rc1, final String rc2) {
		CustomDialogTwoButtons.show(this, getString(R.string.no), getString(R.string.yes), getString(R.string.cancel)+"?", getString(R.string.really_abort), new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.buttonL:
					showWheelcodeDialog(rc1, rc2);
					break;
				case R.id.buttonR:
					M24StateHandler
							.setCreateWheelPairState(M24StateHandler.CreateWheelPairState.INIT);
					break;
				}
				
			}
		});

	}

	/**
	 * Posts the licence key and both addresses in the background. Back on the UI thread, it turns
	 * the reply into a hint or the prefilled wheel code dialog. Parameters are URL, key, first
	 * address and second address.
	 */
	private class WheelcodeRequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			Thread.currentThread().setName("WheelcodeRequestTask");

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(uri[0]);

			// NA is the failure marker checked in onPostExecute; it stays in place if the request
			// throws.
			String responseString = "NA";

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				// Sent as the form fields lic, bt1 and bt2 in a URL-encoded POST body.
				nameValuePairs.add(new BasicNameValuePair("lic", uri[1]));
				nameValuePairs.add(new BasicNameValuePair("bt1", uri[2]));
				nameValuePairs.add(new BasicNameValuePair("bt2", uri[3]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				responseString = inputStreamToString(
						response.getEntity().getContent()).toString();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
				responseString = "NA";
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// NA shows a connection hint. X and O each show their own hint and then reopen the key
			// dialog. A 17-character reply containing a space is taken as two codes, and anything
			// else shows the connection hint.
			if (result != null && result.equals("NA")) {
				HintDialog.show(getContext(),
						getString(R.string.err_check_internet),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			} else if (result != null && result.equals("X")) {
				HintDialog.show(getContext(),
						getString(R.string.enter_valid_key),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showLicenceDialog();

							}
						});
			} else if (result != null && result.equals("O")) {
				HintDialog.show(getContext(),
						getString(R.string.license_overflow),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showLicenceDialog();
							}
						});
			} else if (result != null && result.length() == 17
					&& result.contains(" ")) {

				// response holds both wheel codes separated by a space
				String[] wheelcodes = result.split(" ");

				// For example, 12345678 ABCDEFGH yields the codes 12345678 and ABCDEFGH;
				// onStringInput later rejects any code that is not 8 characters long.
				showWheelcodeDialog(wheelcodes[0], wheelcodes[1]);

			} else {
				HintDialog.show(getContext(),
						getString(R.string.err_check_internet),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
			}
		}

		/**
		 * Reads the whole response line by line and joins the lines without separators, so a
		 * two-line reply of AB and CD becomes ABCD. A read error returns what was read up to that
		 * point.
		 */
		private String inputStreamToString(InputStream is) {
			String line = "";
			StringBuilder total = new StringBuilder();

			// Wrap a BufferedReader around the InputStream
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			// Read response until the end
			try {
				while ((line = rd.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Return full string
			return total.toString();
		}
	}

}
