/*
 * Shows the user's smart credentials, sorted with the default identity first and the rest by
 * case-insensitive name. The list is rebuilt from the manager on every start and after each
 * deletion. A tap checks that the credential may be used on this device. It then refuses if a
 * connected Bluetooth device is serving a different current credential, and otherwise opens the
 * edit screen. A long press, offered only when there is more than one credential, opens a
 * contextual action mode whose delete action applies default-identity and current-identity rules,
 * asks for confirmation, deletes and rebuilds. previousPosition links the long press, the delete
 * and the restored selection, while mActionMode and mSelectedView track the single open action
 * mode.
 */
package com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.util.Dialogs;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.tinylog.Logger;

public class IdentityTabFragment extends Fragment {
    static final int DIALOG_ADD_IDENTITY_ID = 0;
    private ListView identityList;
    protected ActionMode mActionMode;
    private View mSelectedView;
    SmartCredential selectedIdentity;
    /**
     * Position of the last long-pressed row. It starts at 0 and is reused both to pick the
     * credential to delete and to restore the list's selection after a rebuild.
     */
    private int previousPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("Creating identity fragment");
        // Inflate the layout for this fragment
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.identity_list, container, false);

        identityList = (ListView) relativeLayout.findViewById(R.id.identities);

        // Needed so the host calls onPrepareOptionsMenu below for this fragment.
        setHasOptionsMenu(true);
        return relativeLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding on each start picks up credentials added, renamed or deleted while the
        // fragment was not visible.
        createIdentityList();
    }

    public void recreateIdentityList() {
        createIdentityList();
    }

    private void createIdentityList() {
        final List<SmartCredential> allIdentities = getSmartCredentialManager().getSmartCredentials();
        // With no credentials the method returns before touching the ListView, so any adapter set
        // earlier stays in place.
        if (allIdentities == null || allIdentities.size() == 0) {
            return;
        }
        final SmartCredential[] scArray = getSortedIdentitiesArray(allIdentities);

        // ListAdapter here is the inner class below, not android.widget.ListAdapter.
        final ListAdapter adapter = new ListAdapter(getActivity(), R.layout.identity_item, scArray);
        identityList.setAdapter(adapter);
        identityList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions index the sorted array captured for this build, matching the adapter's
                // order.
                final SmartCredential selectedSmartCredential = scArray[position];
                Logger.info("Identity selected: {}", selectedSmartCredential.getName());

                if (!selectedSmartCredential.isActivationOrUsageAllowed(adapterView.getContext())) {
                    Dialogs.displayAlert(adapterView.getContext(), getString(R.string.unsecured_device_use_not_allowed));
                    Logger.error("Identity selected, action failed because device is unsecure");
                    return;
                }

                // The in-use check applies only when Bluetooth is enabled and a device is
                // connected; it compares serial numbers with the manager's current credential.
                if (getBluetoothManager().isBluetoothEnabled()) {
                    if (getBluetoothManager().getConnectedDevice() != null) {
                        if (!getSmartCredentialManager().getCurrentSmartCredential().getSerialNumber().equals(selectedSmartCredential.getSerialNumber())) {
                            Dialogs.displayAlert(adapterView.getContext(), getString(R.string.another_identity_in_use_manage_error));
                            Logger.error("Save interrupted: " + getString(R.string.another_identity_in_use_manage_error));
                            return;
                        }
                    }
                }
                getActivityManager().navigateToIdentityEditActivity(selectedSmartCredential);
            }
        });

        // Long press is enabled only with two or more credentials, so a sole credential cannot be
        // deleted through the action mode.
        if (adapter.getCount() > 1) {
            identityList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // While an action mode is open, further long presses are not consumed and open
                    // nothing new.
                    if (mActionMode != null) {
                        return false;
                    }
                    previousPosition = position;

                    mActionMode = getActivity().startActionMode(mActionModeCallback);
                    mSelectedView = view;
                    mSelectedView.setSelected(true);
                    return true;
                }
            });
        } else {
            identityList.setOnItemLongClickListener(null);
        }
        // Restores the last long-pressed position; on a first build this is 0, the top item.
        identityList.setSelection(previousPosition);
    }

    private SmartCredential[] getSortedIdentitiesArray(List<SmartCredential> identities) {
        SmartCredential[] identitiesArray = new SmartCredential[identities.size()];
        identities.toArray(identitiesArray);
        final String defaultIdentity = getSettingsManager().getDefaultIdentity();

        // The default identity, matched case-insensitively, sorts before everything else; with
        // default "work" and names Home, work and alpha, the order is work, alpha, Home.
        Arrays.sort(identitiesArray, new Comparator<SmartCredential>() {
            @Override
            public int compare(SmartCredential s1, SmartCredential s2) {

                if (defaultIdentity != null && defaultIdentity != "" && defaultIdentity.equalsIgnoreCase(s1.getName())) {
                    return -1;
                }
                if (defaultIdentity != null && defaultIdentity != "" && defaultIdentity.equalsIgnoreCase(s2.getName())) {
                    return 1;
                }

                // Lowercases with the default locale before comparing, so names differing only in
                // case compare equal.
                return s1.getName().toLowerCase().compareTo(s2.getName().toLowerCase());
            }
        });

        return identitiesArray;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This tab shows only the add action; the pairing and challenge items are hidden and
        // disabled.
        MenuItem menuItem = menu.findItem(R.id.add_item);
        menuItem.setEnabled(true);
        menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.bluetooth_pairings_item);
        menuItem.setEnabled(false);
        menuItem.setVisible(false);

        menuItem = menu.findItem(R.id.new_challenge_item);
        menuItem.setEnabled(false);
        menuItem.setVisible(false);

        getActivity().getActionBar();

        super.onPrepareOptionsMenu(menu);
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.identity_list_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Logger.info("Action mode item clicked");
            switch (item.getItemId()) {
                case R.id.delete_item:
                    mSelectedView.setSelected(false);

                    // Uses the adapter of the list as currently built, indexed by the stored
                    // long-press position.
                    final SmartCredential identity = (SmartCredential) identityList.getAdapter().getItem(previousPosition);

                    final String defaultIdentity = getSettingsManager().getDefaultIdentity();
                    // Both blocking rules apply only when at least two credentials exist; with
                    // one, the last credential can always be deleted.
                    final boolean showDefaultError = getSmartCredentialManager().getSmartCredentials().size() >= 2;
                    // The default identity cannot be deleted while others exist; it must be
                    // changed first.
                    if (identity.getName().equals(defaultIdentity) && showDefaultError) {
                        Dialogs.displayAlert(getActivity(), getString(R.string.error_change_default));
                        Logger.error("Action failed: {}", getString(R.string.error_change_default));
                    } else if (getBluetoothManager().getConnectedDevice() != null
                            && identity.getName().equals(getSmartCredentialManager().getCurrentSmartCredential().getName()) && showDefaultError) {
                        // Reached when a device is connected and the selected credential is the
                        // current one, with two or more credentials present.
                        Dialogs.displayAlert(getActivity(), getString(R.string.error_delete_current));
                        Logger.error("Action failed: {}", getString(R.string.error_delete_current));
                    } else {
                        Dialogs.askYesNo(getActivity(), getString(R.string.confirm_delete_identity, identity.getName()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {//YES
                                    Logger.error("Identity delete requested: {}", identity.getName());
                                    // If the credential being deleted is the current one, the
                                    // current credential is first switched to the default
                                    // identity, looked up by name, so the manager is not left
                                    // pointing at a deleted credential.
                                    if (getSmartCredentialManager().getCurrentSmartCredential() != null
                                            && identity.getName().equals(getSmartCredentialManager().getCurrentSmartCredential().getName())) {
                                        getSmartCredentialManager().setCurrentSmartCredential(getSmartCredentialManager().getSmartCredentialByName(getSettingsManager()
                                                .getDefaultIdentity()));
                                    }
                                    getSmartCredentialManager().deleteSmartCredential(identity);
                                    // Renewal alarms are keyed by identity name, so the name is
                                    // read from the deleted object.
                                    getActivityManager().cancelRenewalAlarmForIdentity(identity.getName());
                                    dialog.dismiss();
                                    // Rebuilding resets the adapter so the deleted row disappears.
                                    createIdentityList();
                                } else {//NO
                                    dialog.cancel();
                                }
                            }
                        });
                    }
                    // The action mode ends as soon as the dialog or alert is shown, without
                    // waiting for the user's answer.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets the next long press open a new action mode.
            mActionMode = null;
            mSelectedView.setSelected(false);
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any open action mode and clears the row highlight when the fragment is destroyed.
        if (mActionMode != null)
            mActionMode.finish();
        if (mSelectedView != null)
            mSelectedView.setSelected(false);
    }


    /**
     * Each row shows the credential name and either the chevron or the unavailable graphic,
     * depending on whether usage is allowed on this device. INVISIBLE keeps both images' layout
     * space, so the row size does not change.
     */
    public class ListAdapter extends ArrayAdapter<SmartCredential> {
        public ListAdapter(Context context, int textViewResourceId, SmartCredential[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // A recycled row keeps its old image visibility, so both images are set on every
                // bind below.
                convertView = inflater.inflate(R.layout.identity_item, null);
            }
            SmartCredential identity = getItem(position);
            if (identity != null) {
                TextView nameTxt = (TextView) convertView.findViewById(R.id.identity_name);
                nameTxt.setText(identity.getName());
                ImageView identityFlag = (ImageView) convertView.findViewById(R.id.chevron);
                ImageView unavailableGraphic = (ImageView) convertView.findViewById(R.id.unavailable_graphic);
                if(identity.isActivationOrUsageAllowed(getContext())) {
                    identityFlag.setVisibility(View.VISIBLE);
                    unavailableGraphic.setVisibility(View.INVISIBLE);
                }
                else{
                    identityFlag.setVisibility(View.INVISIBLE);
                    unavailableGraphic.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Each getter reads the manager from the application singleton on every call.
     */
    protected SmartCredentialManager getSmartCredentialManager() {
        return ((SmartCredentialApp) SmartCredentialApp.getInstance()).getSmartCredentialManager();
    }

    protected BluetoothManager getBluetoothManager() {
        return ((SmartCredentialApp) SmartCredentialApp.getInstance()).getBluetoothManager();
    }

    protected ActivityManager getActivityManager() {
        return ((SmartCredentialApp) SmartCredentialApp.getInstance()).getActivityManager();
    }

    protected SettingsManager getSettingsManager() {
        return ((SmartCredentialApp) SmartCredentialApp.getInstance()).getSettingsManager();
    }

}
