/*
 * Controls an NFC host card emulation service. startService(true) starts NfcService as a
 * foreground service and binds it; on connection the current credential, the saved NFC setting and
 * nfcServiceListener are handed to the service, and the listener forwards status changes to the UI
 * as a clone of cbIntent. getNFCState reports a state string and stops the service when NFC is off
 * on the device. serviceApi and serviceRunning are valid only between connection and disconnect or
 * stop.
 */
package com.solrator.identityGuard.mobilesc.managers.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.IBinder;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.SmartCredentialApp;
import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.IntentData;
import com.solrator.identityGuard.mobilesc.managers.NfcManager;
import com.solrator.identityGuard.mobilesc.sdk.nfc.HostApduServiceImpl;
import com.solrator.identityGuard.mobilesc.sdk.nfc.NfcService;
import com.solrator.identityGuard.mobilesc.sdk.nfc.NfcServiceApi;
import com.solrator.identityGuard.mobilesc.sdk.nfc.NfcServiceListener;
import com.solrator.identityGuard.mobilesc.sdk.nfc.NfcServicePreferences;
import com.solrator.identityGuard.mobilesc.sdk.nfc.NfcStatus;

import org.tinylog.Logger;

public class NfcManagerImpl extends NfcManager {

	protected Context context;
    private NfcServiceApi serviceApi;
    private boolean serviceRunning = false;

	
	/**
	 * The stored context is used by every other method, so initialize must run first.
	 */
	public void initialize(Context ctx) throws ManagerInitException {
		this.context = ctx;
	}	

    public void startServices(Context ctx) {
        //Nothing needed
    }

    @Override
    public void enableService(boolean enabled) {
        // Only the stored preference changes here; a service that is running is not told.
        if (!isSupported(context)) {
            Logger.warn("Could not enable NFC; unsupported API level: {}", Build.VERSION.SDK_INT);
            return;
        }
        Logger.debug("Changing NFC service state to {}", enabled);
        NfcServicePreferences.setServiceEnabled(context, enabled);
    }

    @Override
    public boolean startService(boolean start) {
        // On unsupported API levels both starting and stopping report false.
        if (!isSupported(context)) {
            Logger.warn("Could not start NFC; unsupported API level: {}", Build.VERSION.SDK_INT);
            return false;
        }
        return start ? startService() : stopService();
    }

	private boolean startService() {
		if (serviceRunning) return true;
        Intent i = new Intent(context, NfcService.class);
        // A service started this way must call startForeground soon after it starts, as Android
        // requires for foreground starts.
        if (context.startForegroundService(i) == null) {
            Logger.error("Unable to start NFC service");
            return false;
        }
		// Flags of 0 mean the bind relies on the service started just above.
		if (!context.bindService(i, serviceConnection, 0)) {
			Logger.error("Unable to bind NFC service");
			return false;
		}
		return true;
	}

	/**
	 * Credential-load failure is reported as "cred_err"; every other status is reported as
	 * "processing_nfc".
	 */
	private final NfcServiceListener nfcServiceListener = (status,description) ->{
            if(cbIntent!=null) {

                Intent LMTintent = (Intent) cbIntent.clone();

                String nfcstatus;
                if(NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL==status){
                    nfcstatus="cred_err";
                }
                else {
                    nfcstatus="processing_nfc";
                }
                activityManager.addIntentData(LMTintent, IntentData.NFC_STATUS, nfcstatus);
                // Sent through activityContextForCallback rather than the stored context.
                activityManager.sendIntent(activityContextForCallback, LMTintent);
            }
        };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Logger.info("onServiceConnected; enter ...");
			serviceApi = (NfcServiceApi) binder;
			// The service gets the current credential and the saved NFC setting as soon as it
			// connects, before the listener is added.
			serviceApi.setDebugNotification(true);
			// Hand the current identity to the service
            serviceApi.setCurrentIdentity(smartCredentialManager.getCurrentSmartCredential());
            boolean enabled = SmartCredentialApp.getInstance().getSettingsManager().isNfcEnabled();
            serviceApi.setEnabled(enabled);
			serviceApi.addListener(nfcServiceListener);
			serviceRunning = true;
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Logger.info("onServiceDisconnected; enter ...");
			serviceRunning = false;
			serviceApi = null;
		}
	};


	/**
	 * Makes HostApduServiceImpl the preferred handler for the OTHER category while the activity is
	 * in the foreground; if that category allows no foreground preference, nothing changes.
	 */
	@Override
	public void setAsPreferredHceService(Activity activity) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		CardEmulation emulation = CardEmulation.getInstance(adapter);
		if (emulation.categoryAllowsForegroundPreference (CardEmulation.CATEGORY_OTHER)) {
			Logger.info("NFCManager", "Category Other allows foreground preference");
		    emulation.setPreferredService(activity, new ComponentName(context, HostApduServiceImpl.class));
		}
	}

	@Override
	public void unSetPreferredHceService(Activity activity) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		CardEmulation emulation = CardEmulation.getInstance(adapter);
		if (emulation.categoryAllowsForegroundPreference (CardEmulation.CATEGORY_OTHER)) {
			Logger.info("NFCManager", "Category Other allows foreground preference");
			emulation.unsetPreferredService (activity);
		}
	}

    private boolean stopService() {
        // Returns true at once when the service is not in the running list; otherwise it unbinds
        // (ignoring a missing binding), clears state and stops the service.
        if (!isServiceRunning(context)) return true;
        Intent i = new Intent(context, NfcService.class);
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.debug("NFC service was not bound");
        }
        // Cleared here because a client unbind does not trigger onServiceDisconnected.
        serviceRunning = false;
        serviceApi = null;
        context.stopService(i);
        return true;
    }

    @Override
    public void notifyCredentialChange() {
        // Before connection there is no service to update; onServiceConnected hands over the
        // current credential then.
        if (!serviceRunning || serviceApi == null) return;
        // Hand the current identity to the service
        serviceApi.setCurrentIdentity(smartCredentialManager.getCurrentSmartCredential());
    }

    @Override
    public String getNFCState() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Checks run in order and the first that fails picks the string: no HCE, no adapter, NFC
        // off on the device, NFC off in settings, otherwise enabled.
        boolean mPrimaryHasHce = context.getPackageManager().hasSystemFeature("android.hardware.nfc.hce");
        if(!mPrimaryHasHce){
            return context.getString(R.string.nfc_state_disabled_hce_notSupported);
        }
        if (adapter == null) {
            return context.getString(R.string.nfc_state_disabled_device_notSupported);
        }
        // Besides reporting the state, this branch turns the stored NFC preference off and stops
        // the service.
        if (!adapter.isEnabled()) {
            enableService(false);
            stopService();
            return context.getString(R.string.nfc_state_disabled_in_device);
        }
        if (!settingsManager.isNfcEnabled()) {
            return  context.getString(R.string.nfc_state_disabled);
        }
        return  context.getString(R.string.nfc_state_enabled);
    }

    /**
     * Matches running services by the NfcService class name and returns true on the first match.
     */
    private boolean isServiceRunning(Context context) {
        android.app.ActivityManager activityManager = (android.app.ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (android.app.ActivityManager.RunningServiceInfo serviceInfo : activityManager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (NfcService.class.getName().equals(serviceInfo.service.getClassName())) return true;
        }
        return false;
    }

}
