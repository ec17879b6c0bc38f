/*
 * Starts app screens and sends and receives proximity broadcasts, using the Context that
 * initialize stores in the inherited ctx field, so initialize has to run before any method that
 * reads ctx. Navigation methods build an intent for a target activity, add the credential name as
 * an extra, set launch flags and start it. Proximity readings go out as broadcasts on a fixed
 * action, and registerBroadcast(receiver) subscribes a receiver to that same action. Several
 * overrides have empty bodies and do nothing when called.
 */
package com.solrator.identityGuard.mobilesc.managers.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.IntentTypes;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;
import com.solrator.identityGuard.mobilesc.ui.SettingsActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityEditActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityRegisterActivity;
import com.solrator.identityGuard.mobilesc.ui.SmartCredentialActivities.IdentityUpdateActivity;

import java.util.Date;
import java.util.List;

public class ActivityManagerStub extends ActivityManager {

    @Override
    public void initialize(Context context) throws ManagerInitException {
        // Every method that reads ctx relies on this assignment, including launching screens,
        // sending broadcasts and registering receivers.
        ctx = context;
    }

    @Override
    public void launchSettingsActivity() {
        Intent i = new Intent(ctx, SettingsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a Context that may not be an
        // Activity; without it Android refuses the launch from such a context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    @Override
    public void launchHelpActivity() {
        // The help address comes from a string resource and is opened with ACTION_VIEW, so
        // whichever installed app handles that URI shows it.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(ctx.getString(R.string.help_link)));
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(launchBrowser);
    }

    @Override
    public boolean isActionViewIntent(Intent intent) {
        String action = intent.getAction();

        // getAction returns null for an intent with no action, so the null check comes first and
        // such an intent yields false.
        return action != null && action.equals(Intent.ACTION_VIEW);
    }

    @Override
    public void sendScannedBLEBroadcast(BluetoothConnectionDetail deviceStatus,NamedBluetoothDevice device){

    }

    @Override
    public void sendProximityBroadcast(BluetoothConnectionStatus status, BluetoothConnectionDetail deviceStatus,int proximityValue ){
        Intent proximityIntent = new Intent();
        // This action string must match the one in registerBroadcast's filter, or receivers
        // registered there never see these broadcasts; receivers read the detail under "statuspd"
        // and the value under "proxval".
        proximityIntent.setAction( "com.solrator.proximity" );
        proximityIntent.putExtra( "statuspd", deviceStatus );
        proximityIntent.putExtra("proxval", proximityValue);
        ctx.sendBroadcast( proximityIntent );
    }

    public void registerBroadcast(BroadcastReceiver broadcastReceiver){
        IntentFilter intentFilter = new IntentFilter( "com.solrator.proximity" );
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // sender above.
        ctx.registerReceiver( broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
    }

    @Override
    public void registerBroadcast(BroadcastReceiver broadcastReceiver, String intentFilter) {

    }

    @Override
    public void unregisterBroadcast(BroadcastReceiver broadcastReceiver){
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so catching it lets callers unregister unconditionally, even twice in a
            // row.
            ctx.unregisterReceiver( broadcastReceiver );
        } catch ( IllegalArgumentException e ) {
            //Broadcast was not registered
        }
    }

    @Override
    public void registerAlarmBroadcast(List<Date> alarmDates, String channelName) {

    }

    @Override
    public void cancelRenewalAlarmForIdentity(String identityKey) {
    }

    @Override
    public void cancelAllRenewalAlarmNotifications() {
    }

    @Override
    public void navigateToIdentitiesTab(Context context, String tabIdentifier, String activationStatus) {
    }

    @Override
    public void navigateToSecurityChallengesTab(){
    }

    @Override
    public void registerSecurityChallengeBroadcast(BroadcastReceiver broadcastReceiver){
    }

    @Override
    public void unregisterSecurityChallengeBroadcast(BroadcastReceiver broadcastReceiver){
    }

    @Override
    public void sendBroadcast(String channel, String key, String value) {
    }

    @Override
    public void navigateToIdentityRegister(Context context, final SmartCredential smartCredential) {
        // An ACTIVATED credential opens the update screen and any other status opens the register
        // screen; both carry the credential name under SMART_CREDENTIAL_NAME. Status is read with
        // ctx while the activity starts from the passed context.
        if (smartCredential.getActivationStatus(ctx).equals(SmartCredentialActivationStatus.ACTIVATED)){
            Intent updateIntent = buildIntent(IntentTypes.SMART_CREDENTIAL_DATA, IdentityUpdateActivity.class);
            updateIntent = addIntentData(updateIntent, IntentData.SMART_CREDENTIAL_NAME, smartCredential.getName());
            // NO_ANIMATION suppresses the window transition, and NEW_TASK allows the passed
            // context to be a non-Activity one.
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(updateIntent);
        }else {
            Intent registerIntent = buildIntent(IntentTypes.SMART_CREDENTIAL_DATA, IdentityRegisterActivity.class);
            registerIntent = addIntentData(registerIntent, IntentData.SMART_CREDENTIAL_NAME, smartCredential.getName());
            registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(registerIntent);
        }
    }

    @Override
    public void navigateToIdentityEditActivity(SmartCredential smartCredential) {
        Intent intent = buildIntent(IntentTypes.SMART_CREDENTIAL_DATA, IdentityEditActivity.class);
        intent = addIntentData(intent, IntentData.SMART_CREDENTIAL_NAME, smartCredential.getName());
        // Only NEW_TASK is set here, so this screen opens with the normal transition, and it is
        // started from ctx rather than a caller context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    public void navigateToActiveActivity(Context context, final Class cls){
        Intent intent = new Intent(context, cls);
        // REORDER_TO_FRONT brings an existing instance of cls in the task to the front instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    public void sendIntent(Context context, final Intent intent){
        // setFlags replaces any flags the caller already put on the intent rather than adding to
        // them.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    public void sendIntentToBackgroundService(Context context, Intent intent) {
    }
}
