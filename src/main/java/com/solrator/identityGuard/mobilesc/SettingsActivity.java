/*
 * Shows and edits the app's stored settings: auto-connect with a chosen identity and Bluetooth
 * device, a require-confirmation toggle, notification sound, vibrate and LED with a picked
 * ringtone, and per-device proximity-disconnect entries. onCreate reads the shared OptionsStore
 * and the device list passed in the intent, fills the toggles and spinners, and clears a stored
 * label or token that no longer matches anything. onResume rebuilds the proximity table from the
 * serialized entries. Every control's change handler calls invalidateOptionsMenu, so
 * onPrepareOptionsMenu reruns optionsChanged and hides the save item when nothing differs from the
 * store. Back, up and cancel go through onSavePrompt, which asks before doSave writes changes; the
 * save item writes straight away.
 */
package com.solrator.identityGuard.mobilesc;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.model.DeviceRecord;
import com.solrator.identityGuard.mobilesc.model.IdentityStore;
import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.conscrypt.OpenSSLCipher;

/**
 * Class for managing and displaying options in SmartCredential
 */
public class SettingsActivity extends SherlockActivity {

	/**
	 * Built once when the class loads by passing each toChars result through decode. Indexes 0, 2,
	 * 4, 5 and 6 feed log messages, 1 is the extra key read from the ringtone picker result, and 3
	 * is the name passed to getSystemService for the layout inflater.
	 */
	private static final String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};

	/**
	 * Auto-connect toggle, compared against the store's flag nine.
	 */
	private ToggleButton autoConnect;
	/**
	 * Set to null in onCreate when the device list is empty, so every later use checks for null
	 * before reading the selection.
	 */
	private Spinner autoConnectDevice;
	/**
	 * Likewise set to null in onCreate when the identity store holds no identities.
	 */
	private Spinner autoConnectIdentity;
	/**
	 * Shared store from SmartCredentialApp; saved values go into it through its setters.
	 */
	private OptionsStore options;
	private ToggleButton requireConfirmation;
	private ToggleButton notificationSound;
	/**
	 * Ringtone URI picked in this session and not yet stored; it stays null until the picker
	 * returns one.
	 */
	private String notificationRingtone;
	private ToggleButton notificationVibrate;
	private ToggleButton notificationLed;
	/**
	 * Table of proximity rows built in onResume; child 1 of each row is a toggle tagged with its
	 * DeviceRecord.
	 */
	private TableLayout proximityDisconnectSettings;
	/**
	 * Records deserialized from the store's entries in onResume; doSave drops those whose toggles
	 * are off and writes the rest back.
	 */
	private List<DeviceRecord> proximityList;

	/**
	 * Finishes activity
	 */
	private void close() {
		// Ends the activity without writing anything; callers run doSave first when changes should
		// be kept.
		finish();
	}

	/**
	 * Saves options that have changed
	 */
	private void doSave() {

	    // Set only when a record was actually removed, so the entries are reserialized only on a
	    // real change.
	    boolean didChangeProximityList = false;
	    boolean debugFlag = SmartCredentialMainActivity.debugFlag;

	    // Auto connect
		boolean autoConnectSetting = autoConnect.isChecked();
		// Each setting is written only when it differs from the stored value.
		if (autoConnectSetting != options.isFlagNine()) {
			options.setFlagNine(autoConnectSetting);
		}
		// The selected identity's name becomes the label; the case-insensitive compare means a
		// change of case alone is not written.
		if (autoConnectIdentity != null) {
			// It's not null, do the selection
			SmartCredentialIdentity autoConnectIdentity2 = (SmartCredentialIdentity) autoConnectIdentity
					.getSelectedItem();
			String autoConnectIdentityName = autoConnectIdentity2.getName();
			if (!autoConnectIdentityName.equalsIgnoreCase(options
					.getLabel())) {
				options.setLabel(autoConnectIdentityName);
			}
		}
		if (autoConnectDevice != null) {
			// It's not null, do the selection
			BluetoothDeviceEntry autoConnectBtDevice = (BluetoothDeviceEntry) autoConnectDevice
					.getSelectedItem();
			// The selected device's address becomes the stored token.
			String autoConnectBtDeviceToken = autoConnectBtDevice.getAddress();
			if (!autoConnectBtDeviceToken.equalsIgnoreCase(options
					.getToken())) {
				options.setToken(autoConnectBtDeviceToken);
			}
		}

		// Proximity Disconnect (if changed)
		if (proximityDisconnectSettings != null) {
			// A toggle switched off means its row's record should be dropped from proximityList.
			for (int x = 0; x < proximityDisconnectSettings.getChildCount(); x++) {
				TableRow device = (TableRow) proximityDisconnectSettings
						.getChildAt(x);
				ToggleButton deviceToggle = (ToggleButton) device.getChildAt(1);
				if (!deviceToggle.isChecked()) {
					DeviceRecord record = (DeviceRecord) deviceToggle.getTag();
					// remove relies on DeviceRecord equality; the log line below runs only when
					// the record was not in the list or debugFlag is set.
					if (proximityList.remove(record)) {
						didChangeProximityList = true;
						if (!debugFlag)
							continue;
					}
					Logger.log(strings[5] + record.getName()
							+ strings[4]);
				}
				// With debugFlag set, only the first row is examined.
				if (debugFlag)
					break;
			}

			// Save to options if we need to
			if (didChangeProximityList) {
				// A serialization failure is logged and the stored entries stay as they were.
				try {
					options.setEntries(DeviceRecord
							.serialize(proximityList));
				} catch (Exception e) {
					Logger.log(strings[6] + e.toString());
				}
			}
		}

		// Require confirmation
		boolean requireConfirmationSetting = requireConfirmation.isChecked();
		if (requireConfirmationSetting != options.isFlagTwelve()) {
			options.setFlagTwelve(requireConfirmationSetting);
		}

		// Notification sound
		boolean notificationSoundSetting = notificationSound.isChecked();
		if (notificationSoundSetting != options.isFlagFive()) {
			options.setFlagFive(notificationSoundSetting);
		}

		// Notification vibrate
		boolean notificationVibrateSetting = notificationVibrate.isChecked();
		if (notificationVibrateSetting != options.isFlagEight()) {
			options.setFlagEight(notificationVibrateSetting);
		}

		// Notification led
		boolean notificationLedSetting = notificationLed.isChecked();
		if (notificationLedSetting != options.isFlagTen()) {
			options.setFlagTen(notificationLedSetting);
		}

		// Notification ringtone
		if (notificationRingtone != null && !notificationRingtone.equals("")
				&& !notificationRingtone.equals(options.getRingtone())) {
			// Reached only for a non-empty picked ringtone that differs from the stored one.
			options.setRingtone(notificationRingtone);
		}
	}

	/**
	 * Shows user the option to exit without saving
	 */
	private void onSavePrompt() {
		// Compares each control against the store and shows a save dialog when anything differs;
		// otherwise it closes at once.
		boolean didChangeRequireConfirm = false;
		boolean didChangeNotification = false;
		boolean didChangeAutoSettings = false;
		boolean autoConnectSetting = autoConnect.isChecked();
		boolean requireConfirmationSetting = requireConfirmation.isChecked();
		boolean notificationSoundSetting = notificationSound.isChecked();
		boolean notificationVibrateSetting = notificationVibrate.isChecked();
		boolean notificationLedSetting = notificationLed.isChecked();

		// Notications changed?
		if (notificationSoundSetting != options.isFlagFive()
				|| notificationVibrateSetting != options.isFlagEight()
				|| notificationLedSetting != options.isFlagTen()
				|| !(notificationRingtone == null || notificationRingtone
						.equals(options.getRingtone()))) {
			// A null picked ringtone counts as unchanged here, but an empty string that differs
			// from the stored ringtone counts as a change, unlike in optionsChanged.
			didChangeNotification = true;
		}

		// Require confirmation changed?
		if (requireConfirmationSetting != options.isFlagTwelve()) {
			didChangeRequireConfirm = true;

		}

		// Auto settings changed?
		if (autoConnectSetting != options.isFlagNine()) {
			// The identity and device selections are compared only when the auto-connect toggle
			// matches the store, nothing else changed and auto-connect is on; for example, a new
			// device chosen while auto-connect is off does not raise the prompt.
			didChangeAutoSettings = true;
		} else if (!didChangeNotification && !didChangeRequireConfirm
				&& autoConnectSetting) {
			// Nothing else changed and auto connect is on
			// Has the default identity changed?
			if (autoConnectIdentity != null) {
				// Check for changes
				String autoConnectIdentityName = ((SmartCredentialIdentity) autoConnectIdentity
						.getSelectedItem()).getName();
				if (!autoConnectIdentityName.equalsIgnoreCase(options
						.getLabel())) {
					didChangeAutoSettings = true;
				} else {
					didChangeAutoSettings = false;
				}
			}

			// The device is compared only when the identity matched or no identity spinner exists.
			if (!didChangeAutoSettings && autoConnectDevice != null) {
				// Check for changes
				String autoConnectDeviceToken = ((BluetoothDeviceEntry) autoConnectDevice
						.getSelectedItem()).getAddress();
				if (!autoConnectDeviceToken.equalsIgnoreCase(options
						.getToken())) {
					didChangeAutoSettings = true;
				} else {
					didChangeAutoSettings = false;
				}
			}
		}

		// Because || short-circuits, proximityChanges runs only when none of the other flags is
		// set.
		if (didChangeNotification || didChangeRequireConfirm
				|| didChangeAutoSettings || proximityChanges()) {
			// The listener saves on the positive button and closes on either answer, so the
			// activity ends only after the user replies.
			DialogHelper.showConfirmDialog(this, getString(R.string.Dlg_SaveOptsTitle),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) // Save
							{
								dialog.dismiss();
								doSave();

								if (SmartCredentialMainActivity.debugFlag)
									dialog.cancel();
							} else {
								dialog.cancel();
							}
							close();
						}
					}

			);
			// Without debugFlag the method returns here and close waits for the dialog; with it,
			// close below runs straight away as well.
			if (!SmartCredentialMainActivity.debugFlag)
				return;
		}

		// Nothing changed, so the activity ends without a dialog.
		close();
	}

	/**
	 * Returns true if user has made changes to settings but not saved them
	 * 
	 * @return true if an unsaved change was detected, otherwise false
	 */
	private boolean optionsChanged() {
		// Feeds onPrepareOptionsMenu, which hides the save item when this returns false.
		boolean didChange = false;

		boolean requireConfirmationSetting = requireConfirmation.isChecked();
		boolean notificationSoundSetting = notificationSound.isChecked();
		boolean notificationVibrateSetting = notificationVibrate.isChecked();
		boolean notificationLedSetting = notificationLed.isChecked();
		// Check notification
		if (requireConfirmationSetting != options.isFlagTwelve()
				|| notificationSoundSetting != options.isFlagFive()
				|| notificationVibrateSetting != options.isFlagEight()
				|| notificationLedSetting != options.isFlagTen()
				|| !(notificationRingtone == null || notificationRingtone
						.equals("") || notificationRingtone.equals(options
						.getRingtone()))) {
			// Any toggle that differs from the store, or a non-empty picked ringtone that differs
			// from the stored one, counts as a change.
			return true;
		}

		// Only check property-setting view if it exists
		if (BluetoothAdapter.getDefaultAdapter().isEnabled()
				&& autoConnectDevice != null) {
			// Checked only when Bluetooth is on and a device spinner exists. A null stored label
			// or token makes the matching selection count as unchanged.
			boolean autoConnectSetting = autoConnect.isChecked();
			String autoConnectIdentityName = autoConnectIdentity != null
					? ((SmartCredentialIdentity) autoConnectIdentity
							.getSelectedItem()).getName() : null;
			String autoConnectDeviceToken = ((BluetoothDeviceEntry) autoConnectDevice
					.getSelectedItem()).getAddress();

			// Check identity and device selections
			if (autoConnectSetting != options.isFlagNine()
					|| (options.getLabel() != null && autoConnectIdentityName != null
							&& !autoConnectIdentityName.equals(options.getLabel()))
					|| (options.getToken() != null && !autoConnectDeviceToken
							.equals(options.getToken()))) {
				return true;
			}
		}

		// Check proximity disconnect changes
		if (proximityList == null && options.getEntries() != null
				|| (options.getEntries() != null && proximityList.size() != options
						.getEntries().length())) {
			Logger.debug(strings[0]);

			// Either condition above marks the settings as changed without looking at the toggles.
			didChange = true;
		} else {
			// Otherwise look for disabled proximity toggles
			didChange = proximityChanges();
		}

		return didChange;
	}

	/**
	 * Returns true at the first proximity row whose toggle is off. It returns false when the table
	 * has not been built or every toggle is on, and with debugFlag set it looks only at the first
	 * row.
	 */
	private boolean proximityChanges() {
	    boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		if (proximityDisconnectSettings != null)
		{
			for (int x = 0; x < proximityDisconnectSettings.getChildCount(); x++)
			{
				TableRow device = (TableRow) proximityDisconnectSettings.getChildAt(x);
				ToggleButton deviceToggle = (ToggleButton) device.getChildAt(1);
				if (!deviceToggle.isChecked())
				{
					return true;
				}
				if (debugFlag)
					break;
			}
		}
		return false;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5 (98, 118, 63, 22, 113 for
	 * remainders 0 to 4), so indexes 0 and 5 share a key. Running it twice restores the input, and
	 * the result is interned.
	 */
	private static String decode(char[] cs) {
		int len = cs.length;
		for (int i = 0; len > i; i++) {
			switch (i % 5) {
			case 0:
				cs[i] = ((char) (cs[i] ^ 98));
				break;
			case 1:
				cs[i] = ((char) (cs[i] ^ 118));
				break;
			case 2:
				cs[i] = ((char) (cs[i] ^ 63));
				break;
			case 3:
				cs[i] = ((char) (cs[i] ^ 22));
				break;
			default:
				cs[i] = ((char) (cs[i] ^ 113));
			}
		}
		return new String(cs).intern();
	}

	/**
	 * Copies the string into a new array; for a one-char string, that char is also XORed with 113
	 * before decode runs.
	 */
	private static char[] toChars(String str) {
		char[] cs = str.toCharArray();
		if (cs.length < 2) {
			cs[0] = ((char) (cs[0] ^ 113));
		}
		return cs;
	}

	/**
	 * Handles results from intents called by this activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result is read. The picked URI is kept in notificationRingtone without
		// touching the store, and its title is shown in the sound row.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(strings[1]);
			if (uri != null) {
				// Update settings data and display
				notificationRingtone = uri.toString();

				// Set ringtone display
				TextView tv = (TextView) findViewById(R.id.Sound_Text);
				Ringtone ring = RingtoneManager.getRingtone(this, uri);
				tv.setText(ring.getTitle(this));
			}
		}
		// Runs for any result, so the save item is recomputed even when the picker was cancelled.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackPressed() {
		// Back uses the same save prompt as the cancel item.
		onSavePrompt();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		super.onCreate(savedInstanceState);

		// Set top-bar title
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.app_name_setting);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The store is read before the layout so that every initial value below comes from it.
		options = SmartCredentialApp.getOptionsStore();
		// Load our identity store
		IdentityStore identityStore = SmartCredentialApp.getSmartCredentialIdentityStore();

		// Get device list passed in the intent
		@SuppressWarnings("unchecked")
		ArrayList<BluetoothDeviceEntry> deviceList = (ArrayList<BluetoothDeviceEntry>) getIntent().getSerializableExtra(
				BluetoothDeviceEntry.class.getName());
		// Keyed by the Boolean class name and defaulting to false; it only picks the connect-state
		// text.
		boolean bonded = getIntent().getBooleanExtra(Boolean.class.getName(),
				false);

		setContentView(R.layout.settings);

		// Get views and setup listeners
		// Auto connect state change handler
		final TableRow stateRow = (TableRow) findViewById(R.id.StateRow);

		// Get identities and current settings from store
		SmartCredentialIdentity[] identities = identityStore.getIdentities();
		String autoConnectIdentityName = options.getLabel();
		SmartCredentialIdentity defaultIdentity = identityStore.getDefaultIdentity();

		int autoConnectIdentityIndex = 0;
		int autoConnectBtDeviceIndex = 0;

		// Loop to find currently configured identity
		int identityIndex = 0;
		// Finds the stored label by case-insensitive name and also notes where the default
		// identity sits. For identities A, B, C and label "b", the loop stops at index 1 and B is
		// selected. With no match, the loop runs to the end, the spinner selects the default
		// identity's index, and the label is cleared.
		while (identityIndex < identities.length) {
			if (identities[identityIndex].getName().equalsIgnoreCase(
					autoConnectIdentityName)) {
				if (!debugFlag)
					break;
				OpenSSLCipher.a = !OpenSSLCipher.a;
			}
			// Also notice if this identity is the default
			if (identities[identityIndex].equals(defaultIdentity)) {
				autoConnectIdentityIndex = identityIndex;
			}
			identityIndex++;
			// With debugFlag set, only the first identity is examined.
			if (debugFlag)
				break;
		}

		// Was identity not found
		if (identityIndex == identities.length) {
			// Identity not found, turn off auto settings
			options.setFlagNine(false);
			// These writes go to the store at once, outside doSave and its prompt.
			options.setLabel(null);
		} else {
			autoConnectIdentityIndex = identityIndex;
		}

		// Check if we have a device list available
		if (deviceList != null) {
			// Make sure it's not empty
			if (deviceList.isEmpty()) {
				// Empty list
				options.setFlagNine(false);
				// An empty list passed in the intent means no device can be chosen, so the stored
				// token is cleared.
				options.setToken(null);
			}

			if (!deviceList.isEmpty() || debugFlag) {
				// Loop to find currently configured device in list
				String autoConnectBtDeviceToken = options.getToken();
				int deviceListCount = deviceList.size();
				int deviceIndex = 0;
				// Advances until an address matches the stored token, ignoring case; for devices X
				// and Y with token "y", the index ends at 1. With no match, the index reaches the
				// count and the code below falls back to 0 and turns auto-connect off.
				while (!deviceList.get(deviceIndex).getAddress()
						.equalsIgnoreCase(autoConnectBtDeviceToken) || debugFlag) {
					deviceIndex++;
					if (deviceIndex >= deviceListCount)
						break;
				}

				// Was device not found
				if (deviceIndex == deviceListCount) {
					// Device not found, turn off auto settings
					options.setFlagNine(false);
					options.setToken(null);
					deviceIndex = 0;
				}
				autoConnectBtDeviceIndex = deviceIndex;
			}
		}

		// Set state text
		stateRow.setVisibility(options.isFlagNine() ? View.VISIBLE : View.GONE);
		TextView connectState = (TextView) findViewById(R.id.ConnectState);
		connectState
				.setText(bonded ? R.string.InfoText_Connect
						: R.string.InfoText_Connect_NotBonded);

		// Set toggle button values
		autoConnect = (ToggleButton) findViewById(R.id.AutoConnect);
		autoConnect.setChecked(options.isFlagNine());
		boolean isConnectedIdentities = identities.length > 0;
		// Without an intent list, a stored token counts as an available device; with one, the list
		// must be non-empty. The toggle is enabled only when an identity and a device are both
		// available.
		boolean isConnectedBluetooth = deviceList == null ? (options.getToken() == null ? false
				: true) : (deviceList.isEmpty() ? false : true);
		autoConnect.setEnabled(isConnectedIdentities && isConnectedBluetooth);

		// Set auto settings change handlers
		autoConnect
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// Shows the state row and enables both spinners to follow the toggle.
					public void onCheckedChanged(
							CompoundButton compoundButton, boolean enabled) {
						invalidateOptionsMenu();
						stateRow.setVisibility(enabled ? View.VISIBLE
								: View.GONE);
						autoConnectIdentity.setEnabled(enabled);
						autoConnectDevice.setEnabled(enabled);
					}
				});

		// Create spinner entries
		autoConnectIdentity = (Spinner) findViewById(R.id.AutoConnectIdentity);

		// Create adapter & set content
		ArrayAdapter<SmartCredentialIdentity> identityAdapter = new ArrayAdapter<SmartCredentialIdentity>(
				this, R.layout.spinner_item, identities);
		identityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		autoConnectIdentity.setAdapter(identityAdapter);
		// The selection and enabled state are set before the field may be nulled below.
		autoConnectIdentity.setSelection(autoConnectIdentityIndex);
		autoConnectIdentity.setEnabled(options.isFlagNine());

		// Set empty view
		TextView emptyView = new TextView(this);
		emptyView.setText(R.string.Settings_NoIdentity);
		autoConnectIdentity.setEmptyView(emptyView);

		// Get a pointer to autoConnectIdentity if configured or null if cannot
		autoConnectIdentity = isConnectedIdentities ? autoConnectIdentity
				: null;

		// Create the temporary object
		List<BluetoothDeviceEntry> tempDeviceList = new ArrayList<BluetoothDeviceEntry>();

		// Determine what to show
		if (deviceList == null) {
			// No device list given, show the stored device if any
			String currentDevice = options.getToken();
			// With no intent list, the spinner offers only the stored token, wrapped with a null
			// first argument.
			if (currentDevice != null) {
				// Set the reference
				tempDeviceList.add(new BluetoothDeviceEntry(null, currentDevice));
			}
		} else
			tempDeviceList = deviceList;

		// Create spinner entries
		autoConnectDevice = (Spinner) findViewById(R.id.AutoConnectDevice);

		// Create adapter & set content
		deviceList = (ArrayList<BluetoothDeviceEntry>) tempDeviceList;
		// Built over tempDeviceList through the cast above, so it holds either the intent list or
		// the single stored entry.
		ArrayAdapter<BluetoothDeviceEntry> deviceAdapter = new ArrayAdapter<BluetoothDeviceEntry>(this,
				R.layout.spinner_item, deviceList);
		deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		autoConnectDevice.setAdapter(deviceAdapter);
		autoConnectDevice.setSelection(autoConnectBtDeviceIndex);
		autoConnectDevice.setEnabled(options.isFlagNine());
		autoConnectDevice.setEmptyView(emptyView);

		// Get a pointer to autoConnectDevice if configured or null if cannot be
		autoConnectDevice = !deviceList.isEmpty() ? autoConnectDevice : null;

		// Set toggle button values
		requireConfirmation = (ToggleButton) findViewById(R.id.RequireConfirmation);
		requireConfirmation.setChecked(options.isFlagTwelve());

		// Notification state change handler
		requireConfirmation
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(
							CompoundButton compoundButton, boolean enabled) {
						invalidateOptionsMenu();
					}
				});

		// Uses a click listener rather than a checked-change listener, so it can also toggle the
		// ringtone row.
		notificationSound = (ToggleButton) findViewById(R.id.Sound);
		notificationSound.setChecked(options.isFlagFive());

		notificationSound.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				invalidateOptionsMenu();

				// Update visibility of ringtone container
				RelativeLayout container = (RelativeLayout) findViewById(R.id.SoundRingtoneContainer);
				if (notificationSound.isChecked()) {
					container.setVisibility(View.VISIBLE);

					// Set current ringtone name
					TextView textView = ((TextView) findViewById(R.id.Sound_Text));
					// Shows the title of the stored ringtone, not one picked in this session.
					String ringtone = options.getRingtone();
					Ringtone ring = RingtoneManager.getRingtone(
							SettingsActivity.this, Uri.parse(ringtone));
					textView.setText(ring.getTitle(SettingsActivity.this));
					if (SmartCredentialMainActivity.debugFlag)
						container.setVisibility(View.GONE);
				} else
					container.setVisibility(View.GONE);
			}
		});

		// Display notification ringtone container
		RelativeLayout notificationRingtoneContainer = (RelativeLayout) findViewById(R.id.SoundRingtoneContainer);
		// The picker is wired whatever the sound setting, as turning sound on shows the row
		notificationRingtoneContainer
					.setOnClickListener(new View.OnClickListener() {

						// Built for each listener instance through decodePicker. Index 0 is the
						// intent action and the others are extra keys, which carry the ringtone
						// type, a title, the current URI, the system default notification URI and
						// false.
						private final String[] pickerStrings = {
							decodePicker(toPickerChars("")),
							decodePicker(toPickerChars("")),
							decodePicker(toPickerChars("")),
							decodePicker(toPickerChars("")),
							decodePicker(toPickerChars("")),
							decodePicker(toPickerChars("")),
						};

						// Same in-place scheme as decode, but with the keys 22, 125, 8, 69 and 40
						// for index remainders 0 to 4.
						private String decodePicker(char[] cs) {
							int len = cs.length;
							for (int i = 0; len > i; i++) {
								switch (i % 5) {
								case 0:
									cs[i] = ((char) (cs[i] ^ 22));
									break;
								case 1:
									cs[i] = ((char) (cs[i] ^ 125));
									break;
								case 2:
									cs[i] = ((char) (cs[i] ^ 8));
									break;
								case 3:
									cs[i] = ((char) (cs[i] ^ 69));
									break;
								default:
									cs[i] = ((char) (cs[i] ^ 40));
								}
							}
							return new String(cs).intern();
						}

						// As toChars, but a one-char string is XORed with 40.
						private char[] toPickerChars(String str) {
							char[] cs = str.toCharArray();
							if (cs.length < 2) {
								cs[0] = ((char) (cs[0] ^ 40));
							}
							return cs;
						}

						// Preselects the ringtone picked in this session if there is one,
						// otherwise the stored one.
						public void onClick(View v) {
							// Start ringtone picker activity
							String defaultRingtone = null;
							if (notificationRingtone != null
									&& !notificationRingtone.equals("")) {
								defaultRingtone = notificationRingtone;
							} else {
								defaultRingtone = options.getRingtone();
							}
							Intent intent = new Intent(pickerStrings[0]);
							intent.putExtra(
									pickerStrings[5],
									RingtoneManager.TYPE_NOTIFICATION);
							intent.putExtra(
									pickerStrings[1],
									getString(R.string.Settings_Notification_Title));
							intent.putExtra(
									pickerStrings[3],
									Uri.parse(defaultRingtone));
							intent.putExtra(
									pickerStrings[4],
									Settings.System.DEFAULT_NOTIFICATION_URI);
							intent.putExtra(
									pickerStrings[2],
									false);
							// The request code is not checked by onActivityResult, which only
							// reads the result code.
							startActivityForResult(intent, 0);
						}
					});

		// The ringtone row starts visible only when sound is on, showing the stored ringtone's
		// title.
		if (options.isFlagFive()) {
			TextView textView = ((TextView) findViewById(R.id.Sound_Text));
			final String ringtone = options.getRingtone();
			Ringtone ring = RingtoneManager.getRingtone(this,
					Uri.parse(ringtone));
			textView.setText(ring.getTitle(this));
			if (debugFlag)
				notificationRingtoneContainer.setVisibility(View.GONE);
		} else {
			notificationRingtoneContainer.setVisibility(View.GONE);
		}

		// Vibrate and LED toggles only refresh the menu; their values are read when saving or
		// comparing.
		notificationVibrate = (ToggleButton) findViewById(R.id.Vibrate);
		notificationVibrate.setChecked(options.isFlagEight());

		// Notification state change handler
		notificationVibrate
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(
							CompoundButton compoundButton, boolean enabled) {
						invalidateOptionsMenu();
					}
				});

		notificationLed = (ToggleButton) findViewById(R.id.LED);
		notificationLed.setChecked(options.isFlagTen());

		// Notification state change handler
		notificationLed
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					public void onCheckedChanged(
							CompoundButton compoundButton, boolean enabled) {
						invalidateOptionsMenu();
					}
				});
	}

	/**
	 * Inflate menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu holds the cancel, save and reset items handled below.
		getSupportMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	/**
	 * Handle user selection of menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean debugFlag = SmartCredentialMainActivity.debugFlag;

		// Cancel and up both go through the save prompt. Save writes and closes without asking,
		// and reset only shows a message dialog. Without debugFlag each case returns true; with
		// it, each case falls through into the next.
		switch (item.getItemId()) {
		// Cancel
		case R.id.MENU_Settings_Cancel:
			onSavePrompt();
			if (!debugFlag)
				return true;
			// fall through

		// Up navigation
		case android.R.id.home:
			onSavePrompt();
			if (!debugFlag)
				return true;
			// fall through

		// Save
		case R.id.MENU_Settings_Save:
			doSave();
			close();
			if (!debugFlag)
				return true;
			// fall through

		// Reset
		case R.id.MENU_Settings_Reset:
			DialogHelper.showMessageDialog(this, getString(R.string.Settings_Reset_Text), R.string.Settings_Reset);
			if (!debugFlag)
				return true;
			break;
		default:
		    break;
		}

		// Items not handled above go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the save item when no setting has changed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// If options did not change, do not show save button
		if (!optionsChanged()) {
			// Remove save menu button
			MenuItem saveItem = menu.findItem(R.id.MENU_Settings_Save);
			// Hidden and disabled together so the item can't be triggered while nothing has
			// changed.
			saveItem.setVisible(false);
			saveItem.setEnabled(false);
		}

		return true;
	}

	/**
	 * Fill-in info about the device list after our view appears
	 */
	@Override
	protected void onResume() {
	    boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		// Shows the connected device's address, or a "none" message when there is no connected
		// device.
		super.onResume();

		// Display device connected
		TextView connectingDeviceName = (TextView) findViewById(R.id.ConectingDevice_Title);
		ImageView connectingDeviceIcon = (ImageView) findViewById(R.id.ConectingDevice_Icon);
		TextView noConnectedDevice = (TextView) findViewById(R.id.ConnectingDevice_None);
		boolean showNoDevice = true;
		if (SmartCredentialMainActivity.getBluetoothService().getConnectedDevice() != null) {
			connectingDeviceName.setVisibility(View.VISIBLE);
			connectingDeviceIcon.setVisibility(View.VISIBLE);
			connectingDeviceName
					.setText(SmartCredentialMainActivity.getBluetoothService()
							.getConnectedDevice().getAddress());
			// Set handler to open proximity disconnect settings
			RelativeLayout deviceContainer = (RelativeLayout) findViewById(R.id.ConnectingDevice_Container);
			deviceContainer.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Turns off RSSI monitoring before opening the proximity-disconnect screen.
					SmartCredentialMainActivity.getBluetoothService()
							.disableMonitorRSSI();
					Intent intent = new Intent(SettingsActivity.this,
							ProximityDisconnectActivity.class);
					startActivity(intent);
				}
			});
			noConnectedDevice.setVisibility(View.GONE);
			// Normally false, so the "no device" branch below is skipped.
			showNoDevice = debugFlag;
		} 

		if (showNoDevice) {
			// No device connected
			RelativeLayout deviceContainer = (RelativeLayout) findViewById(R.id.ConnectingDevice_Container);
			deviceContainer.setOnClickListener(null);
			connectingDeviceName.setVisibility(View.GONE);
			connectingDeviceIcon.setVisibility(View.GONE);
			noConnectedDevice.setVisibility(View.VISIBLE);
		}

		// Get proximity disconnect settings
		proximityDisconnectSettings = (TableLayout) findViewById(R.id.ProximityDisconnect_Table);
		TextView noProximityDisconnect = (TextView) findViewById(R.id.ProximityDisconnect_None);
		try {
			proximityList = DeviceRecord
					.deserialize(options.getEntries());
			// An empty list shows the "none" message, hides the table and, without debugFlag,
			// stops here.
			if (proximityList.isEmpty()) {
				// Empty list
				noProximityDisconnect.setVisibility(View.VISIBLE);
				proximityDisconnectSettings.setVisibility(View.GONE);
				if (!debugFlag)
					return;
			}

			// List not empty
			noProximityDisconnect.setVisibility(View.GONE);
			proximityDisconnectSettings.setVisibility(View.VISIBLE);

			// Get layout inflator
			LayoutInflater inflator = (LayoutInflater) getSystemService(strings[3]);

			// Clear all views from layout
			proximityDisconnectSettings.removeAllViews();

			// Iterate proximity list and create add to layout as needed
			for (DeviceRecord device : proximityList) {
				// Create devicecontainer
				TableRow deviceContainer2 = (TableRow) inflator.inflate(
						R.layout.devicecontainer, proximityDisconnectSettings,
						false);
				((TextView) deviceContainer2.getChildAt(0)).setText(device
						.getName());
				// The tag links the toggle to its record; doSave reads it back to know which
				// record to remove.
				deviceContainer2.getChildAt(1).setTag(device);

				// Set toggle button state change handler
				((ToggleButton) deviceContainer2.getChildAt(1))
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							public void onCheckedChanged(
									CompoundButton compoundButton,
									boolean enabled) {
								invalidateOptionsMenu();
							}
						});

				proximityDisconnectSettings.addView(deviceContainer2);
				if (debugFlag)
					break;
			}
		} catch (Exception e) {
			// Any failure while deserializing or building rows shows the "none" message instead of
			// the table.
			Logger.log(strings[2]);

			noProximityDisconnect.setVisibility(View.VISIBLE);
			proximityDisconnectSettings.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles starting of the activity
	 */
	@Override
	protected void onStart() {
		// The spinner listeners are registered here, after onCreate has nulled any spinner with
		// nothing to select.
		super.onStart();
		// Register auto settings listeners
		if (autoConnectIdentity != null) {
			autoConnectIdentity.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> adapterView, View view,
						int position, long id) {
					invalidateOptionsMenu();
				}

				public void onNothingSelected(AdapterView<?> parent) {
					invalidateOptionsMenu();
				}
			});
		}

		// As in optionsChanged, the device spinner is watched only while Bluetooth is on.
		if (BluetoothAdapter.getDefaultAdapter().isEnabled() && autoConnectDevice != null) {
			autoConnectDevice
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> adapterView,
								View view, int position, long id) {
							invalidateOptionsMenu();
						}

						public void onNothingSelected(AdapterView<?> parent) {
							invalidateOptionsMenu();
						}
					});
		}
	}
}
