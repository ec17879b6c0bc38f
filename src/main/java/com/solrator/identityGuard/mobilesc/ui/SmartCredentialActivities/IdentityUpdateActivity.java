package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import org.tinylog.Logger;

/**
 * This <tt>class</tt> Manages updating an existing identity
 * 
 */
public class IdentityUpdateActivity extends IdentityActivity {

    // Essential Android Members
    /**
     * regPassword and scId are assigned only for a partially activated identity. In every other
     * status they stay null and their rows are hidden.
     */
    private EditText transactionUrl;
    private EditText regPassword;
    private EditText scId;
    private ToggleButton supportsNotifications;

    /**
     * Supplies the description text that IdentityActivity uses for this screen.
     */
    @Override
    protected String getActivityDescriptionString() {
        return getString(R.string.update_activity_description);
    }

    /**
     * Initialize the contents of the Activity's screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, where
        // unsaved changes are prompted for before leaving.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.update_identity);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Logger.debug("Identity update activity being initialized");

        // Turn off callback which we no longer need
        getBluetoothManager().registerCallbackIntent(null, null);

        // Set the content view
        setContentView(R.layout.identity_update);

        // Get the edit field elements
        transactionUrl = (EditText) findViewById(R.id.url_input);
        supportsNotifications = (ToggleButton) findViewById(R.id.notifications);

        // If the identity is only partially activated, allow update of the activation
        // fields
        if (identity.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.PARTIALLY_ACTIVATED)) {
            // Only a partially activated identity may change its registration password and smart
            // credential ID, so only then are these inputs looked up.
            regPassword = (EditText) findViewById(R.id.reg_pwd_input);
            scId = (EditText) findViewById(R.id.sc_id_input);
        } else {

            // Get the rows of the registration fields
            TableRow rowRegpwd = (TableRow) findViewById(R.id.tableRow3);
            TableRow rowSCid = (TableRow) findViewById(R.id.tableRow4);

            // GONE rather than INVISIBLE, so the hidden rows also take up no space in the table.
            rowRegpwd.setVisibility(View.GONE);
            rowSCid.setVisibility(View.GONE);
        }

        // Get the summary text element and update
        TextView summary = (TextView) findViewById(R.id.summary);
        summary.setText(getString(R.string.update_summary, identity.getName()));

        // Fill in the fields from the identity and listen for notification changes
        transactionUrl.setText(identity.getProviderUrl());
        // The stored value is set before the listener is attached, so filling the form does not
        // count as a change or refresh the menu.
        supportsNotifications.setChecked(identity.isNotificationsEnabled());
        supportsNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                supportsNotifications.setChecked(isChecked);
                // Rebuilds the menu so onPrepareOptionsMenu can show or hide save against the new
                // toggle state.
                invalidateOptionsMenu();
            }
        });

    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     * 
     * @param menu
     *            - The options menu in which you place your items.
     * 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.identity_edit_menu, menu);
        return true;
    }

    /**
     * Handles preparing the contents of the Activity's standard options menu.
     * 
     * @param menu
     *            - The options menu in which you place your items.
     * 
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // For update, delete is not available
        MenuItem item = menu.findItem(R.id.delete_item);
        // Delete is both hidden and disabled, so it cannot be triggered from the menu on this
        // screen.
        item.setEnabled(false);
        item.setVisible(false);

        // Disable save if there is no modification to the fields
        // This only happens after pushing the save button
        if (encodeComplete && (identity.isNotificationsEnabled() == supportsNotifications.isChecked())) {
            // Save is hidden only when encodeComplete is set and the toggle matches the stored
            // setting. A changed URL alone does not bring it back here.
            item = menu.findItem(R.id.save_item);
            item.setEnabled(false);
            item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles callbacks for item selection within the options menu.
     * 
     * @param item
     *            - The specific menu item.
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        // Get the button selection
        switch (item.getItemId()) {
        case R.id.save_item:
            // While isAnimating is set, save and up are both ignored, so a second save cannot
            // start during an update.
            if (!isAnimating) {
                doSave();
            }
            break;
        case android.R.id.home:
            if (!isAnimating) {
                onSavePrompt();
            }
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;

    }

    @Override
    public void onBackPressed() {
        // Back leaves at once without the unsaved-changes prompt that the up arrow gives.
        Logger.info("Finishing activity");
        finish();
    }

    /**
     * Handle prompt to user to save incomplete form
     */
    private void onSavePrompt() {

        // Log
        Logger.info("Save requested");

        // The URL is trimmed before comparing, so added surrounding whitespace alone is not
        // treated as a change.
        String tp = transactionUrl.getText().toString().trim();

        // Only the URL and the notification toggle are compared. Edits made only to the
        // registration fields close the screen without a prompt.
        if (tp.equals(identity.getProviderUrl()) && (supportsNotifications.isChecked() == identity.isNotificationsEnabled())) {
            // Finish activity.
            finish();
        } else {
            Dialogs.askYesNo(this, getString(R.string.update_incomplete_prompt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes saves, and if validation fails the screen stays open with the alert. Any
                    // other answer finishes and discards the edits.
                    if (which == Dialog.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        doSave();
                    } else {
                        // Finish activity.
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Handle the user pressing the save button.
     */
    private boolean doSave() {
        // Returns true once the update has been handed to actBasedOnStatus. Returns false when a
        // Bluetooth check or field validation stops it.
        Logger.info("Save invoked");
        String name;
        // Make sure none of the editing fields grab soft input focus now as this
        // will slow down the entire flow
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        BluetoothManager bluetoothManager = getBluetoothManager();
        SmartCredentialManager smartCredentialManager = getSmartCredentialManager();
        // Disallow update if there is a device connected and we are trying to update anything but the current identity
        if (bluetoothManager.isBluetoothEnabled()
                && (bluetoothManager.getConnectedDevice() != null)
                && !smartCredentialManager.getCurrentSmartCredential().getSerialNumber().equals(identity.getSerialNumber())) {
            // Log
            Dialogs.displayAlert(this, getString(R.string.another_identity_in_use_manage_error));
            // With a device connected, an update to any identity other than the current one is
            // refused before anything is changed.
            Logger.error("Save interrupted: {}", getString(R.string.another_identity_in_use_manage_error));

            return false;

        }

        // turn off encoding if there is a notification change
        if (identity.isNotificationsEnabled() != supportsNotifications.isChecked())
            smartCredentialManager.setEncode(false);
        else smartCredentialManager.setEncode(true);
        // If connected to a bluetooth device and this identity is the current identity - prohibit registration
        // since bluetooth authentication may be in progress...
        if (bluetoothManager.isBluetoothEnabled()
                && (bluetoothManager.getConnectedDevice() != null)
                && smartCredentialManager.getCurrentSmartCredential().getSerialNumber().equals(identity.getSerialNumber())) {

            // Log
            Dialogs.displayAlert(this, getString(R.string.current_identity_update_error_when_connected_to_bluetooth));
            // setEncode has already run by this point. Together with the check above, any save
            // while a device is connected stops at one of the two checks.
            Logger.error("Update interrupted: {}", getString(R.string.current_identity_update_error_when_connected_to_bluetooth));
            return false;

        }

        // Get the service url and check it - it is required
        String serviceUrl = transactionUrl.getText().toString().trim();
        // The value was trimmed, so a whitespace-only URL is rejected as empty.
        if (serviceUrl != null && serviceUrl.length() != 0) {

            // Get the registration password and smart credential ID
            String sPassword = null;
            // Both stay null for an ACTIVATED identity and are passed to actBasedOnStatus as null.
            String sID = null;

            // These fields are only required if not activated
            if (!identity.getActivationStatus(this).equals(SmartCredentialActivationStatus.ACTIVATED)) {

                //get registration pwd and smart credential id from ui
                sPassword = regPassword.getText().toString().trim();
                sID = scId.getText().toString().trim();

                // The registration password is required
                if (sPassword == null || sPassword.length() == 0) {
                    // Log
                    Dialogs.displayAlert(this, getString(R.string.error_no_regpwd));
                    Logger.error("Save interrupted: {}", getString(R.string.error_no_regpwd));
                    return false;
                }

                // The smart credential ID is required
                if (sID == null || sID.length() == 0) {
                    // Log
                    Dialogs.displayAlert(this, getString(R.string.error_no_scid));
                    Logger.error("Save interrupted: {}", getString(R.string.error_no_scid));
                    return false;
                }
            }

            // Start the animation
            showWaitSpinner();

            // Build the intent used to receive callback from the update and registration
            Intent intent = getActivityManager().buildIntent(IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK, IdentityUpdateActivity.class);

            // Add action to indicate this is an UPDATE
            getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_ACTION, "UPDATE");
            // Keep the identity's current name
            name = (identity.getName());

            // Begin the update of the identity. Note: credentials can be null if this is an activated identity.
            actBasedOnStatus(intent, serviceUrl, sPassword, sID, name, supportsNotifications.isChecked());

            // End state
            return true;
        }
        // An empty URL is an error, so reset the transaction url to the
        // previous value
        else {
            Dialogs.displayAlert(this, getString(R.string.error_no_transaction_url));
            // The field is restored to the stored URL so the form is not left holding an empty
            // value.
            transactionUrl.setText(identity.getProviderUrl());
            Logger.error("Save interrupted: {}", getString(R.string.error_no_transaction_url));
            return false;
        }
    }

    /**
     * Updates the view with the wait screen and animation
     */
    private void showWaitSpinner() {

        final ProgressDialog progressSpinner = ProgressDialog.show(this, null, getString(R.string.register_identity_wait_text));
        progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Start a new thread to dismiss the dialog
        Thread thread = new Thread() {
            @Override
            public void run() {
                while (isAnimating) {
                    // wait for async callback to kick off smart credential activation
                }
                // Dismiss the dialog
                progressSpinner.dismiss();
                isAnimating = false;
            }
        };
        thread.start();
    }

    @Override
    protected String getLogTag() {
        // Tag used when this activity's log entries are labelled.
        return "IdentityUpdateActivity";
    }
}
