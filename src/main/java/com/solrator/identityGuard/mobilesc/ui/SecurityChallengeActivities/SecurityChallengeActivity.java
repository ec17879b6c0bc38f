/*
 * Shows a security challenge that arrives by intent and sends the user's answer through
 * SmartCredentialManager. Each onResume either parses the current intent or acts on a pending face
 * or fingerprint result. parseIntent branches on the intent's status and the challenge's state: it
 * returns to the main screen, draws the anonymous identity picker, handles an invalid PIN, reports
 * a finished challenge, authenticates and fetches a polled one, or draws a fetched one with
 * confirm, concern and cancel buttons. Fetches and answers pass a callback intent aimed at this
 * activity; onNewIntent stores any intent that reaches a running instance, so the next onResume
 * parses it. The volatile responseSent and isAnimating flags are shared with a background thread
 * from showWaitSpinner: the progress dialog stays up until some path sets responseSent, and while
 * it is up, taps, back and up are ignored.
 */
package com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.facerecognition.FaceAuthenticationActivity;
import com.solrator.identityGuard.mobilesc.fingerprint.FingerprintVerify;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SecurityChallengeStatus;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResponse;
import com.solrator.identityGuard.mobilesc.sdk.NameValue;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallengeMode;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallengeState;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.ui.InputDialogFragment;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.util.Dialogs;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.util.List;
import java.util.Vector;

import org.tinylog.Logger;

public class SecurityChallengeActivity extends AppCompatActivity implements InputDialogFragment.InputDialogListener {

    /**
     * Challenge read from the intent in parseIntent, or null when the intent has none; its state
     * and mode pick the branch taken and the wording used by most later steps.
     */
    private SecurityChallenge securityChallenge;
    /**
     * Credential the challenge belongs to, looked up by name from the intent or chosen in the
     * anonymous spinner; most methods dereference it unchecked, so they rely on it already being
     * set.
     */
    private SmartCredential identity;
    /**
     * PIN that came with a fetched challenge; the three answer buttons in drawUI pass it on
     * unchanged.
     */
    private String pin;

    /**
     * Set by the wait thread while it spins and cleared when it stops; volatile because click
     * handlers on the UI thread read it to ignore input during a request.
     */
    private volatile boolean isAnimating = false;
    /**
     * Loop condition of the wait thread. showWaitSpinner sets it false, and any later path that
     * sets it true dismisses the dialog. Volatile so the spinning thread sees writes made on the
     * UI thread.
     */
    private volatile boolean responseSent = false;
    private ChallengeResponse challengeResponse;
    private List<SmartCredential> identities;
    /**
     * Result code stored by onActivityResult for the face or fingerprint activity and consumed by
     * the next onResume. -1 means nothing is pending, 0 runs the success path and 1 falls back to
     * the PIN prompt.
     */
    private int faceAuthResponseCode = -1;
    /**
     * Set while a PIN prompt is showing, so repeated calls to promptForPin do not stack a second
     * dialog.
     */
    private boolean is_pin_prompt_visible = false;

