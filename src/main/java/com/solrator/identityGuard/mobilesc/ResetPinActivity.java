/*
 * Runs the screen that resets a smart credential PIN through an unblock challenge and response.
 * onCreate picks the identity by the intent's index, opens its PinChangeSession, reads the PIN
 * policy, starts UnblockCodeTask to fetch and show the challenge, and builds one rule row per
 * policy. Each keystroke refreshes the menu and re-runs validateNewPin, which finds the rule icons
 * by the small view ids that addPinRules assigns. doSave checks the connected card, the PIN match,
 * the rules and the response, then ResetPinTask sends the reset. The saved and failed flags, which
 * the tasks set, decide whether leaving the screen prompts first.
 */
package com.solrator.identityGuard.mobilesc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.PinPolicy;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.model.PinChangeSession;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;
import com.solrator.identityGuard.mobilesc.util.PinCharacterChecks;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPinActivity extends SherlockActivity {
    /**
     * Built once when the class loads. getPinPolicyRules uses the entries by index as policy keys:
     * 0 minimum length, 1 special, 2 digits, 3 lower case, 4 upper case.
     */
    private static final String[] encodedStrings = new String[]{
            decrypt(toCipherChars("")),
            decrypt(toCipherChars("")),
            decrypt(toCipherChars("")),
            decrypt(toCipherChars("")),
            decrypt(toCipherChars(""))
    };

    private EditText unblockResponse;
    private EditText newPin;
    private EditText confirmPin;
    private SmartCredentialIdentity identity;
    /**
     * One session per screen; both background tasks call it from worker threads.
     */
    private PinChangeSession jsSc;
    /**
     * Set to true only after a successful reset, so onSavePrompt stops asking before leaving.
     */
    private boolean saved = false;
    /**
     * Set by a card mismatch or a rejected reset; nothing in this class clears it, so later back
     * and up presses finish at once.
     */
    private boolean failed = false;

    //pin rules
    private int minLength;
    /**
     * Policy values read once in getPinPolicyRules, then used by validateNewPin for checks and by
     * addPinRules for row text.
     */
    private int digitPolicy;
    private int upperAlphaPolicy;
    private int lowerAlphaPolicy;
    private int specialCharacterPolicy;


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.title_activity_reset_pin);
        ab.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_reset_pin);

        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent. It is used directly as an array index, so it
        // must fall inside the store's identities.
        int whichIdentity = intent.getIntExtra(SmartCredentialIdentity.class.getName(), 0);
        identity = SmartCredentialApp.getSmartCredentialIdentityStore().getIdentities()[whichIdentity];
        // Obtained once and shared with UnblockCodeTask and ResetPinTask.
        jsSc = identity.getPinChangeSession(this);

        unblockResponse = (EditText) findViewById(R.id.unblock_input);
        unblockResponse.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Makes onPrepareOptionsMenu run again, so the save item appears once all three
                // fields have text.
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        newPin = (EditText) findViewById(R.id.change_pin_input);
        newPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                invalidateOptionsMenu();
                // Icons are refreshed on every keystroke; the boolean result is ignored here.
                validateNewPin(newPin.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmPin = (EditText) findViewById(R.id.change_pin_confirm);
        confirmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                invalidateOptionsMenu();
                // The confirm field also re-validates the new PIN, because the matching rule (icon
                // 6) compares against this field.
                validateNewPin(newPin.getText().toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The policy fields must be set before addPinRules reads them. The challenge arrives
        // later, in UnblockCodeTask.onPostExecute.
        getPinPolicyRules();
        getPinUnblockChallenge();
        addPinRules();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.reset_pin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With debugFlag set, none of the early returns below fire. Save then drops into the back
        // case, and back drops into the home case, so onSavePrompt or finish can run more than
        // once.
        final boolean debugFlag = SmartCredentialMainActivity.debugFlag;

        switch (item.getItemId()) {
            case R.id.menu_reset_save:
                // Either starts ResetPinTask or shows an alert; the reset result comes later.
                doSave();
                if (!debugFlag)
                    return true;
                // fall through
            case R.id.menu_back:
                if (!failed) {
                    // Either shows the exit confirmation or calls finish itself.
                    onSavePrompt();
                    if (!debugFlag)
                        return true;
                }
                finish();
                if (!debugFlag)
                    return true;
                // fall through
            case android.R.id.home:
                if (!failed) {
                    onSavePrompt();
                    if (!debugFlag)
                        return true;
                }
                finish();
                if (!debugFlag)
                    return true;
                // Reached only when debugFlag is set.
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The inflated reset_pin menu must contain menu_settings, or this lookup returns null.
        MenuItem settings = menu.findItem(R.id.menu_settings);
        settings.setEnabled(false);
        settings.setVisible(false);
        // Save stays hidden until the unblock, new and confirm fields all hold non-blank text.
        if (!pinFieldsFilled()) {
            MenuItem save = menu.findItem(R.id.menu_reset_save);
            save.setVisible(false);
            save.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        final boolean debugFlag = SmartCredentialMainActivity.debugFlag;
        // super is not called, so finish is the only way out. A failed screen closes without a
        // prompt.
        if (!failed) {
            onSavePrompt();
            if (!debugFlag)
                return;
        }
        finish();
    }

    /**
     * Also called after a failed reset, so the screen shows a fresh challenge for the retry.
     */
    private void getPinUnblockChallenge() {
        UnblockCodeTask task = new UnblockCodeTask();
        task.execute();
    }

    /**
     * Fetches the challenge on a worker thread and parses the JSON reply on the UI thread.
     */
    private class UnblockCodeTask extends AsyncTask<Void, Void, String> {
        /**
         * Used by index: 1 error field key, 4 nested object key, 2 challenge field key, 0 and 3
         * log messages.
         */
        private static final String[] encodedStrings = new String[]{
                decrypt(toCipherChars("")),
                decrypt(toCipherChars("")),
                decrypt(toCipherChars("")),
                decrypt(toCipherChars("")),
                decrypt(toCipherChars(""))
        };

        @Override
        protected String doInBackground(Void... params) {
            // The request must come before reading the response from the same session.
            jsSc.requestUnblockChallenge();
            String response = jsSc.getUnblockChallengeResponse();

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            TextView challenge = (TextView) findViewById(R.id.unblock_challenge_code);

            try {
                JSONObject unblock = new JSONObject(response);
                String error = unblock.getString(encodedStrings[1]);
                // A non-empty error field only logs. The challenge text stays as it was.
                if (!error.equals("")) {
                    Logger.error(encodedStrings[0]);
                    return;
                }
                unblock = unblock.getJSONObject(encodedStrings[4]);
                // The challenge text is read from a nested object inside the reply.
                challenge.setText(unblock.getString(encodedStrings[2]));
            } catch (JSONException e) {
                // A reply that does not parse is only logged; nothing is shown to the user.
                Logger.error(encodedStrings[3], e);
            }
        }

        // Removes the XOR mask from an encoded string.
        private static String decrypt(char[] chars) {
            // XORs each char in place with a key picked by i % 5 and returns the interned result.
            // For example, index 7 gives 7 % 5 = 2 and key 0x71.
            int len = chars.length;
            for (int i = 0; len > i; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 0x6e;
                        break;
                    case 1:
                        key = 0x56;
                        break;
                    case 2:
                        key = 0x71;
                        break;
                    case 3:
                        key = 0x5d;
                        break;
                    default:
                        key = 0x22;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            return (new String(chars)).intern();
        }

        private static char[] toCipherChars(String val) {
            // A one-char input is XORed with 0x22 here and again with the index-0 key 0x6e in
            // decrypt.
            char[] chars = val.toCharArray();
            // a single character carries one extra mask
            if (chars.length < 2) {
                chars[0] ^= 0x22;
            }
            return chars;
        }

    }

    /**
     * Holds the context, the new PIN and the unblock response for one reset attempt. It sends them
     * through the session on a worker thread.
     */
    private class ResetPinTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private String mNewPin;
        private String mUnblock;
        /**
         * Used by index: 0 error field key, 1 and 2 log messages.
         */
        private static final String[] encodedStrings = new String[]{
                decrypt(toCipherChars("")),
                decrypt(toCipherChars("")),
                decrypt(toCipherChars(""))
        };

        public ResetPinTask(Context context, String newPin, String unblock) {
            mContext = context;
            this.mNewPin = newPin;
            this.mUnblock = unblock;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The unblock response comes first, then the new PIN.
            String response = jsSc.resetPin(mUnblock, mNewPin);

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            JSONObject unblock;

            try {
                unblock = new JSONObject(response);
                String error = unblock.getString(encodedStrings[0]);

                // A rejected reset alerts, requests a new challenge for the retry and marks the
                // screen failed.
                if (!error.equals("")) {
                    Logger.error(encodedStrings[2]);
                    DialogHelper.showAlert(mContext, getString(R.string.unblock_failed));
                    getPinUnblockChallenge();
                    failed = true;
                    return;
                }

                // Only under the SESSION policy is the new PIN written into the stored identity;
                // every other field is passed back as it was.
                if (identity.getPinPolicy().equals(PinPolicy.SESSION)) {
                    identity.setPin(mNewPin);
                    SmartCredentialApp.getSmartCredentialIdentityStore().updateIdentity(identity, identity.getName(),
                            identity.getPin(), identity.getSerialNumber(), identity.getDescription(),
                            identity.getPinTimeout(), identity.getCertificate());
                }

                // Set before the dialog so a later back press skips the exit prompt.
                saved = true;

                DialogHelper.showMessage(mContext, getString(R.string.reset_pin_succeeded, identity.getName()),
                        R.string.title_activity_reset_pin, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Closing the success dialog is what ends the activity.
                                ResetPinActivity.this.finish();
                            }
                        });
                // Skips the failed flag below.
                return;
            } catch (JSONException e) {
                // A reply that does not parse is handled like a rejected reset: alert, new
                // challenge, and failed set after the catch.
                DialogHelper.showAlert(mContext, getString(R.string.unblock_failed));
                getPinUnblockChallenge();

                Logger.error(encodedStrings[1], e);
            }
            failed = true;
        }

        // Removes the XOR mask from an encoded string.
        private static String decrypt(char[] chars) {
            // Same scheme as the other decrypt but with this task's keys. For example, index 3
            // gives 3 % 5 = 3 and key 0x4d.
            int len = chars.length;
            for (int i = 0; len > i; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 0x01;
                        break;
                    case 1:
                        key = 0x7e;
                        break;
                    case 2:
                        key = 0x3b;
                        break;
                    case 3:
                        key = 0x4d;
                        break;
                    default:
                        key = 0x6a;
                }
                chars[i] = (char) (key ^ chars[i]);
            }
            return (new String(chars)).intern();
        }

        private static char[] toCipherChars(String val) {
            // A one-char input gets 0x6a here and the index-0 key 0x01 in decrypt.
            char[] chars = val.toCharArray();
            // a single character carries one extra mask
            if (chars.length < 2) {
                chars[0] ^= 0x6a;
            }
            return chars;
        }
    }

    private void getPinPolicyRules() {
        // The key indices do not follow field order; the mapping is 0 length, 1 special, 2 digits,
        // 3 lower, 4 upper.
        minLength = identity.getPinPolicyValue(this, encodedStrings[0]);
        digitPolicy = identity.getPinPolicyValue(this, encodedStrings[2]);
        upperAlphaPolicy = identity.getPinPolicyValue(this, encodedStrings[4]);
        lowerAlphaPolicy = identity.getPinPolicyValue(this, encodedStrings[3]);
        specialCharacterPolicy = identity.getPinPolicyValue(this, encodedStrings[1]);
    }

    /**
     * Checks every rule in turn and sets its icon, returning true only if all pass. With debugFlag
     * set, failing checks still clear success but show a checkmark.
     */
    private boolean validateNewPin(String pin) {
        boolean success = true;
        boolean debugFlag = SmartCredentialMainActivity.debugFlag;

        // rule icons use the ids set in addPinRules:
        // 0 length, 1 digits, 2 upper case, 3 lower case, 4 special characters, 6 matching confirmation
        ImageView ruleView = (ImageView) findViewById(0);
        // For example, with minLength 6 the PIN "abc12" has length 5, so it fails and shows a
        // warning.
        if (pin.length() < minLength) {
            success = false;
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
            if (debugFlag)
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
        } else {
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
        }
        boolean hasNumber = PinCharacterChecks.hasDigit(pin);

        // policy values: 0 not allowed, 1 allowed, 2 required
        ruleView = (ImageView) findViewById(1);
        // For example, with digitPolicy 2, "abcdef" has no digit, so the rule breaks. Policy 1
        // never breaks.
        boolean ruleBroken = (digitPolicy == 0 && hasNumber) || (digitPolicy == 2 && !hasNumber);
        if (ruleBroken) {
            success = false;
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
        }
        // A rule that holds still fails on a blank PIN. With debugFlag set this block also runs
        // for a broken rule and replaces its warning with a checkmark.
        if (!ruleBroken || debugFlag) {
            if (pin.trim().length() == 0) {
                success = false;
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
                if (debugFlag) {
                    ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
                }
            } else {
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
            }
        }
        // The same check as for digits, applied to upper case under upperAlphaPolicy.
        boolean hasUpper = PinCharacterChecks.hasUpperCase(pin);
        ruleView = (ImageView) findViewById(2);
        ruleBroken = (upperAlphaPolicy == 0 && hasUpper) || (upperAlphaPolicy == 2 && !hasUpper);
        if (ruleBroken) {
            success = false;
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
        }
        if (!ruleBroken || debugFlag) {
            if (pin.trim().length() == 0) {
                success = false;
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
                if (debugFlag) {
                    ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
                }
            } else {
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
            }
        }
        // The same check, applied to lower case under lowerAlphaPolicy.
        boolean hasLower = PinCharacterChecks.hasLowerCase(pin);
        ruleView = (ImageView) findViewById(3);
        ruleBroken = (lowerAlphaPolicy == 0 && hasLower) || (lowerAlphaPolicy == 2 && !hasLower);
        if (ruleBroken) {
            success = false;
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
        }
        if (!ruleBroken || debugFlag) {
            if (pin.trim().length() == 0) {
                success = false;
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
                if (debugFlag) {
                    ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
                }
            } else {
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
            }
        }
        // The same check, applied to special characters under specialCharacterPolicy.
        boolean hasSpecial = PinCharacterChecks.hasSpecialCharacter(pin);
        ruleView = (ImageView) findViewById(4);
        ruleBroken = (specialCharacterPolicy == 0 && hasSpecial) || (specialCharacterPolicy == 2 && !hasSpecial);
        if (ruleBroken) {
            success = false;
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
        }
        if (!ruleBroken || debugFlag) {
            if (pin.trim().length() == 0) {
                success = false;
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
                if (debugFlag) {
                    ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
                }
            } else {
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
            }
        }
        ruleView = (ImageView) findViewById(6);
        // Callers pass an already trimmed PIN, so this compares trimmed text on both sides. For
        // example, "1234" against "1234 " counts as matching.
        if (pin.trim().length() == 0 || !pin.equals(confirmPin.getText().toString().trim())) {
            success = false;
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_warning));
            if (debugFlag) {
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
            }
        } else {
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark_success));
        }

        return success;
    }

    /**
     * Returns true only when ResetPinTask was started, not when the reset succeeded. The checks
     * run in the order shown, so the first failure picks the alert.
     */
    private boolean doSave() {
        // The card check runs only while a Bluetooth service with a connected device exists;
        // otherwise it is skipped.
        if (SmartCredentialMainActivity.getBluetoothService() != null
                && SmartCredentialMainActivity.getBluetoothService().getConnectedDevice() != null) {
            String mdid =
                    SmartCredentialApp.getSmartCredentialIdentityStore().getConnectedIdentity()
                            .getMdid(ResetPinActivity.this);
            String smartSignMdid = identity.getMdid(ResetPinActivity.this);

            // The connected identity's mdid must equal this identity's, or the screen is marked
            // failed.
            if (!mdid.equals(smartSignMdid)) {
                DialogHelper.showAlert(
                        ResetPinActivity.this, getString(R.string.error_card_mismatch, identity.getName()));
                failed = true;
                return false;
            }
        }

        // Trims and then drops every space character, so "12 34 56" becomes "123456". Other
        // whitespace inside is kept.
        String unblock = unblockResponse.getText().toString().trim().replaceAll(" ", "");
        String newPinString = newPin.getText().toString().trim();
        String confirmPinString = confirmPin.getText().toString().trim();

        // Runs before validateNewPin, so a mismatch gets its own message.
        if (!newPinString.equals(confirmPinString)) {
            DialogHelper.showAlert(this, getString(R.string.pins_dont_match));
            return false;
        }

        if (!validateNewPin(newPinString)) {
            DialogHelper.showAlert(this, getString(R.string.new_pin_doesnt_meet_requirements));
            return false;
        }

        // Checked after the spaces are removed, so a response of only spaces counts as empty.
        if (unblock.equals("")) {
            DialogHelper.showAlert(this, getString(R.string.enter_unblock_response));
            return false;
        }

        ResetPinTask task = new ResetPinTask(this, newPin.getText().toString().trim(),
                unblock);
        task.execute();

        return true;
    }

    /**
     * True only when all three fields hold non-blank text. onPrepareOptionsMenu uses it to show or
     * hide save.
     */
    private boolean pinFieldsFilled() {
        if (unblockResponse.getText().toString().trim().equals("") ||
                newPin.getText().toString().trim().equals("") ||
                confirmPin.getText().toString().trim().equals("")) {
            return false;
        }
        return true;
    }

    // Removes the XOR mask from an encoded string.
    private static String decrypt(char[] chars) {
        // Uses the outer class's keys. For example, index 4 falls to the default key 0x52.
        int len = chars.length;
        for (int i = 0; len > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 0x6d;
                    break;
                case 1:
                    key = 0x71;
                    break;
                case 2:
                    key = 0x13;
                    break;
                case 3:
                    key = 0x73;
                    break;
                default:
                    key = 0x52;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return (new String(chars)).intern();
    }

    private static char[] toCipherChars(String val) {
        // A one-char input gets 0x52 here and the index-0 key 0x6d in decrypt.
        char[] chars = val.toCharArray();
        // a single character carries one extra mask
        if (chars.length < 2) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    /**
     * Prompts only when all three fields hold text and no reset has succeeded; otherwise it
     * finishes at once.
     */
    private void onSavePrompt() {
        if (!unblockResponse.getText().toString().trim().equals("") &&
                !newPin.getText().toString().trim().equals("") &&
                !confirmPin.getText().toString().trim().equals("") &&
                !saved) {
            DialogHelper.showConfirmation(ResetPinActivity.this, getString
                    (R.string.exit_reset_prompt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        // Either way the screen stays open: an alert, or the success dialog of
                        // ResetPinTask, follows.
                        if (doSave())
                            return;
                    } else {
                        dialog.cancel();
                        ResetPinActivity.this.finish();
                    }
                }
            });
            // Without debugFlag the dialog decides what happens. With it, the activity also
            // finishes right after the dialog is shown.
            if (!SmartCredentialMainActivity.debugFlag)
                return;
        }

        finish();
    }

    /**
     * Appends rows in the order length, digits, lower, upper, special, match. Each row carries the
     * icon id that validateNewPin looks up, and all start with the warning icon.
     */
    private void addPinRules() {
        boolean testing = SmartCredentialMainActivity.debugFlag;
        TableLayout layout = (TableLayout) findViewById(R.id.reset_pin_table);

        // A minimum of 8 shows the pass text, or the test text when testing. Any other value shows
        // the test text with minLength and 8.
        if (minLength == 8) {
            if (testing) {
                addPinRule(layout, getString(R.string.pin_min_length_test, minLength, 8), 0, false);
            } else {
                addPinRule(layout, getString(R.string.pin_min_length_test_pass, 8), 0, false);
            }
        } else {
            addPinRule(layout, getString(R.string.pin_min_length_test, minLength, 8), 0, false);
        }

        // policy values: 0 not allowed, 1 allowed, 2 required
        if (digitPolicy == 0) {
            addPinRule(layout, getString(R.string.pin_numbers_not_allowed), 1, false);
        } else if (digitPolicy == 1) {
            addPinRule(layout, getString(R.string.pin_numbers_allowed), 1, false);
        } else if (digitPolicy == 2) {
            addPinRule(layout, getString(R.string.pin_numbers_required), 1, false);
        }

        if (lowerAlphaPolicy == 0) {
            addPinRule(layout, getString(R.string.pin_lowercase_not_allowed), 3, false);
        } else if (lowerAlphaPolicy == 1) {
            addPinRule(layout, getString(R.string.pin_lowercase_allowed), 3, false);
        } else if (lowerAlphaPolicy == 2) {
            addPinRule(layout, getString(R.string.pin_lowercase_required), 3, false);
        }

        if (upperAlphaPolicy == 0) {
            addPinRule(layout, getString(R.string.pin_uppercase_not_allowed), 2, false);
        } else if (upperAlphaPolicy == 1) {
            addPinRule(layout, getString(R.string.pin_uppercase_allowed), 2, false);
        } else if (upperAlphaPolicy == 2) {
            addPinRule(layout, getString(R.string.pin_uppercase_required), 2, false);
        }

        if (specialCharacterPolicy == 0) {
            addPinRule(layout, getString(R.string.pin_special_not_allowed), 4, false);
            // Outside testing, the match row is added here and the method returns.
            if (!testing) {
                addPinRule(layout, getString(R.string.match_new_pin), 6, false);
                return;
            }
        } else if (specialCharacterPolicy == 1) {
            addPinRule(layout, getString(R.string.pin_special_allowed), 4, false);
            if (!testing) {
                addPinRule(layout, getString(R.string.match_new_pin), 6, false);
                return;
            }
        } else if (specialCharacterPolicy == 2) {
            addPinRule(layout, getString(R.string.pin_special_required), 4, false);
        }


        // Reached for special policy 2, for any other value, and whenever testing is on.
        addPinRule(layout, getString(R.string.match_new_pin), 6, false);

    }

    /**
     * Inflates a rule row without attaching it, gives its icon the rule's id and appends it to the
     * table. validateNewPin later finds the icon with findViewById(id).
     */
    private void addPinRule(TableLayout layout, String rule, int id, boolean success) {
        TableRow row;
        row = (TableRow) getLayoutInflater().inflate(R.layout.pin_rule_item, layout, false);
        ImageView ruleView = (ImageView) row.findViewById(R.id.rule_image);
        ruleView.setId(id);
        // Every call in this class passes false, so rows start with the warning icon.
        if (success) {
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable
                    .ic_checkmark_success));
            if (SmartCredentialMainActivity.debugFlag)
                ruleView.setImageDrawable(getResources().getDrawable(R.drawable
                        .ic_cancel_warning));
        } else {
            ruleView.setImageDrawable(getResources().getDrawable(R.drawable
                    .ic_cancel_warning));
        }

        TextView ruleText = (TextView) row.findViewById(R.id.rule_text);
        ruleText.setText(rule);
        layout.addView(row);
    }
}
