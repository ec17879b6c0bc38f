/*
 * Hosts the fingerprint prompt inside an AlertDialog and sends its outcomes to the host activity,
 * which must be a FingerprintVerify. The CryptoObject is set before the dialog shows, and
 * onCreateDialog builds the view and the FingerprintUiHelper. The helper listens only between
 * onResume and onPause. Its callbacks hand the same CryptoObject back to the activity on success,
 * or the error id on failure.
 */
package com.solrator.identityGuard.mobilesc.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.mobilesc.R;

/**
 * Fingerprint prompt shown by FingerprintVerify. It listens while visible; a recognised finger
 * goes back to FingerprintVerify with the authenticated CryptoObject, an error or "Use PIN" sends
 * it to the PIN fallback.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements FingerprintUiHelper.Callback {

    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;

    /**
     * Call this before the dialog is shown: onResume passes this object to the helper, and
     * onAuthenticated returns it unchanged.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fingerprint_dialog_container, null);
        TextView status = view.findViewById(R.id.fingerprint_status);
        status.setText(R.string.fingerprint_hint);
        // The helper is created here, so onResume and onPause depend on onCreateDialog having run
        // first; they call it without a null check.
        mFingerprintUiHelper = new FingerprintUiHelper(
                (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE),
                (ImageView) view.findViewById(R.id.fingerprint_icon), status, this);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fingerprint_dialog_title)
                .setView(view)
                // Not a fingerprint error: the user chose the PIN, so fingerprint stays enabled.
                .setNegativeButton(R.string.fingerprint_dialog_use_pin,
                        (dialog, which) -> ((FingerprintVerify) getActivity()).handleResult(false))
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause means a dialog in the background does not keep the sensor listening;
        // onResume starts again with the same CryptoObject.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        ((FingerprintVerify) getActivity()).onSuccessfulAuthentication(mCryptoObject);
    }

    @Override
    public void onError(int errorId) {
        ((FingerprintVerify) getActivity()).switchToPinAuthentication(errorId);
    }
}
