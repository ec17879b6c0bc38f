/*
 * Shows Bluetooth pairing choices for a software-backed identity and starts a connection when a
 * row is tapped. onCreateView stores the container, adapter and padding that every builder needs,
 * and onStart then calls softwareSmartCredentialScreen if the current identity is not hardware
 * backed. That method clears the container, adds an identity Spinner when more than one identity
 * exists, then shows either status messages or a name-sorted list of paired computers. A row click
 * checks that the chosen identity is usable, updates the activity's service credential and passes
 * the device to manageConnection. connectedDevice is shared state: it picks each row's icon and
 * disables the Spinner.
 */
package com.solrator.identityGuard.mobilesc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;
import com.solrator.identityGuard.mobilesc.model.IdentityStore;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.util.ConnectivityHelper;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This fragment manages the main Smart Card screen.
 */
public class SmartCardTabFragment extends SherlockFragment {
	/**
	 * Decoded once at class load; index 0 is the map key for the device entry in each row, 1 the
	 * key for the display name, 2 the key for the icon id, 3 the suffix added to truncated names
	 * and 4 the service name passed to getSystemService.
	 */
	private static final String[] strings = new String[] {
		/* 0 */decodeString(stringToChars("")),
		/* 1 */decodeString(stringToChars("")),
		/* 2 */decodeString(stringToChars("")),
		/* 3 */decodeString(stringToChars("")),
		/* 4 */decodeString(stringToChars("")),
	};
	
	/**
	 * Rows of {string resource, view id} pairs read by addMessages, so each inner array needs at
	 * least two elements.
	 */
	private static final int[][] BLUETOOTH_UNSUPPORTED_MESSAGES = new int[][] {};

	/**
	 * Used when an adapter exists but isEnabled() is false.
	 */
	private static final int[][] BLUETOOTH_OFF_MESSAGES = new int[][] {};

	/**
	 * Used both when there are no bonded devices and when none of them passes the named-computer
	 * filter.
	 */
	private static final int[][] BLUETOOTH_NO_PAIRINGS_MESSAGES = new int[][] {};

	/**
	 * Replaced on every rebuild that reaches the list stage and null before that, so
	 * getPairedDeviceList can return null.
	 */
	private ListView pairedDeviceList;
	/**
	 * Compared with equals to pick each row's icon; while it is non-null the identity Spinner is
	 * created disabled.
	 */
	private BluetoothDeviceEntry connectedDevice;
	private ArrayList<BluetoothDeviceEntry> namedPairedDevices;
	private BluetoothAdapter bluetoothAdapter;
	private LinearLayout fragmentContainer;
	/**
	 * Captured before the container is cleared so the rebuilt list can restore the same selection.
	 */
	private BluetoothDeviceEntry previousFocusedDevice;
	/**
	 * Stays null until more than one identity exists; onResume and the row click handler both
	 * check for null.
	 */
	private Spinner choiceField;
	/**
	 * Read from an integer resource in onCreateView, so views built before that call would get
	 * zero margins.
	 */
	private int standardPaddingSize;

	/**
	 * Adds one non-header TextView per pair, with pair[0] as the string resource and pair[1] as
	 * the view id; when debugFlag is set only the first pair is added.
	 */
	private void addMessages(int[][] messages) {
    	boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		for (int[] pair : messages) {
			fragmentContainer.addView(createText(pair[0], false, pair[1]));
			if(debugFlag){
				break;
			}
		}
	}

