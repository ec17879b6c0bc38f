/*
 * Drives a PIN reset for an identity. On creation it requests an unblock challenge from the
 * smart-credential manager, and each result comes back as an intent of one of three callback types
 * that parseIntent routes to a handler. In manual mode the challenge is shown and the user types
 * the response; when auto_pi_reset is set the activity requests the response itself and shows a
 * spinner until onGetUnblockChallengeResponse fills the field. Saving checks for matching,
 * rule-conforming PINs and a non-empty response before calling resetPin, whose callback either
 * reports success and exits or clears the response and requests a fresh challenge.
 */
package com.solrator.identityGuard.mobilesc.ui.PinActivities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import org.tinylog.Logger;

/**
 * Responsible for handling reset pin requests.
 */
public class ResetPinActivity extends PinActivity {

    /**
     * Both rows are hidden when auto_pi_reset is set and shown otherwise.
     */
    private TableRow tableRow1;
    private TableRow tableRow2;
    private EditText unblockResponse;
    private EditText newPin;
    private EditText confirmPin;

    private boolean isAnimating = false; // ui spinner helper
    /**
     * The spinner thread started in showWaitSpinner polls this flag while the UI thread sets it in
     * onGetUnblockChallengeResponse; volatile makes that write visible to the polling loop.
     */
    private volatile boolean responseSent = false; // ui spinner helper

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.reset_pin);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.pin_reset);
        unblockResponse = findViewById(R.id.unblock_response);
        unblockResponse.addTextChangedListener(genericTextWatcher);
        newPin = findViewById(R.id.new_pin);
        newPin.addTextChangedListener(genericTextWatcher);
        confirmPin = findViewById(R.id.confirm_pin);
        confirmPin.addTextChangedListener(genericTextWatcher);
        tableRow1 = findViewById(R.id.tableRow1);
        tableRow2 = findViewById(R.id.tableRow2);
        // In auto mode the user never types the response: it is requested and written into
        // unblockResponse by onGetUnblockChallengeResponse, so these rows are hidden.
        if (auto_pi_reset) {
            tableRow1.setVisibility(View.GONE);
            tableRow2.setVisibility(View.GONE);
        } else {
            tableRow1.setVisibility(View.VISIBLE);
            tableRow2.setVisibility(View.VISIBLE);
        }

        // In auto mode without an identity, no challenge is requested; an info dialog naming
        // scSerialNumber is shown, and dismissing it returns to the identities tab.
        if (auto_pi_reset && identity == null) {
            if (identity == null) {
                Dialogs.displayInfo(this, getString(R.string.pin_reset_invalid_url, scSerialNumber), R.string.reset_pin, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        navigateUp();
                    }
                });
            }
        } else {
            // start unblock challenge request
            getPinUnblockChallenge();

            // apply the PIN rules for this identity
            addPinRules(identity);
        }
    }

    /**
     * Routes the callback intents built by doSave, getPinUnblockChallenge and
     * getPinUnblockChallengeResponse to their handlers after the superclass has parsed the intent;
     * an intent of any other type is left alone here.
     */
    @Override
    protected void parseIntent() {
        super.parseIntent();
        Logger.debug("Parsing incoming intent");
        if (getActivityManager().isIntentType(getIntent(), IntentTypes.PIN_UNBLOCK_CALLBACK)) {
            updateUiForPinUnblockChallenge(getActivityManager().getIntentStringData(getIntent(), IntentData.PIN_UNBLOCK_DATA));
        } else if (getActivityManager().isIntentType(getIntent(), IntentTypes.PIN_RESET_CALLBACK)) {
            onResetPinComplete(getActivityManager().getIntentBooleanData(getIntent(), IntentData.PIN_RESET_STATUS));
        }  else if (getActivityManager().isIntentType(getIntent(), IntentTypes.PIN_RESET_UNBLOCK_CHALLENGE_RES_CALLBACK)) {
            onGetUnblockChallengeResponse(getActivityManager().getIntentStringData(getIntent(), IntentData.PIN_UNBLOCK_DATA), getActivityManager().getIntentBooleanData(getIntent(), IntentData.PIN_RESET_STATUS));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.identity_edit_menu, menu);
        return true;
    }

    /**
     * Runs again each time invalidateOptionsMenu is called from the text watcher, so the save item
     * tracks the current field contents.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide the delete command as it is not available
        MenuItem delete = menu.findItem(R.id.delete_item);
        delete.setEnabled(false);
        delete.setVisible(false);
        boolean show = showSaveButton();
        MenuItem save = menu.findItem(R.id.save_item);
        // Save is visible and enabled only while showSaveButton holds, e.g. hidden while any field
        // is blank.
        save.setVisible(show).setEnabled(show);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any menu action, including ones passed to the superclass.
        hideKeyboard();
        boolean result;

        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow goes through the same unsaved-changes prompt as the back button.
            case android.R.id.home:
                onSavePrompt();
                result = true;
                break;
            case R.id.save_item:
                doSave();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        onSavePrompt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // The back key is consumed here and handled like the up arrow and onBackPressed.
            case KeyEvent.KEYCODE_BACK:
                onSavePrompt();
                return true;
            default:
                super.onKeyDown(keyCode, event);
        }

        return false;
    }

    /**
     * Leaves without prompting when any of the three fields is blank after trimming, using
     * navigateUp in auto mode and finish otherwise. When all are filled it asks first: yes runs
     * doSave and keeps the activity open until the reset callback arrives, and no leaves the same
     * way as the blank case.
     */
    private void onSavePrompt() {
        Logger.debug("Save requested by user");
        if (unblockResponse.getText().toString().trim().equals("") ||
                newPin.getText().toString().trim().equals("") ||
                confirmPin.getText().toString().trim().equals("")) {

            Logger.debug("Save cancelled because of bad input");
            if (auto_pi_reset) {
                navigateUp();
            } else {
                finish();
            }
        } else {

            Dialogs.askYesNo(this, getString(R.string.reset_pin_unsaved), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();

                        doSave();

                    } else {
                        Logger.debug("Save cancelled by user");
                        dialog.cancel();

                        if (auto_pi_reset) {
                            navigateUp();
                        } else {
                            finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Validates the input and initiates a reset PIN request.
     */
    private boolean doSave() {
        Logger.debug("Performing save");
        // close the virtual keyboard
        hideKeyboard();
        // Spaces are removed from inside the response as well as the ends, e.g. "12 34 56" becomes
        // "123456"; trim alone would keep the inner spaces.
        String unblockResponseText = unblockResponse.getText().toString().trim().replaceAll(" ", "");
        String newPinText = newPin.getText().toString().trim();
        String confirmPinText = confirmPin.getText().toString().trim();

        // ensure that the new pins match
        if (!newPinText.equals(confirmPinText)) {
            Dialogs.displayAlert(this, getString(R.string.pin_mismatch));
            Logger.error("Save operation interrupted: {}", getString(R.string.pin_mismatch));
            return false;
        }

        // The same validateNewPin check also gates the save button in showSaveButton.
        if (!validateNewPin(newPinText, confirmPinText, identity)) {
            Logger.error("Save operation interrupted: {}", getString(R.string.pin_invalid));
            Dialogs.displayAlert(this, getString(R.string.pin_invalid));
            return false;
        }

        // ensure that an unblock response was entered
        if (unblockResponseText.equals("")) {
            Logger.error("Save operation interrupted: {}", getString(R.string.pin_unblock_response));
            Dialogs.displayAlert(this, getString(R.string.pin_unblock_response));
            return false;
        }

        // ask the SmartCredentialManager to process the PIN reset request
        getSmartCredentialManager().resetPin(this, identity, newPinText, unblockResponseText, getActivityManager().buildIntent(IntentTypes.PIN_RESET_CALLBACK, ResetPinActivity.class));
        return true;
    }

    /**
     * Initiates a pin unblock challenge request.
     */
    private void getPinUnblockChallenge() {
        // Create the intent to handle the callback
        Intent intent = getActivityManager().buildIntent(IntentTypes.PIN_UNBLOCK_CALLBACK, ResetPinActivity.class);
        // pass the request to the SmartCredentialManager
        getSmartCredentialManager().requestPinUnblockChallenge(this, identity, intent);
    }

    /**
     * Initiates a pin unblock challenge response request.
     */
    private void getPinUnblockChallengeResponse(String challenge) {
        // Create the intent to handle the callback
        Intent intent = getActivityManager().buildIntent(IntentTypes.PIN_RESET_UNBLOCK_CHALLENGE_RES_CALLBACK, ResetPinActivity.class);
        // pass the request to the SmartCredentialManager
        getSmartCredentialManager().requestPinUnblockChallengeResponse(this, identity, challenge, regPass, intent);

    }

    /**
     * Checks whether the fields have a value.
     *
     * @return true if the fields are filled
     */
    private boolean pinFieldsFilled() {
        // A field holding only whitespace counts as empty.
        return !unblockResponse.getText().toString().trim().isEmpty() && !newPin.getText().toString().trim().isEmpty()
                && !confirmPin.getText().toString().trim().isEmpty();
    }

    /**
     * Handles the result of the reset PIN request.
     *
     * @param success true if the PIN was reset successfully
     */
    protected void onResetPinComplete(boolean success) {
        hideKeyboard();

        // On failure the typed response is cleared and the menu refreshed, which hides save. An
        // alert is shown and a new challenge is requested. In auto mode that new challenge again
        // leads to an automatic response request.
        if (!success) {
            Logger.error("Reset PIN attempt failed.");

            unblockResponse.setText("");
            invalidateOptionsMenu();
            // there was an error resetting the PIN
            Dialogs.displayAlert(this, getString(R.string.reset_pin_failed));
            getPinUnblockChallenge();
        } else {

            // On success the dialog names the identity, and dismissing it leaves the activity:
            // navigateUp in auto mode, finish otherwise.
            Dialogs.displayInfo(this, getString(R.string.pin_reset_success, identity.getName()), R.string.reset_pin, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (auto_pi_reset) {
                        navigateUp();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Handles the result of the PIN challenge request.
     *
     * @param challenge the unblock challenge, or null if the request failed
     */
    private void updateUiForPinUnblockChallenge(String challenge) {
        // A null challenge is only logged; the UI is left as it is and no retry is made.
        if (challenge == null) {
            Logger.error("Attempt to get PIN unblock challenge failed.");
            return;
        }

        // The spinner is shown before the response request is sent, and it stays up until
        // onGetUnblockChallengeResponse sets responseSent.
        if (this.auto_pi_reset) {
            showWaitSpinner();
            getPinUnblockChallengeResponse(challenge);
        } else {
            ((TextView) findViewById(R.id.unblock_code)).setText(challenge);
        }

    }

    protected void onGetUnblockChallengeResponse(String unblockChallengeResponse, boolean isSuccess) {

        // Set first, on every path including failures, so a spinner started by showWaitSpinner
        // always ends once this callback arrives.
        responseSent = true;

        // A failed response request clears the field and shows a dialog whose dismissal returns to
        // the identities tab, ending the reset attempt.
        if (!isSuccess) {
            Logger.error("Attempt to get PIN unblock challenge Response failed.");

            unblockResponse.setText("");
            invalidateOptionsMenu();
            // there was an error getting the unblock challenge response
            Dialogs.displayInfo(this, getString(R.string.pin_reset_invalid_reg_pass), R.string.reset_pin, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    navigateUp();
                }

            });

        } else {

            // Success with a null response is logged, and the field keeps whatever it held.
            if (unblockChallengeResponse == null) {
                // PIN unblock challenge response failed

                Logger.error("Attempt to get PIN unblock challenge Response failed.");
                return;
            }
            Logger.debug("unblockChallengeResponse : {} Success : {}", unblockChallengeResponse, isSuccess);
            // Setting the text fires the text watcher, which re-evaluates whether save is shown.
            unblockResponse.setText(unblockChallengeResponse);
        }

    }

    /**
     * Determines if the save button should be enabled.
     *
     * @return true if the new PIN and confirm PIN values match and the required fields are filled
     */
    private boolean showSaveButton() {
        // Unlike doSave, this does not compare the two PINs itself; it relies on pinFieldsFilled
        // and validateNewPin alone.
        return pinFieldsFilled()
                && validateNewPin(newPin.getText().toString().trim(),
                confirmPin.getText().toString().trim(), identity);
    }


    //UI Spinner Control Helpers

    private void showWaitSpinner() {
        // The dialog has no title and shows only the wait text; the thread below dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.register_identity_wait_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Reset before the thread starts, so a true left over from an earlier response does not
        // end the new spinner at once.
        responseSent = false;
        // The thread loops until responseSent becomes true, then dismisses the dialog.
        Thread asynchThread = new Thread() {
            @Override
            public void run() {

                while (!responseSent) {
                    isAnimating = true;
                }

                progressDialog.dismiss();
                isAnimating = false;
            }
        };

        asynchThread.start();
    }

    /**
     * This is a field initializer, so the watcher already exists when onCreate attaches it to all
     * three fields. Only onTextChanged acts, refreshing the menu after every keystroke.
     */
    private final TextWatcher genericTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Make sure save button is correctly displayed on action bar
            invalidateOptionsMenu();
        }
    };

    /**
     * Opens the identities tab and finishes this activity, so the reset screen is removed rather
     * than left behind it.
     */
    private void navigateUp() {
        getActivityManager().navigateToIdentitiesTab(this, null,null);
        finish();
    }
}
