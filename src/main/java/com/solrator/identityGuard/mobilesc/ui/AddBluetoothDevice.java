/*
 * Lets the user scan for nearby Bluetooth peripherals, pick one and connect to it through the
 * app-wide BluetoothManager. On resume the screen checks that Bluetooth is present and on, clears
 * the list, and starts a scan unless a device is connected or a scan is running. Scan results
 * arrive as broadcasts to BLEScanReceiver, which feeds the adapter; any other broadcast detail
 * ends the scan. Tapping a row stops the scan, makes this activity the connection callback target
 * and connects, and the outcome comes back as an intent handled by parseIncomingIntent. The
 * mScanning flag decides whether a scan may start and which menu items show.
 */
package com.solrator.identityGuard.mobilesc.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothCallbackStatus;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.ui.components.ActionBarConfig;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import java.util.ArrayList;
import java.util.List;

import org.tinylog.Logger;

public class AddBluetoothDevice extends AppCompatActivity
{
    private ListView bleDevicesList;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private TextView listViewTitle;
    /**
     * True from startScanning until stopScanning; stops getComputers from starting a second scan
     * and selects the menu state in onPrepareOptionsMenu.
     */
    private boolean mScanning;

    /**
     * One receiver instance is registered for each scan and unregistered when it stops, so both
     * calls must get this same object.
     */
    private BLEScanReceiver scanBr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_bluetooth_ledevice);
        ActionBarConfig.setupActionBarWithTitleAndIcon(getSupportActionBar(), " "+getString(R.string.add_bluetooth_le_device_title),true);

        emptyView = findViewById(R.id.empty);
        bleDevicesList = findViewById(R.id.scan_ble_devices_list);
        progressBar = findViewById(R.id.scanProgressBar);
        listViewTitle = findViewById(R.id.device_list_id);

        mLeDeviceListAdapter = new LeDeviceListAdapter();
        bleDevicesList.setAdapter(mLeDeviceListAdapter);
        bleDevicesList.setOnItemClickListener(new DeviceClickListener());

        // Created here, not in startScanning, so stopScanning always has a receiver to pass, even
        // when onPause runs and no scan was ever started.
        scanBr = new BLEScanReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, because onPause stops the scan and returning must start it again.
        setupSoftwareScreen();
    }

    /**
     * Chooses one of three states: no Bluetooth hardware, Bluetooth switched off, or ready, which
     * rebuilds the list and may start a scan. invalidateOptionsMenu makes onPrepareOptionsMenu
     * re-evaluate the menu for the new state.
     */
    private void setupSoftwareScreen() {
        invalidateOptionsMenu();

        if (!getBluetoothManager().isBluetoothAvailable()) {
            emptyView.setText(R.string.bluetooth_unsupported);
            emptyView.setVisibility(View.VISIBLE);
        } else if (!getBluetoothManager().isBluetoothEnabled()) {
            emptyView.setText(R.string.bluetooth_off);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            getComputers();
        }
    }

    /**
     * Clears the list and notifies the ListView so old rows vanish before new results arrive. A
     * scan starts only when no device is connected and none is running, so a rescan while
     * connected just empties the list.
     */
    private void getComputers() {
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();

        if (getBluetoothManager().getConnectedDevice() == null && !mScanning){
            startScanning();
        }

        // getIntent still returns the launching intent, since setIntent is not called in
        // onNewIntent, so a callback intent that launched this screen is handled again on each
        // resume or rescan.
        Intent intent = getIntent();
        parseIncomingIntent(intent);
    }

    private boolean isBluetoothAvailable() {
        return getBluetoothManager().isBluetoothAvailable() && getBluetoothManager().isBluetoothEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scan broadcasts from reaching a paused screen; onResume restarts the scan.
        stopScanning();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIncomingIntent(intent);
    }

    /**
     * Home goes through the overridden finish and so returns to the main activity; scan reruns the
     * full list rebuild. Every item, known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {

            finish();

        } else if (itemId == R.id.bluetooth_pairings_item) {
            getBluetoothManager().pairDevices(AddBluetoothDevice.this);

        } else if (itemId == R.id.scan) {
            getComputers();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_ble_devices_menu, menu);
        return true;
    }

    /**
     * Bluetooth unusable shows only pairings, idle shows scan and pairings, and a running scan
     * hides both so neither can be chosen mid-scan.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (!isBluetoothAvailable()) {
            menu.findItem(R.id.scan).setVisible(false);
            menu.findItem(R.id.bluetooth_pairings_item).setVisible(true);
        } else if (!mScanning) {
            menu.findItem(R.id.scan).setVisible(true);
            menu.findItem(R.id.bluetooth_pairings_item).setVisible(true);
        } else {
            menu.findItem(R.id.scan).setVisible(false);
            menu.findItem(R.id.bluetooth_pairings_item).setVisible(false);
        }

        return true;
    }

    /**
     * The receiver is registered before the manager's search starts so broadcasts for the first
     * peripherals found are received. mScanning is set before invalidateOptionsMenu so the menu
     * switches to its scanning state.
     */
    private void startScanning() {
        Logger.info("Scanning started");
        mScanning = true;

        getBluetoothManager().registerBroadcastReceiver(scanBr, "com.solrator.ble.peripheral");
        progressBar.setVisibility(View.VISIBLE);
        getBluetoothManager().getComputers();
        invalidateOptionsMenu();
    }

    /**
     * Resets scan state whether or not a scan was running: hides the spinner, unregisters the
     * receiver, stops the search and refreshes the menu. Called from onPause, from a row tap, and
     * when the service reports a non-scan detail.
     */
    private void stopScanning() {
        Logger.info("Scanning stopped");
        if (mScanning) {
            mScanning = false;
        }
        progressBar.setVisibility(View.GONE);
        getBluetoothManager().unregisterBroadcastReceiver(scanBr);
        getBluetoothManager().stopSearch();
        invalidateOptionsMenu();

    }

    /**
     * Adds paired devices through addDevice, so the same duplicate and stored-device filters
     * apply, then shows the list or the empty message. A null list leaves the screen unchanged.
     */
    private void getPairedDevices() {
        List<NamedBluetoothDevice> pairedDevices = getBluetoothManager().getPairedDevices();

        if (pairedDevices != null) {
            for (NamedBluetoothDevice device : pairedDevices) {
                mLeDeviceListAdapter.addDevice(device);
                mLeDeviceListAdapter.notifyDataSetChanged();
            }

            refreshSoftwareScreen();
        }
    }
    
    /**
     * Zero rows hides the list and title and shows the no-devices message; one or more rows does
     * the reverse. It runs after every scan broadcast.
     */
    private void refreshSoftwareScreen() {
        if (mLeDeviceListAdapter.getCount() > 0) {
            onComputersFound();
        }
        else {
            onComputersNotFound();
        }
    }

    private void onComputersNotFound(){
        listViewTitle.setVisibility(View.GONE);
        bleDevicesList.setVisibility(View.GONE);
        emptyView.setText(R.string.no_devices_found);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void onComputersFound(){
        listViewTitle.setVisibility(View.VISIBLE);
        bleDevicesList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Acts only on BLUETOOTH_CALLBACK intents that carry a status; a null intent or any other
     * intent is ignored. Success stores the device and hands off to the main activity; failures
     * show an alert and keep this screen open.
     */
    private void parseIncomingIntent(Intent intent) {
        Logger.info("parseIncomingIntent called..");
        if (intent == null) {
            return;
        }

        if (getActivityManager().isIntentType(intent, IntentTypes.BLUETOOTH_CALLBACK)) {
            BluetoothCallbackStatus status = (BluetoothCallbackStatus) getActivityManager().getIntentSerializableData(intent, IntentData.BLUETOOTH_STATUS);
            if (status != null){

                NamedBluetoothDevice temp = (NamedBluetoothDevice) getActivityManager().getIntentSerializableData(intent, IntentData.BLUETOOTH_NAMED_DEVICE);
                // APDU_PROCESS_STARTED and REFRESH_STATUS are kept out of the log; every other
                // status is logged by name.
                if (!(status.equals(BluetoothCallbackStatus.APDU_PROCESS_STARTED) || status.equals(BluetoothCallbackStatus.REFRESH_STATUS)))
                {
                    Logger.info("Bluetooth Intent Received: {}", status.name());
                }

                switch (status) {

                    case IDENTITY_NOT_USABLE:
                        Dialogs.displayAlert(AddBluetoothDevice.this, (getString(R.string.unsecured_device_use_not_allowed)));
                        break;

                    case FIPS_COMPLIANCE_CHECK_FAILURE:
                        Dialogs.displayAlert(AddBluetoothDevice.this, getString(R.string.fips_non_fips_device_error, getSmartCredentialManager().getCurrentSmartCredential()));
                        break;

                    //SUCCESS
                    case DEVICE_CONNECTION_ESTABLISHED:
                        progressBar.setVisibility(View.GONE);
                        Logger.info("Success!! Connection Established with: {}", temp.getName());

                        // The device is stored and the callback registration reset with nulls
                        // before the main activity opens.
                        getBluetoothManager().addDeviceToStore(temp);
                        getBluetoothManager().registerCallbackIntent(null, null);
                        startActivity(new Intent(AddBluetoothDevice.this, SmartCredentialAppMainActivity.class));
                        // super.finish bypasses this class's finish override, which would start
                        // the main activity a second time.
                        super.finish();
                        break;

                    //ERROR
                    case DEVICE_CONNECTION_LOST:
                    case DEVICE_OUT_OF_RANGE:
                        // Lost and out-of-range share one alert; when the callback has no device
                        // or no name, the word device is used in the message.
                        getBluetoothManager().registerCallbackIntent(null, null);
                        Dialogs.displayAlert(AddBluetoothDevice.this, getString(R.string.alert_device_not_reachable_unpaired,
                                temp != null && temp.getName() != null ? temp.getName() : "device"));
                        break;

                    case DEVICE_NOT_REACHABLE:
                        getBluetoothManager().registerCallbackIntent(null, null);
                        Dialogs.displayAlert(AddBluetoothDevice.this, getString(R.string.alert_device_not_reachable));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stops any running scan, then registers a callback intent aimed at this activity before
     * calling connectToDevice, so the outcome can reach parseIncomingIntent.
     */
    private class DeviceClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            final NamedBluetoothDevice device =  mLeDeviceListAdapter.getDevice(position);
            if (device == null){
                return;
            }

            if (mScanning) {
                stopScanning();
            }

            getBluetoothManager().registerCallbackIntent(AddBluetoothDevice.this, getActivityManager().buildIntent(IntentTypes.BLUETOOTH_CALLBACK, AddBluetoothDevice.class));
            getBluetoothManager().connectToDevice(AddBluetoothDevice.this, device, false);

        }
    }

    // view holder pattern
    private static class ViewHolder {
        TextView deviceName;
        ImageView deviceIcon;
    }

    // adapter for holding ble devices
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<NamedBluetoothDevice> mLeDevices;
        private LayoutInflater mInflator;

        LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<NamedBluetoothDevice>();
            mInflator = getLayoutInflater();
        }

        /**
         * Drops a device whose name matches a listed one ignoring case, or that the manager
         * reports as already stored; with Office-PC listed, a result named office-pc is dropped.
         * Callers must call notifyDataSetChanged afterwards.
         */
        void addDevice(NamedBluetoothDevice device) {
            if (!isAlreadyInList(device) && !getBluetoothManager().isDeviceInStore(device.getName())) {
                Logger.info("Device added: {}", device.getName());
                mLeDevices.add(device);
            }
        }

        /**
         * Listed entries with a null name never match, and a new device with a null name matches
         * nothing because equalsIgnoreCase(null) is false, so unnamed devices can appear more than
         * once.
         */
        boolean isAlreadyInList(NamedBluetoothDevice device) {
            for (NamedBluetoothDevice listedDevice : mLeDevices) {
                if (listedDevice.getName() != null && listedDevice.getName().equalsIgnoreCase(device.getName())) {
                    return true;
                }
            }

            return false;
        }

        NamedBluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * A recycled row's ViewHolder is read from its tag, so findViewById runs only when a row
         * is first inflated. A null or empty name shows the unknown-device string.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            if (view == null) {
                view = mInflator.inflate(R.layout.bluetooth_item, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = (TextView) view.findViewById(R.id.computer);
                viewHolder.deviceIcon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (mLeDevices.size() > 0) {
                String deviceName = mLeDevices.get(i).getName();
                if (deviceName != null && deviceName.length() > 0)
                    viewHolder.deviceName.setText(deviceName);
                else
                    viewHolder.deviceName.setText(R.string.unknown_device);
            }

            return view;
        }
    }

    /**
     * Either scanned detail adds the broadcast's device when one is present; any other detail,
     * including a missing one, is taken as the service ending the search, so scanning stops here
     * too. The list or empty message is refreshed in every case.
     */
    public class BLEScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NamedBluetoothDevice connectedDevice = (NamedBluetoothDevice) getActivityManager().getIntentSerializableData(intent, IntentData.BLUETOOTH_NAMED_DEVICE);
            BluetoothConnectionDetail connectionDetail = (BluetoothConnectionDetail) getActivityManager().getIntentSerializableData(intent, IntentData.CONNECTION_DETAIL);

            if (connectionDetail == BluetoothConnectionDetail.BLE_PERIPHERAL_SCANNED || connectionDetail == BluetoothConnectionDetail.PERIPHERAL_SCANNED) {
                if (connectedDevice != null) {
                    Logger.info("Scanned Peripheral in receiver: {}", connectedDevice.getName());
                    mLeDeviceListAdapter.addDevice(connectedDevice);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            } else {
                Logger.info("Scanning stopped by Service");
                stopScanning();
            }

            refreshSoftwareScreen();
        }
    }

    /**
     * Each accessor looks up its manager on the application singleton at call time rather than
     * caching it.
     */
    private BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    /**
     * Every finish call made through this class, including the home button, starts the main
     * activity before closing this screen.
     */
    @Override
    public void finish() {
        startActivity(new Intent(AddBluetoothDevice.this, SmartCredentialAppMainActivity.class));
        super.finish();
    }
}
