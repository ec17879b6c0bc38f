/*
 * Builds a Bluetooth screen entirely in code: one LinearLayout container is cleared and refilled
 * by softwareSmartCredentialScreen from the state of the app-wide Bluetooth, credential and
 * settings managers. onStart and a window-focus listener check the Bluetooth permission, start
 * Bluetooth services when it is granted and redraw. Without the permission, onStart asks for it,
 * and onRequestPermissionsResult records the outcome in a PermissionsHandler and then redraws. A
 * redraw shows messages when Bluetooth is unsupported, off or not permitted; otherwise it shows
 * the stored devices, the add-device button and the login button. Tapping a device runs credential
 * checks and then connects, disconnects or refuses while auto connect is running.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnWindowFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.ui.AddBluetoothDevice;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.ui.components.IdentitySelectors;
import com.solrator.identityGuard.mobilesc.util.Dialogs;
import com.solrator.identityGuard.mobilesc.util.PermissionsHandler;
import com.solrator.identityGuard.mobilesc.util.Utils;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.tinylog.Logger;

/**
 * This fragment shows the paired Bluetooth devices for the current identity and
 * lets the user connect to them, add a device or log in to a connected machine.
 */

public class SmartCardTabFragment extends Fragment
{

	/* Id values for the various views or list elements that we are using */
	private static final int IDENTITY_SELECTOR_TITLE_ID = 11;
	private static final int IDENTITY_SELECTOR_ID = 12;
	private static final int PAIRED_LIST_TITLE_ID = 13;
	private static final int PAIRED_LIST_ID = 14;
	private static final int ADD_BLE_TEXT_ID = 15;
	private static final int ADD_LOGIN_TEXT_ID = 16;
	/**
	 * OPEN_OS_SETTINGS and ALLOW_BLUETOOTH_PERMISSION are used as view ids for the buttons built
	 * in onCreateView, like the other constants in this group, not as request codes.
	 */
	private static final int OPEN_OS_SETTINGS = 17;
	private static final int ALLOW_BLUETOOTH_PERMISSION = 18;
	
	/**
	 * Keys of the row maps built by buildListForSimpleAdapter. ICON and LABEL are bound to views
	 * in the row layout, while DEVICE carries the NamedBluetoothDevice that the item click handler
	 * reads back.
	 */
	private final static String DEVICE = "DEVICE";
	private final static String ICON = "ICON";
	private final static String LABEL = "LABEL";
	
	/**
	 * Each row is {string resource, view id}. addMessages turns every row into a non-header
	 * TextView, in array order, so the first row here becomes a TextView with id 1.
	 */
	private static final int[][] BLUETOOTH_UNSUPPORTED_MESSAGES = {
		{R.string.bluetooth_unsupported_1, 1},
		{R.string.bluetooth_unsupported_2, 2}};
	private static final int[][] BLUETOOTH_OFF_MESSAGES = {
		{R.string.bluetooth_off_1, 3},
		{R.string.bluetooth_off_2, 4}};
	private static final int[][] BLUETOOTH_PERMISSION_MESSAGES = {
		{R.string.bluetooth_permission_required_description, 5}
		};
	
	/**
	 * Shown together with BLUETOOTH_PERMISSION_MESSAGES on API 31 or later when the permission was
	 * permanently refused; the BELOW variant covers older API levels.
	 */
	private static final int[][] HOW_TO_ENABLE_BLUETOOTH_PERMISSION_MESSAGES_ABOVE_ANDROID_12 = {
		{R.string.how_to_enable_permission_on_android_12_or_above, 7}
		};
	
	private static final int[][] HOW_TO_ENABLE_BLUETOOTH_PERMISSION_MESSAGES_BELOW_ANDROID_12 = {
		{R.string.how_to_enable_permission_below_android_12, 8}
		};
	
	

	/**
	 * Parent of every dynamic view. softwareSmartCredentialScreen empties it before each redraw,
	 * so the reusable text buttons, which a view group can hold only once, can be added again.
	 */
	private LinearLayout fragmentContainer;

	/**
	 * Identity spinner assigned by newIdentitySelector. It stays null until that method runs and
	 * is replaced on every later call.
	 */
	private Spinner choiceField;
	/**
	 * Captured in onCreateView. The view builders, permission handlers and configuration checks
	 * all use it, so onCreateView must run before any of them.
	 */
	private Activity activity;
	private ListView pairedDeviceList;
	private ListView emptyDevices;
	/**
	 * These four buttons are built once in onCreateView and reused across redraws; their click
	 * listeners are set again each time they are added.
	 */
	private View addBluetoothLEDevice;
	private View loginToWindowsMachine;
	private View openDeviceOsSettings;
	private View allowBluetoothPermission;

