/*
 * Shows the security challenge tab: a fragment that merges the pending and completed challenges
 * held by the app-wide SmartCredentialManager into one list. It renders each challenge as a card,
 * or shows an information text when there are none. onCreateView stores the inflater and
 * container, then loadView picks either the default view or the result view. Cards for unanswered
 * challenges send an intent to the main activity carrying the challenge's hash algorithm and
 * credential serial number. The "new challenge" menu item clears completed challenges, polls the
 * activated credentials and rebuilds the view by detaching and reattaching the fragment.
 */
package com.solrator.identityGuard.mobilesc.ui.SecurityChallengeActivities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResponse;
import com.solrator.identityGuard.mobilesc.sdk.NameValue;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.tinylog.Logger;

public class SecurityChallengeTabFragment extends Fragment {

    /**
     * Kept from onCreateView so that the parameterless loadView can build views later; they are
     * only set once onCreateView has run.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    /**
     * <p>
     * This method is invoked on creation of this View.
     * </p>
     * 
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // keep the inflater and the container for building the view
        this.inflater = inflater;
        this.container = container;

        // The whole view tree is built fresh on each call, so a detach and attach of this fragment
        // rebuilds it from the manager's current challenge lists.
        return loadView();
    }

    /**
     * Builds the challenge list view, or the default view when there are no challenges.
     */
    private View loadView() {
        // Stays null when there is no current credential or it has no serial number, which sends
        // control to the default information view.
        List<SecurityChallenge> list = null;

        if ((getSmartCredentialManager().getCurrentSmartCredential() != null)
                && (getSmartCredentialManager().getCurrentSmartCredential()
                        .getSerialNumber() != null)) {

            List<SecurityChallenge> curList =
                    getSmartCredentialManager().getPendingSecurityChallenges();
            // The completed list is the one that gets changed here, because pending challenges are
            // inserted into it.
            list = getSmartCredentialManager().getCompletedSecurityChallenges();

            // pending challenges go to the top of the list
            if (curList != null && curList.size() > 0) {
                // Each pending challenge not already present by equals is inserted at index 0, so
                // the pending ones end up in reverse order ahead of the completed ones; pending
                // [A, B] with completed [C] becomes [B, A, C].
                for (SecurityChallenge sec : curList) {
                    if (!list.contains(sec)) {
                        list.add(0, sec);
                    }
                }
            }
        }

        if ((list == null) || (list.isEmpty())) {

            return getDefaultChallengeTabView(inflater, container);
        } else {
            return getSecurityChallengeResultView(inflater, container, list);
        }
    }

    /**
     * Inflates the main layout and puts the disclaimer text inside a scroll view in its container,
     * so long text can be scrolled.
     */
    private View getDefaultChallengeTabView(LayoutInflater inflater, ViewGroup container) {

        String securityChallengeDisclaimer =
                getActivity().getResources().getString(R.string.security_challenge_info);

        RelativeLayout relativeLayout =
                (RelativeLayout) inflater.inflate(R.layout.main, container, false);

        LinearLayout layoutC = (LinearLayout) relativeLayout.findViewById(R.id.container);

        ScrollView scrollView = new ScrollView(getActivity());

        // Set the margins for the LinearLayout Params
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        int standardPadding = getResources().getInteger(R.integer.standard_padding_size);

        // LEFT TOP RIGHT BOTTOM padding amounts
        params.setMargins(standardPadding, standardPadding * 2, standardPadding, standardPadding);

        scrollView.setLayoutParams(params);

        layoutC.addView(scrollView);

        TextView infoTextView = new TextView(getActivity());
        infoTextView.setText(securityChallengeDisclaimer);

        // apply the style as defined in styles.xml
        @SuppressWarnings("deprecation")
        int style = R.style.TextStyle;
        infoTextView.setTextAppearance(getActivity(), style);
        scrollView.addView(infoTextView);

        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        setHasOptionsMenu(true);
        return relativeLayout;
    }