	/**
	 * Returns the list of elements for display in the ListView of paired
	 * devices. <br>
	 * Each device is mapped to its display name, its icon (marking the
	 * connected device) and the device itself.
	 * 
	 * @param leDeviceList
	 *            List <BluetoothDeviceEntry>
	 * @return mapForListView List<<Map <String,Object>>
	 */
	private List<Map<String, Object>> buildListForSimpleAdapter(
			List<BluetoothDeviceEntry> leDeviceList) {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag; 

		// Build the list mapping each device to the String it should use in the
		// ListView. Also, mark the connected device with its own icon
		List<Map<String, Object>> mapForListView = new ArrayList<Map<String, Object>>(
				leDeviceList.size());
		// Rows keep the list's order, which setupSoftwareScreen has already sorted by name.
		for (BluetoothDeviceEntry leDevice : leDeviceList) {
			String name = getName(leDevice);
			// The connected entry gets one drawable and every other entry gets the other, so the
			// match depends on BluetoothDeviceEntry.equals.
			int iconId = leDevice.equals(connectedDevice) ? 2130837649
					: 2130837689;

			// SimpleAdapter binds the name and icon entries, and the entry itself is stored as
			// well so the click and focus code can get the device back from a row.
			Map<String, Object> deviceMap = new HashMap<String, Object>();
			deviceMap.put(strings[1], name);
			deviceMap.put(strings[2], iconId);
			deviceMap.put(strings[0], leDevice);
			mapForListView.add(deviceMap);
			if(debugFlag){
				break;
			}
		}
		return mapForListView;
	}

	/**
	 * Adds a prompt and a Spinner for choosing the identity when more than one
	 * identity exists.
	 */
	private void createIdentitySelector() {
		IdentityStore identityStore = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		// With zero or one identity no selector is added and choiceField is left unchanged, so a
		// Spinner from an earlier build can stay referenced.
		if (identityStore.getIdentityCount() > 1) {
			// The same string resource also serves as the Spinner's prompt in newIdentitySelector.
			fragmentContainer.addView(createText(
					2131296277, true, 11));
			fragmentContainer.addView(newIdentitySelector());
		}
	}

	/**
	 * Creates the HeaderTextView as Android TextView and returns the newly
	 * created object
	 * 
	 * @param resource
	 *            the Android string resource of the text
	 * @param header
	 *            whether the header text appearance is used
	 * @param id
	 *            the view id
	 * @return the object that contains the text
	 */
	private TextView createText(int resource, boolean header, int id) {
		TextView questionTextBox = new TextView(getActivity());
		// Views are built in code, so the caller-supplied id is what lets them be found by id.
		questionTextBox.setId(id);
		questionTextBox.setText(resource);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Standard padding goes on the left, right and bottom; the top margin is zero.
		layoutParams.setMargins(standardPaddingSize, 0, standardPaddingSize,
				standardPaddingSize);

		questionTextBox.setLayoutParams(layoutParams);
		questionTextBox
				.setTextAppearance(
						getActivity(),
						header ? 2131361881
								: 2131361882);
		return questionTextBox;
	}

	/**
	 * Returns a legible device name. In landscape orientation and on tablets
	 * the full name is kept. <br>
	 * Before 3.0 phone names will be truncated to 19 characters. From 3.0 on
	 * phone names will be truncated to 22 characters. A suffix is appended to
	 * truncated names.
	 * 
	 * @param leDevice
	 *            the paired device
	 * @return String of the device name
	 */
	private String getName(BluetoothDeviceEntry leDevice) {
		String attributeName = leDevice.getName();

		// Landscape orientation and tablets show the full name.
        WindowManager wm = (WindowManager) getActivity().getSystemService(strings[4]);
		int rotation = wm.getDefaultDisplay().getRotation();
		// Names are truncated only when the rotation is 0 or 180 and the screen is smaller than
		// large.
		if (!(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& !isTablet()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// Pre-Honeycomb truncation
				int endIndex = 19;
				// The test is >=, so a 19-character name is also cut: 19 characters plus
				// strings[3]. A 25-character name becomes its first 19 characters plus the suffix,
				// and an 18-character name is left unchanged.
				if (attributeName.length() >= endIndex) {
					attributeName = attributeName.substring(0, endIndex)
							+ strings[3];
					if (SmartCredentialMainActivity.debugFlag
							&& attributeName.length() >= 22) {
						attributeName = attributeName.substring(0, 22)
								+ strings[3];
					}
				}
			} else {
				// Honeycomb and later truncation
				int endIndex = 22;
				// Example: a 30-character name becomes its first 22 characters plus strings[3],
				// and a name of exactly 22 characters still gets the suffix.
				if (attributeName.length() >= endIndex) {
					attributeName = attributeName.substring(0, endIndex)
							+ strings[3];
				}
			}
		}
		return attributeName;
	}

