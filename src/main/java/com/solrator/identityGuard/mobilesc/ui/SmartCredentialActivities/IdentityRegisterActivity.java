/*
 * Drives the screen that activates, registers, updates or auto-renews a smart credential, and
 * routes PIN-reset and anonymous-challenge links to other activities. onCreate either parses a
 * view-intent link and branches on its action string, or loads the credential named in the
 * launching intent, then fills the input fields and headings. Secure links open a password dialog
 * first, and onFinishedDialog decrypts the link and fills the same fields afterwards. Saving, from
 * the menu or from the leave prompt, goes through doSave, which checks the inputs, picks an action
 * string and hands the callback intent to actBasedOnStatus. The inherited identity field is set
 * along the way, together with the linkDto field and the isUpdate, isRegister, duplicateIdentity
 * and upPressed flags, and these decide which texts, prompts and menu items appear.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.dto.LinkDto;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SecurityChallengeStatus;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallengeMode;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.ResetPinActivity;
import com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities.SecurityChallengeActivity;
import com.solrator.identityGuard.mobilesc.util.Dialogs;
import com.solrator.identityGuard.mobilesc.util.ExternalLinkParser;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.tinylog.Logger;

/**
 * Implements InputDialogFragment.InputDialogListener so that both the secure-link password dialog
 * and the PIN prompt report back through onFinishedDialog.
 */
public class IdentityRegisterActivity extends IdentityActivity implements InputDialogFragment.InputDialogListener {
    /**
     * Set only when the activity is opened from a view intent. When it is null, doSave and
     * onSavePrompt treat the screen as a plain in-app activation or registration.
     */
    private LinkDto linkDto;
    /**
     * Keeps the secure link while the password dialog is open, so that onFinishedDialog can pass
     * its MAC input, MAC and encrypted part to the decryptor.
     */
    private LinkDto encLinkDto;

    /**
     * Set by the home button. Dialog handlers then call navigateUp instead of finish, and
     * displayInvalidSecureLinkAlert goes up instead of asking for the password again.
     */
    private boolean upPressed = false;
    private EditText transactionUrl;
    private EditText registrationPassword;
    private EditText scId;
    private ToggleButton supportsNotifications;
    private EditText nameField;
    /**
     * True while the entered name clashes with an already activated credential.
     * onPrepareOptionsMenu hides the save item while it is set.
     */
    private boolean duplicateIdentity = false;
    /**
     * Dismissed in onStop whenever it is non-null.
     */
    private AlertDialog alertDialog = null;
    /**
     * Set by setRegisterText. onSavePrompt uses it to choose the registration wording of its
     * prompt.
     */
    private boolean isRegister = false;
    /**
     * Set for update links and checked first when onSavePrompt picks its message, so update
     * wording wins over register or activate wording.
     */
    private boolean isUpdate = false;
    /**
     * String resource id for the screen's description. doSave switches it to the update
     * description before starting an update.
     */
    private int activityDescription = R.string.activating_activity_description;
    /**
     * Holds the timeout that closes the password prompt. onFinishedDialog removes it as soon as a
     * password answer arrives.
     */
    private final Handler promptTimeoutHandler = new Handler();

    /**
     * Resolves the resource on every call, so the switch doSave makes to activityDescription shows
     * up in later reads.
     */
    @Override
    protected String getActivityDescriptionString() {
        return getString(activityDescription);
    }

