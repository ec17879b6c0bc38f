/*
 * Screen for changing a smart credential's PIN, with three text fields for the old, new and
 * confirmed PIN, a rule table inherited from PinActivity, and a save action in the options menu.
 * Every keystroke invalidates the menu, so onPrepareOptionsMenu runs validation again; that
 * decides whether save is shown and also recolours the rule icons. Back, the hardware back key and
 * the up button all go to onSavePrompt, which either leaves at once or asks before saving. doSave
 * hands the PINs to the credential manager along with a PIN_SAVE_CALLBACK intent aimed at this
 * class, so the result comes back through onNewIntent and the base class's parseIntent.
 */
package com.solrator.identityGuard.mobilesc.ui.PinActivities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import org.tinylog.Logger;

public class ChangePinActivity extends PinActivity {

    /**
     * Attached to all three fields. Only onTextChanged acts: it forces onPrepareOptionsMenu to run
     * again so the save item and rule icons follow the current input.
     */
    private final TextWatcher genericTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before,
                                  int count) {
            invalidateOptionsMenu();
        }
    };

    /**
     * Hides the inherited String oldPin, so inside this class the name refers to this EditText,
     * not to the value read from a PIN_DATA intent.
     */
    private EditText oldPin;
    private EditText newPin;
    private EditText confirmPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate parses the launching intent and sets identity, which addPinRules reads
        // below.
        super.onCreate(savedInstanceState);
        Logger.debug("Change pin activity being initialized");
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.change_pin);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The layout must be set before the findViewById calls and before addPinRules, which looks
        // up the rules container in it.
        setContentView(R.layout.change_pin);

        //find fields
        oldPin = (EditText) findViewById(R.id.old_pin);
        newPin = (EditText) findViewById(R.id.new_pin);
        confirmPin = (EditText) findViewById(R.id.confirm_pin);
        oldPin.addTextChangedListener(genericTextWatcher);
        newPin.addTextChangedListener(genericTextWatcher);
        confirmPin.addTextChangedListener(genericTextWatcher);

        // Builds the rule rows whose icon ids validateNewPin later updates, so it has to come
        // after setContentView.
        addPinRules(identity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.identity_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu resource is shared with identity editing, so its delete item is hidden and
        // disabled here.
        menu.findItem(R.id.delete_item).setEnabled(false).setVisible(false);
        final boolean showSaveButton = showSaveButton();
        menu.findItem(R.id.save_item).setVisible(showSaveButton).setEnabled(showSaveButton);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideKeyboard();
        switch (item.getItemId()) {
            case R.id.save_item:
                doSave();
                break;
            case android.R.id.home:
                // Up navigation behaves like back: it asks about unsaved input instead of leaving
                // straight away.
                onSavePrompt();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        onSavePrompt();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onSavePrompt();
                break;
            default:
                // Other keys get the default handling, but false is returned whatever the
                // superclass reported.
                super.onKeyDown(keyCode, event);
                handled = false;
                break;
        }
        return handled;
    }

    private void onSavePrompt() {
        Logger.debug("Save requested by user");

        // If any field is blank after trimming there is nothing to save, so the screen closes
        // without asking.
        if (oldPin.getText().toString().trim().equals("") || newPin.getText().toString().trim().equals("") || confirmPin.getText().toString().trim().equals("")) {
            Logger.debug("Save cancelled because of bad input");
            finish();
            return;
        }

        Dialogs.askYesNo(this, getString(R.string.change_pin_unsaved), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes saves. Any other button discards the input and closes the screen.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    doSave();
                } else {
                    Logger.debug("Save cancelled by user");
                    dialog.cancel();
                    finish();
                }
            }
        });
    }

    private boolean doSave() {
        Logger.debug("Performing save");
        hideKeyboard();
        // A blocked PIN is checked first, so no mismatch or rule messages appear for a credential
        // that cannot be changed.
        if (identity.isPinBlocked(getApplicationContext())) {
            Logger.error("Save operation interrupted: {}", getString(R.string.pin_change_blocked));
            Dialogs.displayAlert(this, getString(R.string.pin_change_blocked));
            return false;
        }

        final String oldPinValue = oldPin.getText().toString().trim();
        final String newPinValue = newPin.getText().toString().trim();
        final String confirmedValue = confirmPin.getText().toString().trim();
        // The mismatch check comes before validateNewPin, so the user gets the specific mismatch
        // message rather than the generic invalid one.
        if (!newPinValue.equals(confirmedValue)) {
            Logger.error("Save operation interrupted: {}", getString(R.string.pin_mismatch));
            Dialogs.displayAlert(this, getString(R.string.pin_mismatch));
            return false;
        }

        if (!validateNewPin(newPinValue, confirmedValue, identity)) {
            Logger.error("Save operation interrupted: {}", getString(R.string.pin_invalid));
            Dialogs.displayAlert(this, getString(R.string.pin_invalid));
            return false;
        }
        // The callback intent targets this class, so the outcome arrives through onNewIntent and
        // is shown by onPinSaveSuccess or onPinSaveFailure. The activity does not finish here.
        getSmartCredentialManager().savePin(this, identity, oldPinValue, newPinValue, true, getActivityManager().buildIntent(IntentTypes.PIN_SAVE_CALLBACK, ChangePinActivity.class));
        return true;
    }

    private boolean showSaveButton() {
        // Short-circuits: validateNewPin, which updates the rule icons, runs only once all three
        // fields are non-blank, so the icons keep their previous state while a field is empty.
        return pinFieldsFilled() && validateNewPin(newPin.getText().toString().trim(), confirmPin.getText().toString().trim(), identity);
    }

    private boolean pinFieldsFilled() {
        return !oldPin.getText().toString().trim().isEmpty() && !newPin.getText().toString().trim().isEmpty()
                && !confirmPin.getText().toString().trim().isEmpty();
    }
}
