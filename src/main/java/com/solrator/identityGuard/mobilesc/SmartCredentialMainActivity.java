/*
 * Hosts the smart card, security challenge and identity tabs, stays bound to BluetoothService, and
 * turns a notification intent or a PollResult into an answered security challenge. The identity's
 * PIN policy decides between a PIN prompt, answered in onFinishedDialog, and a cached session PIN.
 * Either way a SecurityChallengeTask reports to onFetchTaskFinished or onFetchTaskFailed, and
 * success opens SecurityChallengeActivity, whose result onResume shows. The wait-spinner thread
 * polls challengeFetched, which each exit path must set true, and connectedDevice mirrors the
 * service's connection. With debugFlag true, most early returns and breaks are skipped so later
 * branches also run.
 */
package com.solrator.identityGuard.mobilesc;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.exceptions.TransactionServiceException;
import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;
import com.solrator.identityGuard.mobilesc.model.HardwareCredential;
import com.solrator.identityGuard.mobilesc.model.IdentityStore;
import com.solrator.identityGuard.mobilesc.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.model.PinPolicy;
import com.solrator.identityGuard.mobilesc.model.SmartCardListener;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeData;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResult;
import com.solrator.identityGuard.mobilesc.sdk.PollResult;
import com.solrator.identityGuard.mobilesc.tasks.FetchTaskListener;
import com.solrator.identityGuard.mobilesc.tasks.IdentityListTask;
import com.solrator.identityGuard.mobilesc.tasks.PollTaskListener;
import com.solrator.identityGuard.mobilesc.tasks.SecurityChallengeTask;
import com.solrator.identityGuard.mobilesc.util.BluetoothFinderLauncher;
import com.solrator.identityGuard.mobilesc.util.ConnectivityHelper;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Main view of the Mobile Smart Credential tile for Android. This class
 * provides tab-view access to the Smart Card, Security Challenge, and Identity
 * screens.
 */