    public View getSecurityChallengeResultView(LayoutInflater inflater, ViewGroup container,
            List<SecurityChallenge> list) {

        // Repeats the caller's check because this method is public and may be given an empty or
        // null list directly.
        if (list == null || list.isEmpty()) {
            return getDefaultChallengeTabView(inflater, container);
        }

        RelativeLayout rootRelativeLayout = (RelativeLayout) inflater.inflate(
                R.layout.security_challenge_fragment, container, false);

        TextView headerTypeView = (TextView) rootRelativeLayout.findViewById(R.id.type);
        headerTypeView.setText(R.string.challenge_summary_header);
        headerTypeView.setTextColor(Color.WHITE);

        LinearLayout challengeLinearLayout =
                (LinearLayout) rootRelativeLayout.findViewById(R.id.challengeLayout);
        // Clears any children of the inflated layout so that it holds exactly one card per
        // challenge.
        challengeLinearLayout.removeAllViews();

        for (SecurityChallenge sc : list) {

            // Inflated against the container for layout parameters but not attached to it; the
            // card is added to the challenge layout instead.
            RelativeLayout childRelativeLayout =
                    (RelativeLayout) inflater.inflate(R.layout.answered_challenge_widget, container,
                            false);

            challengeLinearLayout.addView(childRelativeLayout);

            // unanswered challenges can be opened to respond
            if (sc.getChallengeResponse() == null) {

                // The listener captures the hash algorithm as a string and the owning credential's
                // serial number at build time.
                childRelativeLayout.setOnClickListener(new ScOnClickListener(sc.getHashAlgorithm()
                        .toString(), sc.getSmartCredential().getSerialNumber()));
                childRelativeLayout.setClickable(true);
                childRelativeLayout.setFocusable(true);
            }

            TextView idName = (TextView) childRelativeLayout.findViewById(R.id.idname);
            idName.setTextSize(20.0F);
            idName.setTypeface(null, Typeface.BOLD);
            idName.setTextColor(Color.BLACK);
            idName.setText(sc.getSmartCredential().getName());

            TextView summaryTextView = (TextView) childRelativeLayout.findViewById(R.id.summary);

            summaryTextView.setTextSize(20.0F);

            // The summary chooses in order: a non-empty explicit summary, then transaction text
            // with app name, transaction text without it, authentication text with app name, and
            // finally plain authentication text. For example, a challenge with no summary, no
            // transaction details and app name "X" gets the authentication summary with app name.
            if (sc.getSummary() != null && !sc.getSummary().equals("")) {

                summaryTextView.setText(sc.getSummary());

            } else if (sc.getTransactionDetails() != null && sc.getTransactionDetails().size() > 0
                    && sc.getAppName() != null && !sc.getAppName().equals("")) {

                summaryTextView.setText(getString(
                        R.string.security_challenge_transaction_auth_summary, sc.getAppName(),
                        sc.getUserId(), sc.getSmartCredential().getName()));

            } else if (sc.getTransactionDetails() != null && sc.getTransactionDetails().size() > 0) {

                summaryTextView
                        .setText(getString(
                                R.string.security_challenge_transaction_auth_summary_no_appname,
                                sc.getUserId(), sc.getSmartCredential().getName()));

            } else if (sc.getAppName() != null && !sc.getAppName().equals("")) {

                summaryTextView.setText(getString(R.string.security_challenge_auth_summary,
                        sc.getAppName(), sc.getUserId(), sc.getSmartCredential().getName()));
            } else {

                summaryTextView
                        .setText(getString(R.string.security_challenge_auth_summary_no_appname,
                                sc.getUserId(), sc.getSmartCredential().getName()));
            }

            TextView actionLabel = (TextView) childRelativeLayout.findViewById(R.id.action_label);
            actionLabel.setTextSize(20.0F);
            TextView typeLabel = (TextView) childRelativeLayout.findViewById(R.id.type_label);
            typeLabel.setTextSize(20.0F);
            TextView dateLabel = (TextView) childRelativeLayout.findViewById(R.id.date_label);
            dateLabel.setTextSize(20.0F);

            TextView typeTextView = (TextView) childRelativeLayout.findViewById(R.id.typeField);
            typeTextView.setTextSize(20.0F);
            // Transaction details take precedence over a digest, so a challenge with both is
            // labelled as a transaction.
            if (sc.getTransactionDetails() != null && sc.getTransactionDetails().size() > 0) {
                typeTextView.setText(getResources().getText(R.string.transaction));
            } else if (sc.getDigest() != null) {
                typeTextView.setText(getResources().getText(R.string.signing));
            } else {
                typeTextView.setText(getResources().getText(R.string.authentication));
            }

            TextView dateTextView = (TextView) childRelativeLayout.findViewById(R.id.dateField);
            dateTextView.setTextSize(20.0F);

            // The date shown is the current time when the view is built, in a 12-hour format with
            // an AM/PM marker in the default locale.
            final Date date = new Date(System.currentTimeMillis());
            final String DATE_FORMAT = "yyyy-MM-dd h:mm a";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

            dateTextView.setText(sdf.format(date));

            TextView actionTextView = (TextView) childRelativeLayout.findViewById(R.id.actionField);
            actionTextView.setTextSize(20.0F);

            // A response that matches none of the four cases leaves the action text and image as
            // the layout defines them.
            if (sc.getChallengeResponse() != null) {
                ImageView imageView =
                        (ImageView) childRelativeLayout.findViewById(R.id.actionImage);
                if (sc.getChallengeResponse().equals(ChallengeResponse.CANCEL)) {
                    actionTextView.setText(getString(R.string.result_user_cancelled));
                    imageView.setImageResource(R.drawable.unconnected);
                } else if (sc.getChallengeResponse().equals(ChallengeResponse.CONCERN)) {
                    actionTextView.setText(getString(R.string.result_user_concern));
                    imageView.setImageResource(R.drawable.concern);
                } else if (sc.getChallengeResponse().equals(ChallengeResponse.CONFIRM)) {
                    actionTextView.setText(getString(R.string.result_identity_assured));
                    imageView.setImageResource(R.drawable.connected);
                } else if (sc.getChallengeResponse().equals(ChallengeResponse.ERROR)) {
                    actionTextView.setText(getString(R.string.result_error));
                    imageView.setImageResource(R.drawable.icon_error_fill);
                }

            } else {
                // Only unanswered challenges reach here, which are the same ones given a click
                // listener above.
                actionTextView.setText(getString(R.string.response_required));
            }
            // Transaction details fill the table one row per name and value; without them the
            // details header and layout are removed from the layout flow entirely.
            if (sc.getTransactionDetails() != null && sc.getTransactionDetails().size() > 0) {
                TableLayout table =
                        (TableLayout) childRelativeLayout.findViewById(R.id.details);
                int i = 0;
                // The details must be a Vector at runtime for this cast to succeed.
                for (NameValue nv : (Vector<NameValue>) sc.getTransactionDetails()) {
                    // separator before every row but the first
                    boolean sep = false;
                    // The counter is 0 on the first pass, so three details produce row, separator,
                    // row, separator, row.
                    if (i++ > 0) {
                        sep = true;
                    }
                    addRow(inflater, table, nv.getName(), nv.getValue(), sep);

                }
            } else {
                TextView txnDetailsTextView =
                        (TextView) childRelativeLayout.findViewById(R.id.txnDetails);
                LinearLayout detailsLayout =
                        (LinearLayout) childRelativeLayout.findViewById(R.id.detailsLayout);
                txnDetailsTextView.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.GONE);
            }
        }

