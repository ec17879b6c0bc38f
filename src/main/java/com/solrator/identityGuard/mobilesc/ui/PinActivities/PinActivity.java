/*
 * Base activity for the PIN screens; it holds the selected smart credential and the shared logic
 * for reading intents, drawing PIN rules and reporting save results. parseIntent runs from both
 * onCreate and onNewIntent and branches on the intent type. PIN_DATA loads a credential by name,
 * PIN_RESET_DATA loads one by serial number along with registration values, and PIN_SAVE_CALLBACK
 * shows the outcome of an earlier save. addPinRules fills a table with one row per rule and gives
 * each row's icon a fixed numeric id, and validateNewPin finds the icons by those ids, so
 * addPinRules must already have run on the current layout. Managers are fetched from the
 * application singleton on each call.
 */
package com.solrator.identityGuard.mobilesc.ui.PinActivities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.dto.LinkDto;
import com.solrator.identityGuard.mobilesc.exceptions.PinValidationException;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

public class PinActivity extends AppCompatActivity {

    /**
     * Credential the screen works on. parseIntent sets it for PIN_DATA and PIN_RESET_DATA intents;
     * a save callback leaves it unchanged.
     */
    protected SmartCredential identity;
    protected String scSerialNumber;
    /**
     * Copy of the rules' minimum length, stored by addPinRules.
     */
    protected int minLength;
    protected LinkDto linkDto;
    /**
     * Set to true when a PIN_RESET_DATA intent is parsed; nothing in this class sets it back to
     * false.
     */
    protected boolean auto_pi_reset = false;
    /**
     * Old PIN value carried by a PIN_DATA intent.
     */
    protected String oldPin;
    protected String regPass;
    protected String regUrl;

