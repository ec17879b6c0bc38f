/*
 * Shows and edits the app's settings screen: auto-connect to a stored Bluetooth reader, the list
 * of stored readers, notification sound, vibration and LED options, logging, proximity disconnect
 * and NFC card emulation. Each build method reads current values from the settings, Bluetooth,
 * credential and NFC managers, which the application singleton holds, fills its section of the
 * options layout and attaches listeners that write changes straight back to those managers. The
 * build methods run from onCreate and onNewIntent, and the proximity section is rebuilt again in
 * onStart and onResume. The list builders clear their containers first, so repeated rebuilds do
 * not stack duplicate rows. Results from the ringtone picker and the Bluetooth permission request
 * arrive through onActivityResult and onRequestPermissionsResult.
 */
package com.solrator.identityGuard.mobilesc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.logger.LogManager;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.AutoConnectStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.NfcManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.util.Dialogs;
import com.solrator.identityGuard.mobilesc.util.PermissionsHandler;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tinylog.Level;
import org.tinylog.Logger;

public class SettingsActivity extends AppCompatActivity
{
	/**
	 * Auto-connect master toggle; canDeleteDevice also reads it, so a device can be locked against
	 * deletion as soon as the user switches it on.
	 */
	private ToggleButton autoConnect;
	private Spinner autoConnectIdentity;
	private Spinner autoConnectDevice;
	private ToggleButton enableLogging;
	/**
	 * Holds this activity so the email-logs click lambda can pass it to LogManager.
	 */
	private Activity activity;
	private RelativeLayout emailLogs;
	private RelativeLayout clearLogs;
	private RelativeLayout soundPicker;
	/**
	 * Ringtone URI most recently picked during this activity's life; stays null until
	 * onActivityResult receives a non-null pick, and while unset the picker starts from the stored
	 * ringtone instead.
	 */
	private String notificationRingtone;
	private TextView notificationRingtoneTextView;
	private TextView emailLogsSummary;
	private ToggleButton useNfc;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// setContentView must run before the build methods, because each one looks up its views in
		// the options layout and would find nothing otherwise.
		super.onCreate(savedInstanceState);
		activity = this;

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.settings_title);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.options);

		buildAutoConnectSettings();
		buildBluetoothDevices();
		buildNotificationSettings();
		buildLoggingSettings();
		buildProximityDisconnectSettings();
		buildNfcSettings();

		getBluetoothManager().registerCallbackIntent(null, null);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Rebuilds every section from the managers' current state, so the screen picks up changes
		// made elsewhere without the activity being recreated.
		buildAutoConnectSettings();
		buildBluetoothDevices();
		buildNotificationSettings();
		buildLoggingSettings();
		buildProximityDisconnectSettings();
		buildNfcSettings();
	}

	private void buildNfcSettings()
	{
		TableLayout container = (TableLayout) findViewById(R.id.container_nfc);
		TableRow nfcRow = (TableRow) findViewById(R.id.nfc_state_row);
		TextView nfcState = (TextView) findViewById(R.id.nfc_state);
		useNfc = (ToggleButton) findViewById(R.id.nfc_enable);
		TextView nfcLabel = (TextView) findViewById(R.id.label_nfc);

		// The NFC state string decides the layout: only the enabled or disabled states show the
		// toggle, and any other state shows the state row and greys out the whole NFC container.
		String state = getNfcManager().getNFCState();
		nfcState.setText(state);
		boolean disableNfcOptions = false;
		if (state.equals(getString(R.string.nfc_state_enabled)) ||
				state.equals(getString(R.string.nfc_state_disabled)))
		{
			nfcRow.setVisibility(View.GONE);
			nfcLabel.setVisibility(View.VISIBLE);
			useNfc.setVisibility(View.VISIBLE);
			if (getSettingsManager().isNfcEnabled())
			{
				useNfc.setChecked(true);
			}
			else
			{
				useNfc.setChecked(false);
			}

			// Order on change: the HCE preference is set or cleared first, then the service is
			// enabled or disabled, the choice is saved and the service is started or stopped with
			// the same flag.
			useNfc.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked)
				{
					getNfcManager().setAsPreferredHceService(this);
				}
				else
				{
					getNfcManager().unSetPreferredHceService(this);
				}
				getNfcManager().enableService(isChecked);
				getSettingsManager().setNfcEnabled(isChecked);
				getNfcManager().startService(isChecked);
				useNfc.setChecked(isChecked);
			});
		}
		else
		{
			nfcRow.setVisibility(View.VISIBLE);
			nfcLabel.setVisibility(View.GONE);
			useNfc.setVisibility(View.GONE);
			disableNfcOptions = true;
		}

		setEnabled(container, !disableNfcOptions);
	}

	private void buildLoggingSettings()
	{
		enableLogging = (ToggleButton) findViewById(R.id.enable_logs_toggle);
		enableLogging.setChecked(getSettingsManager().isLoggingEnabled());
		// Switching logging off hides the email and clear rows and deletes the existing log files;
		// in both directions the logger is reconfigured at DEBUG before the new flag is saved.
		enableLogging.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(isChecked)
			{
				emailLogs.setVisibility(View.VISIBLE);
				clearLogs.setVisibility(View.VISIBLE);
			}
			else
			{
				emailLogs.setVisibility(View.GONE);
				clearLogs.setVisibility(View.GONE);
				LogManager.clearLogs(getApplicationContext());
			}

			LogManager.configureLogger(getApplicationContext(), Level.DEBUG);
			getSettingsManager().setLoggingEnabled(isChecked);
		});

		emailLogsSummary = (TextView) findViewById(R.id.email_logs_summary);
		emailLogs = (RelativeLayout) findViewById(R.id.email_logs_container);
		clearLogs = (RelativeLayout) findViewById(R.id.clear_logs_container);
		// Click handlers are always attached; the rows are hidden while logging is off.
		{
			// Click handlers are registered once per build; they only work while the rows are
			// visible, which the checks below and the toggle listener control.
			emailLogs.setOnClickListener(v -> {
				Logger.info("user requested email logs");
				LogManager.emailLogs(activity);
			});

			clearLogs.setOnClickListener(v -> {
				Dialogs.askYesNo(this,
						getString(R.string.clear_logs_confirm), (dialog, which) -> {
							switch (which)
							{
								// On confirm the logs are cleared and the summary is refreshed
								// with the new file size, which should now be small; declining
								// only closes the dialog.
								case DialogInterface.BUTTON_POSITIVE:
									Logger.info("user clear logs requested");
									LogManager.clearLogs(getApplicationContext());
									emailLogsSummary.setText(getString(R.string.prefs_email_logs_summary, LogManager.getLogFileSize(getApplicationContext())));
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									dialog.cancel();
									break;
							}
						});
			});
		}
		// Applies the saved logging state to the rows at build time, because the toggle listener
		// above only reacts to later changes.
		if (!enableLogging.isChecked())
		{
			emailLogs.setVisibility(View.GONE);
			clearLogs.setVisibility(View.GONE);
		}
	}

	private void buildNotificationSettings()
	{
		//Require confirmation option
		ToggleButton requireConfirmationButton = (ToggleButton) findViewById(R.id.require_confirmation);
		soundPicker = (RelativeLayout) findViewById(R.id.ringtone_picker_container);
		notificationRingtoneTextView = (TextView) findViewById(R.id.notification_ringtone);
		ToggleButton soundButton = (ToggleButton) findViewById(R.id.sound);

		requireConfirmationButton.setChecked(getSettingsManager().isConfirmationRequired());
		// Confirmation, vibrate and LED flags are written to the settings manager on every toggle,
		// with no further side effects on this screen.
		requireConfirmationButton.setOnCheckedChangeListener((buttonView, isChecked) -> getSettingsManager().setConfirmationRequired(isChecked));

		soundButton.setChecked(getSettingsManager().isSoundNotificationEnabled());
		// The sound flag is saved before the picker row is shown or hidden, so activateSoundPicker
		// reads ringtone data from settings that are already current.
		soundButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
			getSettingsManager().setSoundNotificationEnabled(isChecked);
			if(isChecked)
			{
				activateSoundPicker();
			}
			else
			{
				soundPicker.setVisibility(View.GONE);
			}
		});

		// Applies the saved sound state when the section is built; if sound is on, the picker row
		// is shown and its title filled in.
		if(!getSettingsManager().isSoundNotificationEnabled())
		{
			soundPicker.setVisibility(View.GONE);
		}
		else
		{
			activateSoundPicker();
		}

		ToggleButton vibrateButton = (ToggleButton) findViewById(R.id.vibrate);
		vibrateButton.setChecked(getSettingsManager().isVibrateNotificationEnabled());
		vibrateButton.setOnCheckedChangeListener((buttonView, isChecked) -> getSettingsManager().setVibrateNotificationEnabled(isChecked));

		ToggleButton flashLed = (ToggleButton) findViewById(R.id.flash_led);
		final class FlashClickListener implements CompoundButton.OnCheckedChangeListener
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				getSettingsManager().setLedNotificationEnabled(isChecked);
			}
		}
		flashLed.setChecked(getSettingsManager().isLedNotificationEnabled());
		flashLed.setOnCheckedChangeListener(new FlashClickListener());
	}

	/**
	 * Shows the ringtone row, labels it with the title of the stored notification ringtone and
	 * attaches the click handler that opens the system ringtone picker.
	 */
	private void activateSoundPicker()
	{
		soundPicker.setVisibility(View.VISIBLE);

		// The stored ringtone string is parsed as a URI and resolved through RingtoneManager so
		// the row shows a human-readable title rather than the URI.
		final Uri toneUri = Uri.parse(getSettingsManager().getNotificationRingtone());
		Ringtone ringtone = RingtoneManager.getRingtone(this, toneUri);
		final String title = ringtone.getTitle(this);

		notificationRingtoneTextView.setText(title);
		final class RingtoneSelectionClickListener implements View.OnClickListener
		{

			@Override
			public void onClick(View v)
			{
				Logger.info("Change notification sound");
				// Preselects the ringtone picked earlier in this session if there is one;
				// otherwise it falls back to the stored value.
				String ringtoneUri = (notificationRingtone != null && !notificationRingtone.equals("")) ? notificationRingtone : getSettingsManager().getNotificationRingtone();
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_ringtone_select_title));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
				// The silent option is hidden, so a successful pick always returns a real ringtone
				// URI to onActivityResult.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				// Request code 0 is not checked on return; onActivityResult treats any RESULT_OK
				// as a ringtone pick.
				startActivityForResult(intent, 0);
			}
		}

		soundPicker.setOnClickListener(new RingtoneSelectionClickListener());

	}

	private void buildProximityDisconnectSettings()
	{
		TextView deviceName = (TextView) findViewById(R.id.connected_device_name);
		ImageView btIcon = (ImageView) findViewById(R.id.connected_device_image);
		TextView connectedDeviceHelpMsg = (TextView) findViewById(R.id.no_connected_device_help);

		// A permanently denied Bluetooth permission takes priority: the connected-device row is
		// replaced by the never-ask-again message even if a device is connected.
		if (!getPermissionHandler().isPermissionGranted() && getPermissionHandler().wasPermissionNeverAskAgainChecked())
		{
			hideConnectedDevices(getString(R.string.perm_access_location_naa));
		}
		else
			if (getBluetoothManager().getConnectedDevice() != null)
			{
				final NamedBluetoothDevice connectedDevice = getBluetoothManager().getConnectedDevice();

				// Only a classic Bluetooth connection can be configured for proximity disconnect;
				// a BLE connection gets the not-supported message instead.
				if (getBluetoothManager().isClassic(connectedDevice))
				{
					deviceName.setVisibility(View.VISIBLE);
					btIcon.setVisibility(View.VISIBLE);
					deviceName.setText(getBluetoothManager().getConnectedDevice().getName());
					View selectLayout = (RelativeLayout) findViewById(R.id.connected_device_container);
					selectLayout.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v)
						{
							// Request Permission
							if (getPermissionHandler().isPermissionGranted())
							{
								// Any running RSSI monitor is stopped before the proximity screen
								// opens; onRequestPermissionsResult does the same step when
								// permission is granted after a request.
								Logger.info("Disable any ongoing RSSI monitor before proximity disconnect start");
								getBluetoothManager().disableRSSIMonitoring();
								Intent intent = new Intent(SettingsActivity.this, ProximityDisconnectActivity.class);
								startActivity(intent);
							}
							else
							{
								// Without permission the request is started here, and a grant
								// continues to the proximity screen in onRequestPermissionsResult.
								getPermissionHandler().requestPermission();
							}
						}

					});
					connectedDeviceHelpMsg.setVisibility(View.GONE);
				}
				else
				{
					hideConnectedDevices(getString(R.string.no_proximity_ble));
				}
			}
			else
			{
				// With no connected device the row is hidden and the help text from the layout, or
				// from an earlier call, is left unchanged.
				hideConnectedDevices(null);
			}

		TableLayout historicTable = (TableLayout) findViewById(R.id.proximity_container);
		TextView historicTableHelpMsg = (TextView) findViewById(R.id.no_device_proximity_help);
		try
		{
			// One row is shown for each device name that has a stored RSSI value; a null or empty
			// map, or any exception while reading it, shows the help message instead.
			Map<String, Integer> history = getSettingsManager().getAllStoreRSSIValues();
			if (history != null && !history.isEmpty())
			{
				historicTableHelpMsg.setVisibility(View.GONE);
				historicTable.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				historicTable.removeAllViews();
				for (String name : history.keySet())
				{
					TableRow btDeviceRow = (TableRow) inflater.inflate(R.layout.proximity_item, historicTable, false);
					TextView deviceNameHistory = (TextView) btDeviceRow.getChildAt(0);
					deviceNameHistory.setText(name);
					View v = btDeviceRow.getChildAt(1);
					// The device name is stored as the toggle's tag so the listener can find which
					// entry to remove.
					v.setTag(name);
					((ToggleButton) v).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Only unchecking does anything: it removes proximity disconnect for
							// that device, and checking the toggle again does not restore it.
							if (!isChecked)
							{
								String name = (String) buttonView.getTag();
								getBluetoothManager().removeProximityDisconnect(name);
							}
						}
					});
					historicTable.addView(btDeviceRow);

				}
			}
			else
			{
				historicTableHelpMsg.setVisibility(View.VISIBLE);
				historicTable.setVisibility(View.GONE);
			}

		}
		catch (Exception e)
		{
			Logger.error("Error retrieving proximity disconnect options", e);
			historicTableHelpMsg.setVisibility(View.VISIBLE);
			historicTable.setVisibility(View.GONE);

		}
	}

	/**
	 * Lists the stored Bluetooth devices, each with a delete icon; a null or empty list, or a
	 * failure while reading it, shows the no-devices text.
	 */
	private void buildBluetoothDevices()
	{
		TableLayout devices = (TableLayout) findViewById(R.id.bt_devices_container);
		TextView noDevices = (TextView) findViewById(R.id.no_devices);
		try
		{
			List<NamedBluetoothDevice> storedDevices = getBluetoothManager().getStoredDevices();
			if (storedDevices != null && !storedDevices.isEmpty())
			{
				noDevices.setVisibility(View.GONE);
				devices.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				devices.removeAllViews();
				for (final NamedBluetoothDevice device : storedDevices)
				{
					final TableRow btDeviceRow = (TableRow) inflater.inflate(R.layout.bluetooth_devices, devices, false);
					TextView deviceName = (TextView) btDeviceRow.getChildAt(0);
					deviceName.setText(device.getName());
					ImageView deleteIcon = (ImageView) btDeviceRow.getChildAt(1);
					deleteIcon.setTag(device.getName());
					deleteIcon.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view)
						{
							final String name = (String) view.getTag();
							// Deletion is refused with an alert when the device is connected or is
							// the auto-connect target; otherwise the user is asked to confirm.
							if (!canDeleteDevice(name))
							{
								Dialogs.displayAlert(SettingsActivity.this, getString(R.string.cannot_delete_in_use));
							}
							else
							{
								Dialogs.askYesNo(SettingsActivity.this, getString(R.string.confirm_delete_bt_device, device.getName()), (dialog, which) -> {
									if (which == DialogInterface.BUTTON_POSITIVE)
									{
										dialog.dismiss();
										getBluetoothManager().removeDeviceFromStore(name);
										// After a confirmed removal the list is rebuilt from the
										// store, so the deleted row disappears and the remaining
										// rows are recreated.
										buildBluetoothDevices();
									}
									else
									{
										dialog.cancel();
									}
								});
							}
						}
					});
					devices.addView(btDeviceRow);
				}
			}
			else
			{
				noDevices.setVisibility(View.VISIBLE);
				devices.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			Logger.error("Error retrieving proximity disconnect options", e);
			noDevices.setVisibility(View.VISIBLE);
			devices.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for the connected device or, while auto-connect is on in the manager or
	 * checked on screen, for the saved auto-connect device; names are compared ignoring case, so
	 * with "Reader-A" connected, a request to delete "reader-a" returns false.
	 */
	private boolean canDeleteDevice(String name)
	{
		if (getBluetoothManager().getConnectedDevice() != null)
		{
			if (getBluetoothManager().getConnectedDevice().getName().equalsIgnoreCase(name))
			{
				return false;
			}
		}
		// The on-screen toggle is checked as well as the manager flag, so a device just picked for
		// auto-connect is protected before the manager has turned auto-connect on.
		if (getBluetoothManager().isAutoConnectEnabled() || autoConnect.isChecked())
		{
			if (getSettingsManager().getAutoConnectDeviceName().equalsIgnoreCase(name))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Hides the connected-device name and icon, removes the row's click handler so it can no
	 * longer open the proximity screen, and shows the help text; a null disabledText keeps the
	 * text already there.
	 */
	private void hideConnectedDevices(String disabledText)
	{
		TextView deviceName = (TextView) findViewById(R.id.connected_device_name);
		ImageView btIcon = (ImageView) findViewById(R.id.connected_device_image);
		TextView connectedDeviceHelpMsg = (TextView) findViewById(R.id.no_connected_device_help);
		RelativeLayout selectLayout = (RelativeLayout) findViewById(R.id.connected_device_container);
		selectLayout.setOnClickListener(null);
		deviceName.setVisibility(View.GONE);
		btIcon.setVisibility(View.GONE);
		connectedDeviceHelpMsg.setVisibility(View.VISIBLE);
		if (disabledText != null)
		{
			connectedDeviceHelpMsg.setText(disabledText);
		}
	}

	private void updateAutoConnectState()
	{
		// The status row is always made visible, and each AutoConnectStatus value is mapped to its
		// own message.
		TableRow autoConnectRow = (TableRow) findViewById(R.id.tableRow2);
		TextView autoConnectState = (TextView) findViewById(R.id.auto_connect_state);
		autoConnectRow.setVisibility(View.VISIBLE);
		switch (getBluetoothManager().getAutoConnectStatus())
		{
			case DISABLED:
				autoConnectState.setText(R.string.auto_connect_state_off);
				break;
			case DISABLED_BY_CURRENT_DEVICE_CONNECTION:
				autoConnectState.setText(R.string.auto_connect_state_disabled_for_device);
				break;
			case DISABLED_BY_CURRENT_SMART_CREDENTIAL:
				autoConnectState.setText(R.string.auto_connect_state_disabled_for_identity);
				break;
			case DISABLED_BY_USER_ACTION:
				autoConnectState.setText(R.string.auto_connect_state_disabled_by_user);
				break;
			case DISABLED_UNTIL_APP_RESTART:
				autoConnectState.setText(R.string.auto_connect_state_disabled_app_restart);
				break;
			case ENABLED:
				autoConnectState.setText(R.string.auto_connect_state_enabled);
				break;
		}
	}

	private void buildAutoConnectSettings()
	{
		updateAutoConnectState();
		List<NamedBluetoothDevice> devices = getBluetoothManager().getStoredDevices();
		autoConnect = (ToggleButton) findViewById(R.id.auto_connect);
		autoConnectIdentity = (Spinner) findViewById(R.id.auto_connect_identity);
		autoConnectDevice = (Spinner) findViewById(R.id.auto_connect_device);

		// With no stored devices auto-connect is switched off in settings and all three controls
		// are disabled; the null checks only guard against views missing from the layout.
		if (devices == null || devices.isEmpty())
		{
			getSettingsManager().setAutoConnectEnabled(false);
			if(autoConnect != null) { autoConnect.setEnabled(false); }
			if(autoConnectIdentity != null) { autoConnectIdentity.setEnabled(false); }
			if(autoConnectDevice != null) { autoConnectDevice.setEnabled(false); }
			updateAutoConnectState();
		}
		else
		{
			autoConnect.setEnabled(true);
			autoConnect.setChecked(getSettingsManager().isAutoConnectEnabled());

			// A saved off state also stops any auto-connect the Bluetooth manager may be running.
			if(!autoConnect.isChecked()) { getBluetoothManager().stopAutoConnect(); }
			autoConnect.setOnCheckedChangeListener((buttonView, isChecked) -> {
				getSettingsManager().setAutoConnectEnabled(isChecked);
				autoConnectIdentity.setEnabled(isChecked);
				autoConnectDevice.setEnabled(isChecked);

				// Turning auto-connect on needs at least one credential whose usage is allowed;
				// e.g. two credentials with neither allowed make the loop finish with the flag
				// still false.
				if(isChecked)
				{
					// check that there are allowed users
					boolean allowedCredentials = false;

					for (SmartCredential smartCredential : getSmartCredentialManager().getSmartCredentials())
					{
						if(smartCredential.isUsageAllowed())
						{
							allowedCredentials = true;
							break;
						}
					}

					if(!allowedCredentials)
					{
						Logger.debug("Auto connect selection was enabled, but no allowed identities");
						// Unchecking here fires this listener again with false, which stops
						// auto-connect and rebuilds the device list before the alert is shown.
						autoConnect.setChecked(false);
						getBluetoothManager().setAutoConnectEnabled(false);
						getSettingsManager().setAutoConnectEnabled(false);
						autoConnectIdentity.setEnabled(false);
						autoConnectDevice.setEnabled(false);
						Dialogs.displayAlert(this, getString(R.string.unsecured_device_option_not_available),
								new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
										dialog.cancel();
									}
								});

						// Returns early so the status refresh and manager update below are
						// skipped; the nested call made by setChecked(false) has already done
						// them.
						return;
					}

					// The device list is rebuilt in both branches because canDeleteDevice depends
					// on the toggle state.
					buildBluetoothDevices();
				}
				else
				{
					getBluetoothManager().stopAutoConnect();
					buildBluetoothDevices();
				}

				updateAutoConnectState();

				// The manager's auto-connect stays off unless the toggle is on and the refreshed
				// status is ENABLED; e.g. a status of DISABLED_BY_USER_ACTION keeps it off even
				// when the toggle is checked.
				if (!isChecked || !getBluetoothManager().getAutoConnectStatus().equals(AutoConnectStatus.ENABLED))
				{
					getBluetoothManager().setAutoConnectEnabled(false);
				}

			});

			// The identity spinner is filled before the device spinner; both read autoConnect,
			// which must already be set above.
			prepareAutoConnectIdentity();
			prepareAutoConnectDevice();

			// Auto connect in the manager stays off unless the toggle is on and the status is enabled
			boolean autoConnectOn = false;
			if(autoConnect != null && autoConnect.isChecked()){ autoConnectOn = true; }
			if(!autoConnectOn || !getBluetoothManager().getAutoConnectStatus().equals(AutoConnectStatus.ENABLED))
			{
				getBluetoothManager().setAutoConnectEnabled(false);
			}
		}
	}

	/**
	 * Fills the device spinner with stored device names and preselects the saved auto-connect
	 * device.
	 */
	private void prepareAutoConnectDevice()
	{
		List<String> deviceNames = new ArrayList<>();
		for (NamedBluetoothDevice storedDevice : getBluetoothManager().getStoredDevices())
		{
			deviceNames.add(storedDevice.getName());
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.trunc_spinner_item, deviceNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		autoConnectDevice.setAdapter(dataAdapter);

		// The saved name is preselected only if it still resolves to a paired device and is in the
		// adapter; getPosition returns -1 for a missing name, which the range check rejects.
		NamedBluetoothDevice savedDevice = getBluetoothManager().getPairedDeviceByName(getSettingsManager().getAutoConnectDeviceName());
		if (savedDevice != null)
		{
			int pos = dataAdapter.getPosition(getSettingsManager().getAutoConnectDeviceName());
			if (pos >= 0 && pos < dataAdapter.getCount())
			{
				autoConnectDevice.setSelection(pos);
			}
		}

		autoConnectDevice.setEnabled(autoConnect.isChecked());
		autoConnectDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				String selected = (String) parent.getItemAtPosition(pos);
				NamedBluetoothDevice device = getBluetoothManager().getPairedDeviceByName(selected);
				// A selection is saved only when it resolves to a paired device; the status text
				// is refreshed in either case.
				if (device != null)
				{
					Logger.info("Setting auto connect device: {}", device.getName());
					getSettingsManager().setAutoConnectDeviceName(selected);
				}

				updateAutoConnectState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}

		});
	}

	/**
	 * Fills the identity spinner with credential names in manager order; with no credentials the
	 * spinner keeps whatever adapter it had and gets no listener.
	 */
	private void prepareAutoConnectIdentity()
	{
		List<SmartCredential> allUserInfo = getSmartCredentialManager().getSmartCredentials();
		if (allUserInfo != null && !allUserInfo.isEmpty())
		{
			String[] spinnerArray = new String[allUserInfo.size()];

			for (int i = 0; i < allUserInfo.size(); i++)
			{
				SmartCredential u = allUserInfo.get(i);
				spinnerArray[i] = u.getName();
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.trunc_spinner_item, spinnerArray);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			autoConnectIdentity.setAdapter(dataAdapter);

			SmartCredential selectedCredential;
			// The credential the Bluetooth manager currently holds takes precedence over the name
			// stored in settings.
			if(getBluetoothManager().getAutoConnectSmartCredential() == null)
			{
				selectedCredential = getSmartCredentialManager().getSmartCredentialByName(getSettingsManager().getAutoConnectSmartCredentialName());
			}
			else
			{
				selectedCredential = getBluetoothManager().getAutoConnectSmartCredential();
			}

			if (selectedCredential != null)
			{
				int pos = dataAdapter.getPosition(selectedCredential.getName());
				autoConnectIdentity.setSelection(pos);
			}

			autoConnectIdentity.setEnabled(autoConnect.isChecked());
			autoConnectIdentity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					String selected = (String) parent.getItemAtPosition(pos);
					// Each selection is both saved by name in settings and resolved to a
					// credential object handed to the Bluetooth manager.
					getSettingsManager().setAutoConnectSmartCredentialName(selected);
					getBluetoothManager().setAutoConnectSmartCredential(getSmartCredentialManager().getSmartCredentialByName(selected));
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0)
				{
				}

			});
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebuilds the proximity section when the activity becomes visible, so returning from the
		// proximity screen or a permission dialog shows the current state.
		buildProximityDisconnectSettings();
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		buildProximityDisconnectSettings();

		try
		{
			// The log size comes from LogManager as a string; values above 1024 use the MB summary
			// built by getLogFileSizeMB, so 512 goes into the plain summary and 2048 into the MB
			// one, while a string that does not parse leaves the summary unchanged.
			double logSize = Double.parseDouble(LogManager.getLogFileSize(getApplicationContext()));
			if (logSize > 1024) //convert MB
			{
				final String logsInMB = LogManager.getLogFileSizeMB(logSize);
				emailLogsSummary.setText(getString(R.string.prefs_email_logs_summary_mb, logsInMB));
			}
			else
			{
				emailLogsSummary.setText(getString(R.string.prefs_email_logs_summary, logSize));
			}

		}
		catch (NumberFormatException e)
		{
			Logger.error("Cannot convert logfile size to double");
		}
		// Registered again on every resume as well as in onCreate.
		getBluetoothManager().registerCallbackIntent(null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No menu is inflated; returning true still lets the action bar's Up button reach
		// onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The exit item and the action bar Up arrow both close the screen through finish.
			case R.id.exit_settings:
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.info("On request Permission Result CallBack");

		switch (requestCode)
		{
			// Only request code 1 is acted on; any other code is logged and ignored.
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0)
				{
					Logger.info("Wonky permissions check callback");
				}
				else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					Logger.info("Permission Granted");
					// Mirrors the granted branch of the connected-device click: RSSI monitoring is
					// stopped and then the proximity screen is opened.
					getBluetoothManager().disableRSSIMonitoring();
					Intent intent = new Intent(this, ProximityDisconnectActivity.class);
					startActivity(intent);
				}
				else
				{
					Logger.info("Permission Denied");
					getPermissionHandler().setWasPermissionDenied(true);
					boolean neverAskAgain = false;
					// If the system would not show a rationale for any of the required
					// permissions, the denial is recorded as never-ask-again, which makes
					// buildProximityDisconnectSettings show that message.
					for (String permission : Utils.getBluetoothPermissionsToBeGrantedByApiLevel())
					{
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
						{
							neverAskAgain = true;
							break;
						}
					}
					getPermissionHandler().setWasPermissionNeverAskAgainChecked(neverAskAgain);
				}
				break;
			default:
				Logger.info("Unexpected request code: {}", requestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			// A successful result is read as the picker's chosen URI; a null URI changes nothing,
			// and cancelling returns a result code other than RESULT_OK, so it is ignored.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			Logger.info("Ringtone selection made: {}", uri);

			if (uri != null)
			{
				notificationRingtone = uri.toString();
				Ringtone ringtone = RingtoneManager.getRingtone(this, uri);

				notificationRingtoneTextView.setText(ringtone.getTitle(this));

				// The pick is kept in the field, which the next picker launch preselects, and is
				// also saved in settings.
				getSettingsManager().setNotificationRingtone(notificationRingtone);
			}
		}

		// Rebuilds the options menu after every result, picked or not.
		supportInvalidateOptionsMenu();
	}

	private SettingsManager getSettingsManager()
	{
		// Each manager getter fetches from the application singleton on every call, so no manager
		// is cached in this activity.
		return SmartCredentialApp.getInstance().getSettingsManager();
	}

	private BluetoothManager getBluetoothManager()
	{
		return SmartCredentialApp.getInstance().getBluetoothManager();
	}

	private SmartCredentialManager getSmartCredentialManager()
	{
		return SmartCredentialApp.getInstance().getSmartCredentialManager();
	}

	private ActivityManager getActivityManager()
	{
		return SmartCredentialApp.getInstance().getActivityManager();
	}

	private PermissionsHandler getPermissionHandler()
	{
		// A new handler is built on every call, using the Bluetooth permission list for the
		// running API level.
		return new PermissionsHandler(this, Utils.getBluetoothPermissionsToBeGrantedByApiLevel());
	}

	private NfcManager getNfcManager()
	{
		return SmartCredentialApp.getInstance().getNfcManager();
	}

	/**
	 * Enables or disables the group and every descendant recursively.
	 */
	private static void setEnabled(ViewGroup layout, boolean enabled)
	{
		// Walks the whole view tree, so a nested row such as a TableRow inside the container has
		// its own children disabled as well, not only the row itself.
		layout.setEnabled(enabled);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup)
			{
				setEnabled((ViewGroup) child, enabled);
			}
			else
			{
				child.setEnabled(enabled);
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// When this activity was not the root of its task, the task is brought to the front
		// without it counting as a user action after the activity finishes.
		if(!isTaskRoot())
		{
			android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.moveTaskToFront(this.getTaskId(), android.app.ActivityManager.MOVE_TASK_NO_USER_ACTION);
		}
	}
}