        RelativeLayout buttons = (RelativeLayout) rootRelativeLayout.findViewById(R.id.buttons);
        // The response buttons in this layout are hidden because the list view only summarises
        // challenges.
        buttons.setVisibility(View.GONE);

        setHasOptionsMenu(true);

        // When we are done, clear everything out.
        getSmartCredentialManager().clearCompletedSecurityChallenge();
        return rootRelativeLayout;

    }

    /**
     * Adds an optional separator and then one detail row, both inflated into the given table, with
     * 18-point text for name and value.
     */
    private void addRow(LayoutInflater inflater, TableLayout table, String detail, String value,
            boolean separator) {

        if (separator) {
            table.addView(inflater.inflate(R.layout.separator, table, false));
        }

        TableRow row =
                (TableRow) inflater.inflate(R.layout.security_challenge_detail_row, table, false);

        TextView dettextView = (TextView) row.findViewById(R.id.detail);
        dettextView.setText(detail);
        dettextView.setTextSize(18.0F);

        TextView valtextView = (TextView) row.findViewById(R.id.value);
        valtextView.setText(value);
        valtextView.setTextSize(18.0F);
        table.addView(row);
    }

    /**
     * <p>
     * This method in invoked at the start of this Fragment
     * </p>
     * 
     * 
     */

    @Override
    public void onStart() {

        // Only delegates to the framework; the view is built in onCreateView.
        super.onStart();

    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        // Assumes the host's menu contains both the add item and the Bluetooth pairings item,
        // which are disabled and hidden while this tab is shown.
        MenuItem menuItem = menu.findItem(R.id.add_item);
        menuItem.setEnabled(false);
        menuItem.setVisible(false);
        MenuItem menuItem3 = menu.findItem(R.id.bluetooth_pairings_item);
        menuItem3.setEnabled(false);
        menuItem3.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.new_challenge_item:
                // The intent built here targets the security challenge activity and is handed to
                // the manager for the poll.
                Intent notificationIntent =
                        getActivityManager().buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_DATA,
                                SecurityChallengeActivity.class);

                // Completed challenges are cleared before polling so the rebuilt view starts from
                // the new results.
                getSmartCredentialManager().clearCompletedSecurityChallenge();

                // Polling only happens when at least one credential is registered; it covers the
                // activated credentials, otherwise an alert explains that none are registered.
                if (!getSmartCredentialManager().getRegisteredSmartCredentials().isEmpty()) {
                    getSmartCredentialManager().getPolledSecurityChallenges(getContext(),
                            notificationIntent,
                            getSmartCredentialManager().getActivatedSmartCredentials());
                } else {
                    Dialogs.displayAlert(getContext(),
                            getString(R.string.poll_no_identities_registered),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }

                // Reload the fragment so that the latest security challenge results
                // are displayed
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Detaching and reattaching the same fragment destroys and recreates its view,
                // which reruns onCreateView and loadView with the manager's current lists.
                ft.detach(this).attach(this).commit();

                break;
            default:
                break;
        }
        // Every item is reported as handled, so a selection is never passed on to other handlers.
        return true;
    }

    /**
     * @return The centralized activity manager
     */
    private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

    /**
     * Resolves the app-wide manager on every call rather than caching it in the fragment.
     */
    private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    /**
     * @return The centralized {@link BluetoothManager}
     */
    private BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    /**
     * Opens the pending challenge identified by its hash algorithm and instance id.
     */
    private class ScOnClickListener implements View.OnClickListener {
        /**
         * Captured when the card is built, so a click sends the values the challenge had at that
         * time.
         */
        String hashAlg;
        String instanceId;

        ScOnClickListener(String hashAlg, String instanceId) {
            this.hashAlg = hashAlg;
            this.instanceId = instanceId;
        }

        @Override
        public void onClick(View v) {
            // The serial number of the challenge's credential is logged as the instance id.
            Logger.debug("Challenge clicked {}", instanceId);
            Intent intent =
                    getActivityManager().buildIntent(IntentTypes.CHALLENGE_NOTIFICATION_DATA,
                            SmartCredentialAppMainActivity.class);
            getActivityManager().addIntentData(intent, IntentData.CHALLENGE_HASH_ALGORITHM,
                    this.hashAlg);
            getActivityManager().addIntentData(intent, IntentData.CHALLENGE_INSTANCE_ID,
                    this.instanceId);
            // The same serial number is sent as both the instance id and the transaction id
            // extras.
            getActivityManager().addIntentData(intent, IntentData.CHALLENGE_TRANSACTION_ID,
                    this.instanceId);
            // Sends the intent from the host activity; it must be attached when the card is
            // clicked.
            getActivityManager().sendIntent(getActivity(), intent);
        }
    }

}
