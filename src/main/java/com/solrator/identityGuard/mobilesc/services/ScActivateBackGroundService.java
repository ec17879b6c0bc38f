/*
 * Background service that, when started with the "reactivate" command, reports the stored push
 * token to the server for each registered smart credential whose saved device id differs.
 * onHandleIntent first enters the foreground with a notification on a no-importance channel. It
 * then reads the token from PersistentAppData and calls updateDeviceID for each mismatched
 * credential. updateDeviceID reads the appDataStore field assigned in onHandleIntent, so it must
 * run after that assignment. SDK failures are mapped to activation error codes and logged, not
 * rethrown, so one failing credential does not stop the loop.
 */
package com.solrator.identityGuard.mobilesc.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.managers.ActivityManager;
import com.solrator.identityGuard.mobilesc.managers.BluetoothManager;
import com.solrator.identityGuard.mobilesc.managers.SettingsManager;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialActivationErrors;
import com.solrator.identityGuard.mobilesc.managers.SmartCredentialManager;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.UpdateParms;
import com.solrator.identityGuard.mobilesc.sdk.exception.CertificateInvalidException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.SecurityPolicyException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerUnavailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.UnauthorizedException;
import com.solrator.identityGuard.mobilesc.util.PersistentAppData;

import java.util.List;

import org.tinylog.Logger;

public class ScActivateBackGroundService extends IntentService  {


    public static final String PARAM_CMD="cmd";
    public static final String PARAM_REACTIVATE="reactivate";
    /**
     * Id of the foreground notification, which onDestroy cancels.
     */
    private final int NOTIFY_ID = 190;
    /**
     * Assigned in the reactivate branch before any updateDeviceID call, which reads the token
     * through it.
     */
    private PersistentAppData appDataStore;
    public ScActivateBackGroundService(){
        super("ScActivateBackGroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //foreground service
        NotificationChannel chan = new NotificationChannel("ScActivateBackGroundService_service", "ScActivateBackGroundService", NotificationManager.IMPORTANCE_NONE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "ScActivateBackGroundService_service").build();
        // Foreground starts before the command check, so even an intent without a command meets
        // the foreground-start requirement of startForegroundService.
        startForeground(NOTIFY_ID, notification);

        String command= intent.getStringExtra(PARAM_CMD);
        // An intent without a command does nothing more, and the IntentService finishes once this
        // method returns.
        if (command==null)
        {
            return;
        }

        if (command.equals(ScActivateBackGroundService.PARAM_REACTIVATE))
        {

            Logger.debug("PARAM_REACTIVATE");
            List<SmartCredential> identityProviderList = getSmartCredentialManager().getRegisteredSmartCredentials();

            appDataStore = new PersistentAppData();
            String deviceId = appDataStore.getString("pref_fcm_device_id");

            if (!identityProviderList.isEmpty() && identityProviderList.size()>0) {
                for (SmartCredential identityProvider : identityProviderList) {
                    if (identityProvider != null) {
                        // Credentials with no stored device id are skipped. Only a stored id that
                        // differs from the current token, such as an old token after a refresh,
                        // triggers an update.
                        if (identityProvider.getDeviceId()!=null && !identityProvider.getDeviceId().equals(deviceId))
                        {
                            updateDeviceID(getApplicationContext(), identityProvider.getProviderUrl(), identityProvider.getSmartCredentialId(), identityProvider.getName());

                        }
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the foreground notification once the service is torn down.
        mNM.cancel(NOTIFY_ID);

    }

    /**
     * Finds the credential by name, creating it from the name and URL if none exists. It then
     * saves the provider URL, loads the credential into a SmartCredentialProvider and sends the
     * current token and scId through updateDeviceId.
     */
    public void updateDeviceID(final Context context, final String activationUrl, final String scId, String identityName) {

        Logger.info("Device Id mismatch found for Smart Credential : {} and updateDeviceId Calling to update the DeviceId for the same",identityName);

        if (Logger.isDebugEnabled()) {
            Logger.debug("Activation url: {}",activationUrl);
            Logger.debug("scId: {}",scId);
            Logger.debug("identityName: {}",identityName);

        }
        // The token is re-read from the store rather than passed in, so it matches the value
        // compared in onHandleIntent.
        String FCMDeviceId=appDataStore.getString("pref_fcm_device_id");
        SmartCredential identityProvider = getSmartCredentialManager().getSmartCredentialByName(identityName);
        if (identityProvider==null){
            identityProvider = getSmartCredentialManager().createSmartCredential(identityName, activationUrl);
        }

        identityProvider.setProviderUrl(activationUrl);
        // The URL is set and saved before the provider loads the credential.
        identityProvider.save(context);

        SmartCredentialProvider scProvider=new SmartCredentialProvider();
        scProvider.loadSmartCredential(identityProvider,context);
        final UpdateParms parms = new UpdateParms();
        parms.setAppId("entrust.mobilesc");
        parms.setDeviceId(FCMDeviceId);
        parms.setSmartCredentialId(scId);

        SmartCredentialActivationErrors smartCredentialActivationErrors=null;
        try {
            scProvider.updateDeviceId(parms, context, true);
        } catch (final SecurityPolicyException ex) {
            smartCredentialActivationErrors = SmartCredentialActivationErrors.SECURITY_POLICY_VIOLATION;

            Logger.error( "Update failed: SECURITY_POLICY_VIOLATION",ex);
        } catch (final ServerUnavailableException | ConnectionFailedException ex) {
            smartCredentialActivationErrors = SmartCredentialActivationErrors.UNABLE_TO_CONTACT_SERVER;

            Logger.error(  "Update failed: UNABLE_TO_CONTACT_SERVER",ex);
        } catch (final UnauthorizedException ex) {
            // Unauthorized responses are grouped under INTERNAL_ERROR rather than given their own
            // code.
            smartCredentialActivationErrors = SmartCredentialActivationErrors.INTERNAL_ERROR;

            Logger.error(  "Activate failed: INTERNAL_ERROR",ex);

        } catch (final CertificateInvalidException ex) {
            smartCredentialActivationErrors = SmartCredentialActivationErrors.CERTIFICATE_INVALID;

            Logger.error(  "Update failed: INVALID CERTIFICATE",ex);

        }catch ( final IdentityGuardSCException ex) {
            smartCredentialActivationErrors = SmartCredentialActivationErrors.INTERNAL_ERROR;

            Logger.error(  "Update failed: INTERNAL_ERROR",ex);

        }

        // The error code is used only here: null means no exception was thrown, and failures have
        // already been logged above.
        if (smartCredentialActivationErrors==null){
            Logger.debug("updateDeviceID completed successfully");
        }
    }

    /**
     * Managers come from the application singleton. These accessors are protected, so subclasses
     * can override them.
     */
    protected SmartCredentialManager getSmartCredentialManager() {
        return SmartCredentialApp.getInstance().getSmartCredentialManager();
    }
    protected BluetoothManager getBluetoothManager() {
        return SmartCredentialApp.getInstance().getBluetoothManager();
    }

    protected ActivityManager getActivityManager() {
        return SmartCredentialApp.getInstance().getActivityManager();
    }
    private SettingsManager getSettingsManager() {
        return SmartCredentialApp.getInstance().getSettingsManager();
    }



}
