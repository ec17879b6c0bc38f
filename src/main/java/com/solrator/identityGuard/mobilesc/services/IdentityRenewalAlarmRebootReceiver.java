/*
 * On BOOT_COMPLETED, rebuilds renewal alarms from the activated smart credentials; other
 * broadcasts are ignored. Every existing renewal alarm is cancelled first, then one registration
 * is made for each credential whose update reminders are non-empty, labelled with the credential
 * name.
 */
package com.solrator.identityGuard.mobilesc.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

import java.util.List;

import org.tinylog.Logger;

/**
 * If a user reboots their device, all alarms are lost. They are reconfigured here from the update reminders
 * of the activated smart credentials.
 */
public class IdentityRenewalAlarmRebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            Logger.info("Boot start");
            setUpAlarmManagerForOfflineNotifications();
        }
    }

    private SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }

    private void setUpAlarmManagerForOfflineNotifications() {
        Logger.info("Set up alarm");
        List<SmartCredential> smartCredentials = getSmartCredentialManager().getActivatedSmartCredentials();
        // With no activated credentials it returns before cancelling, so alarms already registered
        // are kept.
        if (smartCredentials == null || smartCredentials.isEmpty()) {
            return;
        }

        // Cancelling before re-registering keeps a credential's reminders from being registered
        // twice.
        getActivityManager().cancelAllRenewalAlarmNotifications();

        for (SmartCredential smartCredential : smartCredentials) {
            // getUpdateReminders is called twice per credential; the list from the second call is
            // the one registered.
            if (!getSmartCredentialManager().getUpdateReminders(smartCredential).isEmpty()) {
                getActivityManager().registerAlarmBroadcast(getSmartCredentialManager().getUpdateReminders(smartCredential), smartCredential.getName());
            }
        }
    }

    private ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }

}
