/*
 * Receives command APDUs from the Android card-emulation stack and hands them to NfcService,
 * returning null on every path so that the response can be sent later through sendResponseApdu. It
 * stores itself in a static field before starting NfcService. A service that is not yet running
 * gets the APDU in its start intent and reads that field to find the responder. A running service
 * gets the APDU directly through receiveApdu, and its start intent then carries no APDU, so the
 * APDU is not handled twice.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.content.ComponentName;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

public class HostApduServiceImpl extends HostApduService {
    private static String TAG = HostApduServiceImpl.class.getSimpleName();

    static HostApduServiceImpl instance;

    public static void setInstance(HostApduServiceImpl service) {
        ThreadLogger.logDebug(TAG, "setInstance ...");
        instance = service;
    }

    @Override
    public void onDeactivated(int reason) {
        ThreadLogger.logInfoArgs(TAG, "onDeactivate reason code: {}", reason);
    }

    @Override
    public byte[] processCommandApdu(byte[] bytes, Bundle bundle) {
        // This must come before startService, because NfcService.onStartCommand reads this static
        // field as the responder for the APDU in the intent.
        setInstance(this);
        Intent nfcServiceIntent = new Intent(this, NfcService.class);
        // A service not running yet is created only after this call returns; it takes the APDU from its start intent.
        if (NfcService.getInstance() == null) {
            nfcServiceIntent.putExtra(NfcService.EXTRA_APDU, bytes);
        }
        ComponentName cn = startService(nfcServiceIntent);
        if (cn == null){
            ThreadLogger.logError(TAG, "Unable to start nfc service");
            return null;
        }

        if (NfcService.getInstance() == null) {
            ThreadLogger.logDebug(TAG, "NFC service starting: it answers the APDU");
            return null;
        }

        // the response is sent asynchronously by the NFC service
        NfcService.getInstance().receiveApdu(bytes, this);
        return null;
    }
}
