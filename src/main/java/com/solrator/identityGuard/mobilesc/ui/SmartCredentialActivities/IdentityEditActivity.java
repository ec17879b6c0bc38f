package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.ChangePinActivity;
import com.solrator.identityGuard.mobilesc.ui.PinActivities.ResetPinActivity;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.tinylog.Logger;

/**
 * Shows one identity, opened from the Identities tab: its status, whether it is the default
 * identity, register or update, the PIN (attempts left, change, reset), the browsers it has
 * authorized, and delete.
 */
public class IdentityEditActivity extends IdentityActivity {

    @Override
    protected String getActivityDescriptionString() {
        return getString(R.string.update_activity_description);
    }

    @Override
    protected String getLogTag() {
        return "IdentityEditActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("Identity edit activity being initialized");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.identity_edit_title);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.identity_edit);

        findViewById(R.id.identity_edit_register).setOnClickListener(view ->
                getActivityManager().navigateToIdentityRegister(this, identity));
        findViewById(R.id.identity_edit_change_pin).setOnClickListener(view -> openPinScreen(ChangePinActivity.class));
        findViewById(R.id.identity_edit_reset_pin).setOnClickListener(view -> openPinScreen(ResetPinActivity.class));
        ((CheckBox) findViewById(R.id.identity_edit_default)).setOnCheckedChangeListener((button, checked) -> {
            if (checked && !identity.getName().equals(getSettingsManager().getDefaultIdentity())) {
                Logger.info("Default identity set to: {}", identity.getName());
                getSettingsManager().setDefaultIdentity(identity.getName());
            }
            // There is always a default identity: it changes only by choosing another one.
            button.setEnabled(!checked);
        });
    }

    /**
     * Shown afresh on every return, as the register, update and PIN screens change the identity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        identity = getSmartCredentialManager().getSmartCredentialByName(identity.getName());
        if (identity == null) {
            // Deleted meanwhile.
            finish();
            return;
        }
        ((TextView) findViewById(R.id.identity_edit_name)).setText(identity.getName());

        SmartCredentialActivationStatus status = identity.getActivationStatus(this);
        ((TextView) findViewById(R.id.identity_edit_status)).setText(getString(identity.isRegistered()
                ? R.string.identity_edit_status_registered : R.string.identity_edit_status, status.toString()));

        CheckBox defaultIdentity = findViewById(R.id.identity_edit_default);
        defaultIdentity.setChecked(identity.getName().equals(getSettingsManager().getDefaultIdentity()));
        defaultIdentity.setEnabled(!defaultIdentity.isChecked());

        // Activated and registered identities are updated; any other is registered.
        boolean update = status.equals(SmartCredentialActivationStatus.ACTIVATED) && identity.isRegistered();
        ((Button) findViewById(R.id.identity_edit_register)).setText(update ? R.string.identity_edit_update : R.string.identity_edit_register);

        // Only an activated identity has a PIN.
        boolean activated = status.equals(SmartCredentialActivationStatus.ACTIVATED);
        findViewById(R.id.identity_edit_pin_section).setVisibility(activated ? View.VISIBLE : View.GONE);
        if (activated) {
            ((TextView) findViewById(R.id.identity_edit_pin_attempts)).setText(
                    getString(R.string.identity_edit_pin_attempts, identity.getPinAttemptsRemaining(this)));
        }

        showAuthorizedBrowsers(activated);
    }

    private void showAuthorizedBrowsers(boolean activated) {
        ExpandableListView browsers = findViewById(R.id.identity_edit_browsers);
        HashMap<String, List<AuthorizeBrowserParams>> browsersByComputer =
                activated ? ExpandableListDataPump.getData(identity) : new HashMap<>();
        browsers.setAdapter(new CustomExpandableListAdapter(this, browsers,
                new ArrayList<>(browsersByComputer.keySet()), browsersByComputer, identity));
        browsers.setEmptyView(findViewById(R.id.no_registered_publicKeys));
        if (!browsersByComputer.isEmpty()) {
            // Inside the scroll view the list is as tall as its rows.
            ExpandableListScrollHelper.getExpandableListViewSize(browsers);
        }
    }

    private void openPinScreen(Class pinActivity) {
        Intent intent = getActivityManager().buildIntent(IntentTypes.PIN_DATA, pinActivity);
        getActivityManager().addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, identity.getName());
        getActivityManager().sendIntent(this, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.identity_edit_menu, menu);
        return true;
    }

    /**
     * Every change here takes effect at once, so there is nothing to save. As in the Identities
     * tab, delete is offered only while more than one identity exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.save_item);
        item.setEnabled(false);
        item.setVisible(false);
        boolean deletable = getSmartCredentialManager().getSmartCredentials().size() > 1;
        item = menu.findItem(R.id.delete_item);
        item.setEnabled(deletable);
        item.setVisible(deletable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete_item:
                deleteIdentity();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The same rules as deleting from the Identities tab: while other identities exist, neither
     * the default identity nor the one a connected computer uses can go.
     */
    private void deleteIdentity() {
        final boolean othersExist = getSmartCredentialManager().getSmartCredentials().size() >= 2;
        if (identity.getName().equals(getSettingsManager().getDefaultIdentity()) && othersExist) {
            Dialogs.displayAlert(this, getString(R.string.error_change_default));
            Logger.error("Action failed: {}", getString(R.string.error_change_default));
        } else if (getBluetoothManager().getConnectedDevice() != null
                && identity.getName().equals(getSmartCredentialManager().getCurrentSmartCredential().getName()) && othersExist) {
            Dialogs.displayAlert(this, getString(R.string.error_delete_current));
            Logger.error("Action failed: {}", getString(R.string.error_delete_current));
        } else {
            Dialogs.askYesNo(this, getString(R.string.confirm_delete_identity, identity.getName()), (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Logger.info("Identity delete requested: {}", identity.getName());
                    SmartCredential current = getSmartCredentialManager().getCurrentSmartCredential();
                    if (current != null && identity.getName().equals(current.getName())) {
                        getSmartCredentialManager().setCurrentSmartCredential(
                                getSmartCredentialManager().getSmartCredentialByName(getSettingsManager().getDefaultIdentity()));
                    }
                    getSmartCredentialManager().deleteSmartCredential(identity);
                    getActivityManager().cancelRenewalAlarmForIdentity(identity.getName());
                    dialog.dismiss();
                    finish();
                } else {
                    dialog.cancel();
                }
            });
        }
    }

    private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }
}