	/**
	 * Shared by both device lists: wrap-content size, with pixel margins of 8 on three sides and
	 * 50 at the bottom.
	 */
	private LayoutParams layoutParams;
	/**
	 * Read from an integer resource and used as the side and bottom margins of the created text
	 * views and buttons.
	 */
	private int standardPaddingSize;

	// progress dialog to block user interaction after add device button is
	// tapped.
	private ProgressDialog addDeviceProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The inflated layout only supplies the RelativeLayout and its container; all other
		// content is created in code.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.main, container, false);

		fragmentContainer = (LinearLayout) layout.findViewById(R.id.container);

		standardPaddingSize = getResources().getInteger(
				R.integer.standard_padding_size);

		// Without this call the host does not call onPrepareOptionsMenu for this fragment.
		this.setHasOptionsMenu(true);

		// The buttons are created here, before any redraw can add them. The last argument is the
		// top margin, which places the settings button 60 and the allow button 40 below the
		// preceding message text.
		activity = this.getActivity();

		addBluetoothLEDevice = createTextButton(
				R.string.add_bluetooth_le_device_title, true, ADD_BLE_TEXT_ID, 0);

		loginToWindowsMachine = createTextButton(
				R.string.login_into_device, true, ADD_LOGIN_TEXT_ID, 0);

		openDeviceOsSettings = createTextButton(
				R.string.open_os_settings, true, OPEN_OS_SETTINGS, 60);
		
		allowBluetoothPermission = createTextButton(
				R.string.allow, true, ALLOW_BLUETOOTH_PERMISSION, 40);
		
		layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(8, 8, 8, 50);

		ViewTreeObserver observer = layout.getViewTreeObserver();
		// Redraws every time the window regains focus, for example on return from the settings
		// page opened by displayOpenDeviceSettings. A permission granted elsewhere therefore
		// starts the Bluetooth services and brings up the device list.
		observer.addOnWindowFocusChangeListener(new OnWindowFocusChangeListener() {
		    @Override
		    public void onWindowFocusChanged(boolean hasFocus) {
		    	if (hasFocus) {
		    		if (getBluetoothPermissionHandler().isPermissionGranted()) {
		    			getBluetoothManager().startServices(activity);
		    		}
		    		softwareSmartCredentialScreen();
		    	}
		        
		    }

		});
		
