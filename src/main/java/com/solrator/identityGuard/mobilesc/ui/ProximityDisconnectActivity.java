/*
 * Lets the user turn proximity disconnect on or off for the connected Bluetooth device and pick
 * the signal strength at which it triggers. Checking the box calls startMonitoring, which
 * registers the inner RSSI receiver and shows a progress dialog while a countdown timer waits for
 * the first reading. Each broadcast dismisses the dialog and updates the signal bar, and the timer
 * stops itself once the dialog is gone. Leaving through the back key or the action bar runs
 * doSave, which stores the slider threshold or removes the stored entry, stops monitoring and
 * finishes.
 */
package com.solrator.identityGuard.mobilesc.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import java.util.Map;

import org.tinylog.Logger;

public class ProximityDisconnectActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused, so the same instance is registered and unregistered
     * across repeated start and stop cycles.
     */
    private RssiBroadcastReceiver rssiBr = null;

    /**
     * Its checked state decides whether doSave stores or removes a threshold, and whether onPause
     * and onResume touch the countdown.
     */
    private CheckBox enableProximityDisconnect;
    /**
     * Holds the live signal on the 0-based scale from convertFromRSSI; 0 means no reading yet,
     * because stopMonitoring resets it.
     */
    private ProgressBar signalStrength;
    /**
     * The user's disconnect threshold on the same scale as signalStrength, so the two progress
     * values can be compared directly.
     */
    private SeekBar proximitySlider;

    //proximity disconnect value
    private int disconnectRSSI = 0;

    private ProgressDialog progressDialog;

    private NamedBluetoothDevice bluetoothDevice;

    /**
     * Name of the connected device, but only when the settings already hold a stored RSSI for it;
     * otherwise null, and doSave then has nothing to remove.
     */
    private String proximityDisconnectDevice;

    private static final int PROXIMITY_DETECT_TIME = 20; //seconds to wait for a signal strength value

    /**
     * Created anew on every runProximityCountdown call, so onPause and onTick only ever act on the
     * latest timer.
     */
    private CountDownTimer countDownTimer;

    /**
     * Reads the connected device and any stored threshold before the user acts; if no device is
     * connected it shows an alert whose button stops monitoring and closes the screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("Proximity disconnect activity initializing");

        //clear the intent registration of existing activities
        getBluetoothManager().registerCallbackIntent(null, null);

        //title
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.proximity_disconnect_title);
        actionBar.setDisplayHomeAsUpEnabled(true); //show as arrow instead of icon

        rssiBr = new RssiBroadcastReceiver();

        setContentView(R.layout.proximity_disconnect);

        //used to start proximity disconnect
        bluetoothDevice = getBluetoothManager().getConnectedDevice();

        // The checkbox label becomes the device name only when a device is connected; otherwise
        // the layout's own text stays.
        enableProximityDisconnect = (CheckBox) findViewById(R.id.enable_proximity_disconnect);

        //set the device name to the checkbox
        if(getBluetoothManager().getConnectedDevice() != null) {
            enableProximityDisconnect.setText(getBluetoothManager().getConnectedDevice().getName());
            enableProximityDisconnect.setTextColor(getResources().getColor(R.color.entrust__dark_text_color));
        }

        enableProximityDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (enableProximityDisconnect.isChecked()){
                    runProximityCountdown();

                } else {
                    stopMonitoring();
                }
            }
        });

        signalStrength = (ProgressBar) findViewById(R.id.bt_signal_strength);
        proximitySlider = (SeekBar) findViewById(R.id.proximity_disconnect);
        proximitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }



            // Only user drags are recorded, so the setProgress call later in onCreate leaves
            // disconnectRSSI at 0 and doSave will not re-store an untouched value.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser == true) {
                    disconnectRSSI = progress;
                    int value = signalStrength.getProgress();

                    // Example: slider at 50 (-50 dBm) with a reading of 40 (-60 dBm) already past
                    // the threshold warns at once; a value of 0 means no reading and is skipped.
                    if (value > 0 && progress > value) {
                        toast(getString(R.string.proximity_disconnect_initiated));
                    }
                }
            }
        });

        //check if any existing devices have been stored with RSSI values
        Map<String, Integer> pdList = getSettingsManager().getAllStoreRSSIValues();

        if(bluetoothDevice != null){
            //check if the current device is one that has an RSSI value stored
            proximityDisconnectDevice = pdList.containsKey(bluetoothDevice.getName()) ? bluetoothDevice.getName() : null;

            //get the RSSI value for the current device
            if(proximityDisconnectDevice != null) {
                enableProximityDisconnect.setChecked(true);
                // Shows the stored threshold, e.g. -70 dBm appears as 30 on the slider.
                proximitySlider.setProgress(convertFromRSSI(getBluetoothManager().getProximityDisconnect(getBluetoothManager().getConnectedDevice())));
            } else { //cannot start proximity disconnect
                proximitySlider.setEnabled(false);
                enableProximityDisconnect.setChecked(false);
            }

        } else { //let the user know the device is not discoverable and prevent proximity disconnect
            Dialogs.displayAlert(this, getString(R.string.alert_computer_not_discoverable), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    stopMonitoring();
                    finish();
                }
            });
        }
    }


    /**
     * Must start monitoring first, because startMonitoring creates the progress dialog that onTick
     * checks.
     */
    private void runProximityCountdown() {

        //start monitoring the signal strength
        startMonitoring();

        /**
         * Gives up if no signal strength value arrives within PROXIMITY_DETECT_TIME seconds
         */
        countDownTimer = new CountDownTimer(PROXIMITY_DETECT_TIME * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

                // The receiver dismisses the dialog on the first broadcast, and a failed start
                // dismisses it too, so the timer stops here instead of reaching onFinish; this
                // check runs about once a second.
                if (!progressDialog.isShowing()) countDownTimer.cancel();

            }

            // Reached only if the dialog was still showing for the full 20 seconds, meaning no
            // reading arrived; the box is cleared and the screen closes once the alert is
            // confirmed.
            public void onFinish() {
                // If no signal strength value arrived in time alert the user
                stopMonitoring();
                enableProximityDisconnect.setChecked(false);
                Dialogs.displayAlert(ProximityDisconnectActivity.this,
                        getString(R.string.cannot_adjust_signal_strength), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
            }
        }.start();

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow saves and exits exactly like the exit menu item.
            case android.R.id.home: //use same behavior as R.id.exit_proximity
            case R.id.exit_proximity:
                doSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back saves and closes instead of running the default back handling; any other key is passed
     * to the superclass, but false is returned whatever it reports.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;

        int intKeyCode = keyCode;
        switch (intKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                doSave();
                bRet = true;
                break;
            default:
                super.onKeyDown(keyCode, event);
        }

        return bRet;
    }

    @Override
    protected void onPause(){
        super.onPause();

        // While the box is checked the countdown and its dialog are dropped so they do not outlive
        // the paused screen; onResume starts them again.
        if (enableProximityDisconnect.isChecked()){
            countDownTimer.cancel();
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy(){
        // Unregisters the receiver and stops the manager's monitoring so no broadcasts reach a
        // destroyed activity.
        stopMonitoring();
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();

        //reset the existing filter
        getBluetoothManager().registerCallbackIntent(null, null);

        // Restarts the wait only when monitoring is wanted and no reading is shown, since
        // stopMonitoring sets the bar back to 0.
        if (enableProximityDisconnect.isChecked() && signalStrength.getProgress() == 0){
            runProximityCountdown();
        }
    }

    private void startMonitoring() {

        Logger.info("Proximity disconnect monitor started");

        // The indeterminate dialog doubles as the timer's signal: while it shows, no reading has
        // arrived yet.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        proximitySlider.setEnabled(true);

        // register this instance to receive rssi in onReceive() method
        getBluetoothManager().registerBroadcastReceiver(rssiBr, "com.solrator.proximity");

        // start monitoring
        if (!getBluetoothManager().startMonitoring()) {
          
            // stop and dismiss progressBar
            if( progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
            // The timer keeps running after this alert but stops on its next tick, because the
            // dialog is no longer showing.
            Dialogs.displayAlert(this, getString(R.string.alert_computer_not_discoverable));
        }

    }

    private void stopMonitoring() {

        Logger.info("Proximity disconnect monitor stopped");

        // stop and dismiss progressBar
        if( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }

        getBluetoothManager().unregisterBroadcastReceiver(rssiBr);

        // stop monitoring
        getBluetoothManager().stopMonitoring();

        // Resetting to 0 marks "no reading" for onResume and makes the slider check in
        // onProgressChanged skip.
        signalStrength.setProgress(0);
        proximitySlider.setEnabled(false);
    }

    /**
     * Receives broadcasts for the action registered in startMonitoring, reads the connection
     * status and the raw RSSI from the intent, and updates the UI for that status.
     */
    public class RssiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // stop and dismiss progressBar
            if( progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }

            BluetoothConnectionDetail btStatus = (BluetoothConnectionDetail) getActivityManager().getIntentSerializableData(intent,IntentData.PROXIMITY_STATUS);

            // Missing extras default to 0 here, which convertFromRSSI shows as 100, the top of the
            // scale.
            int rssi = intent.getIntExtra("proxval", 0);

            Logger.info("RSSI Value from Proximity disconnect {}", rssi);

            switch (btStatus){
                case DEVICE_CONNECTION_ESTABLISHED:
                    Logger.info("RSSI broadcast receiver called (device connection established): {}", rssi);
                    setRssiValueInUI(convertFromRSSI(rssi));
                    break;

                case DEVICE_NOT_REACHABLE:
                // Losing the device clears the box and stops monitoring, so later broadcasts are
                // not received until the user checks it again.
                case DEVICE_OUT_OF_RANGE:
                    Logger.info("RSSI broadcast receiver called: Device out of range");
                    setRssiValueInUI(convertFromRSSI(rssi));
                    enableProximityDisconnect.setChecked(false);
                    stopMonitoring();
                    Dialogs.displayAlert(ProximityDisconnectActivity.this, getString(R.string.alert_computer_not_discoverable));
                    break;

                case RSSI_DETECTED:
                    Logger.info("RSSI broadcast receiver called (rssi detected): {}", rssi);
                    setRssiValueInUI(convertFromRSSI(rssi));
                    break;

                case RSSI_BELOW_THRESHOLD:
                case RSSI_DISCONNECTED:
                    Logger.info("RSSI broadcast receiver called (disconnected/below threshold): {}", rssi);
                    setRssiValueInUI(convertFromRSSI(rssi));
                    toast(getString(R.string.proximity_disconnect_initiated));
                    break;

                default:
                    break;
            }

            // Runs after every status, so a reading that is weaker than the slider threshold warns
            // the user even when the status did not report it.
            if(proximitySlider.getProgress() > signalStrength.getProgress()){
                toast(getString(R.string.proximity_disconnect_initiated));
            }
        }
    }

    /**
     * Wraps the update in runOnUiThread so the bar can be set from any thread.
     */
    private void setRssiValueInUI(final int rssi) {

        this.runOnUiThread(() -> {
            Logger.debug("Setting signal strenght in UI: {}", rssi);

            signalStrength.setProgress(rssi);
        });
    }

    /**
     * Each toast is cancelled after 500 ms, shorter than LENGTH_SHORT, so repeated warnings from
     * frequent broadcasts appear only briefly.
     */
    private void toast(final String message) {

        runOnUiThread(() -> {
            Logger.debug("Sending toast to user: {}", message);

            final Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.show();

            //set the toast to disappear in 1/2 second
            Handler handler = new Handler();
            handler.postDelayed(() -> toast.cancel(), 500);
        });
    }

    /**
     * Process the user input and stores or removes the proximity disconnect value.
     */
    private void doSave() {

        // If there is proximity disconnect device set and 'enableProximityDisconnect' checkbox disabled then
        // unset the proximityDisconnect
        if (!enableProximityDisconnect.isChecked() && proximityDisconnectDevice != null) {
            // The box is already unchecked on this branch, so this call leaves the state
            // unchanged.
            enableProximityDisconnect.setChecked(false); // remove checkmark

            //if the proximity disconnect device has been saved, remove it
            Map<String, Integer> pdList = getSettingsManager().getAllStoreRSSIValues();
            // Re-reads the stored map so removal happens only if the entry still exists, then
            // clears the field so the removal is not repeated.
            if(pdList.containsKey(proximityDisconnectDevice)) {
                getBluetoothManager().removeProximityDisconnect(proximityDisconnectDevice);

                proximityDisconnectDevice = null;
            }
        }
        // Else update the proximity value
        else if (enableProximityDisconnect.isChecked()) {
            //save the new proximity disconnect value
            if(disconnectRSSI != 0 && getBluetoothManager().getConnectedDevice() != null) {
                getBluetoothManager().setProximityDisconnect(getBluetoothManager().getConnectedDevice(), convertToRSSI(disconnectRSSI));
                Logger.info("Proximity disconnect value is set to: {}", convertToRSSI(disconnectRSSI));
            }
        }

        //stop monitoring
        stopMonitoring();

        // Every exit through doSave also stops monitoring before finishing, whether or not
        // anything was saved or removed.
        finish();
    }

    /**
     * Each getter fetches its manager from the application singleton on every call instead of
     * caching it in the activity.
     */
    protected SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    protected BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    protected ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    protected SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }

    /**
     * RSSI values operate on a negative scale, so this method is needed to 'normalize' the values
     * into a scale where we can effectively represent the value on a ProgressBar.
     */
    private int convertFromRSSI(final int value) {

        // Example: -65 dBm becomes 35. Inputs below -100 would give negative progress values.
        return value + 100;
    }

    /**
     * Inverse of convertFromRSSI, used only when saving: slider 35 becomes -65 dBm.
     */
    private int convertToRSSI(final int value) {
        return value - 100;
    }
}
