/*
 * Forwards biometric prompt outcomes: any error becomes "canceled" and success becomes "ok".
 * Rejected attempts are not forwarded, as onAuthenticationFailed isn't overridden.
 */
package app.platform;

import android.hardware.biometrics.BiometricPrompt;

public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final BiometricResultHandler handler;

    public BiometricCallback(final BiometricResultHandler handler){
        super();
        this.handler = handler;
    }

    @Override
    public final void onAuthenticationError(
            final int errorCode,
            final CharSequence errString) {
        handler.invoke("canceled");
    }

    @Override
    public final void onAuthenticationSucceeded(
            final BiometricPrompt.AuthenticationResult result) {
        handler.invoke("ok");
    }
}