		return layout;
	}

	/**
	 * Draw the screen when the fragment is initiated. 
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// When the permission is granted, a missing notification permission is requested on its
		// own on API 33 or later, and then services start and the screen is drawn. Otherwise
		// nothing is drawn here; onRequestPermissionsResult or the focus listener draws it later.
		if (getBluetoothPermissionHandler().isPermissionGranted()) {
			if (isNotificationPermissionNeeded() && !getNotificationPermissionHandler().isPermissionGranted()) {
				getNotificationPermissionHandler().requestPermission();
			}
			
			getBluetoothManager().startServices(activity);
			softwareSmartCredentialScreen();
			
		} else {
			// Without the Bluetooth permission, the single Bluetooth request runs only when
			// notifications are not needed or already granted. Otherwise the combined request
			// below runs.
			if (!isNotificationPermissionNeeded() || getNotificationPermissionHandler().isPermissionGranted()) {
				getBluetoothPermissionHandler().requestPermission();
			} else {
				// Asks for the Bluetooth and notification permissions in one system dialog with
				// request code 1, which onRequestPermissionsResult handles.
				requestAllPermission();
			}
		}

	}
	
	/**
	 * Views appear in the order they are added, so the identity selector, when present, always
	 * sits above the Bluetooth content.
	 */
	private void softwareSmartCredentialScreen() {
		
		fragmentContainer.removeAllViews();
		
		createIdentitySelector();

		setupSoftwareScreen();
		
	}

	/**
	 * Each row must hold at least two ints: the text resource first and the view id second.
	 */
	private void addMessages(int[][] messages) {
		for (int i = 0 ; i < messages.length; i++) {
			fragmentContainer.addView(createText(messages[i][0], false,
					messages[i][1]));
		}
	}
	


	/**
	 * create the identity selector when there is more than one identity.
	 */
	private void createIdentitySelector() {

		// The title and selector are shown only with two or more identities. With a null list or a
		// single identity nothing is added here, and choiceField keeps its previous value.
		if ((getSmartCredentialManager().getSmartCredentials() != null)
				&& (getSmartCredentialManager().getSmartCredentials().size() > 1)) {
			
			fragmentContainer.addView(createText(
					R.string.current_identity, true,
					IDENTITY_SELECTOR_TITLE_ID));
			fragmentContainer.addView(newIdentitySelector());
		}
	}
	
	/**
	 * (re)draw the screen.
	 */
	private void setupSoftwareScreen() {
		/* fragment container, etc. is already rendered */
		if (!(getBluetoothManager().isBluetoothAvailable())) {
			// The checks run in order, and only the first failing condition adds its messages: not
			// available, then switched off, then permission missing.
			addMessages(BLUETOOTH_UNSUPPORTED_MESSAGES);

		} else if (!getBluetoothManager().isBluetoothEnabled()) {
			addMessages(BLUETOOTH_OFF_MESSAGES);

		}  else if (!getBluetoothPermissionHandler().isPermissionGranted()) {
			// API 31 is the Android 12 level named by the message constants, and the two branches
			// differ only in the how-to text. If the permission is missing but neither flag is
			// set, nothing is added below the identity selector.
			if (Build.VERSION.SDK_INT >= 31) {
				if (getBluetoothPermissionHandler().wasPermissionNeverAskAgainChecked()) {
					addMessages(BLUETOOTH_PERMISSION_MESSAGES);
					addMessages(HOW_TO_ENABLE_BLUETOOTH_PERMISSION_MESSAGES_ABOVE_ANDROID_12);
					displayOpenDeviceSettings();
					
				} else if (getBluetoothPermissionHandler().wasPermissionDenied()){
					addMessages(BLUETOOTH_PERMISSION_MESSAGES);
					displayAllowBluetoothPermission();
				}
			} else {
				if (getBluetoothPermissionHandler().wasPermissionNeverAskAgainChecked()) {
					addMessages(BLUETOOTH_PERMISSION_MESSAGES);
					addMessages(HOW_TO_ENABLE_BLUETOOTH_PERMISSION_MESSAGES_BELOW_ANDROID_12);
					displayOpenDeviceSettings();
					
				} else if (getBluetoothPermissionHandler().wasPermissionDenied()){
					addMessages(BLUETOOTH_PERMISSION_MESSAGES);
					displayAllowBluetoothPermission();
				}
			}

		} else {
			// The empty check only chooses which list to build. createPairedDevicesList fetches
			// the list again, and both lists use PAIRED_LIST_ID.
			List<NamedBluetoothDevice> devices = getBluetoothManager().getStoredDevices();

			if ((devices == null) || (devices.isEmpty())) {
				fragmentContainer.addView(createText(R.string.paired_devices_title,
				true, PAIRED_LIST_TITLE_ID));

				createEmptyDevicesList();

				fragmentContainer.addView(emptyDevices);

			} else {
				fragmentContainer.addView(createText(R.string.paired_devices_title,
				true, PAIRED_LIST_TITLE_ID));

				createPairedDevicesList();

				fragmentContainer.addView(pairedDeviceList);

			}

			// The add-device button is added only while no device is connected. In that case
			// buildListForSimpleAdapter has already set it to visible for every row.
			if (getBluetoothManager().getConnectedDevice() == null) {
				displayAddBLEOption();
			}
			// Display the login button to submit the challenge response
			setupLoginButton();

		}
		
	}
	
	/*
	 * This method builds the list shown when there is no paired device, with the
	 * text description of No device paired.
	 */		
	private void createEmptyDevicesList() {
		// Builds a one-row list that holds the no-devices text, with the same id and layoutParams
		// as the paired list so it takes that list's place.
		List<String> listData = new ArrayList<String>();

		listData.add(activity.getString(R.string.bluetooth_no_added_devices));

		emptyDevices = new ListView(activity);
		emptyDevices.setId(PAIRED_LIST_ID);
		emptyDevices.setBackgroundResource(R.drawable.background);
		emptyDevices.setCacheColorHint(0);
		emptyDevices.setTextFilterEnabled(false);
		emptyDevices.setHeaderDividersEnabled(false);
		emptyDevices.setFooterDividersEnabled(false);
		emptyDevices.setDividerHeight(1);
		emptyDevices.setLayoutParams(layoutParams);
		// The divider uses the screen background colour at 1 pixel high, which keeps it invisible
		// against the background.
		ColorDrawable divider = new ColorDrawable(activity.getResources().getColor(R.color.activity_background));
	    emptyDevices.setDivider(divider);
	    
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.bluetooth_empty_item,
				listData);
		emptyDevices.setAdapter(adapter);

	}

	private void createPairedDevicesList() {

		List<NamedBluetoothDevice> devices = getBluetoothManager().getStoredDevices();
		
		Logger.info("Paired List in fragment: {}", Arrays.toString(devices.toArray()));
		// Sorts by name in ascending order using String.compareTo, which is case-sensitive, so
		// rows and click positions follow that order. Called only after setupSoftwareScreen has
		// found the list non-empty.
		Collections.sort(devices, Comparator.comparing((NamedBluetoothDevice r) -> r.getName()));

		List<Map<String, Object>> adapterList = buildListForSimpleAdapter(devices);

		// ICON is shown in R.id.icon and LABEL in R.id.computer. The DEVICE entry is not bound to
		// any view and stays in the row map for the click handler.
		SimpleAdapter adapter = new SimpleAdapter(activity, adapterList,
				R.layout.bluetooth_item, new String[] { ICON, LABEL }, new int[] {
						R.id.icon, R.id.computer });

		pairedDeviceList = new ListView(activity);
		pairedDeviceList.setId(PAIRED_LIST_ID);

		pairedDeviceList.setBackgroundResource(R.drawable.background);
		
		pairedDeviceList.setCacheColorHint(0);
		pairedDeviceList.setTextFilterEnabled(false);
		pairedDeviceList.setHeaderDividersEnabled(false);
		pairedDeviceList.setFooterDividersEnabled(false);
		pairedDeviceList.setLayoutParams(layoutParams);
		ColorDrawable divider = new ColorDrawable(activity.getResources().getColor(R.color.entrust__dark_text_color));
	    pairedDeviceList.setDivider(divider);
	    // Device rows are separated by a 50-pixel divider in a dark text colour.
	    pairedDeviceList.setDividerHeight(50);
		pairedDeviceList.setAdapter(adapter);

		// Checks run in order, and any failure shows an alert and ends the tap: first an
		// unactivated identity where usage is not allowed, then any identity where usage is not
		// allowed, then FIPS compliance. Only after that is the tapped device compared with the
		// connected and bound devices.
		pairedDeviceList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
			    SmartCredential smartcred = null;
	    	  	
			    Logger.info("Paired device item selected");

                if (choiceField != null){
    				choiceField.getSelectedItemPosition();
                }
        		
        		smartcred = getSmartCredentialManager().getCurrentSmartCredential();

				if (smartcred.getActivationStatus(getActivity()).equals(SmartCredentialActivationStatus.NOT_ACTIVATED) && ! smartcred.isUsageAllowed()){
					Logger.info("{}: Identity cannot be activated on an unsecured device when using a Bluetooth connection.", getClass().getSimpleName());
	                Dialogs.displayAlert(getActivity(), getString(R.string.unsecured_device_activation_bluetooth));
					return;
				}

				if (!smartcred.isUsageAllowed()){
					Logger.info("{}: Identity cannot be used for Bluetooth connection on an unsecured device.", getClass().getSimpleName());
	                    Dialogs.displayAlert(getActivity(), getString(R.string.unsecured_device_use_not_allowed));
	                    return;
	                }

                if (!Utils.isFipsCompliant(SmartCardTabFragment.this.getActivity(), smartcred)) {
                    Dialogs.displayAlert(SmartCardTabFragment.this.getActivity(), SmartCardTabFragment.this.getActivity().getString(R.string.fips_non_fips_device_error, smartcred));
                    Logger.warn("{}: Cannot connect to Bluetooth device.  Identity {} is no longer FIPS compliant.", getClass().getSimpleName(), smartcred.getName());
                    return;
                }

				// Rows come from buildListForSimpleAdapter, so each item is a map whose DEVICE
				// entry holds the tapped NamedBluetoothDevice.
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) parent.getItemAtPosition(position);
				final NamedBluetoothDevice device = (NamedBluetoothDevice) m.get(DEVICE);
				/* check if device is already connected*/
				final NamedBluetoothDevice connectedDevice = getBluetoothManager().getConnectedDevice();
				/* check if device is bounded and not in connected state*/
				NamedBluetoothDevice boundedDevice;
				boundedDevice = getBluetoothManager().getBoundDevice();
				
				
				NamedBluetoothDevice recentlyConnectedDevice = getBluetoothManager().getRecentlyConnectedDevice();
				
				//If an auto connect operation is active, don't allow another connect request
				if(getBluetoothManager().isAutoConnectEnabled()
						&& getSettingsManager().getAutoConnectDeviceName() != null
						&& (getSettingsManager().isAutoConnectEnabled())
						&& (connectedDevice == null)
						&& (recentlyConnectedDevice == null)){
					// Reached when auto connect is enabled in both the Bluetooth manager and the
					// settings, a target name is stored, and no device is connected or recently
					// connected. The manual connect is refused and only an info dialog is shown.
					Logger.info(getClass().getSimpleName(),"Auto Connect is already in progress for device "+getSettingsManager().getAutoConnectDeviceName());
					Dialogs.displayInfo(getActivity(), getString(R.string.alert_auto_already_in_progress,getSettingsManager().getAutoConnectDeviceName()),
						R.string.error_dialog_title,
						new DialogInterface.OnClickListener() {
			      		    // The dialog is just being dismissed
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
				    });
				}else if ((connectedDevice != null)&& (connectedDevice.getName().equals(device.getName()))) {
					// The tapped device matches the connected one by name, so the user is asked
					// whether to disconnect.
					Dialogs.askYesNo(getActivity(), getString(
							R.string.disconnect_prompt,connectedDevice.getName()),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// Yes button clicked
										Logger.info("Manual disconnect has been selected");
										// The pairing is removed through the hosting activity,
										// which must be a SmartCredentialAppMainActivity for the
										// cast to succeed.
										dialog.dismiss();
										((SmartCredentialAppMainActivity)getActivity()).removePairedDevice(connectedDevice.getAddress());
										// If the disconnected device is the stored auto-connect
										// target, auto connect is stopped and disabled for this
										// session, and an alert tells the user.
										if(getBluetoothManager().isAutoConnectEnabled() 
												&& ( getSettingsManager().getAutoConnectDeviceName() != null)
												&& ((getSettingsManager().getAutoConnectDeviceName()).equals(connectedDevice.getName()))
												&& (getSettingsManager().isAutoConnectEnabled())){
											Dialogs.displayAlert(getActivity(), getString(R.string.alert_auto_connect_disabled));
											getBluetoothManager().setAutoConnectDisabledForSession(true);
											getBluetoothManager().stopAutoConnect();
										}
										// The loading dialog stays up for 3000 ms, but the redraw
										// below runs at once without waiting for the timer.
										disconnect(3000);
										softwareSmartCredentialScreen();

									} else {
										// Any other button clicked
										Logger.info("Manual connect has been cancelled");
										dialog.cancel();
									}

								}
							});

				}
				else if ((boundedDevice != null)  && (boundedDevice.getName() != null && boundedDevice.getName().equals(device.getName()))) {
					//disconnect if already connected
					disconnect(10000);
					// The 10000 ms passed to disconnect only sets how long the loading dialog
					// stays open. connectToDevice runs immediately after disconnectDevice returns.
					getBluetoothManager().connectToDevice(getActivity(),
							device, false);
				}
				else {
					
					// Any other device is connected directly, without disconnecting first.
					getBluetoothManager().connectToDevice(getActivity(),
							device, false);
					 
				}

			}

		});

	}
	
	
	/*
	 * This method disconnect the bluetooth device and clear the sessionpins.
	 */
	private void disconnect(int time) {
		// Disconnects, clears the session PINs of the current credential, then shows a loading
		// dialog that a CountDownTimer closes after time milliseconds. The method returns at once.
		getBluetoothManager().disconnectDevice();
		Logger.info("Disconnecting the device and clearing the Session Pins");

        getSmartCredentialManager()
                .getCurrentSmartCredential()
                .clearSessionPins();
        
        final
        ProgressDialog progressDialog = ProgressDialog.show(
				getContext(), "", getString(R.string.loading), true);
        progressDialog.show();
        // onTick fires every 1000 ms and does nothing; only onFinish matters. With time 3000 the
        // dialog closes about three seconds after it opens.
        CountDownTimer timer = new CountDownTimer(time, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			
			}
			
			@Override
			public void onFinish() {
				progressDialog.dismiss();
				
			}
		}.start();
		
	}

	/**
	 * Returns the list built by the last redraw that had stored devices, or null if no such redraw
	 * has happened yet.
	 */
	public ListView getPairedDeviceList() {
		return pairedDeviceList;
	}

	/**
	 * Builds a wrap-content TextView with the given text and id, standardPaddingSize margins at
	 * the sides and bottom, and the header or body style.
	 */
	private TextView createText(final int stringId, boolean header,
			final int id) {
		TextView text = new TextView(activity);
		text.setId(id);
		text.setText(stringId);
		LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.setMargins(standardPaddingSize, 0, standardPaddingSize,
				standardPaddingSize);
		text.setLayoutParams(layout);
		text.setTextAppearance(activity, header ? R.style.HeaderStyle
				: R.style.TextStyle);
		return text;
	}


	/**
	 * Same layout rules as createText, but the result is a Button.
	 */
	private TextView createButton(final int stringId, final boolean header,
			final int id) {
		Button button = new Button(this.getActivity());
		button.setId(id);
		button.setText(stringId);
		LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.setMargins(standardPaddingSize, 0, standardPaddingSize,
				standardPaddingSize);
		button.setLayoutParams(layout);
		button.setTextAppearance(this.getActivity(), header ? R.style.HeaderStyle
				: R.style.TextStyle);
		return button;
	}

	/**
	 * create an identity selector and keep it as the current one.
	 */
	private Spinner newIdentitySelector() {
		// The third argument is true only while no device is connected. onResume also calls this
		// method, and that spinner is stored in choiceField but never added to the container.
		boolean activeIdentity = getBluetoothManager().getConnectedDevice() == null;
		choiceField = IdentitySelectors.getSpinner(activity,
				IDENTITY_SELECTOR_ID, activeIdentity, true, this.getActivity());
		return choiceField;
	}

	/**
	 * Helper method to build a list which can be used with a SimpleAdapter.
	 * This is made up of maps, keyed with identifiers, and values.
	 */
	private List<Map<String, Object>> buildListForSimpleAdapter(
			List<NamedBluetoothDevice> devices) {
		int icon;
		// Each row map holds LABEL, ICON and DEVICE.
		List<Map<String, Object>> list = new CopyOnWriteArrayList<Map<String, Object>>();

		for (NamedBluetoothDevice device : devices) {
			// A row is marked connected when its name equals the connected device's name, so two
			// stored devices with that name both get the connected icon. Each row also sets the
			// add-device button's visibility, so the last row decides it.
			NamedBluetoothDevice connectedDevice = getBluetoothManager().getConnectedDevice();
			if ((connectedDevice != null)
					&& (connectedDevice.getName().equals(device.getName()))) {
				Logger.info("Connected device: {}", connectedDevice);
				icon = R.drawable.connected;
				addBluetoothLEDevice.setVisibility(View.GONE);
			} else {
				addBluetoothLEDevice.setVisibility(View.VISIBLE);
				icon = R.drawable.unconnected;
			}

			Map<String, Object> entry = new HashMap<String, Object>();
			// LABEL holds the display name, which may be shortened, while DEVICE keeps the full
			// device object.
			entry.put(LABEL, formatName(device.getName()));
			entry.put(ICON, icon);
			entry.put(DEVICE, device);
			list.add(entry);
		}
		return list;
	}

	/**
	 * Modify the name based on whether the device is large enough to display
	 * any given characters without truncation (etc.)
	 */
	private String formatName(String name) {
		WindowManager wm = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);

		// Names are shortened only in rotations 0 and 180 on non-tablets, and only when they have
		// 22 or more characters. A 30-character name becomes its first 22 characters plus "...",
		// for 25 in total; an exactly 22-character name also becomes 25.
		int surfaceRotation = wm.getDefaultDisplay().getRotation();

		if ((surfaceRotation != Surface.ROTATION_90)
				&& (surfaceRotation != Surface.ROTATION_270)
				&& !isTablet() && (name.length() >= 22)) {
			name = name.substring(0, 22) + "...";
		}

		return name;
	}

	private boolean isTablet() {
		// Screen size classes LARGE and above count as tablets; the mask keeps only the size bits
		// of screenLayout.
		boolean isTablet = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		return isTablet;
	}

	/**
	 * The add and new-challenge items are always hidden on this tab. The Bluetooth pairings item
	 * is shown only when Bluetooth is available, and the menu must contain all three ids.
	 */
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem addItem = menu.findItem(R.id.add_item);
		addItem.setEnabled(false);
		addItem.setVisible(false);

		MenuItem newChallengeItem = menu.findItem(R.id.new_challenge_item);
		newChallengeItem.setEnabled(false);
		newChallengeItem.setVisible(false);

		MenuItem bluetoothPairingsItem = menu.findItem(R.id.bluetooth_pairings_item);
		if (getBluetoothManager().isBluetoothAvailable()) {
			bluetoothPairingsItem.setEnabled(true);
			bluetoothPairingsItem.setVisible(true);
		} else {
			bluetoothPairingsItem.setEnabled(false);
			bluetoothPairingsItem.setVisible(false);
		}
		getActivity().getActionBar();
		super.onPrepareOptionsMenu(menu);

	}
	
	/**
	 * Public entry point that runs the same full redraw used internally.
	 */
	public void rebuildScreen() {
		softwareSmartCredentialScreen();
	}

	
	/**
	 * Dismiss the add device progress dialog and refresh the identity
	 * selector when this fragment is resumed.
	 */
	@Override
	public void onResume() {

		// Closes the loading dialog that the add-device tap opened before starting
		// AddBluetoothDevice, once this fragment resumes.
		super.onResume();
		if (addDeviceProgressDialog != null
				&& addDeviceProgressDialog.isShowing()) {
			addDeviceProgressDialog.dismiss();
		}
		newIdentitySelector();
	}


	
	private void displayAddBLEOption() {
		// While auto connect is enabled, the scan is refused with an alert. Otherwise a loading
		// dialog blocks input and AddBluetoothDevice starts with request code 10001.
		addBluetoothLEDevice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(getBluetoothManager().isAutoConnectEnabled())) {
					addDeviceProgressDialog = ProgressDialog.show(
							getActivity(), "", getString(R.string.loading),
							true);
	
					Intent scanDeviceIntent = new Intent(getActivity(),
							AddBluetoothDevice.class);
					startActivityForResult(scanDeviceIntent,
							10001);
				} else {
                        Dialogs.displayAlert(getActivity(), getString(R.string.alert_auto_connect_enabled));
				}
			}
		});

		fragmentContainer.addView(addBluetoothLEDevice);

	}
	
	private void displayOpenDeviceSettings() {
		openDeviceOsSettings.setOnClickListener(view -> {
			// Opens this app's details page in the system settings, where a permanently refused
			// permission can be granted. The focus listener redraws when the user returns.
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
		});

		fragmentContainer.addView(openDeviceOsSettings);

	}
	
	private void displayAllowBluetoothPermission() {
		// Shown only after a denial without never-ask-again, so a new system request can still
		// appear.
		allowBluetoothPermission.setOnClickListener(view -> getBluetoothPermissionHandler().requestPermission());

		fragmentContainer.addView(allowBluetoothPermission);

	}
	
	/**
	 * Expose the button for login into Windows machine based on the
	 * challenge/response is processed or not.
	 */
	public void setupLoginButton(){
		// Login needs a connected device and at least one PIN attempt left. The main activity then
		// answers the challenge and the button is hidden. At zero attempts a PIN-blocked alert is
		// shown and logged on dismiss, and with no connection the auto-connect alert text is
		// shown.
		loginToWindowsMachine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getBluetoothManager().getConnectedDevice() != null) {
	            SmartCredential smartcredential = getSmartCredentialManager().getCurrentSmartCredential();
					int remainingNoofAttempt = smartcredential.getPinAttemptsRemaining(getActivity());
					if ( remainingNoofAttempt  > 0) {
						((SmartCredentialAppMainActivity) getActivity()).respondToWindowsMachine();
						loginToWindowsMachine.setVisibility(View.INVISIBLE);
					} else {
						Dialogs.displayAlert(getActivity(), getString(R.string.pin_blocked_error,getSmartCredentialManager().getCurrentSmartCredential().getName()),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Logger.info(getString(R.string.pin_blocked_error,getSmartCredentialManager().getCurrentSmartCredential().getName()));
									}
								});
					}
                } else {
                    Dialogs.displayAlert(getActivity(), getString(R.string.alert_auto_connect_enabled));
                }

            }
        });
		fragmentContainer.addView(loginToWindowsMachine);

        // Initial visibility follows the manager's rejected-login flag. INVISIBLE still reserves
        // the button's space in the container.
        if(getSmartCredentialManager().isLoginRejected()) {
        	  loginToWindowsMachine.setVisibility(View.VISIBLE);
        } else {	
          loginToWindowsMachine.setVisibility(View.INVISIBLE);
        }        

	}
	

	/**
	 * Expose the button for login into Windows machine based on the
	 * challenge/response is processed or not. 
	 */
	public void displayLoginButton(boolean reject) {
		// The button is null until onCreateView runs, so earlier calls do nothing.
		if (loginToWindowsMachine != null) {
			if (reject) {

				loginToWindowsMachine.setVisibility(View.VISIBLE);

			} else {
				loginToWindowsMachine.setVisibility(View.INVISIBLE);

			}
		}
	}
	
	
	/**
	 * Process user action based on Permission Request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
		// Only request code 1 is handled. permissions[0] selects the handler, so a combined
		// request, which lists Bluetooth first, is recorded under the Bluetooth handler. Denial is
		// judged by grantResults[0] alone.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
				// An empty result array means the request was interrupted. Nothing is recorded,
				// but the screen is still redrawn below.
				if (grantResults.length == 0) {
					Logger.info("Wonky permissions check callback");
				} else {
					PermissionsHandler permissionHandler = Manifest.permission.POST_NOTIFICATIONS.equals(permissions[0]) ? getNotificationPermissionHandler() : getBluetoothPermissionHandler();
					if (grantResults[0] != PackageManager.PERMISSION_GRANTED)  {
						Logger.info("Permission Denied");
						permissionHandler.setWasPermissionDenied(true);

						// Set when any denied permission no longer shows a rationale
						boolean neverAskAgainChecked = false;

						// Never-ask-again is flagged as soon as any denied permission no longer
						// shows a rationale, even if the others still do.
						for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
							if (grantResults[i] != PackageManager.PERMISSION_GRANTED
									&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
								neverAskAgainChecked = true;
								break;
							}
						}

						permissionHandler.setWasPermissionNeverAskAgainChecked(neverAskAgainChecked);

					} else {
						// A grant clears both flags. Services start only when the first permission
						// is not POST_NOTIFICATIONS, so a notification-only grant does not start
						// them.
						permissionHandler.setWasPermissionDenied(false);
						permissionHandler.setWasPermissionNeverAskAgainChecked(false);
						if (!Manifest.permission.POST_NOTIFICATIONS.equals(permissions[0])) {
							getBluetoothManager().startServices(activity);
						}
					}
				}
				break;
			default:
				Logger.info("Unexpected request code: {}", requestCode);
		}
		// Redraws after every callback, including unexpected codes and empty results.
		softwareSmartCredentialScreen();

	}
	
	
	/**
	 * Builds full-width, centred text that acts as a button. topMargin adds space above it, such
	 * as the 60 and 40 used in onCreateView.
	 */
	private TextView createTextButton(int stringId, boolean header, int id,
			int topMargin) {
		TextView text = new TextView(this.getActivity());
		text.setId(id);
		text.setText(stringId);
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.setMargins(standardPaddingSize, topMargin, standardPaddingSize,
				standardPaddingSize);
		text.setLayoutParams(layout);
		text.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		text.setTextAppearance(this.getActivity(), header ? R.style.HeaderStyle
				: R.style.TextStyle);
		return text;
	}
	
	/**
	 * Managers come from the application singleton on every call and are not cached in this
	 * fragment.
	 */
	private SmartCredentialManager getSmartCredentialManager() {
		return SmartCredentialApp.getInstance().getSmartCredentialManager();
	}
	
	private BluetoothManager getBluetoothManager() { return SmartCredentialApp.getInstance().getBluetoothManager(); }

	private SettingsManager getSettingsManager() { return SmartCredentialApp.getInstance().getSettingsManager(); }
	
	
	/**
	 * A new handler is created on every call and wraps the Bluetooth permissions for the running
	 * API level.
	 */
	private PermissionsHandler getBluetoothPermissionHandler() {
		return new PermissionsHandler(activity, Utils.getBluetoothPermissionsToBeGrantedByApiLevel());
	}
	
	private PermissionsHandler getNotificationPermissionHandler() {
		return new PermissionsHandler(activity, new String[] {
				Manifest.permission.POST_NOTIFICATIONS
		});
	}	
	
	/**
	 * Bluetooth permissions come first and POST_NOTIFICATIONS is appended on API 33 or later.
	 * onRequestPermissionsResult depends on this order when it reads permissions[0].
	 */
	private String[] getPermissionList() {
		// Combine the arrays
		if (isNotificationPermissionNeeded()) {
			return ArrayUtils.concat(Utils.getBluetoothPermissionsToBeGrantedByApiLevel(), new String[] {
					Manifest.permission.POST_NOTIFICATIONS
			});
		} else {
			return Utils.getBluetoothPermissionsToBeGrantedByApiLevel();
		}		
	}
	
	// Request the Bluetooth and notification permissions together
	private void requestAllPermission() {
		// resetToRequestPermission is called on each handler whose permissions are part of this
		// request before the system dialog opens.
		if (isNotificationPermissionNeeded()) {
			getNotificationPermissionHandler().resetToRequestPermission();
		}
		getBluetoothPermissionHandler().resetToRequestPermission();

		ActivityCompat.requestPermissions(
				activity,
				getPermissionList(),
				1
		);
	}	

	private boolean isNotificationPermissionNeeded() {
		// POST_NOTIFICATIONS is a runtime permission from API 33, so below that level no
		// notification request is made.
		return (Build.VERSION.SDK_INT >= 33);
	}
}
