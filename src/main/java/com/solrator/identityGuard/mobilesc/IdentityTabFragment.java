/*
 * Shows the identities from the shared identity store as a list. A tap opens IdentityEditActivity
 * for that list position. A long press, offered only when there is more than one identity, starts
 * a contextual action mode whose delete action checks the hardware-backed, default and current
 * identity rules, then asks for confirmation before removing the identity and rebuilding the list.
 * The position touched last is stored in previousPosition; the delete action reads it to find the
 * identity, and each rebuild scrolls back to it.
 */
package com.solrator.identityGuard.mobilesc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.model.IdentityStore;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;

public class IdentityTabFragment extends SherlockFragment {
  private ListView identityList;
  private IdentityStore identityStore;
  /**
   * The row that was long-pressed; it is highlighted while the action mode is open.
   */
  private View mSelectedView;
  /**
   * Non-null while the contextual action bar is showing; the long-press handler uses it to avoid
   * starting a second mode.
   */
  protected ActionMode mActionMode;
  private int previousPosition;

  private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean needCallback;
      boolean debugFlag = SmartCredentialMainActivity.debugFlag;

      // Only the delete item is handled; any other item returns false, so it is left unconsumed.
      switch (item.getItemId()) {
        case R.id.action_identity_delete:
          mSelectedView.setSelected(false);
          // Looks up the identity at the last touched position in the current adapter.
          final SmartCredentialIdentity identity = (SmartCredentialIdentity) identityList.getAdapter().getItem(
              previousPosition);

          // an alert stops the deletion unless the debug flag is set
          boolean preventDelete = false;
          if (identity.isHardwareBacked() && SmartCredentialApp.getHardwareSmartCredential().hasTransactionUrl()) {
            DialogHelper.showAlert(getActivity(), getString(R.string.alert_hardware_backed_delete));
            if(!debugFlag)
              preventDelete = true;
          }
          // Each later check needs preventDelete to still be false, so at most one blocking alert
          // is shown. For example, with two identities, deleting the default one shows only the
          // default-identity alert.
          if (!preventDelete && identity.isDefaultIdentity() && identityStore.getIdentityCount() >= 2) {
            DialogHelper.showAlert(getActivity(), getString(R.string.alert_default_delete));
            if(!debugFlag)
              preventDelete = true;
          }
          if (!preventDelete && identity == identityStore.getCurrentIdentity() && identityStore.getIdentityCount() >= 2) {
            DialogHelper.showAlert(getActivity(), getString(R.string.alert_current_delete));
            if(!debugFlag)
              preventDelete = true;
          }

          if (!preventDelete) {
            // The confirmation dialog runs on its own. Removal happens only on the positive
            // button, and the list is then rebuilt so the adapter matches the store.
            DialogHelper.showConfirm(getActivity(), getString(R.string.alert_delete_identity, identity.getName()),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                      identityStore.removeIdentity(identity);
                      dialog.dismiss();
                      createIdentityList();
                      if(!SmartCredentialMainActivity.debugFlag)
                        return;
                    }
                    dialog.cancel();
                  }
                });
          }
          // The action bar closes right away without waiting for the user's answer in the dialog.
          mode.finish(); // Action picked, so close the CAB
          needCallback = true;
          break;

        default:
          needCallback = false;
          break;
      }

      return needCallback;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.menu_context, menu);
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clearing this lets the next long press start a new action mode.
      mActionMode = null;
      mSelectedView.setSelected(false);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false means the menu was not changed.
      return false;
    }

  };

  /**
   * Builds a new adapter from the store's current identities on every call; it is called from
   * onStart, after a deletion and from recreateIdentityList.
   */
  private void createIdentityList() {

    // Display the list of identities
    final ArrayAdapter<SmartCredentialIdentity> adapter = new ArrayAdapter<SmartCredentialIdentity>(getActivity(),
        R.layout.identity_list_item, R.id.line_one, identityStore.getIdentities());
    identityList.setAdapter(adapter);

    // A click on an identity opens it for editing
    identityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

        // Remember the selected navigation tab
        SmartCredentialApp.getOptionsStore().setCount(getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex());

        // Identity Edit Activity is entered
        previousPosition = position;
        Intent intent = new Intent(getActivity(), IdentityEditActivity.class);
        // The extra is keyed by the identity class name and holds the list position, so the edit
        // activity must read it with the same key.
        intent.putExtra(SmartCredentialIdentity.class.getName(), position);
        startActivity(intent);
      }
    });

    // SmartCredential Identity List onLongClick allows for Identity
    // Deletion
    if (adapter.getCount() > 1) {
      identityList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
          boolean consumed = true;

          previousPosition = position;
          // Start the CAB using the ActionMode.Callback defined above
          if (mActionMode != null) {
            // A mode is already open, so the press is left unconsumed and no second mode starts.
            consumed = false;
          } else {
            mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
            mSelectedView = v;
            mSelectedView.setSelected(true);
          }
          return consumed;
        }

      });

      if ( SmartCredentialMainActivity.debugFlag == true )
        identityList.setOnItemLongClickListener(null);

    } else {
      identityList.setOnItemLongClickListener(null);

    }

    // Scrolls back to the position touched last, which is kept across rebuilds.
    identityList.setSelection(previousPosition);

  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    // Initialize the view on this fragment:

    RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_identity_layout, container, false);
    identityList = (ListView) rl.findViewById(R.id.identity_list);
    identityStore = SmartCredentialApp.getSmartCredentialIdentityStore();

    // Required for onPrepareOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
    return rl;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closes any open action bar so it does not outlive the fragment.
    if (mActionMode != null)
      mActionMode.finish();
    if (mSelectedView != null)
      mSelectedView.setSelected(false);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    
    // Always true, so the view item is shown, while the unlock and sort items are hidden; the edit
    // item is hidden regardless.
    boolean qty = true;

    MenuItem unlockitem = menu.findItem(R.id.action_tabs_unlock);
    unlockitem.setEnabled(!qty);
    unlockitem.setVisible(!qty);

    MenuItem viewitem = menu.findItem(R.id.action_tabs_view);
    viewitem.setEnabled(qty);
    viewitem.setVisible(qty);

    MenuItem identitydeleteitem = menu.findItem(R.id.action_tabs_edit);
    identitydeleteitem.setEnabled(false);
    identitydeleteitem.setVisible(false);

    MenuItem sort = menu.findItem(R.id.action_tabs_sort_toggle);
    sort.setEnabled(!qty);
    sort.setVisible(!qty);

    // This tab shows no up arrow in the action bar.
    getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onStart() {
    // Rebuilding here makes changes made in IdentityEditActivity appear when the user returns to
    // this tab.
    super.onStart();

    // Display the list of identities
    createIdentityList();
    
  }

  /*
   * recreateIdentityList constructs a new UI to reflect a change in state. Unlike createIdentityList, it is public and can be
   * accessed through the tag name of a fragment.
   */
  public void recreateIdentityList() {
    // Display the list of identities
    createIdentityList();
  }
}