    /**
     * Builds the form and then chooses one flow. A view-intent link is dispatched by its action
     * string; any other launch loads the credential named in the intent. Several branches return
     * early after showing an alert, which leaves the fields empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getBluetoothManager().registerCallbackIntent(null, null);

        Logger.debug("IdentityRegisterActivity being initialized");
        ActionBar ab = getSupportActionBar();
        // Enable the icon to be used as a Up button
        ab.setDisplayHomeAsUpEnabled(true);

        // The layout must be set before the findViewById calls below. Otherwise every view lookup
        // would return null.
        setContentView(R.layout.identity_register);

        getBluetoothManager().registerCallbackIntent(null, null);

        // get the input fields so we can manipulate them later
        transactionUrl = (EditText) findViewById(R.id.url_input);
        registrationPassword = (EditText) findViewById(R.id.reg_pwd_input);
        scId = (EditText) findViewById(R.id.sc_id_input);
        supportsNotifications = (ToggleButton) findViewById(R.id.notifications);
        // Notification support starts switched on, and its state is passed unchanged to doSave and
        // update.
        supportsNotifications.setChecked(true);
        nameField = (EditText) findViewById(R.id.name_input);
        // The name stays locked unless a later branch enables it: a duplicate name in
        // validateActivateAction, or an update link that carries a name.
        nameField.setEnabled(false);

        // Opened from a link
        if (getActivityManager().isActionViewIntent(getIntent())) {
            //Parse the link
            linkDto = ExternalLinkParser.parseActionViewIntent(getIntent());

            // An invalid link shows an alert that cancels the activity. For register and activate
            // links the headings are set first, so the screen behind the dialog matches the link.
            // The return skips every other branch.
            if (!linkDto.isLinkValid()) {
                Logger.error("Invalid Link");
                displayInvalidLinkAlert();

                if (linkDto.isAction("otwregister")) {
                    Logger.debug("Link type found ACTION_OTW_REGISTER");
                    displayRegisterIdentityText();
                }
                else if (linkDto.isAction("otaregister")) {
                    displayActivateIdentityText(linkDto.getIdentityName());
                    Logger.debug("Link type found ACTION_OTA_REGISTER");
                }
                return;
            }


            // An anonymous challenge link hides the form and forwards a built SecurityChallenge to
            // SecurityChallengeActivity. There is no return here, so execution continues into the
            // action checks below.
            if (linkDto.isAction("anonchallenge")) {
                Logger.info("Link type found ACTION_ANONYMOUS_SECURITY_CHALLENGES");


                final RelativeLayout waitLayout = (RelativeLayout) findViewById(R.id.identity_register_layout);
                if (waitLayout != null) {
                    waitLayout.setVisibility(RelativeLayout.INVISIBLE);
                }
                List<String> scs = new ArrayList<>();
                SecurityChallenge challenge = new SecurityChallenge();
                challenge.setChallenge(linkDto.getChallenge());
                challenge.setAppName(linkDto.getAppName());

                // The link date is read as seconds and multiplied by 1000 for Date's milliseconds,
                // so "60" becomes 60000 ms. A non-numeric value makes Long.valueOf throw
                // NumberFormatException.
                challenge.setDate(new Date(Long.valueOf(linkDto.getDate())*1000 ));
                challenge.setHashAlgorithm(Utils.getHashAlgFromString(linkDto.getHashAlg()));
                challenge.setSummary(linkDto.getChallengeSummary());
                challenge.setChallengeId(linkDto.getTransactionID());
                challenge.setDigest(linkDto.getDigest());
                challenge.setDigestHashAlgorithm(Utils.getHashAlgFromString(linkDto.getHashAlg()));
                challenge.setMode(SecurityChallengeMode.ANONOYMOUS);

                // Collects the names of registered credentials whose provider domain matches the
                // link's registration URL domain, compared case-insensitively. A credential whose
                // URL cannot be parsed is logged and left out, and the loop carries on with the
                // next one.
                List<SmartCredential> smartCredentials = getSmartCredentialManager().getRegisteredSmartCredentials();
                for(SmartCredential smartCredential : smartCredentials){

                    try{
                        if(Utils.getDomainName(smartCredential.getProviderUrl()).equalsIgnoreCase(Utils.getDomainName(linkDto.getRegistrationUrl()))){
                            scs.add(smartCredential.getName());
                        }
                    }catch (URISyntaxException e){
                        Logger.error("Unable to parse the provider address domain name");
                    }
                }

                // The list may be empty when no registered credential shares the link's domain.
                challenge.setSmartCredentials(scs);
                Logger.info("SC challenge id {}",challenge.getChallengeId());

                Intent intent = getActivityManager().buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class);
                getActivityManager().addIntentData(intent,IntentData.SECURITY_CHALLENGE_DATA,challenge);
                getActivityManager().addIntentData(intent,IntentData.SECURITY_CHALLENGE_STATUS,SecurityChallengeStatus.ANONYMOUS);
                getActivityManager().sendIntent(this, intent);


            }

            // Secure register and update links carry their data encrypted. Only the password
            // prompt is shown here, and the fields are filled in onFinishedDialog after
            // decryption.
            if (linkDto.isAction("otasecregister") || linkDto.isAction("otasecupdate")) {
                Logger.info("Link type found ACTION_OTA_SECURE_REGISTER/ACTION_OTA_SECURE_UPDATE");
                promptForPassword(linkDto);
            } else {
                if (linkDto.isAction("otwregister")) {

                    Logger.info("Link type found ACTION_OTW_REGISTER");
                    TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
                    TableRow tableRow4 = (TableRow) findViewById(R.id.tableRow4);
                    tableRow3.setVisibility(View.GONE);
                    tableRow4.setVisibility(View.GONE);
                    // The serial lookup leads to four outcomes. A partially activated credential
                    // gets an error. An activated, registered credential gets an error with the
                    // fields locked. A missing credential gets an alert that finishes the
                    // activity. Anything else falls through and fills the fields.
                    identity = getSmartCredentialManager().getSmartCredentialBySerial(linkDto.getIdentitySerialNumber());
                    if (identity != null && identity.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.PARTIALLY_ACTIVATED)) {
                        Logger.debug("Link type found for partially activated identity: {}", identity.getName());
                        Dialogs.displayAlert(this, getString(R.string.register_partially_activated_error, identity.getName()));
                        displayRegisterIdentityText();
                        return;
                    }
                    //Alert user if link 'claims' to be to a register OTW link which has already been activated
                    else if (identity != null && identity.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.ACTIVATED) && identity.getProviderUrl() != null) {
                        if ((identity.isRegistered())) {
                            Logger.debug("Link type found for activated identity: {}", identity.getName());
                            invalidateOptionsMenu();
                            Dialogs.displayAlert(this, getString(R.string.identity_already_registered_error, identity.getName()));
                            displayRegisterIdentityText();
                            transactionUrl.setText(linkDto.getRegistrationUrl());
                            transactionUrl.setEnabled(false);
                            nameField.setText(identity.getName());
                            nameField.setEnabled(false);
                            return;
                        }
                    } else if (identity == null) {
                        Logger.debug("Link type found for NULL identity");
                        // Confirming this alert ends the activity with RESULT_CANCELED.
                        Dialogs.displayAlert(this, getString(R.string.register_identity_deleted, linkDto.getIdentitySerialNumber()), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                dialog.cancel();
                                setResult(Activity.RESULT_CANCELED);
                                finish();
                            }
                        });
                        return;
                    }
                    // Reached only with a non-null identity that passed the checks above, so
                    // identity.getName() on the next line has a value.
                    transactionUrl.setText(linkDto.getRegistrationUrl());
                    nameField.setText(identity.getName());
                    updateTextFields();
                } else if (linkDto.isAction("otaregister")) {
                    Logger.debug("Link type found ACTION_OTA_REGISTER");
                    // Runs before the fields are filled because it may delete stale credentials
                    // and it sets identity to a newly created credential. updateTextFields below
                    // then reads that new credential.
                    validateActivateAction(linkDto.getIdentityName(), linkDto.getRegistrationUrl());
                    transactionUrl.setText(linkDto.getRegistrationUrl());
                    transactionUrl.setEnabled(false);
                    TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
                    TableRow tableRow4 = (TableRow) findViewById(R.id.tableRow4);
                    tableRow3.setVisibility(View.GONE);
                    tableRow4.setVisibility(View.GONE);
                    registrationPassword.setText(linkDto.getRegistrationPassword());
                    scId.setText(linkDto.getSmartCredentailId());
                    nameField.setText(linkDto.getIdentityName());
                    updateTextFields();
                } else if (linkDto.isAction("otaupdate") || linkDto.isAction("otaAutoCertRenewal")) {
                    Logger.debug("Link type found ACTION_OTA_UPDATE");
                    isUpdate = true;
                    String summary = "";
                    boolean isAutoCertRenewal = linkDto.isAction("otaAutoCertRenewal");
                    if (!linkDto.isLinkValid()) {
                        Logger.error("Link is not valid");
                        displayInvalidLinkAlert();
                        return;
                    }
                    // validateUpdateAction sets identity by serial. When it returns false an alert
                    // is already showing that ends the activity, so nothing is filled in.
                    if (validateUpdateAction(linkDto.getIdentityName(), linkDto.getIdentitySerialNumber())) {
                        transactionUrl.setText(linkDto.getRegistrationUrl());
                        transactionUrl.setEnabled(false);
                        scId.setText(linkDto.getSmartCredentailId());
                        nameField.setText(linkDto.getIdentityName());
                        TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
                        TableRow tableRow4 = (TableRow) findViewById(R.id.tableRow4);
                        tableRow3.setVisibility(View.GONE);
                        tableRow4.setVisibility(View.GONE);
                        nameField.setEnabled(false);
                        if(isAutoCertRenewal) {
                            TableRow tableRow5 = (TableRow) findViewById(R.id.tableRow5);
                            tableRow5.setVisibility(View.GONE);

                            // Counts the days between the credential's latest certificate expiry
                            // and now. A count of 1 uses the "tomorrow" text; any other count, for
                            // example 5, is formatted into renew_summary with the name and 5.
                            long days = Utils.getDifferenceBetweenDatesInDays(identity.getMostRecentCertificateExpiryDate(), new Date());

                            if (days == 1) {
                                summary = getString(R.string.renew_summary_tomorrow, identity.getName());
                            } else {
                                summary = getString(R.string.renew_summary, identity.getName(), days);
                            }

                        } else {
                            registrationPassword.setText(linkDto.getRegistrationPassword());
                            // The name becomes editable only when the link itself supplies a name.
                            if (linkDto.getIdentityName() != null) {
                                nameField.setEnabled(true);
                            }
                            summary = getString(R.string.update_summary, identity.getName());
                        }
                        ab.setTitle(R.string.update_identity);
                        ((TextView) findViewById(R.id.details_heading)).setText(R.string.update_details_heading);
                        ((TextView) findViewById(R.id.summary_heading)).setText(R.string.update_summary_heading);
                        ((TextView) findViewById(R.id.summary)).setText(summary);

                        // The stored credential's name is preferred over the name in the link. The
                        // link's name is used only when no credential has that serial.
                        if (getSmartCredentialManager().getSmartCredentialBySerial(linkDto.getIdentitySerialNumber()) != null) {
                            nameField.setText(getSmartCredentialManager().getSmartCredentialBySerial(linkDto.getIdentitySerialNumber()).getName());
                        } else {
                            nameField.setText(linkDto.getIdentityName());
                        }
                    }

                } else if (linkDto.isAction("otaresetpin")) {
                    Logger.debug("Link type found ACTION_OTA_RESETPIN");
                    SmartCredential smartCredential = getSmartCredentialManager().getSmartCredentialBySerial(linkDto.getIdentitySerialNumber());
                    if (smartCredential != null) {
                        if (smartCredential.isPinUnblockSupported(this)) {
                            Intent resetPinIntent = getActivityManager().buildIntent(IntentTypes.PIN_RESET_DATA, ResetPinActivity.class);
                            getActivityManager().addIntentData(resetPinIntent, IntentData.SMART_CREDENTIAL_ID, linkDto.getSmartCredentailId());
                            getActivityManager().addIntentData(resetPinIntent, IntentData.SMART_CREDENTIAL_REG_URL, linkDto.getRegistrationUrl());
                            getActivityManager().addIntentData(resetPinIntent, IntentData.REG_PASSWORD, linkDto.getRegistrationPassword());
                            getActivityManager().addIntentData(resetPinIntent, IntentData.SMART_CREDENTIAL_SERIAL_NUM, linkDto.getIdentitySerialNumber());
                            getActivityManager().sendIntent(this, resetPinIntent);
                        } else {
                            Dialogs.displayInfo(this, getString(R.string.pin_reset_unblock_not_supported),
                                    R.string.reset_pin, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            setResult(Activity.RESULT_CANCELED);
                                            if (upPressed) {
                                                navigateUp();
                                            } else {
                                                finish();
                                            }
                                        }
                                    });
                        }
                    } else {
                        Dialogs.displayInfo(this, getString(R.string.pin_reset_invalid_url, linkDto.getIdentitySerialNumber()),
                                R.string.reset_pin, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        setResult(Activity.RESULT_CANCELED);
                                        if (upPressed) {
                                            navigateUp();
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                    }
                }
            }
        } else {
            // Get the smart credential name from intent data
            String exName = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_NAME);

            // Get the SmartCredential with exName
            if (exName != null) {
                identity = getSmartCredentialManager().getSmartCredentialByName(exName);
            }
            // Requires identity to be non-null here, either from the name lookup or from the
            // inherited value, because it is dereferenced without a check.
            nameField.setText(identity.getName());
            // For an already activated credential the same two rows are hidden as in the link
            // flows.
            if (identity.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.ACTIVATED)) {
                TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
                TableRow tableRow4 = (TableRow) findViewById(R.id.tableRow4);
                tableRow3.setVisibility(View.GONE);
                tableRow4.setVisibility(View.GONE);
            }
            updateTextFields();
        }
    }

    /**
     * Check if identity of link to be updated exists
     */
    private boolean validateUpdateAction(String identityName, String identitySerial) {
        boolean actionAllowed = true;
        identity = getSmartCredentialManager().getSmartCredentialBySerial(identitySerial);
        if (identity == null) {
            invalidateOptionsMenu();
            Logger.error("Unable to locate identity with serial number: {}", identitySerial);
            Dialogs.displayAlert(this, getString(R.string.update_identity_deleted, identityName, identitySerial), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setResult(Activity.RESULT_CANCELED);
                    dialog.dismiss();
                    endActivity();
                }
            });
            actionAllowed = false;
        } else if (!identity.isActivationOrUsageAllowed(getApplicationContext())) {
            invalidateOptionsMenu();

            Logger.error("Activation or usage is not allowed for identity: {}", identity.getName());
            Dialogs.displayAlert(this, getString(R.string.unsecured_device_activation_update), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    setResult(Activity.RESULT_CANCELED);
                    endActivity();
                }
            });
            actionAllowed = false;
        }
        return actionAllowed;
    }

    /**
     * Check if identity of link to be activated is existing
     */
    private void validateActivateAction(String ownedIdentity, String inviteIdentity) {
        // Gathers every NOT_ACTIVATED credential. When exactly one exists it is treated as a
        // leftover and deleted before a new credential is created.
        List<SmartCredential> smartCredentials = getSmartCredentialManager().getSmartCredentials();
        List<SmartCredential> cases = new ArrayList<>();

        for (SmartCredential smartCredential : smartCredentials) {
            if (smartCredential.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.NOT_ACTIVATED)) {
                cases.add(smartCredential);
            }
        }

        // When a credential already has this name, its activation state decides what happens. A
        // not-activated one is deleted if it is the only such credential. A partially activated
        // one is deleted. An activated one turns this into a duplicate, and the user must choose a
        // new name.
        SmartCredential smartCredential = getSmartCredentialManager().getSmartCredentialByName(ownedIdentity);
        if(smartCredential != null){
            for (SmartCredential credential : smartCredentials) {
                // Matches the name case-insensitively and stops at the first match. The state
                // checks that follow read the credential found by getSmartCredentialByName, not
                // the loop variable.
                if (ownedIdentity.equalsIgnoreCase(credential.getName())) { //Identity name same

                    if (smartCredential.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.NOT_ACTIVATED)) {
                        // The size check alone decides this. With two unactivated credentials, for
                        // example A and B, and a link for A, nothing is deleted.
                        if (!cases.isEmpty() && cases.size() == 1) {
                            Logger.info("Identity Not Activated. Reuse this Identity for Activation");
                            SmartCredential cred = cases.get(0);
                            getSmartCredentialManager().deleteSmartCredentialByName(cred.getName());
                        }
                    } else if ((smartCredential.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.PARTIALLY_ACTIVATED))) {
                        //delete this identity
                        Logger.info("Identity already partially activated. Performing delete before full activation");

                        getSmartCredentialManager().deleteSmartCredentialByName(smartCredential.getName());

                    } else if (smartCredential.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.ACTIVATED)) {
                        //prompt user for unique name
                        Logger.info("Identity already activated. Duplicate Identity");
                        nameField.setEnabled(true);
                        duplicateIdentity = true;
                        nameField.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each keystroke rechecks uniqueness and refreshes the menu, so
                                // the save item reappears once the name is free and disappears
                                // again if it clashes.
                                if (getSmartCredentialManager().isSmartCredentialNameUnique(nameField.getText().toString())) {
                                    duplicateIdentity = false;
                                    invalidateOptionsMenu();
                                } else {
                                    duplicateIdentity = true;
                                    invalidateOptionsMenu();
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                        invalidateOptionsMenu(); // refresh our menu (enabling/disabling save accordingly)

                        Dialogs.displayAlert(this, getString(R.string.error_name_in_use));
                        displayActivateIdentityText(ownedIdentity);
                        Logger.error("Identity already exists: {}", ownedIdentity);
                    }
                    break;
                }
            }
        }
        else if (!cases.isEmpty() && cases.size() == 1) {
            Logger.info("Identity Not Activated. Reuse this Identity for Activation");
            SmartCredential cred = cases.get(0);
            getSmartCredentialManager().deleteSmartCredentialByName(cred.getName());
        }

        Logger.info("Creating new smart credential: {}", ownedIdentity);
        // Runs in every case, including the duplicate one, so identity always ends up as a new
        // credential under the link's name and invite URL.
        identity  = getSmartCredentialManager().createSmartCredential(ownedIdentity, inviteIdentity);
    }

    /*
     * Show the text which should be shown based on the activation state of the
     * smart credential. This affects both the header in the action bar and the
     * heading and summary fields
     */
    private void updateTextFields() {
        if (identity == null) {
            return;
        }
        if (identity.getActivationStatus(getApplicationContext()).equals(
                SmartCredentialActivationStatus.PARTIALLY_ACTIVATED) || (identity.getActivationStatus(getApplicationContext()).equals(
                SmartCredentialActivationStatus.ACTIVATED) && !identity.isRegistered())) {
            setRegisterText();
        } else {
            setActivateText();
        }

    }

    /*
     * Set the text fields to show what to do to register
     */
    private void setRegisterText() {
        // Besides setting texts, this marks the screen as a registration. For an activated
        // credential it also calls setEncode(false) on the credential manager.
        ActionBar ab = getSupportActionBar();

        ab.setTitle(R.string.register_identity);
        isRegister = true;

        ((TextView) findViewById(R.id.details_heading))
                .setText(R.string.registration_details_heading);
        ((TextView) findViewById(R.id.summary_heading))
                .setText(R.string.registration_summary_heading);
        ((TextView) findViewById(R.id.summary)).setText(getString(
                R.string.registration_summary, identity.getName()));
        if (identity.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.ACTIVATED)) {
            getSmartCredentialManager().setEncode(false);
        }
    }

    /*
     * Set the text fields to show what to do to activate
     */
    private void setActivateText() {
        // Sets the action bar title and the headings to the activate wording, using identity's
        // name, which the caller has already checked is non-null.
        ActionBar ab = getSupportActionBar();

        ab.setTitle(R.string.activate_identity);

        ((TextView) findViewById(R.id.details_heading))
                .setText(R.string.activate_details_heading);
        ((TextView) findViewById(R.id.summary_heading))
                .setText(R.string.activate_summary_heading);
        ((TextView) findViewById(R.id.summary)).setText(getString(
                R.string.activate_summary, identity.getName()));
    }

    /**
     * The same edit menu is reused. onPrepareOptionsMenu hides the items that do not apply here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.identity_edit_menu, menu);
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call in this class, so changes to encodeComplete
     * and duplicateIdentity show up at once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Deleting is not offered on this screen.
        MenuItem deleteItem = menu.findItem(R.id.delete_item);
        deleteItem.setEnabled(false);
        deleteItem.setVisible(false);

        // Hide the save option once encoding is complete or while a
        // duplicate identity exists
        if (encodeComplete || duplicateIdentity) {
            MenuItem saveItem = menu.findItem(R.id.save_item);
            saveItem.setEnabled(false);
            saveItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Save is ignored while the inherited isAnimating flag is set. Otherwise the raw field
            // texts are passed as they are, whereas onSavePrompt trims them first.
            case R.id.save_item:
                if (isAnimating) {
                    return super.onOptionsItemSelected(item);
                } else {
                    // Save the Smart Credential and register it
                    doSave(transactionUrl.getText().toString(),
                            registrationPassword.getText().toString(), scId
                                    .getText().toString(), nameField.getText().toString(),
                            supportsNotifications.isChecked());
                }
                return super.onOptionsItemSelected(item);
            // Up is ignored during the animation. Otherwise it records upPressed so that later
            // dialogs navigate up, and it prompts only when encoding has not completed.
            case android.R.id.home:
                // Prompt to save unsaved changes through save prompter.
                if (isAnimating) {
                    return super.onOptionsItemSelected(item);
                } else {
                    upPressed = true;
                    if (encodeComplete == false) {
                        onSavePrompt();
                    } else {
                        navigateUp();
                    }
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back follows the same rule as the home button but leaves upPressed unchanged, so the dialog
     * handlers call finish.
     */
    @Override
    public void onBackPressed() {
        if (isAnimating) {
            return;
        }
        if (encodeComplete == false) {
            onSavePrompt();
        } else {
            navigateUp();
        }
    }

    /**
     * Dismisses the alert dialog if one is set when the activity stops.
     */
    @Override
    protected void onStop() {
        // Closes any alert left open so it is not shown while the activity is stopped.
        super.onStop();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Leaves silently with RESULT_OK when any of the URL, password or id fields is blank and
     * either the URL is blank or the credential already has a non-empty provider URL. For example,
     * with a filled URL and a blank password, a stored provider URL means leaving, while a null
     * provider URL means prompting. Auto-renewal links always prompt.
     */
    private void onSavePrompt() {

        if ((transactionUrl.getText().toString().trim().equals("") ||
                registrationPassword.getText().toString().trim().equals("") ||
                scId.getText().toString().trim().equals("")) &&
                (transactionUrl.getText().toString().trim().equals("") ||
                        (identity.getProviderUrl() != null && !identity.getProviderUrl().isEmpty()))) {

            if (!(linkDto != null && linkDto.isAction("otaAutoCertRenewal"))) {
                setResult(Activity.RESULT_OK);
                if (upPressed) {
                    navigateUp();
                } else {
                    finish();
                }
                return;
            }
        }

        // The wording is chosen in order of priority: update first, then register, then
        // activation.
        String message = (isUpdate) ? getString(R.string.update_incomplete_prompt) : (isRegister) ? getString(R.string.registration_incomplete_prompt) : getString(R.string.activation_incomplete_prompt);
        Dialogs.askYesNo(this, message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // "Yes" saves with trimmed values through doSave. Any other button cancels and
                // leaves with RESULT_CANCELED.
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    // Save the Smart Credential and register it
                    String url = transactionUrl.getText().toString().trim();
                    String regPwd = registrationPassword.getText().toString().trim();
                    String name = scId.getText().toString().trim();
                    Boolean supportNotification = supportsNotifications.isChecked();
                    String identityName = nameField.getText().toString();
                    doSave(url, regPwd, name, identityName, supportNotification);
                } else {
                    dialog.cancel();
                    setResult(Activity.RESULT_CANCELED);
                    if (upPressed) {
                        navigateUp();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Hides the keyboard, checks the inputs and then starts the work through actBasedOnStatus.
     * Returns false when a check fails and an alert is shown, and true once the action is handed
     * off.
     */
    private boolean doSave(String transactionUrl, String registrationPassword,
                           String smartCredentialId, String name, boolean supportsNotifications) {

        //Hide the software keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }


        // The parameter shadows the EditText field. On a missing URL, the field is refilled from
        // the credential's provider URL through this.transactionUrl so a second save can succeed.
        if (transactionUrl == null || transactionUrl.length() == 0) {
            Logger.error("Save interrupted: {}", getString(R.string.error_no_transaction_url));
            Dialogs.displayAlert(this,
                    getString(R.string.error_no_transaction_url));
            transactionUrl = identity.getProviderUrl();
            this.transactionUrl.setText(transactionUrl);
            return false;
        }

        // Password and credential id are required only when isEncode is true, which means a
        // non-null credential that is not yet activated.
        if (isEncode(identity) && (registrationPassword == null || registrationPassword.length() == 0)) {
            Logger.error("Save interrupted: {}", getString(R.string.error_no_regpwd));
            Dialogs.displayAlert(this,
                    getString(R.string.error_no_regpwd));
            return false;
        } else if (isEncode(identity) && (smartCredentialId == null || smartCredentialId.length() == 0)) {
            Logger.error("Save interrupted: {}", getString(R.string.error_no_scid));
            Dialogs.displayAlert(this, getString(R.string.error_no_scid));
            return false;
        }

        String regPwd;
        // Treat an empty password as no password
        if (registrationPassword != null && registrationPassword.length() == 0) {
            regPwd = null;
        } else {
            regPwd = registrationPassword;
        }

        showWaitSpinner();

        // Kick off encoding
        Intent encodeIntent = getActivityManager().buildIntent(IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK, IdentityRegisterActivity.class);
        // Activate a credential that was not opened from a link
        if (linkDto == null && identity.getActivationStatus(getApplicationContext()).equals(SmartCredentialActivationStatus.NOT_ACTIVATED)) {
            getActivityManager().addIntentData(encodeIntent, IntentData.SMART_CREDENTIAL_ACTION, "ACTIVATE");
        }
        // Check for OTW register. Allow a user in this state to register using the stored SC.
        else if (identity != null
                && (identity
                .getActivationStatus(getApplicationContext())
                .equals(SmartCredentialActivationStatus.PARTIALLY_ACTIVATED) || (identity
                .getActivationStatus(getApplicationContext())
                .equals(SmartCredentialActivationStatus.ACTIVATED) && !identity
                .isRegistered()))) {

            getActivityManager().addIntentData(encodeIntent, IntentData.SMART_CREDENTIAL_ACTION, "REGISTER");
        }
        // Update using a OTA link
        else if (identity != null
                && (linkDto.isAction("otaupdate")
                || linkDto.isAction("otasecupdate"))) {
            // Switched before actBasedOnStatus runs, so the description reflects an update while
            // it is in progress.
            activityDescription = R.string.update_activity_description;
            getActivityManager().addIntentData(encodeIntent, IntentData.SMART_CREDENTIAL_ACTION, "FORCE_UPDATE");
        } else if (identity != null
                && linkDto.isAction("otaAutoCertRenewal")) {
            activityDescription = R.string.update_activity_description;
            getActivityManager().addIntentData(encodeIntent, IntentData.SMART_CREDENTIAL_ACTION, "UPDATE");
        } else {
            // Otherwise activate
            getActivityManager().addIntentData(encodeIntent, IntentData.SMART_CREDENTIAL_ACTION, "ACTIVATE");
        }
        actBasedOnStatus(encodeIntent, transactionUrl, regPwd,
                smartCredentialId, name, supportsNotifications);
        return true;
    }

    /**
     * Decides whether enrolment data is needed: false for null or activated credentials, true for
     * any other state.
     */
    private boolean isEncode(SmartCredential smartCredential) {
        if (smartCredential == null) {
            return false;
        } else if (SmartCredentialActivationStatus.ACTIVATED.equals(smartCredential.getActivationStatus(getApplicationContext()))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows a wait dialog, then a background thread dismisses it and clears isAnimating.
     */
    private void showWaitSpinner() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                this, null, getString(R.string.register_identity_wait_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        Thread loadData = new Thread() {
            @Override
            public void run() {
                progressDialog.dismiss();
                isAnimating = false;
            }
        };
        loadData.start();
    }

    /**
     * Finishes this activity.
     */
    private void endActivity() {
        finish();
    }

    /**
     * Only the positive button leaves the screen, with RESULT_CANCELED, going up or finishing
     * depending on upPressed.
     */
    private void displayInvalidLinkAlert() {

        //Display an alert and exit when done
        Dialogs.displayAlert(this,
                getString(R.string.invalid_link_error), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            dialog.cancel();
                            setResult(Activity.RESULT_CANCELED);
                            if (upPressed) {
                                navigateUp();
                            } else {
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Shown when decryption fails. It asks for the password again with the same stored link unless
     * the user pressed up, in which case it cancels and goes up.
     */
    private void displayInvalidSecureLinkAlert() {

        //Display an alert; go up or ask for the password again when done
        Dialogs.displayAlert(this,
                getString(R.string.secure_ota_invalid_link_error), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            dialog.cancel();
                            if (upPressed) {
                                setResult(Activity.RESULT_CANCELED);
                                navigateUp();
                            } else {
                                promptForPassword(linkDto);
                            }
                        }
                    }
                });
    }

    @Override
    protected String getLogTag() {
        return "IdentityRegisterActivity";
    }

    /**
     * Finishes the activity when navigating up.
     */
    private void navigateUp() {
        finish();
    }

    /*
     * Set the text fields to show what to do to register
     */
    private void displayRegisterIdentityText() {
        // Same texts as setRegisterText, but without setting isRegister or touching encoding. It
        // reads identity's name, so identity must be non-null.
        ActionBar ab = getSupportActionBar();

        ab.setTitle(R.string.register_identity);

        ((TextView) findViewById(R.id.details_heading))
                .setText(R.string.registration_details_heading);
        ((TextView) findViewById(R.id.summary_heading))
                .setText(R.string.registration_summary_heading);
        ((TextView) findViewById(R.id.summary)).setText(getString(
                R.string.registration_summary, identity.getName()));
    }

    /*
     * Set the text fields to show what to do to activate
     */
    private void displayActivateIdentityText(String identityName) {
        // A null name leaves the texts unchanged.
        if (identityName == null) {
            return;
        }

        ActionBar ab = getSupportActionBar();

        ab.setTitle(R.string.activate_identity);

        ((TextView) findViewById(R.id.details_heading))
                .setText(R.string.activate_details_heading);
        ((TextView) findViewById(R.id.summary_heading))
                .setText(R.string.activate_summary_heading);
        ((TextView) findViewById(R.id.summary)).setText(getString(
                R.string.activate_summary, identityName));
    }

    /*
     * Set the text fields to show what to do to update
     */
    private void displayUpdateIdentityText(String name) {
        // A null name leaves the texts unchanged. The name field is looked up again if it has not
        // been bound yet.
        if (name == null) {
            return;
        }

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.update_identity);
        ((TextView) findViewById(R.id.details_heading)).setText(R.string.update_details_heading);
        ((TextView) findViewById(R.id.summary_heading)).setText(R.string.update_summary_heading);
        ((TextView) findViewById(R.id.summary)).setText(getString(R.string.update_summary, name));
        if (nameField == null) {
            nameField = (EditText) findViewById(R.id.name_input);
        }
        nameField.setText(name);
    }

    private void promptForPassword(LinkDto linkDto) {

        // Stores the link for onFinishedDialog, which decrypts it once the password arrives.
        this.encLinkDto = linkDto;

        FragmentManager fm = getSupportFragmentManager();
        final InputDialogFragment inputDialogFragment = new InputDialogFragment();
        final Bundle data = new Bundle();
        // The arguments give the dialog its title, message and password input type. The dialog
        // reads them back after setArguments.
        data.putInt("title", R.string.secure_ota_password_prompt_title);
        data.putString("message", getString(R.string.secure_ota_password_prompt_text));
        data.putString("dialogType", InputDialogFragment.DialogType.PASSWORD.toString());
        inputDialogFragment.setArguments(data);
        inputDialogFragment.show(fm, getResources().getString(R.string.secure_ota_password_prompt_title));

        //end this activity if not used
        promptTimeoutHandler.postDelayed(() ->
        {
            inputDialogFragment.dismissAllowingStateLoss();
            finish();
        }, getResources().getInteger(R.integer.prompt_dismiss_timeout));
    }

    @Override
    public void onFinishedDialog(String inputText, InputDialogFragment.DialogType dialogType) {

        // PIN answers finish a pending operation using the pinPromptState values held by the
        // superclass. A blank PIN stops the encoding animation instead.
        if (dialogType.equals(InputDialogFragment.DialogType.PIN_PROMPT)) {

            if (inputText != null && inputText.trim().length() > 0) {
                Intent encodeIntent = getActivityManager().buildIntent(IntentTypes.SMART_CREDENTIAL_ACTIVATION_CALLBACK,
                        IdentityRegisterActivity.class);
                update(encodeIntent, inputText, pinPromptStateUrl,
                        pinPromptStateRegpwd, pinPromptStateScId,
                        pinPromptStateIdentity.getName(), supportsNotifications.isChecked());

            } else {
                animateEncoding(false);
            }

        } else if (dialogType.equals(InputDialogFragment.DialogType.PASSWORD)) {
            // Any password answer cancels the pending timeout first, so the activity is not
            // finished while the answer is being handled.
            promptTimeoutHandler.removeCallbacksAndMessages(null);
            // A blank or absent password ends the activity.
            if (inputText == null || inputText.trim().equals("")) {
                finish();
            } else {
                // Decrypts the stored link with the entered password, using its MAC input, MAC and
                // encrypted part. A null result counts as a wrong password or a bad link.
                LinkDto updatedLinkDto = ExternalLinkParser.getEncryptedData(inputText, encLinkDto.getStringToMac(), encLinkDto.getMac(), encLinkDto.getEnc());
                if (updatedLinkDto != null) {
                    TableRow tableRow3 = (TableRow) findViewById(R.id.tableRow3);
                    TableRow tableRow4 = (TableRow) findViewById(R.id.tableRow4);
                    tableRow3.setVisibility(View.GONE);
                    tableRow4.setVisibility(View.GONE);
                    nameField.setText(updatedLinkDto.getIdentityName());
                    scId.setText(updatedLinkDto.getSmartCredentailId());
                    registrationPassword.setText(updatedLinkDto.getRegistrationPassword());
                    transactionUrl.setText(updatedLinkDto.getRegistrationUrl());
                    transactionUrl.setEnabled(false);
                    // Checks the action of the linkDto field, which is the same link that onCreate
                    // passed to promptForPassword.
                    if (linkDto.isAction("otasecupdate")) {
                        isUpdate = true;
                        // For a secure update, identity is set from the decrypted serial. The
                        // headings use the stored name when the credential exists and the link's
                        // name otherwise.
                        if ((identity = getSmartCredentialManager().getSmartCredentialBySerial(updatedLinkDto.getIdentitySerialNumber())) != null) {
                            displayUpdateIdentityText(identity.getName());
                        } else {
                            displayUpdateIdentityText(updatedLinkDto.getIdentityName());
                        }
                    } else {
                        isUpdate = false;
                        displayActivateIdentityText(updatedLinkDto.getIdentityName());
                        // For a secure register, validateActivateAction clears stale credentials
                        // and creates the new one, just as a plain activate link does in onCreate.
                        validateActivateAction(updatedLinkDto.getIdentityName(), updatedLinkDto.getRegistrationUrl());
                    }
                    getApplicationContext();
                } else {
                    displayInvalidSecureLinkAlert();
                }
            }
        }
    }

    /**
     * Renames the credential with the given serial and saves it, but only when the new name is
     * non-null and differs from the stored name ignoring case. A missing credential is logged and
     * nothing changes.
     */
    private void updateIdentityName(String updatedName, String identitySerialNumber) {

        SmartCredential smartCredential = getSmartCredentialManager().getSmartCredentialBySerial(identitySerialNumber);
        if (smartCredential == null) {
            Logger.error("Unable to locate identity with serial number: {}", identitySerialNumber);
            return;
        }
        if (updatedName != null && !updatedName.equalsIgnoreCase(smartCredential.getName())) {
            Logger.info("Updating the identity Name Since its Changed by the User from the SSM");
            smartCredential.setName(updatedName);
            smartCredential.save(this);
        }

    }



}