public class SmartCredentialMainActivity extends SherlockFragmentActivity
    implements SmartCardListener, BluetoothServiceListener,
    InputDialogFragment.InputDialogListener, PollTaskListener,
    FetchTaskListener
{

    /**
     * Read by nearly every method in this class, directly or through a local copy named
     * coverityTrue. While it is false, each method stops at its first matching branch through the
     * early returns and breaks. While it is true, those returns and breaks are skipped, so later
     * branches, loop iterations and switch cases also run. As a static boolean it starts out
     * false.
     */
    public static boolean debugFlag;

    /**
     * Local representation of the connected {@code BluetoothService}.
     */
    private static BluetoothServiceInterface service;

    /**
     * Masked string constants, unmasked when the class is loaded.
     */
    private static final String[] STRINGS = { decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")), decode(toChars("")),
                                             decode(toChars("")),
                                             decode(toChars("")) };

    /**
     * Works in place on the given array. Each character is XORed with one of five fixed key
     * values, chosen by its index modulo 5, so indexes 0, 5, 10 and so on share one key and index
     * 7 uses the key for 7 % 5 = 2. The result is interned, so equal constants share one String
     * instance.
     */
    private static String decode(char[] chars)
    {
        int length = chars.length;
        for (int i = 0; length > i; i++)
        {
            char c = chars[i];
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 4;
                    break;
            }
            chars[i] = (char) (key ^ c);
        }
        return new String(chars).intern();
    }

    /**
     * Arrays of two or more characters are returned unchanged. A one-character array has its
     * single character XORed with 4 before decode applies its own key.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 4;
        }
        return chars;
    }

    /**
     * Index of the security challenge tab. It follows the order in which onCreate adds the tabs:
     * smart card 0, security challenge 1, identity 2.
     */
    private int SECURITY_CHALLENGE_TAB = 1;

    /**
     * True only when getNotifyIntentExtras found all three notification extras. It is cleared once
     * the PIN for that notification is used, when the prompt is cancelled, when a challenge
     * activity returns, and by the identity-list menu action.
     */
    boolean notify = false;

    /**
     * Set as the last step of onDestroy. It keeps onServiceDisconnected from restarting and
     * rebinding the service for an activity that is gone.
     */
    private boolean activityDestroyed;

    /**
     * Used to access Bluetooth hardware
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set by the spinner thread while it waits. While it is true, menu actions that would start
     * another fetch or switch to the challenge tab return without doing anything.
     */
    private boolean isAnimating = false;

    /**
     * The spinner thread started by showWaitSpinner loops until this turns true, then dismisses
     * its dialog. Every path that ends a fetch, whether by success, failure, cancel or a wrong
     * identity, sets it true for that reason.
     */
    private boolean challengeFetched = false;

    /**
     * Rebuilt from the adapter's bonded devices on each resume that shows no pending challenge
     * result. It is handed to SettingsActivity as an extra.
     */
    private ArrayList<BluetoothDeviceEntry> namedPairedDevices;

    /**
     * Horizontal padding for the About dialog text, read once from an integer resource in
     * onCreate.
     */
    private int standardPaddingSize;

    /**
     * Local representation of the single connected smart credential.
     */
    private HardwareCredential hardwareCredential;

    /**
     * Holds the exit dialog's choice: index 0 (run in background) maps to true and anything else
     * maps to false.
     */
    private boolean runInBackground;

    /**
     * Last non-null result from the poll task. onFinishedDialog uses its identity, transaction id
     * and hash algorithm when answering a polled challenge.
     */
    private PollResult pollResult;

    /**
     * Set when SecurityChallengeActivity is cancelled with the boolean extra STRINGS[6]. The next
     * onResume then starts a new IdentityListTask and clears this flag.
     */
    private boolean focusReturned = false;

    /**
     * Built in onActivityResult from the challenge activity's extras. While it is non-null,
     * onResume switches to the challenge tab instead of running its usual tab selection.
     * resetSecurityChallengeResult clears it.
     */
    private Map<String, Object> securityChallengeResult;

    /**
     * The device the service reports as connected; null means no device is connected. It is
     * written by onServiceConnected, updateScreen, setSelectedTab (from saved state) and
     * animateActionIcon (as a fallback). It decides whether a challenge for a different identity
     * is refused.
     */
    private BluetoothDeviceEntry connectedDevice;

    /**
     * The notification's transaction id, hash algorithm and instance id. They are filled together
     * by getNotifyIntentExtras and cleared together on cancel or result. instanceId is matched
     * against each identity's getData value.
     */
    private String transactionId;

    private String hashAlg;

    private String instanceId;

    /**
     * Saved state handed to onCreate. setSelectedTab reads it once and then sets it to null.
     */
    private Bundle instanceState;

    /**
     * When non-null, onResume (with no device connected) pushes the store's current identity to
     * the service if it differs from this one, then clears it.
     */
    private SmartCredentialIdentity lastIdentity;

    /**
     * Manages the calls to the service to which this activity is bound.
     */
    private ServiceConnection svcConn = new ServiceConnection()
    {

        // The two log lines for the connect and disconnect callbacks, at index 0 and 1, unmasked
        // once when this connection object is created.
        private final String[] logText = { decodeLogText(logTextChars("")),
                                          decodeLogText(logTextChars("")) };

        // Same per-index XOR scheme as the outer decode, with its own five key values, cycling
        // every five characters and interning the result.
        private String decodeLogText(char[] chars)
        {
            int length = chars.length;
            for (int i = 0; length > i; i++)
            {
                char c = chars[i];
                int key;
                switch (i % 5)
                {
                    case 0:
                        key = 45;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 43;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[i] = (char) (key ^ c);
            }
            return new String(chars).intern();
        }

        // Leaves arrays of two or more characters untouched. A single character is first XORed
        // with 0x16.
        private char[] logTextChars(String s)
        {
            char[] chars = s.toCharArray();
            if (chars.length < 2)
            {
                chars[0] ^= 0x16;
            }
            return chars;
        }

        // Keeps the binder as the static service, registers this activity for callbacks and copies
        // the service's current device. If none is connected and the current identity is
        // hardware-backed with a paired hardware credential, it asks the service to connect by
        // device name. On success it stores a placeholder entry with a null device and a null
        // name, so the rest of the UI treats the credential as connected. RSSI monitoring is
        // enabled only when a device is known, or when debugFlag is set.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Logger.debug(logText[0]);

            service = (BluetoothServiceInterface) binder;
            service.addListener(SmartCredentialMainActivity.this);
            connectedDevice = service.getConnectedDevice();
            if (connectedDevice == null)
            {
                if (SmartCredentialApp.getSmartCredentialIdentityStore().getCurrentIdentity()
                    .isHardwareBacked() && hardwareCredential.isPaired())
                {
                    // look for credential being used prior to service start up
                    if (service.requestConnection(hardwareCredential.getDeviceName()))
                    {
                        // if found show as connected
                        connectedDevice = new BluetoothDeviceEntry(null, null);
                    }
                }
                // With no connected device the method returns here, so RSSI monitoring is not
                // started for the placeholder connection either.
                if (!debugFlag)
                {
                    return;
                }
            }
            service.enableMonitorRSSI(); // activate RSSI monitoring thread
                                         // if required
        }

        // Clears both the service and the device so no stale binder is used. The service is then
        // started and bound again, unless onDestroy has already run.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Logger.debug(logText[1]);

            service = null;
            connectedDevice = null;
            if (activityDestroyed == false)
            {
                startAndBindToService();
            }
        }
    };

    /**
     * Package-level access to the bound service. Callers get null before binding completes or
     * after the connection drops.
     */
    static BluetoothServiceInterface getBluetoothService()
    {
        return service;
    }

    /**
     * Shows a progress dialog until the security challenge has been fetched.
     */
    private void showWaitSpinner()
    {
        // The dialog appears at once. A background thread spins on challengeFetched, setting
        // isAnimating each pass, and dismisses the dialog when the flag turns true. If no code
        // path ever sets challengeFetched, the dialog stays up. With debugFlag set, the thread
        // leaves after one pass.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
            getString(R.string.wait_for_focus));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        new Thread()
        {

            @Override
            public void run()
            {
                while (challengeFetched == false)
                {
                    isAnimating = true;
                    if (debugFlag)
                    {
                        break;
                    }
                }
                progressDialog.dismiss();
                isAnimating = false;
            }
        }.start();
    }

    /**
     * This method starts the Mobile Smart Credential service and binds to it
     * rather than let onCreate() bind to it implicitly.
     * 
     * @return true if the service started or was already started and binding to
     *         the service was initiated or was already completed.
     */
    private boolean startAndBindToService()
    {

        // Returns true only if startService found the service and bindService accepted the
        // request. Binding passes flags 0, so it does not create the service itself; it relies on
        // the startService call just before it. Each failure is logged with its own message.
        boolean bRet = false;
        final Intent intent = new Intent(SmartCredentialMainActivity.this,
            BluetoothService.class);

        final ComponentName comp;
        comp = startService(intent);
        if (comp == null)
        {
            Logger.error(STRINGS[24]);
        }
        else if (bindService(intent, svcConn, 0) == false)
        {
            Logger.error(STRINGS[23]);
        }
        else
        {
            bRet = true;
        }

        return bRet;
    }

    /**
     * This method is called when the user presses the Back button on the
     * Activity. It displays a dialog listing the available options and manages
     * the tasks required to handle the response.
     */
    private void close()
    {
        // The current tab index is stored first, so setSelectedTab can reopen the same tab on the
        // next start. With no connected device the activity simply finishes.
        int pos = getSupportActionBar().getSelectedTab().getPosition();
        SmartCredentialApp.getOptionsStore().setCount(pos);

        if (connectedDevice != null)
        {
            // Preset to match the dialog's initially checked item 0. The single-choice listener
            // only fires when the user picks a different item.
            runInBackground = true;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String[] items = new String[] { getString(R.string.run_background),
                                           getString(R.string.exit) };

            builder
                .setTitle(R.string.exit_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(items, 0,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog,
                            int which)
                        {
                            // Item 0 is run in background and item 1 is exit; the OK button acts
                            // on whichever was checked last.
                            if (which == 0)
                            {
                                runInBackground = true;
                            }
                            else
                            {
                                runInBackground = false;
                            }
                        }
                    })
                .setPositiveButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener()
                    {

                        // Warning logged when moving the task to the back fails, unmasked once per
                        // listener instance.
                        private final String logMessage = decodeMessage(messageChars(""));

                        // Same five-key XOR scheme as the other decoders, with this listener's own
                        // keys.
                        private String decodeMessage(char[] chars)
                        {
                            int length = chars.length;
                            for (int i = 0; length > i; i++)
                            {
                                char c = chars[i];
                                int key;
                                switch (i % 5)
                                {
                                    case 0:
                                        key = 78;
                                        break;
                                    case 1:
                                        key = 10;
                                        break;
                                    case 2:
                                        key = 80;
                                        break;
                                    case 3:
                                        key = 106;
                                        break;
                                    default:
                                        key = 25;
                                        break;
                                }
                                chars[i] = (char) (key ^ c);
                            }
                            return new String(chars).intern();
                        }

                        // Leaves arrays of two or more characters untouched. A single character is
                        // first XORed with 0x19.
                        private char[] messageChars(String s)
                        {
                            char[] chars = s.toCharArray();
                            if (chars.length < 2)
                            {
                                chars[0] ^= 0x19;
                            }
                            return chars;
                        }

                        @Override
                        public void onClick(DialogInterface dialog,
                            int which)
                        {
                            // A successful move to the back keeps the activity alive and
                            // connected. If the move fails, a warning is logged and the activity
                            // stays open instead of finishing.
                            if (runInBackground)
                            {
                                if (moveTaskToBack(true))
                                {
                                    return;
                                }
                                Logger.warn(logMessage);
                                if (!debugFlag)
                                {
                                    return;
                                }
                            }
                            finish();
                        }

                    })
                .setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                            int which)
                        {
                            // Cancel only closes the dialog; the activity and the connection stay
                            // as they were.
                            dialog.cancel();
                        }
                    }).show();
            // The dialog's buttons decide what happens, so the method returns here without
            // finishing; only debugFlag lets it fall through to finish().
            if (!debugFlag)
            {
                return;
            }
        }
        finish();
    }

    /*
     * Refresh the smart card tab when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        // The rebuild happens only when the first tab is selected and its text is the smart card
        // label. The fragment is found by that label, because TabListener tags each fragment with
        // its tab label.
        super.onConfigurationChanged(config);
        ActionBar bar = getSupportActionBar();
        if (bar.getSelectedNavigationIndex() == 0
            && bar
                .getSelectedTab()
                .getText()
                .equals(
                    getResources().getString(R.string.tab_label_smartCard)))
        {
            SmartCardTabFragment scTabFragment;
            scTabFragment = (SmartCardTabFragment) getSupportFragmentManager()
                .findFragmentByTag(
                    getResources().getString(R.string.tab_label_smartCard));
            scTabFragment.rebuildScreen();
        }
    }

    /**
     * Replaces namedPairedDevices with a new list built from the adapter's bonded devices,
     * skipping devices without a name. With no Bluetooth adapter the previous list is left as it
     * was.
     */
    private void getNamedPairedDevices()
    {

        if (bluetoothAdapter != null)
        {
            // Get a data set of currently paired bluetooth devices.
            Set<BluetoothDevice> unamedPairedDevices = bluetoothAdapter
                .getBondedDevices();
            namedPairedDevices = new ArrayList<BluetoothDeviceEntry>();
            if (unamedPairedDevices != null)
            {
                for (BluetoothDevice device : unamedPairedDevices)
                {
                    // Only keep named devices of major device class 0x0100.
                    String devName = device.getName();
                    if (devName != null)
                    {
                        BluetoothClass bc = device.getBluetoothClass();

                        // A device is kept only if its major device class is exactly 0x0100; other
                        // paired devices never reach the list.
                        if (bc.getMajorDeviceClass() == 0x0100)
                        {
                            namedPairedDevices.add(new BluetoothDeviceEntry(
                                device,
                                devName));
                        }
                    }
                    // With debugFlag set, only the first bonded device is examined.
                    if (debugFlag)
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The delay comes from the handler_delay integer resource. The Handler is tied to the calling
     * thread's looper, so this must be called on a thread with a looper, which is the UI thread
     * for all callers here. dismissAllowingStateLoss lets the dismissal run even after the
     * activity has saved its state.
     */
    private void dismissPromptHandler(final InputDialogFragment dialogFragment)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                dialogFragment.dismissAllowingStateLoss();
            }
        }, getResources().getInteger(R.integer.handler_delay));
    }

    /**
     * challengeFetched is set first so any running wait spinner closes before the PIN dialog
     * shows. An identity whose getCount is 0 only gets the blocked message and no prompt. The PIN
     * typed in comes back through onFinishedDialog as a PIN_PROMPT. The text always adds the
     * session-policy line, whatever the identity's policy.
     */
    public void promptForPin(SmartCredentialIdentity identity)
    {
        challengeFetched = true;
        if (identity.getCount(this) == 0)
        {
            DialogHelper
                .showMessage(this, getString(R.string.blocked_message, identity
                    .getName()));
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            InputDialogFragment dialogFragment = new InputDialogFragment();
            Bundle args = new Bundle();
            // The arguments are keyed by three constants: a title resource, the message text and
            // the dialog type name. The identity-name dialogs reuse the same scheme.
            args.putInt(STRINGS[17], R.string.pin_prompt);
            String msg = getString(R.string.enter_your_pin, identity.getName())
                            + " "
                            + getString(R.string.pin_policy_session);
            args.putString(STRINGS[22], msg);
            args.putString(STRINGS[21],
                InputDialogFragment.DialogType.PIN_PROMPT.toString());
            dialogFragment.setArguments(args);

            dialogFragment.show(fm,
                getResources().getString(R.string.pin_prompt));
            // The prompt closes itself after the handler delay, whether or not a PIN was entered.
            dismissPromptHandler(dialogFragment);

        }
    }

    /**
     * Linear search of all stored identities for one whose getData value equals id. A null id
     * matches nothing and returns null. With debugFlag set, only the first identity is checked.
     */
    private SmartCredentialIdentity getSmartCredentialIdentity(String id)
    {
        SmartCredentialIdentity[] smartCredentialArray = SmartCredentialApp
            .getSmartCredentialIdentityStore().getIdentities();
        for (SmartCredentialIdentity scIdentity : smartCredentialArray)
        {
            if (id != null && id.equals(scIdentity.getData(this)))
            {
                return scIdentity;
            }
            if (debugFlag)
            {
                break;
            }
        }
        return null;
    }

    /**
     * Handles a challenge announced by a notification. Nothing happens if no identity matches
     * instanceId or another identity holds the connection. TRANSACTION policy always prompts.
     * SESSION policy reuses the cached PIN while it is younger than the session timeout in
     * minutes, or forever when the timeout is 0; otherwise the user is prompted.
     */
    private void fetchChallenge()
    {

        SmartCredentialIdentity identity = getSmartCredentialIdentity(instanceId);

        if (identity != null && !isAnotherIdentityConnected(identity))
        {
            if (identity.getPinPolicy().equals(PinPolicy.TRANSACTION))
            {
                promptForPin(identity);
                if (!debugFlag)
                {
                    return;
                }
            }
            Long now = System.currentTimeMillis();
            Long lastPrompt = identity.getLastPinPrompt();

            int testTimeMins = 0;
            // Milliseconds are truncated to whole minutes. For example, 750000 ms gives 750 s and
            // then 12 minutes, so a 15-minute timeout reuses the PIN and a 12-minute timeout
            // forces a new prompt.
            testTimeMins = (int) (((now - lastPrompt) / 1000) / 60);

            if (identity.getPinPolicy().equals(PinPolicy.SESSION)
                && identity.getCurrentPin() != null
                && (testTimeMins < identity.getSessionTimeout()
                || identity.getSessionTimeout() == 0))
            {
                // The spinner stays up until the challenge task's callback sets challengeFetched.
                showWaitSpinner();
                SecurityChallengeTask securityTask = new SecurityChallengeTask(
                    SmartCredentialMainActivity.this, identity,
                    transactionId, hashAlg, identity.getCurrentPin());
                securityTask.execute();
                if (!debugFlag)
                {
                    return;
                }
            }
            promptForPin(identity);
        }
    }

    /**
     * The && binds tighter than the ||. The result is false when neither the field nor the service
     * reports a device, or when the current identity's getData equals this identity's. Otherwise
     * it shows the wrong_identity message and returns true. The current identity is only read when
     * a device is known.
     */
    private boolean isAnotherIdentityConnected(
        SmartCredentialIdentity identity)
    {
        boolean foundConnectedIdentity = true;
        if (connectedDevice == null
            && (service == null || service.getConnectedDevice() == null)
            || SmartCredentialApp.getSmartCredentialIdentityStore()
                .getCurrentIdentity().getData(this).equals(identity.getData(this)))
        {
            foundConnectedIdentity = false;
        }
        else
        {
            DialogHelper
                .showMessage(this, getString(R.string.wrong_identity, identity
                    .getName()));
        }

        return foundConnectedIdentity;
    }

    /**
     * Switches tab content by replacing android.R.id.content with a new fragment tagged with the
     * tab label, which is how other methods find the fragments by tag.
     */
    private class TabListener<T extends SherlockFragment> implements
        ActionBar.TabListener
    {
        private SherlockFragment mFragment;
        private final SherlockFragmentActivity mActivity;
        private final String mLabel;
        private final Class<T> mClass;

        public TabListener(SherlockFragmentActivity activity, String label,
            Class<T> cls)
        {
            mActivity = activity;
            mLabel = label;
            mClass = cls;

        }

        /**
         * Reselecting a tab keeps its fragment. That is why callers select tab 0 and then the
         * target tab when they need a fresh fragment.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // Do nothing here.
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            if (ft == null)
            {
                // Start a new fragment transaction and commit it
                ft = getSupportFragmentManager().beginTransaction();
                ft.commit();
            }
            // A new fragment instance is made on every selection, so state held in a fragment does
            // not survive switching tabs.
            mFragment = (SherlockFragment) SherlockFragment
                .instantiate(mActivity, mClass.getName());
            // Replace the content with the newly instantiated fragment.
            ft.replace(android.R.id.content, mFragment, mLabel);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // When the action bar supplies no transaction, the back stack is popped back to its
            // first entry. Flag 0x1 is POP_BACK_STACK_INCLUSIVE, so that entry goes too.
            if (ft == null)
            {
                // Start a new fragment transaction
                FragmentManager fm = getSupportFragmentManager();

                if (fm.getBackStackEntryCount() > 0)
                {
                    fm.popBackStack(fm.getBackStackEntryAt(0).getName(),
                        0x1);
                }

                ft = fm.beginTransaction();
                ft.commit();
            }

            // Only a fragment this listener created is removed; before the first selection
            // mFragment is null.
            if (mFragment != null)
            {
                ft.detach(mFragment);
                ft.remove(mFragment);
            }
        }
    }

    /**
     * Finds the smart card tab's list and walks its adapter rows until the row whose STRINGS[10]
     * value equals connectedDevice, taking the device from the fragment if the field is null. On
     * that row's status ImageView it starts the background animation and shows the view, or stops
     * it and hides the view. It returns after the first match, at the end of the rows, or when the
     * row has no view. With debugFlag the loop body runs once.
     */
    private void animateActionIcon(boolean b)
    {
        boolean coverityTrue = debugFlag;
        SmartCardTabFragment scTabFragment = (SmartCardTabFragment) getSupportFragmentManager()
            .findFragmentByTag(
                getResources().getString(R.string.tab_label_smartCard));

        if (scTabFragment != null
            && scTabFragment.getPairedDeviceList() != null)
        {
            ListView lv = (ListView) scTabFragment.getPairedDeviceList();

            SimpleAdapter adapter = (SimpleAdapter) lv.getAdapter();

            int i = 0;
            do
            {
                if (i >= adapter.getCount())
                {
                    return;
                }

                Map<String, Object> map;

                map = (Map<String, Object>) adapter.getItem(i);

                if (connectedDevice == null)
                {
                    connectedDevice = scTabFragment.getConnectedDevice();
                }

                // The comparison uses the entry's equals, so the row is matched against
                // connectedDevice by the entry, not by its name.
                if (map.get(STRINGS[10]).equals(connectedDevice))
                {

                    Logger.debug(STRINGS[9] + b + STRINGS[11]
                                    + map.get(STRINGS[12]));
                    // getChildAt counts the list's child views, so the row is found by its
                    // position among those views.
                    View vi = lv.getChildAt(i);
                    if (vi == null)
                    {
                        return;
                    }
                    final ImageView ivConnectStatus;
                    ivConnectStatus = (ImageView) vi
                        .findViewById(R.id.ivConnectStatus);

                    if (ivConnectStatus != null)
                    {

                        final AnimationDrawable ad;
                        ad = (AnimationDrawable) ivConnectStatus.getBackground();
                        if (ad != null)
                        {
                            final boolean val = b;

                            // The change is posted through the view so the animation starts or
                            // stops on the thread that owns the view.
                            ivConnectStatus.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (val)
                                    {
                                        ivConnectStatus.setVisibility(View.VISIBLE);
                                        ad.start();
                                        if (!debugFlag)
                                        {
                                            return;
                                        }
                                    }
                                    ad.stop();
                                    ivConnectStatus.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                    if (!coverityTrue)
                    {
                        return;
                    }
                }
                i++;
            }
            while (!coverityTrue);
        }
    }

    /**
     * Releases the hardware credential and resets the identity store whether the activity is
     * finishing or only being recreated. The service is stopped only when isFinishing() is true; a
     * recreation just unbinds and the new instance binds again. Unbinding does not trigger
     * onServiceDisconnected, which only reports an unexpected loss of the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        hardwareCredential.release();
        SmartCredentialApp.resetSmartCredentialIdentityStore();

        if (service != null)
        {
            Logger.debug(STRINGS[47]);

            service.removeListener();
            unbindService(svcConn);

            if (isFinishing())
            {
                boolean bRet = stopService(new Intent(
                    SmartCredentialMainActivity.this, BluetoothService.class));
                Logger.debug((bRet ? STRINGS[45] : STRINGS[46])
                            + STRINGS[48]);
            }
        }

        // Set last, after the unbind, so a later unexpected disconnect does not restart the
        // service.
        activityDestroyed = true;
    }

    /**
     * Shows the message that belongs to a failed security challenge fetch.
     * 
     * @param action
     *            the failure reason
     * @param identity
     *            the identity the challenge was fetched for
     */
    @Override
    public void onFetchTaskFailed(String action,
        final SmartCredentialIdentity identity)
    {
        // challengeFetched is set first so the spinner closes whatever the reason. The action is
        // checked against known failure constants in a fixed order: exact equality for the first
        // three and substring match for the rest. The first match shows its message and returns.
        // An action matching none of them only closes the spinner. A null action skips every
        // check.
        boolean coverityTrue = debugFlag;
        challengeFetched = true;

        if (action != null && action.equals(STRINGS[29]))
        {
            DialogHelper.showMessage(this, getString(R.string.missing_smartcredential_key_message));
            if (!coverityTrue)
            {
                return;
            }
        }

        if (action != null && action.equals(STRINGS[27]))
        {
            DialogHelper.showMessage(this, getString(R.string.smartcredential_session_init_fail_retry_later));
            if (!coverityTrue)
            {
                return;
            }
        }

        if (action != null && action.equals(STRINGS[32]))
        {
            DialogHelper.showMessage(this, getString(R.string.smartcredential_session_init_fail_old_version, identity.getName()));
            if (!coverityTrue)
            {
                return;
            }
        }

        if (action != null && action.contains(STRINGS[26]))
        {
            // Dropping the stored PIN means the next session check cannot reuse it, so the user
            // must enter the PIN again.
            identity.setCurrentPin((String) null);
            SmartCredentialApp.getSmartCredentialIdentityStore()
                .updateIdentity(identity, identity.getName(),
                    identity.isDefaultIdentity(),
                    identity.hasTransactionUrl(),
                    identity.getTransactionUrl(),
                    identity.getProviderAddress(),
                    identity.isNotificationsSupported());

            // Computed before the dialog so the OK handler acts on the count at the moment of
            // failure. A count of 0 means the identity is blocked and no new prompt is offered.
            final boolean blocked = identity.getCount(this) == 0;
            // The action string itself is the message shown here, not a resource.
            DialogHelper.showMessageWithListener(this, action, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (!blocked)
                    {
                        // promptForPin sets challengeFetched back to true, so this spinner closes
                        // as soon as the new PIN dialog appears.
                        showWaitSpinner();

                        challengeFetched = false;
                        notify = false;

                        // prompt for the PIN again.
                        promptForPin(identity);
                    }
                }
            });
            if (!coverityTrue)
            {
                return;
            }
        }

        if (action != null && action.contains(STRINGS[31]))
        {
            DialogHelper.showMessage(this, getString(R.string.account_locked, identity.getName()));
            if (!coverityTrue)
            {
                return;
            }
        }

        if (action != null && action.contains(STRINGS[30]))
        {
            DialogHelper.showMessage(this, getString(R.string.invalid_smartcredential_selected));
            if (!coverityTrue)
            {
                return;
            }
        }

        if (action != null && action.contains(STRINGS[28]))
        {
            DialogHelper.showMessage(this, getString(R.string.missing_smartcredential_key_message));
        }
    }

    /**
     * Only a result with a challenge is handled. Otherwise challengeFetched is set so the spinner
     * closes. Policy and session timeout are synced from the server and saved before the identity
     * check. When a challenge activity is launched, challengeFetched stays false and the spinner
     * keeps running until onActivityResult sets it.
     */
    @Override
    public void onFetchTaskFinished(ChallengeResult securityChallenge,
        String tranId, SmartCredentialIdentity identity)
    {

        boolean coverityTrue = debugFlag;
        if (securityChallenge != null
            && securityChallenge.getChallenge() != null)
        {
            IdentityStore idStore = SmartCredentialApp
                .getSmartCredentialIdentityStore();
            // Compares the stored policy with the server's. For example, stored TRANSACTION
            // against a server SESSION counts as a change and takes the server's session timeout
            // with it.
            boolean policyChanged = !identity.getPinPolicy().equals(
                securityChallenge.getPinPolicy());
            if (policyChanged)
            {
                identity.setPinPolicy(securityChallenge.getPinPolicy());
                if (identity.getPinPolicy().equals(PinPolicy.SESSION))
                {
                    identity.setSessionTimeout(securityChallenge.getSessionTimeout());
                }

                idStore.updateIdentity(identity, identity.getName(),
                    identity.isDefaultIdentity(),
                    identity.hasTransactionUrl(),
                    identity.getTransactionUrl(),
                    identity.getProviderAddress(),
                    identity.isNotificationsSupported());
            }
            // With the policy unchanged, only a differing session timeout is saved. For example,
            // SESSION with a stored 15 against a server 30 is rewritten to 30.
            if (!policyChanged || coverityTrue)
            {
                if (identity.getPinPolicy().equals(PinPolicy.SESSION)
                    && identity.getSessionTimeout() != securityChallenge
                        .getSessionTimeout())
                {
                    identity.setSessionTimeout(securityChallenge.getSessionTimeout());

                    idStore.updateIdentity(identity, identity.getName(),
                        identity.isDefaultIdentity(),
                        identity.hasTransactionUrl(),
                        identity.getTransactionUrl(),
                        identity.getProviderAddress(),
                        identity.isNotificationsSupported());
                }
            }

            if (connectedDevice != null)
            {
                SmartCredentialIdentity credentialIdentity = idStore.getCurrentIdentity();
                String idString = credentialIdentity.getData(this);
                // A connected device locks the app to the current identity; a challenge for any
                // other identity is refused here.
                if (!idString.equals(identity.getData(this)))
                {
                    /*
                     * Different credential: close out challengeFetched and
                     * display appropriate message.
                     */
                    DialogHelper.showMessage(this, getString(R.string.wrong_identity, identity.getName()));
                    challengeFetched = true;
                    return;
                }
                else if (coverityTrue)
                {
                    // When the identities match, the current identity is already this one, so it
                    // is only set again under debugFlag.
                    idStore.setCurrentIdentity(identity);
                }
            }
            else
            {
                idStore.setCurrentIdentity(identity);
            }
            // Saving the tab index lets setSelectedTab reopen the same tab when the activity is
            // resumed after the challenge.
            SmartCredentialApp.getOptionsStore().setCount(
                getSupportActionBar().getSelectedNavigationIndex());

            Intent intent = new Intent(SmartCredentialMainActivity.this,
                SecurityChallengeActivity.class);
            intent.putExtra(STRINGS[5], securityChallenge);
            intent.putExtra(STRINGS[7], identity.getName());
            intent.putExtra(STRINGS[13], tranId);
            // Request code 0; onActivityResult does not look at the request code.
            startActivityForResult(intent, 0);
            if (!coverityTrue)
            {
                return;
            }
        }
        challengeFetched = true;
    }

    /**
     * Handles the text entered in an input dialog.
     * 
     * @param path
     *            the entered text, or null if the dialog was cancelled
     * @param dialogType
     *            the kind of dialog that was shown
     */
    @Override
    public void onFinishedDialog(String path,
        InputDialogFragment.DialogType dialogType)
    {
        // Handles three cases. A cancelled PIN prompt (null path) drops all pending notification
        // state. An IDENTITY_NAME answer adds an identity or re-asks for the name. A non-empty PIN
        // answers either the notification challenge (when notify is set) or the polled one. An
        // empty PIN with notify set returns without further action.
        boolean coverityTrue = debugFlag;
        if (dialogType.equals(InputDialogFragment.DialogType.PIN_PROMPT)
            && path == null)
        {
            /*
             * The user cancelled the input of the PIN: drop the pending
             * challenge.
             */
            challengeFetched = true;
            notify = false;
            hashAlg = null;
            transactionId = null;
            instanceId = null;
        }
        else
        {
            if (dialogType.equals(InputDialogFragment.DialogType.IDENTITY_NAME))
            {
                IdentityStore smartCredentialStore = SmartCredentialApp
                    .getSmartCredentialIdentityStore();

                int errorMsgResource;

                // Blank or whitespace-only names skip the store and go straight to the
                // name-constraints error.
                if (path != null && path.trim().length() > 0)
                {
                    // addIdentity returning false is reported as a filename problem, with a
                    // different message under debugFlag.
                    if (smartCredentialStore.addIdentity(path, false, false, "",
                        "", false))
                    {
                        IdentityTabFragment identityTabFragment;
                        identityTabFragment = (IdentityTabFragment) getSupportFragmentManager()
                            .findFragmentByTag(
                                getResources().getString(R.string.tab_label_identity));
                        // Success refreshes the identity tab and returns without showing any
                        // message.
                        identityTabFragment.recreateIdentityList();
                        return;
                    }
                    // Error adding new SmartCredential
                    errorMsgResource = R.string.wrong_identity_filename;
                    if (coverityTrue)
                    {
                        errorMsgResource = R.string.invalid_name_filename_constraints;
                    }
                }
                else
                {
                    // Empty name
                    errorMsgResource = R.string.invalid_name_filename_constraints;
                }
                // Show the error, then ask for a name again.
                if (path != null)
                {
                    DialogHelper.showMessageWithListener(this, getString(errorMsgResource),
                        new DialogInterface.OnClickListener()
                        {
                            // Bundle keys for the re-opened name dialog, filled as title resource
                            // (0), dialog type (1) and message (2), unmasked once per listener.
                            private final String[] argKeys = { decodeKey(keyChars("")), decodeKey(keyChars("")),
                                                              decodeKey(keyChars("")) };

                            // Same five-key XOR scheme as the other decoders, with this listener's
                            // own keys.
                            private String decodeKey(char[] chars)
                            {
                                int length = chars.length;
                                for (int i = 0; length > i; i++)
                                {
                                    char c = chars[i];
                                    int key;
                                    switch (i % 5)
                                    {
                                        case 0:
                                            key = 37;
                                            break;
                                        case 1:
                                            key = 9;
                                            break;
                                        case 2:
                                            key = 51;
                                            break;
                                        case 3:
                                            key = 110;
                                            break;
                                        default:
                                            key = 61;
                                            break;
                                    }
                                    chars[i] = (char) (key ^ c);
                                }
                                return new String(chars).intern();
                            }

                            // Leaves arrays of two or more characters untouched. A single
                            // character is first XORed with 0x3d.
                            private char[] keyChars(String s)
                            {
                                char[] chars = s.toCharArray();
                                if (chars.length < 2)
                                {
                                    chars[0] ^= 0x3d;
                                }
                                return chars;
                            }

                            @Override
                            public void onClick(DialogInterface dialog,
                                int which)
                            {
                                // clean up dialog
                                dialog.dismiss();
                                dialog.cancel();

                                // Opens a fresh name dialog so the user can try again; its answer
                                // comes back into this same method.
                                FragmentManager fm = getSupportFragmentManager();
                                InputDialogFragment dialogFragment = new InputDialogFragment();

                                Bundle args = new Bundle();
                                args.putInt(argKeys[0],
                                    R.string.save_identity);
                                args.putString(argKeys[2],
                                    getString(R.string.enter_new_file_name));

                                args.putString(
                                    argKeys[1],
                                    InputDialogFragment.DialogType.IDENTITY_NAME
                                        .toString());

                                dialogFragment.setArguments(args);

                                dialogFragment
                                    .show(
                                        fm,
                                        getResources()
                                            .getString(
                                                R.string.save_identity));
                                dismissPromptHandler(dialogFragment);
                            }
                        });
                }
                // The identity-name case ends here, so the PIN branches below do not run for it.
                if (!coverityTrue)
                {
                    return;
                }
            }
            // PIN for a notification challenge. The identity is looked up by instanceId, and the
            // task uses the notification's transaction id and hash algorithm.
            if (dialogType.equals(InputDialogFragment.DialogType.PIN_PROMPT)
                && notify)
            {
                if (path == null || path.trim().length() <= 0)
                {
                    return;
                }
                // Reset before the spinner starts so the spinner thread waits for this task's
                // callback.
                challengeFetched = false;
                showWaitSpinner();

                IdentityStore store = SmartCredentialApp
                    .getSmartCredentialIdentityStore();

                SmartCredentialIdentity identity = getSmartCredentialIdentity(instanceId);

                // With a device connected, a PIN for another identity is refused, just as in
                // onFetchTaskFinished.
                if (connectedDevice != null)
                {
                    IdentityStore store2 = SmartCredentialApp
                        .getSmartCredentialIdentityStore();
                    SmartCredentialIdentity credentialIdentity = store2.getCurrentIdentity();
                    String idString = credentialIdentity
                        .getData(this);

                    if (!idString.equals(identity.getData(this)))
                    {
                        /*
                         * Different credential: close out challengeFetched and
                         * display appropriate message.
                         */
                        DialogHelper.showMessage(this,
                            getString(R.string.wrong_identity,
                                identity.getName()));
                        challengeFetched = true;
                        return;
                    }
                    else if (coverityTrue)
                    {
                        store.setCurrentIdentity(identity);
                    }
                }
                else
                {
                    store.setCurrentIdentity(identity);
                }

                // Saving the PIN with the current time starts the session window that
                // fetchChallenge and onPollTaskFinished measure against.
                identity.setCurrentPin(path);
                identity.setLastPinPrompt(System.currentTimeMillis());

                store.updateIdentity(identity, identity.getName(),
                    identity.isDefaultIdentity(),
                    identity.hasTransactionUrl(),
                    identity.getTransactionUrl(),
                    identity.getProviderAddress(),
                    identity.isNotificationsSupported());
                // Cleared once the PIN is used, so the next PIN prompt is treated as a polled
                // challenge.
                notify = false;

                SecurityChallengeTask securityTask = new SecurityChallengeTask(
                    SmartCredentialMainActivity.this, identity,
                    transactionId, hashAlg, path);
                securityTask.execute();
                if (!coverityTrue)
                {
                    return;
                }
            }
            // PIN for a polled challenge. The identity comes from pollResult when it has one,
            // otherwise from instanceId.
            if (dialogType.equals(InputDialogFragment.DialogType.PIN_PROMPT)
                && path != null && path.trim().length() > 0)
            {
                challengeFetched = false;
                showWaitSpinner();
                IdentityStore store = SmartCredentialApp
                    .getSmartCredentialIdentityStore();

                SmartCredentialIdentity identity;
                if (pollResult == null || pollResult.getIdentity() == null || coverityTrue)
                {
                    identity = getSmartCredentialIdentity(instanceId);
                }
                else
                {
                    identity = pollResult.getIdentity();
                }

                if (connectedDevice != null)
                {
                    IdentityStore store2 = SmartCredentialApp
                        .getSmartCredentialIdentityStore();
                    SmartCredentialIdentity credentialIdentity = store2.getCurrentIdentity();
                    String idString = credentialIdentity
                        .getData(this);

                    if (!idString.equals(identity.getData(this)))
                    {
                        /*
                         * Different credential: close out challengeFetched and
                         * display appropriate message.
                         */
                        DialogHelper.showMessage(this,
                            getString(R.string.wrong_identity,
                                identity.getName()));
                        challengeFetched = true;
                        return;
                    }
                    else if (coverityTrue)
                    {
                        store.setCurrentIdentity(identity);
                    }
                }
                else
                {
                    store.setCurrentIdentity(identity);
                }

                identity.setCurrentPin(path);
                identity.setLastPinPrompt(System.currentTimeMillis());

                store.updateIdentity(identity, identity.getName(),
                    identity.isDefaultIdentity(),
                    identity.hasTransactionUrl(),
                    identity.getTransactionUrl(),
                    identity.getProviderAddress(),
                    identity.isNotificationsSupported());

                SecurityChallengeTask securityTask;
                // A stored poll result supplies the transaction id and hash algorithm. Without
                // one, the values from the notification extras are used.
                if (pollResult != null)
                {
                    securityTask = new SecurityChallengeTask(
                        SmartCredentialMainActivity.this,
                        pollResult.getIdentity(), pollResult.getTransactionId(),
                        pollResult.getHashAlgorithm(), path);
                    if (coverityTrue)
                    {
                        securityTask = new SecurityChallengeTask(
                            SmartCredentialMainActivity.this, identity,
                            transactionId, hashAlg, path);
                    }
                }
                else
                {
                    securityTask = new SecurityChallengeTask(
                        SmartCredentialMainActivity.this, identity,
                        transactionId, hashAlg, path);
                }

                securityTask.execute();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first press is handled; held-key repeats (repeat count above 0) go to the
        // default handling. Returning true keeps the system from finishing the activity, since
        // close() decides that.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            close();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Posts a notification that only sets the LED: 500 ms on and 250 ms off. It always uses
     * notification id 0, so each call replaces the last one.
     */
    private void turnLedOn()
    {
        NotificationManager nm = (NotificationManager) getSystemService(STRINGS[43]);
        Notification notification = new Notification();
        notification.ledARGB = 0x7f00;
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
        notification.ledOnMS = 500;
        notification.ledOffMS = 250;
        nm.notify(0, notification);
    }

    /**
     * Expects the intent to carry extras; both callers check that first. notify becomes true only
     * when all three values are present, so a partial notification never starts a fetch.
     */
    private void getNotifyIntentExtras()
    {
        hashAlg = getIntent().getExtras().getString(STRINGS[16]);
        instanceId = getIntent().getExtras().getString(STRINGS[15]);
        transactionId = getIntent().getExtras().getString(STRINGS[14]);

        notify = hashAlg != null && instanceId != null && transactionId != null;

    }

    /**
     * setIntent makes getIntent() return this new intent in the onResume that follows. Only an
     * intent with the transaction extra and category STRINGS[34] updates the notification fields;
     * the challenge itself is fetched in onResume.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        if (intent != null && !(intent.getExtras() == null)
            && intent.getExtras().getString(STRINGS[14]) != null
            && !(intent.getCategories() == null)
            && intent.hasCategory(STRINGS[34]))
        {
            getNotifyIntentExtras();
        }
    }

    /**
     * Each case returns true once handled. Under debugFlag each case falls into the next one, as
     * the comment inside notes.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean coverityTrue = debugFlag;

        // While debugFlag is set each case falls through to the next one.
        switch (item.getItemId())
        {
            case R.id.about:
            {
                String versionNameString = "";
                try
                {
                    PackageInfo pInfo = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                    versionNameString = pInfo.versionName;

                    // Splits the version name at its last dot. For example, 4.2.1 becomes 4.2 and
                    // 1, joined again with STRINGS[19] between them.
                    int lastDot = versionNameString.lastIndexOf('.');

                    String majorString = versionNameString.substring(0,
                        lastDot);
                    String minorString = versionNameString
                        .substring(lastDot + 1);

                    versionNameString = majorString + STRINGS[19] + minorString
                                        + "";
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // ignored
                }

                StringBuilder helloTxtBuilder = new StringBuilder(
                    getString(R.string.product_name)).append('\n')
                    .append(getString(R.string.copyright))
                    .append('\n')
                    .append(getString(R.string.app_version, versionNameString))
                    .append('\n')
                    .append(getString(R.string.about_body));

                SpannableString helloTxt = new SpannableString(
                    helloTxtBuilder.toString());

                // Linkify marks web URLs in the text, and LinkMovementMethod makes those links
                // respond to taps.
                Linkify.addLinks(helloTxt, Linkify.WEB_URLS);

                TextView hello = new TextView(this);
                hello.setPadding(standardPaddingSize, 0, standardPaddingSize,
                    0);
                hello.setText(helloTxt);
                hello.setMovementMethod(LinkMovementMethod.getInstance());
                DialogHelper.showViewDialog(this, hello, R.string.about_title);

                if (!coverityTrue)
                {
                    return true;
                }
            }
            case R.id.disable_auto_connect:
            {
                // The service call runs off the UI thread. The activity for the action is started
                // only when the service reports that it turned auto connect off.
                new Thread()
                {
                    // Intent action for the activity started below, unmasked once per thread
                    // object.
                    private final String action = decodeAction(actionChars(""));

                    // Same five-key XOR scheme as the other decoders, with this thread's own keys.
                    private String decodeAction(char[] chars)
                    {
                        int length = chars.length;
                        for (int i = 0; length > i; i++)
                        {
                            char c = chars[i];
                            int key;
                            switch (i % 5)
                            {
                                case 0:
                                    key = 13;
                                    break;
                                case 1:
                                    key = 81;
                                    break;
                                case 2:
                                    key = 103;
                                    break;
                                case 3:
                                    key = 47;
                                    break;
                                default:
                                    key = 93;
                                    break;
                            }
                            chars[i] = (char) (key ^ c);
                        }
                        return new String(chars).intern();
                    }

                    // Leaves arrays of two or more characters untouched. A single character is
                    // first XORed with 0x5d.
                    private char[] actionChars(String s)
                    {
                        char[] chars = s.toCharArray();
                        if (chars.length < 2)
                        {
                            chars[0] ^= 0x5d;
                        }
                        return chars;
                    }

                    @Override
                    public void run()
                    {
                        if (service.turnOffAutoConnectIfRequired())
                        {
                            SmartCredentialApp.getOptionsStore().setCount(
                                getSupportActionBar().getSelectedNavigationIndex());

                            Intent intent = new Intent();
                            intent.setAction(action);
                            startActivity(intent);
                        }
                    }
                }.start();
                if (!coverityTrue)
                {
                    return true;
                }
            }
            case R.id.settings:
            {
                // Settings open only when the service reports that it turned auto connect off.
                // SettingsActivity gets the paired device list and the session auto-connect flag,
                // each keyed by a class name.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        if (service.turnOffAutoConnectIfRequired())
                        {
                            SmartCredentialApp.getOptionsStore().setCount(
                                getSupportActionBar().getSelectedNavigationIndex());

                            Intent settings = new Intent(
                                SmartCredentialMainActivity.this,
                                SettingsActivity.class);
                            settings.putExtra(BluetoothDeviceEntry.class
                                .getName(), namedPairedDevices);
                            settings.putExtra(Boolean.class.getName(),
                                service.isAutoConnectDisabledForSession());
                            startActivity(settings);
                        }
                    }
                }.start();
                if (!coverityTrue)
                {
                    return true;
                }
            }
            case R.id.add_identity:
            {
                // The name typed in is handled by onFinishedDialog as IDENTITY_NAME.
                doAddIdentity();
                if (!coverityTrue)
                {
                    return true;
                }
            }
            case R.id.main_menu:
            {
                // Ignored while a spinner is running, so only one fetch is in progress at a time.
                if (isAnimating)
                {
                    return true;
                }
                showWaitSpinner();
                challengeFetched = false;
                notify = false;

                // Polls with all stored identities; the outcome arrives in onPollTaskFinished or
                // onPollTaskFailed.
                IdentityListTask idTask = new IdentityListTask(this);

                SmartCredentialIdentity smartCredentialArray[] = SmartCredentialApp
                    .getSmartCredentialIdentityStore().getIdentities();
                idTask.execute(smartCredentialArray);

                ActionBar bar = getSupportActionBar();
                // Tab 0 is selected first so the challenge tab is selected afresh and its fragment
                // rebuilt even if it was already showing.
                bar.setSelectedNavigationItem(0);
                bar.setSelectedNavigationItem(SECURITY_CHALLENGE_TAB);

                if (!coverityTrue)
                {
                    return true;
                }
            }
            case R.id.ab_pin_pad:
            {
                // Starts an activity with action STRINGS[18] and data URI STRINGS[20].
                Intent intent = new Intent(STRINGS[18], Uri.parse(STRINGS[20]));
                startActivity(intent);

                if (!coverityTrue)
                {
                    return true;
                }
            }
            case R.id.security_challenge:
            {
                if (isAnimating)
                {
                    return true;
                }

                // Same tab 0 then challenge tab step as above, forcing a fresh challenge fragment.
                ActionBar bar = getSupportActionBar();
                bar.setSelectedNavigationItem(0);
                bar.setSelectedNavigationItem(SECURITY_CHALLENGE_TAB);
                if (!coverityTrue)
                {
                    return true;
                }
            }
            case android.R.id.home:
            {
                if (isAnimating)
                {
                    return true;
                }

                // Home also refreshes the challenge tab. Only under debugFlag does the default
                // handling run as well.
                ActionBar bar = getSupportActionBar();
                bar.setSelectedNavigationItem(0);
                bar.setSelectedNavigationItem(SECURITY_CHALLENGE_TAB);
                if (!coverityTrue)
                {
                    return true;
                }
                return super.onOptionsItemSelected(item);
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the name dialog used to create an identity, with the same argument keys as the PIN
     * prompt, and closes it after the handler delay.
     */
    private void doAddIdentity()
    {
        FragmentManager fm = getSupportFragmentManager();
        InputDialogFragment dialogFragment = new InputDialogFragment();

        Bundle args = new Bundle();
        args.putInt(STRINGS[17], R.string.save_identity);
        args.putString(STRINGS[22],
            getString(R.string.enter_new_file_name));
        args.putString(STRINGS[21],
            InputDialogFragment.DialogType.IDENTITY_NAME.toString());
        dialogFragment.setArguments(args);

        dialogFragment.show(fm,
            getResources().getString(R.string.save_identity));
        dismissPromptHandler(dialogFragment);
    }

    /*
     * This method handles the gesture or button press that connects a selected
     * Smart Card to the service
     */
    private void connectionManagement(final BluetoothDeviceEntry entry)
    {
        // Picking the already-connected entry means disconnect, so selectedEntry becomes null.
        // With a device connected, the current connection is cancelled and, for a different entry,
        // swapped to it and the finder launched. With nothing connected, a connection is requested
        // and the finder launched only on success.
        boolean coverityTrue = debugFlag;
        BluetoothDeviceEntry selectedEntry = entry;
        if (selectedEntry.equals(connectedDevice)
            && coverityTrue == false)
        {
            selectedEntry = null;
        }

        if (connectedDevice != null)
        {
            OptionsStore optionsStore = SmartCredentialApp.getOptionsStore();

            // On a disconnect, auto connect is turned off for the session if option flag nine is
            // set, it is not already off, and the connected device's name matches the stored token
            // ignoring case, so the device is not reconnected right away.
            if (selectedEntry == null && optionsStore.isFlagNine()
                && !service.isAutoConnectDisabledForSession()
                && connectedDevice.getName().equalsIgnoreCase(
                    optionsStore.getToken()))
            {
                service.setAutoConnectDisabledForSession(true);
                DialogHelper.showMessage(this,
                    getString(R.string.disabling_click_count_a));
            }
            service.cancelConnection();

            if (selectedEntry != null)
            {
                service.swapConnection(selectedEntry.getName());
                BluetoothFinderLauncher.launch(SmartCredentialMainActivity.this,
                    service.getBluetoothServiceFinder(selectedEntry));
            }
            if (!coverityTrue)
            {
                return;
            }
        }
        if (selectedEntry != null && service.requestConnection(selectedEntry.getName()))
        {
            BluetoothFinderLauncher.launch(this,
                service.getBluetoothServiceFinder(selectedEntry));
        }
    }

    /**
     * Asks before acting. Tapping the connected device confirms a disconnect; tapping another
     * device while connected warns about the switch. With no device connected, it acts at once.
     */
    public void manageConnection(final BluetoothDeviceEntry device)
    {
        boolean coverityTrue = debugFlag;
        if (device.equals(connectedDevice))
        {
            DialogHelper.showConfirmDialog(this,
                getString(R.string.confirm_disconnect, device.getName()),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the positive button goes on to connectionManagement; any other
                        // button just cancels the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            dialog.dismiss();
                            connectionManagement(device);
                            if (!debugFlag)
                            {
                                return;
                            }
                        }
                        dialog.cancel();
                    }
                });
            if (!coverityTrue)
            {
                return;
            }
        }
        if (connectedDevice != null)
        {
            DialogHelper.showWarningConfirmDialog(this,
                getString(R.string.confirm_switch_device, connectedDevice.getName()),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            dialog.dismiss();
                            connectionManagement(device);
                            if (!debugFlag)
                            {
                                return;
                            }
                        }
                        dialog.cancel();
                    }
                });
            if (!coverityTrue)
            {
                return;
            }
        }
        connectionManagement(device);
    }

    /**
     * Returns null unless the external storage state equals STRINGS[42]. It runs the command
     * STRINGS[41] and, for output lines whose third space-separated field equals STRINGS[40],
     * collects the second field. It returns the first of those paths, with a separator added, that
     * contains the file STRINGS[38], or null if none does.
     */
    @Override
    public String microSDCardPath()
    {
        BufferedReader reader = null;
        boolean coverityTrue = debugFlag;
        if (Environment.getExternalStorageState().equals(STRINGS[42]))
        {
            ArrayList<String> mounts = new ArrayList<String>();
            try
            {
                InputStream is = Runtime.getRuntime().exec(STRINGS[41])
                    .getInputStream();
                reader = new BufferedReader(new InputStreamReader(is,
                    STRINGS[39]));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.indexOf(STRINGS[40]) <= -1)
                    {
                        continue;
                    }
                    // For example, a line a b c splits into three fields; c is compared with
                    // STRINGS[40] and b is kept as the mount path.
                    String[] parts = line.split(" ");
                    if (parts.length > 2 && parts[2].equals(STRINGS[40]))
                    {
                        mounts.add(parts[1]);
                    }
                    if (coverityTrue)
                    {
                        break;
                    }
                }
            }
            catch (IOException e)
            {
                // no mount points found
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        // ignored
                    }
                }
            }
            for (String mount : mounts)
            {
                String path = mount + File.separator;
                if (new File(path + STRINGS[38]).exists())
                {
                    return path;
                }
                if (coverityTrue)
                {
                    break;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        // Clears all pending notification state and sets challengeFetched whatever the result,
        // which also closes the spinner left running since the challenge activity was launched.
        super.onActivityResult(requestCode, resultCode, data);
        challengeFetched = true;
        notify = false;
        hashAlg = null;
        transactionId = null;
        instanceId = null;
        if (resultCode == RESULT_OK)
        {
            if (data == null)
            {
                return;
            }
            // The three extras are copied into a map under the same keys. Its being non-null is
            // what makes onResume switch to the challenge tab.
            ChallengeResult challengeResult = (ChallengeResult) data
                .getExtras().getSerializable(STRINGS[5]);
            ChallengeData challengeData = (ChallengeData) data.getExtras()
                .getSerializable(STRINGS[8]);
            SmartCredentialIdentity identity = (SmartCredentialIdentity) data
                .getExtras().getSerializable(STRINGS[7]);
            securityChallengeResult = new HashMap<String, Object>();
            securityChallengeResult.put(STRINGS[5], challengeResult);
            securityChallengeResult.put(STRINGS[8], challengeData);
            securityChallengeResult.put(STRINGS[7], identity);
            if (!debugFlag)
            {
                return;
            }
        }
        // A cancel with the boolean extra STRINGS[6] set makes the next onResume start a new
        // identity poll.
        if (resultCode == RESULT_CANCELED && data != null
            && data.getExtras().getBoolean(STRINGS[6]))
        {
            focusReturned = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // disable_auto_connect is shown and enabled only when no device is connected, the current
        // identity is not hardware-backed, and a Bluetooth adapter exists.
        boolean connected = connectedDevice != null;
        boolean isH = SmartCredentialApp.getSmartCredentialIdentityStore().getCurrentIdentity()
            .isHardwareBacked();
        boolean noBt = bluetoothAdapter == null;

        MenuItem disableAutoConnect = menu.findItem(R.id.disable_auto_connect);
        disableAutoConnect.setEnabled(!connected && !isH && !noBt);
        disableAutoConnect.setVisible(!connected && !isH && !noBt);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        boolean coverityTrue = debugFlag;
        super.onResume();
        Logger.debug(STRINGS[37]);

        // The service work runs only once it is bound; on the first resume after onCreate the
        // binding is usually not finished yet.
        if (service != null)
        {
            boolean monitorRssi = connectedDevice != null || coverityTrue;
            if (connectedDevice == null)
            {
                SmartCredentialIdentity lastViewedIdentity;
                lastViewedIdentity = SmartCredentialApp
                    .getSmartCredentialIdentityStore().getCurrentIdentity();
                if (lastIdentity != null)
                {
                    if (!lastIdentity.equals(lastViewedIdentity))
                    {
                        service.setNewCredential(lastViewedIdentity);
                    }
                    lastIdentity = null; // only set the credential once
                }
                service.turnOnAutoConnectIfRequired(); // turn on auto connect if
                                                       // required
            }

            // The placeholder entry from onServiceConnected has a null device, so RSSI monitoring
            // is not re-enabled for it.
            if (monitorRssi && connectedDevice.getDevice() != null)
            {
                service.enableMonitorRSSI(); // re-activate RSSI monitoring thread.
            }
        }

        // A cancelled challenge that asked for a refocus re-polls all identities here, with
        // challengeFetched cleared so the flag waits for the new poll.
        if (focusReturned == true)
        {
            challengeFetched = false;
            focusReturned = false;

            IdentityListTask identityListTask = new IdentityListTask(this);

            IdentityStore store = SmartCredentialApp
                .getSmartCredentialIdentityStore();
            SmartCredentialIdentity smartCredentialArray[] = store.getIdentities();
            identityListTask.execute(smartCredentialArray);

        }

        if (securityChallengeResult != null)
        {
            // Tab 0 then the challenge tab forces a fresh challenge fragment to show the pending
            // result.
            ActionBar bar = getSupportActionBar();
            bar.setSelectedNavigationItem(0);
            bar.setSelectedNavigationItem(SECURITY_CHALLENGE_TAB);
        }

        else
        {
            // The tab is chosen in order of priority. A pending notification selects a tab and
            // then fetches its challenge. Otherwise an intent with category STRINGS[33] opens the
            // smart card tab, and anything else falls back to setSelectedTab.
            boolean selectByIntent = true;
            if (notify)
            {
                setSelectedTab();

                fetchChallenge();
                selectByIntent = coverityTrue;
            }

            if (selectByIntent)
            {
                if (getIntent() != null
                    && getIntent().getCategories() != null
                    && getIntent().hasCategory(STRINGS[33]))
                {
                    setSmartCardSelectedTab();

                    if (coverityTrue)
                    {
                        setSelectedTab();
                    }
                }
                else
                {
                    setSelectedTab();
                }
            }

            // The paired-device list is refreshed on every resume that shows no pending challenge
            // result.
            getNamedPairedDevices();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.debug(STRINGS[25]);
    }

    /**
     * Selects the challenge tab and then tab 0, so the smart card tab gets a fresh fragment even
     * if it was already selected.
     */
    private void setSmartCardSelectedTab()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setSelectedNavigationItem(SECURITY_CHALLENGE_TAB);
        actionBar.setSelectedNavigationItem(0);
    }

    /**
     * Saved state wins once: its tab and connected device are restored and the bundle is dropped.
     * Next, a pending notification opens the challenge tab. Otherwise the tab index stored through
     * OptionsStore.setCount is used. For example, leaving from the identity tab stores 2, and the
     * next start opens tab 2.
     */
    private void setSelectedTab()
    {
        boolean coverityTrue = debugFlag;
        if (instanceState != null)
        {
            int tabPos = instanceState.getInt(STRINGS[4]);

            connectedDevice = (BluetoothDeviceEntry) instanceState
                .getSerializable(STRINGS[3]);
            // Restored once: later resumes keep the current tab and device
            instanceState = null;
            if (!coverityTrue)
            {
                getSupportActionBar().setSelectedNavigationItem(tabPos);
                return;
            }
        }

        if (notify == true)
        {
            if (coverityTrue == false)
            {
                getSupportActionBar().setSelectedNavigationItem(
                    SECURITY_CHALLENGE_TAB);
                return;
            }

        }

        getSupportActionBar().setSelectedNavigationItem(
            SmartCredentialApp.getOptionsStore().getCount());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The device is saved only when it is non-null, so a restore without a device leaves
        // connectedDevice null.
        int tabPos = getSupportActionBar().getSelectedTab().getPosition();
        savedInstanceState.putInt(STRINGS[4], tabPos);

        if (connectedDevice != null)
        {
            savedInstanceState.putSerializable(STRINGS[3],
                connectedDevice);
        }
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        final ActionBar bar;

        super.onCreate(savedInstanceState);

        // GCM support on the device and in the manifest is checked before anything else is set up.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        hardwareCredential = SmartCredentialApp
            .getHardwareSmartCredential();
        // The activity becomes the hardware credential's listener. onDestroy releases the
        // credential again.
        hardwareCredential.setListener(this);

        standardPaddingSize = getResources().getInteger(
            R.integer.standard_padding_factor);

        // explicitly start and bind to service
        startAndBindToService();
        setContentView(R.layout.activity_smartcredential);
        final String regId = GCMRegistrar.getRegistrationId(this);
        // GCMRegistrar returns an empty string when the device has no registration id, so
        // registration with sender STRINGS[35] is requested only then.
        if (regId.equals(""))
        {
            GCMRegistrar.register(this, STRINGS[35]);
        }

        instanceState = savedInstanceState;

        boolean selectByCategory = true;
        // A notification intent (transaction extra plus category STRINGS[34]) loads the pending
        // challenge and, unless debugFlag is set, skips the category-based smart card selection.
        if (getIntent() != null
            && getIntent().getExtras() != null
            && getIntent().getExtras().getString(STRINGS[14]) != null
            && getIntent().getCategories() != null
            && getIntent().hasCategory(STRINGS[34]))
        {
            getNotifyIntentExtras();
            selectByCategory = debugFlag;
        }
        if (selectByCategory && getIntent() != null
            && getIntent().getCategories() != null
            && getIntent().hasCategory(STRINGS[33]))
        {
            setSmartCardSelectedTab();
        }

        bar = getSupportActionBar();
        bar.setTitle(R.string.app_name);
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        String tabLabelSc = getResources().getString(
            R.string.tab_label_smartCard);

        // The tabs are added in the order smart card, security challenge, identity. This gives the
        // indexes 0, 1 and 2 that SECURITY_CHALLENGE_TAB and the saved tab index rely on.
        final ActionBar.Tab scTab = bar.newTab();
        scTab.setText(tabLabelSc);

        TabListener<SmartCardTabFragment> scTabListener = new TabListener<SmartCardTabFragment>(
            this,
            tabLabelSc, SmartCardTabFragment.class);

        scTab.setTabListener(scTabListener);
        bar.addTab(scTab);

        String tabLabelScChallenge = getResources().getString(
            R.string.tab_label_securityChallenge);

        final ActionBar.Tab scChallengeTab = bar.newTab();
        scChallengeTab.setText(tabLabelScChallenge);

        TabListener<SecurityChallengeTabFragment> scChallengeTabListener = new TabListener<SecurityChallengeTabFragment>(
            this, tabLabelScChallenge, SecurityChallengeTabFragment.class);

        scChallengeTab.setTabListener(scChallengeTabListener);
        bar.addTab(scChallengeTab);

        String tabLabelIdentity = getResources().getString(
            R.string.tab_label_identity);

        final ActionBar.Tab identityTab = bar.newTab();
        identityTab.setText(tabLabelIdentity);

        TabListener<IdentityTabFragment> identityTabListener = new TabListener<IdentityTabFragment>(
            this, tabLabelIdentity, IdentityTabFragment.class);

        identityTab.setTabListener(identityTabListener);
        bar.addTab(identityTab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu comes from R.menu.main; onPrepareOptionsMenu then decides whether
        // disable_auto_connect is shown.
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrator.identityGuard.mobilesc.model.SmartCardListener#
     * disableAnimatedActionIcon()
     */
    @Override
    public void disableAnimatedActionIcon()
    {
        Logger.debug(STRINGS[36]);

        SmartCredentialMainActivity.this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                animateActionIcon(false);
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrator.identityGuard.mobilesc.model.SmartCardListener#
     * enableAnimatedActionIcon()
     */
    @Override
    public void enableAnimatedActionIcon()
    {
        Logger.debug(STRINGS[44]);

        SmartCredentialMainActivity.this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                animateActionIcon(true);

            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solrator.identityGuard.mobilesc.model.SmartCardListener#
     * displayAlert(int)
     */
    @Override
    public void displayAlert(final int msgid)
    {
        SmartCredentialMainActivity.this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DialogHelper.showMessage(SmartCredentialMainActivity.this, getString(msgid));
            }
        });
    }

    /**
     * Turns on the notification LED.
     */
    @Override
    public void fieldEnterInitial()
    {
        // The LED notification is posted straight from the calling thread, with no switch to the
        // UI thread.
        turnLedOn();
    }

    @Override
    public void fieldExitFinal()
    {
        // Posts a runnable with an empty body to the UI thread; nothing else happens on field
        // exit.
        SmartCredentialMainActivity.this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
            }
        });
    }

    /**
     * Stores the connected device and rebuilds the smart card tab if it is
     * showing.
     * 
     * @param device
     *            the updated representation of the selected smart card device
     */
    @Override
    public void updateScreen(BluetoothDeviceEntry device)
    {
        connectedDevice = device;

        ActionBar bar = getSupportActionBar();

        // The fragment is updated only when the smart card tab is showing. Otherwise only the
        // field changes, and the tab picks up the device when it is next built.
        if (bar.getSelectedNavigationIndex() == 0
            && bar
                .getSelectedTab()
                .getText()
                .equals(
                    getResources().getString(R.string.tab_label_smartCard)))
        {
            final SmartCardTabFragment scTabFragment;

            scTabFragment = (SmartCardTabFragment) getSupportFragmentManager()
                .findFragmentByTag(
                    getResources().getString(R.string.tab_label_smartCard));
            // pass the new connected device to the fragment.
            scTabFragment.setConnectedDevice(device);
            // The fragment gets the device at once, but the rebuild is posted to the UI thread
            // because this callback can arrive on another thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    scTabFragment.rebuildScreen();
                }
            });
        }
    }

    /**
     * Returns null when no device is connected.
     */
    public BluetoothDeviceEntry getConnectedDevice()
    {
        return connectedDevice;
    }

    /**
     * Returns the map built in onActivityResult, or null when no result is pending.
     */
    public Map<String, Object> getSecurityChallengeResult()
    {
        return securityChallengeResult;
    }

    /**
     * Clearing the map stops onResume from switching to the challenge tab again on every resume.
     */
    public void resetSecurityChallengeResult()
    {
        securityChallengeResult = null;
    }

    /**
     * Closes the spinner first. A null cause shows the generic session failure and RETRY_LATER
     * shows the retry message; any other cause shows nothing.
     */
    @Override
    public void onPollTaskFailed(
        TransactionServiceException.TransactionServiceExceptionCause cause)
    {
        challengeFetched = true; // turn off progress dialog that is showing.

        if (cause == null)
        {
            DialogHelper.showMessage(this, getString(R.string.smartcredential_session_init_fail));
        }

        if (cause != null
            && cause.equals(TransactionServiceException.TransactionServiceExceptionCause.RETRY_LATER))
        {
            DialogHelper.showMessage(this, getString(R.string.smartcredential_session_init_fail_retry_later));
        }

    }

    /**
     * A null result means nothing was pending. It tells the user polling is not set up when no
     * identity has a non-empty transaction URL, and otherwise shows the STRINGS[2] toast. A real
     * result is stored in pollResult and checked for connectivity and identity match. The PIN
     * policy then picks, as in fetchChallenge, between a prompt and a task with the cached session
     * PIN.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public void onPollTaskFinished(PollResult result)
    {
        boolean coverityTrue = debugFlag;
        boolean hasUrL;
        if (result == null)
        {
            IdentityStore idStore = SmartCredentialApp
                .getSmartCredentialIdentityStore();
            SmartCredentialIdentity[] identityArray = idStore.getIdentities();
            hasUrL = false;
            // Stops at the first identity with a non-empty transaction URL. Under debugFlag only
            // the first identity is checked.
            for (SmartCredentialIdentity id : identityArray)
            {

                if (id.hasTransactionUrl())
                {

                    String txnUrl = id.getTransactionUrl();
                    if (txnUrl != null && txnUrl.equals("") == false)
                    {
                        hasUrL = true;
                        if (!coverityTrue)
                        {
                            break;
                        }
                    }
                }
                if (coverityTrue)
                {
                    break;
                }
            }
            if (hasUrL == false)
            {
                DialogHelper.showMessage(this, getString(R.string.polling_not_set));

                if (coverityTrue)
                {
                    Toast.makeText(this, STRINGS[2], Toast.LENGTH_SHORT)
                        .show();
                }
            }
            else
            {
                Toast.makeText(this, STRINGS[2], Toast.LENGTH_SHORT)
                    .show();
            }

            challengeFetched = true; // turn off progress dialog

            return;
        }
        pollResult = result;
        SmartCredentialIdentity polledIdentity;
        polledIdentity = result.getIdentity();

        // Without a connection for the polled identity, the user is told, a warning is logged and
        // the spinner is closed; no PIN is requested.
        if (!ConnectivityHelper.hasConnection(this, polledIdentity))
        {
            DialogHelper.showMessage(
                this,
                getString(R.string.polling_data_no_connection,
                    polledIdentity));
            Logger.warn(STRINGS[1]
                        + polledIdentity.getName() + STRINGS[0]);
            challengeFetched = true;
        }
        else
        {
            if (connectedDevice != null)
            {
                IdentityStore store2 = SmartCredentialApp
                    .getSmartCredentialIdentityStore();
                SmartCredentialIdentity credentialIdentity = store2.getCurrentIdentity();
                String idString = credentialIdentity
                    .getData(this);

                // With a device connected, a challenge for a different identity is refused, so the
                // connected credential is never used for another identity.
                if (!idString.equals(polledIdentity.getData(this)))
                {

                    DialogHelper.showMessage(this,
                        getString(R.string.wrong_identity,
                            polledIdentity.getName()));
                    challengeFetched = true;

                    return;
                }
                else if (coverityTrue)
                {
                    SmartCredentialApp.getSmartCredentialIdentityStore()
                        .setCurrentIdentity(polledIdentity);
                }
            }
            else
            {
                SmartCredentialApp.getSmartCredentialIdentityStore().setCurrentIdentity(
                    polledIdentity);
            }

            if (polledIdentity.getPinPolicy().equals(PinPolicy.TRANSACTION))
            {
                promptForPin(polledIdentity);
                if (!coverityTrue)
                {
                    return;
                }
            }
            Long now = System.currentTimeMillis();
            Long lastPrompt = polledIdentity.getLastPinPrompt();

            int testTimeMins = 0;
            // Whole minutes since the last PIN entry, truncated. For example, 59 999 ms gives 0
            // minutes, so any positive session timeout still accepts the cached PIN.
            testTimeMins = (int) (((now - lastPrompt) / 1000) / 60);

            if (polledIdentity.getPinPolicy().equals(PinPolicy.SESSION)
                && polledIdentity.getCurrentPin() != null
                && (testTimeMins < polledIdentity.getSessionTimeout()
                || polledIdentity.getSessionTimeout() == 0))
            {
                // The task takes its transaction id and hash algorithm from the poll result, not
                // from the notification fields.
                SecurityChallengeTask securityTask = new SecurityChallengeTask(
                    SmartCredentialMainActivity.this, pollResult
                        .getIdentity(), pollResult.getTransactionId(), pollResult
                        .getHashAlgorithm(),
                    polledIdentity.getCurrentPin());
                securityTask.execute();
                if (!coverityTrue)
                {
                    return;
                }
            }
            promptForPin(polledIdentity);
        }
    }

    /**
     * @param identity
     */
    public void updateServiceCredential(SmartCredentialIdentity identity)
    {
        // Passes the identity straight to the bound service; the service must already be connected
        // when this is called.
        service.setNewCredential(identity);
    }

}