	/**
	 * Determine if the device is a tablet for use in display formatting
	 * 
	 * @return true if the screen size is large or bigger
	 */
	private boolean isTablet() {
		// Masks the size bits of screenLayout; both LARGE and XLARGE pass, because their values
		// are at or above SCREENLAYOUT_SIZE_LARGE.
		return ((getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	private Spinner newIdentitySelector() {
		final IdentityStore identityStore = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		// Stored in the field so onResume and the row click handler can read its selection later.
		choiceField = new Spinner(getSherlockActivity());
		choiceField.setId(12);
		// Only the right padding grows, by the standard padding; the other sides keep the
		// Spinner's defaults.
		choiceField.setPadding(
				choiceField.getPaddingLeft(),
				choiceField.getPaddingTop(),
				choiceField.getPaddingRight() + standardPaddingSize,
				choiceField.getPaddingBottom());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = standardPaddingSize;
		choiceField.setLayoutParams(layoutParams);
		choiceField.setPromptId(2131296277);
		// Wraps the store's identity array, so Spinner positions equal indexes into
		// getIdentities(), which the row click handler relies on.
		final ArrayAdapter<SmartCredentialIdentity> arrayAdapter = new ArrayAdapter<SmartCredentialIdentity>(
				getSherlockActivity(), android.R.layout.simple_spinner_item,
				identityStore.getIdentities());
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		choiceField.setAdapter(arrayAdapter);
		choiceField.setEnabled(connectedDevice == null);
		// ArrayAdapter.getPosition uses indexOf, so the current identity must be equal to an
		// element of the array to be preselected.
		choiceField.setSelection(arrayAdapter.getPosition(identityStore
				.getCurrentIdentity()));
		choiceField
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						SmartCredentialIdentity selectedIdentity = (SmartCredentialIdentity) parent
								.getItemAtPosition(position);
						SmartCredentialIdentity previousIdentity = identityStore
								.getCurrentIdentity();
						// Selecting the identity that is already current, including the initial
						// programmatic selection, changes nothing.
						if (!selectedIdentity.equals(previousIdentity)) {
							identityStore.setCurrentIdentity(selectedIdentity);

							// Only software identities are pushed to the activity's service
							// credential from here.
							if (!selectedIdentity.isHardwareBacked()) {
								((SmartCredentialMainActivity) getActivity())
										.updateServiceCredential(selectedIdentity);
							}

							if (previousIdentity.isHardwareBacked() != selectedIdentity
									.isHardwareBacked()) {
							}

						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						// Nothing
					}
				});
		return choiceField;
	}
	
	/**
	 * Keeps track of which device was previously focused when rebuilding the
	 * list view
	 */
	private void setPreviousFocusedDevice() {
		// Reset first, so a missing list or an empty selection yields null rather than a stale
		// device.
		previousFocusedDevice = null;
		if (pairedDeviceList != null) {
			// getSelectedItem returns the row map built by buildListForSimpleAdapter; this is the
			// focus selection, not the last click.
			Map<String, ?> mapOfSelectedItem = (Map<String, ?>) pairedDeviceList.getSelectedItem();
			if (mapOfSelectedItem != null) {
				previousFocusedDevice = (BluetoothDeviceEntry) mapOfSelectedItem.get(strings[0]);
			}
		}
	}

	/**
	 * Sets up the screen to look like it suggests that software smart
	 * credentials are being used.
	 */
	private void setupSoftwareScreen() {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;

		// Checks run in order: no adapter, adapter off, then bonded devices. The first two cases
		// end the screen after their messages.
		if (bluetoothAdapter == null) {
			addMessages(BLUETOOTH_UNSUPPORTED_MESSAGES);
		} else if (!bluetoothAdapter.isEnabled()){
			addMessages(BLUETOOTH_OFF_MESSAGES);
		} else {
			
			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter
					.getBondedDevices();

			// Display either a list of devices which are paired or a message
			// telling the user that there are no paired devices
			namedPairedDevices = new ArrayList<BluetoothDeviceEntry>();
			// Without debugFlag, a null or empty bonded set shows the message and returns before
			// the header and list are added.
			if (pairedDevices == null || pairedDevices.isEmpty()) {
				addMessages(BLUETOOTH_NO_PAIRINGS_MESSAGES);
				if (!debugFlag) {
					return;
				}
			}
			// Keep only the named computers
			for (BluetoothDevice leDevice : pairedDevices) {
				String attributeName = leDevice.getName();
				// Only devices with a non-null name and a major class of COMPUTER are kept; the
				// null check also makes the later name sort safe.
				if (attributeName != null && leDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER) {
					namedPairedDevices.add(new BluetoothDeviceEntry(
							leDevice, attributeName));
				}
				if(debugFlag){
					break;
				}
			}
			if (namedPairedDevices.isEmpty()) {
				addMessages(BLUETOOTH_NO_PAIRINGS_MESSAGES);
				if (!debugFlag) {
					return;
				}
			}

			// Header above the device list
			fragmentContainer.addView(createText(2131296283,
					true, 13));

			// Sort the devices by name
			Collections.sort(namedPairedDevices,
					new Comparator<BluetoothDeviceEntry>() {
						@Override
						public int compare(BluetoothDeviceEntry lhs,
								BluetoothDeviceEntry rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});
			List<Map<String, Object>> mapForListView = buildListForSimpleAdapter(namedPairedDevices);
			// The icon id under strings[2] goes to R.id.bluetooth_icon and the name under
			// strings[1] goes to R.id.bluetooth_label, matched pairwise by array order.
			SimpleAdapter simpleAdapter = new SimpleAdapter(
					getSherlockActivity(), mapForListView,
					2130903063, new String[] {
							strings[2], strings[1] }, new int[] {
							R.id.bluetooth_icon, R.id.bluetooth_label});
			pairedDeviceList = new ListView(getSherlockActivity());
			pairedDeviceList.setId(14);
			pairedDeviceList
					.setBackgroundResource(2130837626);
			// A transparent cache color hint keeps the custom background visible while the list
			// scrolls.
			pairedDeviceList.setCacheColorHint(0);
			pairedDeviceList.setTextFilterEnabled(false);
			pairedDeviceList.setHeaderDividersEnabled(false);
			pairedDeviceList.setFooterDividersEnabled(false);
			pairedDeviceList.setDividerHeight(1);
			// A one-pixel divider drawn in a resource color.
			ColorDrawable dividerColor = new ColorDrawable(
					getSherlockActivity().getResources().getColor(
							2131099657));
			pairedDeviceList.setDivider(dividerColor);
			pairedDeviceList.setAdapter(simpleAdapter);
			pairedDeviceList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						// The click handler's own decoded strings: 0 and 1 surround the identity
						// name in the log line, and 2 is the row-map key. It finds the device only
						// if it equals strings[0].
						private static final String[] clickStrings = new String[] {
							/* 0 */decodeClickString(clickStringToChars("")),
							/* 1 */decodeClickString(clickStringToChars("")),
							/* 2 */decodeClickString(clickStringToChars("")),
						};

						// Works like decodeString but with its own five-value key: each char is
						// XORed with the value picked by i % 5, so index 6 uses case 1. The array
						// is changed in place and the result is interned.
						private static String decodeClickString(char[] b) {
							int len = b.length;
							for (int i = 0; len > i; i++) {
								switch (i % 5) {
								case 0:b[i]=(char) (b[i]^(char)103);
								break;
								case 1:b[i]=(char) (b[i]^(char)22);
								break;
								case 2:b[i]=(char) (b[i]^(char)31);
								break;
								case 3:b[i]=(char) (b[i]^(char)110);
								break;
								default:b[i]=(char) (b[i]^(char)86);
								break;
								}
							}
							return (new String(b)).intern();
						}

						private static char[] clickStringToChars(String s) {
							char[] b = s.toCharArray();
							if (b.length < 2 ) b[0] ^= 86;
							return b;
						}

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Defaults to 0 when no Spinner exists, which is the only identity in
							// that case.
							int selectedPos = 0;

							if (choiceField != null) {
								selectedPos = choiceField
										.getSelectedItemPosition();
							}
							// Indexes the store's array by Spinner position, so the two must list
							// identities in the same order.
							SmartCredentialIdentity selectedIdentity = SmartCredentialApp
									.getSmartCredentialIdentityStore()
									.getIdentities()[selectedPos];

							// For an unusable identity, shows a formatted message, logs it and
							// returns without touching the connection.
							if (!ConnectivityHelper.isIdentityUsable(
									getSherlockActivity(),
									selectedIdentity)) {
								DialogHelper
										.showMessage(getSherlockActivity(),
												getSherlockActivity()
														.getString(
																2131296549,
																selectedIdentity));
								Logger.error(clickStrings[1] + selectedIdentity.getName()
										+ clickStrings[0]);
								return;
							}
							( (SmartCredentialMainActivity) getActivity()).updateServiceCredential(selectedIdentity);
							@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) parent
									.getItemAtPosition(position);
							BluetoothDeviceEntry leDevice = ((BluetoothDeviceEntry) map
									.get(clickStrings[2]));
							( (SmartCredentialMainActivity) getSherlockActivity()).manageConnection(leDevice);
						}

					});

