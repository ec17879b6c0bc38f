/*
 * Connects system fingerprint authentication to an icon, an error text view and a two-method
 * Callback. startListening begins a session with a new cancellation signal, the overridden
 * callbacks update the views, and stopListening cancels the session. Errors and help messages show
 * a warning state that reverts to the hint after ERROR_TIMEOUT_MILLIS. Success shows a success
 * state and notifies the callback after SUCCESS_DELAY_MILLIS. Errors reach the callback only when
 * the cancellation did not come from stopListening.
 */
package com.solrator.identityGuard.mobilesc.fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrator.identityGuard.mobilesc.R;

import org.tinylog.Logger;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {
    /**
     * Used both as the time an error message stays before the hint returns and as the delay before
     * onError reaches the callback.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600;
    private static final long SUCCESS_DELAY_MILLIS = 1300;
    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;

    /**
     * Set by stopListening so the error the system reports for that cancellation is neither shown
     * nor forwarded.
     */
    private boolean mSelfCancelled;
    /**
     * Constructor for {@link FingerprintUiHelper}.
     */
    FingerprintUiHelper(FingerprintManager fingerprintManager,
                        ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * Returns whether fingerprint hardware is present and at least one fingerprint is enrolled.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        Logger.info( "Fingerprint Listener Started...");
        // Without hardware or an enrolled fingerprint no signal is created, so no callbacks fire
        // and a later stopListening does nothing.
        if (!isFingerprintAuthAvailable()) {
            Logger.info( "Fingerprint authentication not available");
            return;
        }
        mCancellationSignal = new CancellationSignal();
        // Cleared so that errors from this new session are reported again.
        mSelfCancelled = false;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {
        // The null check makes stopListening a no-op when called twice or before any session has
        // started.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * Restores the idle hint colour, text and icon. showError posts it, and success removes it so
     * a pending reset cannot overwrite the success message.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color, null));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        Logger.info("Fingerprint authentication Error: {} Error ID:{}",errString, errMsgId);
        // Cancelling through stopListening also arrives here, and the flag suppresses it.
        // Otherwise the error is shown at once, and the callback runs 1600 ms later, after the
        // text has been visible.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(() -> mCallback.onError(errMsgId), ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages are shown like errors but never notify the Callback.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        Logger.info("Fingerprint authentication Failed");
        showError(mIcon.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Logger.info("Fingerprint authentication Successful");
        // Cancels a pending reset so an earlier failure's timer cannot replace the success text.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(() -> mCallback.onAuthenticated(), SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        // Removing before posting restarts the timer. For example, with errors at 0 ms and 1000
        // ms, the hint returns at 2600 ms rather than 1600 ms.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Callback interface indicates when an authentication event occurred.
     */
    public interface Callback {
        void onAuthenticated();
        void onError(int errorId);
    }

}
