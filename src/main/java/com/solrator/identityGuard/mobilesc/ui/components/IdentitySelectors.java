package com.solrator.identityGuard.mobilesc.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialAppMainActivity;

import java.util.List;

public class IdentitySelectors {

    /**
     * Builds a new spinner with wrap-content size and a left margin from standard_padding_size,
     * then fills it. If there are no identities the result is null and this spinner is dropped.
     */
    public static Spinner getSpinner(final Context context, int position, boolean isEnabled, final boolean selectCurrentSmartCredential, Activity activity) {

        final Spinner spinner = new AppCompatSpinner(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = context.getResources().getInteger(R.integer.standard_padding_size);
        spinner.setLayoutParams(layoutParams);
        // setPadding takes raw pixels, so the padding does not scale with screen density.
        spinner.setPadding(25, 25, 25, 25);
        return getSpinner(context, position, isEnabled, selectCurrentSmartCredential, spinner, activity);
    }

    /**
     * Gets a spinner listing all the available identities. This list is retrieved from the {@link SmartCredentialManager}.
     *
     * @param context                     - The context in which this function is called
     * @param position                    - The currently selected identity's position in the spinner list.
     * @param isEnabled                   - flag used to enable or disable the input
     * @param selectCurrentSmartCredential - flag used to indicate if is managed identities selection: to be located on Assigned Work Area
     * @param spinner                     - An element within the view displaying the spinner.
     * @return Spinner - The spinner object, or null if there are no identities
     */
    public static Spinner getSpinner(final Context context, int position, boolean isEnabled, final boolean selectCurrentSmartCredential, final Spinner spinner, Activity activity) {

        // Get the available identities
        List<SmartCredential> smartCredentials = getSmartCredentialManager().getSmartCredentials();

        // If there is no smartCredentials, return null
        if (smartCredentials == null || smartCredentials.size() == 0)
            return null;

        //Placing smartCredentials into an array
        String[] smartCredentialsStr = new String[smartCredentials.size()];
        // Names keep the manager's list order, so an identity's adapter position equals its index
        // here.
        for (int i = 0; i < smartCredentials.size(); i++) {
            smartCredentialsStr[i] = smartCredentials.get(i).getName();
        }

        // Setting up the adapter for the smartCredentials
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, smartCredentialsStr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(isEnabled);
        // The drop-down offset is also given in raw pixels.
        spinner.setDropDownVerticalOffset(100);
        // In the first mode the spinner shows and sets the current smart credential. In the second
        // it shows and sets the Bluetooth auto-connect identity.
        if (selectCurrentSmartCredential) {
            SmartCredential c = getSmartCredentialManager().getCurrentSmartCredential();
            // With no current smart credential, the spinner keeps its default first entry.
            if (c != null)
                spinner.setSelection(adapter.getPosition(c.getName()));
        } else {
            // The Bluetooth manager's in-memory auto-connect identity wins. The name saved in
            // settings is the fallback, for example after a restart.
            SmartCredential autoConnectSC;
            // Set the current position to the auto connect position
            if (getBluetoothManager().getAutoConnectSmartCredential() == null)
                autoConnectSC = getSmartCredentialManager().getSmartCredentialByName(getSettingsManager().getAutoConnectSmartCredentialName());
            else autoConnectSC = getBluetoothManager().getAutoConnectSmartCredential();

            if (autoConnectSC != null)
                spinner.setSelection(adapter.getPosition(autoConnectSC.getName()));
        }
        // Attaching the listener after setSelection does not stop Android from reporting the
        // initial selection at layout. So these writes also run once when the spinner first
        // appears.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The activity passed to getSpinner must be a SmartCredentialAppMainActivity,
                // since the cast below throws otherwise.
                String sc_name = (String) parent.getItemAtPosition(position);
                if (selectCurrentSmartCredential) {
                    getSmartCredentialManager().setCurrentSmartCredential(getSmartCredentialManager().getSmartCredentialByName(sc_name));
                    ((TextView) view).setTextColor(Color.WHITE);
                } else {
                    // Both the saved name and the in-memory identity are updated, so the fallback
                    // above agrees with the choice.
                    getSettingsManager().setAutoConnectSmartCredentialName(sc_name);
                    getBluetoothManager().setAutoConnectSmartCredential(getSmartCredentialManager().getSmartCredentialByName(sc_name));
                }
                ((SmartCredentialAppMainActivity) activity).CheckZaldeDorLicense(getSmartCredentialManager().getSmartCredentialByName(sc_name));
            }

            // Nothing to do when the selection is cleared, so the previous choice stays in effect.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return spinner;
    }

    static private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    static private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }

    static private BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    static private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }
}
