/*
 * Drives SmartCredentialAppMainActivity through Robolectric: its three tabs, adding identities
 * through the menu's name prompt, opening one in IdentityEditActivity and deleting it, and which
 * identity the delete action targets after two long presses. Each test calls start and keeps the
 * controller, so an intent can later be delivered to the same running activity. Identities are
 * found in the list by name with listPosition rather than by fixed index, because the list also
 * holds an identity the app creates itself. The helpers drain the main looper after each step.
 */
package com.solrator.identityGuard.mobilesc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityEditActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityTabFragment;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.SmartCardTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/**
 * The main screen's jobs, driven as a user would: start, add and list an identity, open it in the
 * editor and delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCredentialAppMainActivityTest {

    /**
     * Set by start and kept so later intents can reach the running activity through newIntent.
     */
    private ActivityController<SmartCredentialAppMainActivity> controller;
    private SmartCredentialAppMainActivity main;

    @Test
    public void startsWithItsThreeTabs() {
        start();
        ActionBar actionBar = main.getSupportActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals(main.getString(R.string.main_tab_smart_card), actionBar.getTabAt(0).getText());
        assertEquals(main.getString(R.string.main_tab_security_challenges), actionBar.getTabAt(1).getText());
        assertEquals(main.getString(R.string.main_tab_identities), actionBar.getTabAt(2).getText());
        // At start, the content area holds the first tab's fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_tab_content) instanceof SmartCardTabFragment);
    }

    @Test
    public void addsAnIdentityFromTheMenuAndRefusesANameInUse() {
        start();
        selectIdentitiesTab();

        enterIdentityName("Work");
        // The prompt sends the user back to this screen, which lists the new identity.
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        idle();
        // Beside the identity the app creates at its first start.
        assertTrue(listPosition("Work") >= 0);

        // A second add with the same name must show the error dialog and add nothing, so the count
        // stays at two: Work plus the app's own identity.
        enterIdentityName("Work");
        assertEquals(main.getString(R.string.error_identity_exists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, getSmartCredentialManager().getSmartCredentials().size());
    }

    @Test
    public void opensAnIdentityInTheEditorAndDeletesIt() {
        // The identity is created through the manager before the screen starts, so the first load
        // of the list includes it.
        assertNotNull(getSmartCredentialManager().createSmartCredential("Work", null));
        start();
        selectIdentitiesTab();

        ListView identities = main.findViewById(R.id.identities);
        identities.performItemClick(null, listPosition("Work"), 0);
        // The editor intent is recorded on the application's shadow, not on the activity's shadow.
        Intent edit = shadowOf(SmartCredentialApp.getInstance()).getNextStartedActivity();
        assertEquals(IdentityEditActivity.class.getName(), edit.getComponent().getClassName());

        IdentityEditActivity editor = Robolectric.buildActivity(IdentityEditActivity.class, edit).setup().get();
        assertEquals("Work", ((TextView) editor.findViewById(R.id.identity_edit_name)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.delete_item);
        // Delete asks for confirmation; the positive button confirms it, and idle lets the
        // deletion finish before the lookup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(getSmartCredentialManager().getSmartCredentialByName("Work"));
    }

    @Test
    public void aSecondLongPressLeavesTheFirstIdentityToDelete() throws Exception {
        getSmartCredentialManager().createSmartCredential("Work", null);
        getSmartCredentialManager().createSmartCredential("Home", null);
        start();
        selectIdentitiesTab();

        ListView identities = main.findViewById(R.id.identities);
        for (String name : new String[] {"Work", "Home"}) {
            int position = listPosition(name);
            // The listener is called directly with the child at that index, as a long press would
            // call it.
            identities.getOnItemLongClickListener().onItemLongClick(identities, identities.getChildAt(position), position, 0);
        }
        // The fragment's action mode is held only in its private mActionMode field, so it is read
        // by reflection.
        Field actionMode = IdentityTabFragment.class.getDeclaredField("mActionMode");
        actionMode.setAccessible(true);
        ActionMode mode = (ActionMode) actionMode.get(main.getSupportFragmentManager().findFragmentById(R.id.main_tab_content));
        mode.getMenu().performIdentifierAction(R.id.delete_item, 0);
        idle();

        // The confirmation must name Work, the first identity pressed, not Home, the second.
        assertEquals(main.getString(R.string.confirm_delete_identity, "Work"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Returns the adapter position of the first identity with that name, or -1 when none has it;
     * the callers treat a value of 0 or more as found.
     */
    private int listPosition(String name) {
        ListView identities = main.findViewById(R.id.identities);
        for (int position = 0; position < identities.getAdapter().getCount(); position++) {
            if (name.equals(((SmartCredential) identities.getAdapter().getItem(position)).getName())) {
                return position;
            }
        }
        return -1;
    }

    private void start() {
        // Builds a fresh activity through the whole setup lifecycle and keeps both the controller
        // and the activity for the other helpers.
        controller = Robolectric.buildActivity(SmartCredentialAppMainActivity.class).setup();
        main = controller.get();
        idle();
    }

    private void selectIdentitiesTab() {
        ActionBar actionBar = main.getSupportActionBar();
        // Index 2 is the identities tab, matching the order startsWithItsThreeTabs checks.
        actionBar.selectTab(actionBar.getTabAt(2));
        idle();
    }

    /**
     * Types a name into the menu's name prompt and confirms it.
     */
    private void enterIdentityName(String name) {
        shadowOf(main).clickMenuItem(R.id.add_item);
        idle();
        // The prompt is an InputDialogFragment found by the add_identity string used as its tag.
        InputDialogFragment prompt = (InputDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.add_identity));
        AlertDialog dialog = (AlertDialog) prompt.getDialog();
        ((EditText) dialog.findViewById(1)).setText(name);
        // The positive button runs the prompt's handler, and idle lets the add, or the error
        // dialog, happen before the caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
