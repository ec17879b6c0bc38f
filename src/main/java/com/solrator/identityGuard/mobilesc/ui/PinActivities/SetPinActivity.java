package com.solrator.identityGuard.mobilesc.ui.PinActivities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import org.tinylog.Logger;

/**
 * Responsible for handling set pin requests.
 */
public class SetPinActivity extends PinActivity {

    private boolean saved = false; // state variable

    private EditText newPin;
    private EditText confirmPin;
    private String failedPin;

    private boolean blocked = false;
    private boolean failed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("SetPinActivity being initialized");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.pin_set_heading);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.pin_set);
        newPin = findViewById(R.id.new_pin);
        confirmPin = findViewById(R.id.confirm_pin);

        // Each edit refreshes the menu. The result of validateNewPin is discarded here; only
        // doSave acts on it.
        newPin.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                invalidateOptionsMenu();
                validateNewPin(newPin.getText().toString().trim(), confirmPin.getText().toString().trim(), identity);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        confirmPin.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                invalidateOptionsMenu();
                validateNewPin(newPin.getText().toString().trim(), confirmPin.getText().toString().trim(), identity);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        // apply the PIN rules for this identity
        addPinRules(identity);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.identity_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide the delete item as it is not relevant to this ui
        MenuItem delete = menu.findItem(R.id.delete_item);
        delete.setEnabled(false);
        delete.setVisible(false);

        // only show the save command if the new pin fields are filled
        if (!pinFieldsFilled()) {
            MenuItem save = menu.findItem(R.id.save_item);
            save.setVisible(false);
            save.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up and back skip the prompt only when failed is set and failedPin is not null.
                if (failed && failedPin != null) {
                    // PIN set failed, so just close this activity
                    finish();
                } else {
                    // otherwise prompt the user to save changes
                    onSavePrompt();
                }
                return true;
            case R.id.save_item:
                doSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (failed && failedPin != null) {
            // PIN set failed, so just close this activity
            finish();
        } else {
            // otherwise prompt the user to save changes
            onSavePrompt();
        }
    }

    private void onSavePrompt() {
        Logger.debug("Save Pin requested by user");
        // check if we have any changes and prompt if required
        if (newPin.getText().toString().trim().equals("") ||
                confirmPin.getText().toString().trim().equals("") || saved) {
            finish();

        } else {

            Dialogs.askYesNo(this, getString(R.string.change_pin_unsaved), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        // If the user answers yes, doSave runs. It may reject the input, and then
                        // the activity stays open.
                        doSave();

                    } else {
                        dialog.cancel();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Validates the input and initiates a set PIN request.
     */
    private boolean doSave() {
        Logger.debug("performing pin save");

        // If we are connected to the smart credential for a given identity then we only want to set the pin for the Identity in
        // use
        if (getBluetoothManager().getConnectedDevice() != null) {
            SmartCredential sc = getSmartCredentialManager().getCurrentSmartCredential();
            if (!getBluetoothManager().isBluetoothEnabled()
                    || getBluetoothManager().getConnectedDevice() == null
                    || sc.getSerialNumber().equals(identity.getSerialNumber())) {
                // if it is the same identity then proceed as before
            } else {
                Logger.debug("Save operation interrupted: {}", getString(R.string.another_identity_in_use_pin_error, identity.getName()));
                Dialogs.displayAlert(this, getString(R.string.another_identity_in_use_pin_error, identity.getName()));
                // failed is set and failedPin is cleared, so back and Up still show the save
                // prompt afterwards.
                failed = true;
                failedPin = null;
                return false;
            }
        }
        String newPinText = newPin.getText().toString().trim();
        String confirmPinText = confirmPin.getText().toString().trim();

        // ensure that the new pins match
        if (!newPinText.equals(confirmPinText)) {
            Logger.debug("Save operation interrupted: {}", getString(R.string.pin_mismatch));
            Dialogs.displayAlert(this, getString(R.string.pin_mismatch));
            return false;
        }

        if (!validateNewPin(newPinText, confirmPinText, identity)) {
            Logger.debug("Save operation interrupted: {}", getString(R.string.pin_invalid));
            Dialogs.displayAlert(this, getString(R.string.pin_invalid));
            return false;
        }

        // Ask SmartCredentialManager to process the PIN set request.
        Intent intent = getActivityManager().buildIntent(IntentTypes.PIN_SAVE_CALLBACK, SetPinActivity.class);
        // The result comes back as a PIN_SAVE_CALLBACK intent addressed to this activity.
        getSmartCredentialManager().savePin(this, identity, oldPin, newPinText, false, intent);
        return true;
    }

    /**
     * Checks whether the relevant fields have a value.
     *
     * @return true if the fields are filled
     */
    private boolean pinFieldsFilled() {
        // Values are trimmed, so a field holding only whitespace counts as empty.
        return !(newPin.getText().toString().trim().equals("") || confirmPin.getText().toString().trim().equals(""));
    }
}