    /**
     * Upper bound shown in the length rule text. A minimum equal to it gets the fixed-length
     * wording instead.
     */
    protected static final int PIV_PIN_MAX_LENGTH = 8;

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent inside parseIntent sees the new one, such
        // as a save callback, rather than the one that first started the activity.
        setIntent(intent);
        parseIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBluetoothManager().registerCallbackIntent(null, null);
        // Parsing happens after super.onCreate, so a subclass that calls super first has identity
        // set before it uses it.
        parseIntent();
    }

    protected void parseIntent() {
        // Intent types are tested in order and only the first match is handled. An intent of none
        // of these types leaves all fields as they were.
        if (getActivityManager().isIntentType(getIntent(), IntentTypes.PIN_DATA)) {
            final String name = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_NAME);
            oldPin = getActivityManager().getIntentStringData(getIntent(), IntentData.PIN_OLD_VALUE);
            identity = getSmartCredentialManager().getSmartCredentialByName(name);
        } else if (getActivityManager().isIntentType(getIntent(), IntentTypes.PIN_SAVE_CALLBACK)) {
            final Boolean status = getActivityManager().getIntentBooleanData(getIntent(), IntentData.PIN_SAVE_STATUS);
            final Boolean isChangePin1 = getActivityManager().getIntentBooleanData(getIntent(), IntentData.PIN_SAVE_FROM_CHANGE_PIN_SCREEN);
            final String pin = getActivityManager().getIntentStringData(getIntent(), IntentData.PIN_NEW_VALUE);
            final Integer remaining = getActivityManager().getIntentIntegerData(getIntent(), IntentData.PIN_ATTEMPTS_REMAINING);
            final String idName = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_NAME);

            // True shows the success dialog with the credential name and new PIN. False shows a
            // failure alert built from the remaining attempt count.
            if (status) {
                onPinSaveSuccess(idName, isChangePin1,pin);
            } else {
                onPinSaveFailure(remaining);
            }
        } else if (getActivityManager().isIntentType(getIntent(), IntentTypes.PIN_RESET_DATA)) {
            auto_pi_reset = true;
            getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_ID);
            regPass = getActivityManager().getIntentStringData(getIntent(), IntentData.REG_PASSWORD);
            regUrl = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_REG_URL);
            scSerialNumber = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_SERIAL_NUM);
            // Reset intents identify the credential by serial number rather than by name.
            identity = getSmartCredentialManager().getSmartCredentialBySerial(scSerialNumber);
        }

    }

    protected void onPinSaveSuccess(final String name, final boolean isChangePin, final String pin) {
        String message;
        int headingId;
        // The flag from the callback selects the change-PIN message and heading; otherwise the
        // set-PIN ones are used.
        if (isChangePin) {
            message = getString(R.string.pin_change_success, name);
            headingId = R.string.change_pin;
        } else {
            message = getString(R.string.pin_set_success, name);
            headingId = R.string.pin_set_heading;
        }

        Dialogs.displayInfo(this, message,headingId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // After a first PIN set, the user is taken to the identities tab with the
                // credential's serial and the new PIN. After a change, the screen just closes.
                if(!isChangePin) {
                    getActivityManager().navigateToIdentitiesTab(PinActivity.this, identity.getSerialNumber(), pin);
                }
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // When this activity is not the root of its task, the task is brought to the front
        // together with the home screen after finishing.
        if (!isTaskRoot()) {
            ((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), android.app.ActivityManager.MOVE_TASK_WITH_HOME);
        }
    }

    protected void onPinSaveFailure(Integer remaining) {
        // A missing count shows the invalid-address message and zero shows the blocked message.
        // Any other count is formatted into the failure text; for example, 2 is passed as "2" to
        // change_pin_failed.
        if (remaining == null) {
            Dialogs.displayAlert(this, getString(R.string.invalid_address_error));
        } else if (remaining == 0) {
            Dialogs.displayAlert(this, getString(R.string.pin_change_blocked));
        } else {
            Dialogs.displayAlert(this, getString(R.string.change_pin_failed, remaining.toString()));
        }
    }

    protected void addPinRules(final SmartCredential identity) {
        final TableLayout pinRulesTable = (TableLayout) findViewById(R.id.pin_rules_container);
        // Clearing first keeps repeated calls from stacking duplicate rows.
        pinRulesTable.removeAllViews();
        final SmartCredentialPinRules rules = identity.getPinRules(getApplicationContext());
        int minLength = rules.getMinimumLength();
        this.minLength = minLength;
        // For example, a minimum of 8 gives pin_length_max with "8", while a minimum of 6 gives
        // pin_length with "6" and "8".
        String minimum = minLength == PIV_PIN_MAX_LENGTH
                ? getString(R.string.pin_length_max, Integer.toString(PIV_PIN_MAX_LENGTH))
                : getString(R.string.pin_length, Integer.toString(minLength), Integer.toString(PIV_PIN_MAX_LENGTH));
        // Every row starts with the cross icon; validateNewPin switches the icons once the input
        // is checked.
        boolean satisfied =  false;
        addPinRule(pinRulesTable, minimum, 0, satisfied);

        // Ids are fixed per rule: 0 for length, 1 digits, 2 upper case, 3 lower case, 4 special
        // characters and 6 confirmation. Rows appear in call order, so lower case is drawn before
        // upper case even though its id is higher.
        displayPolicy(pinRulesTable, rules.getDigitPolicy(), getString(R.string.pin_digit_policy_not_allowed), getString(R.string.pin_digit_policy_allowed), getString(R.string.pin_digit_policy),1, satisfied );
        displayPolicy(pinRulesTable, rules.getLowercasePolicy(), getString(R.string.pin_lower_policy_not_allowed), getString(R.string.pin_lower_policy_allowed), getString(R.string.pin_lower_policy), 3, satisfied);
        displayPolicy(pinRulesTable, rules.getUppercasePolicy(), getString(R.string.pin_upper_policy_not_allowed), getString(R.string.pin_upper_policy_allowed), getString(R.string.pin_upper_policy), 2, satisfied);
        displayPolicy(pinRulesTable, rules.getSpecialCharactersPolicy(), getString(R.string.pin_special_policy_not_allowed), getString(R.string.pin_special_policy_allowed), getString(R.string.pin_special_policy), 4, satisfied);

        final String confirmMatch = getString(R.string.pin_confirm_match);
        satisfied = false;
        addPinRule(pinRulesTable, confirmMatch, 6, satisfied);
    }

    protected void displayPolicy(TableLayout pinRulesTable, PinRulesValue value, String notAllowed, String allowed, String required, int id, boolean satisfied) {
        // A policy value other than the three handled here adds no row, so no view gets that
        // rule's id.
        if(value.equals(PinRulesValue.NOT_ALLOWED)) {
            addPinRule(pinRulesTable, notAllowed, id, satisfied);
        }
        else if(value.equals(PinRulesValue.ALLOWED)) {
            addPinRule(pinRulesTable, allowed, id, satisfied);
        }
        else if(value.equals(PinRulesValue.REQUIRED)) {
            addPinRule(pinRulesTable, required, id, satisfied);
        }
    }

    protected void addPinRule(final TableLayout table, final String rule, int ruleId, boolean satisfied) {
        // Inflated without attaching, so the row can be set up before addView puts it in the
        // table.
        final TableRow item = (TableRow) getLayoutInflater().inflate(R.layout.pin_rules_item, table, false);
        final ImageView image = (ImageView) item.findViewById(R.id.rule_image);
        // Reassigning the icon's id to the rule number is what lets validateNewPin find it with
        // findViewById.
        image.setId(ruleId);
        if (satisfied) {
            image.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        } else {
            image.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
        }
        final TextView ruleText = (TextView) item.findViewById(R.id.rule);
        ruleText.setText(rule);
        table.addView(item);
    }

    protected boolean validateNewPin(String newPin, String confirmPin, SmartCredential smartCredential) {
        // rule image ids are the ones assigned in addPinRules
        try {
            // validatePin reports failure by throwing PinValidationException, which carries one
            // flag per rule. Returning normally means every rule passed.
            getSmartCredentialManager().validatePin(newPin, confirmPin, smartCredential);
        } catch (PinValidationException e) {
            // Each icon is set from its own flag, so passing rules show a checkmark even while
            // others fail. For example, a too-short PIN with a matching confirmation gets a cross
            // at id 0 and a checkmark at id 6.
            final ImageView lengthImage = (ImageView) findViewById(0);
            if (!e.isPinLengthValid()) {
                lengthImage.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
            } else {
                lengthImage.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            }
            final ImageView digitImage = (ImageView) findViewById(1);
            if (!e.isPinDigitValid()) {
                digitImage.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
            } else {
                digitImage.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            }
            final ImageView upperImage = (ImageView) findViewById(2);
            if (!e.isPinUpperAlphaValid()) {
                upperImage.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
            } else {
                upperImage.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            }
            final ImageView lowerImage = (ImageView) findViewById(3);
            if (!e.isPinLowerAlphaValid()) {
                lowerImage.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
            } else {
                lowerImage.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            }
            final ImageView specialImage = (ImageView) findViewById(4);
            if (!e.isPinSpecialCharValid()) {
                specialImage.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
            } else {
                specialImage.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            }
            final ImageView confirmImage = (ImageView) findViewById(6);
            if (!e.isPinConfirmValid()) {
                confirmImage.setImageDrawable(getResources().getDrawable(R.drawable.circlex));
            } else {
                confirmImage.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
            }
            return false;
        }
        ((ImageView) findViewById(0)).setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        ((ImageView) findViewById(1)).setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        ((ImageView) findViewById(2)).setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        ((ImageView) findViewById(3)).setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        ((ImageView) findViewById(4)).setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        ((ImageView) findViewById(6)).setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
        // Reached only when validatePin did not throw, after all six rule icons have been set to
        // checkmarks.
        return true;
    }

    /**
     * Each accessor fetches its manager from the application singleton at call time rather than
     * keeping a reference.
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

    protected void hideKeyboard() {
        // Asks for the keyboard to be hidden whenever the window takes focus; the call below
        // closes one that is already showing.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(INPUT_METHOD_SERVICE);

        // only when a view has focus:
        if (inputManager != null) {
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView != null) {
                inputManager.hideSoftInputFromWindow(
                        currentFocusedView.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }
    }
}