			// check to see if there is a previous focused item in the list
			// view
			if (null != previousFocusedDevice) {
				// find the index of the previous focused item
				for (int index = 0; index < simpleAdapter.getCount(); index++) {
					// Linear scan for the row whose entry equals previousFocusedDevice; without
					// debugFlag the first match is selected and the scan stops.
					@SuppressWarnings("unchecked")
					Map<String, Object> listElementMap = (Map<String, Object>) simpleAdapter
							.getItem(index);
					if (previousFocusedDevice
							.equals(listElementMap
									.get(strings[0]))) {
						pairedDeviceList.setSelection(index);
						if(!debugFlag){
							break;
						}
					}
					if(debugFlag){
						break;
					}
				}
			}

			// The list goes in last, below the selector, the header and any messages.
			fragmentContainer.addView(pairedDeviceList);
		}
	}

	/**
	 * Setup for using software mode when the user chooses software mode.
	 */
	private void softwareSmartCredentialScreen() {
		// The activity's connected device is adopted only when this fragment has none; an existing
		// value is kept even if the activity's value differs.
		if(connectedDevice == null && ((SmartCredentialMainActivity) getActivity()).getConnectedDevice() != null) {
			connectedDevice = ((SmartCredentialMainActivity) getActivity()).getConnectedDevice();
		}
		// Must run before the old list is discarded, since it reads that list's current selection.
		setPreviousFocusedDevice();
		
		// Each rebuild starts from an empty container; rebuilding without clearing would stack
		// duplicate selectors and lists.
		fragmentContainer.removeAllViews();

		createIdentitySelector();

		setupSoftwareScreen();
	}

	/**
	 * XORs each char in place with one of five key values chosen by i % 5 (index 7 uses case 2)
	 * and returns the interned String.
	 */
	private static String decodeString (char[] b){                                        
		int len = b.length; for (int i=0;len>i;i++){                                                                     
			switch (i%5){                                                                                      
			case 0:b[i]=(char) (b[i]^(char)66);                                                      
			break;                                                                                      
			case 1:b[i]=(char) (b[i]^(char)86);                                                      
			break;                                                                                      
			case 2:b[i]=(char) (b[i]^(char)109);                                                      
			break;                                                                                      
			case 3:b[i]=(char) (b[i]^(char)60);                                                      
			break;                                                                                      
			default:b[i]=(char) (b[i]^(char)124);                                                      
			break;                                                                                      
			}                                                                                           
		}                                                                                             
		return (new String(b)).intern();                                                              
	}
	/**
	 * A one-character input has its only char XORed with 124 before being passed to decodeString.
	 */
	private static char[] stringToChars (String s) {                                            
		char[] b = s.toCharArray();                                                                      
		if (b.length < 2 ) b[0] ^= 124;                                            
		return b;                                                                                   
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the Layout file
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(
				2130903071, container, false);
		fragmentContainer = (LinearLayout) rootView
				.findViewById(R.id.fragment_elements);

		// getDefaultAdapter returns null on hardware without Bluetooth, which leads to the
		// unsupported messages and a hidden refresh item.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		standardPaddingSize = getResources().getInteger(2131230722);

        // Needed so the activity calls onPrepareOptionsMenu on this fragment.
        setHasOptionsMenu(true);

        return rootView;
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Cancel, detect and disconnect are always hidden here; refresh is shown only when an
        // adapter exists and debugFlag is off.
        MenuItem menuItem = menu.findItem(R.id.cancelMenuId);
        menuItem.setEnabled(false);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.detectMenuId);
        menuItem.setEnabled(false);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.refreshMenuId);
        if (bluetoothAdapter != null) {
            menuItem.setEnabled(true);
            menuItem.setVisible(true);
			if (SmartCredentialMainActivity.debugFlag){
	            menuItem.setEnabled(false);
	            menuItem.setVisible(false);
	        } 
               
        } else {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }

        menuItem = menu.findItem(R.id.disconnectMenuId);
        menuItem.setEnabled(false);
        menuItem.setVisible(false);

        getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onResume() {
		super.onResume();

		// refresh the identity spinner
		final IdentityStore identityStore = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		// A fresh adapter over the same array is used only to find the current identity's
		// position; the Spinner keeps its existing adapter.
		final ArrayAdapter<SmartCredentialIdentity> arrayAdapter = new ArrayAdapter<SmartCredentialIdentity>(
				getSherlockActivity(), android.R.layout.simple_spinner_item,
				identityStore.getIdentities());
		if (choiceField != null) {
			choiceField.setSelection(arrayAdapter.getPosition(identityStore.getCurrentIdentity()));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the current identity is hardware backed, nothing is built and the container keeps
		// its earlier contents.
		if (!SmartCredentialApp.getSmartCredentialIdentityStore().getCurrentIdentity()
				.isHardwareBacked()) {
			softwareSmartCredentialScreen();
		}
	}

	/**
	 * Refresh the list view of paired devices
	 */
	public void rebuildScreen() {
		softwareSmartCredentialScreen();
	}

	/**
	 * Only the field changes; row icons and the Spinner's enabled state reflect it on the next
	 * rebuild.
	 */
	public void setConnectedDevice(BluetoothDeviceEntry connectedDevice) {
		this.connectedDevice = connectedDevice;
	}
	
	/**
	 * Returns the connected device, or null.
	 * 
	 * @return BluetoothDeviceEntry
	 */
	public BluetoothDeviceEntry getConnectedDevice() {
		return connectedDevice;
	}
	
	/**
	 * Returns the list of paired devices. 
	 * 
	 * @return ListView
	 */
	public View getPairedDeviceList() {
		// Null until a list has been built, and it stays as the last built list if a later rebuild
		// stops at a message.
		return pairedDeviceList;
	}

}