    /**
     * Without setIntent, getIntent would keep returning the intent that first started the
     * activity, and parseIntent would reread the old challenge.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Overwrite the current intent with the new security Challenge
        setIntent( newIntent );
    }


    /**
     * On return from face or fingerprint auth, onActivityResult runs before onResume, so the
     * stored code is already set. For example, code 0 calls successfulFaceAuthentication and code
     * 1 shows the PIN prompt instead of reparsing. Codes other than -1, 0 or 1 do nothing on this
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getBluetoothManager().registerCallbackIntent(null, null);

        switch(faceAuthResponseCode) {
            case -1:
                parseIntent();
                break;
            case 0:
                successfulFaceAuthentication();
                break;
            case 1:
                promptForPin();
                break;
        }
        // Reset so that the next resume, for example after a callback intent, parses the intent
        // again instead of repeating the auth outcome.
        faceAuthResponseCode = -1;
    }

    /**
     * Reads the challenge, status and credential name from the intent. It then takes the first
     * matching branch: no challenges left, no challenge object, anonymous, invalid PIN, completed
     * or failed, polled, then fetched. Each branch sets responseSent as needed so that a spinner
     * left from an earlier fetch or answer is released.
     */
    private void parseIntent(){
        // Hide the layout until the challenge is drawn
        RelativeLayout fullLayout = findViewById(R.id.fullLayout);
        // findViewById returns null when the current layout has no view with this id, so the check
        // lets parsing go on with another layout in place.
        if(fullLayout!=null)
            fullLayout.setVisibility(View.INVISIBLE);
        Logger.info("Incoming Security challenge");
        if(getIntent()!=null) {
            securityChallenge = (SecurityChallenge) getActivityManager().getIntentSerializableData(getIntent(),
                    IntentData.SECURITY_CHALLENGE_DATA);
            SecurityChallengeStatus status = (SecurityChallengeStatus) getActivityManager().getIntentSerializableData
                    (getIntent(), IntentData.SECURITY_CHALLENGE_STATUS);
            String serialNumber = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_NAME);

            // No polled challenges left: return the user to the main screen
            if( status!=null && status.compareTo(SecurityChallengeStatus.NONE)==0){
                Intent destroyIntent = getActivityManager().buildIntent(
                        IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                getActivityManager().addIntentData(destroyIntent, IntentData.NO_POLLED_SECURITY_CHALLENGE, true);
                getActivityManager().sendIntent(this, destroyIntent);
            } else if(securityChallenge == null){
                responseSent= true;
                securityChallengeAnswerComplete(status);
            } else if (status!=null && status.compareTo(SecurityChallengeStatus.ANONYMOUS)==0) {
                drawAnonymousChallengeUI();
            } else {

                // Without a name in the intent, identity keeps whatever value an earlier parse
                // gave it.
                if (serialNumber != null) {
                    identity = getSmartCredentialManager().getSmartCredentialByName(serialNumber);
                    Logger.debug("Identity name: {}",serialNumber);
                }
                // Matching enum names is the same test as comparing the constants themselves.
                if (status!=null && status.name().equals(SecurityChallengeStatus.INVALID_PIN.name())) {

                    Logger.info("Action received an error: INVALID PIN");
                    // The remaining count picks the text: 3 gives the plural message with 3, 1
                    // gives the one-attempt message, and 0 or less gives the blocked message.
                    int numRetries = this.identity.getPinAttemptsRemaining(this);
                    String message ="";
                    if(numRetries>1)
                        message = getString(R.string.challenge_pin_invalid, numRetries);
                    else if(numRetries==1)
                        message = getString(R.string.challenge_pin_invalid_one_attempt, numRetries);
                    else
                        message = getString(R.string.challenge_pin_invalid_blocked);

                    Dialogs.displayAlert(this,message, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After the alert, a credential with attempts left is prompted again.
                            // A blocked one in anonymous mode only releases the wait and stays
                            // here, and any other blocked case returns to the main screen.
                            if(numRetries>0) {
                                promptForPin();
                            } else if(numRetries<=0 && securityChallenge.getMode()!=null && securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
                                responseSent = true;
                                dialog.dismiss();
                            } else {
                                Intent intent = getActivityManager().buildIntent(
                                        IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                                getActivityManager().sendIntent(SecurityChallengeActivity.this, intent);
                            }
                        }
                    });
                } else if ( status!=null && ((securityChallenge.getSecurityChallengeState()!=null
                        && securityChallenge.getSecurityChallengeState().equals(SecurityChallengeState.COMPLETED)) || (!status.equals(SecurityChallengeStatus.OK)))) {
                    Logger.debug("Challenge state: complete : Security challenge state: {}",status.name());
                    // Security challenge answered, destroy, or unknown error.
                    responseSent= true;
                    securityChallengeAnswerComplete(status);
                } else if (securityChallenge.getSecurityChallengeState().equals(SecurityChallengeState.POLLED)) {
                    Logger.debug("Challenge state: polled");
                    // new security challenge received but not yet fetched
                    responseSent= true;

                    // A null result means the credential passed every check; any other value is
                    // the text to show.
                    String errorString = validatePolledIdentity();
                    if(errorString==null) {
                        // ready to answer security challenge?
                        SmartCredential polledIdentity =  getSmartCredentialManager().getSmartCredentialByName(serialNumber);
                        // When showPinPrompt is true, the user must authenticate by face,
                        // fingerprint or PIN before the fetch. Otherwise the cached PIN is used
                        // directly.
                        if(getSmartCredentialManager().showPinPrompt(polledIdentity)){
                            authenticateIdentity();
                        } else {
                            // fetch security challenge with the cached PIN
                            showWaitSpinner();
                            // The fetch receives the current intent and this activity, and the
                            // fetched challenge is expected to come back as a new intent in the
                            // FETCHED state.
                            getSmartCredentialManager().fetchSecurityChallenges(this, getIntent(), securityChallenge, identity, identity.getCachedPin());
                        }
                    } else {
                        Dialogs.displayAlert(this, errorString, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // go to main Activity
                                Intent intent = getActivityManager().buildIntent(
                                        IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                                getActivityManager().sendIntent(SecurityChallengeActivity.this, intent);
                            }
                        });
                    }
                } else if (securityChallenge.getSecurityChallengeState().equals(SecurityChallengeState.FETCHED)) {
                    Logger.debug("Challenge state: fetched");
                    // challenge fetched ready to be drawn
                    responseSent= true;
                    // This PIN is kept for the answer buttons, so the user does not enter it again
                    // after the fetch.
                    pin = getActivityManager().getIntentStringData(getIntent(), IntentData.SMART_CREDENTIAL_PIN);
                    if(fullLayout!=null)
                        fullLayout.setVisibility(View.VISIBLE);
                    drawUI();
                }
            }
        }
    }


    /**
     * Runs three checks in order and returns the message of the first that fails, or null when all
     * pass. The checks are FIPS compliance, no other credential in use over a connected Bluetooth
     * device, and usage allowed on this device. It relies on identity being set.
     */
    private String validatePolledIdentity(){

        // identity must still be FIPS compliant
        if( !Utils.isFipsCompliant(this, identity)) {
            Logger.warn("Cannot fetch security challenge.  Identity {} is no longer FIPS compliant.");
            return getString(R.string.fips_non_fips_security_challenge_error, identity.getName());
        }

        // make sure another identity is NOT in use
        if( getBluetoothManager().getConnectedDevice() != null &&
                !getSmartCredentialManager().getCurrentSmartCredential().getName().equals(identity.getName())) {
            Logger.warn("Cannot fetch security challenge.  Another identity {} in use", getSmartCredentialManager().getCurrentSmartCredential().getName());
            return getString(R.string.another_identity_in_use_error, identity.getName());
        }

        // make sure secured device for unsecured challenges.
        if( !identity.isUsageAllowed() ) {
            Logger.warn("Security challenged received for identity {} which cannot be used on an unsecured device", identity.getName());
            return getString(R.string.unsecured_device_security_challenge_received);
        }

        // challenge valid
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means no saved fragment or view state is
        // restored. Together with the cleared bundle in onSaveInstanceState, a recreated activity
        // rebuilds everything from its intent.
        super.onCreate(null);
        setContentView(R.layout.security_challenge);
        getBluetoothManager().registerCallbackIntent(null, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.security_challenge);
        // The up arrow is delivered as android.R.id.home to onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves nothing, which matches onCreate ignoring the bundle.
        outState.clear();
    }

    /**
     * Reloads the layout so every redraw starts from fresh views, then fills the type, name,
     * summary and transaction rows, and wires the three answer buttons to doButtonOnClick.
     */
    private void drawUI() {
        setContentView(R.layout.security_challenge);
        TableLayout resultContainer = (TableLayout) findViewById(R.id.result_container);
        TextView txnDetails = (TextView) findViewById(R.id.txnDetails);
        LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
        TextView type = (TextView) findViewById(R.id.type);
        TextView name = (TextView) findViewById(R.id.idname);
        TextView summary = (TextView) findViewById(R.id.summary);
        TableLayout details = (TableLayout) findViewById(R.id.details);
        Button confirmButton = (Button) findViewById(R.id.confirm);
        Button concernButton = (Button) findViewById(R.id.concern);
        Button cancelButton = (Button) findViewById(R.id.cancel);


        // A polled challenge has no content to show yet, so drawing stops after the layout is set.
        if(securityChallenge.getSecurityChallengeState().equals(SecurityChallengeState.POLLED)) {
            return;
        }

        // populate type
        if (securityChallenge.getTransactionDetails() != null && securityChallenge.getTransactionDetails().size() > 0) {
            type.setText(getResources().getText(R.string.transaction_challenge));
        }

        // Populate Signing information if digest available
        else if(securityChallenge.getDigest()!=null) {
            type.setText(getResources().getText(R.string.signing_challenge));
        }

        else {
            type.setText(getResources().getText(R.string.authentication_challenge));
        }

        // populate id name
        name.setTextSize(20);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextColor(Color.BLACK);
        name.setText(identity.getName());

        // populate summary
        summary.setTextSize(20);
        // If applicable, show summary, do not over write
        if ( (securityChallenge.getSummary() != null && !securityChallenge.getSummary().equals(""))) {
            summary.setText(securityChallenge.getSummary());
        } else if ((securityChallenge.getTransactionDetails() != null && securityChallenge.getTransactionDetails().size() > 0)
                && ( securityChallenge.getAppName() != null && !securityChallenge.getAppName().equals("") ) ) {
            summary.setText(getString(R.string.security_challenge_transaction_auth_summary, securityChallenge.getAppName(),
                    securityChallenge.getUserId(), identity.getName()));
        } else if (( securityChallenge.getTransactionDetails() != null && securityChallenge.getTransactionDetails().size() > 0)) {
            summary.setText(getString(R.string.security_challenge_transaction_auth_summary_no_appname, securityChallenge.getUserId(), identity.getName()));
        } else if (securityChallenge.getAppName() != null && !securityChallenge.getAppName().equals("")) {
            summary.setText(getString(R.string.security_challenge_auth_summary,
                    securityChallenge.getAppName(), securityChallenge.getUserId(), identity.getName()));
        } else {
            summary.setText(getString(R.string.security_challenge_auth_summary_no_appname, securityChallenge.getUserId(), identity.getName()));
        }
        resultContainer.setVisibility(View.GONE);

        // populate requested transaction details
        if (securityChallenge.getTransactionDetails() != null && securityChallenge.getTransactionDetails().size() > 0) {
            txnDetails.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
            details.removeAllViews();
            // The counter makes addRow draw a separator before every row except the first, so
            // three details give three rows and two lines.
            int i=0;
            for (NameValue property : (Vector<NameValue>) securityChallenge.getTransactionDetails()) {
                addRow(details, property.getName(), property.getValue(), (i > 0));
                i++;
            }
        } else {
            // no txn details
            txnDetails.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Taps during a pending request are dropped, so a second answer cannot be started
                // while the spinner shows.
                if (isAnimating)
                    return;
                doButtonOnClick(getString(R.string.challenge_confirm_response), getString(R.string.dialog_confirm), getString(R.string.challenge_response_wait_title, getString(R.string.dialog_confirm)), ChallengeResponse.CONFIRM, pin, identity, securityChallenge);
            }
        });
        concernButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View arg0) {
                 if (isAnimating)
                     return;
                 doButtonOnClick(getString(R.string.challenge_concern_response),getString(R.string.concern),getString(R.string.challenge_response_wait_title, getString(R.string.concern)),ChallengeResponse.CONCERN, pin, identity, securityChallenge);
             } });
        cancelButton.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View arg0) {
                if (isAnimating)
                    return;
                doButtonOnClick(getString(R.string.challenge_cancel_response),getString(R.string.cancel),getString(R.string.challenge_response_wait_title, getString(R.string.cancel)),ChallengeResponse.CANCEL, pin, identity, securityChallenge);
             } });


        // dismiss notification if present
        NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with id 0, once the challenge is on screen.
        mNM.cancel(0);
    }

    /**
     * Sends one answer, after a yes/no dialog if the settings ask for confirmation. Both paths
     * first call currentIdentityHasChanged and answer only when it returns false. The callback
     * intent targets this activity, so the result is parsed here. Any button other than the
     * positive one cancels the dialog without answering.
     */
    private void doButtonOnClick(String actionString, String buttonType, String progressString, ChallengeResponse dResponse, String dPin, SmartCredential dIdentity, SecurityChallenge dTransaction) {

        if (getSettingsManager().isConfirmationRequired()) {
            Dialogs.askYesNo(this, actionString, buttonType,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                        if (!currentIdentityHasChanged()) {
                                            showWaitSpinner();
                                            getSmartCredentialManager().answerSecurityChallenge(SecurityChallengeActivity.this,
                                                dPin, dResponse, dIdentity, dTransaction, getActivityManager()
                                            .buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class));
                                        }
                                    break;
                                default:
                                    dialog.cancel();
                            }
                        }
                    });
        } else {
            if (!currentIdentityHasChanged()) {
                showWaitSpinner();
                getSmartCredentialManager().answerSecurityChallenge(SecurityChallengeActivity.this,
                    dPin, dResponse, dIdentity, dTransaction,
                    getActivityManager().buildIntent(
                            IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class));
            }
        }
    }

    /**
     * Draws the picker for an anonymous challenge. An empty credential list shows only the
     * no-identities message; otherwise the spinner and confirm button are shown. responseSent is
     * set first so that a spinner from an earlier step does not stay up over the picker.
     */
    private void drawAnonymousChallengeUI() {
        setContentView(R.layout.anonymous_security_challenge);
        Logger.info("Anonymous Challenge UI Starting...");
        responseSent = true;
        TextView noIdentities = (TextView) findViewById(R.id.anonymous_no_identities);
        TextView appName = (TextView) findViewById(R.id.anonymous_appName);
        TextView summary = (TextView) findViewById(R.id.anonymous_summary);
        Button confirmButton = (Button) findViewById(R.id.anonymous_confirm_button);
        Spinner identitySpinner = (Spinner) findViewById(R.id.anonymous_identity_spinner);
        appName.setText(securityChallenge.getAppName());
        summary.setText(securityChallenge.getSummary());
        if(securityChallenge.getSmartCredentials().isEmpty()) {
            confirmButton.setVisibility(View.GONE);
            noIdentities.setVisibility(View.VISIBLE);
            identitySpinner.setVisibility(View.GONE);
        } else {
            prepareIdentitySpinner(identitySpinner);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Logger.info("Confirm clicked");
                    if (isAnimating)
                        return;
                    confirmAnonymousChallenge();
                }
            });
        }
        // dismiss notification if present
        NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(0);
    }

    /**
     * Copies the challenge's credential names into an array adapter. Selecting a name looks up
     * that credential and stores it both in identity and on the challenge. A Spinner reports its
     * initial position through this listener once laid out, which sets identity before the user
     * chooses.
     */
    private void prepareIdentitySpinner(Spinner spinner){
        List<String> identityList = securityChallenge.getSmartCredentials();
        Logger.info("Security challenge SC size is: {}", identityList.size());
        if(identityList!=null && identityList.size() != 0) {
            // Spinner Drop down elements
            String []stringArray = new String[identityList.size()];
            for(int i=0; i<identityList.size(); i++)
                stringArray[i] = identityList.get(i);
            ArrayAdapter<String> idListtAdapter = new ArrayAdapter<>
                    (this, R.layout.anonymous_select_identity_spinner, stringArray);
            // Specify the layout to use when the list of choices appears
            idListtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(idListtAdapter);
            spinner.setEnabled(true);
            // Spinner click listener
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = (String) parent.getItemAtPosition(position);
                    identity =  getSmartCredentialManager().getSmartCredentialByName(item);
                    securityChallenge.setSmartCredential(identity);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) { }
            });
        }
    }

    /**
     * Adds an optional yes/no step in front of processAnswerChallenge; declining only cancels the
     * dialog.
     */
    private void confirmAnonymousChallenge(){
        if(getSettingsManager().isConfirmationRequired()) {
            Dialogs.askYesNo(this, getString(R.string.challenge_confirm_response), getString(R.string.dialog_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    processAnswerChallenge();
                                    break;
                                default:
                                    dialog.cancel();
                            }
                        }
                    });
        } else {
            processAnswerChallenge();
        }
    }

    /**
     * Answers an anonymous challenge with CONFIRM. When a prompt is required, the cached PIN is
     * reused only within the timeout in minutes, and a timeout of 0 means it never expires.
     * Minutes use integer division: 299999 ms since the last prompt counts as 4. With a timeout of
     * 5 that still reuses the PIN, while 7 minutes elapsed forces authentication again.
     */
    private void processAnswerChallenge(){
        if(getSmartCredentialManager().showPinPrompt(identity)){
            int minutesElapsed = (int) (((System.currentTimeMillis() - identity.getLastPinPrompt())/1000)/60);
            if( minutesElapsed < identity.getPinPromptTimeout() || identity.getPinPromptTimeout()==0) {
                showWaitSpinner();
                getSmartCredentialManager().answerSecurityChallenge(this, identity.getCachedPin(), ChallengeResponse.CONFIRM, identity, securityChallenge, getActivityManager().
                        buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class));
            } else {
                authenticateIdentity();
                // The time is stamped when authentication starts, not when it succeeds, so the
                // next timeout counts from this moment.
                identity.setLastPinPrompt(System.currentTimeMillis());
            }
        } else {
            showWaitSpinner();
            getSmartCredentialManager().answerSecurityChallenge(this, identity.getCachedPin(), ChallengeResponse.CONFIRM, identity, securityChallenge, getActivityManager().
                    buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class));
        }
    }

    /**
     * Inflates a row with the table as parent but unattached, so it gets table layout params
     * before the explicit addView. When drawLine is set, a separator is added just ahead of the
     * row.
     */
    private void addRow(TableLayout table, String detail, String value, boolean drawLine) {
        LayoutInflater inflater = getLayoutInflater();

        TableRow tr = (TableRow) inflater.inflate(R.layout.security_challenge_detail_row, table, false);
        TextView tvDetail = tr.findViewById(R.id.detail);
        TextView tvValue = tr.findViewById(R.id.value);

        if (drawLine) {
            View linear = inflater.inflate(R.layout.separator, table, false);
            table.addView(linear);
        }

        tvDetail.setText(detail);
        tvDetail.setTextSize(18);

        tvValue.setText(value);
        tvValue.setTextSize(18);

        table.addView(tr);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up press is consumed even when ignored during a wait, so it never reaches
                // the default handling.
                if (!isAnimating)
                    navigateUp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is the override below: it releases the wait loop and, for non-anonymous
        // challenges, sends the main-screen intent.
        if (!isAnimating)
            finish();
        return;
    }

    /**
     * Shows an error with one button. Pressing it releases the wait loop, closes the dialog and,
     * unless the challenge is anonymous, returns to the main screen. A null challenge counts as
     * non-anonymous.
     */
    private void securityChallengeErrorDialog(String message) {
        Dialogs.displayAlert(this, message, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        responseSent= true;
                        dialog.cancel();
                        if(securityChallenge==null || securityChallenge.getMode()==null || !securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
                            Intent intent = getActivityManager().buildIntent(
                                    IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                            getActivityManager().sendIntent(SecurityChallengeActivity.this, intent);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Maps a final status to its outcome. OK returns to the main screen. EXPIRED and INVALID share
     * the expired message, the SSL failure names the credential, three statuses share the network
     * message, and any other status shows the retry-later text.
     */
    private void securityChallengeAnswerComplete(SecurityChallengeStatus status) {
        switch (status) {
            case OK:
                Logger.debug("Answer challenge OK");
                Intent intent = getActivityManager().buildIntent(
                        IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                getActivityManager().sendIntent(this, intent);
                break;
            case EXPIRED:
                Logger.debug("Answer challenge: {}",status.name());
                securityChallengeErrorDialog(getString(R.string.challenge_response_expired_error));
                break;
            case INVALID:
                Logger.debug("Answer challenge: {}",status.name());
                securityChallengeErrorDialog(getString(R.string.challenge_response_expired_error));
                break;
            case CONNECTION_FAILURE_SSL:
                Logger.debug("Answer challenge: {}",status.name());
                // Reads identity.getName, so this status relies on a credential having been set
                // earlier.
                securityChallengeErrorDialog(getString(R.string.invalid_certificate_error, identity.getName()));
                break;
            case CONNECTION_FAILURE:
            case INTERNAL_ERROR:
            case NO_NETWORK_AVAILABLE:
                Logger.debug("Answer challenge: {}",status.name());
                securityChallengeErrorDialog(getString(R.string.no_network_error));
                break;
            default:
                Logger.debug("Answer challenge: {}",status.name());
                securityChallengeErrorDialog(getString(R.string.retry_later_error));
                break;
        }
    }

    /**
     * Shows a modal progress dialog and starts a thread that spins until responseSent becomes
     * true, then dismisses the dialog and clears isAnimating. Every caller must make sure some
     * later path sets responseSent; otherwise the thread never ends and the dialog stays. Each
     * call starts its own thread, and one write of true releases all of them.
     */
    private void showWaitSpinner() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.register_identity_wait_text));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        responseSent = false;
        Thread t = new Thread() {
            @Override
            public void run() {
                while(!responseSent)
                    isAnimating = true;
                progressDialog.dismiss();
                isAnimating = false;
            }
        };
        t.start();
    }

    /**
     * In the branch that builds a new task, finish is the override in this class.
     */
    private void navigateUp() {
        Intent upIntent = new Intent(this, SmartCredentialAppMainActivity.class);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new
            // task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntent(upIntent)
                            // Navigate up to the closest parent
                    .startActivities();
            finish();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            NavUtils.navigateUpTo(this, upIntent);
        }
    }

    /**
     * Returns true, and shows an alert, when Bluetooth is on, a device is connected and the
     * current credential's serial number differs from this challenge's. Callers then skip the
     * answer. Closing the alert releases the wait loop and calls finish. With no current
     * credential, it returns false.
     */
    private boolean currentIdentityHasChanged(){

        // The current identity may differ from the one this security challenge belongs to
        final SmartCredentialManager mgr = getSmartCredentialManager();
        SmartCredential currentIdentity = mgr.getCurrentSmartCredential();
        if( currentIdentity !=null) {
            if( getBluetoothManager().isBluetoothEnabled() &&
                    getBluetoothManager().getConnectedDevice() != null &&
                    !currentIdentity.getSerialNumber().equals(identity.getSerialNumber())) {
                Dialogs.displayAlert(SecurityChallengeActivity.this,
                    getString(R.string.another_identity_in_use_error, identity.getName()), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            responseSent= true;
                            dialog.dismiss();
                            dialog.cancel();
                            finish();
                        }
                    });
                return true;
            }
        }
        return false;
    }

    /**
     * Handles only the PIN prompt. Input that is non-blank after trimming either answers an
     * anonymous challenge with CONFIRM or fetches a polled one using that PIN. Blank or
     * whitespace-only input returns non-anonymous challenges to the main screen, and an anonymous
     * challenge is then left unanswered on the picker.
     */
    @Override
    public void onFinishedDialog(String userInput, InputDialogFragment.DialogType dialogType) {
        if(dialogType.equals(InputDialogFragment.DialogType.PIN_PROMPT)) {
            is_pin_prompt_visible = false;
            if (userInput != null && userInput.trim().length() > 0) {
                showWaitSpinner();
                if(securityChallenge.getMode()!=null && securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
                    getSmartCredentialManager().answerSecurityChallenge(this, userInput, ChallengeResponse.CONFIRM, identity, securityChallenge, getActivityManager().
                            buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class));
                    // The entered PIN becomes the cached PIN, which processAnswerChallenge reuses
                    // while the prompt timeout has not passed.
                    identity.setCachedPin(userInput);
                }else {
                    getSmartCredentialManager().fetchSecurityChallenges(this, getIntent(), securityChallenge, identity, userInput);
                }
            } else if(securityChallenge.getMode() == null || !securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)){
                showWaitSpinner();
                // Security challenged dismissed.  Do not answer.
                Intent intent = getActivityManager().buildIntent(
                        IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                getActivityManager().sendIntent(this, intent);
                // Nothing answers a dismissed challenge, so the wait loop is released here.
                responseSent = true;
            }
        }
    }

    /**
     * Picks the first enabled method for this credential: face, then fingerprint, then the PIN
     * prompt. Both activities report back through onActivityResult, and the next onResume acts on
     * the result.
     */
    private void authenticateIdentity(){
        if(getSettingsManager().isFaceAuthEnabled(identity)) {
            Logger.info("Facial structure exist for identity: {} Proceeding to facial auth..", identity.getName());
            Intent intent = new Intent(this, FaceAuthenticationActivity.class);
            getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_ID, identity.getSmartCredentialId() );
            startActivityForResult(intent, 21);
        } else if( getSettingsManager().isFingerPrintAuthEnabled(identity) ) {
            Logger.info("Facial structure exist for identity: {}  Proceeding to facial auth..", identity.getName());
            Intent intent = new Intent(this, FingerprintVerify.class);
            getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_ID, identity.getSmartCredentialId() );
            startActivityForResult(intent, 24);
        } else {
            promptForPin();
        }
    }

    /**
     * Runs after a result code of 0 from either the face or the fingerprint activity. It takes the
     * PIN stored for this serial number and either answers and caches it for an anonymous
     * challenge, or fetches the challenge with it.
     */
    private void successfulFaceAuthentication() {
        showWaitSpinner();
        String faceCachedPin = getSettingsManager().getIdentityPinMapForFaceAuth(identity.getSerialNumber());
        if(securityChallenge.getMode()!=null && securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
            getSmartCredentialManager().answerSecurityChallenge(this, faceCachedPin, ChallengeResponse.CONFIRM, identity,
                    securityChallenge, getActivityManager().buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SecurityChallengeActivity.class));
            identity.setCachedPin(faceCachedPin);
        } else {
            getSmartCredentialManager().fetchSecurityChallenges(this, getIntent(), securityChallenge, identity, faceCachedPin);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info("Security challenge received result: {} resultCode: {}", requestCode, resultCode);
        // Both request codes write the same field, so a fingerprint result follows the same resume
        // path as a face result. Other request codes are ignored.
        switch(requestCode) {
            case 21:
                faceAuthResponseCode = resultCode;
                break;
            case 24:
                faceAuthResponseCode = resultCode;
                break;
        }
    }

    /**
     * A blocked credential gets an alert that, except in anonymous mode, returns to the main
     * screen. Otherwise, if no prompt is already showing, it opens a PIN dialog whose answer comes
     * back through onFinishedDialog.
     */
    protected void promptForPin(){
        if(identity.getPinAttemptsRemaining(this) == 0) {
            Logger.info("PIN Blocked Error");
            Dialogs.displayAlert(SecurityChallengeActivity.this, getString(R.string.pin_blocked_error, identity.getName()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(securityChallenge.getMode()==null || !securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
                        Intent intent = getActivityManager().buildIntent(
                                IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
                        getActivityManager().sendIntent(SecurityChallengeActivity.this, intent);
                    }
                }
            });
        } else if (!is_pin_prompt_visible){
            final InputDialogFragment inputDialog = new InputDialogFragment();
            is_pin_prompt_visible = true;
            Bundle args = new Bundle();
            args.putInt("title", R.string.pin_prompt_title);
            // The message ends with the confirm wording for anonymous challenges and the fetch
            // wording for all others, each joined by one space.
            String prompt = getString(R.string.pin_prompt_message, identity.getName()) +
                    (securityChallenge.getMode()!=null && securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)?
                    " "+getString(R.string.to_confirm_challenge) : " "+getString(R.string.to_fetch_challenge));
            args.putString("message", prompt);
            args.putString("dialogType", InputDialogFragment.DialogType.PIN_PROMPT.toString());
            inputDialog.setArguments(args);
            super.onPostResume();
            inputDialog.show(getSupportFragmentManager(), getResources().getString(R.string.pin_prompt_title));
            Handler handler = new Handler();
            // postDelayed takes milliseconds, so the prompt closes itself after the
            // prompt_dismiss_timeout resource value. dismissAllowingStateLoss still works after
            // state has been saved. A prompt still up when it closes so is no longer visible.
            handler.postDelayed(() -> {
                if (inputDialog.isAdded()) is_pin_prompt_visible = false;
                inputDialog.dismissAllowingStateLoss();
            }, getResources().getInteger(R.integer.prompt_dismiss_timeout));
        }
    }

    @Override
    public void finish(){
        // Releases any running wait loop. A missing securityChallenge is treated like a
        // non-anonymous one.
        responseSent= true;
        // An anonymous challenge keeps the user on this screen instead of opening the main
        // activity.
        if( securityChallenge==null || securityChallenge.getMode()==null || !securityChallenge.getMode().equals(SecurityChallengeMode.ANONOYMOUS)) {
            Intent intent = getActivityManager().buildIntent(
                    IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
            getActivityManager().sendIntent(this, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys go to the default handling, but false is still returned for them.
        if( keyCode != KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event);
            return false;
        }

        // Back is handled here even while the spinner shows, unlike onBackPressed: it always sends
        // the main-screen intent and consumes the key.
        Intent intent = getActivityManager().buildIntent(
                IntentTypes.CHALLENGE_NOTIFICATION_CALLBACK, SmartCredentialAppMainActivity.class);
        getActivityManager().sendIntent(this, intent);
        return true;
    }

    /**
     * These four accessors fetch each manager from the application object on every call; no
     * reference is held by this activity.
     */
    private SettingsManager getSettingsManager(){
        return SmartCredentialApp.getInstance().getSettingsManager();
    }

    private BluetoothManager getBluetoothManager(){
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    private SmartCredentialManager getSmartCredentialManager(){
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    private ActivityManager getActivityManager(){
        return SmartCredentialApp.getInstance().getActivityManager();
    }
}
