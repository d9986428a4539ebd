/*
 * Wraps FingerprintManagerCompat to check for a sensor and enrolled fingerprints and to run one
 * fingerprint authentication. startListening creates a fresh CancellationSignal and reports each
 * outcome to the given Callback; stopListening cancels the most recent signal. That signal field
 * is the only state the two calls share.
 */
package com.meltarix.portal.fingerprint;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/**
 * Unlocks the app with a fingerprint of the device's owner.
 */
public class FingerPrintAuthenticator {

    /**
     * Told the outcome of one authentication.
     */
    public interface Callback {
        void onFingerPrintAuthenticated();

        void onFingerPrintFailed();
    }

    private final FingerprintManagerCompat fingerprintManager;
    /**
     * Null when no authentication is running; replaced on each startListening.
     */
    private CancellationSignal cancellationSignal;

    public FingerPrintAuthenticator(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    /**
     * Whether the device has a fingerprint sensor.
     */
    public boolean supportsFingerPrint() {
        return fingerprintManager.isHardwareDetected();
    }

    /**
     * Whether a fingerprint is enrolled, so it can be used now.
     */
    public boolean fingerPrintAvailable() {
        return supportsFingerPrint() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(final Callback callback) {
        cancellationSignal = new CancellationSignal();
        // The error callback checks this local copy, not the field, because stopListening sets the
        // field to null; an error that follows a cancel is then not reported as a failure.
        final CancellationSignal signal = cancellationSignal;
        // Passes no crypto object and flags 0.
        fingerprintManager.authenticate(null, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                if (!signal.isCanceled()) {
                    callback.onFingerPrintFailed();
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                callback.onFingerPrintAuthenticated();
            }

            @Override
            public void onAuthenticationFailed() {
                // A fingerprint was read but not recognized; the sensor keeps listening, so this
                // can fire several times before a success or an error.
                callback.onFingerPrintFailed();
            }
        }, null);
    }

    public void stopListening() {
        // Does nothing when no authentication is running, so it may be called more than once.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
